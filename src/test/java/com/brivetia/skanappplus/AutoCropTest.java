package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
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
    // the sheet off-centre: over x 0.2..0.8 and y 0.4..0.8 of the photo and of the preview frames, so over x 0.2..0.6
    // and y 0.2..0.8 of the view they are shown on (turned by 90 degrees): 192 x 384 of the upright photo
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480, new RectF(0.2f, 0.4f, 0.8f, 0.8f));
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    // the page-mode button goes Single, Double, Left, Right, Auto
    for (int i = 0; i < 4; i++)
      AppHost.tap(activity, "pageModeRect");
    CameraPreview preview = activity.previewView;
    assertTrue("crop auto mode", ((PreviewOverlay) preview.getPreviewOverlay()).isAutoPageMode());

    int w = preview.getPreviewWidth();
    int h = preview.getPreviewHeight();
    byte[] frame = new byte[w * h * 3 / 2];
    Arrays.fill(frame, 0, w * h, (byte) 40);
    Arrays.fill(frame, w * h, frame.length, (byte) 128);
    for (int y = h * 2 / 5; y < h * 4 / 5; y++)
      Arrays.fill(frame, y * w + w / 5, y * w + w * 4 / 5, (byte) 230);
    for (int i = 0; i < 10; i++) {
      shadowOf(activity.camera).invokePreviewCallback(frame);
      Thread.sleep(100);
    }

    View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    int viewW = preview.getWidth();
    int viewH = preview.getHeight();
    assertTrue("top edge drawn", outlined(shot, viewW * 2 / 5, viewH / 5, 0, 1));
    assertTrue("left edge drawn", outlined(shot, viewW / 5, viewH * 2 / 5, 1, 0));
    assertTrue("bottom edge drawn", outlined(shot, viewW * 2 / 5, viewH * 4 / 5, 0, 1));

    AppHost.shoot(activity, 1);
    Bitmap page = BitmapFactory.decodeFile(AppHost.files(MainActivity.contentDir, ".jpg." + MainActivity.getCurrentGroupId())[0].getPath());
    // the sheet alone: its size, and sheet, not desk, inside each of its edges
    assertEquals(192, page.getWidth(), 12);
    assertEquals(384, page.getHeight(), 12);
    int midX = page.getWidth() / 2;
    int midY = page.getHeight() / 2;
    for (int[] at : new int[][] {{8, midY}, {page.getWidth() - 8, midY}, {midX, 8}, {midX, page.getHeight() - 8}})
      assertTrue("sheet at " + Arrays.toString(at), Color.red(page.getPixel(at[0], at[1])) > 160);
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
