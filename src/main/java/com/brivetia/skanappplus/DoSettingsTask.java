/*
 * Loads one destination's stored parcel on a background thread and then opens that destination's
 * settings screen on the UI thread. For the computer destination it also gathers the logged-in
 * state, status text, level and connection state from the activity's host connection, and these
 * fields are read back in onSettingsLoaded. A missing parcel or a caught exception ends with
 * false, and the error message is shown when there is one.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.brivetia.skanappplus.network.Go2GetNetwork;

public class DoSettingsTask extends AsyncTask<Void, Integer, Boolean>
{
	private static final String TAG = "DoSettingsAsync";
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private DestinationType destination;
	private MainActivity activity = null;
	private boolean pdfOption = false;
	private boolean loggedIn = false;
	private int connectionState = 0;
	/**
	 * Status text from the host connection, left empty when it contains the unknown-SSID marker.
	 */
	private String computerAddress = "";
	private int computerStatus = 0;
	private CloudParcel parcel;
	private boolean deskew = false;
	private boolean ocr = false;
	private boolean contrast = false;

	public DoSettingsTask(DestinationType destination, boolean pdfOption, ProgressBar progressBar, MainActivity activity)
	{
		this.destination = destination;
		this.pdfOption = pdfOption;
		this.progressBar = progressBar;
		this.activity = activity;
	}
	
	/**
	 * The three flags are passed only to showSmartphoneSettings. They are read in
	 * onSettingsLoaded, so they must be set before execute is called.
	 */
	public void enableDeskew()
	{
		deskew = true;
	}
	
	public void enableOcr()
	{
		ocr = true;
	}
	
	public void enableContrast()
	{
		contrast = true;
	}

	// Background thread
	@Override
	protected Boolean doInBackground(Void... n2)
	{
		try
		{
			parcel = MainActivity.getCloudParcel(destination);
			if (parcel == null)
			{
				// A missing parcel fails without an error message, so onSettingsLoaded shows
				// nothing.
				return false;
			}

			switch (parcel.getType())
			{
				case Computer:
				{
					String computer = parcel.getField(FieldType.Account);
					if (!computer.isEmpty())
					{
						String hostname = null;
						String ssid = null;
						
						// The account holds a hostname and an SSID joined by a comma; for example,
						// "host,net" gives hostname "host" and ssid "net". With no comma only the
						// hostname is set, and loggedIn stays false.
						String[] field = computer.split(",");
						if (field != null && field.length > 0)
						{
							hostname = field[0];
							if (field.length > 1)
							{
								ssid = field[1];
								loggedIn = activity.hostConnection.isChannelConnected(hostname, ssid);
							}
						}
					}
					
					// level[0] is read after the call, so getStatusDetail is expected to fill this
					// single slot.
					int[] level = new int[1]; 
					computerAddress = activity.hostConnection.getStatusDetail(level);
					if (computerAddress.contains(Go2GetNetwork.unknownSsid))
					{
						computerAddress = "";
					}

					// The level filled by getStatusDetail is kept as computerStatus and passed to
					// showComputerSettings.
					computerStatus = (int)(level[0]);
					
					connectionState = activity.hostConnection.getConnectionState();
				}
				break;
			}
			
			return true;
		}
		catch (Exception ex)
		{
			// getMessage may return null here, and in that case no error is shown.
			errorMessage = ex.getMessage();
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
		onSettingsLoaded(success);
	}

	// Main/UI thread
	protected void onSettingsLoaded(Boolean success)
	{
		// Wraps the whole UI step so that an exception thrown while opening a settings screen is
		// shown as an error instead of leaving the callback.
		try
		{
			if (progressBar != null)
			{
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			}
			
			if (success)
			{
				// Email, SDCard and GDrive all use editParcel, while Smartphone, PDF and Computer
				// each have their own screen with extra arguments.
				switch (destination)
				{
					case Smartphone:
					{
						activity.showSmartphoneSettings(parcel, deskew, ocr, contrast);
					}
					break;
					case Email:
					{
						activity.editParcel(parcel);
					}
					break;
					case PDF:
					{
						activity.showPdfSettings(parcel, pdfOption);
					}
					break;
					case Computer:
					{
						activity.showComputerSettings(parcel, loggedIn, computerAddress, computerStatus);

						// The overlay is updated only when logged in or when getConnectionState
						// returned a positive count. The retry repeats every retryDelay until the
						// overlay exists.
						if (loggedIn || connectionState > 0)
						{
							final Handler handler = new Handler();
							// Retries until the preview overlay is available
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null)
									{
										// Pushes the logged-in state and connection state once the
										// overlay exists; no further retry is posted after this.
										activity.previewView.setOverlayFlags(loggedIn, connectionState);
									}
									else
									{
										handler.postDelayed(this, MainActivity.retryDelay);
									}
								}
							}, MainActivity.retryDelay);
						}
					}
					break;
					case SDCard:
					{
						activity.editParcel(parcel);
					}
					break;
					case GDrive:
					{
						activity.editParcel(parcel);
					}
					break;
				}
			}
			else if (errorMessage != null)
			{
				activity.showError(errorMessage);
			}
		}
		catch (Exception ex)
		{
			activity.showError(ex.getMessage());
		}
	}
}
