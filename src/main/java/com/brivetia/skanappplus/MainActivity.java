package com.brivetia.skanappplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

/**
 * The launcher activity: holds the camera preview and starts the program's parts.
 */
public class MainActivity extends Activity {

  private static final String TAG = "MainActivity";
  private static final String PREFS_NAME = "SkanAppPlus";

  public static MainActivity instance = null;

  public static String versionInfo = "";
  public static String deviceId = "";
  public static boolean verboseLogging = false;
  public static boolean allowMobileData = false;
  // Last mounted volume; starts empty so that an unmount before any mount finds nothing to clear.
  public static String mountedVolume = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    instance = this;
    try {
      versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception ex) {
      versionInfo = "";
    }
    deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    setContentView(R.layout.activity_main);
  }

  /** Absolute path of the app folder "SkanAppPlus/<X>" on the external storage, made when missing. */
  public static String getFolderPath(String folder) {

    File dir = new File(Environment.getExternalStorageDirectory(), folder);
    dir.mkdirs();
    return dir.getAbsolutePath();
  }

  /** The text of the string resource with this name; the name itself when there is none. */
  public static String getLocalizedString(String name) {

    int id = instance.getResources().getIdentifier(name, "string", instance.getPackageName());
    return id == 0 ? name : instance.getString(id);
  }

  public static String getFileNameFromPath(String path) {

    return new File(path).getName();
  }

  public SharedPreferences getSharedPrefs() {

    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  public void showMessage(final String message) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  public void showError(String message) {

    showMessage(message);
  }
}
