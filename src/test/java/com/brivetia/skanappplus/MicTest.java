package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J16 from the camera screen: a tap on the mic records a voice note for the pages, the next tap keeps it; the shutter still works. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class MicTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void micRecordsVoiceNote() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    AppHost.shoot(activity, 1);

    String before = MainActivity.audioPath;
    AppHost.tap(activity, "micRect");
    assertTrue("recording", AppHost.await(activity::isRecording, 5000));
    AppHost.shoot(activity, 2);
    assertEquals(2, AppHost.PhotoCamera.taken);

    AppHost.tap(activity, "micRect");
    assertTrue("stopped", AppHost.await(() -> !activity.isRecording() && MainActivity.audioPath != null
        && !MainActivity.audioPath.equals(before), 5000));
    assertTrue(MainActivity.audioPath, MainActivity.audioPath.startsWith(MainActivity.contentDir) && MainActivity.audioPath.endsWith(".3gp"));
    assertFalse(MainActivity.isCaptureRunning());
  }
}
