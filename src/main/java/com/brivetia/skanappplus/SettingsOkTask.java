/*
 * Runs on a background thread and applies a settings choice in the order that languages.txt in the
 * Config folder needs. The constructor captures the parcel, the chosen language name and index,
 * the languages to drop and the list text to save. doInBackground calls the helper methods in
 * sequence; each helper sets errorMessage and returns false on most failures, which stops the
 * sequence. The task keeps its results in fields (selectedIndex, loggedIn, connectionState,
 * languageSet) that onPostExecute reads on the UI thread. onPostExecute then waits, by reposting
 * to a Handler, until the preview overlay exists before updating it.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Background task that applies the settings chosen for the parcel. For a Smartphone parcel it
 * removes languages, copies in the selected one, rewrites languages.txt, applies the parcel and
 * stores the settings. For a Computer parcel it links the computer. Any step that fails
 * makes doInBackground return false, and onPostExecute then shows errorMessage.
 */
public class SettingsOkTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String logTag = "DoSettingsOKAsync";

    /**
     * Its type picks the branch taken in both doInBackground and onPostExecute.
     */
    private CloudParcel parcel;
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    /**
     * -1 means no language is to be installed; doInBackground replaces it with the language's new
     * position in languages.txt when that file gains the entry.
     */
    private int selectedIndex = -1;
    private String languageName = "";
    /**
     * Set only by a connect attempt for a Computer parcel, then passed with connectionState to the
     * preview overlay after the task ends.
     */
    private boolean loggedIn = false;
    private int connectionState = 0;
    private boolean languageSet = false;

    /**
     * Languages to drop: both their entries in languages.txt and their files in Config are
     * removed.
     */
    private ArrayList<String> languages = new ArrayList<>();
    /**
     * Stored under the "languages" setting each time languages.txt is rewritten, unless it is
     * empty.
     */
    private String languageList = "";

    public SettingsOkTask(CloudParcel parcel,
                          int selectedIndex, String languageName, ArrayList<String> languages, String languageList,
                          ProgressBar progress, MainActivity ca ) {
        this.parcel = parcel;
        this.selectedIndex = selectedIndex;
        this.languageName = languageName;
        // The caller's list is copied into this task's own list, so later changes by the caller do
        // not reach the task.
        this.languages.addAll(languages);
        this.languageList = languageList;
        progressBar = progress;
        if (null != progressBar) {
            progressBar.setIndeterminate(true);
        }
        activity = ca;
    }

    /**
     * Streams the URL in 8192-byte chunks into fullName plus ".temp" and renames that onto
     * fullName only after both streams are closed, so fullName is not written piece by piece. The
     * finally block deletes the temp name; after a successful rename it no longer exists, so this
     * only clears leftovers from a failed run. On an exception the method logs, sets errorMessage
     * with the localized error prefix and returns false.
     */
    private boolean downloadFile(final InputStream inStream, final URL url, HttpURLConnection htcon, final String fullName) {

        final String tempName = String.format("%s.temp", fullName);
        boolean result = false;
        FileOutputStream fos = null;
        DataInputStream dis = null;
        try {
            htcon.getContentLength();
            dis = new DataInputStream(url.openStream());
            final byte[] writeBuffer = new byte[8192];
            fos = new FileOutputStream(new File(tempName));
            while (true) {
                // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
                final int readBytes = dis.read(writeBuffer);
                if (readBytes > 0) {
                    fos.write(writeBuffer, 0, readBytes);
                } else {
                    break;
                }
            }
            // Both streams are closed and set to null before the rename, so the finally block
            // skips closing them a second time.
            try {
                dis.close();
                dis = null;
            } catch (Exception ex) {
                final String MethodName = "doDownloadUrl.";
                AppLog.appendLog(String.format("%s dis.close(). Ex:%s", MethodName, ex.getMessage()), true);
            }
            try {
                fos.close();
                fos = null;
            } catch (Exception ex) {
                final String MethodName = "doDownloadUrl.";
                AppLog.appendLog(String.format("%s fos.close(). Ex:%s", MethodName, ex.getMessage()), true);
            }
            final File destinationFile = new File(fullName);
            new File(tempName).renameTo(destinationFile);
            result = true;
        }
        catch (Exception ex) {
            final String MethodName = "doDownloadUrl.";
            AppLog.appendLog(String.format("%s Ex:%s path:%s", MethodName, ex.getMessage(), fullName), true);
            errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
            result = false;
        } finally {
            try { new File(tempName).delete(); } catch (Exception ex) {
                final String MethodName = "doDownloadUrl.";
                AppLog.appendLog(String.format("%s failed to delete temp file:%s Ex:%s", MethodName, tempName, ex.getMessage()), true); }

            if (dis != null) {
                try { dis.close(); } catch (Exception ex) {
                    final String MethodName = "doDownloadUrl.";
                    AppLog.appendLog(String.format("%s dis.close(). Ex:%s", MethodName, ex.getMessage()), true); }
            }
            if (fos != null) {
                try { fos.close();  } catch (Exception ex) {
                    final String MethodName = "doDownloadUrl.";
                    AppLog.appendLog(String.format("%s fos.close(). Ex:%s", MethodName, ex.getMessage()), true); }
            }
        }

        return result;
    }

    /**
     * Copies the app asset called languageName into the Config directory
     * under the same name. It returns false and sets errorMessage if the asset cannot be opened or
     * written.
     */
    private boolean copyLanguageAsset(final String languageName) {

        boolean result = false;
        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            final String FILE_SEP = File.separator;
            final String scanSendConfigDir = MainActivity.getFolderPath("SkanAppPlus/Config");
            final String fullName = String.format("%s%s%s", scanSendConfigDir, FILE_SEP, languageName);
            // if the file was downloaded but is now marked READ_ONLY, we delete it so we can overwrite it!!!
            File file = new File(fullName);
            if (file.exists() && !file.canWrite()) {
                file.delete();
                Log.e(logTag, String.format("downloadLanguageFile. READ_ONLY file, unable to overwrite!!! %s", languageName));
            }
            Context context = activity.getApplicationContext();
            AssetManager manager = context.getAssets();
            // open throws if no asset has this name, which reaches the catch and makes the method
            // return false.
            InputStream inStream = manager.open(languageName);
            reader = new BufferedReader(new InputStreamReader(inStream));
            int theByte = 0;
            writer = new BufferedWriter(new FileWriter(file));
            // Copies one character at a time through a reader and a writer, so the text is decoded
            // and re-encoded with the platform default charset rather than copied byte for byte.
            while ((theByte = reader.read()) != -1) {
                writer.write(theByte);
            }
            result = true;
        } catch (Exception ex) {
            // Unlike the other helpers, this message carries the file name and exception text and
            // has no localized error prefix.
            errorMessage = String.format("downloadLanguageFile. File:%s Ex:%s", languageName, ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Overwrites fullName with one bracketed entry per line, so ["English", "German"] becomes
     * "[English]" and "[German]" on separate lines, the format the two readers below parse. On
     * success it also stores languageList in MainActivity.settingsMap. On an IOException it logs,
     * sets errorMessage and returns false; the writer is closed in finally either way.
     */
    private boolean writeLanguagesFile(final ArrayList<String> languages, final String fullName) {

        boolean success = true;
        // write the languages file back out...
        BufferedWriter writer = null;
        try {
            final File destinationFile = new File(fullName);
            writer = new BufferedWriter(new FileWriter(destinationFile, false));

            for (String sb : languages) {
                writer.append(String.format("[%s]", sb));
                writer.append(System.getProperty("line.separator"));
            }

            if (!languageList.isEmpty()) {
                // save the languages...
                MainActivity.settingsMap.put("languages", languageList);
            }
        }
        catch (IOException ex) {
            final String MethodName = "updateLanguagesFile.";
            AppLog.appendLog(String.format("%s Ex:%s", MethodName, ex.getMessage()), true);
            errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
            success = false;
            return success;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Reads languages.txt and, if languageName is not already listed (compared ignoring case),
     * appends it and rewrites the file through writeLanguagesFile. selectedIndexHolder works as an
     * out parameter: it receives the new entry's position, or keeps its value when the name is
     * already present. For example, a file with [English] and [French] plus "German" gives index
     * 2, while "french" returns true at once and writes nothing. A missing languages.txt returns
     * false without setting errorMessage.
     */
    private boolean addToLanguagesFileIfNeeded(final String languageName, int[] selectedIndexHolder) {

        boolean success = true;

        try {
            ArrayList<String> languages = new ArrayList<String>();
            final String FILE_NAME = "languages.txt";
            String FILE_SEP = File.separator;
            String scanSendConfigDir = MainActivity.getFolderPath("SkanAppPlus/Config");
            String fullName = String.format("%s%s%s", scanSendConfigDir, FILE_SEP, FILE_NAME);
            File file = new File(fullName);
            if (file.exists()) {
                BufferedReader dis = null;
                FileInputStream fis = null;
                // read the contents and store all the languages...
                try {
                    fis = new FileInputStream(file);
                    dis = new BufferedReader(new InputStreamReader(fis));
                    String line = null;
                    do {
                        line = dis.readLine();
                        // Only lines with both brackets count as entries, so blank or other lines
                        // do not shift the computed index.
                        if (line != null && line.contains("[") && line.contains("]")) {
                            // Every bracket is stripped and the text trimmed, so "[ German ]"
                            // reads as "German".
                            line = line.replaceAll("\\[","").replaceAll("\\]","");
                            line = line.trim();
                            // check if it is in the list already...
                            if (line.equalsIgnoreCase(languageName)) {
                                // Returning here leaves the holder as it was (-1 from
                                // doInBackground), so the constructor's selectedIndex is kept; the
                                // finally block still closes both readers.
                                return success;
                            }
                            languages.add(line);
                        }
                    } while (line != null);
                    languages.add(languageName);
                    // set the selected index (length -1)...
                    selectedIndexHolder[0] = languages.size() - 1;
                    dis.close();
                    dis = null;
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLog.appendLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", e.getMessage()), true);
                    errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), e.getMessage() == null ? "" : e.getMessage());
                    return false;
                } finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (Exception e) {
                            AppLog.appendLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", e.getMessage()), true);
                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {
                            AppLog.appendLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", e.getMessage()), true);
                        }
                    }
                }
                // write the languages file back out...
                return writeLanguagesFile(languages, fullName);
            }
            return false;
        } catch (Exception ex) {
            success = false;
            AppLog.appendLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", ex.getMessage()), true);
            errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        }

        return success;
    }

    /**
     * Rewrites languages.txt with every entry named in remLanguages removed and the rest in their
     * original order. For example, [English], [French], [German] with "French " to remove becomes
     * [English], [German]. Removal names are trimmed, but file lines only lose their brackets, so
     * the match is exact and case-sensitive. Returns false without an errorMessage if the file is
     * missing, false with one if reading fails, and otherwise whatever writeLanguagesFile returns.
     */
    private boolean removeFromLanguagesFile(ArrayList<String> remLanguages) {

        boolean success = true;
        try {
            ArrayList<String> languages = new ArrayList<String>();
            HashSet<String> languagesToRemove = new HashSet<>();
            for (String language : remLanguages) {
                languagesToRemove.add(String.format("%s", language.trim()));
            }
            final String LANGUAGES_FILE_NAME = "languages.txt";
            String FILE_SEP = File.separator;
            String scanSendConfigDir = MainActivity.getFolderPath("SkanAppPlus/Config");
            String fullName = String.format("%s%s%s", scanSendConfigDir, FILE_SEP, LANGUAGES_FILE_NAME);
            File languagesFile = new File(fullName);
            if (languagesFile.exists()) {
                BufferedReader dis = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(languagesFile);
                    dis = new BufferedReader(new InputStreamReader(fis));
                    String line = null;
                    do {
                        line = dis.readLine();
                        if (line != null && line.contains("[") && line.contains("]")) {
                            line = line.replaceAll("\\[","").replaceAll("\\]","");
                            // keep only the languages not being removed...
                            if (!languagesToRemove.contains(line)) {
                                languages.add(line);
                            }
                        }
                    } while (line != null);
                    dis.close();
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLog.appendLog(String.format("removeFromLanguagesFile. Ex:%s", e.getMessage()), true);
                    errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), e.getMessage() == null ? "" : e.getMessage());
                    return false;
                }
                // write the languages file back out...
                return writeLanguagesFile(languages, fullName);
            }
            return false;
        } catch (Exception ex) {
            success = false;
            AppLog.appendLog(String.format("removeFromLanguagesFile. Ex:%s", ex.getMessage()), true);
            errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        }

        return success;
    }

    //Our long-running task to perform the settings ok does in the background
    @Override
    protected Boolean doInBackground(Void... voids) {

        try {
            // Any other parcel type does nothing and still counts as success.
            switch (parcel.getType()) {
                default:
                    break;
                case Smartphone: {
                    // Entries leave languages.txt before any file is deleted, so if that rewrite
                    // fails the task stops with all language files still in place.
                    if (languages.size() > 0) {
                        if (!removeFromLanguagesFile(languages)) {
                            return false;
                        }
                    }
                    for (String language : languages) {
                        // delete the language file and its alternate file, if any...
                        String alternateLanguage = MainActivity.getAltFileName(language);
                        final String FILE_SEP = File.separator;
                        final String scanSendConfigDir = MainActivity.getFolderPath("SkanAppPlus/Config");
                        final String fullName = String.format("%s%s%s", scanSendConfigDir, FILE_SEP, language);
                        final String alternateFullName = String.format("%s%s%s", scanSendConfigDir, FILE_SEP, alternateLanguage);
                        final File languageFile = new File(fullName);
                        if (languageFile.exists()) {
                            languageFile.delete();
                        }
                        if (!alternateLanguage.isEmpty()) {
                            File alternateFile = new File(alternateFullName);
                            if (alternateFile.exists()) {
                                alternateFile.delete();
                            }
                        }
                    }
                    // now download (if needed) and update the languages file...
                    if (selectedIndex >= 0) {
                        final String FILE_SEP = File.separator;
                        final String scanSendConfigDir = MainActivity.getFolderPath("SkanAppPlus/Config");
                        final String fullName = String.format("%s%s%s", scanSendConfigDir, FILE_SEP, languageName);
                        File destinationFile = new File(fullName);
                        // only download if not already exists...
                        if (!destinationFile.exists()) {
                            if (!copyLanguageAsset(languageName)) {
                                return false;
                            }
                        }
                        // update the languages file (add the language downloaded to the file languages list)...
                        int[] selectedIndexHolder = new int[] {-1};
                        if (!addToLanguagesFileIfNeeded(languageName, selectedIndexHolder)) {
                            return false;
                        }
                        // get the language index (re-index)...
                        if (selectedIndexHolder[0] > -1) {
                            selectedIndex = selectedIndexHolder[0];
                        }
                        // ...and select it...
                        activity.selectIndex(selectedIndex);
                        languageSet = true;
                    }
                    // now apply the parcel...
                    activity.applyParcel(parcel);
                    // After the parcel is applied, each current MainActivity static value is
                    // persisted under its key through setBoolean or setInt.
                    activity.setBoolean("ScanAndSendStatus", MainActivity.scanAndSendStatus);
                    activity.setBoolean("ShowARButtonStatus", MainActivity.arButtonVisible);
                    activity.setBoolean("KeepScreenOnStatus", MainActivity.keepScreenOn);
                    activity.setBoolean("TakeAudioFocusStatus", MainActivity.takeAudioFocus);
                    activity.setBoolean("ShowTimerButtonStatus", MainActivity.micLockAllowed);
                    activity.setInt("TimerSeconds", MainActivity.timerSeconds);
                    activity.setBoolean("ToolbarAtTop", MainActivity.toolbarAtTop);
                    activity.setBoolean("ShowBullseye", MainActivity.showBullseye);
                    activity.setBoolean("BitmapRotate180", MainActivity.bitmapRotate180);
                    activity.setInt("TrimVPixels", MainActivity.trimVPixels);
                    activity.setInt("TrimHPixels", MainActivity.trimHPixels);
                    activity.setBoolean(MainActivity.settingKey, MainActivity.settingValue);
                    break;
                }
                case Computer: {
                    String account = "";
                    String password = "";
                    // The Account field is read as "account,password": "user1,pw1" gives account
                    // "user1" and password "pw1", and "user1" alone leaves the password empty.
                    // Text after a second comma is ignored.
                    String accountData = parcel.getField(FieldType.Account);
                    if (!accountData.isEmpty()) {
                        String[] accountBits = accountData.split(",");
                        if (accountBits != null && accountBits.length > 0) {
                            account = accountBits[0];
                            if (accountBits.length > 1) {
                                password = accountBits[1];
                            }
                        }
                    }
                    // connect is only attempted when there is a password, so loggedIn stays
                    // false otherwise. connectionState is queried either way.
                    if (!password.isEmpty()) {
                        loggedIn = activity.hostConnection.requestConnection(account, password);
                    }
                    connectionState = activity.hostConnection.getConnectionState();
                    break;
                }
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    //This is called each time you call publishProgress()
    @Override
    protected void onProgressUpdate(Integer... percent) {
        if (null != progressBar) {
            progressBar.setProgress(percent[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        // The constructor has already made the bar indeterminate; here it is set again and made
        // visible on the UI thread before doInBackground starts.
        if (null != progressBar) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    //This is called once the long-running operation is finished.
    @Override
    protected void onPostExecute(Boolean result) {
        // The bar is hidden whether or not the task succeeded.
        if (null != progressBar) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        if (result) {
            switch (parcel.getType()) {
                default:
                    break;
                case Smartphone: {
                    // The preview may not exist yet, so the Runnable reposts itself every
                    // retryDelay until previewView and its overlay both exist, and only then
                    // updates them.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.previewView == null || activity.previewView.getPreviewOverlay() == null) {
                                handler.postDelayed(this, MainActivity.retryDelay);
                            } else {
                                if (CameraPreview.isReady()) {
                                    // ensure it is in the right mode...
                                    if (activity.previewView.isContinuousFocus() && !MainActivity.continuousFocusEnabled || !activity.previewView.isContinuousFocus() && MainActivity.continuousFocusEnabled) {
                                        activity.previewView.updateFocusMode();
                                    }
                                }
                                activity.previewView.setOverlayVisible(false);
                                activity.previewView.setDestinationStatus(parcel);
                                activity.previewView.setKeepScreenOn(MainActivity.keepScreenOn);
                            }
                        }
                    }, MainActivity.retryDelay);
                    break;
                }
                case Computer: {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.previewView == null || activity.previewView.getPreviewOverlay() == null) {
                                handler.postDelayed(this, MainActivity.retryDelay);
                            } else {
                                // loggedIn and connectionState were set in doInBackground and
                                // reach the overlay only once it exists, through the same retry
                                // loop as the Smartphone case.
                                activity.previewView.setOverlayFlags(loggedIn, connectionState);
                            }
                        }
                    }, MainActivity.retryDelay);
                    break;
                }
            }
            if (languageSet) {
            }
        } else {
            // Most failures set errorMessage before returning false, but a missing languages.txt
            // does not, and in that case no error is shown.
            if (errorMessage != null) {
                activity.showError(errorMessage);
            }
        }
    }
}
