/*
 * Retries a user-selected set of failed files in the background, then finishes on the UI thread.
 * Each selected index into the static MainActivity.failedFiles list is resolved to a parcel,
 * loaded from the original path or else from its cached copy. Non-email parcels are retried at
 * once and removed from the list on success, while email parcels are collected and only sent in
 * finish, after the background work. Finish also reports any error, restarts the content page
 * upload and closes the dialog that was passed in.
 */
package com.brivetia.skanappplus;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

public class RetryFailedFilesTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "RetryFailedAsync";

    private ProgressBar progressBar = null;
    private String recipient;
    private String errorMessage = null;

    private AlertDialog dialog;
    private MainActivity activity = null;
    private ArrayList<Integer> indexes = null;

    /**
     * Email retries gathered by the background loop and sent from finish; it keeps what was added
     * even when the loop stops early, so finish still sends the ones found before a failure.
     */
    private ArrayList<PendingEmail> pendingEmails = new ArrayList<PendingEmail>();

    public RetryFailedFilesTask(String recipient, ArrayList<Integer> indexes, AlertDialog dialog, ProgressBar progressBar, MainActivity activity) {
        this.recipient = recipient;
        this.indexes = indexes;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return retryFiles(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finish(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    protected Boolean retryFiles(Void... params) {
        try {
            // work backwards because we will remove from the list as we loop
            for (int i = indexes.size() - 1; i >= 0; --i) {
                int index = Integer.parseInt(indexes.get(i).toString());

                String photoPath = MainActivity.failedFiles.get(index).getPath();

                File fileinfo = new File(photoPath);
                CloudParcel parcel = this.activity.loadCloudParcel(fileinfo);

                // A null parcel from the original path falls back to the copy in the cache folder.
                if (parcel == null) {
                    // failed file should be in cache folder
                    String cacheFilePath = this.activity.getCachePath(photoPath);

                    // skip the file if it is not in the cache folder
                    File cacheFileInfo = new File(cacheFilePath);
                    if (!cacheFileInfo.exists()) {
                        continue;
                    }

                    parcel = this.activity.loadCloudParcel(cacheFileInfo);
                    // A cached file that exists but cannot be loaded aborts the whole batch,
                    // unlike a missing one, which is just skipped.
                    if (parcel == null) {
                        errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_file_not_found"), cacheFileInfo);
                        return false;
                    }
                }

                // Email parcels are not sent here but deferred to finish, and this loop does not
                // remove their entries from the failure list.
                if (parcel.getType() == DestinationType.Email) {
                    pendingEmails.add(new PendingEmail(parcel, photoPath));
                } else {
                    // Only a successful retry removes the entry by its index; a false result
                    // leaves it listed.
                    if (this.activity.retryFailedFile(recipient, photoPath)) {
                        MainActivity.failedFiles.remove(index);
                    }

                }
            }

            // turn off the error flag once the failure list is empty
            if (MainActivity.failedFiles.size() == 0) {
                CameraPreview.setWarningFlagOff(1);
            }

            return true;
        } catch (Exception ex) {
            // The exception message may be null, and then the exception's own text is shown.
            errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return false;
        }
    }

    protected void updateProgress(Integer... progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void finish(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        // Pending emails are sent whatever the result, so a batch that failed partway still sends
        // the emails collected before the failure.
        for (PendingEmail item : this.pendingEmails) {
            this.activity.retryFailedEmail(item.parcel, item.path, recipient);
        }

        if (!result && errorMessage != null) {
            if (this.activity != null) {
                this.activity.showMessage(errorMessage);
            }
        }

        if (this.activity.contentPage != null) {
            this.activity.contentPage.startUpload();
        }

        // The dialog is dismissed last, after the upload restart.
        this.dialog.dismiss();
    }

    class PendingEmail {
        public CloudParcel parcel;
        public String path;
        public PendingEmail(CloudParcel parcel, String path) {
            this.parcel = parcel;
            this.path = path;
        }
    }
}
