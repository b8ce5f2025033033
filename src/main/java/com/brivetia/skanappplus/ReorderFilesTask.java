/*
 * Rearranges scan files on disk so that their order matches the position numbers stored on the
 * adapter's items. The background pass walks the list, and for each index whose item is out of
 * place it finds the item that belongs there. It swaps the two files' names, for both the primary
 * and alternate paths, through temporary names, then swaps the two list entries. onPostExecute
 * hides the progress bar and empties the adapter. It reopens the file now at the front when the
 * front slot changed, and shows any error.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class ReorderFilesTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "ReorderFilesAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private ThumbnailAdapter adapter = null;
    /**
     * Set when index 0 took part in a swap; firstPath is then the path of the item that moved to
     * the front.
     */
    private boolean renamedFirst = false;
    private String firstPath = "";

    @Override
    protected Boolean doInBackground(Void... params) {
        return reorderInBackground(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishReorder(result);
    }

    public ReorderFilesTask(ThumbnailAdapter adapter, ProgressBar progressBar, MainActivity activity) {
        this.progressBar = progressBar;
        this.adapter = adapter;
        this.activity = activity;
    }

    /**
     * Works like a selection sort, where index i wants position i+1. Example: positions [2, 1, 3]
     * at i=0 find position 1 at j=1, swap files and entries to give [1, 2, 3], and set
     * renamedFirst; i=1 and i=2 are already in place.
     */
    protected Boolean reorderInBackground(Void... params) {
        try {
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                ScanItem srcItem = adapter.getItem(i);
                int expectedPosition = i + 1;
                if (srcItem.getPosition() != expectedPosition) {
                    // The search starts at index i+1, which equals expectedPosition; if no later
                    // item has the wanted position, index i is left as it is.
                    for (int j = expectedPosition; j < count; j++) {
                        ScanItem dstItem = adapter.getItem(j);
                        if (dstItem.getPosition() == expectedPosition) {
                            if (i == 0) {
                                renamedFirst = true;
                                firstPath = dstItem.getPath();
                            }
                            File fromPrimaryFile = new File(srcItem.getPath());
                            File toPrimaryFile = new File(dstItem.getPath());
                            // Each temp name appends the other file's name to a path, for example
                            // /s/a.jpg_TEMP_b.jpg and /s/b.jpg_TEMP_a.jpg, so both real names are
                            // free before the files move back in crossed over.
                            String primaryTempPath = String.format("%s_TEMP_%s", srcItem.getPath(), toPrimaryFile.getName());
                            String primaryTempPath2 = String.format("%s_TEMP_%s", dstItem.getPath(), fromPrimaryFile.getName());
                            String primarySourcePath = dstItem.getPath();
                            String primaryTargetPath = srcItem.getPath();
                            File primaryTempFile = new File(primaryTempPath);
                            File primaryTempFile2 = new File(primaryTempPath2);
                            try {
                                // If moving the first file aside fails, nothing has changed yet
                                // and the task stops.
                                if (!fromPrimaryFile.renameTo(primaryTempFile)) {
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                                // Each later failure tries to undo the renames done so far,
                                // without checking whether those undo renames succeed, then stops.
                                if (!toPrimaryFile.renameTo(primaryTempFile2)) {
                                    primaryTempFile.renameTo(fromPrimaryFile);
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                                File primarySourceFile = new File(primarySourcePath);
                                File primaryTargetFile = new File(primaryTargetPath);
                                // After this step and the next, the file that was at the source
                                // path sits at the destination path, and the reverse.
                                if (!primaryTempFile.renameTo(primarySourceFile)) {
                                    primaryTempFile.renameTo(fromPrimaryFile);
                                    primaryTempFile2.renameTo(toPrimaryFile);
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                                if (!primaryTempFile2.renameTo(primaryTargetFile)) {
                                    primarySourceFile.renameTo(fromPrimaryFile);
                                    primaryTempFile2.renameTo(toPrimaryFile);
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }

                                // The same four-step swap is repeated for the alternate paths.
                                File fromAltFile = new File(srcItem.getAlternatePath());
                                File toAltFile = new File(dstItem.getAlternatePath());
                                String altTempPath = String.format("%s_TEMP_%s", srcItem.getAlternatePath(), toAltFile.getName());
                                String altTempPath2 = String.format("%s_TEMP_%s", dstItem.getAlternatePath(), fromAltFile.getName());
                                String altSourcePath = dstItem.getAlternatePath();
                                String altTargetPath = srcItem.getAlternatePath();
                                File altTempFile = new File(altTempPath);
                                File altTempFile2 = new File(altTempPath2);
                                if (!fromAltFile.renameTo(altTempFile)) {
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                                if (!toAltFile.renameTo(altTempFile2)) {
                                    altTempFile.renameTo(fromAltFile);
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                                File altSourceFile = new File(altSourcePath);
                                File altTargetFile = new File(altTargetPath);
                                if (!altTempFile.renameTo(altSourceFile)) {
                                    altTempFile.renameTo(fromAltFile);
                                    altTempFile2.renameTo(toAltFile);
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                                if (!altTempFile2.renameTo(altTargetFile)) {
                                    altSourceFile.renameTo(fromAltFile);
                                    altTempFile2.renameTo(toAltFile);
                                    errorMessage = MainActivity.getLocalizedString("rename_error");
                                    return false;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, String.format("doPreviewRearrangingDone. Ex:%s", ex.getMessage()));
                                errorMessage = MainActivity.getLocalizedString("rename_error");
                                return false;
                            }

                            // Only the list slots are swapped here; an exception is just logged,
                            // and the pass goes on.
                            try {
                                adapter.setItem(dstItem, i);
                                adapter.setItem(srcItem, j);
                            } catch (Exception ex) {
                                Log.e(TAG, String.format("ReorderFilesAsync. Ex:%s", ex.getMessage()));
                            }

                            // Leaves the search once the item for index i is found, and the outer
                            // loop moves on to i+1.
                            break;
                        }
                    }
                }
            }
            // True even when nothing needed to move.
            return true;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    protected void updateProgress(Integer... progress) {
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

    protected void finishReorder(Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            // The adapter is emptied and its selection cleared whatever the result.
            adapter.clear();
            adapter.setSelectedPosition(-1);
            // Opens the file now at the front only after a successful pass that changed index 0.
            if (result && renamedFirst && !firstPath.isEmpty()) {
                try {
                    activity.openFile(firstPath, 0);
                } catch (Exception ex) {
                    Log.e(TAG, String.format("ReorderFiles. Ex:%s", ex.getMessage()));
                }
            }

            // errorMessage is set only on the paths that return false.
            if (errorMessage != null) {
                activity.showError(errorMessage);
            }
        } catch (Exception ex) {
            Log.e(TAG, String.format("ReorderFilesAsync Ex:%s", ex.getMessage()));
        }
    }
}
