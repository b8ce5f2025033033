package com.brivetia.skanappplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** J9: the service's Wi-Fi report shows in the Wi-Fi panel; its button joins that network through Android's Wi-Fi manager (Robolectric's). */
@RunWith(RobolectricTestRunner.class)
public class WifiPanelTest {

  @Test
  public void reportShownAndPanelJoinsNetwork() throws Exception {

    Context context = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    wifi.setWifiEnabled(true);
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("ScanNet");
    shadowOf(info).setRssi(-50);
    shadowOf(wifi).setConnectionInfo(info);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // With the Computer on, the engine starts its network and reports the Wi-Fi it is on.
    MainActivity.computerEnabled = true;
    MainActivity activity = AppHost.start();
    try {
      assertTrue(AppHost.await(() -> activity.wifiPanel != null, 10000));
      View label = activity.wifiPanel.findViewById(activity.wifiLabelId);
      assertEquals("ScanNet", label.getTag());
      assertEquals("Wi-Fi network: ScanNet", ((android.widget.TextView) label).getText().toString());

      View icon = activity.wifiPanel.findViewById(activity.wifiIconId);
      int[] at = new int[2];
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
}
