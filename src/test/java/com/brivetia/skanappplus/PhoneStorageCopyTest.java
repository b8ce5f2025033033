package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6 phone storage: CopyFileTask copies a picked file into a phone storage folder under a free name and lists it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStorageCopyTest {

  @Test
  public void fileCopiedToStorageFolderUnderFreeName() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File picked = new File(MainActivity.getFolderPath("SkanAppPlus/Content"), "scan.pdf");
    FileListTest.write(picked, "%PDF-1.4 page");
    File folder = new File(MainActivity.getFolderPath("SkanAppPlus/Storage"), "Invoices");
    FileListTest.write(new File(folder, "scan.pdf"), "older");

    FileListAdapter adapter = new FileListAdapter(activity, 64, 0, new ArrayList<FileNode>(), false);
    new CopyFileTask(adapter, activity.getContentResolver(), Uri.fromFile(picked), picked.length(), folder.getAbsolutePath(),
        "scan.pdf", false, null, null, activity).execute().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(folder, "scan(1).pdf").toPath()));
    assertEquals("older", new String(Files.readAllBytes(new File(folder, "scan.pdf").toPath()), "UTF-8"));
    assertEquals(1, adapter.getCount());
    assertEquals("scan(1).pdf", adapter.getItemAt(0).getLabel());
  }
}
