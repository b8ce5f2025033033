package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.brivetia.desktoppeer.DesktopPeer;

import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * J9: the service's Wi-Fi report shows in the Wi-Fi panel, whose button joins that network through Android's Wi-Fi manager
 * (Robolectric's); its network report of a computer linked sets the overlay's computer flags.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPanelTest {

  /** The phone is on the Wi-Fi network ScanNet, with the Computer on: the engine starts its network at the start. */
  private static WifiManager onWifi() {

    Context context = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("ScanNet");
    shadowOf(info).setRssi(-50);
    shadowOf(wifi).setConnectionInfo(info);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    MainActivity.computerEnabled = true;
    return wifi;
  }

  @Test
  public void reportShownAndPanelJoinsNetwork() throws Exception {

    // The engine reports the Wi-Fi it is on.
    WifiManager wifi = onWifi();
    MainActivity activity = AppHost.start();
    try {
      assertTrue(AppHost.await(() -> activity.wifiPanel != null, 10000));
      View label = activity.wifiPanel.findViewById(activity.wifiLabelId);
      assertEquals("ScanNet", label.getTag());
      assertEquals("Wi-Fi network: ScanNet", ((android.widget.TextView) label).getText().toString());

      // The panel covers none of the camera screen's buttons.
      int[] at = new int[2];
      activity.wifiPanel.getLocationInWindow(at);
      android.graphics.Rect panel = new android.graphics.Rect(at[0], at[1], at[0] + activity.wifiPanel.getWidth(), at[1] + activity.wifiPanel.getHeight());
      for (String button : new String[] {"closeRect", "helpRect", "speakerRect", "autoRect", "micRect", "submitRect", "cropToggleRect"})
        assertFalse(button, android.graphics.Rect.intersects(panel, AppHost.button(activity, button)));

      View icon = activity.wifiPanel.findViewById(activity.wifiIconId);
      icon.getLocationInWindow(at);
      AppHost.tap(activity, at[0] + icon.getWidth() / 2f, at[1] + icon.getHeight() / 2f, 0);
      assertTrue(AppHost.await(() -> shadowOf(wifi).getLastEnabledNetwork() != null, 5000));
      WifiConfiguration joined = null;
      for (WifiConfiguration network : wifi.getConfiguredNetworks())
        if (network.networkId == shadowOf(wifi).getLastEnabledNetwork().first)
          joined = network;
      assertEquals("\"ScanNet\"", joined.SSID);
    } finally {
      MainActivity.computerEnabled = false;
      AppHost.stop();
    }
  }

  @Test
  public void computerLinkReportSetsOverlayFlags() throws Exception {

    DesktopPeer peer = new DesktopPeer(Files.createTempDirectory("peer").toFile()).start(InetAddress.getLoopbackAddress(), 0);
    String address = String.format("%s:%d", InetAddress.getLoopbackAddress().getHostAddress(), peer.getPort());
    onWifi();
    PreviewOverlay.drawMode = 0;
    MainActivity activity = AppHost.start();
    try {
      CloudParcel computer = new CloudParcel(DestinationType.Computer);
      computer.addField(FieldType.Account, address + ",share");
      computer.addField(FieldType.Enabled, "true");
      computer.addField(FieldType.Visible, "true");
      activity.saveCloudParcel(computer);
      activity.previewView.setDestinationStatus(computer);

      // The Computer's details from the dock; their OK links the computer, and the link's report sets the flags.
      AppHost.tap(activity, "cropToggleRect");
      Rect button = AppHost.button(activity, "computerRect");
      AppHost.tap(activity, button.exactCenterX(), button.exactCenterY(), 1000);
      assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
      ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertTrue(AppHost.await(() -> PreviewOverlay.drawMode == 1, 15000));
    } finally {
      MainActivity.computerEnabled = false;
      AppHost.stop();
      peer.stop();
    }
  }
}
