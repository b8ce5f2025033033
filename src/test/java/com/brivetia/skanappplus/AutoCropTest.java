package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.android.billingclient.api.TestStore;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Auto crop, paid for: the page found in the preview frames is drawn on the camera view and the page made is cropped to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.PhotoCamera.class, AppHost.Nv21Image.class})
public class AutoCropTest {

  @After
  public void stopApp() {

    AppHost.stop();
    TestStore.clear();
  }

  @Test
  public void cornersFoundInPreviewAreDrawnAndCropThePage() throws Exception {

    TestStore.subscribe("computer_monthly", System.currentTimeMillis() - 24L * 3600 * 1000, 1);
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    // the page-mode button goes Single, Double, Left, Right, Auto
    for (int i = 0; i < 4; i++)
      AppHost.tap(activity, "pageModeRect");
    CameraPreview preview = activity.previewView;
    assertTrue("crop auto mode", ((PreviewOverlay) preview.getPreviewOverlay()).isAutoPageMode());

    // a bright page over the middle half of the preview frames, so of the view they are shown on
    int w = preview.getPreviewWidth();
    int h = preview.getPreviewHeight();
    byte[] frame = new byte[w * h * 3 / 2];
    Arrays.fill(frame, 0, w * h, (byte) 40);
    Arrays.fill(frame, w * h, frame.length, (byte) 128);
    for (int y = h / 4; y < h * 3 / 4; y++)
      Arrays.fill(frame, y * w + w / 4, y * w + w * 3 / 4, (byte) 230);
    for (int i = 0; i < 10; i++) {
      shadowOf(activity.camera).invokePreviewCallback(frame);
      Thread.sleep(100);
    }

    View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    int viewW = preview.getWidth();
    int viewH = preview.getHeight();
    assertTrue("top edge drawn", outlined(shot, viewW / 2, viewH / 4, 0, 1));
    assertTrue("left edge drawn", outlined(shot, viewW / 4, viewH * 2 / 5, 1, 0));
    assertTrue("bottom edge drawn", outlined(shot, viewW / 2, viewH * 3 / 4, 0, 1));

    AppHost.shoot(activity, 1);
    BitmapFactory.Options page = new BitmapFactory.Options();
    page.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(AppHost.files(MainActivity.contentDir, ".jpg." + MainActivity.getCurrentGroupId())[0].getPath(), page);
    // the whole photo, turned upright, would be 480 x 640
    assertEquals(240, page.outWidth, 12);
    assertEquals(320, page.outHeight, 16);
  }

  /** Whether the overlay's blue outline crosses (x, y) within 5 pixels along (dx, dy). */
  private static boolean outlined(Bitmap shot, int x, int y, int dx, int dy) {

    for (int i = -5; i <= 5; i++) {
      int c = shot.getPixel(x + i * dx, y + i * dy);
      if (Color.blue(c) > Color.red(c) + 60)
        return true;
    }
    return false;
  }
}
