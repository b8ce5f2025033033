package com.brivetia.skanappplus;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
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
import java.util.UUID;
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
    createPreview();
    startTransfer();
    registerReceivers();
    new SaveStateTask2(false, null, this).execute();
    boolean storageGranted = Build.VERSION.SDK_INT < 23
        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    new DoMainUiTask(storageGranted ? UITask.OnGotExternalStoragePem : UITask.DoPendingInits, null, this).execute();
    new EnsureDestinationTask(null, this).execute(new Void[0]);
  }

  // ---- Start: camera view, transfer service, receivers, capture and submit ----

  // The open camera (Robolectric's shadow camera on the host); null while none is open.
  public Camera camera = null;
  private int cameraId = 0;
  // The overlay drawn over previewView; CameraPreview drives it.
  private PreviewOverlay captureOverlay = null;
  // The thumbnail strip of the pages made for the open group.
  private ThumbnailAdapter thumbnailAdapter = null;
  // The bound transfer service with its engine; null until bound.
  public CloudTransfer transfer = null;
  private boolean transferBound = false;
  private NetworkReceiver networkReceiver = null;
  private MediaStateReceiver mediaStateReceiver = null;
  private MediaButtonReceiver mediaButtonReceiver = null;
  // Set by DoMainUiTask from the stored GDrive parcel.
  public String gDriveAccount = "";
  public static boolean firstRun = false;
  public static boolean pendingStartup = false;
  // Pages written into PendingRaw for the open group that the engine has not made yet.
  private int rawPageCount = 0;
  private boolean sessionPaused = false;

  /** Makes the camera view with its overlay and thumbnail strip in camera_preview. */
  private void createPreview() {

    FrameLayout frame = (FrameLayout) findViewById(R.id.camera_preview);
    previewView = new CameraPreview(this);
    frame.addView(previewView);
    captureOverlay = new PreviewOverlay(this);
    frame.addView(captureOverlay);
    RecyclerView strip = new RecyclerView(this);
    strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    int size = getResources().getDisplayMetrics().widthPixels / 6;
    thumbnailAdapter = new ThumbnailAdapter(this, new ArrayList<ScanItem>(), Color.YELLOW, size, size / 10,
        getFolderPath("SkanAppPlus/Temp") + File.separator + ".thumbnails");
    strip.setAdapter(thumbnailAdapter);
    frame.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM));
    previewView.setOverlay(captureOverlay, true);
    previewView.setCameraCallback(pageSession);
    previewView.restoreState(getSharedPrefs(), false);
  }

  /** Opens the back camera and hands it to the camera view. */
  private void openCamera() {

    if (camera != null)
      return;
    try {
      camera = Camera.open(cameraId);
      previewView.setCamera(camera, cameraId);
    } catch (RuntimeException ex) {
      camera = null;
      showError(ex.getMessage());
    }
  }

  private void releaseCamera() {

    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
      previewView.setCamera(null, cameraId);
    }
  }

  private final ServiceConnection transferConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // A binder of another kind (or none) leaves the activity without the service's engine.
      if (service instanceof CloudTransfer.LocalBinder) {
        transfer = ((CloudTransfer.LocalBinder) service).getService();
        transfer.setListener(pageListener);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      transfer = null;
    }
  };

  /** Starts the transfer service with the app's folders and binds to it. */
  private void startTransfer() {

    Intent intent = new Intent(this, CloudTransfer.class);
    intent.putExtra("SkanAppPlus/Cloud", cloudDir);
    intent.putExtra("SkanAppPlus/PDF", pdfDir);
    intent.putExtra("SkanAppPlus/ErrLog", errLogDir);
    intent.putExtra("SkanAppPlus/Failed", failedDir);
    intent.putExtra("SkanAppPlus/Temp", tempDir);
    intent.putExtra("SkanAppPlus/Storage", storageDir);
    intent.putExtra("SkanAppPlus/Content", contentDir);
    intent.putExtra("SkanAppPlus/Config", configDir);
    intent.putExtra("SkanAppPlus/PendingRaw", pendingRawDir);
    intent.putExtra("", externalStoragePath);
    startService(intent);
    transferBound = bindService(new Intent(this, CloudTransfer.class), transferConnection, BIND_AUTO_CREATE);
  }

  /** The service's commands, sent as local broadcasts "SkanApp.FILTER" while bound. */
  private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int command = intent.getIntExtra("COMMAND", 0);
      switch (command) {
        case 1:
          previewView.setSubmitCount(intent.getIntExtra("DATA", 0));
          break;
        case 2:
        case 16:
          updateControls();
          break;
        case 32:
          showMessage(getLocalizedString("low_memory"));
          break;
        case 64:
        case 1048576:
          showMessage(String.valueOf(intent.getExtras().get("DATA")));
          break;
        case 128:
          previewView.setDestinationValue(DestinationType.fromValue(intent.getIntExtra("DTYPE", 0)), intent.getIntExtra("DATA", 0));
          break;
        case 256:
          previewView.setMediaButtonState(MediaButtonType.fromValue(intent.getIntExtra("DATA", -1)), false);
          break;
        case 512:
          if (!Boolean.parseBoolean(intent.getStringExtra("RESULT")))
            showError(intent.getStringExtra("DATA"));
          break;
        case 524288:
          refreshThumbnails();
          break;
        default:
          updateControls();
          break;
      }
    }
  };

  /** Registers the command receiver and the system broadcast receivers. */
  private void registerReceivers() {

    LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("SkanApp.FILTER"));
    networkReceiver = new NetworkReceiver(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
        updateControls();
      }
    });
    IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    networkFilter.addAction(Intent.ACTION_SCREEN_ON);
    networkFilter.addAction(Intent.ACTION_SCREEN_OFF);
    registerSystemReceiver(networkReceiver, networkFilter);
    mediaStateReceiver = new MediaStateReceiver();
    mediaStateReceiver.setListener(new SelectionListener() {
      @Override
      public void onResult(String volume, String scheme, boolean mounted) {
        updateControls();
      }

      @Override
      public void setBusy(boolean connected) {
        bluetoothConnected = connected;
        updateControls();
      }
    });
    IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    mediaFilter.addDataScheme("file");
    registerSystemReceiver(mediaStateReceiver, mediaFilter);
    IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    registerSystemReceiver(mediaStateReceiver, bluetoothFilter);
    mediaButtonReceiver = new MediaButtonReceiver();
    IntentFilter buttonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
    buttonFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    registerSystemReceiver(mediaButtonReceiver, buttonFilter);
  }

  private void registerSystemReceiver(BroadcastReceiver receiver, IntentFilter filter) {

    if (Build.VERSION.SDK_INT >= 33)
      registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  private void unregisterReceivers() {

    LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
    unregisterReceiver(networkReceiver);
    unregisterReceiver(mediaStateReceiver);
    unregisterReceiver(mediaButtonReceiver);
  }

  /** Volume and headset keys are a remote shutter: they go to the media button receiver. */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
      if (event.getRepeatCount() == 0)
        mediaButtonReceiver.onKeyPress(this, keyCode, false);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** The engine reports each page it made (its path) and the captures still waiting. */
  private final ImageLoadListener pageListener = new ImageLoadListener() {
    @Override
    public void onLoadStart() {
      updateControls();
    }

    @Override
    public void onLoadProgress(int percent) {
      updateControls();
    }

    @Override
    public void onImageLoaded(int page1Id, int page2Id, String folderPath, Bitmap pageBitmap) {
      refreshThumbnails();
    }

    @Override
    public void onLoadError(final String pagePath, int left) {
      rawPageCount = Math.max(0, left);
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (new File(pagePath).exists())
            thumbnailAdapter.addItem(pagePath, thumbnailAdapter.getItemCount());
        }
      });
    }

    @Override
    public void onLoadCancelled() {
      refreshThumbnails();
    }

    @Override
    public void onLoadRetry(int pending) {
      updateControls();
    }
  };

  /** Reloads the thumbnail strip from the pages of the open group; any thread. */
  private void refreshThumbnails() {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        thumbnailAdapter.clear();
        for (int i = 0; i < AppLog.getPendingCaptureCount(); i++)
          thumbnailAdapter.addItem(AppLog.getPendingCapturePath(i), i);
        thumbnailAdapter.notifyDataSetChanged();
      }
    });
  }

  /** Pages of the open group: made by the engine plus pictures still waiting in PendingRaw. */
  public int getPageCount() {

    return AppLog.getPendingCaptureCount() + rawPageCount;
  }

  /** AR submit (SubmitCropTask, UI thread): with pages to submit, the submit region is armed or disarmed. */
  public void turnArSubmitOnOff(Rect rect, boolean enabled, PageViewCallbacks session) {

    if (enabled)
      previewView.prepareSubmit();
    else
      session.hideControls();
  }

  /** The jpeg of a capture: written into PendingRaw under the name that carries its page spec. */
  private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
      try {
        if (data == null || data.length == 0)
          throw new IOException(getLocalizedString("error_file_save"));
        File raw = new File(pendingCapture.getPath());
        FileOutputStream output = new FileOutputStream(raw);
        try {
          output.write(data);
        } finally {
          output.close();
        }
        rawPageCount++;
        captureOverlay.countCapture(false);
        if (transfer != null)
          transfer.setSetting(raw.getAbsolutePath(), false);
      } catch (IOException ex) {
        showError(ex.getMessage());
      } finally {
        stopCapture();
        if (camera != null)
          camera.startPreview();
        updateControls();
      }
    }
  };
  // The capture being taken: the raw file it goes to and the crop it was asked with.
  private PendingCapture pendingCapture = null;
  // The file group of the open group's pages.
  private UUID groupUuid = UUID.randomUUID();

  /**
   * A capture of the open group into PendingRaw. The raw file's name carries the page spec that
   * AppLog.makePictureFromSpec reads: 'Z'-separated, version 2, the crop measured on the view
   * (width x height) and, when the page was found, its corners as 'Y'-separated hex values.
   */
  private PendingCapture newCapture(Rect crop, PageModeType mode, int width, int height, boolean useCorners, float[] corners) {

    CloudParcel smartphone = getCloudParcel(DestinationType.Smartphone);
    boolean deskew = !useCorners && smartphone != null && Boolean.parseBoolean(smartphone.getField(FieldType.AutoDeskew));
    if (crop == null || crop.isEmpty())
      crop = new Rect(0, 0, width, height);
    PageSingleLeftRightBoth side = mode == PageModeType.Double ? PageSingleLeftRightBoth.Both
        : mode == PageModeType.Left ? PageSingleLeftRightBoth.Left
        : mode == PageModeType.Right ? PageSingleLeftRightBoth.Right : PageSingleLeftRightBoth.Single;
    StringBuilder points = new StringBuilder();
    if (useCorners) {
      for (float corner : corners)
        points.append(Integer.toHexString(Math.max(0, Math.round(corner)))).append('Y');
    }
    String spec = String.format(Locale.US, "%xZ2Z64Z%xZ%xZ%xZ%xZ%xZ%xZ%xZ%xZ%dZ0Z0Z%sZFZFZFZ%sZ%sZ0Z0Z0Z%s",
        getCurrentGroupId(), previewView.getDisplayCurrentRotationX(), width, height, previewView.getDisplayOrientation(),
        crop.left, crop.width(), crop.top, crop.height(), deskew ? 1 : 0, "SLRB".charAt(side.getValue()),
        useCorners ? "T" : "F", useCorners ? "T" : "F", points.toString());
    String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".raw" + spec;
    PendingCapture capture = new PendingCapture(groupUuid, new File(pendingRawDir, name).getAbsolutePath(),
        previewView.getDisplayOrientation(), crop.left, crop.width(), crop.top, crop.height(), false, false, false);
    capture.setPreviewSize(width, height);
    capture.setPageType(side);
    return capture;
  }

  /**
   * Closes the open group: writes "<group>.cg" into PendingRaw for the engine, which makes the
   * destinations' parcels (and the PDF) from the group's pages, then opens the next group.
   */
  private void closeGroup() {

    if (getPageCount() <= 0)
      return;
    StringBuilder targets = new StringBuilder();
    targets.append(Integer.toHexString(DestinationType.Timestamp.getValue())).append('Z')
        .append(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())).append('$');
    for (DestinationType type : new DestinationType[] { DestinationType.Smartphone, DestinationType.SDCard,
        DestinationType.Email, DestinationType.GDrive }) {
      CloudParcel parcel = getCloudParcel(type);
      if (parcel != null && Boolean.parseBoolean(parcel.getField(FieldType.Enabled)))
        targets.append(Integer.toHexString(type.getValue())).append("Z1$");
    }
    File group = new File(pendingRawDir, getCurrentGroupId() + ".cg");
    try {
      FileOutputStream output = new FileOutputStream(group);
      try {
        output.write(("#" + targets).getBytes("UTF-8"));
      } finally {
        output.close();
      }
    } catch (IOException ex) {
      showError(ex.getMessage());
      return;
    }
    currentGroupId++;
    groupUuid = UUID.randomUUID();
    getSharedPrefs().edit().putInt("GroupId", currentGroupId).apply();
    rawPageCount = 0;
    if (transfer != null)
      transfer.setSetting(group.getAbsolutePath(), false);
    refreshThumbnails();
  }

  /** The host of the camera view: takes the pictures the overlay asks for and submits the pages. */
  final PageViewCallbacks pageSession = new PageViewCallbacks() {
    @Override
    public void clearPages() {
      rawPageCount = 0;
      thumbnailAdapter.clear();
      previewView.setPendingCaptureCount(0);
    }

    @Override
    public void applyZoom(float scale, float focusX, float focusY) {
      updateControls();
    }

    @Override
    public void setPageIndex(int index) {
      closeGroup();
      previewView.setPageIndex(index);
    }

    @Override
    public void updatePageLayout(Rect displayRect, PageModeType pageMode, RectF cropRect, RectF sourceRect, int width,
        int height, boolean hasImage, boolean enabled, float[] cornerCoords, boolean showGrid, boolean snapToEdges,
        boolean animated) {
      if (camera == null || isCaptureRunning())
        return;
      pendingCapture = newCapture(displayRect, pageMode, width, height, hasImage && enabled && cornerCoords != null
          && cornerCoords.length >= 8, cornerCoords);
      setBusy(128, true);
      camera.takePicture(null, null, pictureCallback);
    }

    @Override
    public void showRegion(Rect region, boolean scale) {
      updateControls();
    }

    @Override
    public void showRegionAnimated(Rect region, boolean scale, boolean flip) {
      updateControls();
    }

    @Override
    public void showMessage(String message, int duration) {
      MainActivity.this.showMessage(message);
    }

    @Override
    public void setLocation(boolean isTop, double x, double y) {
      Log.i(TAG, String.format(Locale.US, "location %f,%f", x, y));
    }

    @Override
    public boolean canToggle(boolean direction) {
      return getPageCount() > 0;
    }

    @Override
    public void hideControls() {
      previewView.stopPreviewAll();
    }

    @Override
    public void scrollToRect(Rect region, boolean smooth) {
      new SubmitCropTask(region, smooth, this, null, MainActivity.this).execute();
    }

    @Override
    public void setScrolling(boolean scrolling) {
      updateControls();
    }

    @Override
    public boolean isRunning() {
      return camera != null && getPageCount() > 0;
    }

    @Override
    public void setVisible(boolean visible) {
      previewView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isLocked() {
      return isCaptureRunning();
    }

    @Override
    public void setLocked(boolean locked) {
      setBusy(128, locked);
    }

    @Override
    public void refresh() {
      captureOverlay.startUpload();
    }

    @Override
    public boolean isReady() {
      return camera != null;
    }

    @Override
    public void startScan() {
      openCamera();
    }

    @Override
    public boolean hasImage() {
      return getPageCount() > 0;
    }

    @Override
    public void recycle() {
      clearPages();
    }

    @Override
    public void pauseView() {
      sessionPaused = true;
    }

    @Override
    public boolean isPaused() {
      return sessionPaused || MainActivity.isPaused();
    }

    @Override
    public boolean canSave() {
      return getPageCount() > 0;
    }

    @Override
    public void rotateView() {
      previewView.requestLayout();
    }

    @Override
    public MainActivity getActivity() {
      return MainActivity.this;
    }
  };

  /** True when a start request waits: pictures or groups left in PendingRaw by an earlier run. */
  public boolean checkPendingStartup() {

    String[] left = new File(pendingRawDir).list();
    return left != null && left.length > 0;
  }

  public void handlePendingStartup() {

    pendingStartup = false;
    refreshThumbnails();
  }

  /** No group was ever opened: nothing stored yet. */
  public boolean isFirstRun() {

    return !getSharedPrefs().contains("GroupId");
  }

  public void handleFirstRun() {

    firstRun = false;
    getSharedPrefs().edit().putInt("GroupId", currentGroupId).apply();
  }

  /** Deletes a destination's stored settings (before its defaults are written). */
  public static void clearParcel(DestinationType type) {

    new File(configDir, type.name() + ".cfg").delete();
  }

  /** A destination can be used when it is on and has an account (the Computer one also needs its subscription). */
  public boolean isParcelUsable(CloudParcel parcel) {

    if (parcel == null || !Boolean.parseBoolean(parcel.getField(FieldType.Enabled))
        || parcel.getField(FieldType.Account).isEmpty())
      return false;
    return parcel.getType() != DestinationType.Computer || isComputerSubscribed();
  }

  /** Transfers waiting in the engine. */
  public int getStatusCode() {

    return AppLog.getPendingCloudCount();
  }

  /** Work deferred from onCreate: the group number and the pages left by an earlier run. */
  public void doPendingInits() {

    currentGroupId = getSharedPrefs().getInt("GroupId", currentGroupId);
    refreshThumbnails();
  }

  public void attachActivity(MainActivity activity) {

    instance = activity;
  }

  /** Makes the app folders on the external storage. */
  public void prepareStorage() {

    setFolderPaths();
  }

  public String getStoragePath() {

    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  public void applyStoragePath(String path) {

    externalStoragePath = path;
  }

  public void loadStorage() {

    currentGroupId = getSharedPrefs().getInt("GroupId", currentGroupId);
  }

  public void refreshFiles() {

    refreshThumbnails();
  }

  public void updateStorageViews() {

    updateControls();
  }

  /** Counts the pictures still waiting in PendingRaw as pages of the open group. */
  public void finishStorageSetup() {

    String[] raw = new File(pendingRawDir).list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.contains(".raw");
      }
    });
    rawPageCount = raw == null ? 0 : raw.length;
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
    openCamera();
  }

  @Override
  protected void onPause() {

    active = false;
    paused = true;
    SharedPreferences.Editor editor = getSharedPrefs().edit();
    previewView.saveState(editor, false);
    new SaveStateTask(editor, null, this).execute();
    releaseCamera();
    super.onPause();
  }

  @Override
  protected void onDestroy() {

    unregisterReceivers();
    if (transferBound)
      unbindService(transferConnection);
    transferBound = false;
    super.onDestroy();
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
