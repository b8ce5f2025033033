package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J15: a photographed signature is cut out, saved as the signature picture and placed on the edit pad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {

  @Test
  public void signatureSavedAndPlaced() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DrawImageView pad = activity.showSignaturePad();

    Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    photo.eraseColor(Color.WHITE);
    Paint ink = new Paint();
    ink.setColor(Color.BLUE);
    ink.setStrokeWidth(12);
    new Canvas(photo).drawLine(60, 200, 340, 100, ink);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.PNG, 100, jpeg);

    // version 1: picture 400x300 of a 400x300 frame, no turn, crop (20,20)-(380,280), no deskew, single page.
    String parameters = "1Z1Z190Z12cZ190Z12cZ0Z14Z168Z14Z104Z0Z0Z0ZSZFZF";
    File dir = new File(MainActivity.configDir);
    new File(dir, "signature.png").delete();
    Executor now = Runnable::run;
    new SignatureTask(jpeg.toByteArray(), parameters, dir.getAbsolutePath(), true, false, ColorModeType.Color, null, activity)
        .executeOnExecutor(now);
    shadowOf(Looper.getMainLooper()).idle();

    File saved = new File(dir, "signature.png");
    assertTrue(saved.length() > 0);
    assertEquals(saved.getAbsolutePath(), MainActivity.signaturePath);
    assertEquals(saved.getAbsolutePath(), activity.getSharedPrefs().getString("PathSignature", null));
    assertSame(pad, activity.editorView);
    assertTrue(pad.hasSignBitmap());
    Bitmap sign = pad.getSignBitmap();
    assertEquals(Color.TRANSPARENT, Color.alpha(sign.getPixel(5, 5)));

    new DeleteImageAsync(MainActivity.signaturePath, null, activity).executeOnExecutor(now);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(!saved.exists() && MainActivity.signaturePath.isEmpty());
  }
}
