/*
 * Flips the Enabled field of one destination's cloud parcel on a background thread, after checking
 * the preconditions for turning it on. doInBackground either saves the flipped flag and returns
 * the new state, or stops early and leaves a resultCode or the cancelled flag. onPostExecute reads
 * those fields on the UI thread to open the matching screen, message or token request, then
 * updates the destination buttons. For the computer destination it also posts a retry loop that
 * pushes reachability and connection state to the preview overlay once that overlay exists.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class DestinationToggleTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "onToggleDestinationAsync";
	private DestinationType destination;
	private CloudParcel parcel, fallbackParcel;
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private String computerName, gdriveAccount;
	private MainActivity activity = null;
	/**
	 * Picks the follow-up in onPostExecute: 1 SD card details, 2 email parcel editor, 3 computer
	 * settings, 4 no-folder message, 5 Drive token request, 7 subscription message; 0 means none.
	 */
	private int resultCode = 0;
	private boolean hostReachable = false;
	private int connectionState = 0;
	/**
	 * Set when a permission check fails; onPostExecute then calls checkPermissions(true), unless
	 * an error message is shown instead.
	 */
	private boolean cancelled = false;
	
	public DestinationToggleTask(DestinationType destination, ProgressBar progressBar, MainActivity activity) {
		this.destination = destination;
		this.progressBar = progressBar;	
		this.activity = activity;
		
	}
	
	@Override 
	protected Boolean doInBackground(Void... params) {
		try {
			parcel = MainActivity.getCloudParcel(destination);
			// With no parcel there is nothing to toggle; true goes straight to
			// updateDestinationButtons and resultCode stays 0.
			if (parcel == null) {
				return true;
			}
			
			boolean enable, isNowEnabled = Boolean.parseBoolean(parcel.getField(FieldType.Enabled));
			
			if (destination == DestinationType.SDCard && !isNowEnabled) {
				if (!activity.checkPermissions(false)) {
					cancelled = true;
					return false;
				} else {
					parcel.getField(FieldType.Folder);
					String account = parcel.getField(FieldType.Account); 
	
					// An SD card parcel without an account is not enabled; resultCode 1 opens its
					// details with the PDF parcel as fallback.
					if (account.isEmpty()) {
						resultCode = 1;
						fallbackParcel = MainActivity.getCloudParcel(DestinationType.PDF);
						return false;
					}
				}
			}
			
			if (destination == DestinationType.Email && !isNowEnabled) {
				if (!activity.checkPermissions(false)) {
					cancelled = true;
					return false;
				} else if (!activity.isCloudParcelReady(parcel)) {
					// An email parcel that is not ready is saved as enabled, yet false is returned
					// and resultCode 2 opens the parcel editor.
					parcel.setField(FieldType.Enabled, "true");
					activity.saveCloudParcel(parcel);
					resultCode = 2;
					return false;
				}
			}
				
			if (destination == DestinationType.Computer) {
				if (!isNowEnabled && !MainActivity.isComputerSubscribed()) {
					// Unpaid: the destination stays off and resultCode 7 tells the user why.
					resultCode = 7;
					return false;
				} else if (!isNowEnabled) {
					String account = parcel.getField(FieldType.Account);
					// Part 0 of the account is used as the address and part 1 as the computer
					// name; computerName is kept for the case 4 message.
					String ip = MainActivity.getAccountPart(account, 0);
					computerName = MainActivity.getAccountPart(account, 1);
					// hostReachable and connectionState are only used by the computer status poll in
					// onPostExecute.
					hostReachable = activity.hostConnection.isChannelConnected(ip, computerName);
					
					String folder = parcel.getField(FieldType.Folder);
					// Checks run in order: missing address or name gives 3, an empty folder gives
					// 4, and only then are permissions checked.
					if (ip == null || ip.isEmpty() || computerName == null || computerName.isEmpty()) {
						resultCode = 3;
						return false;
					} else if (folder.isEmpty()) {
						resultCode = 4;
						return false;
					} else if (!activity.checkPermissions(false)) {
						cancelled = true;
						return false;
					}
				}
		
				// Refresh the device count
				connectionState = activity.hostConnection.getConnectionState();
			}
			
			if (destination == DestinationType.GDrive && !isNowEnabled) {
				if (!activity.checkPermissions(false)) {
					cancelled = true;
					return false;
				} else {
					String token = parcel.getField(FieldType.Token);
					gdriveAccount = parcel.getField(FieldType.Account);
					// A null or empty token stops the enable; resultCode 5 starts the token
					// request for gdriveAccount in onPostExecute.
					if (token == null || token.equals("")) {
						resultCode = 5;
						return false;
					}
				}
			}

			// Change the enabled status of the destination
			enable = !isNowEnabled;
			// Stored as the text "true" or "false", the same form parsed with Boolean.parseBoolean
			// above.
			parcel.setField(FieldType.Enabled, enable ? "true" : "false");
			activity.saveCloudParcel(parcel);
			return enable;
	    	
	    } catch (Exception ex) {
	    	// If the exception has no message, errorMessage stays null and onPostExecute shows
	    	// nothing for the failure.
	    	errorMessage = ex.getMessage();
	        return false;
	    }
	}

   @Override 
   protected void onProgressUpdate(Integer... progress) {
       if (progressBar != null) {
    	   progressBar.setProgress(progress[0]);
       }
   }

   @Override 
   protected void onPreExecute() {
	   if (progressBar != null) {
		   progressBar.setIndeterminate(true);
		   progressBar.setVisibility(View.VISIBLE);
	   }
   }
   
   @Override
   protected void onPostExecute(Boolean value) {
	   if (progressBar != null) {
		   progressBar.setProgress(0);
		   progressBar.setVisibility(View.GONE);
	   }
	   
	   // The progress bar is hidden first; a resultCode of 0 matches no case and adds no
	   // follow-up.
	   switch (resultCode) {
		   case 1:
			   activity.showDestinationDetails(DestinationType.SDCard, parcel, fallbackParcel, true, true);
			   break;
	   
		   case 2:
			   activity.editParcel(parcel);
			   break;
	
		   case 3:
			   activity.showComputerSettings(false);
	           break;
	           
		   case 4:
			   activity.showMessage(String.format("%s %s", MainActivity.getLocalizedString("no_folder_selected_computer"), computerName));
			   break;
			   
		   case 5:
			   final Handler uiHandler5 = new Handler();
			   final Runnable pollRunnable5 = new Runnable() {
					  @Override 
		              public void run() {
		                  // Reposts itself every retryDelay until the preview overlay exists; then
		                  // it reports that there is no network, or saves the current state, stops
		                  // the camera preview and requests a Drive token.
		                  if (activity.previewView == null || activity.previewView.getPreviewOverlay() == null) {
		                      uiHandler5.postDelayed(this, MainActivity.retryDelay);
		                  } else {
		                      if (NetworkReceiver.getCurrentNetwork(activity) == null) {
		                          activity.showMessage(MainActivity.getLocalizedString("no_internet"));
		                          
		                      } else {
		                    	  activity.savedState = activity.currentState;
		                          if (activity.camera != null) {
		                        	  activity.camera.stopPreview();
		                          }
		                          activity.requestGDriveToken(gdriveAccount);
		                      }
		                  }
		              }
		          };  
			   uiHandler5.postDelayed(pollRunnable5, MainActivity.retryDelay);
			   break;
			   
		   case 6:
			   activity.showComputerSettings(true);
	           break;

		   case 7:
			   activity.showMessage(MainActivity.getLocalizedString("subscription_computer"));
			   break;
	   }

	   // Runs after every toggle of the computer destination, whatever the result, retrying with
	   // no limit until the overlay exists.
	   switch (destination) {
		case Computer:
			final Handler uiHandler = new Handler();
			final Runnable pollRunnable = new Runnable() {
		        @Override public void run() {
		              if (activity.previewView == null || activity.previewView.getPreviewOverlay() == null) {
		                  uiHandler.postDelayed(this, MainActivity.retryDelay);
		              } else {
		            	  activity.previewView.setOverlayFlags(hostReachable, connectionState);
		              }
		        }
		    };  
			uiHandler.postDelayed(pollRunnable, MainActivity.retryDelay);
			break;
			
		default:
	       break;
	   }

	   
	   // Update the destination buttons
	   activity.updateDestinationButtons(destination, value);
	   
       // Show the error message (if any)
       if (errorMessage != null) {
    	   activity.showMessage(errorMessage);
       } else if (cancelled) {
    	   activity.checkPermissions(true);
       }
   }
}
