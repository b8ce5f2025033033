package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J4: a tap on a page's thumbnail opens it in the editor; its rotate button and a tap on the page turn the page file. */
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
}
