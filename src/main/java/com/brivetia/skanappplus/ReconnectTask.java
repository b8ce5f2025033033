/*
 * Joins the Wi-Fi network ssid with password in the background while an indeterminate progress bar
 * shows. doInBackground first asks NetworkReceiver for the current network and fails with a
 * localized error if there is none. If that network is not ssid, it reads the current Wi-Fi name
 * and signal level and paints them into the activity's Wi-Fi panel on the UI thread. It then calls
 * the activity's connector. onPostExecute hides the bar and shows the error message of a failed
 * attempt.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetia.skanappplus.network.ItemInfo;

public class ReconnectTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "ReconnectAsync";

    /**
     * Optional; each use checks it for null.
     */
    private ProgressBar progressBar = null;
    /**
     * Set on the background thread by the failure paths and read in finishConnect after
     * doInBackground returns.
     */
    private String errorMessage = null;
    private MainActivity activity = null;
    private String ssid = null;
    private String password = null;

    public ReconnectTask(String ssid, String password, ProgressBar progressBar, MainActivity activity) {
        this.ssid = ssid;
        this.password = password;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    /**
     * Fills levels[0] with a signal level from 0 to 4 (calculateSignalLevel with 5 levels) and
     * returns the SSID with quotes removed; for example "\"MyNet\"" becomes MyNet. On any
     * exception it logs, returns an empty string and leaves levels[0] as it was.
     */
    public String getWifiSsid(int[] levels) {
        try {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            int level = WifiManager.calculateSignalLevel(info.getRssi(), 5);
            levels[0] = level;
            return info.getSSID().replace("SSID: ", "").replaceAll("\"", "");
        } catch (Exception ex) {
            Log.e(TAG, String.format("getWifiLevel. Ex:%s", ex.getMessage()));
            return "";
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            StringBuilder errorString = new StringBuilder();
            boolean isAlreadyCurrentNetwork = false;
            ItemInfo info = NetworkReceiver.getCurrentNetwork(activity.getApplicationContext());
            if (info != null) {
                // The comparison ignores case, so MYNET and mynet count as the same network.
                if (info.getName().equalsIgnoreCase(ssid)) {
                    isAlreadyCurrentNetwork = true;
                }
            } else {
                errorMessage = MainActivity.getLocalizedString("error_g2gnetwork_down");
                return false;
            }
            // The panel shows the network the device is on before the switch, and it is updated
            // only when a panel exists.
            if (!isAlreadyCurrentNetwork) {
                int[] level = { 0 };
                String wifiSsid = "";
                if (activity.wifiPanel != null) {
                    wifiSsid = getWifiSsid(level);
                    final String finalSsid = wifiSsid;
                    final int[] finalLevel = level;
                    // Views may only be changed on the UI thread, so the update is posted there
                    // with the values copied into final locals.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWifi(activity, finalSsid, finalLevel[0]);
                        }
                    });
                }
            }
            // The connector writes its failure text into errorString.
            if (activity.connector.connect(ssid, password, "", errorString)) {
                return true;
            } else {
                // A failed connect still counts as success when the connector already reports
                // ready; otherwise the collected error text becomes the message.
                if (activity.connector.isReady()) { activity.connector.setReady(true); return true; }
                else { errorMessage = errorString.toString(); return false; }
            }
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    /**
     * The Wi-Fi panel shows the network ssid (the label, with ssid in its tag) and its signal bars
     * for level 0 to 4; UI thread.
     */
    static void showWifi(MainActivity activity, String ssid, int level) {
        try {
            View view = activity.wifiPanel.findViewById(activity.wifiLabelId);
            if (view != null) {
                TextView tvWifiLabel = (TextView)view;
                tvWifiLabel.setText(activity.formatWifiLabel(MainActivity.getLocalizedString("wifi_network"), ssid));
                tvWifiLabel.setTag(ssid);
            }

            view = activity.wifiPanel.findViewById(activity.wifiIconId);
            if (view != null) {
                ImageButton ibWifiLevel = (ImageButton)view;
                // A level outside 0 to 4 leaves the icon unchanged.
                switch (level) {
                    case 0:
                        ibWifiLevel.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
                        break;
                    case 1:
                        ibWifiLevel.setImageResource(R.drawable.ic_signal_wifi_1_bar_white_24dp);
                        break;
                    case 2:
                        ibWifiLevel.setImageResource(R.drawable.ic_signal_wifi_2_bar_white_24dp);
                        break;
                    case 3:
                        ibWifiLevel.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_24dp);
                        break;
                    case 4:
                        ibWifiLevel.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp);
                        break;
                }
            }
        } catch (Exception ex) {
            // An exception with no message is dropped silently.
            if (ex.getMessage() != null) {
                activity.showError(ex.getMessage());
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null)
            progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void finishConnect(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        // Success, or a failure without a message, shows nothing.
        if (!result && errorMessage != null) {
            activity.showError(errorMessage);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishConnect(result);
    }
}
