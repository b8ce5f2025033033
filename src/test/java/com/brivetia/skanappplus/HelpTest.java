package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Help: a tap on the help button shows the legend over the camera view; its close button hides it. Held, it opens the
 * e-mail chooser with a bug report, the app's log attached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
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

  @Test
  public void heldHelpMailsBugReportWithLog() throws Exception {

    AppHost.PhotoCamera.jpeg = new byte[] {1, 2, 3};
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    AppHost.tap(activity, "autoRect");
    AppHost.focus(activity);
    File log = new File(MainActivity.getLogFilePath());
    assertTrue("the camera's broken picture is logged", AppHost.await(() -> log.length() > 0, 10000));
    Rect help = AppHost.button(activity, "helpRect");
    AppHost.tap(activity, help.exactCenterX(), help.exactCenterY(), 1000);
    assertFalse(legendShown(activity));
    assertTrue(AppHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(7892, started.requestCode);
    Intent mail = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    java.util.ArrayList<android.net.Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(1, attached.size());
    assertTrue(attached.toString(), attached.get(0).getPath().endsWith("/ErrLog/log.txt"));
  }
}
