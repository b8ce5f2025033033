package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J14: a picture picked from the gallery is cut out, saved beside the pages and placed on the edit pad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryImageTest {

  @Test
  public void galleryPictureOnPad() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DrawImageView pad = activity.showSignaturePad();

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

    // Add image with no stamp saved yet: the gallery opens, and its pick comes back (AddImageAsync).
    MainActivity.signaturePath = "";
    activity.scanSession.start();
    Intent pick = shadowOf(activity).getNextStartedActivity();
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... none) {
        return null;
      }
    }.execute().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(saved.length() > 0);
    assertEquals(saved.getAbsolutePath(), MainActivity.signaturePath);
    assertTrue(pad.hasSignBitmap());
    Bitmap stamp = pad.getSignBitmap();
    assertEquals(0, Color.alpha(stamp.getPixel(2, 2)));
    assertEquals(Color.RED, stamp.getPixel(60, 40) | 0xff000000);
  }
}
