/*
 * Stops the audio recorder for path on a background thread. Then, on the UI thread, it hides the
 * progress bar, tells the activity the recording stopped, and shows any error once the preview
 * overlay exists. A false return from stopAudioRecorder only sets errorMessage; the task still
 * returns true, so onAudioRecorderStopped runs and the error is shown as well. Only an exception
 * makes the result false.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class StopAudioRecorderTask extends AsyncTask<Void,Integer,Boolean> {

    private static final String logTag = "DoStopAudioRecorderAsync";
    private String path;
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    public StopAudioRecorderTask(String path, ProgressBar progressBar, MainActivity activity) {
        this.path = path;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    protected Boolean doInBackground(Void... params) {
        try {
            // stopAudioRecorder fills this; on failure its text follows the localized error_number
            // label.
            StringBuilder ultimatePath = new StringBuilder();
            if (!this.activity.stopAudioRecorder(path, ultimatePath)) {
                errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), ultimatePath.toString());
            }
            try {
                // Brief pause before reporting completion.
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before rethrowing; the outer catch turns the
                // exception into a false result with its message.
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }
        } catch(Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    // can use UI thread here
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // can use UI thread here
    protected void onPostExecute(final Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (result) {
            this.activity.onAudioRecorderStopped(path);
        }
        if (errorMessage != null) {
            // Created on the UI thread, so every retry runs there too; even the first attempt
            // waits retryDelay ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-posts itself every messageRetryDelay ms, with no limit, until
                    // previewView and its overlay both exist.
                    if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null) {
                        activity.showMessage(errorMessage, activity.previewView.getToolbarHeight());
                    } else {
                        handler.postDelayed(this, MainActivity.retryDelay);
                    }
                }
            }, MainActivity.retryDelay);
        }
    }

}
