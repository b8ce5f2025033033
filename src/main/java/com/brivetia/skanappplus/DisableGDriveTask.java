/*
 * Turns off the Google Drive destination on a background thread by marking its stored parcel
 * disabled and saving it through the activity. The progress bar is shown while this runs, and a
 * caught exception's message is shown as an error afterwards.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class DisableGDriveTask extends AsyncTask<Void, Integer, Boolean>
{
	private static final String TAG = "DisableGDriveAsync";
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;
	/**
	 * When false, the token and account fields are overwritten with empty strings before saving;
	 * when true they stay as stored.
	 */
	private boolean keepAccount = false;

	public DisableGDriveTask(boolean keepAccount, ProgressBar progressBar, MainActivity activity)
	{
		this.keepAccount = keepAccount;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	// Background thread
	@Override
	protected Boolean doInBackground(Void... n2)
	{
		try
		{
			CloudParcel c = MainActivity.getCloudParcel(DestinationType.GDrive);
			// A missing parcel is not an error: nothing is saved and the task still reports
			// success.
			if (c != null)
			{
				if (!keepAccount)
				{
					c.setField(FieldType.Token, "");
					c.setField(FieldType.Account, "");					
				}
				
				c.setField(FieldType.Enabled, "false");
				activity.saveCloudParcel(c);
			}
			
			return true;
		}
		catch (Exception ex)
		{
			// The string form of the exception is used when it has no message, so errorMessage is
			// set whenever false is returned.
			errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			return false;
		}
	}

	// Main/UI thread callback
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (progressBar != null)
		{
			progressBar.setProgress(progress[0]);
		}
	}

	// Main/UI thread
	@Override
	protected void onPreExecute()
	{
		if (progressBar != null)
		{
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	// Main/UI thread
	@Override
	protected void onPostExecute(Boolean success)
	{
		onDisableFinished(success);
	}

	// Main/UI thread
	protected void onDisableFinished(Boolean success)
	{
		if (progressBar != null)
		{
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
		}

		if (!success && errorMessage != null)
		{
			activity.showError(errorMessage);
		}
	}
}
