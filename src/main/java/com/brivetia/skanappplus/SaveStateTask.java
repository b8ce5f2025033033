/*
 * Commits a prepared SharedPreferences editor off the UI thread while an indeterminate progress
 * bar shows. commit writes synchronously, so the worker thread waits for it; only an exception
 * counts as a failure, and onPostExecute shows its message when there is one.
 */
package com.brivetia.skanappplus;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class SaveStateTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "SaveStateAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * The caller makes the edits; this task only commits them.
     */
    private SharedPreferences.Editor prefsEditor = null;

    public SaveStateTask(SharedPreferences.Editor prefsEditor, ProgressBar progressBar, MainActivity activity ){
        this.prefsEditor = prefsEditor;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean rc = true;

        try {
            this.prefsEditor.commit();
        } catch ( Exception ex ) {
            rc  = false;
            errorMessage = ex.getMessage();
        }
        return rc;
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if ( progressBar != null ) {
            progressBar.setProgress( progress[0] );
        }
    }

    @Override
    protected void onPreExecute() {
        if ( progressBar != null ) {
            progressBar.setIndeterminate( true );
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(final Boolean rc) {
        if ( progressBar != null ) {
            progressBar.setProgress( 0 );
            progressBar.setVisibility( View.GONE );
        }

        // Success needs no action beyond hiding the bar.
        if ( ! rc ) {
            if ( errorMessage != null ) {
                activity.showError( errorMessage );
            }
        }
    }
}
