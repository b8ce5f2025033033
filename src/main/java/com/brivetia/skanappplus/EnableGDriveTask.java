/*
 * Applies a Google Drive token and account to the shared GDrive cloud settings on a background
 * thread, then creates or reconnects the activity's Google API client on the UI thread.
 * doInBackground runs enableGDrive, which reports success as a Boolean. onPostExecute passes that
 * result to handleResult, which hides the progress bar and then either sets up the client or shows
 * the captured error. The progress bar is optional, and each use of it is null-checked.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class EnableGDriveTask extends AsyncTask
{
    private static final String TAG = "EnableGDriveAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;

    private String token;
    private String account;
    private boolean enabled;
    private boolean persist;
    private MainActivity activity = null;

    public EnableGDriveTask(String token, String account, boolean enabled, boolean persist, ProgressBar progressBar, MainActivity activity)
    {
        this.token = token;
        this.account = account;
        this.enabled = enabled;
        this.persist = persist;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    /**
     * Returns false only when an exception is thrown. A missing GDrive parcel still counts as
     * success, so handleResult goes on to set up the client.
     */
    protected Boolean enableGDrive( Void... voids)
    {
        try
        {
            CloudParcel cloudParcel = MainActivity.getCloudParcel( DestinationType.GDrive);
            if( cloudParcel != null)
            {
                cloudParcel.setField( FieldType.Token, this.token);
                cloudParcel.setField( FieldType.Account, this.account);
                // The Enabled field is written only when the activity reports the parcel ready and
                // the task was created with enabled set to false; otherwise the stored flag is
                // left as it was.
                if( this.activity.isCloudParcelReady( cloudParcel) && (!this.enabled))
                    cloudParcel.setField( FieldType.Enabled, Boolean.toString( true));
                // Saving comes after all fields are set, so the persisted parcel holds the new
                // token and account together.
                if( this.persist) this.activity.saveCloudParcel( cloudParcel);
            }
        }
        catch( Exception ex)
        {
            // Falls back to toString when the exception has no message, so handleResult has text
            // to show.
            this.errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return false;
        }
        return true;
    }

    protected void updateProgress( Integer... values)
    {
        if( this.progressBar != null)
            this.progressBar.setProgress( values[0]);
    }

    @Override
    protected void onPreExecute()
    {
        if( this.progressBar != null)
        {
            this.progressBar.setIndeterminate( true);
            this.progressBar.setVisibility( View.VISIBLE);
        }
    }

    protected void handleResult( Boolean result)
    {
        try
        {
            if( this.progressBar != null )
            {
                this.progressBar.setProgress( 0);
                this.progressBar.setVisibility( View.GONE);
            }
            if( result.booleanValue() )
            {
                // When there is no client yet, a new one is built for this account, and the
                // persist flag is passed along.
                if( this.activity.googleApiClient == null )
                    this.activity.setupGoogleApiClient( this.account, this.persist);
                else
                {
                    // An existing client is connected only while the activity is active and
                    // the client is neither connecting nor connected, so connect is never called
                    // twice.
                    if( MainActivity.isActive())
                        if( (!this.activity.googleApiClient.isConnecting()) && (!this.activity.googleApiClient.isConnected()) )
                            this.activity.googleApiClient.connect();
                    // The camera preview is restarted only on the existing-client path.
                    if( this.activity.camera != null)
                        this.activity.camera.startPreview();
                }
            }
            else
            {
                if( this.errorMessage != null)
                    this.activity.showMessage( this.errorMessage);
            }
        }
        catch( Exception ex)
        {
            this.activity.showMessage( ex.getMessage());
        }
    }

    @Override
    protected Object doInBackground( Object[] params)
    {
        return enableGDrive();
    }

    @Override
    protected void onPostExecute( Object result)
    {
        handleResult( (Boolean) result);
    }

    @Override
    protected void onProgressUpdate( Object[] values)
    {
        updateProgress((Integer[]) values);
    }
}
