package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Auto crop: the page's corners are found in the preview frames and go with the capture to the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.PhotoCamera.class, AppHost.Nv21Image.class})
public class AutoCropTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void cornersFromPreviewGoWithCapture() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start(false);
    AppHost.showSurface(activity);
    CameraPreview preview = activity.previewView;
    preview.setCropAutoModeOn(true);

    int w = preview.getPreviewWidth();
    int h = preview.getPreviewHeight();
    byte[] frame = new byte[w * h * 3 / 2];
    Arrays.fill(frame, 0, w * h, (byte) 40);
    Arrays.fill(frame, w * h, frame.length, (byte) 128);
    for (int y = h / 4; y < h * 3 / 4; y++)
      Arrays.fill(frame, y * w + w / 4, y * w + w * 3 / 4, (byte) 230);
    for (int i = 0; i < 10; i++) {
      shadowOf(activity.camera).invokePreviewCallback(frame);
      Thread.sleep(100);
    }

    ((PreviewOverlay) preview.getPreviewOverlay()).requestCapture(false, false, false);
    AppHost.idle();
    AppHost.focus(activity);

    File[] raw = AppHost.files(MainActivity.pendingRawDir, ".raw");
    assertEquals(1, raw.length);
    String[] spec = raw[0].getName().split("\\.raw")[1].split("Z");
    assertEquals("corners used", "T", spec[18]);
    assertEquals("T", spec[19]);
    String[] corners = spec[23].split("Y");
    assertEquals(8, corners.length);
    int viewW = preview.getWidth();
    int viewH = preview.getHeight();
    int minX = viewW, maxX = 0, minY = viewH, maxY = 0;
    for (int i = 0; i < 8; i += 2) {
      int x = Integer.parseInt(corners[i], 16);
      int y = Integer.parseInt(corners[i + 1], 16);
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
    }
    // the page fills the middle half of the frame, so of the view it is shown on
    assertEquals(viewW / 4f, minX, viewW * 0.05f);
    assertEquals(viewW * 3 / 4f, maxX, viewW * 0.05f);
    assertEquals(viewH / 4f, minY, viewH * 0.05f);
    assertEquals(viewH * 3 / 4f, maxY, viewH * 0.05f);
  }
}
