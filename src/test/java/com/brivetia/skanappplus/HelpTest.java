package com.brivetia.skanappplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Help: a tap on the help button shows the legend over the camera view; its close button hides it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  private static boolean legendShown(MainActivity activity) throws Exception {

    Field shown = PreviewOverlay.class.getDeclaredField("helpShown");
    shown.setAccessible(true);
    return shown.getBoolean(activity.previewView.getPreviewOverlay());
  }

  @Test
  public void helpShowsLegendAndCloseHidesIt() throws Exception {

    MainActivity activity = AppHost.start();
    AppHost.tap(activity, "helpRect");
    assertTrue(legendShown(activity));
    android.graphics.Rect close = AppHost.button(activity, "closeButtonRect");
    assertTrue(close.toString(), !close.isEmpty() && new android.graphics.Rect(0, 0, 320, 470).contains(close));

    AppHost.tap(activity, "closeButtonRect");
    assertFalse(legendShown(activity));
  }
}
