/*
 * Saves a settings parcel in the background and, for a Computer parcel, logs in to the host and
 * passes the outcome to the preview overlay. doInBackground saves the parcel, can write keywords
 * into the PDF parcel, and records loggedIn and connectionState. onPostExecute, on the UI thread,
 * polls until the preview overlay exists and then applies those two values.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class SaveSettingsTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "SaveSettingsAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private CloudParcel settingsParcel = null;
    private boolean applyKeywords = false;
    private String keywords = "";
    private boolean loggedIn = false;
    /**
     * Written in doInBackground and read later by the Runnable posted from onPostExecute.
     */
    private int connectionState = 0;

    public SaveSettingsTask( CloudParcel settingsParcel, boolean applyKeywords, String keywords, ProgressBar progressBar, MainActivity activity ){
        this.settingsParcel = settingsParcel;
        this.applyKeywords = applyKeywords;
        this.keywords = keywords;
        this.progressBar = progressBar;
        // Made indeterminate at construction, because onPreExecute only shows the bar and no
        // progress is ever published.
        if ( this.progressBar != null ) {
            this.progressBar.setIndeterminate( true );
        }
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean rc = true;
        try {
            this.activity.saveCloudParcel( this.settingsParcel );
            if ( this.applyKeywords ) {
                CloudParcel pdfParcel = MainActivity.getCloudParcel( DestinationType.PDF );
                // Without a PDF parcel the task fails with no errorMessage, so onPostExecute shows
                // nothing, although the settings parcel has already been saved.
                if ( pdfParcel == null ) {
                    Log.e( TAG, "setSelectedPDFKeywords PDF setting is nULL" );
                    return false;
                }
                pdfParcel.setField( FieldType.Keywords, keywords );
                activity.saveCloudParcel( pdfParcel );
            }

            switch( this.settingsParcel.getType() ) {
                case Computer:
                    String username = "";
                    String password = "";
                    // Account holds a username and password joined by a comma: "u1,pw" gives
                    // username "u1" and password "pw"; text with no comma gives only a username,
                    // and an empty field gives neither.
                    String account = this.settingsParcel.getField( FieldType.Account );
                    if ( !account.isEmpty() ) {
                        String[] values = account.split(",");
                        if (values != null && values.length > 0 ) {
                            username = values[0];
                            if ( values.length > 1 ) {
                                password = values[1];
                            }
                        }
                    }
                    // Login is tried only with a non-empty password, so loggedIn stays false
                    // otherwise; the connection state is read either way.
                    if ( ! password.isEmpty() ) {
                        this.loggedIn =  activity.hostConnection.requestConnection( username, password );
                    }
                    this.connectionState = activity.hostConnection.getConnectionState();
                    break;
                default:
                    break;
            }

        } catch ( Exception ex ) {
            rc  = false;
            errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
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
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(final Boolean rc) {

        if ( progressBar != null ) {
            progressBar.setProgress( 0 );
            progressBar.setVisibility( View.GONE );
        }

        if ( rc ) {
            switch( settingsParcel.getType() ) {
                case Computer:
                    // Created in onPostExecute, so it posts to the UI thread's looper; the
                    // Runnable re-posts itself every retryDelay until the overlay exists.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retry until the preview and its overlay are available
                            if ( activity.previewView == null || activity.previewView.getPreviewOverlay() == null ) {
                                handler.postDelayed( this, MainActivity.retryDelay );
                            } else {
                                activity.previewView.setOverlayFlags( loggedIn, connectionState );
                            }
                        }
                    }, MainActivity.retryDelay);
                    break;
            }
        } else if ( errorMessage != null ) {
            activity.showError( errorMessage );
        }
    }
}
