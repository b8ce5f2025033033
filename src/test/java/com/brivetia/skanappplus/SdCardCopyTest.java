package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.FolderDocumentsProvider;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7 SD card, from the app's start: a new user picks the SD card's folder through the system's picker, and a submitted PDF lands there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class SdCardCopyTest {

  /** The host's part of the start: the SD card's document provider over a folder, as the system registers it. */
  static File registerSdCard() {
    FolderDocumentsProvider.folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
    Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    return FolderDocumentsProvider.folder;
  }

  @After
  public void stop() {

    AppHost.stop();
  }

  @Test
  public void newUserPicksSdCardFolderAndSubmittedPdfLandsThere() throws Exception {

    File card = registerSdCard();
    new File(card, "Scans").mkdirs();
    ComputerSendTest.phoneOnWifi();
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    EmailTransferTest.internetUp(activity.hostConnection);
    ComputerSendTest.unfoldDock(activity);

    // A tap on the SD card button: with no folder granted yet, its details open; their OK turns it on and opens the picker.
    AppHost.tap(activity, "dockRectSecond");
    assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppHost.await(() -> "true".equals(ComputerSendTest.stored(DestinationType.SDCard, FieldType.Enabled)), 5000));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull("document-tree picker", picker);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    assertEquals(7895, picker.requestCode);

    // The user grants the card's Scans folder.
    Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "sd:Scans");
    activity.getApplicationContext().grantUriPermission(activity.getPackageName(), tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(tree));
    assertEquals(tree.toString(), ComputerSendTest.stored(DestinationType.SDCard, FieldType.Account));

    ComputerSendTest.scanTwoPagesAndSubmit(activity);
    File scans = new File(card, "Scans");
    assertTrue("PDF on the SD card", AppHost.await(() -> ComputerSendTest.wholePdf(scans) != null, 40000));
  }
}
