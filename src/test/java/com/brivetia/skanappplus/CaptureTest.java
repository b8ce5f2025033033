package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Capture a page: a tap on the shutter takes a picture, the activity writes it into PendingRaw, the engine makes the page (cut to the crop frame), the strip shows it; the status flags' taps leave the scan open; auto capture takes a page on each pass. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.PhotoCamera.class, AppHost.Nv21Image.class})
public class CaptureTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void shutterMakesPageOfOpenGroup() throws Exception {

    // the sheet in the left part of the upright photo (960 x 1280): x 96..432, y 256..1024
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(1280, 960, new RectF(0.2f, 0.55f, 0.8f, 0.9f));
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

    // the page is the upright photo cut to the crop frame as it lies over the preview
    Rect crop = AppHost.button(activity, "cropRect2");
    float sx = 960f / activity.previewView.getWidth();
    float sy = 1280f / activity.previewView.getHeight();
    Bitmap page = BitmapFactory.decodeFile(AppHost.files(MainActivity.contentDir, group)[0].getPath());
    assertEquals(crop.width() * sx, page.getWidth(), 8);
    assertEquals(crop.height() * sy, page.getHeight(), 8);
    // at each of the sheet's edges (left, right, top, bottom): sheet inside, desk outside
    for (int[] edge : new int[][] {{96, 640, 1, 0}, {432, 640, -1, 0}, {264, 256, 0, 1}, {264, 1024, 0, -1}}) {
      int x = Math.round(edge[0] - crop.left * sx);
      int y = Math.round(edge[1] - crop.top * sy);
      assertTrue("sheet inside", Color.red(page.getPixel(x + 8 * edge[2], y + 8 * edge[3])) > 160);
      assertTrue("desk outside", Color.red(page.getPixel(x - 8 * edge[2], y - 8 * edge[3])) < 100);
    }

    // The status flags' taps leave the scan open.
    for (int flag : new int[] {0x2000, 2, 0x1000}) {
      PreviewOverlay.setWarningFlag(flag);
      AppHost.tap(activity, "flagRectAlt");
      PreviewOverlay.setWarningFlagOff(flag);
    }
    assertEquals(1, activity.getPageCount());
    assertEquals(0, AppHost.files(MainActivity.pendingRawDir, ".cg").length);
  }

  @Test
  public void autoCaptureTakesAPageOnEachPass() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    // AR on, the shutter held: auto capture
    AppHost.tap(activity, "arButtonBounds");
    Rect shutter = AppHost.button(activity, "autoRect");
    AppHost.tap(activity, shutter.exactCenterX(), shutter.exactCenterY(), 1000);

    // preview frames of the desk, then of a hand over the shutter's place: the view from the shutter's top down, the
    // frames' columns from there on (they are shown turned by 90 degrees)
    CameraPreview preview = activity.previewView;
    int w = preview.getPreviewWidth();
    int h = preview.getPreviewHeight();
    byte[] desk = new byte[w * h * 3 / 2];
    Arrays.fill(desk, 0, w * h, (byte) 120);
    Arrays.fill(desk, w * h, desk.length, (byte) 128);
    byte[] hand = desk.clone();
    int from = shutter.top * w / preview.getHeight();
    for (int y = 0; y < h; y++)
      Arrays.fill(hand, y * w + from, y * w + w, (byte) 30);
    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    for (int pass = 1; pass <= 2; pass++) {
      // the camera finds the focus it was asked for (on the hold, after a picture)
      AppHost.focus(activity);
      for (int i = 0; i < 25; i++) {
        shadowOf(activity.camera).invokePreviewCallback(i < 15 ? desk : hand);
        Thread.sleep(100);
      }
      final int pages = pass;
      assertTrue("page " + pass + " taken", AppHost.await(() -> AppHost.files(MainActivity.contentDir, group).length == pages
          && AppHost.files(MainActivity.pendingRawDir, ".raw").length == 0, 15000));
    }
    assertEquals(2, AppHost.PhotoCamera.taken);
    assertEquals(2, activity.getPageCount());
    assertEquals("the page counter", 2, ((PreviewOverlay) preview.getPreviewOverlay()).getPendingCaptureCount());
  }
}
