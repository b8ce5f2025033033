/*
 * Builds a fresh timestamped recording path off the UI thread, then passes it to the activity to
 * start recording. The constructor takes the previous recording path, which doInBackground deletes
 * before it replaces filePath with the new name. onPostExecute then hides the progress bar and
 * either calls startRecording with the new path or shows the exception text.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class AudioRecorderStartTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String logTag = "DoStartAudioRecorderAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private String filePath;

    public AudioRecorderStartTask(String destinationFilePath, ProgressBar progress, MainActivity ca ) {
        filePath = destinationFilePath;
        progressBar = progress;
        activity = ca;
    }

    //Our long-running task to prepare the recording file path in the background
    @Override
    protected Boolean doInBackground(Void... voids) {

        try {
            final String contentDir = MainActivity.getFolderPath("SkanAppPlus/Content");

            final String timestamp = MainActivity.getTimestamp();
            final String extension = ".3gp";

            // A separator is added only when the Content folder path lacks one, so "/a/Content"
            // and "/a/Content/" both give "/a/Content/recording<timestamp>.3gp".
            String dirSep = contentDir.endsWith(File.separator) ? "" : File.separator;
            String formatStr = String.format("%s%s", contentDir, dirSep);
            // The old recording at the constructor's path is deleted here because filePath is
            // overwritten just below and the old name is then lost.
            if (filePath != null && !filePath.isEmpty()) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
            filePath = String.format("%s%s%s%s", formatStr, "recording", timestamp, extension);

        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    //This is called each time you call publishProgress()
    @Override
    protected void onProgressUpdate(Integer... percent) {
        if (progressBar != null) {
            progressBar.setProgress(percent[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    //This is called once the long-running operation is finished.
    @Override
    protected void onPostExecute(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        if (result) {
            // the recording file path is ready; now we can start recording audio...
            activity.startRecording(filePath);
        } else {
            // A failure whose exception has no message leaves errorMessage null, so no error is
            // shown.
            if (errorMessage != null) {
                activity.showError(errorMessage);
            }
        }
    }
}
