package com.brivetia.skanappplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.brivetia.skanappplus.network.ItemInfo;

/**
 * On every broadcast it looks up the current network and posts it to the handler.
 */
public class NetworkReceiver extends BroadcastReceiver {
     // Work handler for running functions in main thread of execution
     private Handler handler = null;
     
     // The cached error text, if any
     private static String lastError = null;
     
     /**
      * Constructor for NetworkReceiver
      * @param handler 
      *    		The Handler to use as response handler
      */	
     public NetworkReceiver(Handler handler) {
          super();
          this.handler = handler;
     }
      
     @Override
     public void onReceive(Context context, Intent intent) {
          // See what network is connected
     	 ItemInfo network = getCurrentNetwork(context);
     	 if (network != null) {
     		 // Nothing is posted when no usable network is found, so losing connectivity sends no
     		 // message.
     		 dispatchNetwork(network);
     	 }

          if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

          } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        	  
          }
      }

     private void dispatchNetwork(ItemInfo network) {
    	 Message msg = handler.obtainMessage();
    	 // what is 1 or 0 following network.isConnected(), and obj carries the ItemInfo to the
    	 // handler's thread.
    	 msg.what = network.isConnected() ? 1 : 0;
    	 msg.obj = network;
    	 handler.sendMessage(msg);
     }
     
     /**
      * Retrieves the last error that occurred during network operations
      * @return 
      * 	The message of the last error from a network operation
      */	
      public String getLastError() {
           // lastError is static, so this returns the latest error from any caller of
           // getCurrentNetwork.
           return lastError;
      }
      
      /**
       * Retrieves the network information for the currently available network
       * @param context 
       *    	The context to use for the operation
       * @return 
       * 	An ItemInfo object containing the network properties of the connected network.
       */	
       public static ItemInfo getCurrentNetwork(Context context) {
            try {
                 ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                 NetworkInfo networks[] = connectivityManager.getAllNetworkInfo();
                 NetworkInfo selected = null, fallback = null;
                 
                 for (NetworkInfo network : networks) {
                      if (network != null) {
                           switch (network.getType()) {
                           case ConnectivityManager.TYPE_MOBILE:
                                // A mobile network counts only if its subtype is known, it is not
                                // roaming, it is connected or connecting, and mobile data is
                                // allowed. The last such entry wins.
                                if (network.getSubtype() != TelephonyManager.NETWORK_TYPE_UNKNOWN && !network.isRoaming() &&
                                	network.isConnectedOrConnecting() && MainActivity.allowMobileData) {
                                     fallback = network;
                                }
                                break;

                           case ConnectivityManager.TYPE_WIFI:
                                // A Wi-Fi entry that is connected or connecting is never replaced
                                // by a later one.
                                if (selected == null || !selected.isConnectedOrConnecting()) {
                                	selected = network;
                                }
                                break;
                           }
                      }
                 }
   
                 if (selected != null) {
                      // Check if the Wifi adapter is connected
                      if (selected.getState() != NetworkInfo.State.DISCONNECTING && selected.getState() != NetworkInfo.State.DISCONNECTED) {
                	      // Quotes are stripped, so "\"Home\"" becomes Home. The SSID from
                	      // WifiManager is used only when the extra info is empty.
                	      String name = selected.getExtraInfo() != null ? selected.getExtraInfo().replace("\"", "") : "";
                	      if (name.isEmpty() && selected.isConnectedOrConnecting()) {
                		      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                		      name = wm.getConnectionInfo().getSSID().replace("\"", "");
                	      }
    
                           return new ItemInfo(name, selected.getType(), selected.getSubtype(), selected.isConnected());
                      }
                      // When Wi-Fi is going down, mobile is used only if fully connected.
                      // Otherwise null is returned.
                      if (fallback != null && fallback.isConnected()) {
                           return new ItemInfo(fallback.getExtraInfo(), fallback.getType(), fallback.getSubtype(), fallback.isConnected());
                      }
                      return null;
                 }
    
                 // With no Wi-Fi entry at all, mobile is returned even while only connecting.
                 if (fallback != null) {
                      return new ItemInfo(fallback.getExtraInfo(), fallback.getType(), fallback.getSubtype(), fallback.isConnected());
                 }
            } catch (Exception ex) {
            	// The error is kept in the static lastError and null is returned.
            	lastError = ex.getLocalizedMessage();
            }
   
            return null;
       }
}
