/*
 * Loads a tab-separated language list from the app assets on a background thread, then fills a
 * spinner with it on the UI thread and opens the dropdown. readLanguageFile parses each line into
 * a DeviceInfo. doInBackground turns those into spinner entries and also puts them into the static
 * MainActivity.languageCodes, keyed by the bracket-stripped second field. On failure, the stored
 * errorMessage is shown through the activity.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class GetLanguageXAsync extends AsyncTask<Void, Integer, Boolean> {

    private final static String logTag = "GetLanguageXAsync" ;

    private ProgressBar progressBar = null ;
    private String errorMessage = null;
    private MainActivity activity = null;
    private Spinner spinner = null ;
    private ArrayAdapter<String> adapter = null ;
    private ArrayList<String> languages = new ArrayList<>() ;
    private ArrayList<DeviceInfo> languageXs = new ArrayList<>() ;
    private TextView textView = null ;
    public GetLanguageXAsync(Spinner spinner, TextView view, ArrayAdapter<String> adapter, ProgressBar progressBar, MainActivity activity) {
        this.progressBar = progressBar;
        this.activity = activity;
        this.spinner = spinner;
        this.textView = view ;
        this.adapter = adapter ;
    }

    private boolean readLanguageFile() {
        InputStream is = null;
        InputStreamReader reader = null ;
        StringWriter writer = null ;
        try {
            // The whole asset is read into a StringWriter in chunks of up to 100K chars, so the
            // buffer size does not limit the file size.
            char[] buff = new char[100*1024];
            is = activity.getApplicationContext().getAssets().open("languagesx.txt");
            reader = new InputStreamReader( is, "UTF8" );
            writer = new StringWriter();
            while (true) {
                int num = reader.read(buff);
                if (-1 == num) {
                    break;
                }
                writer.write(buff, 0, num);
            }

            // Lines must end in CRLF; with only LF the file becomes one line. Lines with fewer
            // than three tab-separated fields are skipped, and extra fields are ignored.
            String[] lines = writer.toString().split("\r\n");
            for (String line : lines) {
                String[] parts = line.split("\t");
                if (parts != null && parts.length >= 3) {
                    // Square brackets anywhere in the second field are removed, so "[abc]" becomes
                    // "abc".
                    String s2 = parts[1].replaceAll("\\[", "");
                    String addr = s2.replaceAll("\\]", "");
                    DeviceInfo di = new DeviceInfo(parts[0], addr, parts[2]);
                    languageXs.add(di);
                }
            }
            return true ;
        } catch (Exception ex) {
            AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. Ex:%s ", ex.getMessage()), true);
            this.errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_internet_not_available"), ex.getMessage());
        } finally {
            // Closing the reader also closes the underlying stream; the later is.close() still
            // runs, and each close failure is only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. reader.close(). Ex:%s", ex.getMessage()), true);
                }
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. writer.close(). Ex:%s", ex.getMessage()), true);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. is.close(). Ex:%s", ex.getMessage()), true);
                }
            }
        }
        return false ;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            if (!readLanguageFile()) {
                return false ;
            }

            // The leading empty string gives the spinner a blank first choice with no language
            // code.
            languages.add("") ;
            for(DeviceInfo langX : languageXs) {
                // Entries with an empty second field get no spinner item and no code entry; a
                // repeated one adds a second spinner item.
                if (langX.getAddress().isEmpty()) {
                    continue ;
                }
                languages.add(langX.getAddress()) ;
                MainActivity.languageCodes.put(langX.getAddress(), langX.getCode());
            }

            return true ;
        } catch (Exception ex) {
            this.errorMessage = ex.getMessage() == null ? MainActivity.getLocalizedString("error_get_languagesx") : ex.getMessage() ;
        }
        return false ;
    }

    protected void updateProgress(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean available) {
        onLanguagesLoaded(available);
    }

    protected void onLanguagesLoaded(Boolean available) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }
        if (available) {
            // A new adapter, built from the list filled in doInBackground, replaces the one passed
            // to the constructor.
            this.adapter = new ArrayAdapter<>(activity.getApplicationContext(), android.R.layout.simple_spinner_item, this.languages.toArray(new String[0]));
            this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spinner.setAdapter(this.adapter);
            this.textView.setVisibility(View.GONE);
            this.spinner.setVisibility(View.VISIBLE);
            // The text view is swapped for the spinner, which is tagged true and then opened with
            // performClick so the list appears at once.
            this.spinner.setTag(true);
            this.spinner.performClick();
        } else {
            if (this.errorMessage != null) {
                this.activity.showError(this.errorMessage);
            }
        }
    }
}
