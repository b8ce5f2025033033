/*
 * Saves a language choice in the background, or lists the languages that can be installed.
 * doInBackground first reads the OCR table from the ocr_languages.txt asset into languageEntries.
 * A negative index then only loads the installable list from languagesx.txt, which onPostExecute
 * shows. Otherwise, when includeAvailableLanguages is set, the chosen language's asset is copied
 * into the Config folder and registered in languages.txt. The resulting index is stored in the
 * Smartphone parcel, mapped to an OCR dictionary entry, and that entry is queued on the host
 * connection.
 */
package com.brivetia.skanappplus;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread, and
 * the fields below carry results between them.
 */
public class SaveLanguageTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "SaveLanguageSltnAsync";

    private ProgressBar progressBar = null;
    /**
     * Set by the background steps when they fail; onPostExecute shows it only when it is non-null,
     * so a failure that leaves it null shows nothing.
     */
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * A negative value selects download mode, which only lists languages. Otherwise it is a
     * position in availableLanguages when includeAvailableLanguages is set, and a languages.txt
     * line position when it is not.
     */
    private int languageIdx = 0;
    /**
     * Set in doInBackground and read in onPostExecute to pick between showing the list and
     * reporting a save.
     */
    private boolean isDownloadMode = false;
    /**
     * Allocated in the constructor only when includeAvailableLanguages is true, and
     * loadAvailableLanguagesX and isLanguageAvailable both fill or read it.
     */
    private ArrayList<DeviceInfo> availableLanguages = null;
    private boolean includeAvailableLanguages = false;
    /**
     * OCR dictionary rows read from the ocr_languages.txt asset; findLanguageDictionaryIndex
     * returns positions in this list.
     */
    private ArrayList<DeviceInfo> languageEntries = new ArrayList<DeviceInfo>();

    public SaveLanguageTask(int languageIdx, boolean includeAvailableLanguages, ProgressBar progressBar, MainActivity activity ){
        this.languageIdx = languageIdx;
        this.progressBar = progressBar;
        this.includeAvailableLanguages = includeAvailableLanguages;
        if ( this.includeAvailableLanguages ) {
            availableLanguages = new ArrayList<>();
        }
        this.activity = activity;
    }

    /**
     * Bracketed lines of languages.txt, shared by loadLanguageLines, updateLanguagesFile and
     * findLanguageDictionaryIndex, and only ever appended to.
     */
    ArrayList<String> languageLines = new ArrayList<String>();

    /**
     * Appends the trimmed bracketed lines of languages.txt to languageLines in file order, keeping
     * what the list already holds. Returns true only after the whole file has been read; a missing
     * file or a read error returns false.
     */
    private boolean loadLanguageLines() {
        FileInputStream fisLanguages = null;
        InputStreamReader isReaderLanguages = null;
        BufferedReader bufReaderLanguages = null;
        String languagesPath = String.format( "%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Config"), File.separator, "languages.txt" );
        File languagesFile = new File( languagesPath );

        try {
            if ( languagesFile.exists() ) {
                fisLanguages = new FileInputStream( languagesFile );
                isReaderLanguages = new InputStreamReader( fisLanguages );
                bufReaderLanguages = new BufferedReader( isReaderLanguages );

                try {
                    String languageLine = null;
                    do {
                        languageLine = bufReaderLanguages.readLine();
                        // Lines without both brackets are dropped, so positions count bracketed
                        // lines only: for the lines "[a]", "note", "[b]" the list holds "[a]" at 0
                        // and "[b]" at 1.
                        if ( languageLine != null && languageLine.contains("[") && languageLine.contains("]") ) {
                            languageLines.add( languageLine.trim() );
                        }
                    } while ( languageLine != null );
                    bufReaderLanguages.close();
                    bufReaderLanguages = null;
                    fisLanguages.close();
                    fisLanguages = null;
                    return true;
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                    AppLog.appendLog( String.format("updateLanguagesFile. Ex:%s path:%s", ex.getMessage(), languagesPath ), true );
                }
            }
        } catch ( IOException ex ) {
            ex.printStackTrace();
            AppLog.appendLog( String.format("updateLanguagesFile. Ex:%s path:%s", ex.getMessage(), languagesPath ), true );
        }  finally {
            // Close the file
            if ( bufReaderLanguages != null ) {
                try {
                    bufReaderLanguages.close();
                } catch ( Exception ex ){
                    ex.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Finds languageSettings among the bracketed lines of languages.txt and returns its position
     * through languageDictionaryIdx[0], a one-element out parameter. A missing file is created
     * empty first.
     */
    private boolean updateLanguagesFile(String languageSettings, int[] languageDictionaryIdx ) {
        boolean rc = true;

        FileInputStream fisLanguages = null;
        InputStreamReader isReaderLanguages = null;
        BufferedReader bufReaderLanguages = null;
        FileWriter  fileWriterConfig = null;
        BufferedWriter bufferedWriter = null;

        String languagesPath = String.format( "%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Config"), File.separator, "languages.txt" );
        File languagesFile = new File( languagesPath );

        try {
            // createNewFile runs only when the file is missing; if it returns false, the method
            // reports failure without reading.
            if ( languagesFile.exists() || languagesFile.createNewFile() ) {
                fisLanguages = new FileInputStream( languagesFile );
                isReaderLanguages = new InputStreamReader( fisLanguages );
                bufReaderLanguages = new BufferedReader( isReaderLanguages );

                boolean lineFound = false;
                // Starts at -1, so the first bracketed line gets position 0, the same numbering
                // that loadLanguageLines produces.
                int lineIndex = -1;
                try {
                    String languageLine = null;
                    do {
                        languageLine = bufReaderLanguages.readLine();
                        if ( languageLine != null && languageLine.contains("[") && languageLine.contains("]") ) {
                            lineIndex++;
                            // Matches the whole bracketed code, and the loop keeps going, so the
                            // last matching line wins.
                            if ( languageLine.contains( String.format( "[%s]", languageSettings ) ) ) {
                                languageDictionaryIdx[0] = lineIndex;
                                lineFound = true;
                            }
                            languageLines.add( languageLine.trim() );
                        }
                    } while ( languageLine != null );
                    bufReaderLanguages.close();
                    bufReaderLanguages = null;
                    fisLanguages.close();
                    fisLanguages = null;

                    // For an absent code, the file is rewritten from languageLines plus the new
                    // entry, so only bracketed, trimmed lines survive. The new entry lands one
                    // past the last bracketed position: with "[a]" and "[b]" present, adding "c"
                    // writes three lines and reports 2.
                    if ( ! lineFound ) {
                        String languageLineAdd = String.format( "[%s]", languageSettings );
                        languageLines.add( languageLineAdd );

                        // false opens the file for overwriting rather than appending.
                        fileWriterConfig = new FileWriter( languagesFile, false );
                        bufferedWriter = new BufferedWriter( fileWriterConfig );
                        for (String languageLine2 : languageLines ) {
                            fileWriterConfig.write( String.format("%s%s", languageLine2, System.getProperty("line.separator") ) );
                        }
                        fileWriterConfig.flush();
                        languageDictionaryIdx[0] = lineIndex + 1;
                    }
                } catch ( IOException ex ) {
                    rc = false;
                    ex.printStackTrace();
                    AppLog.appendLog( String.format("updateLanguagesFile. Ex:%s path:%s", ex.getMessage(), languagesPath ), true );
                }
            } else {
                rc = false;
            }
        } catch ( IOException ex ) {
            rc = false;
            ex.printStackTrace();
            AppLog.appendLog( String.format("updateLanguagesFile. Ex:%s path:%s", ex.getMessage(), languagesPath ), true );
        }  finally {
            // Close the file
            if ( bufReaderLanguages != null ) {
                try {
                    bufReaderLanguages.close();
                } catch ( Exception ex ){
                    ex.printStackTrace();
                }
            }

            if ( bufferedWriter != null ) {
                try {
                    bufferedWriter.close();
                } catch ( Exception ex ){
                    ex.printStackTrace();
                }
            }
            // Close the file
            if ( fileWriterConfig != null ) {
                try {
                    fileWriterConfig.close();
                } catch ( Exception ex ){
                    ex.printStackTrace();
                }
            }
        }

        return rc;
    }
    /**
     * Fills languageEntries from the named asset. Empty lines and lines starting with '[' are
     * skipped, and each other line is split on tabs, with its first three fields building one
     * entry and any further fields ignored. Any exception, including a missing asset, returns
     * false with its message in errorMessage.
     */
    private boolean loadAvailableLanguages(String languageFileName ) {
        boolean rc = true;
        BufferedReader bufReaderAvailableLanguages = null;
        try {
            InputStream is = activity.getApplicationContext().getAssets().open( languageFileName );
            bufReaderAvailableLanguages = new BufferedReader( new InputStreamReader( is ) );
            String line = null;
            do {
                line = bufReaderAvailableLanguages.readLine();
                if ( line != null && !line.isEmpty() && ! line.startsWith( "[" ) ) {
                    String[] values = line.split("\t");
                    if ( values.length <  3 ) { // Needs at least three tab-separated fields
                        // continue jumps to the while test, so reading goes on with the next line.
                        continue;
                    }

                    DeviceInfo entry = new DeviceInfo( values[0], values[1], values[2] );
                    languageEntries.add( entry );
                }
            } while ( line != null );
        } catch (Exception ex) {
            rc = false;
            errorMessage = ex.getMessage();
        } finally {
            if ( bufReaderAvailableLanguages != null ) {
                try {
                    bufReaderAvailableLanguages.close();
                    bufReaderAvailableLanguages = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return rc;
    }

    /**
     * Copies the asset named by the entry's code into the Config folder under the same name, one
     * character at a time, through a reader and writer that use the platform's default charset. On
     * failure it returns false with the file name and the exception message in errorMessage.
     */
    private boolean copyLanguageAsset(DeviceInfo languageEntry ) {
        boolean rc = true;
        String fileName = languageEntry.getCode();
        BufferedWriter bufferedWriter = null;
        BufferedReader assetReader = null;

        try {
            String languageFile = String.format("%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Config"), File.separator, fileName);
            File languageDownloadFile = new File(languageFile);
            // A read-only copy is deleted so FileWriter can create the file anew; a writable copy
            // is simply overwritten.
            if ( languageDownloadFile.exists() &&  ! languageDownloadFile.canWrite() ) {
                languageDownloadFile.delete();
                Log.e(TAG, String.format("downloadLanguageFile. READ_ONLY file, unable to overwrite!!! %s", fileName));
            }
            InputStream is = activity.getApplicationContext().getAssets().open(fileName);
            assetReader = new BufferedReader(new InputStreamReader(is));

            bufferedWriter = new BufferedWriter(new FileWriter(languageDownloadFile));
            int bytesRead;
            while (( bytesRead = assetReader.read()) != -1 ) {
                bufferedWriter.write(bytesRead);
            }
        } catch (Exception ex) {
            rc = false;
            errorMessage = String.format( "downloadLanguageFile. File:%s Ex:%s", fileName, ex.getMessage() );
        } finally {
            if ( assetReader != null ) {
                try {
                    assetReader.close();
                    assetReader = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if ( bufferedWriter != null ) {
                try {
                    bufferedWriter.close();
                    bufferedWriter = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return rc;
    }

    /**
     * Fills availableLanguages from the languagesx.txt asset. The whole asset is read as UTF-8
     * into one string in chunks of up to 102400 characters. Each line with at least three
     * tab-separated fields becomes an entry whose second field loses its brackets, so "x\t[T]\ty"
     * gives the title "T". Failures are logged and return false.
     */
    private boolean loadAvailableLanguagesX( ) {
        boolean rc = true;

        InputStream is = null;
        InputStreamReader reader = null;
        StringWriter writer = null;

        try {
            char[] arr = new char[1024 * 100];
            is = activity.getApplicationContext().getAssets().open( "languagesx.txt");
            reader = new InputStreamReader(is, "UTF8");

            writer = new StringWriter();
            int numChars = 0;
            while (-1 != (numChars = reader.read( arr ))) {
                writer.write( arr, 0, numChars);
            }

            String languageDataX = writer.toString();
            // Only CRLF separates records; a file with bare LF endings is read as a single line.
            String[] values = languageDataX.split("\r\n");
            for ( String value : values ) {
                String[] fields = value.split("\t");
                if ( fields == null || fields.length < 3 ) {
                    continue;
                }
                String titleName = fields[1].replaceAll("\\[", "").replaceAll("\\]", "");
                DeviceInfo languageEntry1 = new DeviceInfo( fields[0], titleName, fields[2] );
                availableLanguages.add( languageEntry1 );
            }
        } catch (Exception ex) {
            rc = false;
            AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. Ex:%s ", ex.getMessage()), true);
            errorMessage = String.format( "%s %s", MainActivity.getLocalizedString("error_internet_not_available"), ex.getMessage() );
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch ( Exception ex ) {
                    AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. reader.close(). Ex:%s", ex.getMessage()), true);
                }
            }
            if ( writer != null ) {
                try {
                    writer.close();
                } catch ( Exception ex ) {
                    AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. writer.close(). Ex:%s", ex.getMessage()), true);
                }
            }
            if ( is != null ) {
                try {
                    is.close();
                } catch ( Exception ex ) {
                    AppLog.appendLog(String.format("doDownloadAvailableLanguagesX. is.close(). Ex:%s", ex.getMessage()), true);
                }
            }
        }

        return rc;
    }

    /**
     * Case-insensitive title lookup in availableLanguages; returns true at the first match and
     * false for an empty list.
     */
    private boolean isLanguageAvailable( String title ) {
        boolean rc = false;

        for ( DeviceInfo entry : availableLanguages ) {
            if ( entry.getTitle().equalsIgnoreCase( title ) ) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Maps a languages.txt line position to a position in languageEntries. The line's brackets and
     * ".txt" are stripped, so "[deu.txt]" gives "deu", and the first entry from position 1 whose
     * address equals that text, ignoring case, wins. Returns 22 when no entry matches or
     * languages.txt cannot be loaded.
     */
    private int findLanguageDictionaryIndex(int languageLineIndex ) {
        int languageDictionaryIndex = 22;

        // Reloads when the list is empty or too short. Because loadLanguageLines appends, an index
        // still out of range afterwards makes get throw, and doInBackground treats that as a
        // failure.
        if ( languageLines.size() == 0 || languageLineIndex >= languageLines.size() ) {
            if ( ! loadLanguageLines() ) {
                return languageDictionaryIndex;
            }
        }

        String languageLine = languageLines.get( languageLineIndex );
        String languageIdentifier = languageLine.replaceAll( "\\[", "" ).replaceAll( "\\]", "" ).replaceAll( ".txt", "" );
        // Entry at index zero is skipped
        for ( int ii = 1; ii < languageEntries.size(); ii++ ) {
            DeviceInfo entry = languageEntries.get( ii );
            if ( entry.getAddress().equalsIgnoreCase( languageIdentifier ) ) {
                languageDictionaryIndex = ii;
                break;
            } else if ( includeAvailableLanguages && isLanguageAvailable( entry.getTitle() ) ) {
                if ( entry.getAddress().equalsIgnoreCase( languageIdentifier ) ) {
                    languageDictionaryIndex = ii;
                    break;
                }
            }
        }

        return languageDictionaryIndex;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean rc = true;
        try {
            // languageEntries is loaded first in every mode; if that asset fails, nothing else
            // runs and the task returns false.
            rc = loadAvailableLanguages("ocr_languages.txt");
            if ( rc  ) {
                // A negative index only gathers the installable list for onPostExecute, and
                // nothing is saved.
                if ( languageIdx < 0 ) {
                    isDownloadMode = true;
                    rc = loadAvailableLanguagesX();
                } else {
                    if ( includeAvailableLanguages ) {
                        rc = loadAvailableLanguagesX();
                        if ( rc ) {
                            // Here languageIdx indexes availableLanguages; an out-of-range value
                            // throws and ends in the catch below.
                            DeviceInfo languageEntry = availableLanguages.get( languageIdx );
                            rc = copyLanguageAsset( languageEntry );
                            if ( rc ) {
                                int[] languageDictionaryIdx = new int [1];
                                // Seeded with the incoming index, but every successful
                                // updateLanguagesFile call overwrites it with either the matching
                                // line position or the appended one.
                                languageDictionaryIdx[0] = languageIdx;

                                rc = updateLanguagesFile( languageEntry.getCode(), languageDictionaryIdx );
                                if ( rc ) {
                                    // From here on, languageIdx is a languages.txt line position,
                                    // the unit that the parcel stores and
                                    // findLanguageDictionaryIndex expects.
                                    languageIdx = languageDictionaryIdx[0];
                                }
                            }
                        }
                    }
                    // Failing here leaves the stored language unchanged.
                    if ( ! rc ) {
                        return false;
                    }
                    // The index is saved and selected before the OCR lookup, so a lookup that
                    // yields no entry still leaves the new language stored.
                    CloudParcel languageParcel = MainActivity.getCloudParcel( DestinationType.Smartphone );
                    languageParcel.setField( FieldType.LanguageIdx, String.valueOf( languageIdx ) );
                    activity.saveCloudParcel( languageParcel );
                    activity.selectIndex(languageIdx );
                    // The returned index is a position in languageEntries, used below as an index
                    // into it and checked against its size.
                    int languageDictionaryIndex = findLanguageDictionaryIndex( languageIdx );
                    activity.applyParcel( languageParcel );

                    // The fallback value 22 passes this check only when languageEntries has more
                    // than 22 rows; otherwise no OCR dictionary is set or queued.
                    if (languageEntries != null && languageDictionaryIndex < languageEntries.size() ) {
                        DeviceInfo ocrEntry = languageEntries.get(languageDictionaryIndex);
                        activity.savePreference( "OCRDictionary", ocrEntry.getAddress() );

                        CloudParcel mediaParcel = MainActivity.getCloudParcel( DestinationType.PDF );
                        if ( mediaParcel != null ) {
                            String languageOCRCSV = mediaParcel.getField( FieldType.OCRLanguagesCSV );
                            // An existing OCR language list is left as it is; only an empty one
                            // receives this dictionary.
                            if ( languageOCRCSV.isEmpty() ) {
                                mediaParcel.setField(FieldType.OCRLanguagesCSV, ocrEntry.getAddress() );

                                activity.saveCloudParcel( mediaParcel );
                            }
                        }

                        // Holds this worker thread, sleeping retryDelay between checks, until the
                        // activity's host connection is set.
                        while ( activity.hostConnection == null ) {
                            Thread.sleep( MainActivity.retryDelay );
                        }
                        // The transfer engine installs the language's OCR data.
                        activity.hostConnection.enqueueOcrLanguage( ocrEntry.getAddress(), true );
                    }
                }
            }
        } catch ( Exception ex ) {
            // Any exception becomes a false result carrying its message, which may be null and
            // then goes unshown.
            rc  = false;
            errorMessage = ex.getMessage();
        }
        return rc;
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if ( progressBar != null ) {
            progressBar.setProgress( progress[0] );
        }
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate because doInBackground never calls publishProgress, so the bar has no real
        // progress to show.
        if ( progressBar != null ) {
            progressBar.setIndeterminate( true );
            progressBar.setVisibility( View.VISIBLE );
        }
    }

    @Override
    protected void onPostExecute(final Boolean rc) {
        if ( progressBar != null ) {
            progressBar.setProgress( 0 );
            progressBar.setVisibility( View.GONE );
        }

        // On success in download mode the activity gets the installable list; otherwise it is told
        // that the language was saved.
        if ( rc ) {
            if ( isDownloadMode ) {
                activity.showAvailableLanguages( availableLanguages ) ;
            } else {
                activity.onLanguageSaved(  );
            }
        } else {
            // An error without a message is not shown, and the language is restored only in
            // download mode.
            if ( errorMessage != null ) {
                activity.showError( errorMessage );
                if ( isDownloadMode ) {
                    activity.restoreLanguage();
                }
            }
        }
    }
}
