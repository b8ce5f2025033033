package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J4: a tap on a page's thumbnail opens it in the editor; its rotate button and a tap on the page turn the page file, its
 * BW button and its check make the page file black and white.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class EditorButtonsTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void rotateButtonTurnsPageFile() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    AppHost.shoot(activity, 1);
    String page = AppLog.getPendingCapturePath(0);
    Bitmap taken = BitmapFactory.decodeFile(page);

    AppHost.tap(activity, AppHost.thumbnail(activity, 0, 1), 0);
    assertFalse("the editor shows the page", CameraPreview.isDoHidePreview());
    AppHost.tap(activity, "cornerBottomLeftRect");
    AppHost.tap(activity, "cropRect");

    Bitmap turned = BitmapFactory.decodeFile(page);
    assertEquals(taken.getHeight(), turned.getWidth());
    assertEquals(taken.getWidth(), turned.getHeight());
  }

  @Test
  public void blackAndWhiteButtonSetsPageMode() throws Exception {

    // the page photo with a red band across it
    byte[] taken = AppHost.pagePhoto(640, 480);
    Bitmap photo = BitmapFactory.decodeByteArray(taken, 0, taken.length).copy(Bitmap.Config.ARGB_8888, true);
    Paint red = new Paint();
    red.setColor(Color.RED);
    new Canvas(photo).drawRect(160, 260, 480, 380, red);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    AppHost.PhotoCamera.jpeg = jpeg.toByteArray();
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    AppHost.shoot(activity, 1);
    String page = AppLog.getPendingCapturePath(0);
    assertTrue("red on the page taken", reds(BitmapFactory.decodeFile(page)) > 1000);

    AppHost.tap(activity, AppHost.thumbnail(activity, 0, 1), 0);
    AppHost.tap(activity, "bwRect");
    AppHost.tap(activity, "checkBounds");

    Bitmap bw = BitmapFactory.decodeFile(page);
    assertEquals(0, reds(bw));
    int[] pixels = new int[bw.getWidth() * bw.getHeight()];
    bw.getPixels(pixels, 0, bw.getWidth(), 0, 0, bw.getWidth(), bw.getHeight());
    int blackOrWhite = 0;
    for (int c : pixels)
      if (Math.max(Color.red(c), Color.blue(c)) < 60 || Math.min(Color.red(c), Color.blue(c)) > 195)
        blackOrWhite++;
    assertTrue(blackOrWhite + " of " + pixels.length + " black or white", blackOrWhite > pixels.length * 0.95);
  }

  /** How many pixels of page are red. */
  private static int reds(Bitmap page) {

    int[] pixels = new int[page.getWidth() * page.getHeight()];
    page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
    int count = 0;
    for (int c : pixels)
      if (Color.red(c) > 150 && Color.green(c) < 100)
        count++;
    return count;
  }
}
