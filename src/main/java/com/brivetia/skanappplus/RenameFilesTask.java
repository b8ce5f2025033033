/*
 * Renames selected file entries in the background and closes the rename dialog when the rename
 * succeeds. useAlternate chooses between the activity's renameSelected and renameAll, and each one
 * reports failure text through a StringBuilder. onPostExecute hides the progress bar, then
 * dismisses the dialog or shows the error.
 */
package com.brivetia.skanappplus;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class RenameFilesTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "RenameFilesAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private AlertDialog dialog;
    /**
     * True selects renameSelected; false selects renameAll.
     */
    private boolean useAlternate = false;
    private FileListAdapter files;
    private ArrayList<FileNode> selectedFiles;

    public RenameFilesTask(AlertDialog dialog, boolean useAlternate, FileListAdapter files, ArrayList<FileNode> selectedFiles, ProgressBar progressBar, MainActivity activity) {
        this.dialog = dialog;
        this.useAlternate = useAlternate;
        this.files = files;
        this.selectedFiles = selectedFiles;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (useAlternate) {
                StringBuilder errorString = new StringBuilder();
                if (activity.renameSelected(files, selectedFiles, errorString)) {
                    return true;
                } else {
                    // A failure with empty error text leaves errorMessage null, so finishRename
                    // shows nothing.
                    if (errorString.length() > 0) errorMessage = errorString.toString();
                }
            } else {
                // The error text filled in by renameAll is shown when it is not empty.
                StringBuilder errorString = new StringBuilder();
                if (activity.renameAll(files, selectedFiles, errorString)) {
                    return true;
                } else {
                    if (errorString.length() > 0) errorMessage = errorString.toString();
                }
            }
            return false;
        } catch (Exception ex) {
            // The exception's message, which may be null, is used instead of any collected text.
            errorMessage = ex.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null)
            progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void finishRename(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        // The dialog is dismissed only on success; on failure it stays open.
        if (result) { dialog.dismiss(); }
        else if (errorMessage != null) { activity.showError(errorMessage); }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishRename(result);
    }
}
