package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.android.billingclient.api.TestStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J9 Computer, from the app's start: a paid user sets the computer up through the app's own screens, and two pages
 * taken with the shutter and submitted arrive in the folder of the desktop peer (its own program on loopback) as one PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PhotoCamera.class)
public class ComputerSendTest {

  // The desktop peer's process, while a test runs one.
  private static Process peer;

  @After
  public void stop() {

    stopAppAndPeer();
  }

  /** Closes the app, empties the store and ends the desktop peer. */
  static void stopAppAndPeer() {

    AppHost.stop();
    TestStore.clear();
    if (peer != null)
      peer.destroy();
    peer = null;
  }

  /** The desktop peer run as its own program on loopback, serving folder; returns its "address:port". */
  static String startPeer(File folder) throws Exception {

    return startPeer(folder, 0);
  }

  /** The desktop peer on port (0: any free one). */
  static String startPeer(File folder, int port) throws Exception {

    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process process = new ProcessBuilder(java, "-cp", "target/classes", "com.brivetia.desktoppeer.DesktopPeer",
        folder.getPath(), String.valueOf(port), "127.0.0.1").redirectErrorStream(true).start();
    peer = process;
    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String line = output.readLine();
    assertTrue(String.valueOf(line), line != null && line.contains("listening on port"));
    Thread drain = new Thread(() -> {
      try {
        while (output.readLine() != null) {
        }
      } catch (java.io.IOException ended) {
      }
    });
    drain.setDaemon(true);
    drain.start();
    return "127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1).trim();
  }

  /** The phone on Wi-Fi, allowed to write its storage. */
  static void phoneOnWifi() {

    Context context = RuntimeEnvironment.getApplication();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }

  /** The text of the one PDF in folder once it is written whole (its last line %%EOF); null before. */
  static String wholePdf(File folder) throws java.io.IOException {

    File[] pdfs = AppHost.files(folder.getPath(), ".pdf");
    if (pdfs.length != 1)
      return null;
    String text = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
    return text.startsWith("%PDF") && text.trim().endsWith("%%EOF") ? text : null;
  }

  /** A destination's stored field; null while its settings are being written. */
  static String stored(DestinationType type, FieldType field) {

    CloudParcel parcel = MainActivity.getCloudParcel(type);
    return parcel == null ? null : parcel.getField(field);
  }

  /** Types the computer's address and folder into the Computer settings screen shown last and presses its OK. */
  static void typeComputerSettings(String address) throws Exception {

    assertTrue("Computer settings shown", AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
    AlertDialog screen = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) screen.getWindow().getDecorView().findViewWithTag(FieldType.Account)).setText(address + ",share");
    ((EditText) screen.getWindow().getDecorView().findViewWithTag(FieldType.Folder)).setText("Scans");
    screen.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(AppHost.await(() -> (address + ",share").equals(stored(DestinationType.Computer, FieldType.Account)), 5000));
  }

  /** The destination dock, folded at the start, unfolded by a tap on its button. */
  static void unfoldDock(MainActivity activity) throws Exception {

    assertTrue("dock shown", AppHost.await(() -> !AppHost.button(activity, "cropToggleRect").isEmpty(), 5000));
    AppHost.tap(activity, "cropToggleRect");
  }

  /** Two pages taken with taps on the shutter, then a tap on submit. */
  static void scanTwoPagesAndSubmit(MainActivity activity) throws Exception {

    AppHost.showSurface(activity);
    AppHost.shoot(activity, 1);
    AppHost.shoot(activity, 2);
    AppHost.tap(activity, "submitRect");
  }

  /** A paid user's start, the computer at address set up and turned on through the dock and its settings screen. */
  static MainActivity paidUserSetsUpComputer(String address) throws Exception {

    phoneOnWifi();
    TestStore.subscribe("computer_monthly", System.currentTimeMillis() - 24L * 3600 * 1000, 1);
    AppHost.PhotoCamera.jpeg = AppHost.pagePhoto(640, 480);
    MainActivity activity = AppHost.start();

    // A tap on the Computer button of the dock: with no computer set, its settings screen opens.
    unfoldDock(activity);
    AppHost.tap(activity, "computerRect");
    typeComputerSettings(address);
    // A second tap turns it on.
    AppHost.tap(activity, "computerRect");
    assertTrue(AppHost.await(() -> MainActivity.computerEnabled, 5000));
    return activity;
  }

  @Test
  public void paidUserSetsUpComputerAndTwoPagesArriveAsOnePdf() throws Exception {

    File folder = Files.createTempDirectory("desktop-peer").toFile();
    MainActivity activity = paidUserSetsUpComputer(startPeer(folder));

    scanTwoPagesAndSubmit(activity);
    File scans = new File(folder, "Scans");
    assertTrue("PDF on the computer", AppHost.await(() -> wholePdf(scans) != null, 40000));
    String content = wholePdf(scans);
    assertEquals("two pages", 2, content.split("/Type\\s*/Page[^s]").length - 1);

    // The next start (a new process: nothing known of the subscription yet) reads it before its checks, so the
    // computer stays on.
    AppHost.stop();
    MainActivity.subscribed = false;
    MainActivity.computerEnabled = false;
    AppHost.start();
    assertTrue(AppHost.await(() -> MainActivity.computerEnabled && "true".equals(stored(DestinationType.Computer, FieldType.Enabled)), 5000));
  }

  /** J9 reconnect: the computer's program ends (the link drops) and starts again on its port; the next scan gets there. */
  @Test
  public void computerStartedAgainGetsNextScan() throws Exception {

    File first = Files.createTempDirectory("desktop-peer").toFile();
    String address = startPeer(first);
    MainActivity activity = paidUserSetsUpComputer(address);
    scanTwoPagesAndSubmit(activity);
    assertTrue("PDF on the computer", AppHost.await(() -> wholePdf(new File(first, "Scans")) != null, 40000));

    peer.destroy();
    peer.waitFor();
    File again = Files.createTempDirectory("desktop-peer").toFile();
    startPeer(again, Integer.parseInt(address.substring(address.indexOf(':') + 1)));
    scanTwoPagesAndSubmit(activity);
    assertTrue("PDF on the computer started again", AppHost.await(() -> wholePdf(new File(again, "Scans")) != null, 40000));
  }
}
