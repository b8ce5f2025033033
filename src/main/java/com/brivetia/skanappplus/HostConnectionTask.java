/*
 * Checks on a background thread whether the given host, and the account if one is required, match
 * the host and account saved in the Computer destination's Account field, and reads the current
 * connection state from activity.hostConnection. On success the UI thread polls until the preview
 * overlay exists, then gives it the account-match flag and the connection state and refreshes it.
 * An error message appears only when an exception occurred; a plain mismatch just hides the bar.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

/* Asynchronous task for check of host connection */

public class HostConnectionTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String tag = "OnHostConnectionChangedAsync";

    private boolean requireAccount = false;
    private ProgressBar progressBar = null;
    private String error = null;
    private MainActivity activity = null;
    private String host = null;
    private String account = null;
    /**
     * Both are written on the background thread and read later by the UI-thread runnable in
     * showResult.
     */
    private boolean accountMatched = false;
    private int connectionState = 0;

    public HostConnectionTask(boolean requireAcc, String h, String acc, ProgressBar pb, MainActivity a) {
        requireAccount = requireAcc;
        host = h;
        account = acc;
        progressBar = pb;
        activity = a;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkHostConnection(params);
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
     * The Account field holds "host,account". Missing parts stay "". The result is true only if
     * the first part equals host ignoring case, and then either the account matches or the
     * connection state is positive.
     */
    protected Boolean checkHostConnection(Void... vs) {
        try {
            CloudParcel cp = MainActivity.getCloudParcel(DestinationType.Computer);
            if (cp != null) {
                String savedHost = "";
                String savedAccount = "";
                String accountField = cp.getField(FieldType.Account);
                if (!accountField.isEmpty()) {
                    // Example: "pc1," splits to ["pc1"] because split drops trailing empty
                    // strings, so savedAccount stays "".
                    String[] sp = accountField.split(",");
                    if (sp != null && sp.length > 0) {
                        savedHost = sp[0];
                        if (sp.length > 1) savedAccount = sp[1];
                    }
                }

                connectionState = activity.hostConnection.getConnectionState();

                if (host.equalsIgnoreCase(savedHost)) {
                    // accountMatched is always false when requireAccount is false. With host
                    // "PC1", field "pc1,bob", account "Bob" and requireAccount false, the result
                    // depends only on connectionState: 0 gives false and 2 gives true.
                    accountMatched = (account.equalsIgnoreCase(savedAccount) && requireAccount);
                    if (accountMatched || connectionState > 0) return true;
                }
            }

            return false;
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
            // The handler is created in onPostExecute, so it posts to the UI thread's looper. The
            // first attempt already waits one retryDelay, and each attempt that misses re-posts
            // the runnable for another delay until the overlay is found.
            final Handler delayHandler = new Handler();
            // retry until the preview overlay exists
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    if (activity.previewView != null && activity.previewView.getPreviewOverlay() != null) {
                        activity.previewView.setOverlayFlags(accountMatched, connectionState);
                        activity.previewView.refreshOverlay();
                    } else
                        delayHandler.postDelayed(this, MainActivity.retryDelay);
                }
            };
            delayHandler.postDelayed(action, MainActivity.retryDelay);
        } else if (error != null) {
            activity.showMessage(error);
        }
    }
}
