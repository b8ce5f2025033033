/*
 * Deletes the image at the given path in the background, then clears the shared signature path and
 * saves it empty under the PathSignature preference. The progress bar is shown indeterminate
 * before the work and hidden afterwards, whether or not it succeeded.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteImageAsync extends AsyncTask<Void, Integer, Void>{


  private static final String TAG = "DeleteImageAsync";

  private ProgressBar progressBar = null;
  private MainActivity activity = null;
  private String imagePath = "";

  public DeleteImageAsync(String imagePath, ProgressBar progressBar, MainActivity activity) {
    super();

    this.imagePath = imagePath;
    this.progressBar = progressBar;
    this.activity = activity;
  }

  protected Void deleteImage(Void... p) {

    try {

      File file = new File(imagePath);

      if(file.exists())
        file.delete();

      // Runs even when the file was missing, so the stored path is cleared either way; an
      // exception before this line leaves it unchanged.
      MainActivity.signaturePath = "";
      activity.savePreference("PathSignature", MainActivity.signaturePath);
    }
    catch (Exception ex){

      ex.printStackTrace();
    }

    return null;
  }

  @Override
  protected Void doInBackground(Void... p) {

    return deleteImage(p);
  }

  @Override
  protected void onProgressUpdate(Integer... values){

    reportProgress(values);
  }

  @Override
  protected void onPreExecute(){

    super.onPreExecute();

    if(progressBar != null) {

      progressBar.setIndeterminate(true);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * deleteImage never publishes progress, so this has nothing to handle.
   */
  protected void reportProgress(Integer... values){


  }

  @Override
  protected void onPostExecute(Void p){

    resetProgress(p);
  }

  protected void resetProgress(Void p){

    if(progressBar != null){

      progressBar.setProgress(0);
      progressBar.setVisibility(View.GONE);
    }
  }
}
