/*
 * Fills in MainActivity's static folder paths on a background thread while an indeterminate
 * progress bar is shown, then optionally refreshes the activity's controls. Each folder field is
 * set to its path under SkanAppPlus only while it is still null, so values already set are kept. A
 * failure stores the exception message, which onPostExecute shows as an error.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class SaveStateTask2 extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "SaveStateAsync";

    private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;
	private boolean refreshOnSuccess = false;

    /**
     * refreshOnSuccess decides whether updateControls runs after a successful run.
     */
    public SaveStateTask2(boolean refreshOnSuccess, ProgressBar progressBar, MainActivity activity) {
		this.refreshOnSuccess = refreshOnSuccess;
		this.progressBar = progressBar;
        this.activity = activity;
    }
	@Override
	protected Boolean doInBackground(Void... param) {

		try {
            // An exception from any lookup skips the remaining ones, leaving the later fields null
            // until a later run fills them.
            if (MainActivity.cloudDir == null) MainActivity.cloudDir = MainActivity.getFolderPath("SkanAppPlus/Cloud");
            if (MainActivity.pdfDir == null) MainActivity.pdfDir = MainActivity.getFolderPath("SkanAppPlus/PDF");
            if (MainActivity.errLogDir == null) MainActivity.errLogDir = MainActivity.getFolderPath("SkanAppPlus/ErrLog");
            if (MainActivity.failedDir == null) MainActivity.failedDir = MainActivity.getFolderPath("SkanAppPlus/Failed");
            if (MainActivity.tempDir == null) MainActivity.tempDir = MainActivity.getFolderPath("SkanAppPlus/Temp");
            if (MainActivity.storageDir == null) MainActivity.storageDir = MainActivity.getFolderPath("SkanAppPlus/Storage");
            if (MainActivity.contentDir == null) MainActivity.contentDir = MainActivity.getFolderPath("SkanAppPlus/Content");
            if (MainActivity.configDir == null) MainActivity.configDir = MainActivity.getFolderPath("SkanAppPlus/Config");
            if (MainActivity.pendingRawDir == null) MainActivity.pendingRawDir = MainActivity.getFolderPath("SkanAppPlus/PendingRaw");
            return true;
        }
        catch(Exception ex) {
            // ex.getMessage() can be null, and in that case onPostExecute shows nothing.
            errorMessage = ex.getMessage();
        }

        return false;
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {

		if(this.progressBar != null)
			this.progressBar.setProgress(progress[0]);
	}
	@Override
	protected void onPreExecute() {
	    if(this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	protected void onPostExecute(Boolean result) {

		// The bar is reset and hidden before the outcome is reported, on success or failure.
		if(this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }
		
		if(result == true) {
			if(refreshOnSuccess == true)
				this.activity.updateControls();
		}
		else if(errorMessage != null)
			this.activity.showError(errorMessage);
	}
}
