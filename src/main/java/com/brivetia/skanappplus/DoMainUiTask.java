/*
 * Prepares the main screen's destinations on a background thread. Each destination's stored parcel
 * is loaded, or built with default fields and saved when absent, and computer and GDrive parcels
 * that fail the usability check, as well as an enabled SD card parcel with no account, are saved
 * as disabled. The pending cloud count is then recorded, and the step chosen by uiTask runs. Back
 * on the UI thread, a Handler waits for the preview overlay and then pushes each loaded parcel's
 * state and the count to it. A caught exception is shown as an error instead.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class DoMainUiTask extends AsyncTask<Void, Integer, Boolean>
{
	private static final String TAG = "DoMainUITaskAsync";
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private UITask uiTask;
	private MainActivity activity = null;
	private CloudParcel pdfParcel = null;
	private CloudParcel smartphoneParcel = null;
	private CloudParcel emailParcel = null;
	private CloudParcel sdCardParcel = null;
	private CloudParcel computerParcel = null;
	private CloudParcel gDriveParcel = null;
	private int statusCode;
	private int destinationFlags = 0;

	public DoMainUiTask(UITask uiTask, ProgressBar progressBar, MainActivity activity)
	{
		this.uiTask = uiTask;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	// Background thread
	@Override
	protected Boolean doInBackground(Void... n2)
	{
		try
		{
			// Both flags are static fields of MainActivity, so the runnable posted in the
			// OnGotExternalStoragePem case can read them on the UI thread.
			MainActivity.pendingStartup = activity.checkPendingStartup();

			if (activity.isFirstRun())
			{
				MainActivity.firstRun = true;
			}

			DestinationType type = DestinationType.PDF; 
			pdfParcel = MainActivity.getCloudParcel(type);
			if (pdfParcel == null)
			{
				// The same pattern repeats for each destination: the type is cleared, a new parcel
				// receives its default fields as strings, and it is saved at once, so later starts
				// load it instead of rebuilding it.
				MainActivity.clearParcel(type);
				pdfParcel = new CloudParcel(type);
				pdfParcel.addField(FieldType.PaperSizeIdx, "0");
				pdfParcel.addField(FieldType.ColorModeIdx, "2");
				// Booleans are stored through String.valueOf, giving "true" or "false", which
				// Boolean.parseBoolean reads back below.
				pdfParcel.addField(FieldType.IncreaseContrast, String.valueOf(true));
				pdfParcel.addField(FieldType.DoOCR, String.valueOf(false));
				activity.saveCloudParcel(pdfParcel);
			}

			type = DestinationType.Email;
			emailParcel = MainActivity.getCloudParcel(type);
			if (emailParcel == null)
			{
				MainActivity.clearParcel(type);
				emailParcel = new CloudParcel(type);
				emailParcel.addField(FieldType.Visible, String.valueOf(true));
				emailParcel.addField(FieldType.Convert2Pdf, String.valueOf(true));
				emailParcel.addField(FieldType.SecurityTypeIdx, "0");
				activity.saveCloudParcel(emailParcel);
			}
			
			type = DestinationType.Smartphone;
			smartphoneParcel = MainActivity.getCloudParcel(type);
			if (smartphoneParcel == null)
			{
				MainActivity.clearParcel(type);
				smartphoneParcel = new CloudParcel(type);
				smartphoneParcel.addField(FieldType.Visible, String.valueOf(true));
				smartphoneParcel.addField(FieldType.Enabled, String.valueOf(true));
				smartphoneParcel.addField(FieldType.FlashTypeIdx, String.valueOf(48));
				smartphoneParcel.addField(FieldType.WhiteBalanceIdx, "0");
				smartphoneParcel.addField(FieldType.AutoDeskew, String.valueOf(true));
				smartphoneParcel.addField(FieldType.Convert2Pdf, String.valueOf(true));
				smartphoneParcel.addField(FieldType.DeleteJPEGsUponConvert2PDF, String.valueOf(true));
				activity.saveCloudParcel(smartphoneParcel);
			}

			// The SD card destination is set up only on API level 21 and later; on older devices
			// sdCardParcel stays null and is skipped when the overlay is updated.
			if (Build.VERSION.SDK_INT >= 21)
			{
				type = DestinationType.SDCard;
				sdCardParcel = MainActivity.getCloudParcel(type);
				if (sdCardParcel == null)
				{
					MainActivity.clearParcel(type);
					sdCardParcel = new CloudParcel(type);
					sdCardParcel.addField(FieldType.Visible, String.valueOf(true));
					sdCardParcel.addField(FieldType.Enabled, String.valueOf(false));
					sdCardParcel.addField(FieldType.Convert2Pdf, String.valueOf(true));
					activity.saveCloudParcel(sdCardParcel);
				}
				else if (Boolean.parseBoolean(sdCardParcel.getField(FieldType.Enabled)))
				{
					String account = sdCardParcel.getField(FieldType.Account);
					if (account.isEmpty())
					{
						sdCardParcel.setField(FieldType.Enabled, "false");
						activity.saveCloudParcel(sdCardParcel);
					}
				}
			}

			type = DestinationType.Computer;
			computerParcel = MainActivity.getCloudParcel(type);
			if (computerParcel == null)
			{
				MainActivity.clearParcel(type);
				computerParcel = new CloudParcel(type);
				computerParcel.addField(FieldType.Visible, String.valueOf(true));
				computerParcel.addField(FieldType.Convert2Pdf, String.valueOf(true));
				activity.saveCloudParcel(computerParcel);
			}

			// Bit 0x01 marks a usable computer destination; an unusable one is stored off.
			if (!activity.isParcelUsable(computerParcel))
			{
				computerParcel.setField(FieldType.Enabled, "false");
				activity.saveCloudParcel(computerParcel);
			}
			else
			{
				destinationFlags |= 0x01;
				// computerEnabled is set to true here but is not reset to false by this method
				// when the computer parcel is unusable.
				MainActivity.computerEnabled = true;
			}
			
			type = DestinationType.GDrive;
			gDriveParcel = MainActivity.getCloudParcel(type);
			if (gDriveParcel == null)
			{
				MainActivity.clearParcel(type);
				gDriveParcel = new CloudParcel(type);
				gDriveParcel.addField(FieldType.Visible, String.valueOf(true));
				gDriveParcel.addField(FieldType.Convert2Pdf, String.valueOf(true));
				activity.saveCloudParcel(gDriveParcel);
			}
			// Bit 0x02: the GDrive parcel, stored or just made with its defaults, is pushed to the
			// overlay, so the first start shows its button as the next ones do.
			destinationFlags |= 0x02;

			// The account is copied to the activity before the usability check, so it is kept even
			// when the parcel is then stored as disabled.
			activity.gDriveAccount = gDriveParcel.getField(FieldType.Account);
			if (!activity.isParcelUsable(gDriveParcel))
			{
				gDriveParcel.setField(FieldType.Enabled, "false");
				activity.saveCloudParcel(gDriveParcel);
			}
			
			// The count is read after all parcels are saved and is later passed to setSubmitCount
			// on the overlay.
			statusCode = activity.getPendingCloudCount();

			// Any other uiTask value performs only the parcel setup above.
			switch (uiTask)
			{
				case DoPendingInits:
				{
					activity.doPendingInits();
				}
				break;
				case OnGotExternalStoragePem:
				{
					activity.attachActivity(activity);
					activity.prepareStorage();
					activity.applyStoragePath(activity.getStoragePath());
					
					// The first-run or pending-startup handling is posted to the UI thread while
					// this thread goes on loading storage, so it may run before or after the
					// storage steps below. First run takes precedence when both flags are set.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (MainActivity.firstRun)
							{
								activity.handleFirstRun();
							}
							else
							if (MainActivity.pendingStartup)
							{
								activity.handlePendingStartup();
							}
						}
					});

					activity.loadStorage();
					activity.refreshFiles();
					activity.updateStorageViews();
					activity.finishStorageSetup();
				}
				break;
			}
			
			return true;
		}
		catch (Exception ex)
		{
			// Falls back to the string form of the exception when it has no message, so
			// onSetupFinished has text to show.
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
		onSetupFinished(success);
	}

	// Main/UI thread
	protected void onSetupFinished(Boolean success)
	{
		if (progressBar != null)
		{
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
		}

		if (success)
		{
			// The Handler binds to the Looper of the thread running onSetupFinished, the UI
			// thread, so each retry also runs there.
			final Handler uiHandler = new Handler();
			// Retries until the preview overlay is available, then pushes the destination states
		    final Runnable retryRunnable = new Runnable()
		    {
		        @Override
		        public void run()
		        {
		        	if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null)
		        	{
		        		// Each push rechecks the view and overlay; a null parcel, such as the SD
		        		// card one below API 21, is skipped.
		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null && pdfParcel != null)
		        		{
		        			activity.previewView.setDestinationStatus(pdfParcel);
		        		}

		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null && emailParcel != null)
		        		{
		        			activity.previewView.setDestinationStatus(emailParcel);
		        		}

		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null && smartphoneParcel != null)
		        		{
		        			activity.previewView.setDestinationStatus(smartphoneParcel);
		        		}
		        		
		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null && sdCardParcel != null)
		        		{
		        			activity.previewView.setDestinationStatus(sdCardParcel);		        			
		        		}
		        		
		        		// The Computer button shows on or off, so that its settings and its subscription
		        		// check are reached from the dock.
		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null && computerParcel != null)
		        		{
		        			activity.previewView.setDestinationStatus(computerParcel);
		        		}

		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null && ((destinationFlags & 0x02) > 0) && gDriveParcel != null)
		        		{
		        			activity.previewView.setDestinationStatus(gDriveParcel);
		        		}
		        		
		        		if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null)
		        		{
		        			// The pending cloud count read in the background becomes the overlay's
		        			// submit count.
		        			activity.previewView.setSubmitCount(statusCode);		        			
		        		}
		        		
				    	// After one successful push the pushed parcels are released, and the
				    	// runnable does not repost itself.
				    	pdfParcel = null;
				    	emailParcel = null;
				    	smartphoneParcel = null;
				    	sdCardParcel = null;
				    	gDriveParcel = null;
		        	}
		        	else
		        	{
		                // The overlay is not ready yet, so the same runnable is posted again after
		                // retryDelay.
		                uiHandler.postDelayed(this, MainActivity.retryDelay);
		        	}
		        }
		    };
		    uiHandler.postDelayed(retryRunnable, MainActivity.retryDelay);
		}
		else if (errorMessage != null)
		{
			activity.showError(errorMessage);			
		}
	}
}
