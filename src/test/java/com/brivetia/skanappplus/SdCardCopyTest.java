package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7 SD card: a PDF copied by CopyFileTask into the document tree the user granted, then listed by BrowseSafTask. */
@RunWith(RobolectricTestRunner.class)
public class SdCardCopyTest {

  /** The host's part of the start: the SD card's document provider over a folder, as the system registers it. */
  static File registerSdCard() {
    FolderDocumentsProvider.folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
    Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    return FolderDocumentsProvider.folder;
  }

  @Test
  public void pdfCopiedIntoGrantedTree() throws Exception {

    File card = registerSdCard();
    new File(card, "Scans").mkdirs();
    byte[] pdf = "%PDF-1.4 scanned page".getBytes("UTF-8");
    FileListTest.write(new File(card, "Inbox/scan.pdf"), new String(pdf, "UTF-8"));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "sd:Scans");
    // The picker's answer to the request BrowseSafTask makes: the user grants the Scans folder.
    activity.getApplicationContext().grantUriPermission(activity.getPackageName(), tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7895);
    shadowOf(activity).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), android.app.Activity.RESULT_OK,
        new Intent().setData(tree));

    Uri source = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "sd:Inbox/scan.pdf");
    new CopyFileTask(null, activity.getContentResolver(), source, pdf.length, tree.toString(), "", false, null, null, activity)
        .execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(pdf, Files.readAllBytes(new File(card, "Scans/scan.pdf").toPath()));

    FileListAdapter adapter = new FileListAdapter(activity, 64, 0, new ArrayList<FileNode>(), false);
    new BrowseSafTask(tree.toString(), activity.getContentResolver(), adapter, null, "", false, null, activity).execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, adapter.getCount());
    assertEquals("scan.pdf", adapter.getItemAt(0).getLabel());
  }
}
