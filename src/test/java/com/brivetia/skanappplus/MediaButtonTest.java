package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Media buttons as a remote shutter: one press of a headset button takes a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class MediaButtonTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void headsetButtonPressTakesPicture() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);

    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    AppHost.idle();
    assertEquals("not before the press window closes", 0, AppHost.PhotoCamera.taken);

    ShadowLooper.idleMainLooper(MediaButtonReceiver.pressWindowMs, TimeUnit.MILLISECONDS);
    AppHost.focus(activity);

    assertEquals(1, AppHost.PhotoCamera.taken);
  }
}
