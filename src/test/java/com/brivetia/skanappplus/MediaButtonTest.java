package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Media buttons as a remote shutter: each press of the headset's button, or of a remote's volume-up key, takes a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class MediaButtonTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void everyPressTakesPicture() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);

    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    for (int press = 1; press <= 3; press++) {
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
        if (press < 3)
          RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
              .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        else
          activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_VOLUME_UP));
      }
      AppHost.idle();
      assertEquals("not before the press window closes", press - 1, AppHost.PhotoCamera.taken);
      ShadowLooper.idleMainLooper(MediaButtonReceiver.pressWindowMs, TimeUnit.MILLISECONDS);
      AppHost.focus(activity);
      assertEquals(press, AppHost.PhotoCamera.taken);
      // the shutter takes the next picture once this one's animation (800 ms of real time) is over
      Thread.sleep(800);
    }

    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    assertTrue(AppHost.await(() -> AppHost.files(MainActivity.contentDir, group).length == 3
        && AppHost.files(MainActivity.pendingRawDir, ".raw").length == 0, 15000));
    AppHost.idle();
    assertEquals("pages made", 3, activity.getPageCount());
  }
}
