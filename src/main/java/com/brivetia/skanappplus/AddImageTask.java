/*
 * Decodes an image file into a Bitmap on a background thread. On the UI thread it then hides the
 * progress bar and passes the bitmap, with fitToScreen, to one of two views: the sign view inside
 * the camera preview when showInCamera is set, or the preview overlay otherwise. A decode
 * exception is kept in error and shown as a message afterwards, and an exception while updating
 * the views is shown too.
 */
package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/* Asynchronous task for insertion of an image */
public class AddImageTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String tag = "AddImagePrivateAsync";

    private ProgressBar progressBar = null;
    private String path = null;
    private String error = null;
    private MainActivity activity = null;
    private boolean cancelled = false;
    private boolean indeterminate = true;
    private boolean fitToScreen = true;
    private boolean showInCamera = false;

    private Bitmap bitmap = null;

    /**
     * The bar starts indeterminate here and stays that way until the first progress update gives
     * it a fixed value.
     */
    public AddImageTask(String p, boolean fts, boolean sic, ProgressBar pb, MainActivity a) {
        path = p;
        fitToScreen = fts;
        showInCamera = sic;
        progressBar = pb;
        indeterminate = true;
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
        activity = a;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return decodeImage(params);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    /**
     * Runs on the background thread and leaves the decoded bitmap and any exception message in
     * fields for showResult to read on the UI thread.
     */
    protected Boolean decodeImage(Void... vs) {
        try {
            bitmap = BitmapFactory.decodeFile(path);
            return true;
        } catch (Exception ex) {
            error = ex.getMessage();
            return false;
        }
    }

    protected void updateProgress(Integer... values) {
        if (progressBar != null) {
            // The indeterminate flag makes the switch to a determinate bar happen once, on the
            // first update; later updates only set the value.
            if (indeterminate) {
                indeterminate = false;
                progressBar.setIndeterminate(indeterminate);
            }
            progressBar.setProgress(values[0]);
        }
    }

    protected void showResult(Boolean result) {
        try {
            if (progressBar != null) {
                // Resetting to 0 before hiding means the bar shows no leftover value when it is
                // made visible again.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (result) {
                if (showInCamera) {
                    FrameLayout fl = (FrameLayout) activity.findViewById(R.id.camera_preview);
                    View v = fl.findViewById(MainActivity.signLayoutId);
                    // The sign layout is made visible before the bitmap is set. If the layout or
                    // its image view is not found, the bitmap is dropped without a message.
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                        DrawImageView div = (DrawImageView) v.findViewById(MainActivity.drawImageViewId);
                        if (div != null) {
                            div.setSignBitmap(bitmap, fitToScreen);
                        }
                    }
                } else {
                    if (activity.previewView != null)
                        activity.previewView.setOverlayBitmap(bitmap, fitToScreen);
                }
            } else if (error != null) {
                // A failed decode is reported with the toolbar height as the second argument. An
                // exception thrown inside this method goes to the single-argument showMessage
                // below instead.
                activity.showMessage(error, activity.previewView.getToolbarHeight());
            }
        } catch (Exception ex) {
            activity.showMessage(ex.getMessage());
        }
    }
}
