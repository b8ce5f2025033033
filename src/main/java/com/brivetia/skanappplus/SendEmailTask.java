package com.brivetia.skanappplus;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

//----------- task to send to email -----------
public class SendEmailTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Gathers the checked pages as attachment URIs on a worker thread, then opens a chooser for an
     * email app on the UI thread. The intent is built in the background and kept in a field so
     * that onResult can launch it.
     */
    private static final String TAG = "SendEmailAsync";

    private ProgressBar progressBar = null;
    private String error = null;

    // private variables
    private MainActivity activity = null;
    private FileListAdapter pages = null;
    /**
     * Built by sendEmail on the worker thread and read by onResult on the UI thread. AsyncTask
     * runs onPostExecute after doInBackground returns, so onResult always sees the finished
     * intent.
     */
    private Intent intent = null;

    @Override
    protected Boolean doInBackground(Void... params) {
        return sendEmail(params);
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
    // public SendEmailTask - constructor
    //===============================================================
    public SendEmailTask(FileListAdapter files, ProgressBar pb, MainActivity main_activity) {
        // save activity
        pages = files;
        progressBar = pb;
        activity = main_activity;
    }

    //===============================================================
    // protected Boolean sendEmail - executes in background thread
    //===============================================================
    protected Boolean sendEmail(Void... files) {
        // Returns false in two cases: no checked page gives an attachable item, or a step throws.
        // Only the throw sets error, so an empty selection shows no message.
        try {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            // check if need to create files
            for (int i = 0; i < pages.getCount(); i++) {
                // get the page
                FileNode page = pages.getItemAt(i);
                // if checked    
                if (page.isChecked()) {
                    // add this file
                    String path = page.getPath();
                    // content URI or plain file path
                    if (path.startsWith("content:")) {
                        // Content URIs are attached as they are, without going through
                        // FileProvider.
                        Uri uri = Uri.parse(path);
                        DocumentFile file_of = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
                        if (file_of.exists() && file_of.isFile() && file_of.canRead()) {
                            attachments.add(uri);
                        }
                    } else {
                        // Plain paths are skipped silently if they are directories, missing or
                        // unreadable.
                        File file = new File(page.getPath());
                        if (!file.isDirectory() && file.exists() && file.canRead()) {
                            // The authority must match a FileProvider the app declares. Otherwise
                            // getUriForFile throws and the whole send fails through the catch.
                            attachments.add(FileProvider.getUriForFile(activity, "com.brivetia.skanappplus.provider", file));
                        }
                    }
                }
            }

            // check
            if (attachments.size() == 0) {
                // Error stays null here, so onResult neither starts the chooser nor shows a
                // message.
                return false;
            }

            // get the email fields
            CloudParcel parcel = MainActivity.getCloudParcel(DestinationType.Email);

            // create the intent
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // set the type
            intent.setType("message/rfc822");

            // specify email address
            String to = parcel.getField(FieldType.EmailTo);
            // EmailTo may list several addresses separated by commas, and each piece becomes one
            // recipient. The pieces are not trimmed.
            if (!to.isEmpty()) {
                intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
            }

            // add subject and message
            intent.putExtra(Intent.EXTRA_SUBJECT, parcel.getField(FieldType.EmailSubject));
            intent.putExtra(Intent.EXTRA_TEXT, parcel.getField(FieldType.EmailMessage));

            // add attachments
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

            // set granting permissions
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // success
            return true;
        } catch (Exception ex) {
            // Some exceptions carry a null message. Then error stays null and onResult shows
            // nothing.
            error = ex.getMessage();
            return false;
        }
    }

    //===============================================================
    // protected void updateProgress - executes in UI thread
    //===============================================================
    protected void updateProgress(Integer... progress) {
        // This task never calls publishProgress, so this does not run and the bar stays
        // indeterminate.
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
        // Failures while starting the chooser are shown as a message instead of propagating on the
        // UI thread.
        try {
            if (progressBar != null) {
                // reset and hide progress bar
                progressBar.setProgress(0);
                // now hide the progress bar
                progressBar.setVisibility(View.GONE);
            }

            // check result
            if (result == true) {
                // set
                MainActivity.externalActivityStarted = true;
                // create the chooser intent
                Intent chooser = Intent.createChooser(intent, MainActivity.getLocalizedString("pick_email_provider"));
                // optionally execute the intent
                activity.startActivityForResult(chooser, 7892);
            } else if (error != null) {
                activity.showMessage(error);
            }
        } catch (Exception ex) {
            activity.showMessage(ex.getMessage());
        }
    }
}
