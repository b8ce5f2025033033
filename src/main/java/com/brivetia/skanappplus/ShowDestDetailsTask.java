/*
 * Loads, on a background thread, the cloud parcel for one destination together with the PDF
 * parcel. For the Computer destination it also loads the host connection's account match, status
 * text and code, and connection state. On the UI thread it hides the progress bar and calls the
 * showDestinationDetails overload that fits the destination; for Computer it also polls until the
 * preview overlay exists and then sets its flags. An error message appears only when an exception
 * occurred.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

/* Asynchronous task for destination details */
public class ShowDestDetailsTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String tag = "OnShowDestDetailsAsync";

    private ProgressBar progressBar = null;
    private String error = null;
    private MainActivity activity = null;
    private DestinationType destination = DestinationType.None;
    private boolean withDetails = false;
    /**
     * These fields are filled by loadDetails on the background thread and read by showResult on
     * the UI thread.
     */
    private CloudParcel parcel = null;
    private CloudParcel pdfParcel = null;
    private boolean matchesAccount = false;
    private int connectionState = 0;
    private String detailText = "";
    private int detailStatus = 0;

    public ShowDestDetailsTask(DestinationType d, boolean wd, ProgressBar pb, MainActivity a) {
        destination = d;
        withDetails = wd;
        progressBar = pb;
        activity = a;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return loadDetails(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * Both parcels are fetched before either is checked, so both lookups run even when the first
     * one returns null.
     */
    protected Boolean loadDetails(Void... vs) {
        try {
            parcel = MainActivity.getCloudParcel(destination);
            pdfParcel = MainActivity.getCloudParcel(DestinationType.PDF);
            // If either parcel is missing, this returns false with error still null, so showResult
            // only hides the bar.
            if (parcel == null) {
                Log.e(tag, "doInBackground cp == null");
                return false;
            }
            if (pdfParcel == null) {
                Log.e(tag, "doInBackground cpp == null");
                return false;
            }

            // Only the Computer destination queries hostConnection. For other destinations
            // matchesAccount stays false, connectionState 0 and detailText "".
            if (destination == DestinationType.Computer) {
                String accountField = parcel.getField(FieldType.Account);
                if (!accountField.isEmpty()) {
                    String[] sp = accountField.split(",");
                    if (sp != null && sp.length > 0) {
                        String savedHost = sp[0];
                        // The account match is checked only when the field has both parts.
                        // "pc1,bob" calls isChannelConnected("pc1", "bob"), while "pc1" alone
                        // leaves matchesAccount false.
                        if (sp.length > 1) {
                            String savedAccount = sp[1];
                            matchesAccount = activity.hostConnection.isChannelConnected(savedHost, savedAccount);
                        }
                    }
                }

                // A one-element array serves as an out-parameter that getStatusDetail fills with the
                // status code.
                int[] status = {0};
                detailText = activity.hostConnection.getStatusDetail(status);
                detailStatus = status[0];

                connectionState = activity.hostConnection.getConnectionState();
            }

            return true;
        } catch (Exception ex) {
            error = ex.getMessage();
            return false;
        }
    }

    protected void updateProgress(Integer... values) {
        if (progressBar != null) {
            progressBar.setProgress(values[0]);
        }
    }

    protected void showResult(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        if (result) {
            // withDetails is passed last for SDCard (after a fixed false), as the first of the
            // extra arguments for Computer, on its own for other destinations, and not at all for
            // Email.
            switch (destination) {
                case SDCard:
                    activity.showDestinationDetails(destination, parcel, pdfParcel, false, withDetails);
                    break;
                case Email:
                    activity.showDestinationDetails(destination, parcel, pdfParcel);
                    break;
                case Computer:
                    activity.showDestinationDetails(destination, parcel, pdfParcel, withDetails, matchesAccount, detailText, detailStatus);
                    // The handler is created on the UI thread, so the runnable runs there. The
                    // first attempt waits one retryDelay, and each attempt that misses waits
                    // another.
                    final Handler delayHandler = new Handler();
                    // retry until the preview overlay exists
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null)
                                activity.previewView.setOverlayFlags(matchesAccount, connectionState);
                            else
                                delayHandler.postDelayed(this, MainActivity.retryDelay);
                        }
                    };
                    delayHandler.postDelayed(action, MainActivity.retryDelay);
                    break;
                default:
                    activity.showDestinationDetails(destination, parcel, pdfParcel, withDetails);
                    break;
            }
        } else if (error != null) {
            activity.showMessage(error);
        }
    }
}
