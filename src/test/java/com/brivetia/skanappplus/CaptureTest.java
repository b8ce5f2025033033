package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Capture a page: a tap on the shutter takes a picture, the activity writes it into PendingRaw, the engine makes the page, the strip shows it; the status flags' taps leave the scan open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class CaptureTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void shutterMakesPageOfOpenGroup() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();

    AppHost.showSurface(activity);
    AppHost.tap(activity, "autoRect");
    AppHost.focus(activity);

    assertEquals(1, AppHost.PhotoCamera.taken);
    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    assertTrue("page made from the raw picture", AppHost.await(() -> AppHost.files(MainActivity.contentDir, group).length == 1
        && AppHost.files(MainActivity.pendingRawDir, ".raw").length == 0, 15000));
    assertEquals(1, activity.getPageCount());
    FrameLayout frame = (FrameLayout) activity.findViewById(R.id.camera_preview);
    RecyclerView strip = (RecyclerView) frame.getChildAt(2);
    assertTrue("page in the thumbnail strip", AppHost.await(() -> strip.getAdapter().getItemCount() == 1, 2000));

    // The status flags' taps leave the scan open.
    for (int flag : new int[] {0x2000, 2, 0x1000}) {
      PreviewOverlay.setWarningFlag(flag);
      AppHost.tap(activity, "flagRectAlt");
      PreviewOverlay.setWarningFlagOff(flag);
    }
    assertEquals(1, activity.getPageCount());
    assertEquals(0, AppHost.files(MainActivity.pendingRawDir, ".cg").length);
  }
}
