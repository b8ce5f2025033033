package com.brivetia.skanappplus;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

//----------- task to turn AR submit on or off -----------
public class SubmitCropTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Checks on a worker thread that at least one page exists. Then, on the UI thread, it hands
     * rect, enabled and settings to turnArSubmitOnOff.
     */
    private static final String TAG = "TurnARSubmitOnOffAsync";

    private ProgressBar progressBar = null;
    private String error = null;

    // private variables
    private MainActivity activity = null;
    /**
     * Kept as given and passed unchanged to the activity in onResult.
     */
    private Rect rect;
    private boolean enabled;
    private PageViewCallbacks settings;

    @Override
    protected Boolean doInBackground(Void... params) {
        return hasPages(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    //===============================================================
    // public SubmitCropTask - constructor
    //===============================================================
    public SubmitCropTask(Rect r, boolean e, PageViewCallbacks s, ProgressBar pb, MainActivity main_activity) {
        // save activity
        rect = r;
        enabled = e;
        settings = s;
        progressBar = pb;
        activity = main_activity;
    }

    //===============================================================
    // protected Boolean hasPages - executes in background thread
    //===============================================================
    protected Boolean hasPages(Void... files) {
        // A count of zero or less returns false without setting error, so onResult shows nothing.
        // Only an exception sets error.
        try {
            // getPageCount is called on the worker thread, not the UI thread.
            int count = activity.getPageCount();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            error = ex.getMessage();
            return false;
        }
    }

    //===============================================================
    // protected void updateProgress - executes in UI thread
    //===============================================================
    protected void updateProgress(Integer... progress) {
        // This task never calls publishProgress, so the bar stays indeterminate until onResult
        // hides it.
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    //===============================================================
    // protected void onPreExecute - executes in UI thread
    //===============================================================
    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            // enable indeterminate mode
            progressBar.setIndeterminate(true);
            // now show the progress bar
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    //===============================================================
    // protected void onResult - executes in UI thread
    //===============================================================
    protected void onResult(Boolean result) {
        // Runs after hasPages has returned, so error already holds any message from it.
        if (progressBar != null) {
            // reset and hide progress bar
            progressBar.setProgress(0);
            // now hide the progress bar
            progressBar.setVisibility(View.GONE);
        }

        // check result
        if (result == true) {
            // at least one page exists
            activity.turnArSubmitOnOff(rect, enabled, settings);
        } else if (error != null) {
            activity.showMessage(error);
        }
    }
}
