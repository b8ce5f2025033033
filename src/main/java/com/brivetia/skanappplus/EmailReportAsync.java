/*
 * Builds a bug-report email in the background from preview, canvas and picture sizes, orientation,
 * camera size lists and five codes passed to the constructor. It adds device, memory, option-flag
 * and app-log details, and attaches the log file when that file has content. buildReport fills the
 * shared emailIntent field, and onReportReady on the UI thread opens a chooser with it, so the
 * intent is complete only after the background step has run. A failure part way through stores the
 * exception message and leaves the intent with only the extras set before that point.
 */
package com.brivetia.skanappplus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailReportAsync extends AsyncTask<String, Integer, String> {

  private MainActivity activity;
    private String recipients;
    private ProgressBar progressBar;

    private String errorMessage = null;
    private Intent emailIntent = null;

    private int previewWidth = 0;
    private int previewHeight = 0;
    private int pictureWidth = 0;
    private int pictureHeight = 0;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private int orientation = 0;
    List<Camera.Size> previewSizes;
    List<Camera.Size> pictureSizes;
    private int code1 = 0;
    private int code2 = 0;
    private int code3 = 0;
    private int code4 = 0;
    private int code5 = 0;


    public EmailReportAsync(MainActivity activity, String recipients,
                            int previewWidth, int previewHeight,
                            int pictureWidth, int pictureHeight,
                            int canvasWidth, int canvasHeight,
                            int orientation,
                            List<Camera.Size> previewSizes,
                            List<Camera.Size> pictureSizes,
                            int code1, int code2,
                            int code3, int code4, int code5,
                            ProgressBar progressBar){

        super();

        this.activity = activity;
        this.recipients = recipients;

        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;

        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        this.orientation = orientation;

        this.previewSizes = previewSizes;
        this.pictureSizes = pictureSizes;

        this.code1 = code1;
        this.code2 = code2;
        this.code3 = code3;
        this.code4 = code4;
        this.code5 = code5;

        this.progressBar = progressBar;
    }

    protected String buildReport(String... p) {

        StringBuilder sb = new StringBuilder();

        //region ## bug report ##

        try {

            // SEND_MULTIPLE fits because the attachment goes in EXTRA_STREAM as a list. That list
            // stays empty when the log file is missing, unreadable or zero length.
            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            ArrayList<Uri> al = new ArrayList<>();

            String path = MainActivity.getLogFilePath();

            File file = new File(path);

            if (file.exists() && file.canRead() && file.length()>0) {

              Context ctx = activity;

                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws and the rest of the report is skipped.
                al.add(FileProvider.getUriForFile(ctx, "com.brivetia.skanappplus.provider", file));
            }

            // This flag is replaced in onReportReady, which sets the read-URI grant together with
            // NEW_TASK.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // message/rfc822 narrows the chooser to apps that handle email.
            emailIntent.setType("message/rfc822");

            String recipients = this.recipients;

            // Recipients are split on commas without trimming, so a space after a comma stays in
            // the next entry; an empty string adds no EXTRA_EMAIL.
            if (!recipients.isEmpty())
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getLocalizedString("help_bug_report"));

            // Five blank lines open the body, leaving room above the diagnostics for the user's
            // own text.
            for (int i = 0; i < 5; i++)
                sb.append(System.getProperty("line.separator"));


            //Gather more information about the device
            ActivityManager activityManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Converts bytes to MB using 1048576 = 1024 * 1024 and truncates: 3221225472 bytes
            // gives 3072.
            long availableMegs = memoryInfo.availMem / 1048576L;
            long totalMegs = memoryInfo.totalMem / 1048576L;


            // Writes one line with the app version name and code, the device maker in upper case,
            // model, board, free and total RAM, Android release, its name for the SDK level, build
            // ID and the version suffix.
            sb.append(String.format("%s %s/%s (%s %s/%s, RAM (MB): %d/%d, Android: %s %s - %s %s) %s",
                    MainActivity.getLocalizedString("app_version"),
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode,
                    Build.MANUFACTURER.toUpperCase(),
                    Build.MODEL,
                    Build.BOARD,
                    availableMegs,
                    totalMegs,
                    Build.VERSION.RELEASE,
                    MainActivity.getAndroidVersionName(Build.VERSION.SDK_INT),
                    Build.ID,
                    MainActivity.versionSuffix,
                    System.getProperty("line.separator")));

          //region ## code flags ##

          int optionBits = 0;
          // optionBits packs flags as bits: 32 auto-deskew, 512 white balance, and 64, 128, 256 from the
          // report flags. Deskew plus bit 7 gives 32|128 = 160.
          boolean deleteImageAfterConversion = false;

          // The Smartphone destination's settings supply bits 32 and 512 and the
          // delete-after-convert flag; when the parcel is null, those bits stay clear and the flag
          // stays false.
          CloudParcel parcel = MainActivity.getCloudParcel(DestinationType.Smartphone);

          if(parcel != null){

            // Plain assignment is enough here because optionBits is still zero; every later flag
            // must be ORed in.
            if(Boolean.parseBoolean(parcel.getField(FieldType.AutoDeskew)))
              optionBits = 32;

            if(Boolean.parseBoolean(parcel.getField(FieldType.AdjustWhiteBalance)))
              optionBits = optionBits | 512;

            deleteImageAfterConversion = Boolean.parseBoolean(parcel.getField(FieldType.DeleteJPEGsUponConvert2PDF));

          }

          if(MainActivity.reportFlagBit6)
            optionBits = optionBits | 64;

          if(MainActivity.reportFlagBit7)
            optionBits = optionBits | 128;

          if(MainActivity.reportFlagBit8)
            optionBits = optionBits | 256;

          //endregion

          float previewRatio = (float)previewWidth/(float)previewHeight;
          // Float division, so a zero height or width gives Infinity or NaN in the text instead of
          // throwing.
          float canvasWRatio = (float)canvasWidth/(float)canvasHeight;
          float canvasHRatio = (float)canvasHeight/(float)canvasWidth;
          float captureRatio = (float)pictureWidth/(float)pictureHeight;

          sb.append(String.format("Preview: %d x %d W/H: %.2f%s", previewWidth, previewHeight, previewRatio, System.getProperty("line.separator")));
          sb.append(String.format("Canvas: %d x %d W/H: %.2f (%.2f)%s", canvasWidth, canvasHeight, canvasWRatio, canvasHRatio, System.getProperty("line.separator")));
          sb.append(String.format("Picture: %d x %d W/H: %.2f%s", pictureWidth, pictureHeight, captureRatio, System.getProperty("line.separator")));
          sb.append(String.format("Orientation: %d%s", orientation, System.getProperty("line.separator")));

          // Each supported size is listed with both ratios: 1920 x 1080 prints W/H 1.78 (0.56). A
          // null list is left out entirely.
          if(previewSizes != null){

            sb.append(String.format("Previews (%d)%s",previewSizes.size(), System.getProperty("line.separator")));

            for(Camera.Size size: previewSizes){

              int w = size.width;
              int h = size.height;

              float r1 = (float)w/(float)h;
              float r2 = (float)h/(float)w;

              sb.append(String.format("   %d x %d W/H: %.2f (%.2f)%s", w, h, r1, r2, System.getProperty("line.separator")));
            }

          }

          if(pictureSizes != null){

            sb.append(String.format("Pictures (%d)%s",pictureSizes.size(), System.getProperty("line.separator")));


            for(Camera.Size size: pictureSizes){

              int w = size.width;
              int h = size.height;

              float r1 = (float)w/(float)h;
              float r2 = (float)h/(float)w;

              sb.append(String.format("   %d x %d W/H: %.2f (%.2f)%s",w, h, r1, r2, System.getProperty("line.separator")));
            }
          }

          // optionBits and the five codes are combined into one diagnostic code.
          sb.append(String.format("Code: %s%s", MainActivity.buildDiagnosticCode(optionBits, code1, code2, code3, code4, code5), System.getProperty("line.separator")));
          // Uses the value read from the parcel, so it prints false when no parcel was found.
          sb.append(String.format("Delete Jpegs: %b%s",deleteImageAfterConversion,System.getProperty("line.separator")));


            // AppLog's text follows the diagnostics in the body, separate from the attached log
            // file.
            sb.append(AppLog.getLogText());

            //Add attachment and contents to mail intent
            emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, al);

        } catch (Exception ex) {

            // The message is only stored; buildReport still returns the text built so far.
            errorMessage = ex.getMessage();
        }

        //endregion

        return sb.toString();
    }

    @Override
    protected String doInBackground(String... params) {

        return buildReport(params);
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
    protected void onPostExecute(String output){

        onReportReady(output);
    }

    protected void onReportReady(String report){

        try {


            MainActivity.externalActivityStarted = true;
            // Replaces the flags set in buildReport; the read grant lets the chosen mail app open
            // the attached content URI.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The choice comes back to the activity's onActivityResult with request code 7892. Any
            // exception here hides the bar and shows its text in a toast.
            activity.startActivityForResult(Intent.createChooser(emailIntent, MainActivity.getLocalizedString("pick_email_provider")), 7892);

            if(progressBar != null)
                progressBar.setVisibility(View.GONE);

        }
        catch (Exception ex){

            if(progressBar != null)
                progressBar.setVisibility(View.GONE);

            Toast.makeText(activity, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
