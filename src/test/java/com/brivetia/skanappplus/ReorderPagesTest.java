package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J13 reorder: RearrangeTask lists the open scan's pages in the strip; a page dragged to the front becomes the first
 * page on disk (ReorderFilesTask), and the strip shows the group's pages again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReorderPagesTest {

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** The tasks started on the serial executor are done and have shown what they found. */
  private static void idle() throws Exception {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... none) {
        return null;
      }
    }.execute().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void draggedPageBecomesFirst() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    String content = MainActivity.getFolderPath("SkanAppPlus/Content");
    String thumbs = MainActivity.getFolderPath("SkanAppPlus/Temp") + File.separator + ".thumbnails" + File.separator;
    new File(thumbs).mkdirs();
    int group = MainActivity.getCurrentGroupId();
    for (int i = 1; i <= 3; i++) {
      String name = String.format("p%d.jpg.%d", i, group);
      FileListTest.write(new File(content, name), "page" + i);
      FileListTest.write(new File(thumbs + name + ".thumb"), "thumb" + i);
    }
    FrameLayout frame = (FrameLayout) activity.findViewById(R.id.camera_preview);
    ThumbnailAdapter strip = (ThumbnailAdapter) ((RecyclerView) frame.getChildAt(2)).getAdapter();

    // A long press on the third thumbnail lists the pages for rearranging (RearrangeTask) ...
    activity.thumbnailListener.onItemLongClick(null, 3, 2);
    idle();
    assertEquals(3, strip.getItemCount());
    assertEquals(3, strip.getItem(2).getPosition());

    // ... and a tap on the first puts it in front (ReorderFilesTask).
    activity.thumbnailListener.onItemClick(null, 0);
    idle();

    assertEquals(3, strip.getItemCount());
    assertEquals(new File(content, String.format("p1.jpg.%d", group)).getPath(), strip.getItem(0).getPath());
    String[] expected = {"3", "1", "2"};
    for (int i = 1; i <= 3; i++) {
      String name = String.format("p%d.jpg.%d", i, group);
      assertEquals("page" + expected[i - 1], read(new File(content, name)));
      assertEquals("thumb" + expected[i - 1], read(new File(thumbs + name + ".thumb")));
    }
  }
}
