package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Guarantees at least one destination is enabled. When none of the five checked types is enabled,
 * Smartphone is enabled and saved.
 */
public class EnsureDestinationTask extends AsyncTask
{
    private static final String TAG = "EnsureOneDestinationSelectedAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;

    private MainActivity activity = null;

    public EnsureDestinationTask( ProgressBar progressBar, MainActivity activity)
    {
        this.progressBar = progressBar;
        this.activity = activity;
    }

    /**
     * A missing parcel or any exception counts as disabled. parseBoolean is true only for "true",
     * ignoring case, so null or any other text is false.
     */
    private boolean isDestinationEnabled( DestinationType type)
    {
        try
        {
            CloudParcel cloudParcel = MainActivity.getCloudParcel( type);
            if( cloudParcel != null)
                return Boolean.parseBoolean( cloudParcel.getField( FieldType.Enabled));
        }
        catch( Exception ex) {}
        return false;
    }

    protected Boolean ensureDestination( Void... voids)
    {
        try
        {
            // Only these five types are checked before the Smartphone fallback applies.
            if ( !isDestinationEnabled( DestinationType.Smartphone)
                && !isDestinationEnabled( DestinationType.SDCard )
                && !isDestinationEnabled( DestinationType.Email )
                && !isDestinationEnabled( DestinationType.Computer )
                && !isDestinationEnabled( DestinationType.GDrive ))
            {
                CloudParcel cloudParcel = MainActivity.getCloudParcel( DestinationType.Smartphone );
                if( cloudParcel != null)
                {
                    cloudParcel.setField( FieldType.Enabled, Boolean.toString( true));
                    this.activity.saveCloudParcel( cloudParcel);
                    // The overlay is updated after the save so the UI matches the stored parcel.
                    PreviewOverlay.setDestinationEnabled( DestinationType.Smartphone, true);
                }
            }
        }
        catch( Exception ex)
        {
            this.errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return false;
        }
        return true;
    }

    protected void updateProgress( Integer... values)
    {
        if( this.progressBar != null)
            this.progressBar.setProgress( values[ 0 ] );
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
        if( this.progressBar != null )
        {
            this.progressBar.setProgress( 0);
            this.progressBar.setVisibility( View.GONE);
        }
        // Success shows nothing.
        if(( ! result.booleanValue() ) && ( this.errorMessage != null ))
        {
            this.activity.showMessage( this.errorMessage);
        }
    }

    @Override
    protected Object doInBackground( Object[] params)
    {
        return ensureDestination( (Void[]) params );
    }

    @Override
    protected void onPostExecute( Object result)
    {
        handleResult( (Boolean) result );
    }

    @Override
    protected void onProgressUpdate( Object[] values)
    {
        updateProgress(  (Integer[]) values );
    }
}
