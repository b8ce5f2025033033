package com.brivetia.skanappplus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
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

  // ---- Page editor, stamp and signature, voice note (helper EDITOR) ----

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

    try {
      android.media.MediaRecorder recorder = new android.media.MediaRecorder();
      recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.THREE_GPP);
      recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AMR_NB);
      recorder.setOutputFile(path);
      recorder.prepare();
      recorder.start();
      audioRecorder = recorder;
      recordingPath = path;
    } catch (Exception ex) {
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
    // picked from the gallery (onActivityResult: AddImageAsync saves it).
    @Override
    public void start() {

      android.graphics.Bitmap stamp = signaturePath.isEmpty() ? null : android.graphics.BitmapFactory.decodeFile(signaturePath);
      if (stamp != null) {
        previewView.setOverlayBitmap(stamp, false);
        return;
      }
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
      pick.setType("image/*");
      startActivityForResult(pick, pickImageRequest);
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
            paint.setColor(stroke.width);
            paint.setStrokeWidth(stroke.widthType == PenWidthType.THIN ? PreviewOverlay.activeSlot
                : stroke.widthType == PenWidthType.THICK ? PreviewOverlay.frameCounter : PreviewOverlay.captureCount);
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

    // Stop the voice note: kept (done) or dropped (cancelled).
    @Override
    public void setRotation(int pageIndex, int width, int height, boolean keep) {

      if (keep) {
        new StopAudioRecorderTask(null, null, MainActivity.this).execute();
      } else {
        StringBuilder path = new StringBuilder();
        if (stopAudioRecorder(null, path))
          new File(path.toString()).delete();
        recordingPath = null;
      }
    }

    // Long press on a destination: where it sends the pages.
    @Override
    public void setOutput(DestinationType destination) {

      CloudParcel parcel = getCloudParcel(destination);
      if (parcel != null)
        showMessage(String.format("%s: %s %s", destination.name(), parcel.getField(FieldType.Account), parcel.getField(FieldType.Folder)));
    }

    // The destination confirmed on the dock (Smartphone when none is left on) takes the pages.
    @Override
    public void setDestination(DestinationType destination) {

      CloudParcel parcel = getCloudParcel(destination);
      if (parcel == null)
        return;
      parcel.setField(FieldType.Enabled, "true");
      saveCloudParcel(parcel);
      PreviewOverlay editor = getEditor();
      if (editor != null)
        editor.setDestinationStatus(parcel);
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

      previewView.refresh();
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
      previewView.canToggle(true);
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

    DrawImageView pad = showSignaturePad();
    pad.setOCRorImageMode(true);
    pad.setTag(contents);
    pad.setImageBitmap(page);
    pad.setEnabled(isEditable);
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
