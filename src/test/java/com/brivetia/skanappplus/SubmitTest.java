package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Submit: the captured pages are closed into a PDF that lands in the phone-storage folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class SubmitTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void submitPutsPdfInPhoneStorage() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    PreviewOverlay overlay = (PreviewOverlay) activity.previewView.getPreviewOverlay();
    AppHost.showSurface(activity);
    overlay.requestCapture(false, false, false);
    AppHost.idle();
    AppHost.focus(activity);
    final String group = ".jpg." + MainActivity.getCurrentGroupId();
    assertTrue("page made", AppHost.await(() -> AppHost.files(MainActivity.contentDir, group).length == 1, 15000));

    overlay.startUpload();
    assertTrue("pdf stored", AppHost.await(() -> AppHost.files(MainActivity.storageDir, ".pdf").length == 1, 15000));
    assertEquals("the group's page went into the PDF", 0, AppHost.files(MainActivity.contentDir, group).length);
    assertEquals(0, activity.getPageCount());
  }
}
