/*
 * Records the app's files folder, keeps a reference to the MainActivity once it is created, and
 * installs a process-wide handler for uncaught exceptions. On a crash after that activity exists,
 * the handler writes the stack trace to the app log file and stops the CloudTransfer service
 * unless the activity reports it as persistent. It then finishes the activity and exits the
 * process with status 1.
 */
package com.brivetia.skanappplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SkanAppPlus extends Application  implements Application.ActivityLifecycleCallbacks {

  private final String TAG = "SkanAppPlus";
  private MainActivity mainActivity = null;
  private boolean mainActivityReady = false;
  // The app's private folder, which other apps cannot read; set before any part of the app starts.
  static File privateDir = null;

  @Override
  public void onCreate() {

    super.onCreate();
    privateDir = getFilesDir();

    // Registering itself lets onActivityCreated capture the MainActivity instance that the crash
    // handler needs.
    this.registerActivityLifecycleCallbacks(this);

    // Applies to every thread that has no uncaught-exception handler of its own, the UI thread
    // included.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

      @Override
      public void uncaughtException(Thread t, Throwable e) {

        handleUncaughtException(t, e);
      }
    });
  }

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    if(activity instanceof MainActivity){

      mainActivity = (MainActivity)activity;
      mainActivityReady = true;
    }
  }

  public void onActivityDestroyed(Activity activity) {

  }

  public void onActivityPaused(Activity activity) {

  }

  public void onActivityResumed(Activity activity) {

  }

  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  public void onActivityStarted(Activity activity) {

  }

  public void onActivityStopped(Activity activity) {

  }


  /**
   * Before any MainActivity has been created, this only prints the trace and exits.
   */
  public void handleUncaughtException(Thread thread, Throwable e) {

    e.printStackTrace();

    if(!mainActivityReady)
      System.exit(1);



    try{

      final String TAG = "SkanAppPlus";

      Log.e(TAG, String.format("handleUncaughtException thread: %s", thread.getName()));
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      AppLog.writeLogFile(sw.toString(), true);

      // Any exception in this block, such as from stopping the service or finishing the activity,
      // is logged and the process still exits.
      if(!mainActivity.isCloudTransferPersistent()) {
        stopService(new Intent(this, CloudTransfer.class));
      }

      mainActivity.finish();
      System.exit(1);
    }
    catch (Exception ex){
      Log.e(TAG, ex.getMessage());
      System.exit(1);
    }
  }
}
