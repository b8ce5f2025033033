/*
 * Clears the include-voice-mail field on the cloud parcel of each destination whose bit is set in
 * enabledMask, and saves each changed parcel through the activity on a background thread. The
 * boolean result and the saved flag then decide what onPostExecute does on the UI thread. When
 * mode is zero and every save passes, the audio assignment is reset; when an exception stops the
 * work, its message is shown. The progress bar, if given, is shown as indeterminate before the
 * work and hidden afterwards.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class AudioAssignSaveTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "AudioAssignSaveAsync";
	/**
	 * enabledMask is tested bit by bit against each DestinationType value, and mode only decides
	 * whether the task ends with a reset.
	 */
	private int enabledMask, mode;
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;
	private boolean saved = false;
	
	public AudioAssignSaveTask(int enabledMask, int mode, ProgressBar progressBar, MainActivity activity) {
		this.enabledMask = enabledMask;
		this.mode = mode;
		this.progressBar = progressBar;	
		this.activity = activity;
		
	}
	
	@Override 
	protected Boolean doInBackground(Void... params) {
		try {
			CloudParcel parcel = null;

			// Clear the voice mail flag of each destination in the mask
			if ((enabledMask & DestinationType.Smartphone.getValue()) > 0) {
				parcel = MainActivity.getCloudParcel(DestinationType.Smartphone);
				if (parcel != null) {
					parcel.setField(FieldType.IncludeVoiceMail, "false");	
					activity.saveCloudParcel(parcel);
				}
			}
			
			if ((enabledMask & DestinationType.SDCard.getValue()) > 0) {
				parcel = MainActivity.getCloudParcel(DestinationType.SDCard);
				if (parcel != null) {
					parcel.setField(FieldType.IncludeVoiceMail, "false");	
					activity.saveCloudParcel(parcel);
				}
			}
			
			if ((enabledMask & DestinationType.Email.getValue()) > 0) {
				parcel = MainActivity.getCloudParcel(DestinationType.Email);
				if (parcel != null) {
					parcel.setField(FieldType.IncludeVoiceMail, "false");	
					activity.saveCloudParcel(parcel);
				}
			}

			if ((enabledMask & DestinationType.Computer.getValue()) > 0) {
				parcel = MainActivity.getCloudParcel(DestinationType.Computer);
				if (parcel != null) {
					parcel.setField(FieldType.IncludeVoiceMail, "false");	
					activity.saveCloudParcel(parcel);
				}
			}
			
			if ((enabledMask & DestinationType.GDrive.getValue()) > 0) {
				parcel = MainActivity.getCloudParcel(DestinationType.GDrive);
				if (parcel != null) {
					parcel.setField(FieldType.IncludeVoiceMail, "false");	
					activity.saveCloudParcel(parcel);
				}
			}			
			
			// A positive mode returns true before saved is set, so onPostExecute neither resets
			// the assignment nor shows a message.
			if (mode > 0) {
				return true;
			}
			
			// Reached only after all selected parcels were saved; with the false return it makes
			// onPostExecute call resetAudioAssignment.
			saved = true;
			
	        return false;
	    	
	    } catch (Exception ex) {
	    	// Falls back to toString when the exception has no message, so an error is always
	    	// reported; saved is still false here, so no reset follows.
	    	errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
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
		
		// A true result, which comes only from a positive mode, skips both the reset and the
		// message.
		if (!value) { 
			if (saved) {
				MainActivity.resetAudioAssignment();
			}
				
	        // Show the error message (if any)
			if (errorMessage != null) {
				activity.showMessage(errorMessage);
			}
		}
	}
}
