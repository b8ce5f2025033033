package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings: the settings button opens the app preferences and from there the PDF settings; the settings screens open with a destination's fields, their OK stores parcels and preferences, the toggles persist. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private static void waitFor(Callable<Boolean> done) throws Exception {

    for (int i = 0; i < 200 && !done.call(); i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.call());
  }

  /** The settings screen opened after previous, once the task that opens it has run. */
  private static AlertDialog nextScreen(final AlertDialog previous) throws Exception {

    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The destination's stored Enabled field; null while its parcel is being written. */
  private static String enabled(DestinationType type) {

    CloudParcel parcel = MainActivity.getCloudParcel(type);
    return parcel == null ? null : parcel.getField(FieldType.Enabled);
  }

  private static View box(AlertDialog screen, Object tag) {

    View box = screen.getWindow().getDecorView().findViewWithTag(tag);
    assertNotNull(String.valueOf(tag), box);
    return box;
  }

  private static void saveParcel(MainActivity activity, DestinationType type, FieldType[] fields, String... values) {

    CloudParcel parcel = new CloudParcel(type);
    for (int i = 0; i < fields.length; i++)
      parcel.addField(fields[i], values[i]);
    activity.saveCloudParcel(parcel);
  }

  @After
  public void resetPreferences() {

    MainActivity.timerSeconds = 5;
    MainActivity.keepScreenOn = false;
    MainActivity.trimVPixels = 0;
    MainActivity.settingValue = true;
  }

  @Test
  public void settingsButtonOpensPreferencesAndPdfScreensWhoseOkStoresWhatTheAppReadsBack() throws Exception {

    MainActivity activity = AppHost.start();
    try {
      AppHost.showSurface(activity);
      waitFor(() -> MainActivity.getCloudParcel(DestinationType.Smartphone) != null && MainActivity.getCloudParcel(DestinationType.PDF) != null);

      AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      AppHost.tap(activity, "closeRect");
      AlertDialog screen = nextScreen(before);
      ((EditText) box(screen, FieldType.FlashTypeIdx)).setText("2");
      ((CheckBox) box(screen, "KeepScreenOnStatus")).setChecked(true);
      ((CheckBox) box(screen, MainActivity.settingKey)).setChecked(false);
      ((EditText) box(screen, "TimerSeconds")).setText("9");
      ((EditText) box(screen, "TrimVPixels")).setText("12");

      // Its PDF settings button opens the PDF settings screen.
      box(screen, "pdf_settings").performClick();
      AlertDialog pdf = nextScreen(screen);
      assertNotNull(pdf.getWindow().getDecorView().findViewWithTag("ocr_language"));
      ((EditText) box(pdf, FieldType.PaperSizeIdx)).setText("3");
      pdf.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      waitFor(() -> "3".equals(MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.PaperSizeIdx)));

      screen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      waitFor(() -> activity.getSharedPrefs().contains(MainActivity.settingKey));
      assertEquals("2", MainActivity.getCloudParcel(DestinationType.Smartphone).getField(FieldType.FlashTypeIdx));
    } finally {
      AppHost.stop();
    }

    // A new start reads what the OK stored.
    resetPreferences();
    MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
    restarted.loadPreferences();
    assertEquals(9, MainActivity.timerSeconds);
    assertTrue(MainActivity.keepScreenOn);
    assertEquals(12, MainActivity.trimVPixels);
    assertFalse(restarted.autoContinueAfterSubmit);
  }

  /** The app as started, its destination dock shown and unfolded. */
  private static MainActivity startWithDock() throws Exception {

    MainActivity activity = AppHost.start();
    waitFor(() -> !AppHost.button(activity, "cropToggleRect").isEmpty());
    AppHost.tap(activity, "cropToggleRect");
    return activity;
  }

  @Test
  public void emailToggleOpensItsScreenUntilReadyThenTurnsOnAndOff() throws Exception {

    MainActivity activity = startWithDock();
    try {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      saveParcel(activity, DestinationType.Email, new FieldType[] {FieldType.Username, FieldType.SecurityTypeIdx, FieldType.Visible},
          "scanner", "0", "true");

      // Not ready to send: a tap on the dock's Email button opens its settings screen with its fields, and Enabled is already stored.
      AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      AppHost.tap(activity, "emailRect");
      AlertDialog screen = nextScreen(before);
      assertEquals("scanner", ((EditText) box(screen, FieldType.Username)).getText().toString());
      assertEquals("true", MainActivity.getCloudParcel(DestinationType.Email).getField(FieldType.Enabled));
      ((EditText) box(screen, FieldType.Password)).setText("secret");
      ((EditText) box(screen, FieldType.SmtpServer)).setText("localhost");
      ((EditText) box(screen, FieldType.SmtpPort)).setText("3025");
      ((EditText) box(screen, FieldType.EmailTo)).setText("office@example.com");
      screen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      waitFor(() -> "localhost".equals(MainActivity.getCloudParcel(DestinationType.Email).getField(FieldType.SmtpServer)));
      assertEquals("office@example.com", MainActivity.getCloudParcel(DestinationType.Email).getField(FieldType.EmailTo));
      // the password lies with the settings and the parcels made from them in the app's private folder, not on shared storage
      for (String dir : new String[] {MainActivity.configDir, MainActivity.cloudDir, MainActivity.failedDir})
        assertTrue(dir, dir.startsWith(activity.getFilesDir().getPath()));

      // Enabled and ready: the button turns it off, then on again, and each state is stored.
      AppHost.tap(activity, "emailRect");
      waitFor(() -> "false".equals(enabled(DestinationType.Email)));
      AppHost.tap(activity, "emailRect");
      waitFor(() -> "true".equals(enabled(DestinationType.Email)));
    } finally {
      AppHost.stop();
    }
  }

  @Test
  public void sdCardToggleWithoutStoragePermissionStaysOffAndAsksForIt() throws Exception {

    MainActivity activity = startWithDock();
    try {
      saveParcel(activity, DestinationType.SDCard, new FieldType[] {FieldType.Account, FieldType.Visible}, "content://sd/tree", "true");

      AppHost.tap(activity, "dockRectSecond");
      waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
      assertEquals("false", MainActivity.getCloudParcel(DestinationType.SDCard).getField(FieldType.Enabled));
      assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    } finally {
      AppHost.stop();
    }
  }

  @Test
  public void detailsShowPdfSettingsAndOkStoresTheDestination() throws Exception {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    saveParcel(activity, DestinationType.PDF, new FieldType[] {FieldType.PaperSizeIdx}, "3");
    saveParcel(activity, DestinationType.GDrive, new FieldType[] {FieldType.Account}, "scanner@example.com");

    AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // A long press on the dock's Drive button.
    activity.scanSession.setOutput(DestinationType.GDrive);
    AlertDialog screen = nextScreen(before);
    assertEquals("scanner@example.com", ((EditText) box(screen, FieldType.Account)).getText().toString());
    assertNull(screen.getWindow().getDecorView().findViewWithTag(FieldType.Enabled));
    TextView pdf = (TextView) ((android.view.ViewGroup) box(screen, FieldType.Account).getParent()).getChildAt(0);
    assertTrue(pdf.getText().toString().contains("PaperSizeIdx: 3"));
    ((EditText) box(screen, FieldType.Folder)).setText("Scans");
    screen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "Scans".equals(MainActivity.getCloudParcel(DestinationType.GDrive).getField(FieldType.Folder)));
  }
}
