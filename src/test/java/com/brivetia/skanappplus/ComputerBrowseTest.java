package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.android.billingclient.api.TestStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * J9 browse and download, from the app's start: the Computer's details (a long press on its dock button), browse,
 * the computer, its drive, its folders and files; a tap on a folder browses into it; a checked file is downloaded
 * into the phone's folder. The computer is the desktop peer stand-in, run as its own program on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerBrowseTest {

  private Process peer;
  private static File peerFolder;
  private byte[] scan = new byte[600 * 1000];

  @Before
  public void setUp() throws Exception {
    peerFolder = Files.createTempDirectory("desktop-peer").toFile();
    FileListTest.write(new File(peerFolder, "Invoices/march.pdf"), "%PDF-1.4 march");
    FileListTest.write(new File(peerFolder, "notes.txt"), "notes");
    new Random(3).nextBytes(scan);
    Files.write(new File(peerFolder, "scan.pdf").toPath(), scan);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    int port;
    try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
      port = free.getLocalPort();
    }
    peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", "target/classes",
        "com.brivetia.desktoppeer.DesktopPeer", peerFolder.getPath(), String.valueOf(port), loopback.getHostAddress())
        .redirectErrorStream(true).start();
    // its first line tells that it listens
    assertTrue(new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine().contains("listening"));

    // the phone has its device id and is on Wi-Fi
    android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
    Context context = RuntimeEnvironment.getApplication();
    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

    // An earlier run: the Computer destination paid for and pointed at the peer.
    TestStore.subscribe("computer_monthly", System.currentTimeMillis(), 1);
    MainActivity activity = AppHost.start(false);
    assertTrue(AppHost.await(MainActivity::isComputerSubscribed, 5000));
    CloudParcel computer = MainActivity.getCloudParcel(DestinationType.Computer);
    computer.setField(FieldType.Account, String.format("%s:%d,share", loopback.getHostAddress(), port));
    computer.setField(FieldType.Folder, "Scans");
    computer.setField(FieldType.Enabled, "true");
    activity.saveCloudParcel(computer);
    AppHost.stop();
  }

  @After
  public void tearDown() throws Exception {
    AppHost.stop();
    TestStore.clear();
    peer.destroy();
    peer.waitFor();
  }

  /** A finger on the label of the list's row. */
  private static void tapRow(Dialog files, int row) {
    FileListTest.list(files).getChildAt(row).findViewById(R.id.text).performClick();
    AppHost.idle();
  }

  /** The Computer's list from its details, down to the peer's folder: the list and its labels. */
  private static Dialog peerFolder(MainActivity activity) throws Exception {
    Dialog files = FileListTest.browse(activity, "computerRect");
    // the computers, then the computer's drives
    FileListTest.labels(files, 1);
    Object computer = FileListTest.list(files).getAdapter().getItem(0);
    assertEquals(FileNodeType.Computer, ((FileNode) computer).getNodeType());
    tapRow(files, 0);
    // the computer's row stays until its drives come
    AppHost.await(() -> FileListTest.list(files).getAdapter().getCount() != 1 || FileListTest.list(files).getAdapter().getItem(0) != computer, 20000);
    assertEquals(Arrays.asList(peerFolder.getPath()), FileListTest.labels(files, 1));
    tapRow(files, 0);
    return files;
  }

  @Test
  public void browseListsComputerFoldersAndEntersOne() throws Exception {
    MainActivity activity = AppHost.start();
    Dialog files = peerFolder(activity);
    assertEquals(Arrays.asList("Invoices", "notes.txt", "scan.pdf"), FileListTest.labels(files, 3));

    tapRow(files, 0);
    assertEquals(Arrays.asList("march.pdf"), FileListTest.labels(files, 1));
  }

  @Test
  public void checkedFileDownloadedIntoPhoneFolder() throws Exception {
    MainActivity activity = AppHost.start();
    Dialog files = peerFolder(activity);
    FileListTest.labels(files, 3);

    FileListTest.check(files, 2);
    FileListTest.click(files, "Download");
    File downloaded = new File(MainActivity.storageDir, "scan.pdf");
    assertTrue(AppHost.await(() -> downloaded.exists() && downloaded.length() == scan.length, 20000));
    assertArrayEquals(scan, Files.readAllBytes(downloaded.toPath()));
    assertTrue(AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null
        && ShadowToast.getTextOfLatestToast().contains(downloaded.getPath()), 5000));
  }
}
