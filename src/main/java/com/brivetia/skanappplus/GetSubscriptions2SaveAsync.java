/*
 * Runs the activity's fetchSubscriptions on a background thread while an indeterminate progress
 * bar is shown. It then hides the bar and reports any failure through the activity's showError.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class GetSubscriptions2SaveAsync extends AsyncTask<Void, Integer, Boolean>  {
    private final static String logTag = "GetSubscriptions2SaveAsync" ;

    private ProgressBar progressBar = null ;
    private String errorMessage = null;
    private MainActivity activity = null;

    public GetSubscriptions2SaveAsync(ProgressBar progressBar, MainActivity activity) {
        this.progressBar = progressBar ;
        this.activity = activity ;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Any exception from the fetch makes the task fail and keeps only its message; a null
            // message later shows no error.
            this.activity.fetchSubscriptions();
            return true ;
        } catch (Exception ex) {
            errorMessage = ex.getMessage() ;
        }
        return false ;
    }

    /**
     * The bar was set indeterminate in onPreExecute, so the value set here is not displayed while
     * that mode lasts.
     */
    protected void updateProgress(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true) ;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean save) {
        onSaveResult(save);
    }

    /**
     * Runs on the UI thread. Errors while hiding the bar or showing the message are themselves
     * passed to showError.
     */
    protected void onSaveResult(Boolean save) {
        try {
            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }
            if (!save) {
                if (this.errorMessage != null) {
                    this.activity.showError(this.errorMessage);
                }
            }
        } catch (Exception ex) {
            this.activity.showError(ex.getMessage());
        }
    }
}
