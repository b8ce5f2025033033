/*
 * Collects, in the background, the checked entries of a file list that are existing, readable,
 * non-directory files, then hands them to the activity's rename step. Paths starting with content:
 * are checked through DocumentFile, and other paths through java.io.File. onPostExecute hides the
 * progress bar, then either calls startRename with the list or shows the error.
 */
package com.brivetia.skanappplus;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

public class RenameFilesPrepareTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "RenameFilesPrepareAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * Filled only by doInBackground and read in finishPrepare, which runs after it has finished.
     */
    private ArrayList<FileNode> readableFiles = new ArrayList();
    private FileListAdapter files;

    public RenameFilesPrepareTask(FileListAdapter files, ProgressBar progressBar, MainActivity activity) {
        this.files = files;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            for (int i = 0; i < files.getCount(); i++) {
                FileNode node = files.getItemAt(i);
                if (node.isChecked()) {
                    String path = node.getPath();
                    // Paths beginning with content: are document URIs and can't be checked with
                    // java.io.File.
                    if (path.startsWith("content:")) {
                        Uri uri = Uri.parse(path);

                        DocumentFile pf = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
                        // Directories and missing or unreadable entries are skipped without any
                        // message.
                        if (pf.isDirectory())
                            continue;
                        if ((!pf.exists()) || !pf.canRead()) {
                            continue;
                        }
                    } else {
                        File file = new File(path);
                        if (file.isDirectory() || !file.exists() || !file.canRead())
                            continue;
                    }
                    readableFiles.add(node);
                }
            }
            // Finding no readable file gives false with no error message, so finishPrepare shows
            // nothing.
            if (readableFiles.size() > 0)
                return true;
            else
                return false;
        } catch (Exception ex) {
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

    protected void finishPrepare(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        // startRename receives the whole adapter plus the filtered list, which keeps the adapter's
        // order.
        if (result) {
            activity.startRename(files, readableFiles);
        } else if (errorMessage != null) { activity.showError(errorMessage); }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishPrepare(result);
    }
}
