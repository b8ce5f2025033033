package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J12 file list: BrowseFileTask fills the adapter with a folder's visible files, DeleteFilesAsync removes the checked ones,
 * the rename tasks rename them under the name typed in the dialog, CopyFilesTask makes them pages of the open scan.
 */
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

  /** The list of folder's files, as the file list shows it. */
  private static FileListAdapter list(MainActivity activity, File folder) throws Exception {
    FileListAdapter adapter = new FileListAdapter(activity, 64, 0, new ArrayList<FileNode>(), false);
    new BrowseFileTask(folder.getAbsolutePath(), adapter, null, "", false, null).execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    return adapter;
  }

  /** Types name into the rename dialog and presses OK; true when the dialog closed. */
  private static boolean rename(String name) throws Exception {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    for (int i = 0; i < 100 && dialog.isShowing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return !dialog.isShowing();
  }

  @Test
  public void renamesCheckedFilesUnderTypedName() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File folder = new File(MainActivity.getFolderPath("SkanAppPlus/Storage"), "rename");
    write(new File(folder, "a.jpg"), "a");
    write(new File(folder, "b.pdf"), "b");
    write(new File(folder, "Invoice.jpg"), "taken");
    FileListAdapter adapter = list(activity, folder);

    // one file: the name itself, not over a file that has it
    adapter.getItemAt(0).setChecked(true);
    new RenameFilesPrepareTask(adapter, null, activity).execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(rename("Invoice"));
    assertEquals("taken", new String(Files.readAllBytes(new File(folder, "Invoice.jpg").toPath()), "UTF-8"));
    assertTrue(rename("March"));
    assertEquals("a", new String(Files.readAllBytes(new File(folder, "March.jpg").toPath()), "UTF-8"));
    assertEquals("March.jpg", adapter.getItemAt(0).getLabel());

    // several files: the name with a running number, each keeping its extension
    adapter.getItemAt(1).setChecked(true);
    new RenameFilesPrepareTask(adapter, null, activity).execute().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rename("Scan"));
    assertEquals("a", new String(Files.readAllBytes(new File(folder, "Scan (1).jpg").toPath()), "UTF-8"));
    assertEquals("b", new String(Files.readAllBytes(new File(folder, "Scan (2).pdf").toPath()), "UTF-8"));
    assertFalse(new File(folder, "b.pdf").exists());
  }

  @Test
  public void copiesCheckedPicturesIntoOpenScan() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File folder = new File(MainActivity.getFolderPath("SkanAppPlus/Storage"), "copy");
    folder.mkdirs();
    Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
    page.eraseColor(Color.WHITE);
    try (FileOutputStream out = new FileOutputStream(new File(folder, "page.jpg"))) {
      page.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    write(new File(folder, "notes.txt"), "x");
    FileListAdapter adapter = list(activity, folder);
    for (int i = 0; i < adapter.getCount(); i++)
      adapter.getItemAt(i).setChecked(true);
    int pages = AppLog.getPendingCaptureCount();

    assertTrue(new CopyFilesTask(adapter, activity.getContentResolver(), null, false, null, null, activity).execute().get());
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(pages + 1, AppLog.getPendingCaptureCount());
    File copied = new File(AppLog.getPendingCapturePath(pages));
    assertTrue(copied.getName().endsWith(".jpg." + MainActivity.getCurrentGroupId()));
    assertArrayEquals(Files.readAllBytes(new File(folder, "page.jpg").toPath()), Files.readAllBytes(copied.toPath()));
  }
}
