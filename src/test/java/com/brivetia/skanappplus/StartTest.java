package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the application SkanAppPlus records the launcher activity through create, start and resume; the
 * activity shows the camera view on the open camera, starts CloudTransfer with its folders and binds it, and
 * its start-up pass writes the default destinations with phone storage on; its window saved as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void launcherActivityShowsCameraPreview() throws Exception {

    AppHost.freshProcess();
    Application app = RuntimeEnvironment.getApplication();
    CloudTransfer service = Robolectric.buildService(CloudTransfer.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class),
        service.onBind(new Intent(app, CloudTransfer.class)));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertTrue(activity.findViewById(R.id.camera_preview) instanceof FrameLayout);
    assertSame(activity.previewView, ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0));
    assertNotNull(activity.previewView.getPreviewOverlay());
    assertNotNull(activity.camera);
    assertSame(service, activity.hostConnection);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MainActivity.pendingRawDir, started.getStringExtra("SkanAppPlus/PendingRaw"));
    assertEquals(MainActivity.cloudDir, started.getStringExtra("SkanAppPlus/Cloud"));
    assertTrue("phone storage on by default", AppHost.await(() -> {
      CloudParcel phone = MainActivity.getCloudParcel(DestinationType.Smartphone);
      return phone != null && Boolean.parseBoolean(phone.getField(FieldType.Enabled));
    }, 5000));
    Field recorded = SkanAppPlus.class.getDeclaredField("mainActivity");
    recorded.setAccessible(true);
    assertSame(activity, recorded.get((SkanAppPlus) RuntimeEnvironment.getApplication()));

    // The screenshot shows the destination dock unfolded by a tap on its toggle.
    assertTrue("dock shown", AppHost.await(() -> !AppHost.button(activity, "cropToggleRect").isEmpty(), 5000));
    AppHost.tap(activity, "cropToggleRect");
    View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // With room on the disk, no low-disk band (red, across the middle) covers the view.
    int middle = shot.getPixel(40, shot.getHeight() / 2);
    assertTrue(Integer.toHexString(middle), Color.red(middle) - Color.green(middle) < 64);
  }

  /** The camera screen's buttons (the dock unfolded) lie inside the window, apart, above the strip or the bottom bar. */
  @Test
  public void buttonsLieInsideTheWindowApart() throws Exception {

    MainActivity activity = AppHost.start();
    try {
      assertTrue("dock shown", AppHost.await(() -> !AppHost.button(activity, "cropToggleRect").isEmpty(), 5000));
      // All five destinations in the dock, as the start shows them.
      AppHost.tap(activity, "cropToggleRect");
      String[] names = {"closeRect", "pageModeRect", "flashLabelRect", "helpRect", "flagRect", "flagRectAlt", "speakerRect",
          "autoRect", "micRect", "arButtonBounds", "cropBottomRect", "submitRect", "cropToggleRect", "smartphoneRect",
          "dockRectSecond", "emailRect", "computerRect", "actionRectThird"};
      android.graphics.Rect window = new android.graphics.Rect(0, 0, 320, 470);
      View strip = ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(2);
      android.graphics.Rect stripRect = new android.graphics.Rect(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
      for (int i = 0; i < names.length; i++) {
        android.graphics.Rect rect = AppHost.button(activity, names[i]);
        assertTrue(names[i] + " " + rect, !rect.isEmpty() && window.contains(rect) && !android.graphics.Rect.intersects(rect, stripRect));
        for (int j = 0; j < i; j++)
          assertTrue(names[i] + " apart from " + names[j], !android.graphics.Rect.intersects(rect, AppHost.button(activity, names[j])));
      }
    } finally {
      AppHost.stop();
    }
  }
}
