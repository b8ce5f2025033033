package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J15: in the editor, add image with no stamp saved asks for a picture; the camera's next shutter takes it, and it is cut
 * out and saved as the signature; add image then places it on the page, apply draws it into the page file (and into no
 * other page), and the delete button, shown while it is placed, takes it off and forgets it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class SignatureTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  /** One page taken and made by the engine; the page file. */
  static File takePage(MainActivity activity) throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    AppHost.showSurface(activity);
    AppHost.shoot(activity, 1);
    return AppHost.files(MainActivity.contentDir, ".jpg." + MainActivity.getCurrentGroupId())[0];
  }

  /** The editor on the first page (a tap on its thumbnail), in its drawing mode. */
  static void editDrawing(MainActivity activity) throws Exception {

    AppHost.tap(activity, AppHost.thumbnail(activity, 0, 1), 0);
    AppHost.tap(activity, "filterRect");
  }

  /** Add image places the saved stamp, apply draws it into the page file; true when the page file changed. */
  static boolean placeStamp(MainActivity activity, File page) throws Exception {

    byte[] old = Files.readAllBytes(page.toPath());
    AppHost.tap(activity, "addImageBounds");
    // the stamp is decoded off the UI thread (AddImageTask)
    AppHost.await(() -> false, 1000);
    AppHost.tap(activity, "cropRect");
    return AppHost.await(() -> !Arrays.equals(old, Files.readAllBytes(page.toPath())), 5000);
  }

  @Test
  public void cameraStampSavedPlacedAndForgotten() throws Exception {

    MainActivity.signaturePath = "";
    new File(MainActivity.configDir, "signature.png").delete();
    MainActivity activity = AppHost.start();
    File page = takePage(activity);

    editDrawing(activity);
    AppHost.tap(activity, "addImageBounds");
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.WHITE);
    Paint ink = new Paint();
    ink.setColor(Color.BLUE);
    ink.setStrokeWidth(16);
    new Canvas(photo).drawLine(100, 300, 540, 150, ink);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
    AppHost.PhotoCamera.jpeg = jpeg.toByteArray();
    AppHost.tap(activity, "autoRect");
    AppHost.focus(activity);

    File saved = new File(MainActivity.configDir, "signature.png");
    assertTrue(AppHost.await(() -> saved.length() > 0 && saved.getAbsolutePath().equals(MainActivity.signaturePath), 5000));
    assertEquals(saved.getAbsolutePath(), activity.getSharedPrefs().getString("PathSignature", null));
    Bitmap sign = BitmapFactory.decodeFile(saved.getAbsolutePath());
    assertEquals(Color.TRANSPARENT, Color.alpha(sign.getPixel(2, 2)));

    editDrawing(activity);
    assertTrue(placeStamp(activity, page));

    // the stamp applied stays on its page: on the next page, apply has nothing to draw
    AppHost.tap(activity, "acceptRect");
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    AppHost.shoot(activity, 2);
    File next = new File(AppLog.getPendingCapturePath(1));
    byte[] old = Files.readAllBytes(next.toPath());
    AppHost.tap(activity, AppHost.thumbnail(activity, 1, 2), 0);
    AppHost.tap(activity, "filterRect");
    AppHost.tap(activity, "cropRect");
    assertFalse(AppHost.await(() -> !Arrays.equals(old, Files.readAllBytes(next.toPath())), 2000));

    AppHost.tap(activity, "filterRect");
    android.graphics.Rect undo = AppHost.button(activity, "deleteStrokeRect");
    int area = undo.width() * undo.height();
    assertTrue("blank undo slot", area - PageEditTest.near(AppHost.screenshot(activity), undo, Color.BLACK) < 20);
    AppHost.tap(activity, "addImageBounds");
    AppHost.await(() -> false, 1000);
    // with the stamp placed and no stroke drawn, the undo/delete button shows its image
    assertTrue("undo image", area - PageEditTest.near(AppHost.screenshot(activity), undo, Color.BLACK) > 20);
    AppHost.tap(activity, "deleteStrokeRect");
    assertTrue(AppHost.await(() -> !saved.exists() && MainActivity.signaturePath.isEmpty(), 5000));
    assertEquals("", activity.getSharedPrefs().getString("PathSignature", null));
  }
}
