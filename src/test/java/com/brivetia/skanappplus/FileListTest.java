package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12 file list: BrowseFileTask fills the adapter with a folder's visible files, DeleteFilesAsync removes the checked ones. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @Test
  public void listsAndDeletesCheckedFiles() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File folder = new File(MainActivity.getFolderPath("SkanAppPlus/Storage"), "list");
    write(new File(folder, "b.pdf"), "%PDF-1.4");
    write(new File(folder, "a.jpg"), "jpg");
    write(new File(folder, ".hidden"), "x");
    write(new File(folder, "barcode.jpg"), "x");

    FileListAdapter adapter = new FileListAdapter(activity, 64, 0, new ArrayList<FileNode>(), false);
    new BrowseFileTask(folder.getAbsolutePath(), adapter, null, "", false, null).execute().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, adapter.getCount());
    assertEquals("a.jpg", adapter.getItemAt(0).getLabel());
    assertEquals("b.pdf", adapter.getItemAt(1).getLabel());

    adapter.getItemAt(1).setChecked(true);
    new DeleteFilesAsync(activity, adapter, null, "", null).execute().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(new File(folder, "b.pdf").exists());
    assertTrue(new File(folder, "a.jpg").exists());
    assertEquals(1, adapter.getCount());
    assertEquals("a.jpg", adapter.getItemAt(0).getLabel());
  }
}
