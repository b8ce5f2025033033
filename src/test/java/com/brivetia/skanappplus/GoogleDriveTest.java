package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Google Drive destination: enabled with an account, a queued PDF uploaded into the Drive stand-in's folder; turned off from its details. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {

  private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {

    for (int i = 0; i < 200 && !done.call(); i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
  }

  @Before
  public void freshProcess() {

    // Activities of earlier tests would take the COMMAND 16 too and upload into their own files folder.
    AppHost.freshProcess();
  }

  @Test
  public void enableUploadQueuedPdfAndDisable() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    CloudParcel start = new CloudParcel(DestinationType.GDrive);
    start.addField(FieldType.Convert2Pdf, "true");
    activity.saveCloudParcel(start);

    activity.requestGDriveToken("scanner@example.com");
    waitFor(() -> activity.googleApiClient != null);
    CloudParcel enabled = MainActivity.getCloudParcel(DestinationType.GDrive);
    assertEquals("true", enabled.getField(FieldType.Enabled));
    assertEquals("scanner@example.com", enabled.getField(FieldType.Account));
    assertTrue(activity.googleApiClient.isConnected());

    // The engine queues a GDrive parcel naming the made PDF and the service passes it on (COMMAND 16).
    byte[] pdf = "%PDF-1.4 scan".getBytes("US-ASCII");
    File pdfFile = new File(MainActivity.pdfDir, "Scan_1.pdf");
    Files.write(pdfFile.toPath(), pdf);
    CloudParcel queued = new CloudParcel(DestinationType.GDrive);
    enabled.copyTo(queued);
    queued.setField(FieldType.PDFPath, pdfFile.getPath());
    File cloudFile = new File(MainActivity.cloudDir, "GDrive_1.cld");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cloudFile))) {
      out.writeObject(queued);
    }
    MainActivity.pendingCloudFiles.add(cloudFile.getPath());
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("SkanApp.FILTER").putExtra("COMMAND", 16).putExtra("DATA", cloudFile.getPath()));

    File uploaded = new File(new File(activity.getFilesDir(), "GoogleDrive"), "Scan_1.pdf");
    waitFor(() -> !cloudFile.exists());
    assertArrayEquals(pdf, Files.readAllBytes(uploaded.toPath()));
    assertFalse(MainActivity.pendingCloudFiles.contains(cloudFile.getPath()));
  }

  @Test
  public void driveTurnedOffFromItsDetailsForgetsAccount() throws Exception {

    MainActivity activity = AppHost.start(false);
    try {
      CloudParcel drive = new CloudParcel(DestinationType.GDrive);
      drive.addField(FieldType.Enabled, "true");
      drive.addField(FieldType.Visible, "true");
      drive.addField(FieldType.Account, "scanner@example.com");
      drive.addField(FieldType.Token, "scanner@example.com");
      activity.saveCloudParcel(drive);
      activity.previewView.setDestinationStatus(drive);

      // The dock shows with the toggle; a long press on Drive opens its details.
      AppHost.tap(activity, "cropToggleRect");
      android.graphics.Rect button = AppHost.button(activity, "actionRectThird");
      AppHost.tap(activity, button.exactCenterX(), button.exactCenterY(), 1000);
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      ((CheckBox) details.getWindow().getDecorView().findViewWithTag("DisableGDrive")).setChecked(true);
      details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

      waitFor(() -> "false".equals(MainActivity.getCloudParcel(DestinationType.GDrive).getField(FieldType.Enabled)));
      CloudParcel disabled = MainActivity.getCloudParcel(DestinationType.GDrive);
      assertEquals("false", disabled.getField(FieldType.Enabled));
      assertEquals("", disabled.getField(FieldType.Token));
      assertEquals("", disabled.getField(FieldType.Account));
    } finally {
      AppHost.stop();
    }
  }
}
