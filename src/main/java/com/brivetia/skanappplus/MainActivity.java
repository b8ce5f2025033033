package com.brivetia.skanappplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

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

  // The app's folders, as getFolderPath gives them (no trailing separator). CloudTransfer falls
  // back on them when it is restarted without an intent.
  public static String cloudDir;
  public static String pdfDir;
  public static String errLogDir;
  public static String failedDir;
  public static String tempDir;
  public static String storageDir;
  public static String contentDir;
  public static String configDir;
  public static String pendingRawDir;
  public static String externalStoragePath;

  static {
    setFolderPaths();
  }
  // SD card id reported when no removable volume is found.
  public static String defaultSdCardId = "";

  // Busy bits of the work in progress: 1 smartphone, 2 email, 4 computer, 8 GDrive, 0x100 SD
  // card (the destinations' upload badges), 16 OCR, 32 a raw picture being made into a page,
  // 64 a closed group being dispatched, 128 a capture running.
  public static volatile int destinationFlags = 0;
  private static final int UPLOAD_MASK = 1 | 2 | 4 | 8 | 0x100;
  // True while any destination upload runs; kept by setBusy.
  public static volatile boolean cloudUploadOn = false;
  // Raw files waiting to be made into pages, as the engine last counted them.
  public static volatile int pendingFileCount = 0;
  // Cloud files queued while a host view is attached.
  public static final List<String> pendingCloudFiles = Collections.synchronizedList(new ArrayList<String>());
  // OCR languages known to the app: title is the OCR code, address the name kept in the settings.
  public static List<DeviceInfo> deviceList = new CopyOnWriteArrayList<DeviceInfo>();
  // Newest raw picture spec version this app reads.
  public static int maxSpecVersion = 2;
  // Seconds one page's OCR may take; below 10 no OCR runs.
  public static int ocrTimeoutSeconds = 120;
  public static volatile boolean ocrPaused = false;
  public static volatile boolean pdfPaused = false;
  // The Computer destination is on; the engine starts its network only then.
  public static boolean computerEnabled = false;
  // Group id of the pages being captured now; pages are saved as "<name>.jpg.<id>".
  private static int currentGroupId = 1;
  public static final WorkMonitor workMonitor = new WorkMonitor();

  // App flags: bit 0 speaker on, 4 e-mail sending and the close button, 16 mic recording.
  public static int flags = 4 | 16;
  // bit 0: sound on.
  public static int soundFlags = 1;
  public static boolean remoteMode = false;
  public static boolean headsetMode = false;
  public static boolean bluetoothConnected = false;
  public static boolean wireConnected = false;
  public static boolean arButtonVisible = true;
  public static boolean micLockAllowed = true;
  public static boolean micToggleMode = false;
  public static boolean autoModesLocked = false;
  public static boolean autoCropPreferred = true;
  public static boolean advancedModeEnabled = true;
  public static boolean skipAutoPerspective = false;
  public static boolean isBatchMode = false;
  public static int batchPageCount = 0;
  public static int timerSeconds = 5;
  public static ColorModeType colorMode = ColorModeType.Color;
  public static boolean showDockDivider = true;
  public static String titleMarker = "*";
  public static String titleMarkerAlt = "~";
  public static int textSize = 16;
  public static int textColor = Color.BLACK;
  public static int penColor = Color.RED;
  public static PenWidthType penWidthType = PenWidthType.MID;
  public static boolean previewActive = false;
  public static boolean levelEnabled = true;
  public static boolean settingsOpen = false;
  public static boolean menuOpen = false;
  public static boolean dialogOpen = false;
  public static boolean pickerOpen = false;
  public static boolean popupOpen = false;

  // Camera preferences.
  public static boolean manualFocusMode = false;
  public static boolean continuousFocusEnabled = true;
  public static boolean mirrorPreview = false;
  public static boolean debugPreview = false;
  public static boolean singleImageMode = false;
  public static boolean destinationsVisible = true;
  private static boolean previewStarted = false;

  // Licence state: unpaid and no trial until billing reports otherwise.
  public static boolean adsRemoved = false;
  public static boolean proUnlocked = false;
  public static boolean premiumUnlocked = false;
  public static boolean subscribed = false;
  public static boolean lifetimeLicense = false;
  // Trial end as a yyyyMMdd number, 0 when none was given; trialPeriod is its length in days.
  public static int trialEndDate = 0;
  public static int trialPeriod = 0;

  private static volatile boolean active = false;
  private static volatile boolean paused = false;

  // Value SubmitTask hands to the session's setPageIndex once the submit flash is drawn (read as
  // CameraPreview.setPageIndex reads it: bit 1 centre focus, bit 2 capture); 0 asks for nothing.
  public static int pageIndex = 0;
  // After a successful submit, make the camera ready for the next document (continueAfterSubmit).
  public boolean autoContinueAfterSubmit = true;
  // The accounts dropdown; refreshed after the stored accounts change.
  public QuickMenu quickMenu = null;
  // The camera view in camera_preview; null until it is made.
  public CameraPreview previewView = null;
  // Milliseconds between the tasks' checks for a view or a service that is not ready yet.
  public static int retryDelay = 200;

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
    setFolderPaths();
    loadSettings();
    setContentView(R.layout.activity_main);
    quickMenu = new QuickMenu(this);
  }

  /** Sets the folder statics from the external storage in use now. */
  private static void setFolderPaths() {

    externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    cloudDir = getFolderPath("SkanAppPlus/Cloud");
    pdfDir = getFolderPath("SkanAppPlus/PDF");
    errLogDir = getFolderPath("SkanAppPlus/ErrLog");
    failedDir = getFolderPath("SkanAppPlus/Failed");
    tempDir = getFolderPath("SkanAppPlus/Temp");
    storageDir = getFolderPath("SkanAppPlus/Storage");
    contentDir = getFolderPath("SkanAppPlus/Content");
    configDir = getFolderPath("SkanAppPlus/Config");
    pendingRawDir = getFolderPath("SkanAppPlus/PendingRaw");
  }

  @Override
  protected void onResume() {

    super.onResume();
    active = true;
    paused = false;
  }

  @Override
  protected void onPause() {

    active = false;
    paused = true;
    super.onPause();
  }

  /** Reads the settings the user keeps (written through getSharedPrefs) into the statics. */
  private void loadSettings() {

    SharedPreferences prefs = getSharedPrefs();
    timerSeconds = prefs.getInt("TimerSeconds", timerSeconds);
    arButtonVisible = prefs.getBoolean("ShowARButtonStatus", arButtonVisible);
    micLockAllowed = prefs.getBoolean("ShowTimerButtonStatus", micLockAllowed);
    autoContinueAfterSubmit = prefs.getBoolean("AutoContinueAfterSubmit", autoContinueAfterSubmit);
    trialEndDate = prefs.getInt("SubscrptionXTrialEndYyyyDdMm", trialEndDate);
  }

  /** Told by CloudTransfer each time its engine finishes a piece of work. */
  public static class WorkMonitor {

    public void notifyWorkFinished() {

      MainActivity activity = instance;
      if (activity != null)
        activity.updateControls();
    }
  }

  /** Redraws the activity's views, which read the static state, on the UI thread. */
  public void updateControls() {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View root = findViewById(R.id.camera_preview);
        if (root != null)
          invalidateTree(root);
      }
    });
  }

  /** The camera preview in view's tree, or null when there is none. */
  private static CameraPreview findCameraPreview(View view) {

    if (view instanceof CameraPreview)
      return (CameraPreview) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        CameraPreview preview = findCameraPreview(group.getChildAt(i));
        if (preview != null)
          return preview;
      }
    }
    return null;
  }

  /** After a successful submit (SubmitTask, UI thread): back to the default capture state for the next document. */
  public void continueAfterSubmit() {

    CameraPreview preview = findCameraPreview(findViewById(R.id.camera_preview));
    if (preview != null)
      preview.resetCapture();
    else
      Log.w(TAG, "continueAfterSubmit: no camera preview");
  }

  /** The session could not submit now (SubmitTask, UI thread): arm auto submit so it runs once the session is ready. */
  public void onSubmitUnavailable() {

    CameraPreview preview = findCameraPreview(findViewById(R.id.camera_preview));
    if (preview != null)
      preview.prepareSubmit();
    else
      Log.w(TAG, "onSubmitUnavailable: no camera preview");
  }

  private static void invalidateTree(View view) {

    view.invalidate();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
        invalidateTree(group.getChildAt(i));
    }
  }

  /** Sets (on) or clears the busy bits of mask and redraws the controls that show them. */
  public static void setBusy(int mask, boolean on) {

    synchronized (MainActivity.class) {
      if (on)
        destinationFlags |= mask;
      else
        destinationFlags &= ~mask;
      cloudUploadOn = (destinationFlags & UPLOAD_MASK) != 0;
    }
    MainActivity activity = instance;
    if (activity != null)
      activity.updateControls();
  }

  /** True when any busy bit of mask is set. */
  public static boolean isBusy(int mask) {

    return (destinationFlags & mask) != 0;
  }

  /** A raw picture is being made into a page. */
  public static boolean isProcessing() {

    return isBusy(32);
  }

  public static boolean isCaptureRunning() {

    return isBusy(128);
  }

  public static void stopCapture() {

    setBusy(128, false);
  }

  // ---- Files, SD card tree and e-mail (helper FILES) ----
  // Set before an e-mail chooser starts (request 7892); onActivityResult clears it when it returns.
  public static boolean externalActivityStarted = false;

  /** The results of the e-mail chooser (7892) and of the SD card tree picker (7895). */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 7892) {
      externalActivityStarted = false;
    } else if (requestCode == 7895 && resultCode == RESULT_OK && data != null && data.getData() != null) {
      Uri treeUri = data.getData();
      try {
        getContentResolver().takePersistableUriPermission(treeUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } catch (SecurityException ex) {
        Log.e(TAG, String.format("onActivityResult 7895. Ex:%s", ex.getMessage()));
      }
      // The SD card destination writes into the tree its Account names.
      CloudParcel parcel = getCloudParcel(DestinationType.SDCard);
      if (parcel != null) {
        parcel.setField(FieldType.Account, treeUri.toString());
        saveCloudParcel(parcel);
      }
    }
  }

  /** Keeps the read grant of a picked document, so that it stays readable while it is copied. */
  public static void prepareSourceUri(Context context, Uri uri) {

    try {
      context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException ex) {
      Log.i(TAG, String.format("prepareSourceUri %s: no persistable grant", uri));
    }
  }

  /** A message shown below the toolbar, whose height is given. */
  public void showMessage(final String message, final int toolbarHeight) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, toolbarHeight);
        toast.show();
      }
    });
  }

  // Extra bits (64, 128, 256) of the bug report's diagnostic code (EmailReportAsync); the first commit names no setter.
  public static boolean reportFlagBit6 = false;
  public static boolean reportFlagBit7 = false;
  public static boolean reportFlagBit8 = false;
  // Text after the build id on the bug report's version line, e.g. a build flavour.
  public static String versionSuffix = "";

  /** The release name of an Android SDK level, as the bug report shows it; "" when unknown. */
  public static String getAndroidVersionName(int sdk) {

    switch (sdk) {
      case 21:
      case 22:
        return "Lollipop";
      case 23:
        return "Marshmallow";
      case 24:
      case 25:
        return "Nougat";
      case 26:
      case 27:
        return "Oreo";
      case 28:
        return "Pie";
      case 29:
        return "Q";
      case 30:
        return "R";
      case 31:
      case 32:
        return "S";
      case 33:
        return "Tiramisu";
      case 34:
        return "UpsideDownCake";
      case 35:
        return "VanillaIceCream";
      case 36:
        return "Baklava";
      default:
        return "";
    }
  }

  /** The bug report's code: the option bits and the five diagnostic codes in hexadecimal, joined by '-'. */
  public static String buildDiagnosticCode(int options, int code1, int code2, int code3, int code4, int code5) {

    return String.format(Locale.US, "%X-%X-%X-%X-%X-%X", options, code1, code2, code3, code4, code5);
  }

  // Failed transfers: the parcel copies in the Failed folder, as CloudTransfer reports them (COMMAND 64, FAILED_PATH).
  public static final List<File> failedFiles = Collections.synchronizedList(new ArrayList<File>());
  // The page in view, redrawn after failed files were retried; null while none is set.
  public PageViewCallbacks contentPage = null;

  /** Records a failed transfer (the FAILED_PATH of CloudTransfer's COMMAND 64) and raises warning flag 1. */
  public static void addFailedFile(String failedPath) {

    if (failedPath == null || failedPath.isEmpty())
      return;
    File file = new File(failedPath);
    synchronized (failedFiles) {
      if (!failedFiles.contains(file))
        failedFiles.add(file);
    }
    PreviewOverlay.setWarningFlag(1);
  }

  /** Forgets a failed transfer once it went out again. */
  public void removeFailedFile(String path) {

    failedFiles.remove(new File(path));
  }

  /** The work copy of a failed parcel: the file of its name in the Cloud folder, which the engine watches. */
  public String getCachePath(String path) {

    return cloudDir + File.separator + new File(path).getName();
  }

  /** A parcel file as the engine wrote it; null when it is missing or cannot be read. */
  public CloudParcel loadCloudParcel(File file) {

    if (!file.exists())
      return null;
    ObjectInputStream input = null;
    try {
      input = new ObjectInputStream(new FileInputStream(file));
      return (CloudParcel) input.readObject();
    } catch (Exception ex) {
      Log.e(TAG, String.format("loadCloudParcel %s. Ex:%s", file, ex.getMessage()));
      return null;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /** Hands an e-mail parcel to the engine's e-mail worker: written anew at path in the Cloud folder, whose watch queues it. */
  public void sendEmail(CloudParcel parcel, String path) throws IOException {

    writeParcel(parcel, path);
  }

  /** Writes a parcel as a new file at path (a new file, so that a watch of its folder sees it made). */
  private static void writeParcel(CloudParcel parcel, String path) throws IOException {

    File file = new File(path);
    file.delete();
    ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
    try {
      output.writeObject(parcel);
    } finally {
      output.close();
    }
  }

  /**
   * Hands a failed parcel back to the engine through its work copy in the Cloud folder (an e-mail parcel that
   * sendEmail wrote there already is left as it is), with EmailTo set to recipient when one is given. The
   * failed copy and its ".err" note are removed then. False when the failed copy cannot be read or written back.
   */
  public boolean retryFailedFile(String recipient, String path) {

    CloudParcel parcel = loadCloudParcel(new File(path));
    if (parcel == null)
      return false;
    String cachePath = getCachePath(path);
    if (parcel.getType() != DestinationType.Email || !new File(cachePath).exists()) {
      if (parcel.getType() == DestinationType.Email && recipient != null && !recipient.isEmpty())
        parcel.setField(FieldType.EmailTo, recipient);
      try {
        writeParcel(parcel, cachePath);
      } catch (IOException ex) {
        Log.e(TAG, String.format("retryFailedFile %s. Ex:%s", path, ex.getMessage()));
        return false;
      }
    }
    new File(path).delete();
    new File(path + ".err").delete();
    return true;
  }

  /** Sends a failed e-mail parcel again, to recipient when one is given. */
  public void retryFailedEmail(CloudParcel parcel, String path, String recipient) {

    if (recipient != null && !recipient.isEmpty())
      parcel.setField(FieldType.EmailTo, recipient);
    new RetryFailedEmailTask(parcel, recipient, path, null, this).execute();
  }

  // The name typed in the rename dialog (startRename), without extension; renameSelected and renameAll give it.
  public volatile String renameText = "";

  /** The checked, readable files of the list are to be renamed (RenameFilesPrepareTask, UI thread): asks for the new name. */
  public void startRename(final FileListAdapter files, final ArrayList<FileNode> readableFiles) {

    final EditText input = new EditText(this);
    input.setSingleLine(true);
    String label = readableFiles.get(0).getLabel();
    input.setText(label.lastIndexOf('.') > 0 ? label.substring(0, label.lastIndexOf('.')) : label);
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(getLocalizedString("rename_files"))
        .setView(input)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface shown) {
        // RenameFilesTask closes the dialog only when the rename worked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            renameText = input.getText().toString().trim();
            // One file takes the name itself; several take it with a running number.
            new RenameFilesTask(dialog, readableFiles.size() == 1, files, readableFiles, null, MainActivity.this).execute();
          }
        });
      }
    });
    dialog.show();
  }

  /** The one picked file takes the typed name, its extension kept (worker thread); false, with the reason in error, when it could not. */
  public boolean renameSelected(FileListAdapter files, ArrayList<FileNode> selectedFiles, StringBuilder error) {

    FileNode node = selectedFiles.get(0);
    boolean renamed = renameNode(node, renameText + getExtension(node.getLabel()), error);
    refreshList(files);
    return renamed;
  }

  /** Every picked file takes the typed name with a running number, "Name (1).pdf", "Name (2).jpg" (worker thread). */
  public boolean renameAll(FileListAdapter files, ArrayList<FileNode> selectedFiles, StringBuilder error) {

    boolean renamed = true;
    for (int i = 0; i < selectedFiles.size(); i++) {
      FileNode node = selectedFiles.get(i);
      renamed &= renameNode(node, String.format(Locale.US, "%s (%d)%s", renameText, i + 1, getExtension(node.getLabel())), error);
    }
    refreshList(files);
    return renamed;
  }

  private static String getExtension(String name) {

    return name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
  }

  /** Renames a file of the list (a document of the SD card tree through its provider) and its thumbnail; no name or a name in use fails. */
  private boolean renameNode(FileNode node, String label, StringBuilder error) {

    String path = node.getPath();
    try {
      if (renameText.isEmpty())
        throw new IOException(getLocalizedString("rename_error"));
      if (path.startsWith("content:")) {
        Uri renamed = DocumentsContract.renameDocument(getContentResolver(), Uri.parse(path), label);
        if (renamed == null)
          throw new IOException(getLocalizedString("rename_error"));
        return node.moveTempFiles(renamed.toString(), label, error);
      }
      if (new File(new File(path).getParent(), label).exists())
        throw new IOException(String.format("%s (%s)", getLocalizedString("rename_error"), label));
    } catch (Exception ex) {
      error.append(ex.getMessage());
      return false;
    }
    return node.renameTo(label, error) && new File(node.getPath()).exists();
  }

  /** Redraws the file list after its nodes changed; any thread. */
  private void refreshList(final FileListAdapter files) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        files.notifyDataSetChanged();
      }
    });
  }

  /** A page copied into the open group (CopyFilesTask, worker thread): the preview shows it as page index. */
  public void addPreviewFile(String path, int index) {

    openFile(path, index);
  }

  /** The preview shows the page file at path, from its thumbnail, as page index of the open group; any thread. */
  public void openFile(final String path, final int index) {

    final String thumbPath = String.format("%s%s%s%s%s%s", getFolderPath("SkanAppPlus/Temp"), File.separator, ".thumbnails", File.separator, getFileNameFromPath(path), ".thumb");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (previewView != null)
          previewView.setOverlayItem(index, AppLog.getPendingCaptureCount(), getFileNameFromPath(path), BitmapFactory.decodeFile(thumbPath));
      }
    });
  }

  /** How often the rearrange tip was shown (RearrangeTask stores it under "ShownRVACount"). */
  public int getShownRvaCount() {

    return getSharedPrefs().getInt("ShownRVACount", 0);
  }

  /** The open group now holds count pages (CopyFilesTask, worker thread): the preview's page counter shows it. */
  public void updatePreviewCount(final int count) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (previewView != null)
          previewView.setPendingCaptureCount(count);
      }
    });
  }

  /** The transfer service outlives a crash while it still has work. */
  public boolean isCloudTransferPersistent() {

    return destinationFlags != 0;
  }

  /** True when any bit of mask is set in the app flags. */
  public static boolean isFeatureEnabled(int mask) {

    return (flags & mask) != 0;
  }

  public static boolean isPdfPaused() {

    return pdfPaused;
  }

  /** The activity is in the foreground (between onResume and onPause). */
  public static boolean isActive() {

    return active;
  }

  /** The activity has been paused and not resumed since. */
  public static boolean isPaused() {

    return paused;
  }

  public static boolean isPreviewStarted() {

    return previewStarted;
  }

  /** Marks the first preview start of the process. */
  public static void setPreviewStarted() {

    previewStarted = true;
  }

  public static int getCurrentGroupId() {

    return currentGroupId;
  }

  public static boolean isBlackWhiteMode() {

    return colorMode == ColorModeType.BW;
  }

  public static boolean isAdvancedModeEnabled() {

    return advancedModeEnabled;
  }

  /** Auto crop works on camera preview frames, so it needs a camera. */
  public static boolean isAutoCropSupported() {

    return Camera.getNumberOfCameras() > 0;
  }

  /** The on/off setting stored under key; off when unset or before the activity exists. */
  public static boolean isOptionEnabled(String key) {

    MainActivity activity = instance;
    return activity != null && activity.getSharedPrefs().getBoolean(key, false);
  }

  /** Computer destination paid for: a subscription, a lifetime licence or a trial not yet over. */
  public static boolean isComputerSubscribed() {

    if (subscribed || lifetimeLicense)
      return true;
    int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    return today < trialEndDate;
  }

  /** date moved by days days. */
  public static Date offsetDate(Date date, int days) {

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.DAY_OF_MONTH, days);
    return calendar.getTime();
  }

  /** Part index of a comma-separated value ("host,share,folder"); empty when missing. */
  public static String getAccountPart(String value, int index) {

    if (value == null || value.isEmpty())
      return "";
    String[] parts = value.split(",");
    return index >= 0 && index < parts.length ? parts[index] : "";
  }

  /**
   * The stored settings of a destination ("<Config>/<type>.cfg", the parcel AppLog reads too);
   * null when none is stored or it cannot be read.
   */
  public static CloudParcel getCloudParcel(DestinationType type) {

    if (type == null || type == DestinationType.None)
      return null;
    File file = new File(configDir, type.name() + ".cfg");
    if (!file.exists())
      return null;
    ObjectInputStream input = null;
    try {
      input = new ObjectInputStream(new FileInputStream(file));
      return (CloudParcel) input.readObject();
    } catch (Exception ex) {
      Log.e(TAG, String.format("getCloudParcel %s. Ex:%s", type, ex.getMessage()));
      return null;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /** Stores the settings of a destination where getCloudParcel reads them. */
  public void saveCloudParcel(CloudParcel parcel) {

    ObjectOutputStream output = null;
    try {
      output = new ObjectOutputStream(new FileOutputStream(new File(configDir, parcel.getType().name() + ".cfg")));
      output.writeObject(parcel);
    } catch (IOException ex) {
      showError(ex.getMessage());
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /** Stored key of the passkey for a computer account. */
  public static String getAccountKey(String host, String share) {

    return String.format("Account_%s_%s", host, share);
  }

  /** Stored key of the default cloud id ("ID:<token>;..."). */
  public static String getDefaultIdKey() {

    return "DefaultCloudId";
  }

  /** Stored key of the cloud accounts, each token followed by a comma ("a,b,"). */
  public static String getAccountsKey() {

    return "CloudAccounts";
  }

  /** The token of an id value "ID:<token>;...": its first item without the "ID:" prefix. */
  public static String getIdToken(String value) {

    String token = value.split(";")[0];
    return token.startsWith("ID:") ? token.substring(3) : token;
  }

  /** The id value names a Dropbox account: Dropbox account ids start with "dbid:". */
  public static boolean isDropboxId(String value) {

    return getIdToken(value).toLowerCase(Locale.US).startsWith("dbid:");
  }

  /** The id value carries a Dropbox access token: a later item starting with "sl.". */
  public static boolean isDropboxToken(String value) {

    String[] items = value.split(";");
    for (int i = 1; i < items.length; i++) {
      if (items[i].startsWith("sl."))
        return true;
    }
    return false;
  }

  public static String accessTokenKey(String user, String from) {

    return String.format("AccessToken_%s_%s", user, from);
  }

  public static String refreshTokenKey(String user, String from) {

    return String.format("RefreshToken_%s_%s", user, from);
  }

  /** OCR codes ("eng+deu") for a comma-separated list of language names; unknown names pass as they are. */
  public static String toOcrLanguages(String languages) {

    StringBuilder codes = new StringBuilder();
    if (languages == null)
      return "";
    for (String language : languages.split(",")) {
      String name = language.trim();
      if (name.isEmpty())
        continue;
      String code = name;
      for (DeviceInfo info : deviceList) {
        if (info.getAddress().equalsIgnoreCase(name)) {
          code = info.getTitle();
          break;
        }
      }
      if (codes.length() > 0)
        codes.append('+');
      codes.append(code);
    }
    return codes.toString();
  }

  /** The app's log file, in the ErrLog folder. */
  public static String getLogFilePath() {

    return getFolderPath("SkanAppPlus/ErrLog") + File.separator + "log.txt";
  }

  /** A new file in the Content folder: type 2 a video, otherwise a picture; suffix follows the extension. */
  public static File getOutputMediaFile(int type, String suffix) {

    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    String name = type == 2 ? "VID_" + timeStamp + ".mp4" : "IMG_" + timeStamp + ".jpg";
    File file = new File(getFolderPath("SkanAppPlus/Content"), name + suffix);
    for (int i = 1; file.exists(); i++)
      file = new File(getFolderPath("SkanAppPlus/Content"), name.replace(timeStamp, timeStamp + "_" + i) + suffix);
    return file;
  }

  /** MIME type from the extension of a file name or path. */
  public static String getMimeType(String name) {

    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    switch (extension) {
      case "jpg":
      case "jpeg":
        return "image/jpeg";
      case "png":
        return "image/png";
      case "pdf":
        return "application/pdf";
      case "txt":
        return "text/plain";
      case "3gp":
        return "audio/3gpp";
      case "m4a":
        return "audio/mp4";
      default:
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }
  }

  /** Label of the SD card in use: its volume id, or the default id when none is mounted. */
  public static String getSdCardLabel() {

    if (mountedVolume == null || mountedVolume.isEmpty())
      return defaultSdCardId;
    return new File(mountedVolume).getName();
  }

  /** Shows an OCR warning; statusFlag tells its kind (2: a page timed out). */
  public static void showOcrWarning(String message, int statusFlag) {

    MainActivity activity = instance;
    if (activity != null)
      activity.showMessage(message);
    else
      Log.w(TAG, String.format("OCR warning %d: %s", statusFlag, message));
  }

  /** Tells the user that the camera could not focus. */
  public static void onFocusFailed() {

    MainActivity activity = instance;
    if (activity != null)
      activity.showMessage(getLocalizedString("out_of_focus"));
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

  /** Adds the token of an id value to the stored accounts unless it is there (any case); any thread. */
  public void addAccount(String value) {

    String token = getIdToken(value);
    synchronized (MainActivity.class) {
      SharedPreferences prefs = getSharedPrefs();
      String users = prefs.getString(getAccountsKey(), "");
      for (String id : users.split(",")) {
        if (id.equalsIgnoreCase(token))
          return;
      }
      prefs.edit().putString(getAccountsKey(), users + token + ",").commit();
    }
  }

  /** Rebuilds the options menu after the accounts change; any thread. */
  public void refreshMenu() {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        invalidateOptionsMenu();
      }
    });
  }

  /** The accounts dropdown: one item per stored account token. */
  public static class QuickMenu extends ArrayAdapter<String> {

    private final MainActivity activity;

    public QuickMenu(MainActivity activity) {

      super(activity, android.R.layout.simple_spinner_item);
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.activity = activity;
      refresh();
    }

    /** Reloads the items from the stored accounts; UI thread. */
    public void refresh() {

      setNotifyOnChange(false);
      clear();
      for (String id : activity.getSharedPrefs().getString(getAccountsKey(), "").split(",")) {
        if (!id.isEmpty())
          add(id);
      }
      notifyDataSetChanged();
    }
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
