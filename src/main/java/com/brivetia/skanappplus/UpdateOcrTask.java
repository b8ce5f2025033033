package com.brivetia.skanappplus;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.HashSet;

/**
 * Merges the comma-separated values and extras into one preference string. Then it prepares OCR
 * for the language and rebuilds history, all off the UI thread.
 */
public class UpdateOcrTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "UpdateOCRAsync";

    private ProgressBar progressBar = null;
    private String error = null;

    // private variables
    private MainActivity activity = null;
    private String prefKey;
    private String extraValues;
    private String values;
    private String language;

    @Override
    protected Boolean doInBackground(Void... params) {
        return saveOcrSettings(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    //===============================================================
    // public UpdateOcrTask - constructor
    //===============================================================
    public UpdateOcrTask(String key, String extras, String vals, String lang, ProgressBar pb, MainActivity main_activity) {
        // save activity
        prefKey = key;
        extraValues = extras;
        values = vals;
        language = lang;
        progressBar = pb;
        activity = main_activity;
    }

    //===============================================================
    // protected Boolean saveOcrSettings - executes in background thread
    //===============================================================
    protected Boolean saveOcrSettings(Void... files) {
        try {
            // get shared preferences
            SharedPreferences prefs = activity.getSharedPrefs();
            // create an editor
            SharedPreferences.Editor editor = prefs.edit();
            // this insures we don't get duplicate paths
            HashSet<String> subset = new HashSet<String>();
            // save subset
            if (!values.isEmpty()) {
                // values must not be null. An empty string skips this block. Items are stored
                // trimmed.
                String[] numbers = values.split(",");
                if (numbers != null && numbers.length > 0) {
                    // The contains check sees the untrimmed item, but the HashSet still drops
                    // duplicate trimmed entries on add.
                    for (String num : numbers) {
                        // add to subset
                        if (!subset.contains(num))
                            subset.add(num.trim());
                    }
                }
            }
            // include extras
            if (extraValues != null && !extraValues.isEmpty()) {
                // extraValues may be null or empty, and then it is skipped.
                String[] extras = extraValues.split(",");
                for (String num : extras) {
                    // add to subset
                    if (!subset.contains(num))
                        subset.add(num.trim());
                }
            }
            // add them back into a string
            StringBuilder sb = new StringBuilder();
            // append items
            for (String value : subset) {
                // HashSet order is not defined, so the stored order can differ from the input.
                // Each item ends with a comma, so {"a","b"} gives "a,b," or "b,a,". With no items
                // the stored string is empty.
                sb.append(String.format("%s,", value));
            }
            // save
            editor.putString(prefKey, sb.toString());
            // save result
            editor.commit();
            // prepare tess
            StringBuilder error_msg = new StringBuilder();
            // On failure the message is kept in error and the task ends.
            if (!activity.prepareOcr(language, error_msg)) {
                error = error_msg.toString();
                return false;
            }
            // wait for it to be ready
            while (activity.mTess == null) {
                // There is no timeout. The worker thread keeps sleeping as long as mTess stays
                // null, and an interrupt ends up in the catch below.
                Thread.sleep(MainActivity.retryDelay);
            }
            // rebuild history
            activity.rebuildHistory(false, false);
            // success
            return true;
        } catch (Exception ex) {
            // Any exception, including one from rebuildHistory, returns false with its message.
            // The preference has already been committed by then.
            error = ex.getMessage();
            return false;
        }
    }

    //===============================================================
    // protected void updateProgress - executes in UI thread
    //===============================================================
    protected void updateProgress(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    //===============================================================
    // protected void onPreExecute - executes in UI thread
    //===============================================================
    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            // enable indeterminate mode
            progressBar.setIndeterminate(true);
            // now show the progress bar
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    //===============================================================
    // protected void onResult - executes in UI thread
    //===============================================================
    protected void onResult(Boolean result) {
        // error is shown only when the result is false.
        if (progressBar != null) {
            // reset and hide progress bar
            progressBar.setProgress(0);
            // now hide the progress bar
            progressBar.setVisibility(View.GONE);
        }

        // check result
        if (result == false) {
            if (error != null) {
                activity.showMessage(error);
            }
        }
    }
}
