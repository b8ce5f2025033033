package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14: in the editor, add image with no stamp saved asks for a picture; the gallery's is cut out and saved as the stamp, which add image then places on the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class GalleryImageTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void galleryStampSavedAndPlaced() throws Exception {

    MainActivity.signaturePath = "";
    MainActivity activity = AppHost.start();
    File page = SignatureTest.takePage(activity);
    Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.WHITE);
    for (int x = 30; x < 90; x++)
      for (int y = 20; y < 60; y++)
        picture.setPixel(x, y, Color.RED);
    File gallery = new File(MainActivity.tempDir, "stamp.jpg");
    try (FileOutputStream out = new FileOutputStream(gallery)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    File saved = new File(MainActivity.contentDir, "stamp.png");
    saved.delete();

    SignatureTest.editDrawing(activity);
    AppHost.tap(activity, "addImageBounds");
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent pick = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
    assertTrue(AppHost.await(() -> saved.getAbsolutePath().equals(MainActivity.signaturePath), 5000));
    Bitmap stamp = BitmapFactory.decodeFile(saved.getAbsolutePath());
    assertEquals(0, Color.alpha(stamp.getPixel(2, 2)));
    assertEquals(Color.RED, stamp.getPixel(60, 40) | 0xff000000);

    assertTrue(SignatureTest.placeStamp(activity, page));
  }
}
