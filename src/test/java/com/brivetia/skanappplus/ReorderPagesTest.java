package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J13 reorder: a long press on the third page's thumbnail lists the open scan's pages for rearranging (RearrangeTask);
 * a tap on the first thumbnail puts it in front, so it becomes the first page on disk (ReorderFilesTask), and the strip
 * shows the group's pages again, also after a move that leaves the first page in place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class ReorderPagesTest {

  @After
  public void stopApp() {

    AppHost.stop();
  }

  @Test
  public void longPressedPageBecomesFirst() throws Exception {

    MainActivity activity = AppHost.start();
    AppHost.showSurface(activity);
    List<?>[] taken = new List<?>[3];
    for (int i = 0; i < 3; i++) {
      AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640 - 40 * i, 480);
      AppHost.shoot(activity, i + 1);
      taken[i] = page(i);
    }

    // the tasks' worker is busy (with an earlier task, say) until the strip has laid out after the long press
    CountDownLatch busy = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        busy.await();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    });
    AppHost.tap(activity, AppHost.thumbnail(activity, 2, 3), 1000);
    busy.countDown();
    AppHost.tap(activity, AppHost.thumbnail(activity, 0, 3), 0);

    assertTrue(AppHost.await(() -> page(0).equals(taken[2]), 5000));
    assertEquals(taken[0], page(1));
    assertEquals(taken[1], page(2));

    // the third page put second: the first stays, and the strip shows the three pages again
    AppHost.tap(activity, AppHost.thumbnail(activity, 2, 3), 1000);
    AppHost.tap(activity, AppHost.thumbnail(activity, 1, 3), 0);
    assertTrue(AppHost.await(() -> page(1).equals(taken[1]), 5000));
    assertEquals(taken[2], page(0));
    assertEquals(taken[0], page(2));
    AppHost.thumbnail(activity, 2, 3);
  }

  /** Page i of the open scan: its file's and its thumbnail's contents (their hashes). */
  private static List<Integer> page(int i) throws Exception {

    File page = new File(AppLog.getPendingCapturePath(i));
    File thumb = new File(MainActivity.getFolderPath("SkanAppPlus/Temp") + File.separator + ".thumbnails", page.getName() + ".thumb");
    return Arrays.asList(Arrays.hashCode(Files.readAllBytes(page.toPath())), Arrays.hashCode(Files.readAllBytes(thumb.toPath())));
  }
}
