/*
 * Starts a Google Drive request through the activity on a background thread. doInBackground picks
 * the account name, preferring one read from the parcel file at filePath. It connects the
 * activity's Google API client when that client is missing or idle, then calls runDriveRequest.
 * Any exception ends the run with false and its message stored. onPostExecute hides the progress
 * bar and shows the stored message only for a failed run.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class GDriveRequestTask extends AsyncTask<Void, Integer, Boolean> {
	@SuppressWarnings("unused")
	private static final String TAG = "CmdGDriveRequestAsync";
	
	private String       filePath     = null;
	private String       accountName  = null;
	private ProgressBar  progressBar  = null;
	private String       errorMessage = null;
	private MainActivity activity	  = null;

    public GDriveRequestTask(String filePath, String accountName, ProgressBar progressBar, MainActivity activity) { 
        this.filePath    = filePath;
        this.accountName = accountName;
        this.progressBar = progressBar;
        this.activity    = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
    	Boolean success = true;
    	StringBuilder boosterTitle = new StringBuilder();

    	try {
			File file = new File(this.filePath);
	    	
			String accountName = this.accountName;
			// A missing file, or a parcel that reads as null, keeps the account name passed to the
			// constructor.
			if (file.exists()) {
				// The account stored in the file takes precedence
				CloudParcel parcel = this.activity.readCloudParcel(file, boosterTitle);
				if (parcel != null) {
					accountName = parcel.getField(FieldType.Account);
				}
			}
			
			if (MainActivity.pendingCloudFiles.size() > 0) {
				// Sets the bit with value 2 while cloud files are queued; nothing here clears it.
				PreviewOverlay.activePointer |= 2;
	        }
			
			// Connect only when there is no client or it is neither connected nor connecting
			if ((this.activity.googleApiClient == null) ||
					(this.activity.googleApiClient != null && !this.activity.googleApiClient.isConnected() && !this.activity.googleApiClient.isConnecting())) {
				this.activity.connectGoogleApiClient(accountName);
			}
			
        	this.activity.runDriveRequest();
        }
        catch (Exception e) {
    	  // getMessage may return null, and then onPostExecute shows nothing for this failure.
    	  this.errorMessage = e.getMessage();
    	  return false;
        }

    	return success;
    }
	
    protected void onProgressUpdate(Integer... values) {
        if (this.progressBar != null) {
       		this.progressBar.setProgress(values[0]);
       	}
    }

    protected void onPreExecute() {
    	if (this.progressBar != null) {
    		this.progressBar.setIndeterminate(true);
     		this.progressBar.setVisibility(View.VISIBLE);
     	}
    }
    
    protected void onPostExecute(Boolean showMessage) {
    	if (this.progressBar != null) {
    		this.progressBar.setProgress(0);
     		this.progressBar.setVisibility(View.GONE);
     	}

    	// The parameter holds the success flag from doInBackground, so a message appears only when
    	// that run returned false.
    	if (!showMessage && (this.errorMessage != null) && (this.activity != null)) {
    		this.activity.showMessage(this.errorMessage);
    	}
    }
}
