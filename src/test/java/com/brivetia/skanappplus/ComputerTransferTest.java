package com.brivetia.skanappplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.brivetia.desktoppeer.DesktopPeer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Computer destination against the desktop peer stand-in on loopback: the app opens its channel
 * to the computer of its Computer setting and sends a queued scan there (browse and download: ComputerBrowseTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerTransferTest {

  private DesktopPeer peer;
  private MainActivity activity;
  private CloudTransfer transfer;
  private String address;

  @Before
  public void setUp() throws Exception {
    File peerFolder = Files.createTempDirectory("desktop-peer").toFile();
    peer = new DesktopPeer(peerFolder).start(InetAddress.getLoopbackAddress(), 0);
    address = String.format("%s:%d", InetAddress.getLoopbackAddress().getHostAddress(), peer.getPort());

    // the phone is on Wi-Fi
    Context context = RuntimeEnvironment.getApplication();
    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

    // the Computer destination points at the peer
    MainActivity.computerEnabled = true;
    AppLog.timeoutMillis = 500;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    CloudParcel computer = new CloudParcel(DestinationType.Computer);
    computer.setField(FieldType.Account, address + ",share");
    computer.setField(FieldType.Folder, "Scans");
    computer.setField(FieldType.Enabled, "true");
    activity.saveCloudParcel(computer);

    transfer = Robolectric.buildService(CloudTransfer.class).create().get();
    transfer.onStartCommand(null, 0, 1);
  }

  @After
  public void tearDown() {
    transfer.onDestroy();
    AppHost.awaitEngineEnd(transfer);
    peer.stop();
  }

  // Asks the engine for the linked computers, as the computer browser does first; with none linked
  // the app opens the channel to the computer of its setting. Returns once the channel works.
  private void linkComputer() throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      ArrayList<TripleItem<String, String, String>> computers = transfer.listFolder(address, new FlagHolder(false));
      if (computers != null && !computers.isEmpty())
        return;
      Thread.sleep(100);
    }
    throw new AssertionError("no channel to the computer");
  }

  @Test
  public void handshakeOpensChannelToComputerOfSetting() throws Exception {
    linkComputer();

    assertTrue(peer.awaitChannel(1000));
    assertEquals(1, transfer.getPendingCount());
    assertTrue(transfer.moveItem(address, "share"));
  }

  // A page scanned for the Computer destination: its content file and the parcel the submit
  // leaves in the Cloud folder, handed to the engine's queue. Returns the page's bytes.
  private byte[] queueScan() throws Exception {
    byte[] page = new byte[300 * 1024];
    new Random(7).nextBytes(page);
    File scan = new File(MainActivity.contentDir, "page1.jpg");
    Files.write(scan.toPath(), page);
    CloudParcel parcel = new CloudParcel(DestinationType.Computer);
    parcel.setField(FieldType.Account, address + ",share");
    parcel.setField(FieldType.Folder, "Scans");
    parcel.setField(FieldType.Convert2Pdf, "false");
    parcel.setField(FieldType.TimeStamp, "20250101_120000");
    parcel.addFile(scan.getAbsolutePath());
    File bin = new File(MainActivity.cloudDir, "Computer_20250101_120000.cld");
    try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(bin))) {
      output.writeObject(parcel);
    }
    transfer.addCloudToQueue(bin.getAbsolutePath());
    return page;
  }

  private void assertArrives(byte[] page, long millis) throws Exception {
    File arrived = new File(peer.getFolder(), "Scans/page1.jpg");
    long end = System.currentTimeMillis() + millis;
    while (!peer.received.contains(arrived) && System.currentTimeMillis() < end)
      Thread.sleep(100);
    assertTrue(peer.received.contains(arrived));
    assertArrayEquals(page, Files.readAllBytes(arrived.toPath()));
  }

  /** The computer drops the link: the app notices, and the next queued scan opens it again. */
  @Test
  public void droppedChannelIsOpenedAgainForQueuedScan() throws Exception {
    linkComputer();
    peer.dropConnections();
    long end = System.currentTimeMillis() + 5000;
    while (transfer.getPendingCount() > 0 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals(0, transfer.getPendingCount());

    assertArrives(queueScan(), 18000);
  }
}
