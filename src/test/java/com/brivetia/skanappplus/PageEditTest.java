package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J4: the page editor's rotate and perspective crop change the page file of the page shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEditTest {

  @Test
  public void rotateAndCropPageFile() throws Exception {

    Robolectric.buildActivity(MainActivity.class).setup();
    Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.WHITE);
    for (int x = 0; x < 40; x++)
      for (int y = 0; y < 200; y++)
        picture.setPixel(x, y, Color.BLACK);
    File page = new File(MainActivity.contentDir, "page1.jpg." + MainActivity.getCurrentGroupId());
    try (FileOutputStream out = new FileOutputStream(page)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    assertEquals(page.getAbsolutePath(), AppLog.getPendingCapturePath(0));

    assertTrue(MainActivity.rotatePage(0, 90));
    Bitmap turned = BitmapFactory.decodeFile(page.getAbsolutePath());
    assertEquals(200, turned.getWidth());
    assertEquals(300, turned.getHeight());
    // The black band on the left is now on top.
    assertTrue(Color.red(turned.getPixel(100, 10)) < 60);
    assertTrue(Color.red(turned.getPixel(100, 290)) > 200);

    // Corners on a half-size picture of the page: the lower half, 200 x 150 on the page.
    assertTrue(MainActivity.cropPage(0, 100, 150, new Point(0, 75), new Point(100, 75), new Point(100, 150), new Point(0, 150)));
    Bitmap cropped = BitmapFactory.decodeFile(page.getAbsolutePath());
    assertEquals(200, cropped.getWidth());
    assertEquals(150, cropped.getHeight());
    assertTrue(Color.red(cropped.getPixel(100, 10)) > 200);

    assertFalse(MainActivity.rotatePage(1, 90));
  }
}
