package com.brivetia.skanappplus;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.EditText;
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


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.h;
import com.android.billingclient.api.k;
import com.brivetia.skanappplus.billing.PurchaseInfo;
import com.brivetia.skanappplus.billing.Subscription;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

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
  // CameraPreview.addPendingFlag reads it: bit 1 centre focus, bit 2 capture); 0 asks for nothing. The
  // values 1 and 2 alone are the overlay's warning flags there, which do not submit.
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
    loadPreferences();
    setContentView(R.layout.activity_main);
    quickMenu = new QuickMenu(this);
    createPreview();
    startTransfer();
    registerReceivers();
    new SaveStateTask2(false, null, this).execute();
    boolean storageGranted = Build.VERSION.SDK_INT < 23
        || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    // The subscriptions are read first: DoMainUiTask keeps the Computer destination on only when it is paid for.
    new GetSubscriptions2SaveAsync(null, this).execute();
    new DoMainUiTask(storageGranted ? UITask.OnGotExternalStoragePem : UITask.DoPendingInits, null, this).execute();
    new EnsureDestinationTask(null, this).execute(new Void[0]);
    listenForDriveRequests();
  }

  // ---- Start: camera view, transfer service, receivers, capture and submit ----

  // The open camera (Robolectric's shadow camera on the host); null while none is open.
  public Camera camera = null;
  private int cameraId = 0;
  // The overlay drawn over previewView; CameraPreview drives it.
  private PreviewOverlay captureOverlay = null;
  // The thumbnail strip of the pages made for the open group, hidden while the page editor is open.
  private ThumbnailAdapter thumbnailAdapter = null;
  private RecyclerView thumbnailStrip = null;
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
    RecyclerView strip = thumbnailStrip = new RecyclerView(this);
    strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    // The strip's thumbnails are as high as the overlay's toolbar; it lies over the bottom bar, which keeps its taps,
    // left of the destination dock.
    int size = captureOverlay.getPreviewToolbarThumbnailWidth();
    thumbnailAdapter = new ThumbnailAdapter(this, new ArrayList<ScanItem>(), Color.YELLOW, size, size / 10,
        getFolderPath("SkanAppPlus/Temp") + File.separator + ".thumbnails");
    strip.setAdapter(thumbnailAdapter);
    thumbnailAdapter.setOnItemClickListener(thumbnailListener);
    FrameLayout.LayoutParams stripParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size, Gravity.BOTTOM);
    stripParams.bottomMargin = captureOverlay.getToolbarHeight();
    stripParams.rightMargin = captureOverlay.getDockWidth();
    frame.addView(strip, stripParams);
    previewView.setPreviewDestinationCallback(scanSession);
    previewView.setOverlay(captureOverlay, true);
    previewView.setCameraCallback(pageSession);
    captureOverlay.setButtonHandler(toolbarButtons);
    previewView.restoreState(getSharedPrefs(), false);
  }

  /** The overlay's toolbar buttons held down (rotate, page mode, speaker, help) and its help button. */
  final OverlayButtonHandler toolbarButtons = new OverlayButtonHandler() {
    @Override
    public void onRotate() {
      scanSession.isPageCaptured(90);
    }

    @Override
    public void onPageMode() {
      captureOverlay.advancePageMode();
    }

    // A tap switches the sound; holding the button changes nothing more.
    @Override
    public void onSpeaker() {
    }

    // The help legend is shown over the camera view; its close button or the help button hides it.
    @Override
    public void onHelp() {
      previewView.setOverlayHelpShown(true);
    }

    // Held, the help button e-mails a bug report: the camera's sizes and the log.
    @Override
    public void onBugReport() {
      CameraPreview camera = previewView;
      new EmailReportAsync(MainActivity.this, "", camera.getPreviewWidth(), camera.getPreviewHeight(), camera.getPictureWidth(),
          camera.getPictureHeight(), camera.getCanvasWidth(), camera.getCanvasHeight(), camera.getDisplayOrientation(),
          camera.getSupportedPrevieSizes(), camera.getSupportedPictureSizes(), 0, 0, 0, 0, 0, null).execute();
    }

    @Override
    public boolean showPage(int pageIndex, int width, int height) {
      return MainActivity.this.showPage(pageIndex, null, 0);
    }
  };

  // The page picked by a long press on the strip, to be moved; -1 while none is.
  private int movedPage = -1;

  /**
   * The thumbnail strip: a tap opens the page in the editor; a long press picks a page to move, the page tapped
   * next is where it goes.
   */
  final ThumbnailAdapter.OnItemClickListener thumbnailListener = new ThumbnailAdapter.OnItemClickListener() {
    @Override
    public void onItemClick(View view, int position) {
      if (movedPage < 0 && position >= 0) {
        previewView.updateDoHidePreview(false);
        thumbnailStrip.setVisibility(View.GONE);
        scanSession.checkBounds(position, 0, 0);
      }
      if (movedPage < 0 || position < 0 || position == movedPage)
        return;
      thumbnailAdapter.getItems().add(position, thumbnailAdapter.getItems().remove(movedPage));
      movedPage = -1;
      new ReorderFilesTask(thumbnailAdapter, null, MainActivity.this) {
        // The task empties the strip; it shows the group's pages again, also where the first page stays.
        @Override
        protected void onPostExecute(Boolean result) {
          super.onPostExecute(result);
          refreshThumbnails();
        }
      }.execute();
    }

    // The strip lists the open scan's page files, numbered in name order, for rearranging.
    @Override
    public void onItemLongClick(View view, int id, int position) {
      movedPage = position;
      thumbnailAdapter.clear();
      new RearrangeTask(contentDir, tempDir, thumbnailAdapter, 100, 3, null, MainActivity.this).execute();
    }
  };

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
        hostConnection = ((CloudTransfer.LocalBinder) service).getService();
        hostConnection.setListener(pageListener);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      hostConnection = null;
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
          addFailedFile(intent.getStringExtra("FAILED_PATH"));
          showMessage(String.valueOf(intent.getExtras().get("DATA")));
          break;
        case 1048576:
          showWifiReport(intent.getStringExtra("DATA"));
          break;
        case 4194304:
          // The link to a computer changed: "<connected>,<host>,<message>,<count>,"
          String[] link = intent.getStringExtra("DATA").split(",");
          new HostConnectionTask(Boolean.parseBoolean(link[0]), link[1], link[2], null, MainActivity.this).execute();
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

    if (isShutterKey(keyCode)) {
      if (event.getRepeatCount() == 0)
        mediaButtonReceiver.onKeyPress(this, keyCode, false);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /** A shutter key let go: the receiver counts its next press. */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    if (isShutterKey(keyCode)) {
      mediaButtonReceiver.resetPresses();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  private static boolean isShutterKey(int keyCode) {

    return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
  }

  /** The engine reports each picture it made into the group's pages (onPageMade, with the page's path). */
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
    public void onPageMade(final String pagePath, int left) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // a picture of PendingRaw is now the group's page: it counts among the pages made, no longer as raw
          rawPageCount = Math.max(0, rawPageCount - 1);
        }
      });
      // Rebuilt from the group's files: an append could double a page a refresh had shown already.
      refreshThumbnails();
    }

    @Override
    public void onLoadCancelled() {
      refreshThumbnails();
    }

    @Override
    public void onPendingCaptureCount(int pending) {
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
      boolean page = false;
      try {
        if (data == null || data.length == 0)
          throw new IOException(getLocalizedString("error_file_save"));
        File raw = new File(pendingCapture.getPath());
        if (stampCapture) {
          // The picture add image asked for: made into the stamp with the capture's page spec, not a page.
          stampCapture = false;
          new SignatureTask(data, raw.getName().substring(raw.getName().indexOf(".raw") + 4), configDir, true, true,
              ColorModeType.Color, null, MainActivity.this).execute();
          return;
        }
        FileOutputStream output = new FileOutputStream(raw);
        try {
          output.write(data);
        } finally {
          output.close();
        }
        rawPageCount++;
        page = true;
        if (hostConnection != null)
          hostConnection.queueRequest(raw.getAbsolutePath(), false);
      } catch (IOException ex) {
        showError(ex.getMessage());
      } finally {
        stopCapture();
        if (camera != null)
          camera.startPreview();
        // the next capture may be asked for (auto capture): the page counted, the focus back
        previewView.resetCaptureState(!page);
        previewView.refocusAfterCapture(true);
      }
    }
  };
  // Set by add image: the next shutter's picture becomes the stamp (SignatureTask).
  private boolean stampCapture = false;
  // The capture being taken: the raw file it goes to and the crop it was asked with.
  private PendingCapture pendingCapture = null;
  // The file group of the open group's pages.
  private UUID groupUuid = UUID.randomUUID();

  /**
   * A capture of the open group into PendingRaw. The raw file's name carries the page spec that
   * AppLog.makePictureFromSpec reads: 'Z'-separated, version 2, the crop measured on the preview
   * frame (width x height) and, when the page was found, its corners as 'Y'-separated hex values.
   * The crop, the corners and the size come in the overlay view's pixels.
   */
  private PendingCapture newCapture(Rect crop, PageModeType mode, int width, int height, boolean useCorners, float[] corners) {

    CloudParcel smartphone = getCloudParcel(DestinationType.Smartphone);
    boolean deskew = !useCorners && smartphone != null && Boolean.parseBoolean(smartphone.getField(FieldType.AutoDeskew));
    if (crop == null || crop.isEmpty())
      crop = new Rect(0, 0, width, height);
    // the engine lays them on the picture as the camera hands it: in the preview frame's pixels
    crop = previewView.mapCropToPreview(crop);
    if (useCorners)
      corners = previewView.mapCornersToPreview(corners);
    width = previewView.getPreviewWidth();
    height = previewView.getPreviewHeight();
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
    // The computer's entry, "4Z<flags>!<address>!<share>!<folder>", as AppLog.loadClosedGroup reads it.
    CloudParcel computer = getCloudParcel(DestinationType.Computer);
    if (isParcelUsable(computer)) {
      String account = computer.getField(FieldType.Account);
      targets.append(String.format("%xZ1!%s!%s!%s$", DestinationType.Computer.getValue(), getAccountPart(account, 0),
          getAccountPart(account, 1), computer.getField(FieldType.Folder)));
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
    if (hostConnection != null)
      hostConnection.queueRequest(group.getAbsolutePath(), false);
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

    // The submit (SubmitTask) closes the group; the overlay's warning flags hand their bit: 1 lists the failed
    // transfers, 0x2000, 2 and 0x1000 leave the scan open.
    @Override
    public void setPageIndex(int index) {
      if (index == 1)
        showFailedFiles();
      if (index == 1 || index == 2 || index == 0x1000 || index == 0x2000)
        return;
      closeGroup();
      previewView.addPendingFlag(index);
    }

    @Override
    public void takePicture(Rect displayRect, PageModeType pageMode, RectF cropRect, RectF sourceRect, int width,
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
    public void setArSubmit(Rect region, boolean smooth) {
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
    public boolean isCapturing() {
      return isCaptureRunning();
    }

    // The mic button: a voice note for the pages is recorded while it is on.
    @Override
    public void setRecording(boolean recording) {
      if (recording && !isRecording())
        new AudioRecorderStartTask(null, null, MainActivity.this).execute();
      else if (!recording && isRecording())
        new StopAudioRecorderTask(null, null, MainActivity.this).execute();
    }

    @Override
    public void startUpload() {
      captureOverlay.startUpload();
    }

    @Override
    public boolean isReady() {
      return camera != null;
    }

    // The overlay's settings button: the app preferences.
    @Override
    public void openSettings() {
      new DoSettingsTask(DestinationType.Smartphone, false, null, MainActivity.this).execute();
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
  public int getPendingCloudCount() {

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
    if (driveRequestReceiver != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(driveRequestReceiver);
    driveRequestReceiver = null;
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

  /** After a successful submit (SubmitTask, UI thread): back to the default capture state for the next document. */
  public void continueAfterSubmit() {

    CameraPreview preview = previewView;
    if (preview != null)
      preview.resetCapture();
    else
      Log.w(TAG, "continueAfterSubmit: no camera preview");
  }

  /** The session could not submit now (SubmitTask, UI thread): arm auto submit so it runs once the session is ready. */
  public void onSubmitUnavailable() {

    CameraPreview preview = previewView;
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

  // ---- Page editor, stamp and signature, voice note ----

  // The layout inside camera_preview that shows a stamp or signature pad, and its DrawImageView.
  public static final int signLayoutId = View.generateViewId();
  public static final int drawImageViewId = View.generateViewId();
  // The signature or stamp picture saved by SignatureTask and AddImageAsync (kept as PathSignature).
  public static String signaturePath = "";
  // The voice note assigned to the pages now being made, null when there is none (kept as PathAudio).
  public static String audioPath = null;
  // The edit pad the stamp or signature is placed on; null until showSignaturePad makes it.
  public DrawImageView editorView = null;
  private android.media.MediaRecorder audioRecorder = null;
  private String recordingPath = null;

  public void savePreference(String key, String value) {

    getSharedPrefs().edit().putString(key, value).commit();
  }

  /** A copy of b turned clockwise by deg degrees; b itself is recycled. */
  public static android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap b, int deg) {

    android.graphics.Matrix matrix = new android.graphics.Matrix();
    matrix.postRotate(deg);
    android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    if (rotated != b)
      b.recycle();
    return rotated;
  }

  /** Shows or hides the camera view. */
  public void showCameraPreview(boolean show) {

    if (previewView != null)
      previewView.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /** Makes (once) and shows the stamp and signature pad inside camera_preview; UI thread. */
  public DrawImageView showSignaturePad() {

    ViewGroup frame = findViewById(R.id.camera_preview);
    View layout = frame.findViewById(signLayoutId);
    if (layout == null) {
      android.widget.FrameLayout pad = new android.widget.FrameLayout(this);
      pad.setId(signLayoutId);
      editorView = new DrawImageView(this);
      editorView.setId(drawImageViewId);
      editorView.setOCRorImageMode(false);
      pad.addView(editorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      frame.addView(pad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      layout = pad;
    }
    layout.setVisibility(View.VISIBLE);
    return editorView;
  }

  /** A message shown below the toolbar of that height. */
  public void showMessage(final String message, final int toolbarHeight) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG);
        toast.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, toolbarHeight);
        toast.show();
      }
    });
  }

  public static String getTimestamp() {

    return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
  }

  /** Records the microphone into path (AudioRecorderStartTask, UI thread). */
  public void startRecording(String path) {

    android.media.MediaRecorder recorder = null;
    try {
      recorder = new android.media.MediaRecorder();
      recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.THREE_GPP);
      recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AMR_NB);
      recorder.setOutputFile(path);
      recorder.prepare();
      recorder.start();
      audioRecorder = recorder;
      recordingPath = path;
    } catch (Exception ex) {
      if (recorder != null)
        recorder.release();
      showError(ex.getMessage());
    }
  }

  public boolean isRecording() {

    return audioRecorder != null;
  }

  /** Stops the recorder (StopAudioRecorderTask, worker); ultimatePath gets the file. False when the stop failed. */
  public boolean stopAudioRecorder(String path, StringBuilder ultimatePath) {

    android.media.MediaRecorder recorder = audioRecorder;
    audioRecorder = null;
    ultimatePath.append(recordingPath != null ? recordingPath : path);
    if (recorder == null)
      return false;
    try {
      recorder.stop();
      return true;
    } catch (Exception ex) {
      return false;
    } finally {
      recorder.release();
    }
  }

  /** The recording has stopped: it becomes the voice note of the pages (StopAudioRecorderTask, UI thread). */
  public void onAudioRecorderStopped(String path) {

    StringBuilder sbError = new StringBuilder();
    if (!applyAudioPath(recordingPath != null ? recordingPath : path, sbError))
      showError(sbError.toString());
    recordingPath = null;
  }

  /** Assigns the voice note (null: none) and keeps it; false with the reason in sbError. */
  public boolean applyAudioPath(String path, StringBuilder sbError) {

    try {
      audioPath = path;
      savePreference("PathAudio", path == null ? "" : path);
      updateControls();
      return true;
    } catch (Exception ex) {
      sbError.append(ex.getMessage());
      return false;
    }
  }

  /** The destinations no longer take the voice note (AudioAssignSaveTask): it is dropped from the pages. */
  public static void resetAudioAssignment() {

    MainActivity activity = instance;
    if (activity != null)
      activity.applyAudioPath(null, new StringBuilder());
    else
      audioPath = null;
  }

  // Language names shown in the OCR language list, to their codes (GetLanguageXAsync).
  public static final java.util.Map<String, String> languageCodes = new java.util.concurrent.ConcurrentHashMap<String, String>();

  /**
   * Turns the page file of the page editor's page index clockwise by degrees (the editor's apply in
   * rotate mode, ScanSession.setCropRegion). False when there is no such page or it cannot be written.
   */
  public static boolean rotatePage(int pageIndex, int degrees) {

    String path = AppLog.getPendingCapturePath(pageIndex);
    if (path.isEmpty())
      return false;
    android.graphics.Bitmap page = android.graphics.BitmapFactory.decodeFile(path);
    if (page == null)
      return false;
    return writePage(rotateBitmap(page, degrees), path);
  }

  /**
   * Maps the quadrilateral tl, tr, br, bl, given on a picture of width x height of the page, onto a
   * rectangle and writes it as the page file (the editor's apply in perspective mode,
   * ScanSession.setCorners). False when there is no such page or it cannot be written.
   */
  public static boolean cropPage(int pageIndex, int width, int height, android.graphics.Point tl, android.graphics.Point tr,
                                 android.graphics.Point br, android.graphics.Point bl) {

    String path = AppLog.getPendingCapturePath(pageIndex);
    if (path.isEmpty())
      return false;
    android.graphics.Bitmap page = android.graphics.BitmapFactory.decodeFile(path);
    if (page == null)
      return false;
    float sx = (float) page.getWidth() / width;
    float sy = (float) page.getHeight() / height;
    float[] src = {tl.x * sx, tl.y * sy, tr.x * sx, tr.y * sy, bl.x * sx, bl.y * sy, br.x * sx, br.y * sy};
    int outWidth = (int) Math.max(Math.hypot(src[2] - src[0], src[3] - src[1]), Math.hypot(src[6] - src[4], src[7] - src[5]));
    int outHeight = (int) Math.max(Math.hypot(src[4] - src[0], src[5] - src[1]), Math.hypot(src[6] - src[2], src[7] - src[3]));
    if (outWidth < 1 || outHeight < 1)
      return false;
    float[] dst = {0, 0, outWidth, 0, 0, outHeight, outWidth, outHeight};
    android.graphics.Matrix matrix = new android.graphics.Matrix();
    matrix.setPolyToPoly(src, 0, dst, 0, 4);
    android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(outWidth, outHeight, android.graphics.Bitmap.Config.ARGB_8888);
    new android.graphics.Canvas(cropped).drawBitmap(page, matrix, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
    page.recycle();
    return writePage(cropped, path);
  }

  /** Writes an edited page over its JPEG page file and recycles it. */
  private static boolean writePage(android.graphics.Bitmap page, String path) {

    try (FileOutputStream out = new FileOutputStream(path)) {
      return page.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
    } catch (IOException ex) {
      Log.e(TAG, String.format("writePage %s: %s", path, ex.getMessage()));
      return false;
    } finally {
      page.recycle();
    }
  }

  // Request code of the gallery pick that adds a picture on the page being edited (onActivityResult: AddImageAsync).
  public static final int pickImageRequest = 7896;

  /** The overlay of the camera view, which is also the page editor; null while there is none. */
  private PreviewOverlay getEditor() {

    return previewView == null ? null : (PreviewOverlay) previewView.getPreviewOverlay();
  }

  /** A copy of b in colour mode (null: as it is), ColorPlus with the contrast raised by fraction. */
  public static android.graphics.Bitmap applyColorMode(android.graphics.Bitmap b, ColorModeType mode, float fraction) {

    android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(b.getWidth(), b.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
    android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
    ColorMatrixTool tool = new ColorMatrixTool();
    if (mode == ColorModeType.GrayScale)
      paint.setColorFilter(tool.getGrayscaleFilter());
    else if (mode == ColorModeType.BW)
      paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(tool.getGrayscaleArray()));
    else if (mode == ColorModeType.ColorPlus) {
      tool.setContrast(fraction * 100);
      paint.setColorFilter(tool.getColorFilter());
    }
    new android.graphics.Canvas(out).drawBitmap(b, 0, 0, paint);
    return out;
  }

  /** Shows page pageIndex in the editor, in colour mode (null: as it is); false when there is no such page. */
  public boolean showPage(int pageIndex, ColorModeType mode, float fraction) {

    PreviewOverlay editor = getEditor();
    String path = AppLog.getPendingCapturePath(pageIndex);
    if (editor == null || path.isEmpty())
      return false;
    android.graphics.Bitmap page = android.graphics.BitmapFactory.decodeFile(path);
    if (page == null)
      return false;
    if (mode != null) {
      android.graphics.Bitmap shown = applyColorMode(page, mode, fraction);
      page.recycle();
      page = shown;
    }
    editor.setPreview(pageIndex, AppLog.getPendingCaptureCount(), path, page);
    return true;
  }

  /** Draws on page pageIndex's file through draw, then shows it again in colour mode (null: as it is). */
  private boolean editPage(int pageIndex, PageDrawing draw, ColorModeType mode, float fraction) {

    String path = AppLog.getPendingCapturePath(pageIndex);
    if (path.isEmpty())
      return false;
    android.graphics.Bitmap page = android.graphics.BitmapFactory.decodeFile(path);
    if (page == null)
      return false;
    android.graphics.Bitmap edited = page.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
    page.recycle();
    draw.drawOn(new android.graphics.Canvas(edited), edited.getWidth());
    return writePage(edited, path) && showPage(pageIndex, mode, fraction);
  }

  /** One edit drawn on a page picture of that width. */
  private interface PageDrawing {

    void drawOn(android.graphics.Canvas canvas, int pageWidth);
  }

  /** The page editor's buttons (PreviewOverlay's ScanSession): each acts on the pending pages and the editor. */
  public final ScanSession scanSession = new ScanSession() {

    // Add image: the saved stamp or signature picture is placed on the page; with none saved yet, one is
    // picked from the gallery (onActivityResult: AddImageAsync saves it) or taken by the camera's next
    // shutter (pictureCallback: SignatureTask saves it).
    @Override
    public void start() {

      if (!signaturePath.isEmpty() && new File(signaturePath).isFile()) {
        new AddImageTask(signaturePath, false, false, null, MainActivity.this).execute();
        return;
      }
      new AlertDialog.Builder(MainActivity.this).setItems(new String[] {getLocalizedString("stamp_gallery"), getLocalizedString("stamp_camera")},
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (which == 1) {
                stampCapture = true;
                closeEditor();
                return;
              }
              Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
              pick.setType("image/*");
              startActivityForResult(pick, pickImageRequest);
            }
          }).show();
    }

    // Apply text: displayName in the box at (left, top) of the drawn picture of drawnWidth.
    @Override
    public void configureScan(int pageIndex, final int left, final int top, final int boxWidth, final int drawnWidth, int drawnHeight,
                              final String text, final float textSize, final int color, int width, int height, ColorModeType mode, float fraction) {

      editPage(pageIndex, new PageDrawing() {
        @Override
        public void drawOn(android.graphics.Canvas canvas, int pageWidth) {
          float scale = (float) pageWidth / drawnWidth;
          android.text.TextPaint paint = new android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
          paint.setColor(color);
          paint.setTextSize(textSize * scale);
          android.text.StaticLayout layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length(), paint,
              Math.max(1, (int) (boxWidth * scale))).build();
          canvas.translate(left * scale, top * scale);
          layout.draw(canvas);
        }
      }, mode, fraction);
    }

    // Apply pen strokes (colour in width, see PenStroke) and the placed stamp, in view pixels.
    @Override
    public void processFrame(int pageIndex, final int offsetX, final int offsetY, final int drawnWidth, int drawnHeight,
                             final ArrayList<PenStroke> strokes, final android.graphics.Bitmap stamp, final int stampLeft, final int stampTop,
                             final int stampWidth, final int stampHeight, int width, int height, ColorModeType mode, float fraction) {

      editPage(pageIndex, new PageDrawing() {
        @Override
        public void drawOn(android.graphics.Canvas canvas, int pageWidth) {
          float scale = (float) pageWidth / drawnWidth;
          canvas.scale(scale, scale);
          canvas.translate(-offsetX, -offsetY);
          android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
          paint.setStyle(android.graphics.Paint.Style.STROKE);
          paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
          for (PenStroke stroke : strokes) {
            if (stroke.points.size() < 2)
              continue;
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.widthType == PenWidthType.THIN ? PreviewOverlay.thinStrokeWidth
                : stroke.widthType == PenWidthType.THICK ? PreviewOverlay.thickStrokeWidth : PreviewOverlay.midStrokeWidth);
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(stroke.points.get(0).x, stroke.points.get(0).y);
            for (int i = 1; i < stroke.points.size(); i++)
              path.lineTo(stroke.points.get(i).x, stroke.points.get(i).y);
            canvas.drawPath(path, paint);
          }
          if (stamp != null && !stamp.isRecycled())
            canvas.drawBitmap(stamp, null, new android.graphics.RectF(stampLeft, stampTop, stampLeft + stampWidth, stampTop + stampHeight),
                new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        }
      }, mode, fraction);
      // Applied: the strokes and the stamp are dropped, so that no other page gets them.
      previewView.resetOverlayUi();
    }

    // Apply rotate: the page turned by degrees.
    @Override
    public void setCropRegion(int pageIndex, int degrees, int width, int height, ColorModeType mode, float fraction) {

      if (rotatePage(pageIndex, degrees))
        showPage(pageIndex, mode, fraction);
    }

    // Apply perspective crop.
    @Override
    public void setCorners(int pageIndex, int width, int height, android.graphics.Point topLeft, android.graphics.Point topRight,
                           android.graphics.Point bottomRight, android.graphics.Point bottomLeft, int viewWidth, int viewHeight,
                           ColorModeType mode, float fraction) {

      if (cropPage(pageIndex, width, height, topLeft, topRight, bottomRight, bottomLeft))
        showPage(pageIndex, mode, fraction);
    }

    // Stop the voice note: kept (done) and assigned to the destinations this scan goes to (the others
    // leave it out), or dropped (cancelled) and deleted.
    @Override
    public void setRotation(int pageIndex, int width, int height, boolean keep) {

      if (keep) {
        new StopAudioRecorderTask(null, null, MainActivity.this).execute();
        int others = 0;
        for (DestinationType type : new DestinationType[] {DestinationType.Smartphone, DestinationType.SDCard, DestinationType.Email,
            DestinationType.Computer, DestinationType.GDrive}) {
          CloudParcel parcel = getCloudParcel(type);
          if (parcel != null && !Boolean.parseBoolean(parcel.getField(FieldType.Enabled)))
            others |= type.getValue();
        }
        new AudioAssignSaveTask(others, 1, null, MainActivity.this).execute();
      } else {
        StringBuilder path = new StringBuilder();
        if (stopAudioRecorder(null, path))
          new DeleteAudioAsync(path.toString(), null, MainActivity.this).execute();
        recordingPath = null;
      }
    }

    // Long press on a destination: its details, with the PDF settings.
    @Override
    public void setOutput(DestinationType destination) {

      new ShowDestDetailsTask(destination, true, null, MainActivity.this).execute();
    }

    // A tap on a destination of the dock (Smartphone when none is left on) turns it on or off.
    @Override
    public void setDestination(DestinationType destination) {

      new DestinationToggleTask(destination, null, MainActivity.this).execute();
    }

    // The rotate button: the camera picture turns by degrees.
    @Override
    public boolean isPageCaptured(int degrees) {

      if (previewView == null)
        return false;
      previewView.setCameraExtraDegree((previewView.getCameraExtraDegree() + degrees) % 360);
      return true;
    }

    // Show a page.
    @Override
    public boolean checkBounds(int pageIndex, int width, int height) {

      CameraPreview.setPreviewColorMode(ColorModeType.Color);
      return showPage(pageIndex, null, 0);
    }

    // Start a voice note for the pages; false while one is recording.
    @Override
    public boolean checkAllBounds(int pageIndex, int width, int height, int thumbWidth, int penWidth, int color, int pending) {

      if (isRecording())
        return false;
      new AudioRecorderStartTask(null, null, MainActivity.this).execute();
      return true;
    }

    // A colour mode tried on the picture shown (colorBitmap is the page as it is).
    @Override
    public boolean validateImage(int pageIndex, int width, int height, android.graphics.Bitmap colorBitmap, ColorModeType mode, float fraction) {

      PreviewOverlay editor = getEditor();
      if (editor == null || colorBitmap == null || colorBitmap.isRecycled())
        return false;
      editor.setPreview(pageIndex, AppLog.getPendingCaptureCount(), AppLog.getPendingCapturePath(pageIndex), applyColorMode(colorBitmap, mode, fraction));
      editor.resetColorMode(mode);
      previewView.updateSeekBarVisibility(mode);
      return true;
    }

    // The colour mode tried is applied to the page file.
    @Override
    public boolean validateSize(int pageIndex, int width, int height, ColorModeType mode, float fraction) {

      String path = AppLog.getPendingCapturePath(pageIndex);
      android.graphics.Bitmap page = path.isEmpty() ? null : android.graphics.BitmapFactory.decodeFile(path);
      if (page == null)
        return false;
      android.graphics.Bitmap filtered = applyColorMode(page, mode, fraction);
      page.recycle();
      return writePage(filtered, path) && checkBounds(pageIndex, width, height);
    }

    // Edit text: the text of the text box.
    @Override
    public void setName(String text) {

      final android.widget.EditText input = new android.widget.EditText(MainActivity.this);
      input.setText(text);
      new android.app.AlertDialog.Builder(MainActivity.this).setView(input)
          .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
              PreviewOverlay editor = getEditor();
              if (editor != null)
                editor.setLabel(input.getText().toString(), true);
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
    }

    // The colour picked on the picture becomes the pen colour.
    @Override
    public void removePage(int color) {

      penColor = color;
      redrawEditor();
    }

    // The pen width button: thin, mid, thick in turn.
    @Override
    public void setPageOrder(int left, int height, int width) {

      penWidthType = PenWidthType.values()[(penWidthType.ordinal() + 1) % PenWidthType.values().length];
      redrawEditor();
    }

    // Drawing starts: the enhance slider goes away.
    @Override
    public void pause() {

      previewView.updateSeekBarVisibility(CameraPreview.getPreviewColorMode());
    }

    // The info button: what the tool shown does.
    @Override
    public void selectPage(int toolId) {

      showMessage(getLocalizedString("help_edit_tool_" + toolId));
    }

    // Delete the page shown; the next one is shown, or the camera when none is left.
    @Override
    public void setMargins(int pageIndex, int width, int height) {

      String path = AppLog.getPendingCapturePath(pageIndex);
      if (path.isEmpty() || !new File(path).delete())
        return;
      refreshThumbnails();
      int count = AppLog.getPendingCaptureCount();
      if (count == 0)
        closeEditor();
      else
        checkBounds(Math.min(pageIndex, count - 1), width, height);
    }

    // The colour pick was cancelled: the picture as it was.
    @Override
    public void resume() {

      redrawEditor();
    }

    // The colour button: the next tap on the picture picks the pen colour.
    @Override
    public void deletePage(int color) {

      PreviewOverlay editor = getEditor();
      if (editor != null)
        editor.requestRefresh();
    }

    // Accept: the pages stay as edited; back to the camera.
    @Override
    public void saveAll() {

      closeEditor();
    }

    // A tool was left or a mode changed: the slider follows.
    @Override
    public void reset() {

      previewView.updateSeekBarVisibility(CameraPreview.getPreviewColorMode());
    }

    // Rotate mode: the picture shown turns left (applied on the page by setCropRegion).
    @Override
    public void rotateLeft() {

      previewView.rotateOverlayLeft();
      redrawEditor();
    }

    // The text style button: the next text size.
    @Override
    public void flipHorizontal() {

      textSize = textSize >= 32 ? 12 : textSize + 4;
      redrawEditor();
    }

    @Override
    public void disableFlash() {

      previewView.setFlashOnOff(false);
    }

    // Perspective mode starts: the slider goes away while the corners are dragged.
    @Override
    public void autoCrop() {

      previewView.updateSeekBarVisibility(CameraPreview.getPreviewColorMode());
    }
  };

  /** The editor is done: back to the camera. */
  private void closeEditor() {

    if (previewView != null)
      previewView.updateDoHidePreview(true);
    thumbnailStrip.setVisibility(View.VISIBLE);
    updateControls();
  }

  private void redrawEditor() {

    PreviewOverlay editor = getEditor();
    if (editor != null)
      editor.invalidate();
  }

  // OCR editing of a PDF page: the layout shown while the page is picked, and the word edit box over the page.
  public static final int ocrViewId = View.generateViewId();
  public static final int overlayViewId = View.generateViewId();

  /**
   * Shows page pageIndex of pageCount of the PDF filePath on the edit pad in OCR mode, its text runs in
   * contents (the pad's tag, which also holds the page number and path), so that words can be picked
   * and edited; UI thread.
   */
  public void startOcrEditing(int pageIndex, int pageCount, String filePath, boolean isContentUri, boolean isEditable,
                              android.graphics.Bitmap page, com.brivetia.skanappplus.pdf.GPDFContents contents) {

    final DrawImageView pad = showSignaturePad();
    pad.setOCRorImageMode(true);
    pad.setTag(contents);
    pad.setImageBitmap(page);
    pad.setEnabled(isEditable);
    ocrPageCount = pageCount;
    ocrContentUri = isContentUri;
    // A tap on a word opens it for editing.
    pad.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (pad.isOcrMode() && pad.isTouchingWord())
          editWord(pad, pad.getSelectedWord());
      }
    });
  }

  // The page count and the content-URI flag of the PDF on the OCR pad (startOcrEditing), for its save.
  private int ocrPageCount = 1;
  private boolean ocrContentUri = false;

  /** The tapped word of the OCR pad in a box; OK puts the typed text in its place as an edit to save. */
  private void editWord(final DrawImageView pad, final com.brivetia.skanappplus.pdf.TextRun word) {

    if (word == null)
      return;
    final EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setText(word.getText());
    new AlertDialog.Builder(this)
        .setTitle(getLocalizedString("ocr"))
        .setView(input)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            word.setText(input.getText().toString());
            word.enable();
            pad.invalidate();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /** The back key leaves the OCR pad: its text edits, or its strokes and stamp, are saved into the PDF (OcrFileUpdateTask), then the pad closes. */
  @Override
  public void onBackPressed() {

    final DrawImageView pad = editorView;
    if (pad == null || !pad.isOcrMode() || ((View) pad.getParent()).getVisibility() != View.VISIBLE) {
      super.onBackPressed();
      return;
    }
    if (!pad.hasPdfContents() && !pad.hasSignOrEdits()) {
      closeOcrPad();
      return;
    }
    Bitmap page = pad.getOriginalBitmap().copy(Bitmap.Config.ARGB_8888, true);
    new OcrFileUpdateTask((com.brivetia.skanappplus.pdf.GPDFContents) pad.getTag(), ocrPageCount, getContentResolver(), ocrContentUri,
        pad.hasPdfContents(), page, pad.getEditPoints(), pad.getSignBitmap(), pad.getSignRect(), false, null, this) {
      @Override
      protected void onPostExecute(Boolean saved) {
        super.onPostExecute(saved);
        closeOcrPad();
      }
    }.execute();
  }

  /** Hides the OCR pad and clears what it held. */
  private void closeOcrPad() {

    editorView.setTag(null);
    editorView.clearEditPoints();
    editorView.setOCRorImageMode(false);
    ((View) editorView.getParent()).setVisibility(View.GONE);
    if (previewView != null)
      previewView.setOCREditing(false);
  }

  // A folder of OCR language files (<code>.traineddata) that languages are installed from instead of
  // being downloaded; empty: downloaded (AppLog's OCR worker).
  public static String ocrDataDir = "";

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

  // ---- Files, SD card tree and e-mail ----
  // Set before an e-mail chooser starts (request 7892); onActivityResult clears it when it returns.
  public static boolean externalActivityStarted = false;

  /** The results of the e-mail chooser (7892), of the SD card tree picker (7895) and of the gallery pick (7896). */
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
    } else if (requestCode == pickImageRequest && resultCode == RESULT_OK && data != null && data.getData() != null) {
      new AddImageAsync(getContentResolver(), data.getData(), 0, contentDir, data.getData().getLastPathSegment(), false, true, false,
          ColorModeType.Color, null, hostConnection, this).execute();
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

  // Extra bits (64, 128, 256) of the bug report's diagnostic code (EmailReportAsync); nothing sets them.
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
  public static CloudParcel loadCloudParcel(File file) {

    if (!file.exists())
      return null;
    StringBuilder error = new StringBuilder();
    CloudParcel parcel = readCloudParcel(file, error);
    if (parcel == null)
      Log.e(TAG, error.toString());
    return parcel;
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

  /**
   * The failed transfers (the warning flag's tap): the ones checked are retried by OK (RetryFailedFilesTask, which
   * closes the list), e-mails to the recipient typed when one is.
   */
  public void showFailedFiles() {

    final String[] names;
    synchronized (failedFiles) {
      names = new String[failedFiles.size()];
      for (int i = 0; i < names.length; i++)
        names[i] = failedFiles.get(i).getName();
    }
    final boolean[] checked = new boolean[names.length];
    java.util.Arrays.fill(checked, true);
    final EditText recipient = new EditText(this);
    recipient.setSingleLine(true);
    recipient.setHint(FieldType.EmailTo.name());
    recipient.setTag(FieldType.EmailTo);
    AlertDialog.Builder list = new AlertDialog.Builder(this)
        .setTitle(getLocalizedString("failed_files"))
        .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
          @Override
          public void onClick(DialogInterface shown, int which, boolean isChecked) {
            checked[which] = isChecked;
          }
        });
    showUntilDone(list, recipient, new DialogTask() {
      @Override
      public void start(AlertDialog dialog) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < checked.length; i++)
          if (checked[i])
            indexes.add(i);
        new RetryFailedFilesTask(recipient.getText().toString().trim(), indexes, dialog, null, MainActivity.this).execute();
      }
    });
  }

  /** What a dialog's OK starts: a task that closes the dialog when it is done. */
  private interface DialogTask {

    void start(AlertDialog dialog);
  }

  /** Shows the dialog built with view, OK and Cancel; OK starts ok, which closes the dialog. */
  private void showUntilDone(AlertDialog.Builder builder, View view, final DialogTask ok) {

    final AlertDialog dialog = builder.setView(view)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View button) {
            ok.start(dialog);
          }
        });
      }
    });
    dialog.show();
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
    // RenameFilesTask closes the dialog only when the rename worked.
    showUntilDone(new AlertDialog.Builder(this).setTitle(getLocalizedString("rename_files")), input, new DialogTask() {
      @Override
      public void start(AlertDialog dialog) {
        renameText = input.getText().toString().trim();
        // One file takes the name itself; several take it with a running number.
        new RenameFilesTask(dialog, readableFiles.size() == 1, files, readableFiles, null, MainActivity.this).execute();
      }
    });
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

  /** The preview shows the page file at path, from its thumbnail, as page index of the open group, and the strip the group's pages; any thread. */
  public void openFile(final String path, final int index) {

    refreshThumbnails();
    final String thumbPath = String.format("%s%s%s%s%s%s", getFolderPath("SkanAppPlus/Temp"), File.separator, ".thumbnails", File.separator, getFileNameFromPath(path), ".thumb");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (previewView != null)
          previewView.setOverlayItem(index, AppLog.getPendingCaptureCount(), getFileNameFromPath(path), BitmapFactory.decodeFile(thumbPath));
      }
    });
  }

  /** The details' browse button: the destination's file list (the phone's folder, the SD card's tree, the computer's folders). */
  private View browseButton(final DestinationType type, final CloudParcel parcel) {

    return screenButton("browse", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showFileList(type, parcel);
      }
    });
  }

  /** The phone's folder: the Smartphone setting's folder, the app's storage folder while none is set. */
  private static String getPhoneFolder() {

    CloudParcel smartphone = getCloudParcel(DestinationType.Smartphone);
    String folder = smartphone == null ? "" : smartphone.getField(FieldType.Folder);
    return folder == null || folder.isEmpty() ? storageDir : folder;
  }

  /**
   * The file list: a select-all box, a progress bar, the files and the actions on the checked ones; filled by
   * BrowseFileTask (the phone's folder), BrowseSafTask (the SD card's tree) or BrowseTask (the computer's folders).
   */
  private void showFileList(final DestinationType type, CloudParcel parcel) {

    final android.widget.CheckBox selectAll = checkBox(getLocalizedString("select_all"), false);
    final android.widget.ProgressBar progress = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setVisibility(View.GONE);
    final FileListAdapter files = new FileListAdapter(this, 64, 0, new ArrayList<FileNode>(), false);
    final android.widget.ListView list = new android.widget.ListView(this);
    list.setAdapter(files);
    selectAll.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(android.widget.CompoundButton box, boolean checked) {
        files.setAllChecked(checked);
      }
    });
    android.widget.LinearLayout actions = new android.widget.LinearLayout(this);
    android.widget.HorizontalScrollView actionRow = new android.widget.HorizontalScrollView(this);
    actionRow.addView(actions);
    android.widget.LinearLayout form = new android.widget.LinearLayout(this);
    form.setOrientation(android.widget.LinearLayout.VERTICAL);
    form.addView(selectAll);
    form.addView(progress);
    form.addView(actionRow);
    form.addView(list);
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(String.format("%s: %s", getLocalizedString("browse"), type))
        .setView(form)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    final String account = parcel.getField(FieldType.Account);
    final boolean sdCard = type == DestinationType.SDCard;
    if (type == DestinationType.Computer) {
      FileNode computer = new FileNode(getAccountPart(account, 1), "", FileNodeType.Computer, null);
      computer.displayName = getAccountPart(account, 0);
      browseComputer(account, files, selectAll, progress, computer, FileNodeType.Computer);
      // A computer lists its drives, a drive or folder its folders and files.
      list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
          FileNode node = files.getItemAt(position);
          if (node.getNodeType() != FileNodeType.File)
            browseComputer(account, files, selectAll, progress, node,
                node.getNodeType() == FileNodeType.Computer ? FileNodeType.Drive : FileNodeType.Folder);
        }
      });
      actions.addView(action("download", new Runnable() {
        @Override
        public void run() {
          ArrayList<FileNode> checked = checkedFiles(files);
          if (checked.size() == 1)
            new DownloadComputerOpTask(checked.get(0), getPhoneFolder(), false, progress, hostConnection, MainActivity.this).execute();
          else if (checked.size() > 1)
            new DownloadComputerTask(checked, getPhoneFolder(), false, progress, hostConnection, MainActivity.this).execute();
        }
      }));
      dialog.show();
      return;
    }
    if (sdCard)
      new BrowseSafTask(account, getContentResolver(), files, selectAll, "", false, progress, this).execute();
    else
      new BrowseFileTask(getPhoneFolder(), files, selectAll, "", false, progress).execute();
    actions.addView(action("copy_to_scan", new Runnable() {
      @Override
      public void run() {
        new CopyFilesTask(files, getContentResolver(), null, sdCard, progress, hostConnection, MainActivity.this).execute();
      }
    }));
    actions.addView(action("rename_files", new Runnable() {
      @Override
      public void run() {
        new RenameFilesPrepareTask(files, progress, MainActivity.this).execute();
      }
    }));
    actions.addView(action("delete", new Runnable() {
      @Override
      public void run() {
        new DeleteFilesAsync(MainActivity.this, files, selectAll, "", progress).execute();
      }
    }));
    actions.addView(action("send_email", new Runnable() {
      @Override
      public void run() {
        new SendEmailTask(files, progress, MainActivity.this).execute();
      }
    }));
    actions.addView(action("ocr", new Runnable() {
      @Override
      public void run() {
        ArrayList<FileNode> checked = checkedFiles(files);
        if (checked.size() != 1) {
          showMessage(getLocalizedString("select_single_file"));
          return;
        }
        dialog.dismiss();
        new OcrPrepareTask(checked.get(0).getPath(), 0, getContentResolver(), sdCard, true, null, MainActivity.this).execute();
      }
    }));
    if (sdCard) {
      actions.addView(action("copy_to_phone", new Runnable() {
        @Override
        public void run() {
          for (FileNode node : checkedFiles(files)) {
            Uri source = Uri.parse(node.getPath());
            new CopyFileTask(null, getContentResolver(), source, androidx.documentfile.provider.DocumentFile.fromSingleUri(MainActivity.this, source).length(),
                getPhoneFolder(), node.getLabel(), false, progress, hostConnection, MainActivity.this).execute();
          }
        }
      }));
    }
    dialog.show();
  }

  /** Lists in files what the computer holds under node: its computers, a computer's drives, a drive's or folder's folders and files. */
  private void browseComputer(String account, FileListAdapter files, android.widget.CheckBox selectAll, android.widget.ProgressBar progress,
                              FileNode node, FileNodeType command) {

    String path = node.getNodeType() == FileNodeType.Computer ? "" : node.getPath();
    new BrowseTask(String.format("%s,%s,%s", getAccountPart(account, 0), getAccountPart(account, 1), path), files, selectAll, "", 0, false,
        progress, node, command, hostConnection, this).execute();
  }

  /** A button of the file list that runs action. */
  private View action(String name, final Runnable action) {

    return screenButton(name, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        action.run();
      }
    });
  }

  /** The checked files of the list. */
  private static ArrayList<FileNode> checkedFiles(FileListAdapter files) {

    ArrayList<FileNode> checked = new ArrayList<FileNode>();
    for (int i = 0; i < files.getCount(); i++) {
      if (files.getItemAt(i).isChecked() && files.getItemAt(i).getNodeType() == FileNodeType.File)
        checked.add(files.getItemAt(i));
    }
    return checked;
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

  // ---- Google Drive destination, subscriptions, settings screens ----

  // Drive client of the GDrive destination's account; made by setupGoogleApiClient or connectGoogleApiClient.
  public volatile GoogleApiClient googleApiClient = null;
  private BroadcastReceiver driveRequestReceiver = null;
  // Subscriptions on sale, each marked when owned, and the purchases; filled by fetchSubscriptions.
  public static final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
  public static final List<PurchaseInfo> purchases = new CopyOnWriteArrayList<PurchaseInfo>();

  /** Makes the Drive client for account and connects it (EnableGDriveTask, UI thread); persist tells that the account was stored. */
  public void setupGoogleApiClient(String account, boolean persist) {

    listenForDriveRequests();
    connectGoogleApiClient(account);
  }

  /** Connects a Drive client for account, made anew when there is none or it is for another account; any thread. */
  public synchronized void connectGoogleApiClient(String account) {

    GoogleApiClient client = googleApiClient;
    if (client == null || !String.valueOf(account).equals(String.valueOf(client.getAccountName()))) {
      client = new GoogleApiClient.Builder(this)
          .addApi(Drive.API)
          .addScope(Drive.SCOPE_FILE)
          .setAccountName(account)
          .build();
      googleApiClient = client;
    }
    if (!client.isConnected() && !client.isConnecting())
      client.connect();
  }

  /** Listens for the service's Drive requests (COMMAND 16, DATA a GDrive parcel's path) and runs each in GDriveRequestTask. */
  public void listenForDriveRequests() {

    if (driveRequestReceiver != null)
      return;
    driveRequestReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("COMMAND", 0) != 16)
          return;
        CloudParcel parcel = getCloudParcel(DestinationType.GDrive);
        String account = parcel == null ? "" : parcel.getField(FieldType.Account);
        new GDriveRequestTask(intent.getStringExtra("DATA"), account, null, MainActivity.this).execute();
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(driveRequestReceiver, new IntentFilter("SkanApp.FILTER"));
  }

  /**
   * Uploads what the queued GDrive parcels (pendingCloudFiles) name: the PDF when it was made for Drive, otherwise
   * the pages; an uploaded parcel leaves the queue and its file is deleted. Worker thread (GDriveRequestTask).
   */
  public void runDriveRequest() throws Exception {

    for (String path : new ArrayList<String>(pendingCloudFiles)) {
      File cloudFile = new File(path);
      if (!cloudFile.getName().startsWith("GDrive_"))
        continue;
      StringBuilder error = new StringBuilder();
      CloudParcel parcel = readCloudParcel(cloudFile, error);
      if (parcel == null) {
        showError(error.toString());
        continue;
      }
      List<String> files = Boolean.parseBoolean(parcel.getField(FieldType.Convert2Pdf))
          ? Collections.singletonList(parcel.getField(FieldType.PDFPath)) : parcel.getFiles();
      boolean uploaded = true;
      setBusy(8, true);
      try {
        for (String file : files) {
          // Off the serial executor, which runs the GDriveRequestTask waiting here.
          if (new DriveUploadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file).get() == null) {
            uploaded = false;
            showError(String.format("%s %s", getLocalizedString("gdrive_upload_failed"), file));
          }
        }
      } finally {
        setBusy(8, false);
      }
      if (uploaded) {
        pendingCloudFiles.remove(path);
        cloudFile.delete();
      }
    }
  }

  /** A destination parcel read from file; null, with the reason in error, when it cannot be read. */
  public static CloudParcel readCloudParcel(File file, StringBuilder error) {

    try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
      return (CloudParcel) input.readObject();
    } catch (Exception ex) {
      error.append(String.format("readCloudParcel %s. Ex:%s", file.getName(), ex.getMessage()));
      return null;
    }
  }

  /** The parcel holds what its destination needs to send: GDrive a token, Computer a host and a name, Email its server, login and recipient. */
  public boolean isCloudParcelReady(CloudParcel parcel) {

    switch (parcel.getType()) {
      case GDrive:
        return !parcel.getField(FieldType.Token).isEmpty();
      case Computer:
        String account = parcel.getField(FieldType.Account);
        return !getAccountPart(account, 0).isEmpty() && !getAccountPart(account, 1).isEmpty();
      case Email:
        for (FieldType field : new FieldType[] {FieldType.Username, FieldType.Password, FieldType.SmtpServer,
            FieldType.SmtpPort, FieldType.SecurityTypeIdx, FieldType.EmailTo}) {
          if (parcel.getField(field).isEmpty())
            return false;
        }
        return true;
      default:
        return true;
    }
  }

  /**
   * Asks for a Drive token for account (DestinationToggleTask) and enables the GDrive destination with it. The sign-in
   * is the Drive stand-in's: a client connecting stands for the user's consent, and the token names the account.
   */
  public void requestGDriveToken(final String account) {

    if (account == null || account.isEmpty()) {
      showMessage(getLocalizedString("gdrive_no_account"));
      return;
    }
    GoogleApiClient signIn = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE).setAccountName(account).build();
    signIn.connect();
    if (!signIn.isConnected()) {
      showMessage(getLocalizedString("gdrive_sign_in_failed"));
      return;
    }
    signIn.disconnect();
    CloudParcel parcel = getCloudParcel(DestinationType.GDrive);
    boolean enabled = parcel != null && Boolean.parseBoolean(parcel.getField(FieldType.Enabled));
    new EnableGDriveTask(account, account, enabled, true, null, this).execute();
  }

  /** Reads the subscriptions and purchases from Play Billing and sets the licence flags from them; worker thread. */
  public void fetchSubscriptions() {

    BillingClient client = BillingClient.newBuilder(this).build();
    purchases.clear();
    for (k purchase : client.queryPurchases(BillingClient.SkuType.SUBS))
      purchases.add(new PurchaseInfo(purchase, ""));
    boolean active = false;
    subscriptions.clear();
    for (h details : client.querySkuDetails(BillingClient.SkuType.SUBS)) {
      Subscription subscription = new Subscription(details);
      for (PurchaseInfo purchase : purchases) {
        if (purchase.getProductId().equals(subscription.getProductId()))
          subscription.setSubscribed(true);
      }
      subscriptions.add(subscription);
      active |= subscription.isSubscribed() && !subscription.isExpired();
    }
    subscribed = active;
    lifetimeLicense = !client.queryPurchases(BillingClient.SkuType.INAPP).isEmpty();
  }

  // ---- Settings screens, app preferences, destination toggles and details ----

  // App preferences SettingsOkTask stores under the keys it names; loadPreferences reads them back.
  public static boolean scanAndSendStatus = false;
  public static boolean keepScreenOn = false;
  public static boolean takeAudioFocus = false;
  public static boolean toolbarAtTop = false;
  public static boolean showBullseye = false;
  public static boolean bitmapRotate180 = false;
  public static int trimVPixels = 0;
  public static int trimHPixels = 0;
  // The on/off setting SettingsOkTask stores under settingKey: go on to the next document after a submit.
  public static String settingKey = "AutoContinueAfterSubmit";
  public static boolean settingValue = true;
  // Values the settings screens pass on: "languages", the OCR language list of the last OK.
  public static final java.util.Map<String, String> settingsMap = new java.util.concurrent.ConcurrentHashMap<String, String>();
  // The screen shown (0 the camera); savedState keeps it while the Drive sign-in stops the preview.
  public int currentState = 0;
  public int savedState = 0;
  // Line of languages.txt holding the OCR language picked last, -1 for none; applyParcel stores it.
  private volatile int languageIndex = -1;
  /** The settings screen last opened: a language saved while it is open shows in its OCR languages box. */
  private View settingsForm = null;
  private static final int PERMISSIONS_REQUEST = 11;
  // Fields shown as tick boxes: their values are "true" or "false".
  private static final java.util.Set<FieldType> onOffFields = java.util.EnumSet.of(FieldType.Convert2Pdf, FieldType.Enabled,
      FieldType.Visible, FieldType.DeleteJPEGsUponConvert2PDF, FieldType.IncreaseContrast, FieldType.CompensateExposure,
      FieldType.AutoDeskew, FieldType.DoOCR, FieldType.IncludeVoiceMail, FieldType.AdjustWhiteBalance, FieldType.Right2Left);

  /** Reads the preferences SettingsOkTask stores that loadSettings does not read. */
  public void loadPreferences() {

    SharedPreferences prefs = getSharedPrefs();
    scanAndSendStatus = prefs.getBoolean("ScanAndSendStatus", scanAndSendStatus);
    keepScreenOn = prefs.getBoolean("KeepScreenOnStatus", keepScreenOn);
    takeAudioFocus = prefs.getBoolean("TakeAudioFocusStatus", takeAudioFocus);
    toolbarAtTop = prefs.getBoolean("ToolbarAtTop", toolbarAtTop);
    showBullseye = prefs.getBoolean("ShowBullseye", showBullseye);
    bitmapRotate180 = prefs.getBoolean("BitmapRotate180", bitmapRotate180);
    trimVPixels = prefs.getInt("TrimVPixels", trimVPixels);
    trimHPixels = prefs.getInt("TrimHPixels", trimHPixels);
    settingValue = prefs.getBoolean(settingKey, settingValue);
  }

  /** Stores an on/off preference; any thread. */
  public void setBoolean(String key, boolean value) {

    getSharedPrefs().edit().putBoolean(key, value).commit();
  }

  /** Stores a number preference; any thread. */
  public void setInt(String key, int value) {

    getSharedPrefs().edit().putInt(key, value).commit();
  }

  /** The OCR language on this line of languages.txt is the one picked (SettingsOkTask, worker thread). */
  public void selectIndex(int index) {

    languageIndex = index;
  }

  /** The other file a language keeps in Config: its OCR data under its code; empty when the name is the code. */
  public static String getAltFileName(String language) {

    String code = toOcrLanguages(language);
    return code.isEmpty() || code.equalsIgnoreCase(language.trim()) ? "" : code + ".traineddata";
  }

  /** Stores the Smartphone screen's parcel with the language picked and the language list (SettingsOkTask, worker thread). */
  public void applyParcel(CloudParcel parcel) {

    if (languageIndex >= 0)
      parcel.setField(FieldType.LanguageIdx, String.valueOf(languageIndex));
    String languages = settingsMap.get("languages");
    if (languages != null)
      parcel.setField(FieldType.OCRLanguagesCSV, languages);
    saveCloudParcel(parcel);
  }

  /** The OCR languages the app offers (SaveLanguageTask, UI thread); the one picked is installed and becomes the OCR language. */
  public void showAvailableLanguages(final ArrayList<DeviceInfo> languages) {

    String[] names = new String[languages.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = languages.get(i).getAddress();
    new AlertDialog.Builder(this).setTitle(getLocalizedString("ocr")).setItems(names, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        new SaveLanguageTask(which, true, null, MainActivity.this).execute();
      }
    }).setNegativeButton(android.R.string.cancel, null).show().getListView().setOnItemLongClickListener(
        // A long press removes the language's installed file from Config, where the pick put it.
        new android.widget.AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            new DeleteOCRAsync(languages.get(position), configDir + File.separator, null, MainActivity.this).execute();
            return true;
          }
        });
  }

  /** The language picked is installed and stored (SaveLanguageTask, UI thread): tells the user the OCR languages now used. */
  public void onLanguageSaved() {

    CloudParcel parcel = getCloudParcel(DestinationType.PDF);
    View box = settingsForm == null ? null : settingsForm.findViewWithTag(FieldType.OCRLanguagesCSV);
    if (box instanceof android.widget.EditText && parcel != null)
      ((android.widget.EditText) box).setText(parcel.getField(FieldType.OCRLanguagesCSV));
    showMessage(String.format("%s: %s", getLocalizedString("ocr"), parcel == null ? "" : parcel.getField(FieldType.OCRLanguagesCSV)));
  }

  /** The language picked stays the stored one (SaveLanguageTask, when the language list could not be read). */
  public void restoreLanguage() {

    CloudParcel parcel = getCloudParcel(DestinationType.Smartphone);
    String stored = parcel == null ? "" : parcel.getField(FieldType.LanguageIdx);
    selectIndex(stored.isEmpty() ? -1 : Integer.parseInt(stored));
  }

  /** The destinations may write to the storage; request asks the user when they may not yet. */
  public boolean checkPermissions(boolean request) {

    if (android.os.Build.VERSION.SDK_INT < 23
        || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED)
      return true;
    if (request)
      requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
    return false;
  }

  /** The destination's button shows it on or off (DestinationToggleTask, UI thread); the engine links the computer only while it is on. */
  public void updateDestinationButtons(DestinationType destination, boolean enabled) {

    if (destination == DestinationType.Computer) {
      computerEnabled = isParcelUsable(getCloudParcel(destination));
      // The engine is told whether the paid-for destination is on (CloudTransfer.setCloudEnabled).
      if (hostConnection != null)
        hostConnection.setCloudEnabled(computerEnabled);
    }
    if (previewView != null)
      previewView.setDestinationFlag(destination, enabled);
    updateControls();
  }

  /** The fields a destination's settings screen edits, in screen order. */
  public static FieldType[] getSettingsFields(DestinationType type) {

    switch (type) {
      case Smartphone:
        return new FieldType[] {FieldType.FlashTypeIdx, FieldType.WhiteBalanceIdx, FieldType.Convert2Pdf,
            FieldType.DeleteJPEGsUponConvert2PDF, FieldType.SmartphoneFolder};
      case Email:
        return new FieldType[] {FieldType.Username, FieldType.Password, FieldType.EmailFrom, FieldType.EmailTo,
            FieldType.EmailSubject, FieldType.EmailMessage, FieldType.SmtpServer, FieldType.SmtpPort, FieldType.SecurityTypeIdx,
            FieldType.Convert2Pdf};
      case PDF:
        return new FieldType[] {FieldType.PaperSizeIdx, FieldType.ColorModeIdx, FieldType.IncreaseContrast,
            FieldType.CompensateExposure, FieldType.PictureQuality, FieldType.DoOCR, FieldType.OCRLanguagesCSV, FieldType.RenameFile};
      default:
        return new FieldType[] {FieldType.Account, FieldType.Folder, FieldType.Convert2Pdf};
    }
  }

  /** Opens a destination's settings screen; OK saves the parcel through SaveSettingsTask. */
  public void editParcel(CloudParcel parcel) {

    showSettingsScreen(parcel, getSettingsFields(parcel.getType()), new View[0], saveSettings(parcel));
  }

  /** The PDF settings screen; pdfOption adds the document keywords. */
  public void showPdfSettings(CloudParcel parcel, boolean pdfOption) {

    FieldType[] fields = getSettingsFields(DestinationType.PDF);
    if (pdfOption) {
      fields = java.util.Arrays.copyOf(fields, fields.length + 1);
      fields[fields.length - 1] = FieldType.Keywords;
    }
    View language = screenButton("ocr_language", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new SaveLanguageTask(-1, true, null, MainActivity.this).execute();
      }
    });
    showSettingsScreen(parcel, fields, new View[] {language}, saveSettings(parcel));
  }

  /** The Computer settings screen with the link's state; OK saves and links through SaveSettingsTask. */
  public void showComputerSettings(CloudParcel parcel, boolean linked, String address, int level) {

    showSettingsScreen(parcel, getSettingsFields(DestinationType.Computer), new View[] {statusView(linked, address, level)},
        saveSettings(parcel));
  }

  /** Opens the Computer settings screen once DoSettingsTask has probed the link. */
  public void showComputerSettings(boolean pdfOption) {

    new DoSettingsTask(DestinationType.Computer, pdfOption, null, this).execute();
  }

  /**
   * The Smartphone settings screen: the parcel's fields, the app preferences and, as DoSettingsTask asks, deskew,
   * OCR and contrast; OK stores them through SettingsOkTask.
   */
  public void showSmartphoneSettings(final CloudParcel parcel, boolean deskew, boolean ocr, boolean contrast) {

    List<FieldType> fields = new ArrayList<FieldType>(java.util.Arrays.asList(getSettingsFields(DestinationType.Smartphone)));
    if (deskew)
      fields.add(FieldType.AutoDeskew);
    if (ocr)
      fields.add(FieldType.DoOCR);
    if (contrast)
      fields.add(FieldType.IncreaseContrast);
    final String[] flagKeys = {"ScanAndSendStatus", "ShowARButtonStatus", "KeepScreenOnStatus", "TakeAudioFocusStatus",
        "ShowTimerButtonStatus", "ToolbarAtTop", "ShowBullseye", "BitmapRotate180", settingKey};
    final boolean[] flags = {scanAndSendStatus, arButtonVisible, keepScreenOn, takeAudioFocus, micLockAllowed, toolbarAtTop,
        showBullseye, bitmapRotate180, settingValue};
    final String[] numberKeys = {"TimerSeconds", "TrimVPixels", "TrimHPixels"};
    final int[] numbers = {timerSeconds, trimVPixels, trimHPixels};
    final View[] views = new View[flags.length + numberKeys.length * 2];
    for (int i = 0; i < flags.length; i++)
      views[i] = checkBox(flagKeys[i], flags[i]);
    for (int i = 0; i < numberKeys.length; i++) {
      views[flags.length + i * 2] = label(numberKeys[i]);
      views[flags.length + i * 2 + 1] = textBox(numberKeys[i], String.valueOf(numbers[i]));
    }
    // The PDF settings screen opens from here.
    View[] shown = withView(views, screenButton("pdf_settings", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new DoSettingsTask(DestinationType.PDF, false, null, MainActivity.this).execute();
      }
    }));
    showSettingsScreen(parcel, fields.toArray(new FieldType[0]), shown, new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < flags.length; i++)
          flags[i] = ((android.widget.CheckBox) views[i]).isChecked();
        for (int i = 0; i < numberKeys.length; i++)
          numbers[i] = readNumber((android.widget.EditText) views[flags.length + i * 2 + 1], numbers[i]);
        scanAndSendStatus = flags[0];
        arButtonVisible = flags[1];
        keepScreenOn = flags[2];
        takeAudioFocus = flags[3];
        micLockAllowed = flags[4];
        toolbarAtTop = flags[5];
        showBullseye = flags[6];
        bitmapRotate180 = flags[7];
        settingValue = flags[8];
        autoContinueAfterSubmit = settingValue;
        timerSeconds = numbers[0];
        trimVPixels = numbers[1];
        trimHPixels = numbers[2];
        new SettingsOkTask(parcel, -1, "", new ArrayList<String>(), "", null, MainActivity.this).execute();
      }
    });
  }

  /** A destination's details (the Email form): its settings with its PDF settings. */
  public void showDestinationDetails(DestinationType type, CloudParcel parcel, CloudParcel pdfParcel) {

    showDestinationDetails(type, parcel, pdfParcel, true);
  }

  /** A destination's details; withDetails adds its PDF settings. */
  public void showDestinationDetails(DestinationType type, CloudParcel parcel, CloudParcel pdfParcel, boolean withDetails) {

    showDestinationDetails(type, parcel, pdfParcel, false, withDetails);
  }

  /** A destination's details; enable turns the destination on with the OK (an SD card being switched on without its folder). */
  public void showDestinationDetails(DestinationType type, CloudParcel parcel, CloudParcel pdfParcel, boolean enable, boolean withDetails) {

    showDetails(type, parcel, pdfParcel, enable, withDetails, new View[0]);
  }

  /** The Computer's details, with the link's state. */
  public void showDestinationDetails(DestinationType type, CloudParcel parcel, CloudParcel pdfParcel, boolean withDetails,
                                     boolean linked, String status, int level) {

    showDetails(type, parcel, pdfParcel, false, withDetails, new View[] {statusView(linked, status, level)});
  }

  private void showDetails(DestinationType type, final CloudParcel parcel, CloudParcel pdfParcel, final boolean enable,
                           boolean withDetails, View[] views) {

    if (withDetails && pdfParcel != null) {
      StringBuilder pdf = new StringBuilder(getLocalizedString("convert_pdf"));
      for (FieldType field : getSettingsFields(DestinationType.PDF))
        pdf.append(String.format("\n%s: %s", field.name(), pdfParcel.getField(field)));
      views = withView(views, label(pdf.toString()));
    }
    if (type == DestinationType.Smartphone || type == DestinationType.SDCard || type == DestinationType.Computer) {
      views = withView(views, browseButton(type, parcel));
    }
    final Runnable save = saveSettings(parcel);
    // Drive's details: ticked, the OK turns Drive off and forgets its account and token.
    final android.widget.CheckBox driveOff = type == DestinationType.GDrive ? checkBox("DisableGDrive", false) : null;
    if (driveOff != null) {
      views = withView(views, driveOff);
    }
    showSettingsScreen(parcel, getSettingsFields(type), views, new Runnable() {
      @Override
      public void run() {
        if (enable)
          parcel.setField(FieldType.Enabled, "true");
        save.run();
        if (driveOff != null && driveOff.isChecked())
          new DisableGDriveTask(false, null, MainActivity.this).execute();
        // An SD card without its folder: the system's picker grants the tree (onActivityResult 7895).
        if (parcel.getType() == DestinationType.SDCard && parcel.getField(FieldType.Account).isEmpty())
          BrowseSafTask.openDocumentTree(MainActivity.this, null);
      }
    });
  }

  private Runnable saveSettings(final CloudParcel parcel) {

    return new Runnable() {
      @Override
      public void run() {
        new SaveSettingsTask(parcel, false, "", null, MainActivity.this).execute();
      }
    };
  }

  /**
   * A settings screen: the views (boxes tagged with their preference keys), then one box per field, tagged with its
   * field (a tick box for an on/off field);
   * OK writes the boxes into parcel and runs save.
   */
  private void showSettingsScreen(final CloudParcel parcel, final FieldType[] fields, View[] views, final Runnable save) {

    android.widget.LinearLayout form = new android.widget.LinearLayout(this);
    form.setOrientation(android.widget.LinearLayout.VERTICAL);
    for (View view : views)
      form.addView(view);
    final View[] boxes = new View[fields.length];
    for (int i = 0; i < fields.length; i++) {
      String value = parcel.getField(fields[i]);
      if (onOffFields.contains(fields[i])) {
        boxes[i] = checkBox(fields[i].name(), Boolean.parseBoolean(value));
      } else {
        form.addView(label(fields[i].name()));
        boxes[i] = textBox(fields[i].name(), value);
      }
      boxes[i].setTag(fields[i]);
      form.addView(boxes[i]);
    }
    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
    scroll.addView(form);
    settingsForm = form;
    new android.app.AlertDialog.Builder(this)
        .setTitle(String.format("%s: %s", getLocalizedString("settings"), parcel.getType()))
        .setView(scroll)
        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int which) {
            for (int i = 0; i < fields.length; i++) {
              parcel.setField(fields[i], boxes[i] instanceof android.widget.CheckBox
                  ? String.valueOf(((android.widget.CheckBox) boxes[i]).isChecked())
                  : ((android.widget.EditText) boxes[i]).getText().toString());
            }
            save.run();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private View statusView(boolean linked, String address, int level) {

    String status = String.format(Locale.US, "%s: %s (%d)", getLocalizedString("wifi_network"), address, level);
    return label(linked ? String.format("%s\n%s", status, getLocalizedString("computer_linked")) : status);
  }

  /** A settings screen's button with the text of key, tagged key. */
  /** views with view added at the end. */
  private static View[] withView(View[] views, View view) {

    View[] more = java.util.Arrays.copyOf(views, views.length + 1);
    more[views.length] = view;
    return more;
  }

  private View screenButton(String key, View.OnClickListener click) {

    android.widget.Button button = new android.widget.Button(this);
    button.setText(getLocalizedString(key));
    button.setTag(key);
    button.setOnClickListener(click);
    return button;
  }

  private android.widget.TextView label(String text) {

    android.widget.TextView label = new android.widget.TextView(this);
    label.setText(text);
    return label;
  }

  private android.widget.EditText textBox(String hint, String value) {

    android.widget.EditText box = new android.widget.EditText(this);
    box.setHint(hint);
    box.setText(value);
    box.setTag(hint);
    return box;
  }

  private android.widget.CheckBox checkBox(String text, boolean checked) {

    android.widget.CheckBox box = new android.widget.CheckBox(this);
    box.setText(text);
    box.setChecked(checked);
    box.setTag(text);
    return box;
  }

  private static int readNumber(android.widget.EditText box, int fallback) {

    try {
      return Integer.parseInt(box.getText().toString().trim());
    } catch (NumberFormatException ex) {
      return fallback;
    }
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
    return loadCloudParcel(new File(configDir, type.name() + ".cfg"));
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

  // The bound transfer service with its engine, as the tasks reach it (its pending count, status and
  // accounts); null until the activity binds it.
  public CloudTransfer hostConnection = null;
  // The Wi-Fi panel shown while the computer's network is joined, and the ids of its label and
  // signal icon; null while no panel is shown.
  public View wifiPanel = null;
  public int wifiLabelId = 0;
  public int wifiIconId = 0;
  public final WifiConnector connector = new WifiConnector();

  /**
   * The service's Wi-Fi report "<ssid>,<level>," in the Wi-Fi panel (made once, over the camera view): the
   * network and its signal bars; the bars' button joins that network (ReconnectTask).
   */
  private void showWifiReport(String report) {

    int end = report.lastIndexOf(',', report.length() - 2);
    if (wifiPanel == null) {
      android.widget.LinearLayout panel = new android.widget.LinearLayout(this);
      android.widget.TextView label = new android.widget.TextView(this);
      wifiLabelId = View.generateViewId();
      label.setId(wifiLabelId);
      final android.widget.ImageButton icon = new android.widget.ImageButton(this);
      wifiIconId = View.generateViewId();
      icon.setId(wifiIconId);
      icon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          new ReconnectTask(String.valueOf(wifiPanel.findViewById(wifiLabelId).getTag()), "", null, MainActivity.this).execute();
        }
      });
      panel.addView(label);
      panel.addView(icon);
      // Above the thumbnail strip, clear of the overlay's and the editor's buttons.
      FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
      place.bottomMargin = 2 * captureOverlay.getToolbarHeight();
      ((FrameLayout) findViewById(R.id.camera_preview)).addView(panel, place);
      wifiPanel = panel;
    }
    ReconnectTask.showWifi(this, report.substring(0, end), Integer.parseInt(report.substring(end + 1, report.length() - 1)));
  }

  /** The Wi-Fi panel's label: "<label>: <ssid>". */
  public String formatWifiLabel(String label, String ssid) {

    return String.format("%s: %s", label, ssid);
  }

  /** A file came from the computer into the phone: the media store learns of it and the user is told. */
  public void onFileDownloaded(String path) {

    MediaScannerConnection.scanFile(getApplicationContext(), new String[] {path}, null, null);
    showMessage(String.format(getLocalizedString("file_copied_success"), "1", path));
  }

  /** Joins a Wi-Fi network by name and password (WPA, or open when there is no password). */
  public class WifiConnector {

    private volatile boolean ready = false;

    /** Asks Android to join ssid; false with the reason in error when it refuses. */
    public boolean connect(String ssid, String password, String security, StringBuilder error) {

      try {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifi.isWifiEnabled())
          wifi.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = String.format("\"%s\"", ssid);
        if (password == null || password.isEmpty())
          config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else
          config.preSharedKey = String.format("\"%s\"", password);
        int id = wifi.addNetwork(config);
        ready = id != -1 && wifi.enableNetwork(id, true) && wifi.reconnect();
        if (!ready)
          error.append(getLocalizedString("error_g2gnetwork_down"));
        return ready;
      } catch (Exception ex) {
        error.append(ex.getMessage());
        return false;
      }
    }

    /** Joined by the last connect, or on a Wi-Fi network now. */
    public boolean isReady() {

      com.brivetia.skanappplus.network.ItemInfo network = NetworkReceiver.getCurrentNetwork(getApplicationContext());
      return ready || network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void setReady(boolean ready) {

      this.ready = ready;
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

  /**
   * Absolute path of the app folder "SkanAppPlus/<X>", made when missing: on the external storage, but Config, Cloud
   * and Failed, whose settings and parcels hold the destinations' passwords and tokens, in the app's private folder.
   */
  public static String getFolderPath(String folder) {

    boolean secret = folder.endsWith("/Config") || folder.endsWith("/Cloud") || folder.endsWith("/Failed");
    File dir = new File(secret ? SkanAppPlus.privateDir : Environment.getExternalStorageDirectory(), folder);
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
