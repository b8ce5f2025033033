package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
 * J4: a tap on the second page's thumbnail opens it in the editor, which shows the page label, the colour-mode icons
 * and the crop's corners; its perspective crop (two corners dragged in) cuts the page file, and its delete removes
 * the page from the open scan and the strip.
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
    Bitmap shot = AppHost.screenshot(activity);
    Rect top = AppHost.button(activity, "deleteRect");
    assertTrue("page label", near(shot, new Rect(120, top.top, 200, top.bottom), Color.WHITE) > 20);
    for (String mode : new String[] {"colorLensPlusBounds", "autoRect2", "bwRect"}) {
      Rect icon = AppHost.button(activity, mode);
      assertTrue(mode + " icon", icon.width() * icon.height() - near(shot, icon, Color.BLACK) > 20);
    }

    AppHost.tap(activity, "bottomEdgeRect");
    shot = AppHost.screenshot(activity);
    PointF topLeft = corner(activity, "cornerTopLeft2");
    PointF bottomRight = corner(activity, "cornerBottomRight2");
    for (PointF handle : new PointF[] {topLeft, bottomRight, corner(activity, "cornerBottomLeft")}) {
      Rect around = new Rect((int) handle.x - 12, (int) handle.y - 12, (int) handle.x + 12, (int) handle.y + 12);
      assertTrue("corner at " + handle, near(shot, around, Color.rgb(242, 85, 18)) > 10);
    }
    AppHost.drag(activity, topLeft.x, topLeft.y, topLeft.x + 40, topLeft.y + 40);
    AppHost.drag(activity, bottomRight.x, bottomRight.y, bottomRight.x - 40, bottomRight.y - 40);
    AppHost.tap(activity, "cropRect");
    Bitmap cropped = BitmapFactory.decodeFile(page);
    assertTrue("cropped " + cropped.getWidth() + "x" + cropped.getHeight(),
        cropped.getWidth() < taken.getWidth() && cropped.getHeight() < taken.getHeight());

    AppHost.tap(activity, "deleteRect");
    assertFalse(new File(page).exists());
    assertEquals(1, AppLog.getPendingCaptureCount());
    AppHost.thumbnail(activity, 0, 1);
  }

  /** Where the perspective crop's corner handle (the overlay's field name) lies in the window. */
  private static PointF corner(MainActivity activity, String name) throws Exception {

    Field corner = PreviewOverlay.class.getDeclaredField(name);
    corner.setAccessible(true);
    PointF at = (PointF) corner.get(activity.previewView.getPreviewOverlay());
    return new PointF(at.x, at.y);
  }

  /** How many pixels of shot in rect are near colour (each channel within 60). */
  static int near(Bitmap shot, Rect rect, int colour) {

    int count = 0;
    for (int y = Math.max(0, rect.top); y < Math.min(shot.getHeight(), rect.bottom); y++)
      for (int x = Math.max(0, rect.left); x < Math.min(shot.getWidth(), rect.right); x++) {
        int c = shot.getPixel(x, y);
        if (Math.abs(Color.red(c) - Color.red(colour)) < 60 && Math.abs(Color.green(c) - Color.green(colour)) < 60
            && Math.abs(Color.blue(c) - Color.blue(colour)) < 60)
          count++;
      }
    return count;
  }
}
