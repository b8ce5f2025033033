package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Google Drive destination, from the first start: its dock button shows, the user gives the account and turns it on, a submitted PDF lands in the Drive stand-in's folder; turned off from its details, it forgets its account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class GoogleDriveTest {

  @After
  public void stop() {

    AppHost.stop();
  }

  @Test
  public void driveButtonOnFirstStartTurnsOnAndSubmittedPdfIsUploaded() throws Exception {

    ComputerSendTest.phoneOnWifi();
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();
    EmailTransferTest.internetUp(activity.hostConnection);
    ComputerSendTest.unfoldDock(activity);
    android.graphics.Rect drive = AppHost.button(activity, "actionRectThird");
    assertTrue("Drive button on the first start", !drive.isEmpty());

    turnOn(activity, drive);

    ComputerSendTest.scanTwoPagesAndSubmit(activity);
    File myDrive = new File(activity.getFilesDir(), "GoogleDrive");
    assertTrue("PDF in My Drive", AppHost.await(() -> ComputerSendTest.wholePdf(myDrive) != null, 40000));
    assertEquals(0, MainActivity.pendingCloudFiles.size());
  }

  /** A long press on the Drive button shows its details, where the account is given; then a tap signs in and turns it on. */
  private static void turnOn(MainActivity activity, android.graphics.Rect drive) throws Exception {

    AlertDialog details = details(activity, drive);
    ((EditText) details.getWindow().getDecorView().findViewWithTag(FieldType.Account)).setText("scanner@example.com");
    details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppHost.await(() -> "scanner@example.com".equals(ComputerSendTest.stored(DestinationType.GDrive, FieldType.Account)), 5000));
    AppHost.tap(activity, "actionRectThird");
    assertTrue(AppHost.await(() -> "true".equals(ComputerSendTest.stored(DestinationType.GDrive, FieldType.Enabled)), 5000));
  }

  private static AlertDialog details(MainActivity activity, android.graphics.Rect drive) throws Exception {

    ShadowAlertDialog.reset();
    AppHost.tap(activity, drive.exactCenterX(), drive.exactCenterY(), 1000);
    assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void driveTurnedOffFromItsDetailsForgetsAccount() throws Exception {

    ComputerSendTest.phoneOnWifi();
    MainActivity activity = AppHost.start();
    EmailTransferTest.internetUp(activity.hostConnection);
    ComputerSendTest.unfoldDock(activity);
    android.graphics.Rect drive = AppHost.button(activity, "actionRectThird");
    turnOn(activity, drive);

    AlertDialog details = details(activity, drive);
    ((CheckBox) details.getWindow().getDecorView().findViewWithTag("DisableGDrive")).setChecked(true);
    details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppHost.await(() -> "false".equals(ComputerSendTest.stored(DestinationType.GDrive, FieldType.Enabled)), 5000));
    assertEquals("", ComputerSendTest.stored(DestinationType.GDrive, FieldType.Token));
    assertEquals("", ComputerSendTest.stored(DestinationType.GDrive, FieldType.Account));
  }
}
