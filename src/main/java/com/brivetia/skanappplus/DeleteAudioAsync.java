/*
 * Deletes an audio file in the background and then clears the activity's audio path through
 * applyAudioPath, showing an indeterminate progress bar meanwhile. On success it waits until the
 * activity's preview overlay exists and then refreshes it. On failure it shows whatever error
 * message the background step stored.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteAudioAsync extends AsyncTask<Void, Integer, Boolean> {

  private static final String TAG = "DeleteAudioAsync";

  private String audioPath = "";
  private ProgressBar progressBar = null;
  private String errorMessage = null;
  private MainActivity activity = null;

  public DeleteAudioAsync(String audioPath, ProgressBar progressBar, MainActivity activity){

    this.audioPath = audioPath;
    this.progressBar = progressBar;
    this.activity = activity;
  }

  /**
   * Returns false when applyAudioPath rejects the null path, taking its error text, or when
   * anything throws. The file's own delete result is not checked, so a file that stays on disk
   * still yields true.
   */
  protected Boolean deleteAudio(Void... params) {

    try {

      File file = new File(audioPath);

      if(file.exists())
        file.delete();

      audioPath = null;

      StringBuilder sbError = new StringBuilder();

      if(!activity.applyAudioPath(null, sbError)){

        errorMessage = sbError.toString();
        return false;
      }

      return true;

    } catch (Exception ex) {

      errorMessage = ex.getMessage();
    }

    return false;
  }

  @Override
  protected Boolean doInBackground(Void... params) {

    return deleteAudio(params);
  }

  @Override
  protected void onProgressUpdate(Integer... values){

    reportProgress(values);
  }

  @Override
  protected void onPreExecute(){

    super.onPreExecute();

    if(progressBar != null){

      progressBar.setIndeterminate(true);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  protected void reportProgress(Integer... values){

    if(progressBar != null)
      progressBar.setProgress(values[0]);
  }

  @Override
  protected void onPostExecute(Boolean result){

    onDeleteDone(result);
  }

  protected void onDeleteDone(Boolean result){

    if(progressBar != null){

      progressBar.setProgress(0);
      progressBar.setVisibility(View.GONE);
    }

    if(result) {

      // Created in onPostExecute, so it posts to the UI thread's looper, where previewView can be
      // touched.
      final Handler uiHandler = new Handler();

      Runnable runnable = new Runnable() {
        public void run() {

          // Re-posts itself every retryDelay, with no limit, until both the preview view and its
          // overlay exist.
          if(activity.previewView != null && activity.previewView.getPreviewOverlay() != null){

            activity.previewView.refreshOverlay();
          }
          else{

            // the preview is not ready yet, try again later
            uiHandler.postDelayed(this, MainActivity.retryDelay);
          }
        }
      };

      uiHandler.postDelayed(runnable, MainActivity.retryDelay);
    }
    else{

      if(errorMessage != null)
        activity.showError(errorMessage);
    }
  }
}
