package com.brivetia.skanappplus;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Writes one preference of the given type off the UI thread. String writes to the default id key
 * or the accounts key also update the account list. changed tells onResult to refresh the quick
 * menu.
 */
public class UpdatePreferenceTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "UpdateSharedPreferences";

    private ProgressBar progressBar = null;
    private String error = null;

    // private variables
    private MainActivity activity = null;
    private SharedPrefType type;
    private String key;
    private String value;
    private Boolean boolValue;
    private int intValue;
    /**
     * Set on the worker thread and read in onResult, which runs after savePreference returns.
     */
    private boolean changed = false;

    @Override
    protected Boolean doInBackground(Void... params) {
        return savePreference(params);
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
    // public UpdatePreferenceTask - constructor
    //===============================================================
    public UpdatePreferenceTask(SharedPrefType kind, String key, String val, Boolean bval, int ival, ProgressBar pb, MainActivity main_activity) {
        // save activity
        type = kind;
        this.key = key;
        value = val;
        boolValue = bval;
        intValue = ival;
        progressBar = pb;
        activity = main_activity;
    }

    //===============================================================
    // protected Boolean savePreference - executes in background thread
    //===============================================================
    protected Boolean savePreference(Void... files) {
        // commit writes synchronously, one reason this runs off the UI thread. addAccount and
        // refreshMenu are also called here, on the worker thread. For the accounts key, value is
        // replaced by the merged list, and a default id starting with "ID:" + value + ";" is
        // cleared in the same commit.
        try {
            // string or bool
            switch (type) {
                case STRING:
                    // get shared preferences
                    SharedPreferences prefs = activity.getSharedPrefs();
                    // get editor
                    SharedPreferences.Editor editor = prefs.edit();
                    // special handling for id
                    if (MainActivity.getDefaultIdKey().equalsIgnoreCase(key)) {
                        // A value with no ';' gives one item, so account handling is skipped and
                        // the value is stored as given.
                        String[] items = value.split(";");
                        // some id is provided for each cloud account
                        // chose default and add to list
                        if (items != null && items.length > 1) {
                            // this is the id token
                            String token = MainActivity.getIdToken(value);
                            String users = prefs.getString(MainActivity.getAccountsKey(), "");
                            // found and the Dropbox check together decide whether addAccount runs.
                            // Dropbox values are never added. In every case the raw value is still
                            // stored under key below.
                            boolean found = false;
                            // examine
                            if (users != null && !users.isEmpty()) {
                                // split drops the trailing empty piece, so "a,b," gives two ids.
                                String[] ids = users.split(",");
                                if (ids != null && ids.length > 0) {
                                    // look for existing
                                    for (int i = 0; i < ids.length; i++) {
                                        // Tokens match ignoring case.
                                        if (ids[i].equalsIgnoreCase(token)) {
                                            // exists
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // check if dropbox
                            boolean dropbox = MainActivity.isDropboxId(value) || MainActivity.isDropboxToken(value);
                            // check result
                            if (found == false && dropbox == false) {
                                // this will set the value if the account does not already exist
                                activity.addAccount(value);
                                // indicate need update to dropdown
                                changed = true;
                            }
                        }
                    } else {
                        // clear mru if not dropbox account
                        if (key.equalsIgnoreCase(MainActivity.getAccountsKey())) {
                            // get current accounts
                            String users = prefs.getString(MainActivity.getAccountsKey(), "");
                            // append if needed
                            if (users.isEmpty()) {
                                // The first entry gets a trailing comma, so "x" is stored as "x,".
                                users = String.format("%s%s", value, ",");
                            } else {
                                // Existing entries are compared ignoring case. A new one is
                                // appended with its comma, so "x," plus "y" gives "x,y,".
                                boolean found = false;
                                // split
                                String[] ids = users.split(",");
                                // scan
                                if (ids != null && ids.length > 0) {
                                    // look for existing
                                    for (String id : ids) {
                                        if (id.equalsIgnoreCase(value)) {
                                            // indicate found
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                // append entry
                                if (!found) {
                                    users += String.format("%s%s", value, ",");
                                }
                            }
                            // get current default
                            String default_id = prefs.getString(MainActivity.getDefaultIdKey(), "");
                            // check if same as this is to be deleted
                            if (default_id.startsWith(String.format("%s%s%s", "ID:", value, ";"))) {
                                // clear default
                                editor.putString(MainActivity.getDefaultIdKey(), "");
                            }
                            // update editor
                            value = users;
                            // refresh menu
                            activity.refreshMenu();
                            // indicate need update to dropdown
                            changed = true;
                        }
                    }

                    // update shared preference
                    editor.putString(key, value);

                    // save result
                    editor.commit();
                    break;

                // putBoolean unboxes boolValue. A null boolValue throws and ends in the catch.
                case BOOL:
                    // get editor
                    SharedPreferences.Editor bool_editor = activity.getSharedPrefs().edit();

                    // update shared preference
                    bool_editor.putBoolean(key, boolValue);

                    // save result
                    bool_editor.commit();
                    break;

                case INT:
                    // get editor
                    SharedPreferences.Editor int_editor = activity.getSharedPrefs().edit();

                    // update shared preference
                    int_editor.putInt(key, intValue);

                    // save result
                    int_editor.commit();
                    break;
            }

            // success
            return true;
        } catch (Exception ex) {
            // Some exceptions have a null message, and then onResult shows nothing.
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
        // Only the string branches set changed, so bool and int writes never refresh the quick
        // menu.
        if (progressBar != null) {
            // reset and hide progress bar
            progressBar.setProgress(0);
            // now hide the progress bar
            progressBar.setVisibility(View.GONE);
        }

        // check result
        if (result == true) {
            // refresh menu is it has changed
            if (changed && activity.quickMenu != null) {
                // caller use to refresh quick menu
                activity.quickMenu.refresh();
            }
        } else {
            if (error != null) {
                activity.showMessage(error);
            }
        }
    }
}
