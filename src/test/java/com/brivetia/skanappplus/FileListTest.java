package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.FolderDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J12 file list, from the app's start: a long press on the dock's Smartphone (or SD card) button, the details'
 * browse button, the folder's files; the checked ones copied into the open scan, sent with the mail app, renamed
 * under the typed name, deleted; the SD card's tree listed and a document copied to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @After
  public void tearDown() {
    AppHost.stop();
  }

  /** The dialog shown after before, waited for. */
  static Dialog nextDialog(Dialog before) throws Exception {
    assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null, 10000));
    return ShadowDialog.getLatestDialog();
  }

  /** The view under root that shows text. */
  static View find(View root, String text) {
    return find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

  /** The first view under root that is one of type. */
  static View find(View root, Class<?> type) {
    return find(root, type::isInstance);
  }

  static View find(View root, java.util.function.Predicate<View> wanted) {
    if (wanted.test(root))
      return root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), wanted);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  static void click(Dialog dialog, String text) {
    View view = find(dialog.getWindow().getDecorView(), text);
    assertNotNull(text, view);
    view.performClick();
    AppHost.idle();
  }

  /** A long press on the dock button dockRect, then the details' browse button: the file list. */
  static Dialog browse(MainActivity activity, String dockRect) throws Exception {
    // the dock shows after a tap on its toggle
    if (AppHost.button(activity, dockRect).isEmpty())
      AppHost.tap(activity, "cropToggleRect");
    assertTrue(AppHost.await(() -> !AppHost.button(activity, dockRect).isEmpty(), 5000));
    Rect button = AppHost.button(activity, dockRect);
    Dialog before = ShadowDialog.getLatestDialog();
    // a finger on the button's lower part: with the whole dock shown, its middle lies within the 40 px slack of the
    // button above it, which the overlay tests first
    AppHost.tap(activity, button.exactCenterX(), button.bottom - 4, 1000);
    Dialog details = nextDialog(before);
    click(details, "Browse");
    return nextDialog(details);
  }

  static ListView list(Dialog files) {
    return (ListView) find(files.getWindow().getDecorView(), ListView.class);
  }

  /** The labels of the list, once it shows count rows. */
  static ArrayList<String> labels(Dialog files, int count) throws Exception {
    ListView list = list(files);
    assertTrue(AppHost.await(() -> list.getAdapter().getCount() == count && list.getChildCount() == count, 20000));
    ArrayList<String> labels = new ArrayList<String>();
    for (int i = 0; i < count; i++)
      labels.add(((FileNode) list.getAdapter().getItem(i)).getLabel());
    return labels;
  }

  /** A finger on row's tick box. */
  static void check(Dialog files, int row) {
    list(files).getChildAt(row).findViewById(R.id.chk).performClick();
    AppHost.idle();
  }

  /** Types name into the rename dialog and presses OK; true when the dialog closed. */
  private static boolean rename(AlertDialog dialog, String name) throws Exception {
    ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(name);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.await(() -> !dialog.isShowing(), 3000);
    return !dialog.isShowing();
  }

  static void writePage(File file) throws Exception {
    file.getParentFile().mkdirs();
    Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
    page.eraseColor(Color.WHITE);
    try (FileOutputStream out = new FileOutputStream(file)) {
      page.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  @Test
  public void checkedFilesCopiedIntoScanSentRenamedAndDeleted() throws Exception {

    MainActivity activity = AppHost.start(false);
    File folder = new File(MainActivity.storageDir);
    writePage(new File(folder, "a.jpg"));
    write(new File(folder, "b.pdf"), "%PDF-1.4");
    write(new File(folder, "Invoice.jpg"), "taken");
    write(new File(folder, ".hidden"), "x");

    Dialog files = browse(activity, "smartphoneRect");
    assertEquals(java.util.Arrays.asList("a.jpg", "b.pdf", "Invoice.jpg"), labels(files, 3));

    // a.jpg: a page of the open scan
    check(files, 0);
    int pages = AppLog.getPendingCaptureCount();
    click(files, "Copy into the scan");
    assertTrue(AppHost.await(() -> AppLog.getPendingCaptureCount() == pages + 1, 10000));
    assertArrayEquals(Files.readAllBytes(new File(folder, "a.jpg").toPath()),
        Files.readAllBytes(new File(AppLog.getPendingCapturePath(pages)).toPath()));

    // renamed under the typed name, not over a file that has it
    click(files, "Rename");
    AlertDialog naming = (AlertDialog) nextDialog(files);
    assertFalse(rename(naming, "Invoice"));
    assertEquals("taken", new String(Files.readAllBytes(new File(folder, "Invoice.jpg").toPath()), "UTF-8"));
    assertTrue(rename(naming, "March"));
    assertTrue(new File(folder, "March.jpg").exists());

    // March.jpg and b.pdf: to the mail app's chooser, then renamed with a running number
    check(files, 1);
    click(files, "Send by e-mail");
    assertTrue(AppHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    click(files, "Rename");
    assertTrue(rename((AlertDialog) nextDialog(naming), "Scan"));
    assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(folder, "Scan (2).pdf").toPath()), "UTF-8"));
    assertTrue(new File(folder, "Scan (1).jpg").exists());

    // the pdf unchecked: the picture deleted
    check(files, 1);
    click(files, "Delete");
    assertTrue(AppHost.await(() -> !new File(folder, "Scan (1).jpg").exists(), 5000));
    assertTrue(new File(folder, "Scan (2).pdf").exists());
    assertEquals(java.util.Arrays.asList("Scan (2).pdf", "Invoice.jpg"), labels(files, 2));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(shadows = AppHost.PhotoCamera.class)
  public void upperCasePdfCopiedIntoScanAsItsPages() throws Exception {

    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    File pdf = SubmitTest.submit(activity, 1);
    assertTrue(pdf.renameTo(new File(pdf.getParentFile(), "SCAN.PDF")));

    Dialog files = browse(activity, "smartphoneRect");
    assertEquals(java.util.Arrays.asList("SCAN.PDF"), labels(files, 1));
    check(files, 0);
    click(files, "Copy into the scan");
    assertTrue(AppHost.await(() -> AppLog.getPendingCaptureCount() == 1, 20000));
    // the PDF's page drawn as a picture, not the PDF's bytes under a picture's name
    assertNotNull(BitmapFactory.decodeFile(AppLog.getPendingCapturePath(0)));
  }

  @Test
  public void sdCardTreeListedAndDocumentCopiedToPhone() throws Exception {

    File card = SdCardCopyTest.registerSdCard();
    write(new File(card, "Scans/one.pdf"), "%PDF-1.4 one");
    write(new File(card, "Scans/two.pdf"), "%PDF-1.4 two");
    MainActivity activity = AppHost.start(false);
    // The SD card's setting names the tree the user granted.
    Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "sd:Scans");
    activity.getApplicationContext().grantUriPermission(activity.getPackageName(), tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    CloudParcel sdCard = new CloudParcel(DestinationType.SDCard);
    sdCard.setField(FieldType.Account, tree.toString());
    activity.saveCloudParcel(sdCard);

    Dialog files = browse(activity, "dockRectSecond");
    assertEquals(java.util.Arrays.asList("one.pdf", "two.pdf"), labels(files, 2));

    check(files, 1);
    click(files, "Copy to the phone");
    File copied = new File(MainActivity.storageDir, "two.pdf");
    assertTrue(AppHost.await(copied::exists, 5000));
    assertEquals("%PDF-1.4 two", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));
  }
}
