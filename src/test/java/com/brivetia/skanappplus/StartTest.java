package com.brivetia.skanappplus;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start: the application SkanAppPlus records the launcher activity through create, start and resume; its window saved as target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void launcherActivityShowsCameraPreview() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertTrue(activity.findViewById(R.id.camera_preview) instanceof FrameLayout);
    Field recorded = SkanAppPlus.class.getDeclaredField("mainActivity");
    recorded.setAccessible(true);
    assertSame(activity, recorded.get((SkanAppPlus) RuntimeEnvironment.getApplication()));

    View window = activity.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
