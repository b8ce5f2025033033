/*
 * Handles storage mount and unmount broadcasts by keeping MainActivity.mountedVolume up to date
 * and reporting the volume name, URI scheme and mounted flag to the listener. Bluetooth ACL
 * connect and disconnect broadcasts set the listener busy or not busy. Every listener call is
 * skipped when no listener is set.
 */
package com.brivetia.skanappplus;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/* Receiver for insertion and removal of external storage and for Bluetooth connection changes */
public class MediaStateReceiver extends BroadcastReceiver {
    private static String tag = "MediaMountedReceiver";

    private SelectionListener listener = null;

    public void setListener(SelectionListener lsnr) {
        listener = lsnr;
    }

    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            try {
                Uri uri = i.getData();
                MainActivity.mountedVolume = uri.getLastPathSegment();

                Log.e(tag, String.format("Mounted: %s Scheme:%s",MainActivity.mountedVolume, uri.getScheme()));
                if (listener != null) {
                    listener.onResult( uri.getLastPathSegment(), uri.getScheme(), true);
                }
            }
            catch (Exception ex) {
                Log.e(tag, String.format("onReceive. Ex:%s", ex.getMessage()));
            }
        }
        else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            try {
                Uri uri = i.getData();
                Log.e(tag, String.format("Unmounted: %s Scheme:%s", uri.getLastPathSegment(), uri.getScheme()));
                // The record is cleared only when the unmounted volume is the one recorded, so
                // removing a different volume leaves it in place.
                if (MainActivity.mountedVolume.equals(uri.getLastPathSegment()))
                    MainActivity.mountedVolume = "";

                if (listener != null) {
                    listener.onResult( uri.getLastPathSegment(), uri.getScheme(), false);
                }
            }
            catch (Exception ex) {
                Log.e(tag, String.format("onReceive. Ex:%s", ex.getMessage()));
            }
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // An ACL connection from any device sets busy; the device itself is not checked.
            if (listener != null) listener.setBusy(true);
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (listener != null) listener.setBusy(false);
        }
    }
}
