/*
 * Deletes one language's OCR data file from a directory in the background, plus a fixed list of
 * extra files for two language titles, showing an indeterminate progress bar meanwhile. On
 * failure, the stored exception message is shown through the activity.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteOCRAsync extends AsyncTask<Void, Integer, Boolean> {

  private static final String TAG = "DeleteOCRAsync";

  private DeviceInfo language;
  private String directory;
  private ProgressBar progressBar = null;
  private String errorMessage = null;
  private MainActivity activity = null;

  public DeleteOCRAsync(DeviceInfo lang, String dir, ProgressBar progressBar, MainActivity activity){
    super();

    this.language = lang;
    this.directory = dir;
    this.progressBar = progressBar;
    this.activity = activity;
  }

  protected Boolean deleteOcrData(Void... params) {

    try {

      // Plain concatenation, so directory must end with a separator: "/a/b/" with code "xyz" gives
      // "/a/b/xyz".
      String filePath = String.format("%s%s", directory, language.getCode());
      File file = new File(filePath);

      if(file.exists())
        file.delete();

      //Extended files for Hindi and Arabic

      if(language.getTitle().equalsIgnoreCase("ara")){

        // Reached for the title ara in any letter case; each listed file is removed from the same
        // directory if present.
        String[] fileNames = new String[]{"ara.cube.bigrams", "ara.cube.fold", "ara.cube.lm", "ara.cube.nn", "ara.cube.params", "ara.cube.word-freq", "ara.cube.size"};

        for(String name: fileNames){

          filePath = String.format("%s%s", directory, name);
          file = new File(filePath);

          if(file.exists())
            file.delete();
        }

      }
      else if(language.getTitle().equals("hin")){

        // Reached only for the exact lower-case title hin, since this test uses equals rather than
        // equalsIgnoreCase.
        String[] fileNames = new String[]{"hin.cube.bigrams", "hin.cube.fold", "hin.cube.lm", "hin.cube.nn", "hin.cube.params", "hin.cube.word-freq", "hin.tesseract_cube.nn"};

        for(String name: fileNames){

          filePath = String.format("%s%s", directory, name);
          file = new File(filePath);

          if(file.exists())
            file.delete();
        }
      }

      // True whenever no exception is thrown, even if a file was absent or delete returned false.
      return true;

    } catch (Exception ex) {

      errorMessage = ex.getMessage();
    }

    return false;
  }

  @Override
  protected Boolean doInBackground(Void... params) {

    return deleteOcrData(params);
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

    // Nothing is shown when the exception carried no message, since getMessage can return null.
    if(!result)
      if(errorMessage != null)
        activity.showError(errorMessage);
  }
}
