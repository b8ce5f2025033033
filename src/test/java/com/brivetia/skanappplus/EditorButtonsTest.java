package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J4: the page editor's rotate button and a tap on the page, through the overlay, turn the page file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorButtonsTest {

  @Test
  public void rotateButtonTurnsPageFile() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The camera view with its overlay and the editor's session, as the start joins them.
    CameraPreview preview = new CameraPreview(activity);
    activity.previewView = preview;
    preview.setPreviewDestinationCallback(activity.scanSession);
    PreviewOverlay overlay = new PreviewOverlay(activity);
    preview.setOverlay(overlay, false);

    Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.WHITE);
    for (int x = 0; x < 40; x++)
      for (int y = 0; y < 200; y++)
        picture.setPixel(x, y, Color.BLACK);
    File page = new File(MainActivity.contentDir, "page1.jpg." + MainActivity.getCurrentGroupId());
    try (FileOutputStream out = new FileOutputStream(page)) {
      picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    preview.canToggle(false);
    assertTrue(activity.showPage(0, null, 0));
    overlay.layout(0, 0, 1080, 1920);
    overlay.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));

    tap(overlay, rect(overlay, "cornerBottomLeftRect"));
    tap(overlay, rect(overlay, "cropRect"));

    Bitmap turned = BitmapFactory.decodeFile(page.getAbsolutePath());
    assertEquals(200, turned.getWidth());
    assertEquals(300, turned.getHeight());
    // Turned left: the black band on the left is now at the bottom.
    assertTrue(Color.red(turned.getPixel(100, 290)) < 60);
    assertTrue(Color.red(turned.getPixel(100, 10)) > 200);
  }

  private static Rect rect(PreviewOverlay overlay, String name) throws Exception {

    Field field = PreviewOverlay.class.getDeclaredField(name);
    field.setAccessible(true);
    Rect rect = (Rect) field.get(overlay);
    assertTrue(name, rect.width() > 0);
    return rect;
  }

  private static void tap(PreviewOverlay overlay, Rect rect) {

    long now = SystemClock.uptimeMillis();
    overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));
    overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0));
  }
}
