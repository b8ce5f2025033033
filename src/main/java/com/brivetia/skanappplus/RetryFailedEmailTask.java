/*
 * Retries sending one failed email in the background, then finishes on the UI thread. The
 * background step resends the parcel from its cached copy, asks the activity to retry the entry
 * and drops it from the static MainActivity.failedFiles list on success. Finish hides the progress
 * bar, reports any error and restarts the content page upload.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class RetryFailedEmailTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "RetryFailedEmailAsync";

    /**
     * Optional; each use is null-checked.
     */
    private ProgressBar progressBar = null;
    private CloudParcel parcel;
    private String path;
    private String recipient;
    private MainActivity activity = null;
    private String errorMessage = null;

    public RetryFailedEmailTask(CloudParcel parcel, String recipient, String path, ProgressBar progressBar, MainActivity activity) {
        this.parcel = parcel;
        this.recipient = recipient;
        this.path = path;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return retrySend(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finish(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    /**
     * Any exception from the cache lookup, the send or the retry ends the attempt with false, and
     * steps already done stay done, so an email may be sent while its entry remains listed.
     */
    protected Boolean retrySend(Void... params) {
        try {
            // failed file should be in cache folder
            String cacheFilePath = this.activity.getCachePath(path);

            this.activity.sendEmail(parcel, cacheFilePath);

            // A false result from the retry keeps the entry listed for a later attempt.
            if (this.activity.retryFailedFile(recipient, path)) {
                this.activity.removeFailedFile(path);
            }

            // turn off the error flag once the failure list is empty
            if (MainActivity.failedFiles.size() == 0) {
                CameraPreview.setWarningFlagOff(1);
            }

            return true;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    protected void updateProgress(Integer... progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void finish(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        // A failure whose exception had a null message shows nothing.
        if (!result && errorMessage != null) {
            if (this.activity != null) {
                this.activity.showMessage(errorMessage);
            }
        }

        // Upload restarts whether or not the retry succeeded.
        if (this.activity.contentPage != null) {
            this.activity.contentPage.startUpload();
        }
    }
}
