package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J4: a tap on the second page's thumbnail opens it in the editor; its perspective crop (a corner dragged in) cuts
 * the page file, and its delete removes the page from the open scan and the strip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class PageEditTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void cropAndDeletePageFromThumbnail() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    AppHost.shoot(activity, 1);
    AppHost.shoot(activity, 2);
    String page = AppLog.getPendingCapturePath(1);
    Bitmap taken = BitmapFactory.decodeFile(page);

    AppHost.tap(activity, AppHost.thumbnail(activity, 1, 2), 0);
    assertFalse("the editor shows the page", CameraPreview.isDoHidePreview());
    // The editor's buttons lie inside the 320x470 window, and no button's middle lies on another.
    String[] shown = {"acceptRect", "deleteRect", "closeBounds", "colorLensBounds", "colorLensPlusBounds", "autoRect2",
        "bwRect", "captureHitRect", "checkBounds", "firstPageRect", "chevronRect", "cornerTopRightRect",
        "cornerBottomLeftRect", "bottomEdgeRect", "filterRect", "cropMidRightRect", "chevronBounds", "cropRect"};
    Rect[] rects = new Rect[shown.length];
    for (int i = 0; i < shown.length; i++)
      rects[i] = AppHost.button(activity, shown[i]);
    for (int i = 0; i < shown.length; i++) {
      assertTrue(shown[i] + rects[i], new Rect(0, 0, 320, 470).contains(rects[i]));
      for (int j = 0; j < shown.length; j++)
        assertTrue(shown[i] + " on " + shown[j], i == j || !rects[j].contains(rects[i].centerX(), rects[i].centerY()));
    }
    AppHost.tap(activity, "bottomEdgeRect");
    Field corner = PreviewOverlay.class.getDeclaredField("cornerTopLeft2");
    corner.setAccessible(true);
    PointF handle = (PointF) corner.get(activity.previewView.getPreviewOverlay());
    AppHost.drag(activity, handle.x, handle.y, handle.x + 40, handle.y + 40);
    AppHost.tap(activity, "cropRect");
    Bitmap cropped = BitmapFactory.decodeFile(page);
    assertTrue("cropped " + cropped.getWidth() + "x" + cropped.getHeight(),
        cropped.getWidth() < taken.getWidth() && cropped.getHeight() < taken.getHeight());

    AppHost.tap(activity, "deleteRect");
    assertFalse(new File(page).exists());
    assertEquals(1, AppLog.getPendingCaptureCount());
    AppHost.thumbnail(activity, 0, 1);
  }
}
