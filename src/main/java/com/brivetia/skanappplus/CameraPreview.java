/*
 * Drives an android.hardware.Camera preview for a scanning screen. It picks preview and picture
 * sizes, sets focus, flash, white balance and scene modes, and passes many UI calls through to an
 * attached PreviewOverlay, mostly with a fallback value when none is attached. Each preview frame
 * reaches onPreviewFrame, which first serves any pending snapshot. It then either copies the frame
 * into a one-slot queue for page-corner detection on a separate thread, or, when an auto mode is
 * on, has processFrame cut the mic, capture and submit regions out of the frame and post a
 * bitmask; the worker thread runs a MeanVarianceDetector per region and starts recording, a
 * capture or an upload through the overlay when a region changes. Camera calls are gated by
 * previewReadyFlags, which onMeasure, surfaceCreated and surfaceChanged set and surfaceDestroyed
 * clears, and setCamera has to come before the surface callbacks, which return early while no
 * camera is set.
 */
package com.brivetia.skanappplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.googlecode.leptonica.android.Edge;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A `ViewGroup` hosting the camera's `SurfaceView`. It handles preview frames, autofocus and
 * surface callbacks, and starts a worker thread in its constructor. A second thread (auto crop)
 * starts on the first queued frame; `shutdown` stops both. Many fields are static and shared
 * by every instance.
 */
public class CameraPreview extends ViewGroup implements Camera.AutoFocusCallback, Camera.OnZoomChangeListener
    , Camera.PreviewCallback, SurfaceHolder.Callback {
  /**
   * Preference key for the flash mode; saveState writes the enum's int value under it and
   * restoreState reads it back, with 0 as the default when the key is absent.
   */
  private static final String FLASH_MODE_KEY = "FlashMode";
  /**
   * Read by the region and corner mapping code as a rotation index 0 to 3 (switch cases 0 to 3,
   * and `& 3` in mapCornersToPreview); other values reach the default branches, which leave the
   * origin unrotated. Written through setDisplayCurrentRotationX.
   */
  public static int mDisplayRotation;
  /**
   * The three auto-mode switches are written only through setAutoCaptureOn, setAutoSubmitOn and
   * setAutoMicOn, which also lift mSuppressAutoCrop when a mode is turned on; isArProcessingActive
   * reads all three on every frame.
   */
  private static boolean mAutoCaptureOn;
  private static boolean mAutoSubmitOn;
  private static boolean mAutoMicOn;
  public static final int CAPTURE_FLAG = 0x01;
  public static final int CAPTURE_RELEASE_FLAG = 0x02;
  public static final int SUBMIT_FLAG = 0x04;
  private static final String mLogTag = "Preview";
  /**
   * Both are rebuilt by doCropAuto for every auto-crop frame; decodeFrame compresses exactly the
   * mBoundingFrame area, the whole preview frame, so it relies on doCropAuto having filled it
   * first.
   */
  private static Rect mCroppingRect = new Rect();
  private static Rect mBoundingFrame = new Rect();
  /**
   * Green channel of one pixel of each region, written by processFrame whenever that region is
   * analysed; volatile so other threads reading them see the latest value.
   */
  public static volatile int mMicGreenValue = 0;
  public static volatile int mCaptureGreenValue = 0;
  public static volatile int mSubmitGreenValue = 0;
  /**
   * Thickness, in preview pixels, of the reference strip cut next to each detection region; the
   * reference pixel arrays hold region width times this many pixels.
   */
  private static int mSampleRows = 10;
  /**
   * View size over preview size, the larger of the long-side and short-side ratios; chooseSizes
   * and surfaceChanged recompute it, and getARMargin scales mSampleRows by it.
   */
  private static float mPreviewScale = 1.0f;
  /**
   * Bitmask of mFLAG_* capabilities reported by the camera; readSupportedCaps fills it and only
   * runs while it is 0, so the first answer is kept.
   */
  private static int mSupportedCaps = 0;
  /**
   * Scene and focus choices made by applySceneMode, which only runs while this is 0; resetCapture
   * zeroes it so the next surface callback chooses again, and setCameraCaps can swap continuous
   * for auto focus in it.
   */
  private static int mAppliedCaps = 0;
  public static FlashModeType mFlashMode = FlashModeType.Off;
  /**
   * Flash modes the camera lists: 0x01 on, 0x02 auto, 0x04 torch, as set in readSupportedCaps;
   * surfaceChanged only applies a mode whose bit is set.
   */
  public static int mSupportedFlashBits = 0;
  public static WhiteBalanceType mWhiteBalance = WhiteBalanceType.Auto;
  /**
   * Starts with bit 0x01 (auto) set, so setWhiteBalanceMode can apply auto white balance before
   * readSupportedCaps has run; the other bits follow setWhiteBalanceMode's table.
   */
  public static int mSupportedWhiteBalanceBits = 1;
  /**
   * Deferred work for the delayed task posted in surfaceChanged: bit 1 asks for a focus at the
   * centre, bit 2 for a capture trigger; set with addPendingFlag and cleared once done.
   */
  private static int mPendingFlag = 0;
  /**
   * Read by the worker thread to hold back automatic mic, capture and submit while a focus runs;
   * onFocusResult clears it.
   */
  private static volatile boolean mIsFocusing = false;
  /**
   * Orders camera sizes by area, smallest first; built once and shared, so size searches that scan
   * a sorted list from its end meet the largest sizes first.
   */
  private static Comparator<Camera.Size> mSizeComparator = null;
  /**
   * Text given before an overlay is attached; setOverlay shows it and then clears it.
   */
  private static String mPendingText = null;
  /* bit 1: measured, bit 2: surface created, bit 4: surface changed */
  public static int previewReadyFlags = 0;
  /**
   * When false, isArProcessingActive returns false and the auto-crop queueing tests fail, so no
   * frame analysis happens; both setters also reset the colour mode to Color.
   */
  private static boolean doHidePreview = true;
  private static boolean mOcrEditing = false;
  private static ColorModeType mColorModeType = ColorModeType.Color;
  private static float mEnhanceFraction = 0.5f;
  /**
   * Capture arguments held while a focus runs; onAutoFocus unloads and delivers them after a
   * successful focus.
   */
  private static PageInfo mDeferredPageLayout = new PageInfo();
  /**
   * Four corners as x,y pairs, filled by Edge.findPageCorners in sobelFilter and then handed to
   * the overlay; one array is reused by every call.
   */
  private static float[] mEdgePoints = new float[8];

  /**
   * Preview format from the camera parameters; processFrame only runs when it is 17, and every
   * YuvImage here is built with it.
   */
  private int mPreviewFormat;
  private Camera mCamera;
  private int mCameraId;
  private int mDisplayOrientation;
  private PreviewOverlay mOverlay;
  /**
   * Region and reference pixels for the capture detector; processFrame fills them on the preview
   * callback and the worker thread reads them. New arrays replace them when the decoded region
   * width changes, which is why the references are volatile.
   */
  private volatile int[] mCaptureRegionPixels;
  private volatile int[] mCaptureRefPixels;
  /**
   * Same roles for the submit region.
   */
  private volatile int[] mSubmitRegionPixels;
  private volatile int[] mSubmitRefPixels;
  /**
   * Same roles for the mic region.
   */
  private volatile int[] mMicRegionPixels;
  private volatile int[] mMicRefPixels;
  /**
   * Each detector is created by the worker on the first action for its region, with the region
   * width known at that time; markDirty is called when a region is switched off, and focusAtPoint
   * and onFocusResult pause and resume the capture and submit detectors.
   */
  private volatile MeanVarianceDetector mCaptureDetector;
  private volatile MeanVarianceDetector mSubmitDetector;
  private volatile MeanVarianceDetector mMicDetector;
  /**
   * Maps surface coordinates into the camera's focus-area space; built in surfaceChanged, so
   * computeTouchRect only works after it, which focusAtPoint ensures by checking ready bit 4.
   */
  private Matrix mFocusMatrix;
  /**
   * Detection regions in view coordinates, set by the overlay callbacks showRegion, setArSubmit
   * and showRegionAnimated; processFrame maps them into preview pixels.
   */
  private Rect mCaptureRect;
  private Rect mSubmitRect;
  private Rect mMicRect;
  /**
   * Milliseconds the last processFrame pass and the last worker pass took; both feed
   * mNextPreviewTime.
   */
  private long mLastFrameTime;
  private long mLastThreadTime;
  /**
   * Wall-clock time before which processFrame may skip a frame; see its throttle.
   */
  private long mNextPreviewTime;
  private PageViewCallbacks mCameraCallback;
  private ScanSession mDestinationCallback;
  private final int messageDelayMillis = 10000;
  /**
   * Chosen in chooseSizes, then replaced in surfaceChanged by the size the camera parameters
   * report, which is the size frames arrive in.
   */
  private Camera.Size mPreviewSize = null;
  /**
   * Longer and shorter measured side of this view; processFrame does nothing while either is 0,
   * and the view-to-preview mapping treats the view as long by short.
   */
  private int mLongSide = 0;
  private int mShortSide = 0;
  /**
   * Picture size chosen in chooseSizes to match the preview's aspect; surfaceChanged applies it.
   */
  private Camera.Size mPictureSize = null;
  private List<Camera.Size> mSupportedPreviewSizes = null;
  private List<Camera.Size> mSupportedPictureSizes = null;
  private List<Integer> mSupportedPreviewFormats = null;
  /**
   * Capability bits stored in mSupportedCaps and mAppliedCaps.
   */
  private int mFLAG_STEADY_PHOTO = 0x01;
  private int mFLAG_CONTINUOUS_FOCUS = 0x04;
  private int mFLAG_AUTO_FOCUS = 0x08;
  private int mFLAG_FIXED_FOCUS = 0x10;
  private int mFLAG_SPORTS = 0x20;
  private int mFLAG_ACTION = 0x40;
  private int mFLAG_FOCUS_AREAS = 0x80;
  private int mFLAG_METERING_AREAS = 0x100;
  private boolean mSceneModeEnabled = false;
  /**
   * Degrees subtracted from the sensor orientation when surfaceChanged sets the display
   * orientation.
   */
  private int mExtraDegree = 0;
  /**
   * Becomes true on the first setCameraExtraDegree call; until then surfaceChanged records each
   * computed orientation in mExtraDegreeStartedAs.
   */
  private boolean mExtraDegreeStarted = false;
  private int mExtraDegreeStartedAs = 0;
  private int mMeasuredWidth = 0;
  private int mMeasuredHeight = 0;
  /**
   * processFrame skips a frame only while the counter, after its increment, is below
   * mFrameSkipInterval and the time is before mNextPreviewTime; with the interval at 1 the counter
   * test is 1 < 1, false, so no frame is skipped.
   */
  private int mFrameCounter = 0;
  private int mFrameSkipInterval = 1;
  /**
   * System.nanoTime of the last automatic mic start; another start needs one second to pass, an
   * automatic stop two.
   */
  private volatile long mAutoMicTimeStamp = 0;
  /**
   * One second in nanoseconds, for comparisons with System.nanoTime.
   */
  private final long ONE_SECOND = 1000000000L;
  /**
   * Qualifying steady mic passes without a significant change needed before auto mic stops
   * recording; reset to this on each automatic start.
   */
  private final int IDLE_MIC_COUNTER_RESET = 3;
  private volatile int mIdleMicCounter = IDLE_MIC_COUNTER_RESET;
  /**
   * True while an automatic capture is in flight, so the worker calls requestCapture only while it
   * is false. Cleared on refusal, in resetCaptureState, applyAutoModes(false), showRegion, the
   * continuous-focus capture callback, and onFocusResult when the overlay is not in focus.
   */
  private volatile boolean mIsCaptureMode = false;
  /**
   * Set when a region is switched on, so the next processed frame posts that region's first action
   * and the worker analyses with the initial flag.
   */
  private volatile boolean mCaptureFirstPending = false;
  private volatile boolean mSubmitFirstPending = false;
  private volatile boolean mMicFirstPending = false;
  /**
   * True when the mic region is enabled with dontRecord; the worker then ignores mic bits and
   * processFrame skips the mic region.
   */
  private volatile boolean mSuppressVoice = false;
  /**
   * Values for mCaptureState; see setSnapshotRequested.
   */
  public final int SNAPSHOT_NONE = 0;
  public final int SNAPSHOT_REQUESTED = 1;
  public final int SNAPSHOT_READY = 2;
  /**
   * `SNAPSHOT_NONE`, `SNAPSHOT_REQUESTED` (snapshot requested) or `SNAPSHOT_READY` (snapshot ready).
   */
  private volatile int mCaptureState = 0;
  /**
   * JPEG bytes of the last snapshot, written by saveSnapshot on the preview callback; meaningful
   * only once isSnapshotReady returns true.
   */
  public byte[] mSnapshotData = null;
  /**
   * Region and reference rectangles in preview pixels, rewritten by mapRegionRects for every
   * analysed frame.
   */
  private Rect mSourceCaptureRect = new Rect();
  private Rect mReferenceCaptureRect = new Rect();
  private Rect mSourceSubmitRect = new Rect();
  private Rect mReferenceSubmitRect = new Rect();
  private Rect mSourceMicRect = new Rect();
  private Rect mReferenceMicRect = new Rect();
  /**
   * Once an automatic capture or submit fires, its latch stays set until a steady pass reports no
   * significant change or the region is set again, so one lasting change fires once.
   */
  private volatile boolean mLatchCaptured = false;
  private volatile boolean mLatchSubmitted = false;
  /**
   * processFrame only puts into this when it is empty, so at most one bitmask waits; the worker
   * blocks in take until one arrives.
   */
  private LinkedBlockingQueue<Integer> mFlagQueue = new LinkedBlockingQueue<Integer>();
  /**
   * Bits of the posted bitmask: each region has a first bit and a steady bit.
   */
  private final int mCaptureFirstAction = 0x01;
  private final int mCaptureSteadyAction = 0x02;
  private final int mSubmitFirstAction = 0x04;
  private final int mSubmitSteadyAction = 0x08;
  private final int mMicFirstAction = 0x10;
  private final int mMicSteadyAction = 0x20;
  /**
   * Row width handed to a detector's constructor; 180 until processFrame measures the mapped
   * region, then kept in step with the decoded region width.
   */
  private int mMicRegionWidth = 180;
  private int mCaptureRegionWidth = 180;
  private int mSubmitRegionWidth = 180;
  private float mPreviewAspectRatio = 1.5f;
  private boolean mAutoCropProtected = false;
  private float mLuxLevel = 0;
  /**
   * Cached focus mode; empty until camera parameters are read, so isContinuousFocus is false
   * before that.
   */
  private String mFocusMode = "";
  /**
   * Set by prepareSubmit; the next enabling setArSubmit call consumes it and does not forward the
   * rectangle.
   */
  private boolean mSkipSubmitScroll = false;
  public final int MODE_ONE = 0x01;
  public final int MODE_TWO = 0x02;
  /**
   * While true, frame analysis and auto-crop queueing stop; turning any auto mode on, and every
   * onFocusResult, clear it.
   */
  private boolean mSuppressAutoCrop = false;
  /**
   * Mirrors LocationInfo.hasLocation; isArProcessingActive keeps it updated and reports each
   * change through setLocation.
   */
  private boolean mTestingEnabled = false;
  private Thread mWorkerThread = null;
  private final int mDefaultWaitMillis = 2000;
  /**
   * Milliseconds after a tap focus before focusAtPoint's delayed task returns the camera to
   * continuous focus.
   */
  private int mFocusDelay = 5000;
  /**
   * JPEG quality for the small region crops in processFrame; the snapshot and the auto-crop decode
   * use 100.
   */
  private int mJpegQuality = 40;
  /**
   * True while doCropAuto runs; no frames are queued for auto crop meanwhile.
   */
  private volatile boolean mAutoCropBusy = false;
  private Thread autoCropThread = null;
  /**
   * Holds the newest frame copy for the auto-crop thread; queueFrameForCrop clears it before
   * adding, so older frames are dropped.
   */
  private LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>();
  /**
   * Serialises decodeFrame, which shares timingArray, mDecodeScale and mEdgePoints across calls.
   */
  private Object lockMonitor = new Object();
  /**
   * inSampleSize for the auto-crop decode; decodeFrame raises it to 2 once a pass takes over 1200
   * ms, and nothing here lowers it again.
   */
  private int mDecodeScale = 1;
  private View mSeekBarView = null;
  private final String label = "doSobel";
  /**
   * Index 0 holds the start time, index 1 the end time, for logElapsed.
   */
  private final long timingArray[] = new long[2];
  private SurfaceView mSurfaceView;
  private SurfaceHolder mSurfaceHolder;

  /**
   * The SurfaceView becomes the only child, which onLayout lays out as child 0; the worker thread
   * starts here, so each instance needs shutdown to stop it.
   */
  public CameraPreview(Context context) {
    super(context);
    mSurfaceView = new SurfaceView(context);
    addView(mSurfaceView);
    mSurfaceHolder = mSurfaceView.getHolder();
    mSurfaceHolder.addCallback(this);
    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    setClickable(true);
    setWillNotDraw(false);
    startWorkerThread();
    initSizeComparator();
  }

  /**
   * Reference strip thickness in view pixels, rounded: 10 rows at scale 1.25 is 12.5, plus 0.5 is
   * 13.0, so 13.
   */
  public static int getARMargin() { return (int)((mSampleRows * mPreviewScale) + 0.5f);}
  public static boolean isDoHidePreview() { return doHidePreview; }

  /**
   * Also resets the preview colour mode to Color, as updateDoHidePreview does, but without telling
   * the overlay.
   */
  public static void setDoHidePreview(boolean enable) 
  { 
      doHidePreview = enable;
      mColorModeType = ColorModeType.Color;
  }

  /**
   * Builds the area comparator once; Collections.sort is stable, so sizes of equal area keep the
   * camera's order.
   */
  private void initSizeComparator()
  {
      if (mSizeComparator == null)
      {
          mSizeComparator = new Comparator<Camera.Size>() {
              @Override
              public int compare(Camera.Size lhs, Camera.Size rhs) {
                  return compareSizes(lhs, rhs);
              }
  
              public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
                  return Integer.valueOf(lhs.width * lhs.height)
                          .compareTo(rhs.width * rhs.height);
              }
          };
      }
  }
  
  /**
   * Both report 0 until a size has been chosen.
   */
  public int getPreviewWidth(){ return mPreviewSize == null ? 0 : mPreviewSize.width;}
  public int getPreviewHeight(){ return mPreviewSize == null ? 0 : mPreviewSize.height;}
  
  public int getPictureWidth(){ return mPictureSize == null ? 0 : mPictureSize.width;}
  public int getPictureHeight(){ return mPictureSize == null ? 0 : mPictureSize.height;}
  
  public int getDisplayOrientation(){ return mDisplayOrientation;}

  /**
   * Detaches the surface first, then stops the auto-crop thread and the worker: each is
   * interrupted, which ends its blocking take, and then joined, so the caller waits for both to
   * exit.
   */
  public void shutdown() {
    this.removeView(mSurfaceView);
    mSurfaceHolder.removeCallback(this);
    mOverlay = null;
    mSurfaceView = null;
    mSurfaceHolder = null;
    
    try 
    {
        if (autoCropThread != null)
        {
            autoCropThread.interrupt();
            // join waits for the thread to leave its loop; an exception here is logged and the
            // reference is still cleared in finally, so a later queued frame starts a new thread.
            autoCropThread.join();
        }
        
        autoCropThread = null;
    }
    catch(Exception e)
    {
        Log.e(mLogTag, String.format("doQuit. Ex:%s", e.getMessage()));
    }
    finally
    {
        autoCropThread = null;
    }
    
    if (mWorkerThread != null)
        mWorkerThread.interrupt();
    
    try 
    {
       // If this wait is interrupted, the interrupt status is restored and a RuntimeException is
       // thrown, so mWorkerThread keeps its reference.
       mWorkerThread.join();
    } 
    catch (InterruptedException e) 
    {
        e.printStackTrace();
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
    }
    
    mWorkerThread = null;
  }

  /**
   * Bits are ORed in, so adding a bit twice is harmless; surfaceChanged's delayed task acts on
   * bits 1 and 2.
   */
  public void addPendingFlag(int flag)
  {
      mPendingFlag = flag | mPendingFlag;
  }
  
  /**
   * True when any bit of flag is pending.
   */
  private boolean hasPendingFlag(int flag)
  {
     return (flag & mPendingFlag) > 0;
  }
  
  /**
   * Clears only the given bits: pending 0b11 with flag 1 leaves 0b10.
   */
  private void clearPendingFlag(int flag)
  {
      mPendingFlag = (~flag) & mPendingFlag;
  }
  
  /**
   * Like setDoHidePreview, then lets the overlay relayout and hides the seek bar, placing it with
   * toolbar-margin sides and a bottom margin of twice the toolbar height.
   */
  public void updateDoHidePreview(boolean enable) 
  {
    doHidePreview = enable;
    mColorModeType = ColorModeType.Color;
    if (mOverlay != null)
    {
        mOverlay.onLayoutChanged(enable);
        mOverlay.postInvalidate();
    }
    
    if (mSeekBarView != null)
    {
        mSeekBarView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSeekBarView.getLayoutParams();
        layoutParams.setMargins(mOverlay.getToolbarMargin(), 0, mOverlay.getToolbarMargin()
            , this.getToolbarHeight() * 2);
        mSeekBarView.setLayoutParams(layoutParams);
        
        if (mOverlay != null)
            mOverlay.setSeekListener((SeekBar)mSeekBarView);
    }    
  }
  
  public void setOCREditing(boolean editing) { mOcrEditing = editing; }

  public void setFlashOnOff(boolean onOff)
  {
      if (mOverlay != null)
          mOverlay.setFlashOnOff(onOff);
  }
  
  public boolean isFlashOn()
  {
      if (mOverlay != null)
          return mOverlay.isFlashOn();
      
      return false;
  }
  
  public boolean isOcrEditing()
  {
      return mOcrEditing;
  }
  
  public void applyColorMode(ColorModeType colorMode)
  {
      if (mOverlay != null)
          mOverlay.resetColorMode(colorMode);
  }

  public void setSeekBarView(View view)
  {
      mSeekBarView = view;
  }

  /**
   * The seek bar shows only in ColorPlus mode with an overlay attached and none of its controls
   * active; an exception is printed and the visibility left as it was.
   */
  public void updateSeekBarVisibility(ColorModeType colorType)
  {
      try 
      { 
          if (mSeekBarView != null)
          {
              boolean show = colorType == ColorModeType.ColorPlus && (mOverlay != null)
                      && !mOverlay.isAnyControlActive();
              mSeekBarView.setVisibility(show ? View.VISIBLE : View.GONE);
          }
      }
      catch (Exception e) 
      {
          e.printStackTrace();
      }
  }
  
  public void setOverlayBitmap(Bitmap bmp, boolean force)
  {
      if (mOverlay != null)
          mOverlay.setOverlayBitmap(bmp, force);
  }

  public void setOverlayIndex(int index)
  {
      if (mOverlay != null)
          mOverlay.setOverlayColor(index);
  }
  
  /**
   * Clamped into 0..1 on read and on write: 1.3 becomes 1.0 and -0.2 becomes 0.
   */
  public static float getEnhanceFraction()
  {
      return clamp(mEnhanceFraction, 0, 1.0f);
  }
  
  public static void setEnhanceFraction(float enhanceFraction)
  {
      mEnhanceFraction = clamp(enhanceFraction, 0, 1.0f);
  }
  
  public static ColorModeType getPreviewColorMode() { return mColorModeType; }
  
  public static void setPreviewColorMode(ColorModeType colorModeType)
  {
      mColorModeType = colorModeType;
  }
  
  public int getToolbarHeight()
  {
      if (mOverlay != null)
          return mOverlay.getToolbarHeight();
      
      return 0;
  }
  
  public Rect getCroppingFrame()
  {
      if (mOverlay != null)
          return mOverlay.getCroppingFrame();
      
      return new Rect();
  }
  
  public PageModeType getPageMode()
  {
      if (mOverlay != null)
          return mOverlay.getPageMode();
      
      return PageModeType.Single;
  }
  
  public Bitmap getIconBitmap(IconType iconType)
  {
      if (mOverlay != null)
          return mOverlay.getIcon(iconType);
      
      return null;
  }

  public int getPreviewToolbarThumbnailWidth()
  {
      if (mOverlay != null)
          return mOverlay.getPreviewToolbarThumbnailWidth();
      
      return 0;
  }
  
  /**
   * Reads a static value from PreviewOverlay, but only reports it while an overlay is attached;
   * otherwise 0.
   */
  public int getPreviewListViewThumbnailWidth()
  {
      if (mOverlay != null)
          return PreviewOverlay.getPreviewListViewThumbnailWidth();
      
      return 0;
  }
  
  public void rotateOverlayLeft()
  {
      if (mOverlay != null)
          mOverlay.rotateLeft();
  }
  
  public void setOverlayOffset(double latitude, double longitude)
  {
      if (mOverlay != null)
          mOverlay.setOffset(latitude, longitude);
  }
  
  public static void setFocusing(boolean isFocusing)
  {
      mIsFocusing = isFocusing;
  }
  
  public static boolean isFocusing()
  {
      return mIsFocusing;
  }

  /**
   * True while at least one of the `previewReadyFlags` bits is set, that is from the first measure or
   * surface callback until `surfaceDestroyed` clears them.
   */
  public static boolean isReady()
  {
      return previewReadyFlags != 0;
  }
  
  public boolean isCaptureVisible()
  {
      if (mOverlay != null)
          return mOverlay.isCaptureVisible();
      
      return false;
  }
  
  public boolean isAutoPageMode()
  {
      if (mOverlay != null)
          return mOverlay.isAutoPageMode();
      
      return false;
  }
  
  public void setOverlayImage(Bitmap bitmap)
  {
      if (mOverlay != null)
          mOverlay.setPreviewBitmap(bitmap);
  }
  
  public boolean isAutoDirty()
  {
      if (mOverlay != null)
          return mOverlay.isAutoDirty();
      
      return false;
  }
  
  public boolean isCropDirty()
  {
      if (mOverlay != null)
          return mOverlay.isCropDirty();
      
      return false;
  }

  public void resetCrop()
  {
      if (mOverlay != null)
          mOverlay.resetCrop();
  }
  
  public void clearAutoDirty()
  {
      if (mOverlay != null)
          mOverlay.clearAutoDirty();
  }
  
  public boolean isPageListDirty()
  {
      if (mOverlay != null)
          return mOverlay.isPageListDirty();
      
      return false;
  }

  public void resetOverlayUi()
  {
      if (mOverlay != null)
          mOverlay.clearPageList();
  }

  public void resetOverlayState()
  {
      if (mOverlay != null)
          mOverlay.resetState();
  }
  
  public boolean isTextMode()
  {
      if (mOverlay != null)
          return mOverlay.isTextDirty();
      
      return false;
  }

  public void clearText()
  {
      if (mOverlay != null)
          mOverlay.clearText();
  }
  
  public void setOverlayItem(int sampleSize, int width, String fileName, Bitmap bitmap)
  {
      if (mOverlay != null)
          mOverlay.setPreview(sampleSize, width, fileName, bitmap);
  }
  
  public void setPreviewTotal(int total)
  {
      if (mOverlay != null)
          mOverlay.setPreviewTotal(total);
  }

  public void decrementPending()
  {
      if (mOverlay != null)
          mOverlay.decrementPending();
  }

  public void setScrolling(boolean scrolling)
  {
      if (mOverlay != null)
          mOverlay.setDrawingEnabled(scrolling);
  }
  
  public void setPageMode(PageModeType pageModeType)
  {
      if (mOverlay != null)
          mOverlay.setPageMode(pageModeType);
  }
  
  /**
   * Both report 1, not 0, while no overlay is attached.
   */
  public int getCanvasWidth(){ return mOverlay == null ? 1 : mOverlay.getCanvasWidth();}
  
  public int getCanvasHeight(){ return mOverlay == null ? 1 : mOverlay.getCanvasHeight();}
 
  public void handleFocusResult(boolean isVisible) 
  { 
      if (mOverlay != null)
          mOverlay.handleFocusResult(isVisible);
  }
  
  public void setMediaButtonState(MediaButtonType mediaButton, boolean state)
  {
      if (mOverlay != null)
          mOverlay.onMediaButton(mediaButton, state);
  }
  
  public static void setPendingText(String text) { mPendingText = text; }
  
  /**
   * Shows the text at once; a non-null text is cleared again after 10 seconds by a Handler bound
   * to the calling thread's Looper, so this has to be called on a thread that has one. Passing
   * null clears the text without scheduling anything.
   */
  public void showOverlayText(final String text) 
  {
      if (mOverlay != null)
      {
        mOverlay.setFileName(text);
        mOverlay.postInvalidate();
        if (text != null)
        {
            Handler handler = new Handler(); 
            handler.postDelayed(new Runnable() 
            { 
                 @Override
                 public void run() 
                 { 
                     try 
                     {
                         if (mOverlay != null)
                         {
                             mOverlay.setFileName(null);
                             mOverlay.postInvalidate();
                         }
                     } 
                     catch (Exception e) 
                     {
                     } 
                 } 
            }, 10000L);
        }
      }
  }
  
  /**
   * Each level writes a static status slot on PreviewOverlay, so these work with or without an
   * attached overlay.
   */
  public static void logInfo(int level, String shortText) { PreviewOverlay.setInfoStatus(level, shortText); }

  public static void logWarning(int level, String shortText) { PreviewOverlay.setWarningStatus(level, shortText); }

  public static void logError(int level, String shortText) { PreviewOverlay.setErrorStatus(level, shortText); }

  public static void logDebug(int level, String shortText) { PreviewOverlay.setHintStatus(level, shortText); }

  public static void setWarningFlagOff(int flagIndex) { PreviewOverlay.setWarningFlagOff(flagIndex); }
    
  /**
   * View.invalidate must run on the UI thread, so calls from other threads go through
   * postInvalidate.
   */
  public void refreshOverlay()
  {
      if (mOverlay != null)
      {
          if (Looper.getMainLooper().getThread() == Thread.currentThread())
              mOverlay.invalidate();
          else
              mOverlay.postInvalidate();
      }
  }
  
  /**
   * The flash mode is written even when no overlay is attached; the result is the overlay's
   * answer, or false with no overlay or on an exception.
   */
  public boolean saveState(SharedPreferences.Editor editor, boolean force) 
  {
      try 
      {
          editor.putInt(FLASH_MODE_KEY, mFlashMode.getValue());
          if (mOverlay != null)
              return mOverlay.saveSettings(editor, force);
      } 
      catch (Exception e) 
      {
          e.printStackTrace();
      }
      
      return false;
  }
  
  /**
   * The flash mode is read first, with 0 as default for a missing key, and is kept even when no
   * overlay is attached; the result is false then.
   */
  public boolean restoreState(SharedPreferences prefs, boolean force)
  {
      try 
      {
          mFlashMode = FlashModeType.fromValue(prefs.getInt(FLASH_MODE_KEY, 0));
          if (mOverlay != null)
             return mOverlay.restoreSettings(prefs, force);
      } 
      catch (Exception e) 
      {
          e.printStackTrace();
          Log.e(mLogTag, String.format("restoreState. Ex:%s", e.getMessage()));
      }
          
      return false;
  }
  
  public void setDestinationFlag(DestinationType destinationType, boolean isEnabled)
  {
      if (mOverlay != null)
          mOverlay.setDestinationEnabled2(destinationType, isEnabled);
  }

  /**
   * Writes static PreviewOverlay fields, so every overlay sees them; invalidate is called
   * directly, so callers must be on the UI thread.
   */
  public void setOverlayFlags(boolean drawEnabled, int mode)
  {
      PreviewOverlay.drawEnabled = drawEnabled;
      PreviewOverlay.drawMode = mode;
      if (mOverlay != null)
          mOverlay.invalidate();
  }
  
  /**
   * Without an overlay these position getters fall back to the measured sides: the vertical middle
   * is half the short side, horizontal centres half the long side.
   */
  public int getDestinationsMidY()
  {
      if (mOverlay != null)
          return mOverlay.getDestinationsMidY();
      
      return mShortSide / 2;
  }
  
  public int getDestinationsX()
  {
      if (mOverlay != null)
          return mOverlay.getDestinationsX();
      
      return mLongSide;
  }
  
  public int getCameraX()
  {
      if (mOverlay != null)
          return mOverlay.getCameraX();
  
      return mLongSide / 2; 
  }
  
  public int getMicX()
  {
      if (mOverlay != null)
          return mOverlay.getMicX();
      
      return mLongSide / 2; 
  }
  
  public int getPageModeX()
  {
      if (mOverlay != null)
          return mOverlay.getPageModeX();
      
      return 100;
  }
  
  /**
   * Distance of the mic from the right edge, canvas width minus the mic's x: a 1920 px canvas with
   * the mic at 1700 gives 220.
   */
  public int getMicROffsetX()
  {
      if (mOverlay != null)
          return mOverlay.getCanvasWidth() - mOverlay.getMicX();
      
      return mLongSide / 2; 
  }
  
  public int getCloudROffsetX()
  {
      if (mOverlay != null)
          return mOverlay.getCanvasWidth() - mOverlay.getCloudRX();
      
      return mLongSide / 2; 
  }

  public int getSettingsLOffsetX()
  {
      if (mOverlay != null)
          return mOverlay.getSettinsX();
      
      return 0;
  }
  
  public int getCloudMidX()
  {
      if (mOverlay != null)
          return mOverlay.getCloudMidX();
      
      return mLongSide / 2;
  }

  public boolean isToolbarIconShown()
  {
      if (mOverlay != null)
          return mOverlay.hasToolbarIcon();
      
      return false;
  }
  
  public int getCameraWidth()
  {
      if (mOverlay != null)
          return mOverlay.getCameraWidth();
      
      return 0;
  }
  
  public int getIconWidth(IconType iconType)
  {
      if (mOverlay != null)
          return mOverlay.getIconWidth(iconType);
      
      return 0;
  }

  public void setShowingHelp(boolean isShowingHelp)
  {
      PreviewOverlay.showingHelp = isShowingHelp;
      refreshOverlay();
  }
  
  /**
   * Falls back to the activity's static flag when no overlay is attached.
   */
  public boolean isDestinationsVisible()
  {
      if (mOverlay != null)
          return mOverlay.isPreviewActive();
      
      return MainActivity.destinationsVisible;
  }
  
  public void setSuppressAutoCrop(boolean enable) { mSuppressAutoCrop = enable; }
  
  /**
   * A thread still alive is interrupted and dropped without a join; the new thread takes frames
   * from frameQueue one at a time and runs doCropAuto on each. An interrupt ends its loop; any
   * other exception is logged and the loop goes on.
   */
  private void startAutoCropThread()
  {
      try 
      {
          if (autoCropThread != null && autoCropThread.isAlive())
          {
              autoCropThread.interrupt();
              autoCropThread = null;
          }
      } 
      catch (Exception e) 
      {
          Log.e(mLogTag, String.format("createAutoCropThread. Ex:%s", e.getMessage()));
      }
          
      autoCropThread = new Thread()
      {
        private boolean quit = false;
        
        @Override
        public void run() 
        {
            while(!quit)
            {
                try 
                {
                    // Blocks until queueFrameForCrop adds a frame.
                    byte[] frame = frameQueue.take();
                    if (frame != null && frame.length > 0)
                    {
                        doCropAuto(frame);
                    }
                } 
                catch (InterruptedException e) 
                {
                    Thread.currentThread().interrupt();
                    quit = true;
                }
                catch (Exception e) 
                {
                    Log.e(mLogTag, String.format("createAutoCropThread. Ex:%s", e.getMessage()));
                }
            }
        }
      };
      
      autoCropThread.setName("mAutoCropThread");
      autoCropThread.start();
  }
  
  /**
   * Consumes the bitmasks posted by `processFrame`, at most one waiting at a time. There is
   * a pair of bits each for capture, submit and mic. The first bit of each pair is the initial
   * analysis after a region is set, passing true to `analyze`; the second is a steady analysis,
   * passing false.
   */
  private void startWorkerThread()
  { 
     mWorkerThread = new Thread()
    {
      private boolean quit = false;
      
      @Override
      public void run() 
      {
          while(!quit) 
          {
              try 
              {
                  // Blocks until processFrame posts a bitmask; startTime times this pass for
                  // mLastThreadTime.
                  int flag = mFlagQueue.take();
                  long startTime = System.currentTimeMillis();
              
                  // Mic bits are handled first and ignored while mSuppressVoice is set.
                  if ((flag & mMicFirstAction) > 0 && !mSuppressVoice)
                  {
                      if (mMicDetector == null)
                      {
                          mMicDetector = new MeanVarianceDetector("Mic", mMicRegionWidth);
                      }

                      boolean detection = mMicDetector.analyze(mMicRegionPixels, mMicRefPixels, mMicRefPixels.length, true);
                      mOverlay.setButtonEnabled(detection, ARButtonType.Mic);
                  }
                  else if ((flag & mMicSteadyAction) > 0 && !mSuppressVoice)
                  {
                      // `mMicSteadyAction` is only posted when `mMicDetector` is non-null, so no
                      // creation is needed here.
                      boolean detection = mMicDetector.analyze(mMicRegionPixels, mMicRefPixels
                          , mMicRefPixels.length, false);
                      mOverlay.setButtonEnabled(detection, ARButtonType.Mic);
                      // A significant change while the mic control is fixed is a start candidate;
                      // while focusing, or within a second of the last automatic start, continue
                      // skips the rest of this mask, capture and submit included.
                      if (checkDelta(mMicDetector, DeltaModeType.Mic) && !mOverlay.isMicMovable())
                      {
                          if (isFocusing() || System.nanoTime() - mAutoMicTimeStamp < ONE_SECOND)
                              continue;
                          
                          // Starting needs the overlay's auto mic mode enabled, auto mic on and no
                          // recording running; the idle countdown restarts at 3.
                          if (mOverlay.getAutoMicMode() == AutoModeType.Enabled && mAutoMicOn
                                  && !mOverlay.isMicRecording())
                          {
                              mAutoMicTimeStamp = System.nanoTime();
                              mOverlay.setMicActive(true);
                              mIdleMicCounter = IDLE_MIC_COUNTER_RESET; 
                          }
                      }
                      else if (mOverlay.getAutoMicMode() == AutoModeType.Enabled)
                      {
                          // Without a change, the countdown only runs two seconds after the last
                          // automatic start; before that, continue skips the rest of the mask.
                          if (System.nanoTime() - mAutoMicTimeStamp < 2 * ONE_SECOND)
                              continue;
                          
                          // Each qualifying pass decrements the counter, so from 3 it takes three
                          // passes to reach 0; recording stops only if auto mic is on and a
                          // recording runs.
                          if (--mIdleMicCounter <= 0 && mAutoMicOn && mOverlay.isMicRecording())
                          {
                              mOverlay.setMicActive(false);
                          }
                      }
                  }
                  
                  // Set when an automatic capture was accepted; the submit bits of the same mask
                  // are then skipped.
                  boolean succeeded = false;
                  if ((flag & mCaptureFirstAction) > 0)
                  {
                      if (mCaptureDetector == null)
                      {
                          mCaptureDetector = new MeanVarianceDetector("Capture", mCaptureRegionWidth);
                      }
    
                      boolean detection = mCaptureDetector.analyze(mCaptureRegionPixels, mCaptureRefPixels
                              , mCaptureRefPixels.length, true);
                      mOverlay.setButtonEnabled(detection, ARButtonType.Capture);
                  }
                  else if ((flag & mCaptureSteadyAction) > 0)
                  {
                      boolean detection = mCaptureDetector.analyze(mCaptureRegionPixels, mCaptureRefPixels
                        , mCaptureRefPixels.length, false);
                      mOverlay.setButtonEnabled(detection, ARButtonType.Capture);
                      // A significant change while the capture control is fixed is a capture
                      // candidate.
                      if (checkDelta(mCaptureDetector, DeltaModeType.Capture) && !mOverlay.isCaptureMovable())
                      {
                          if (isFocusing())
                              continue;
                          
                          // The latch is set before the request, so a lasting change asks once; it
                          // only resets when a steady pass sees no significant change.
                          if (!mLatchCaptured)
                          {
                              // With the overlay's auto capture mode not enabled, continue leaves
                              // the latch clear and skips this mask's submit bits.
                              if (mOverlay.getAutoCaptureMode() != AutoModeType.Enabled)
                                  continue;
                              
                              mLatchCaptured = true;
                              // mIsCaptureMode stops a second request while one is in flight; when
                              // the overlay refuses, it is cleared so a later change can try
                              // again, though the latch stays set.
                              if (!mIsCaptureMode)
                              {
                                  mIsCaptureMode = true;
                                  if (mOverlay.requestCapture(false, false, false))
                                      succeeded = true;
                                  else
                                      mIsCaptureMode = false;
                              }
                          }
                      }
                      else
                      {
                          // No significant change, or the control is movable: re-arm the latch.
                          mLatchCaptured = false;
                      }
                  }
                  
                  // An accepted capture ends this pass; mLastThreadTime is not updated for it.
                  if (succeeded)
                  {
                      continue;
                  }
                  
                  if ((flag & mSubmitFirstAction) > 0)
                  {
                      if (mSubmitDetector == null)
                      {
                          mSubmitDetector = new MeanVarianceDetector("Submit", mSubmitRegionWidth);
                      }
    
                      boolean detection = mSubmitDetector.analyze(mSubmitRegionPixels, mSubmitRefPixels
                              , mSubmitRefPixels.length, true);
                      mOverlay.setButtonEnabled(detection, ARButtonType.Submit);
                  }
                  else if ((flag & mSubmitSteadyAction) > 0)
                  {
                      boolean detection = mSubmitDetector.analyze(mSubmitRegionPixels, mSubmitRefPixels
                              , mSubmitRefPixels.length, false);
                      mOverlay.setButtonEnabled(detection, ARButtonType.Submit);
                      // Same latch scheme as capture, ending in startUpload.
                      if (checkDelta(mSubmitDetector, DeltaModeType.Submit) && !mOverlay.isSubmitMovable())
                      {
                          if (isFocusing())
                              continue;
                          
                          if (!mLatchSubmitted)
                          {
                              if (mOverlay.getAutoSubmitMode() != AutoModeType.Enabled)
                                  continue;
                              
                              mLatchSubmitted = true;
                              mOverlay.startUpload();
                          }
                      }
                      else
                      {
                          mLatchSubmitted = false;
                      }
                  }
                  
                  // Worker time for this pass, used by processFrame to space out frames.
                  mLastThreadTime = System.currentTimeMillis() - startTime;
              } 
              catch (InterruptedException e) 
              {
                  Thread.currentThread().interrupt();
                  quit = true;
              }
              catch (Exception e) 
              {
              }
          }
      }
    };
    
    mWorkerThread.setName("mWorkerThread");
    mWorkerThread.start();
  }
  
  public void setLightLuxValue(float lux) { mLuxLevel = lux; }
  
  public float getLightLuxValue() { return mLuxLevel; }
  
  /**
   * Disabling switches all three auto modes and capture mode off before the overlay resets;
   * enabling leaves the three switches as they are and only lets the overlay reset its modes with
   * true.
   */
  public void applyAutoModes(boolean enable)
  {
      if (!enable)
      {
        setAutoMicOn(false);
        setAutoCaptureOn(false);
        setAutoSubmitOn(false);
        mIsCaptureMode = false;
      }
      
      if (mOverlay != null)
          mOverlay.resetAutoModes(enable);
  }
  
  public void resetOverlayCaptureMode()
  {
      if (mOverlay != null)
          mOverlay.resetCaptureMode();
  }

  /**
   * Each of these setters lifts auto-crop suppression when turning its mode on; turning a mode off
   * leaves suppression as it is.
   */
  private void setAutoMicOn(boolean autoMicOn) 
  { 
      mAutoMicOn = autoMicOn; 
      if (autoMicOn)
          mSuppressAutoCrop = false;
  }
  
  private void setAutoCaptureOn(boolean autoCaptureOn) 
  { 
      mAutoCaptureOn = autoCaptureOn;
      if (autoCaptureOn)
          mSuppressAutoCrop = false; 
  }

  private void setAutoSubmitOn(boolean autoSubmitOn) 
  { 
      mAutoSubmitOn = autoSubmitOn;
      if (autoSubmitOn)
          mSuppressAutoCrop = false;
  }
  
  public static boolean isAutoSubmitOn() { return mAutoSubmitOn; }
  
  public static boolean isAutoMicOn() { return mAutoMicOn; }
  
  public static boolean isAutoCaptureOn() { return mAutoCaptureOn; }
    
  /**
   * Needs an attached overlay.
   */
  public Context getOverlayContext(){ return mOverlay.getContext();}
  
  public void refreshPromptTexts()
  {
      if (mOverlay != null)
          mOverlay.refreshPromptTexts();
  }
  
  /**
   * The first call marks the extra degree as started, after which surfaceChanged no longer updates
   * mExtraDegreeStartedAs.
   */
  public void setCameraExtraDegree(int extraDegree)
  {
      mExtraDegree = extraDegree; 
      if (!mExtraDegreeStarted)
          mExtraDegreeStarted = true;
  }
  
  public int getCameraExtraDegree(){ return mExtraDegree;}
  
  public boolean getCameraExtraDegreeStarted(){ return mExtraDegreeStarted;}
  
  public int getPendingCaptureCount()
  {
      if (mOverlay != null)
          return mOverlay.getPendingCaptureCount();
      
      return 0;
  }
  
  public void setPendingCaptureCount(int pendingCaptureCount)
  {
      if (mOverlay != null)
          mOverlay.setPendingCaptureCount(pendingCaptureCount);
  }

  public boolean hasPreviewBitmap()
  {
      if (mOverlay != null)  
          return mOverlay.hasPreviewBitmap();
      
      return false;
  }
  
  /**
   * True when an overlay took the count.
   */
  public boolean setSubmitCount(int remaining)
  {
      if (mOverlay != null)
      {
          mOverlay.setPendingSubmitCount(remaining);
          return true;
      }
      
      return false;
  }

  /**
   * True only when an overlay is attached and both calls returned without an exception.
   */
  public boolean setDestinationValue(DestinationType destinationType, int count)
  {
      boolean result = false;
      try 
      {       
          if (mOverlay != null)
          { 
              mOverlay.setDestinationCount(destinationType, count);
              mOverlay.postInvalidate();
              result = true;
          }
      } 
      catch (Exception e) 
      {
      }
      
      return result;
  }
  
  /**
   * The posted value starts at 16, becomes 24 when PDF conversion is enabled, and gains 0x20 when
   * the overlay reports the smartphone ready; with both, 24 | 0x20 is 56. Without an overlay
   * nothing is posted and the result is false.
   */
  public boolean applyCaptureFlags()
  {
      if (mOverlay != null)
      {
          int flags = 16;
          if (mOverlay.isPdfConversionEnabled())
              flags = 24;
          
          AppLog.postFlag(mOverlay.isSmartphoneReady() ? flags | 0x20 : flags);
          return true;
      }
      
      return false;
  }

  public void setLabel(String text, boolean active)
  {
      if (mOverlay != null)
          mOverlay.setLabel(text, active);
  }
  
  public void resetOverlayLayout()
  {
      if (mOverlay != null)
          mOverlay.requestRefresh();
  }
  
  public void setOverlayTouchEnabled(boolean enabled)
  {
      if (mOverlay != null)
          mOverlay.setInteractive(enabled);
  }

  public void setOverlayVisible(boolean visible)
  {
      if (mOverlay != null)
          mOverlay.setScrollable(visible);
  }
  
  /**
   * The static flag 128 is cleared only while an overlay is attached, and the result says whether
   * it was.
   */
  public boolean clearWarningFlag()
  {
      if (mOverlay != null)
      {
          PreviewOverlay.setWarningFlagOff(128);
          return true;
      }
      
      return false;
  }
  
  public void invalidateOverlay()
  {
      if (mOverlay != null)
          mOverlay.postInvalidate();
  }

  /**
   * Adds to PreviewOverlay's static queued count; a negative counter lowers it.
   */
  public static void addToOverlayCounter(int counter)
  {
      PreviewOverlay.queuedCaptureCount += counter;
  }

  public boolean hasOverlay(){ return mOverlay != null;}

  public void setGuidesVisible(boolean enable)
  {
      if (mOverlay != null)
          mOverlay.setGuidesVisible(enable);
  }

  public boolean areGuidesVisible(){ return mOverlay.areGuidesVisible();}
  
  public View getPreviewOverlay(){ return mOverlay;}
  
  public AutoModeType getSubmitMode()
  {
      return mOverlay == null ? AutoModeType.Disabled : mOverlay.getSubmitMode();
  }

  public void updateOverlayMode(boolean flag)
  {
      if (mOverlay != null)
      {
          mOverlay.showHideFrame(flag);
          mOverlay.setDragging(flag);
      }
  }
  
  /**
   * Capture and Mic only refresh the overlay, Submit shows the flash first, and any other type
   * returns without a refresh.
   */
  public void handleButtonPress(ARButtonType arButtonType)
  {
      if (mOverlay != null)
      {
          switch (arButtonType)
          {
          case Capture:
          case Mic:
              break;
          case Submit:
              if (mOverlay != null)
              {
                  mOverlay.showFlash();
              }
              break;
          default:
              return;
          }
      
          mOverlay.postInvalidate();
      }
  }
  
  public int getCropMidWidth()
  {
      if (mOverlay != null)
          return mOverlay.getCropMidWidth();
      
      return 0;
  }

  /**
   * Each WhiteBalanceType has one bit in mSupportedWhiteBalanceBits, matching readSupportedCaps;
   * when the bit is clear, params keep whatever white balance they had.
   */
  private void setWhiteBalanceMode(Camera.Parameters params)
  {
      switch (mWhiteBalance)
      {
      case Auto:
          if ((mSupportedWhiteBalanceBits & 0x01) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
          }
          break;
      case DaylightCloudy:
          if ((mSupportedWhiteBalanceBits & 0x02) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
          }
          break;
      case Daylight:
          if ((mSupportedWhiteBalanceBits & 0x04) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
          }
          break;
      case Fluorescent:
          if ((mSupportedWhiteBalanceBits & 0x08) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
          }
          break;
      case Incandescent:
          if ((mSupportedWhiteBalanceBits & 0x10) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
          }
          break;
      case Shade:
          if ((mSupportedWhiteBalanceBits & 0x20) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
          }
          break;
      case Twilight:
          if ((mSupportedWhiteBalanceBits & 0x40) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
          }
          break;
      case WarmFluorescent:
          if ((mSupportedWhiteBalanceBits & 0x80) > 0)
          {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
          }
          break;
      default:
          break;
      }
  }

  public void setMicOn(DestinationType destinationType)
  {
      if (mOverlay != null)
          mOverlay.setMicOn(destinationType);
  }
  
  /**
   * Only Smartphone parcels change the camera. The flash field keeps its low four bits, so 18
   * gives 18 & 0x0f = 2, Auto; white balance indexes 0 to 7 pick a type and any other value gives
   * Auto. A field that is not a number throws, which is logged, and the overlay then gets no
   * status.
   */
  public void setDestinationStatus(CloudParcel parcel)
  {
      try 
      {
          if (parcel != null && parcel.getType() == DestinationType.Smartphone)
          {
              int flashTypeIndex = Integer.parseInt(parcel.getField(FieldType.FlashTypeIdx)) & 0x0f;
              int whiteBalanceIndex = Integer.parseInt(parcel.getField(FieldType.WhiteBalanceIdx));
              FlashModeType flashMode = FlashModeType.Off;
              switch (flashTypeIndex)
              {
              case 1:
                  flashMode = FlashModeType.On;
                  break;
              case 2:
                  flashMode = FlashModeType.Auto;
                  break;
              case 3:
                  flashMode = FlashModeType.Torch;
                  break;
              default:
                  break;
              }
          
              WhiteBalanceType whiteBalance = WhiteBalanceType.Auto;
              switch (whiteBalanceIndex)
              {
              case 0:
                  whiteBalance = WhiteBalanceType.Auto;
                  break;
              case 1:
                  whiteBalance = WhiteBalanceType.DaylightCloudy;
                  break;
              case 2:
                  whiteBalance = WhiteBalanceType.Daylight;
                  break;
              case 3:
                  whiteBalance = WhiteBalanceType.Fluorescent;
                  break;
              case 4:
                  whiteBalance = WhiteBalanceType.Incandescent;
                  break;
              case 5:
                  whiteBalance = WhiteBalanceType.Shade;
                  break;
              case 6:
                  whiteBalance = WhiteBalanceType.Twilight;
                  break;
              case 7:
                  whiteBalance = WhiteBalanceType.WarmFluorescent;
                  break;
              default:
                  break;
              }

              if (flashMode != mFlashMode || whiteBalance != mWhiteBalance)
              {
                  mFlashMode = flashMode;
                  mWhiteBalance = whiteBalance;
                  // Parameters are only touched while a camera is held and surfaceChanged has set
                  // ready bit 4; the new modes are stored either way and applied by later surface
                  // callbacks.
                  if (mCamera != null && (previewReadyFlags & 4) > 0)
                  {
                      Camera.Parameters params = mCamera.getParameters();
                      // Flash goes off first, so a requested mode the camera does not list, or a
                      // camera with no flash list, ends with flash off.
                      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                      List<String> modes = params.getSupportedFlashModes();
                      if (modes != null)
                      {
                          switch (mFlashMode)
                          {
                          case Off:
                              params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                              break;
                          case On:
                              if (modes.contains(Camera.Parameters.FLASH_MODE_ON))
                              {
                                  params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                              }
                              break;
                          case Auto:
                              if (modes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                              {
                                  params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                              }
                              break;
                          case Torch:
                              if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                              {
                                  params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                              }
                              break;
                          default:
                              break;
                          }
                      }

                      setWhiteBalanceMode(params);
                      if (params.isAutoWhiteBalanceLockSupported()) {
                          params.getAutoWhiteBalanceLock();
                      }

                      mCamera.setParameters(params);
                      // The preview callback is registered again after the new parameters.
                      mCamera.setPreviewCallback(this);
                  }
              }
          }
          
          // Any non-null parcel, of any type, is passed to the overlay.
          if (mOverlay != null && parcel != null)
              mOverlay.setDestinationStatus(parcel);
      } 
      catch (Exception e) 
      {
          Log.e(mLogTag, String.format("setDestinationStatus. %s", e.getMessage()));
      }
  }
  
  public boolean hasVoiceMailEnabled()
  {
      if (mOverlay == null) return false;
      return mOverlay.hasVoiceMailEnabled();    
  }
  
  public boolean isOcrWithConversion()
  {
      if (mOverlay != null)
          return mOverlay.isOcrWithConversion();
      
      return false;
  }
  
  public void stopTimer()
  {
      if (mOverlay != null)
          mOverlay.stopTimer();
  }

  public int getDestinationFlags(DestinationType destinationType)
  {
      if (mOverlay == null) return 0;
      return mOverlay.getDestinationFlags(destinationType);
  }

  public boolean hasAnyConversion()
  {
      if (mOverlay == null) return false;
      return mOverlay.hasAnyConversion();
  }

  public boolean isOcrConversionActive()
  {
      if (mOverlay == null) return false;
      return mOverlay.isOcrConversionActive();
  }
  
  /**
   * Zeroing mAppliedCaps makes the next surface callback choose scene and focus again; without
   * continuous focus, pending bit 1 asks surfaceChanged's delayed task to focus at the centre.
   */
  public void resetCapture()
  {
      if (mOverlay != null)
      {
          mOverlay.reset();
          mAppliedCaps = 0;
          if (!isContinuousFocus())
          {
              addPendingFlag(1);
          }
      }
  }
  
  public void prepareSubmit() 
  { 
      mSkipSubmitScroll = true;
      if (mOverlay != null)
          mOverlay.enableAutoSubmit();
  }
  
  public void enableAutoMic()
  {
      if (mOverlay != null)
          mOverlay.enableAutoMic();
  }
  
  public void requestAutoCrop()
  {
      if (mOverlay != null)
          mOverlay.requestAutoCrop(); 
  }
  
  public void onOverlayDismiss()
  {
      if (mOverlay != null)
          mOverlay.showOverlay();
  }
  
  /**
   * Reads the cached mode, set whenever this class applies parameters, not the camera's live
   * parameters.
   */
  public boolean isContinuousFocus()
  {
      return mFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
  }
  
  public void setFocusArea(boolean useContinuousFocus)
  { 
      if (mOverlay != null)
          mOverlay.tryFocusAtCenter(useContinuousFocus);
  }
  
  /**
   * One area with weight 1000 serves for focus and for metering, each only when the camera reports
   * support.
   */
  private void applyFocusArea(Camera.Parameters cameraPrefs, Rect focusRect)
  {
      ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
      focusAreas.add(new Camera.Area(focusRect, 1000));
      
      if (isFocusAreasSupported()) 
        cameraPrefs.setFocusAreas(focusAreas);
      if (isMeteringSupported()) 
        cameraPrefs.setMeteringAreas(focusAreas);
  }
  
  public void showFlash(){ if (mOverlay != null) mOverlay.showFlash();}

  public int getColorRecording() { return mOverlay != null ? mOverlay.getColorRecording() : 0;}
  
  public int getGDriveYellow() { return mOverlay != null ? mOverlay.getGDriveYellow() : -1; }

  /**
   * The destination callback is passed on first, then applyAutoModes(force): with force false all
   * three auto modes and capture mode are switched off. The overlay then gets a PageViewCallbacks
   * wrapper forwarding to mCameraCallback; while LocationInfo.hasLocation is set, many of its
   * methods call setLocation instead of their own action.
   */
  public void setOverlay(PreviewOverlay overlay, boolean force) {
    mOverlay = overlay;
    if (mOverlay != null)
    {
        mOverlay.setPreviewDestinationCallback(mDestinationCallback);
        applyAutoModes(force);
        // The pending text is copied and shown, then cleared so it shows once.
        if (mPendingText != null)
        {
            showOverlayText(new String(mPendingText));
            mPendingText = null;
        }
        
        mOverlay.postInvalidate();
        mOverlay.setCameraCallback(new PageViewCallbacks() {
          @Override
          public void takePicture(final Rect bounds, final PageModeType mode, final RectF cropRect
              , final RectF outerRect, final int widthPx, final int heightPx, final boolean selected
              , final boolean hasPoints, final float[]points, final boolean flipped, final boolean autoCrop
              , final boolean locked) {
              
              // The first matching case wins: a known location only reports it; in single image
              // mode with an image taken and neither capture nor scan visible, the image is
              // recycled; continuous focus runs a one-shot focus first; without manual focus,
              // visible capture or scan, or Auto page mode, the layout waits for onAutoFocus;
              // anything else captures at once.
              if (mCameraCallback != null) {
                  if (LocationInfo.hasLocation)
                  {
                      mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                      return;
                  }
                  
                  if (!CameraPreview.this.isCaptureVisible() && MainActivity.singleImageMode && mCameraCallback.hasImage() 
                      && !mOverlay.isScanVisible())
                  {
                      mCameraCallback.recycle();
                      return;
                  }
                  
                  if (isContinuousFocus())
                  {
                      // On success the picture is taken and on failure the activity is told;
                      // either way cancelAutoFocus follows and capture mode is cleared.
                      mCamera.autoFocus(new Camera.AutoFocusCallback()
                      {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera)
                        {
                            onFocusResult(success);
                            if (success)
                                mCameraCallback.takePicture(bounds, mode, cropRect, outerRect
                                      , widthPx, heightPx, selected, hasPoints, points, flipped, autoCrop
                                      , locked);
                            else
                                MainActivity.onFocusFailed();
                            mCamera.cancelAutoFocus();
                            mIsCaptureMode = false;
                        }
                      });
                      return;
                  }
                  
                  if (!MainActivity.manualFocusMode && !mOverlay.isCaptureVisible() && !mOverlay.isScanVisible()
                      && mOverlay.getPageMode() != PageModeType.Auto)                    
                  {
                      // The arguments are stored before the focus starts so onAutoFocus can
                      // deliver them; when the overlay cannot focus at the centre it is asked to
                      // trigger a capture instead, and the layout stays loaded.
                      mDeferredPageLayout.update(bounds, mode, cropRect, outerRect
                              , widthPx, heightPx, selected, hasPoints, points, flipped, autoCrop
                              , locked);
                      if (!mOverlay.tryFocusAtCenter(false))
                      {
                          mOverlay.triggerCapture();
                      }
                  }
                  else
                      mCameraCallback.takePicture(bounds, mode, cropRect, outerRect
                              , widthPx, heightPx, selected, hasPoints, points, flipped, autoCrop 
                              , locked);
              }
          }

          @Override
          public MainActivity getActivity() {
              return mCameraCallback != null ? mCameraCallback.getActivity() : null;
          }

          @Override
          public boolean isReady() { return mCameraCallback != null ? mCameraCallback.isReady() : false; }
 
          @Override
          public void showMessage(String message, int resourceId) {
              if (mCameraCallback != null)
                  mCameraCallback.showMessage(message, resourceId);
          }
            
          @Override
          public void setVisible(boolean isVisible) {
              if (mCameraCallback != null)
                 mCameraCallback.setVisible(isVisible);
          }
            
          @Override
          public void setRecording(boolean recording) {
              if (mCameraCallback != null)
                  if (LocationInfo.hasLocation)
                    mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                  else
                    mCameraCallback.setRecording(recording);
          }
            
          @Override
          public void recycle() {
              if (mCameraCallback != null)
                  if (LocationInfo.hasLocation)
                    mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                  else
                    mCameraCallback.recycle();
          }
            
          @Override
          public boolean isPaused() {
              return mCameraCallback != null ? mCameraCallback.isPaused() : false; 
          }
            
          @Override
          public void pauseView() {
              if (mCameraCallback != null)
                  if (LocationInfo.hasLocation)
                    mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                  else
                    mCameraCallback.pauseView();
          }
            
          @Override
          public void clearPages() {
              // Ignored until at least one ready bit is set; hideControls also resets the overlay
              // after forwarding.
              if (previewReadyFlags == 0) return;
              if (mCameraCallback != null) 
                  mCameraCallback.clearPages();
          }
            
          @Override
          public void openSettings() {
              if (previewReadyFlags == 0) return;
              if (mCameraCallback != null) 
                  mCameraCallback.openSettings();
          }

          @Override
          public void hideControls() {
              if (previewReadyFlags == 0) return;
              
              if (mCameraCallback != null)
              {
                  mCameraCallback.hideControls();
                  if (mOverlay != null)
                      mOverlay.reset();
              }
          }

          @Override
          public void applyZoom(float x, float y, float size) {
              // Only after surfaceChanged has set bit 4: focuses at the touched point, then
              // forwards the zoom.
              if ((previewReadyFlags & 4) > 0)
              {
                  focusAtPoint(x, y, size);
                  if (mCameraCallback != null) 
                      mCameraCallback.applyZoom(x, y, size);
              }
          }
            
          @Override
          public void setScrolling(boolean isScrolling) {
              // Scrolling ending calls applyFocusMode(true), which switches to auto focus;
              // scrolling starting calls applyFocusMode(false), back to continuous.
              if ((previewReadyFlags & 4) > 0)
                  applyFocusMode(!isScrolling);
          }
            
          @Override
          public void showRegionAnimated(final Rect rect, final boolean enabled, final boolean dontRecord) {
              // Enabling marks the mic region first pending, so the next frame takes the initial path
              // and analysis restarts. Disabling marks an existing detector dirty.
              mMicRect = rect;
              setAutoMicOn(enabled);
              mMicFirstPending = enabled;
              if (!mMicFirstPending && mMicDetector != null)
                  mMicDetector.markDirty();
           
              mSuppressVoice = dontRecord && enabled;
          }
            
          @Override
          public void showRegion(final Rect rect, final boolean enabled) {
              // With a known location only the location is reported, and the region state stays as
              // it was.
              if (mCameraCallback != null)
              {
                  if (LocationInfo.hasLocation)
                  {
                      mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                      return;
                  }
                  
                  mCameraCallback.showRegion(rect, enabled);
              }
              
              // After storing the rect and toggling auto capture, the latch and capture mode are
              // re-armed, suppression is lifted, and applyFocusMode(enabled) picks auto focus
              // while the region is on and continuous while it is off when continuous focus is
              // available.
              mCaptureRect = rect;
              setAutoCaptureOn(enabled);
              mCaptureFirstPending = enabled;
              if (!mCaptureFirstPending && mCaptureDetector != null)
                  mCaptureDetector.markDirty();
              
              mLatchCaptured = false;
              mIsCaptureMode = false;
              setSuppressAutoCrop(false);
              applyFocusMode(enabled);
          }
            
          @Override
          public boolean canToggle(boolean isSingle) {
              if (mCameraCallback != null)
              {
                  if (LocationInfo.hasLocation)
                  {
                      mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                      return false;
                  }
                  
                  return mCameraCallback.canToggle(isSingle);
              }
              
              return false;
          }

          @Override
          public boolean isRunning() {
              return mCameraCallback != null ? mCameraCallback.isRunning() : false;
          }

          @Override
          public boolean isCapturing() {
              return mCameraCallback != null ? mCameraCallback.isCapturing() : false;
          }

          @Override
          public void startUpload() {
              if (mCameraCallback != null)
                  mCameraCallback.startUpload();
          }
            
          @Override
          public void setArSubmit(final Rect rect, final boolean enabled) {
              // Switching off marks an existing detector dirty; switching on forwards the rect
              // unless prepareSubmit set mSkipSubmitScroll, which this call then clears.
              mSubmitRect = rect;
              mSubmitFirstPending = enabled;
              if (!mSubmitFirstPending && mSubmitDetector != null)
                  mSubmitDetector.markDirty();
              
              mLatchSubmitted = false;
              setAutoSubmitOn(enabled);
              if (enabled && mCameraCallback != null)
              { 
                   if (mSkipSubmitScroll)
                       mSkipSubmitScroll = false;
                   else
                       mCameraCallback.setArSubmit(mSubmitRect, enabled);
              }
          }
            
          @Override
          public void rotateView() {
              if (mCameraCallback != null)
                  mCameraCallback.rotateView();
          }
            
          @Override
          public void setPageIndex(int pageIndex) {
              if (mCameraCallback != null)
                  mCameraCallback.setPageIndex(pageIndex);
          }

          @Override
          public boolean hasImage() {
              return mCameraCallback != null ? mCameraCallback.hasImage() : false;
          }

          @Override
          public void setLocation(boolean enable, double latitude, double longitude) {
              // Forwards only while a location is known.
              if (mCameraCallback != null && LocationInfo.hasLocation)
                  mCameraCallback.setLocation(enable, latitude, longitude);
          }
            
          @Override
          public boolean canSave() {
              // True only while a location is known, after reporting it.
              if (mCameraCallback != null && LocationInfo.hasLocation)
              {
                  mCameraCallback.setLocation(true, LocationInfo.latitude, LocationInfo.longitude);
                  return true;
              }
              
              return false;
          }
        });
    }
  }
  
  public void restoreOverlayState(SharedPreferences prefs, boolean clear) 
  {
      if (mOverlay != null)
          mOverlay.restoreSettings(prefs, clear);
  }
  
  /**
   * Capture mode is cleared before the overlay and the activity are told; exceptions are dropped.
   */
  public void resetCaptureState(boolean arFormation)
  {
      try 
      {
          mIsCaptureMode = false;
          if (mOverlay != null)
              mOverlay.onCaptureFinished(arFormation);
          
          MainActivity.instance.updateControls();
      } 
      catch (Exception e) 
      {
      } 
  }
  
  /**
   * refocused true returns to continuous focus through applyFocusMode(false), false switches to
   * auto focus; nothing happens before ready bit 4.
   */
  public void refocusAfterCapture(boolean refocused)
  {
      try 
      {
          if (mCamera != null && (previewReadyFlags & 4) > 0)
          {
              applyFocusMode(!refocused);
          }
      } 
      catch (Exception e) 
      {
      }
  }

  /**
   * With continuous focus available, no manual focus and capture not visible, enabling switches to
   * auto only if the mode is not already auto, and disabling cancels any focus and returns to
   * continuous picture focus with white balance reapplied. Otherwise, when auto focus is
   * supported, the mode is set to auto and a focus starts with this as callback. Last, the
   * overlay's crop lock follows whether the cached mode is auto.
   */
  private void applyFocusMode(boolean isEnabled)
  {
      try 
      {
          if (mCamera == null) return;
          Camera.Parameters params = mCamera.getParameters();
          String savedFocusMode = params.getFocusMode();
            
          if (isContinuousAvailable() && !MainActivity.manualFocusMode
                  && (mOverlay == null || !mOverlay.isCaptureVisible()))
          {
              if (isEnabled)
              {
                  if (isAutoFocusSupported() && !savedFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO))
                  {
                      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                      mCamera.setParameters(params);
                      mFocusMode = params.getFocusMode();
                      mOverlay.triggerCapture();
                  }
              }
              else if (!savedFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
              {
                  mCamera.cancelAutoFocus();
                  params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                  setWhiteBalanceMode(params);
                  mCamera.setParameters(params);
                  mFocusMode = params.getFocusMode();
              }
          }
          else if (isAutoFocusSupported()) 
          {
              params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
              mCamera.setParameters(params);
              mCamera.autoFocus(this);
              mFocusMode = params.getFocusMode();
              mOverlay.triggerCapture();
          }
          
          if (mOverlay != null)
              mOverlay.setCropLocked(mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO));
      } 
      catch (Exception e) 
      {
          Log.e(mLogTag, e.getMessage());    
      }
  }
  
  public int getToolbarColor(){ return mOverlay == null ? Color.BLACK : mOverlay.getToolbarColor();}
  
  public int getToolbarColorDark(){ return mOverlay == null ? Color.BLACK : mOverlay.getToolbarColorDark();}
  
  /**
   * On success, capture mode is dropped when the overlay is not in focus, and the overlay's
   * focus-pending state is cleared when a focus finished outside continuous mode with no deferred
   * layout. Every result then goes to the overlay, lifts suppression, resumes the capture and
   * submit detectors and ends the focusing state.
   */
  public void onFocusResult(boolean success)
  {
      try 
      {
          if (success && mOverlay != null)
          {
              if (!mOverlay.isInFocus() && mIsCaptureMode)
                  mIsCaptureMode = false;
              
              if (isFocusing() && !isContinuousFocus() && !mDeferredPageLayout.isLoaded()
                      && mOverlay.isFocusPending())
                  mOverlay.clearFocusPending();
          }
          
          if (mOverlay != null)
              mOverlay.applyFocus(success);
          
          setSuppressAutoCrop(false);
          
          if (mCaptureDetector != null)
              mCaptureDetector.setPaused(false);
          
          if (mSubmitDetector != null)
              mSubmitDetector.setPaused(false);
          
          setFocusing(false);
      } 
      catch (Exception e) 
      {
      }
      finally
      {
          // Repeated in finally so suppression is lifted even when a step above throws.
          setSuppressAutoCrop(false);
      }
  }
  
  /**
   * Pauses the capture and submit detectors until onFocusResult resumes them, points focus and
   * metering at the touched square and starts a focus; everything is skipped before ready bit 4.
   */
  private void focusAtPoint(float x, float y, float size)
  {
      try 
      {
          if (mCamera != null && (previewReadyFlags & 4) > 0)
          {
              Camera.Parameters params = mCamera.getParameters();
              if (params != null)
              {
                  if (mCaptureDetector != null)
                      mCaptureDetector.setPaused(true);
                  if (mSubmitDetector != null)
                      mSubmitDetector.setPaused(true);        
                  if (isFocusAreasSupported())
                  {
                      Rect focusRect = computeTouchRect(x, y, size, 1.0f, mDisplayRotation);
                      mCamera.cancelAutoFocus();
                      applyFocusArea(params, focusRect);
                  }
                  
                  try 
                  {
                      // In continuous mode with auto focus supported, the mode goes to auto for
                      // this focus, and a task on the calling thread's Looper returns it to
                      // continuous picture focus after mFocusDelay, 5000 ms, if the surface is
                      // still ready then.
                      if (isContinuousFocus() && isAutoFocusSupported()) 
                      { 
                          params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                          // return to continuous focus after the delay
                          new Handler().postDelayed(new Runnable()
                          {
                             @Override
                             public void run() 
                             { 
                               try 
                               {
                                   if (mCamera != null && (previewReadyFlags & 4) > 0)
                                   {
                                       Camera.Parameters params = mCamera.getParameters();
                                       mCamera.cancelAutoFocus();
                                       params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                       mCamera.setParameters(params);
                                       mFocusMode = params.getFocusMode();
                                       if (mOverlay != null)
                                       {
                                           mOverlay.applyFocus(true);
                                           mOverlay.setCropLocked(mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO));
                                           mOverlay.setVisible(false);
                                           mOverlay.postInvalidate();
                                       }
                                   }
                               } 
                               catch (Exception e) 
                               {
                               }
                             } 
                          }, mFocusDelay);
                      }
                  
                      mCamera.setParameters(params);
                      mFocusMode = params.getFocusMode();
                      
                      // Still continuous only when the switch to auto did not happen; that
                      // one-shot focus reports success whatever the camera says. In auto mode this
                      // class is the callback, so onAutoFocus can deliver a deferred layout.
                      if (isContinuousFocus())
                      {
                          mCamera.autoFocus(new Camera.AutoFocusCallback()
                          {
                              @Override
                              public void onAutoFocus(boolean success, Camera camera)
                              {
                                  mCamera.cancelAutoFocus();
                                  onFocusResult(true);
                              }
                          });
                      }
                      else
                      {
                          mCamera.autoFocus(this);
                      }
                      
                      if (mOverlay != null)
                          mOverlay.setCropLocked(mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO));
                  }
                  catch (Exception e)
                  {
                      // A failure reports an unsuccessful focus, which still resumes the
                      // detectors.
                      onFocusResult(false);
                  }
              }
          }
      } 
      catch (Exception e) 
      {
      }
  }

  /**
   * A square tapWidth wide around the touch, kept inside the surface, is mapped through
   * mFocusMatrix. On a 1920x1080 surface a 200 px tap at (100, 50) gives left clampInt(0, 0, 1720)
   * = 0 and top clampInt(-50, 0, 880) = 0, so the square is 0,0 to 200,200 before mapping.
   */
  private Rect computeTouchRect(float x, float y, float width, float coefficient, int orientation)
  {
      int tapWidth = Float.valueOf(width * coefficient).intValue();
      int layoutWidth = mSurfaceView.getWidth();
      int layoutHeight = mSurfaceView.getHeight();
      int halfWidth = tapWidth / 2;
      int focusAreaLayoutLeft = clampInt((int) x - halfWidth, 0, layoutWidth - tapWidth);
      int focusAreaLayoutTop = clampInt((int) y - halfWidth, 0, layoutHeight - tapWidth);
      
      RectF focusAreaLayout = new RectF(focusAreaLayoutLeft, focusAreaLayoutTop
              , focusAreaLayoutLeft + tapWidth, focusAreaLayoutTop + tapWidth);
      // With the matrix from surfaceChanged at 0 degrees and 1920x1080, x maps to (x - 960) / 0.96
      // and y to (y - 540) / 0.54, so 0,0,200,200 becomes about -1000,-1000,-792,-630.
      mFocusMatrix.mapRect(focusAreaLayout);
      return new Rect(Math.round(focusAreaLayout.left), Math.round(focusAreaLayout.top)
              , Math.round(focusAreaLayout.right), Math.round(focusAreaLayout.bottom));
  }

  /**
   * Besides reporting the result, this delivers a page layout deferred in `takePicture`, but
   * only on success. On failure the layout stays loaded for a later focus.
   */
  @Override
  public void onAutoFocus(boolean success, Camera camera) {
      // onFocusResult runs first, so the detectors are resumed and focusing has ended before any
      // capture.
      onFocusResult(success);
      if (mDeferredPageLayout.isLoaded())
      {
        if (!success)
        {
            MainActivity.onFocusFailed();
            return;
        }
        
        // Unloading before the call keeps a later focus result from delivering the same layout
        // twice.
        mDeferredPageLayout.unload();
        mCameraCallback.takePicture(mDeferredPageLayout.bounds, mDeferredPageLayout.mode
            , mDeferredPageLayout.cropRect, mDeferredPageLayout.outerRect, mDeferredPageLayout.widthPx
            , mDeferredPageLayout.heightPx, mDeferredPageLayout.selected, mDeferredPageLayout.hasPoints
            , mDeferredPageLayout.points, mDeferredPageLayout.flipped, mDeferredPageLayout.autoCrop 
            , mDeferredPageLayout.locked);
      }
  }
  
  public void setCameraCallback(PageViewCallbacks cameraCallback) {
    mCameraCallback = cameraCallback;
  }
  
  public PageViewCallbacks getCameraCallback() {
    return mCameraCallback;
  }
  
  public void setPreviewDestinationCallback(ScanSession destinationCallback) {
      mDestinationCallback = destinationCallback;
  }

  /**
   * Caches the camera's size lists and preview format, then requests a layout so onMeasure can
   * choose sizes from them; the surface callbacks use mCamera later. An exception leaves mCamera
   * set with the earlier lists.
   */
  public void setCamera(Camera camera, int cameraId) {
      try 
      {
          mCamera = camera;
          mCameraId = cameraId;
          if (mCamera != null) 
          {
            Camera.Parameters params = mCamera.getParameters();
            mSupportedPreviewSizes = params.getSupportedPreviewSizes();
            mSupportedPictureSizes = params.getSupportedPictureSizes();
            mSupportedPreviewFormats = params.getSupportedPreviewFormats();
            mPreviewFormat = params.getPreviewFormat();
            requestLayout();
            
            if (mOverlay != null) 
            {
              mOverlay.setupOverlay();
              mOverlay.setCropLocked(mFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO));
            }
          }
      } 
      catch (Exception e) 
      {
      }
  }
  
  /**
   * Switches off the three auto modes and the overlay's; the camera preview itself keeps running.
   */
  public void stopPreviewAll()
  {
      setAutoCaptureOn(false);
      setAutoMicOn(false);
      setAutoSubmitOn(false);
      if (mOverlay != null)
          mOverlay.disableAutoModes();
  }

  public void setCropAutoModeOn(boolean isOn) { if (mOverlay != null) mOverlay.setCropAutoModeOn(isOn); }

  /**
   * A requested snapshot is taken first, so it works whether or not analysis runs. Without active
   * AR processing the frame can only go to auto crop; with it, format 17 frames go to
   * processFrame, which queues for auto crop as well. Exceptions are dropped, so one bad frame
   * does not stop later callbacks.
   */
  @SuppressLint("NewApi")
  @Override
  public void onPreviewFrame(byte[] data, Camera camera)
  {
      try
      {
          if (mCaptureState == SNAPSHOT_REQUESTED)
              saveSnapshot(data);
          
          if (!isArProcessingActive())
          {
              // Auto crop needs suppression and testing off, the overlay in Auto page mode, the
              // crop thread idle and doHidePreview on.
              if (!mSuppressAutoCrop && !mTestingEnabled && mOverlay.isAutoPageMode() && !mAutoCropBusy
                      && isDoHidePreview())
                  queueFrameForCrop(data);
              return;
          }
          
          // 17: NV21
          if (mPreviewFormat == 17)
              processFrame(data, camera);
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Also keeps `mTestingEnabled` in step with `LocationInfo` and reports each change once through
   * `setLocation`. It returns false when no auto mode is on, or when auto crop is suppressed or
   * testing is on.
   */
  private boolean isArProcessingActive()
  {
      if (!doHidePreview)
          return false;
      
      boolean testing = LocationInfo.hasLocation;
      // A change of location state is reported once, and only when a camera callback is set;
      // mTestingEnabled follows either way.
      if (testing != mTestingEnabled)
      {
          if (mCameraCallback != null)
          {
              mCameraCallback.setLocation(testing, LocationInfo.latitude, LocationInfo.longitude);
              if (mOverlay != null)
                  mOverlay.postInvalidate();
          }
          
          mTestingEnabled = testing;
      }
      
      // && binds tighter than ||, so this reads: all three auto modes off, or suppressed, or
      // testing.
      if (!mAutoCaptureOn && !mAutoSubmitOn && !mAutoMicOn || mSuppressAutoCrop || mTestingEnabled)
          return false;
      
      return mCaptureFirstPending || mSubmitFirstPending || mAutoCaptureOn || mAutoSubmitOn || mAutoMicOn;
  }

  /**
   * origin holds x, y and degrees, moved into the frame's orientation. On a 1920x1080 view with a
   * 180x180 region at (100, 200): rotation 0 gives (200, 800) at 90, since y = 1080 - 100 - 180;
   * rotation 2 gives (1540, 100) at 270; rotation 3 gives (1640, 700) at 180; rotation 1 keeps
   * (100, 200) at 0.
   */
  private void rotateRegionOrigin(int width, int height, int rectWidth, int rectHeight, int rotation, int[] origin)
  {
      int x = origin[0];
      int y = origin[1];
      int degrees = origin[2];
      switch (rotation)
      {
      case 0:
          {
              degrees = 90;
              int tmp = y;
              y = height - x - rectWidth;
              x = tmp;
              break;
          }
      case 1:
          degrees = 0;
          break;
      case 2:
          {
              int tmp = width - y - rectHeight;
              y = x;
              x = tmp;
              degrees = 270;
              break;
          }
      case 3:
          x = width - x - rectWidth;
          y = height - y - rectHeight;
          degrees = 180;
          break;
      default:
          break;
      }
      
      origin[0] = x;
      origin[1] = y;
      origin[2] = degrees;
  }

  /**
   * Repeats each gray byte into red, green and blue with full alpha: 0x80 becomes 0xFF808080. Both
   * arrays need at least width times height entries.
   */
  public static void grayToArgb(int[] argb, byte[] gray, int width, int height)
  {
      int length = width * height;
      for (int i = 0; i < length; i++)
      {
          int value = gray[i] & 0xff;
          argb[i] = value | (0xff000000 | value << 16 | value << 8);
      }
  }

  /**
   * Moves the rectangle, keeping its size, so it starts at 0 or ends at the bound on each axis:
   * left -20 with width 180 becomes 0..180.
   */
  private void keepRectInside(Rect rect, int width, int height)
  {
      if (rect.left < 0)
      {
          int shift = 0 - rect.left;
          rect.left += shift;
          rect.right += shift;
      }
      else if (rect.right > width)
      {
          int shift = rect.right - width;
          rect.right -= shift;
          rect.left -= shift;
      }
      
      if (rect.top < 0)
      {
          int shift = 0 - rect.top;
          rect.top += shift;
          rect.bottom += shift;
      }
      else if (rect.bottom > height)
      {
          int shift = rect.bottom - height;
          rect.bottom -= shift;
          rect.top -= shift;
      }
  }

  /**
   * Maps a view region into preview-frame pixels for the current rotation and mirror setting.
   * keepRectInside shifts the region in place, so callers pass a copy; width and height are read
   * before it, and the shift keeps them unchanged.
   */
  private void mapRegionRect(int previewWidth, int previewHeight, int viewWidth, int viewHeight, Rect region
      , Rect source)
  {
      int regionWidth = region.width();
      int regionHeight = region.height();
      int[] origin = {region.left, region.top, 0};
      int rotation = getDisplayCurrentRotationX();
      switch (rotation)
      {
      case 0:
          // Rotations 0 and 2 bound the region by the swapped sides, view height as width.
          keepRectInside(region, viewHeight, viewWidth);
          break;
      case 1:
          keepRectInside(region, viewWidth, viewHeight);
          break;
      case 2:
          keepRectInside(region, viewHeight, viewWidth);
          break;
      case 3:
          keepRectInside(region, viewWidth, viewHeight);
          break;
      default:
          break;
      }
      
      rotateRegionOrigin(viewWidth, viewHeight, regionWidth, regionHeight, rotation, origin);
      if (origin[2] % 180 != 0)
      {
          // turned a quarter, the region's height runs along the frame's width
          regionWidth = region.height();
          regionHeight = region.width();
      }
      // Scales view pixels to frame pixels with rounding: a 1280x720 frame under a 1920x1080 view
      // gives 2/3, so x 300 becomes 200.
      double scaleX = (double) previewWidth / (double) viewWidth;
      double scaleY = (double) previewHeight / (double) viewHeight;
      int x = origin[0];
      int y = origin[1];
      source.left = (int) (x * scaleX + 0.5);
      source.right = (int) ((x + regionWidth) * scaleX + 0.5);
      source.top = (int) (y * scaleY + 0.5);
      source.bottom = (int) ((y + regionHeight) * scaleY + 0.5);
      
      // Mirroring reflects both axes through the frame and reorders the edges: left 200 and right
      // 380 in a 1280 frame become 1080 and 900, stored as left 900, right 1080.
      if (MainActivity.mirrorPreview)
      {
          int left = previewWidth - source.left;
          int right = previewWidth - source.right;
          int top = previewHeight - source.top;
          int bottom = previewHeight - source.bottom;
          source.left = Math.min(left, right);
          source.right = Math.max(left, right);
          source.top = Math.min(top, bottom);
          source.bottom = Math.max(top, bottom);
      }
  }

  /**
   * The crop the overlay frames on the view in preview-frame pixels: the frame the engine cuts the
   * picture in before it turns it by the display orientation.
   */
  public Rect mapCropToPreview(Rect crop)
  {
      // Copies crop, since the mapping shifts its region in place. Needs mPreviewSize, so sizes
      // must have been chosen; the view is taken as long by short.
      Rect source = new Rect();
      mapRegionRect(mPreviewSize.width, mPreviewSize.height, mLongSide, mShortSide, new Rect(crop), source);
      return source;
  }

  /**
   * The page's corners on the view (top-left, top-right, bottom-left, bottom-right) in
   * preview-frame pixels, in that order as they lie in the frame: for display rotation 0 the
   * view's top-right corner is the frame's top-left one.
   */
  public float[] mapCornersToPreview(float[] corners)
  {
      // One row per rotation, one column per output corner, giving the view corner to read.
      // Mirrored at rotation 1, output 0 reads order[1][3] = 3, the bottom-right corner.
      int[][] order = {{1, 3, 0, 2}, {0, 1, 2, 3}, {2, 0, 3, 1}, {3, 2, 1, 0}};
      float[] mapped = new float[8];
      for (int i = 0; i < 4; i++)
      {
          // mirrored, the frame's corners trade places through its middle
          int from = order[getDisplayCurrentRotationX() & 3][MainActivity.mirrorPreview ? 3 - i : i];
          int x = Math.round(corners[2 * from]);
          int y = Math.round(corners[2 * from + 1]);
          // A zero-size rectangle maps one point; its mapped left and top are the point.
          Rect point = mapCropToPreview(new Rect(x, y, x, y));
          mapped[2 * i] = point.left;
          mapped[2 * i + 1] = point.top;
      }
      return mapped;
  }

  /**
   * Like mapRegionRect but without the quarter-turn size swap; the source is then trimmed to a
   * square and a strip referenceRows thick is added along one side, and mirroring flips source and
   * reference alike.
   */
  private void mapRegionRects(int previewWidth, int previewHeight, int viewWidth, int viewHeight, Rect region
      , Rect source, Rect reference, int referenceRows)
  {
      int regionWidth = region.width();
      int regionHeight = region.height();
      int[] origin = {region.left, region.top, 0};
      int rotation = getDisplayCurrentRotationX();
      switch (rotation)
      {
      case 0:
          keepRectInside(region, viewHeight, viewWidth);
          break;
      case 1:
          keepRectInside(region, viewWidth, viewHeight);
          break;
      case 2:
          keepRectInside(region, viewHeight, viewWidth);
          break;
      case 3:
          keepRectInside(region, viewWidth, viewHeight);
          break;
      default:
          break;
      }
      
      rotateRegionOrigin(viewWidth, viewHeight, regionWidth, regionHeight, rotation, origin);
      double scaleX = (double) previewWidth / (double) viewWidth;
      double scaleY = (double) previewHeight / (double) viewHeight;
      int x = origin[0];
      int y = origin[1];
      source.left = (int) (x * scaleX + 0.5);
      source.right = (int) ((x + regionWidth) * scaleX + 0.5);
      source.top = (int) (y * scaleY + 0.5);
      source.bottom = (int) ((y + regionHeight) * scaleY + 0.5);
      
      // the detection region is square
      if (source.width() != source.height())
      {
          // Trimmed from the top-left to the shorter side: 120x135 becomes 120x120.
          int min = Math.min(source.width(), source.height());
          source.right = source.left + min;
          source.bottom = source.top + min;
      }
      
      // the reference strip lies next to the region, on the side given by the rotation
      switch (rotation)
      {
      // Rotation 1 puts the strip above: source top 300, bottom 420 and 10 rows give a reference
      // from 290 to 300 across the same width; 0 puts it left, 2 right, 3 below. As the source is
      // square, a strip rows wide and side tall has as many pixels as one side wide and rows tall,
      // matching the arrays sized width times rows.
      case 0:
          reference.set(source);
          reference.right -= source.width();
          reference.left -= referenceRows;
          break;
      case 1:
          reference.set(source);
          reference.bottom -= source.height();
          reference.top -= referenceRows;
          break;
      case 2:
          reference.set(source);
          reference.left += source.width();
          reference.right += referenceRows;
          break;
      case 3:
          reference.set(source);
          reference.top += source.height();
          reference.bottom += referenceRows;
          break;
      default:
          break;
      }
      
      if (MainActivity.mirrorPreview)
      {
          int left = previewWidth - source.left;
          int right = previewWidth - source.right;
          int top = previewHeight - source.top;
          int bottom = previewHeight - source.bottom;
          source.left = Math.min(left, right);
          source.right = Math.max(left, right);
          source.top = Math.min(top, bottom);
          source.bottom = Math.max(top, bottom);
          
          int refLeft = previewWidth - reference.left;
          int refRight = previewWidth - reference.right;
          int refTop = previewHeight - reference.top;
          int refBottom = previewHeight - reference.bottom;
          reference.left = Math.min(refLeft, refRight);
          reference.right = Math.max(refLeft, refRight);
          reference.top = Math.min(refTop, refBottom);
          reference.bottom = Math.max(refTop, refBottom);
      }
  }
  
  /**
   * Reads a width x height luma plane followed by one interleaved chroma pair per 2x2 block. Each
   * step fills a block, two pixels on this row and two on the next, and at a row end the index
   * jumps past the row already filled: with width 4, i = 0 fills 0, 1, 4, 5; i = 2 fills 2, 3, 6,
   * 7, jumps to 6 and adds 2 to reach 8.
   */
  public static int[] yuvToArgb(byte[] yuv, int width, int height) 
  {
      int length = width * height;
      int[] rgb = new int[length];
      int i = 0;
      int uvIndex = 0;
      while (i < length)
      {
          int y0 = yuv[i] & 0xff;
          int i1 = i + 1;
          int y1 = yuv[i1] & 0xff;
          int i2 = width + i;
          int y2 = yuv[i2] & 0xff;
          int i3 = i2 + 1;
          int y3 = yuv[i3] & 0xff;
          int uvBase = length + uvIndex;
          int u = (yuv[uvBase] & 0xff) - 128;
          int v = (yuv[uvBase + 1] & 0xff) - 128;
          
          rgb[i] = yuvPixelToArgb(y0, u, v);
          rgb[i1] = yuvPixelToArgb(y1, u, v);
          rgb[i2] = yuvPixelToArgb(y2, u, v);
          rgb[i3] = yuvPixelToArgb(y3, u, v);

          // skip the second row of each 2x2 block
          if (i != 0 && (i + 2) % width == 0)
              i = i2;
          
          i += 2;
          uvIndex += 2;
      }
     
      return rgb;
  }
  
  /**
   * Handshake: `SNAPSHOT_REQUESTED` asks the next preview frame for a snapshot; `SNAPSHOT_READY` means
   * `mSnapshotData` holds it.
   */
  public void setSnapshotRequested(boolean requested) { mCaptureState = requested ? SNAPSHOT_REQUESTED : SNAPSHOT_NONE; }
  
  public boolean isSnapshotReady()
  { 
      return mCaptureState == SNAPSHOT_READY;
  }

  /**
   * Compresses the full preview frame at quality 100. On failure the state stays `SNAPSHOT_REQUESTED`, so
   * the next frame tries again.
   */
  private void saveSnapshot(byte[] data)
  {
      try
      {
          // Uses mPreviewSize, which surfaceChanged reads back from the camera parameters, so it
          // matches the frame's size.
          YuvImage image = new YuvImage(data, mPreviewFormat, mPreviewSize.width
              , mPreviewSize.height, null);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          image.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height)
              , 100, out);
          
          mSnapshotData = out.toByteArray();
          out.flush();
          out.reset();
          // The state becomes ready only after mSnapshotData is assigned; since mCaptureState is
          // volatile, a thread that sees SNAPSHOT_READY also sees the data.
          mCaptureState = SNAPSHOT_READY;
      }
      catch (Exception ex)
      {
          Log.e(mLogTag, String.format("saveSnapshot. Ex:%s", ex.getMessage()));
      }
  }
  
  /**
   * Reflects each of four points through the centre in place, (x, y) to (w - x, h - y): with w
   * 100, x 30 becomes 70. Arrays of any other length are left unchanged.
   */
  private static void mirrorPoints(Point[] points, int w, int h) 
  {
      if (points.length != 4)
          return;
      
      Point bl = points[0];
      Point tl = points[1];
      Point tr = points[2];
      Point br = points[3];
      
      bl.x = w - bl.x;
      bl.y = h - bl.y;
      
      tl.x = w - tl.x;
      tl.y = h - tl.y;
      
      tr.x = w - tr.x;
      tr.y = h - tr.y;
      
      br.x = w - br.x;
      br.y = h - br.y;
  }

  /**
   * Starts the crop thread on first use. The frame is copied so the queued data no longer shares
   * the callback's array, and the queue is cleared before adding, so only the newest frame waits.
   */
  private void queueFrameForCrop(byte[] data)
  {
      if (autoCropThread == null)
          startAutoCropThread();
      
      if (data != null)
      {
          try 
          {
              byte [] copy = new byte[data.length]; 
              if (copy.length > 0 && !mAutoCropBusy) 
              {
                  System.arraycopy(data, 0, copy, 0, data.length);
                  frameQueue.clear();
                  frameQueue.add(copy);
              }
          } 
          catch (Exception e) 
          {
              e.printStackTrace();
          }
      }
  }

  public void setOverlayRotation(Bitmap bmp, int rotation)
  {
      if (mOverlay != null)
          mOverlay.setPreviewBitmap(bmp, rotation);
  }

  /**
   * Runs on the auto-crop thread. mAutoCropBusy stays true for the whole pass, so the camera
   * thread stops queueing; decodeFrame does the corner detection, which hands the corners to the
   * overlay, and the decoded bitmap is shown only with debugPreview.
   */
  private void doCropAuto(byte [] data) {
    if (autoCropThread == null)
        startAutoCropThread();
    
    Bitmap bitmap = null;
    try
    {
        mAutoCropBusy = true;
        int width = mPreviewSize.width;
        int height = mPreviewSize.height;
        mCroppingRect.left = 0;
        mCroppingRect.top = 0;
        // The cropping rectangle covers the whole view, long by short; the bounding frame the
        // whole preview frame.
        mCroppingRect.right = mCroppingRect.left + mLongSide;
        mCroppingRect.bottom = mCroppingRect.top + mShortSide;
          
        mBoundingFrame.left = 0;
        mBoundingFrame.top = 0;
        mBoundingFrame.right = width;
        mBoundingFrame.bottom = height;
      
        bitmap = decodeFrame(data, mPreviewFormat, width, height);
        if (mOverlay != null && bitmap != null)
        {
          if (MainActivity.debugPreview)
            mOverlay.setPreviewBitmap(bitmap, getDisplayCurrentRotationX());
          mOverlay.postInvalidate();
        }
    } 
    catch (Exception e) 
    {
      Log.e(mLogTag, String.format("doCropAuto. ex:%s", e.getMessage()));
    } 
    finally 
    {
      mAutoCropBusy = false;
      if (bitmap != null)
      {
          try
          {
              if (!bitmap.isRecycled())
                  bitmap.recycle();
          }
          catch(Exception ex)
          {
              Log.e(mLogTag, String.format("doCropAuto. ex:%s", ex.getMessage()));
          }
      }
    }
  }
  
  /**
   * Desaturates, then scales each channel by 255 and adds alpha plus -128 x 255, which clamps to a
   * near black-or-white split. With alpha 255, gray 128 gives 32640 + 255 - 32640 = 255, white;
   * gray 127 gives 32385 + 255 - 32640 = 0, black.
   */
  private ColorMatrix getColorMatrixBW()
  {
      ColorMatrix cmBW = new ColorMatrix();
      cmBW.setSaturation(0.0f);
      float delta = 0 - 0x80 * 0xff;
      cmBW.postConcat(new ColorMatrix(new float[] {
              0xff,    0,    0,    1,    delta, // red
              0,    0xff,    0,    1,    delta, // green
              0,       0,    0xff, 1,    delta, // blue
              0,       0,    0,    1,    0 
      }));

      return cmBW;
  }
  
  /**
   * Scales red by 0.5, green by 0.2 and blue by 0.8, leaving alpha; pure white becomes about 127,
   * 51, 204.
   */
  private ColorMatrix getColorMatrixCorners()
  {
      ColorMatrix cmCorners = new ColorMatrix();
      cmCorners.set(new float[] {
              0.5f,    0,    0,    0,    0,
              0,     0.2f,    0,    0,    0,
              0,       0,    0.8f, 0,    0, 
              0,       0,    0,    1.0f, 0 
      });
      
      return cmCorners;
  }
 
  /**
   * Weights sum to 0, so flat areas go to zero and only intensity changes remain.
   */
  private float[] getEdgeCoefficients()
  { 
      return new float[] 
            {
              -1, -1, -1,  
              -1,  8,  -1,  
              -1, -1, -1
            };
  }
  
  /**
   * All nine weights are 2, summing to 18.
   */
  private float[] getDilateCoefficients()
  { 
      return new float[] 
            {
              2, 2, 2,  
              2,  2,  2,  
              2, 2, 2
            };
  }
  
  /**
   * Weights sum to 1, so flat areas keep their brightness while edges are boosted.
   */
  private float[] getSharpCoefficients()
  {
      return new float[]
              {
              0, -1,  0,
             -1,  5, -1,
              0, -1,  0
              };
  }
  
  /**
   * All ones, summing to 9; a plain average needs division by 9.
   */
  private float[] getSmoothCoefficients()
  { 
      return new float[] 
            {
              1, 1, 1,  
              1,  1,  1,  
              1, 1, 1
            };
  }
  
  /**
   * Flushes and syncs the file descriptor before closing, so the bytes reach storage before true
   * is returned; any exception gives false.
   */
  private boolean saveBitmapJpeg(Bitmap bitmap, String picture, int quality)
  {
      boolean done = false;
      try
      {
          File jpgFile = new File (picture);
          FileOutputStream out = new FileOutputStream(jpgFile);
          bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
          out.flush();
          out.getFD().sync();
          out.close();
          done = true;
      }
      catch (Exception ex)
      {
          done = false;
      }
      
      return done;
  }

  /**
   * Returns the milliseconds since times[0] and restarts the clock, so calls in a row time
   * consecutive steps. The conversion truncates: 1,999,999 ns is 1 ms.
   */
  private long logElapsed(boolean log, long[] times)
  {
      times[1] = System.nanoTime();
      long nanos = times[1] - times[0];
      long millis = TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS);
      if (log)
      {
          Log.e(mLogTag, String.format("%s: %d msec scale:%d", label, millis, mDecodeScale));
      }
      times[0] = System.nanoTime();
      
      return millis;
  }

  /**
   * Converts through Leptonica Pix objects, which are recycled in finally; the result is a new
   * Bitmap, or null on an exception.
   */
  private Bitmap edgeDetect(Bitmap bitmap)
  {
      Pix edge = null;
      Pix src = null;
      try 
      {
          src = ReadFile.readBitmapWithAlpha(bitmap);
          edge = Edge.pixSobelEdgeFilter(src, 2);
          return WriteFile.writeBitmap(edge);
      } 
      catch(Exception e) 
      {
          return null;
      }
      finally
      {
          if (src != null)
              src.recycle();
          if (edge != null)
              edge.recycle();
      }
  }

  /**
   * The scale, rotation and mirror arguments go to findPageCorners with the frame; an exception
   * before setQuadPoints leaves the overlay's points as they were and returns null.
   */
  private Bitmap sobelFilter(Bitmap bitmap, float scaleX, float scaleY, int rotation, boolean mirrored)
  {
      Pix edge = null;
      Pix src = null;
      try 
      {
          src = ReadFile.readBitmapWithAlpha(bitmap);
          edge = Edge.findPageCorners(src, 2, scaleX, scaleY, rotation, mirrored, mEdgePoints);
          // `mEdgePoints` is passed to the Edge call and then to `setQuadPoints`. Both `Pix`
          // objects go to `recycle()` on every path.
          PreviewOverlay.setQuadPoints(mEdgePoints, true);
          return WriteFile.writeBitmap(edge);
      } 
      catch(Exception e) 
      {
          Log.e(mLogTag, String.format("sobel. Ex:%s", e.getMessage()));
          return null;
      }
      finally
      {
          if (src != null)
              src.recycle();
          if (edge != null)
              edge.recycle();
      }
  }

  /**
   * Draws the input at alpha 90, then eight copies around it at offsets of 2 and then 4 pixels at
   * alpha 30 each, 16 in all, for a soft blur. The caller owns both bitmaps; null on an exception.
   */
  private Bitmap softenBitmap(Bitmap bitmapIn)
  {
      try
      {
          bitmapIn.setHasAlpha(true);    
          Bitmap bitmapOut = Bitmap.createBitmap(bitmapIn.getWidth(), bitmapIn.getHeight(), Bitmap.Config.ARGB_8888);
          Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
          Canvas c = new Canvas(bitmapOut);
          p.setAlpha(90);
          c.drawBitmap(bitmapIn, 0, 0, p);
          
          for (int size = 2; size < 6; size += 2)
          {
              p.setAlpha(30);
              c.drawBitmap(bitmapIn, -size, -size, p);
              c.drawBitmap(bitmapIn, 0, -size, p);
              c.drawBitmap(bitmapIn, +size, -size, p);
              c.drawBitmap(bitmapIn, -size, 0, p);
              c.drawBitmap(bitmapIn, +size, 0, p);
              c.drawBitmap(bitmapIn, -size, +size, p);
              c.drawBitmap(bitmapIn, 0, +size, p);
              c.drawBitmap(bitmapIn, +size, +size, p);
          }
          
          return bitmapOut;
      }
      catch (Exception ex)
      {
          return null;
      }
  }
  
  /**
   * Compresses the whole frame (mBoundingFrame) to JPEG at quality 100 and decodes it into a
   * mutable ARGB bitmap for the corner search. At mDecodeScale 2 a 1920x1080 frame decodes to
   * 960x540, and with a 2400x1080 view the scales become 2.5 and 2.0.
   */
  public Bitmap decodeFrame(byte[] data, int format, int width, int height)
  {
      synchronized (lockMonitor)
      {
          try
          {
              timingArray[0] = System.nanoTime();
              YuvImage image = new YuvImage(data, format, width, height, null);
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              image.compressToJpeg(mBoundingFrame, 100, out);  
              byte[] imageBytes = out.toByteArray();
              out.flush();
              out.reset();
              
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inScaled = true;
              options.inMutable = true;
              options.inSampleSize = mDecodeScale;
              options.inPreferredConfig = Bitmap.Config.ARGB_8888;
              Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
              if (bmp == null) return null;
              
              Bitmap bitmapOut = sobelFilter(bmp, (float)mLongSide / (float)bmp.getWidth()
                  , (float)mShortSide / (float)bmp.getHeight(), getDisplayCurrentRotationX()
                  , MainActivity.mirrorPreview);
              
              if (bitmapOut != null)
                  bitmapOut.setHasAlpha(false);
              
              // A pass over 1200 ms switches later decodes to half size.
              if (logElapsed(MainActivity.debugPreview, timingArray) > 1200L)
                  mDecodeScale = 2;
              
              return bitmapOut;
          }
          catch (Exception ex)
          {
              Log.e(mLogTag, String.format("doSobel. Ex:%s", ex.getMessage()));
              return null;
          }
      }
  }
  
  /**
   * Maps each enabled region into the frame, crops region and reference strip to JPEG and decodes
   * them to get ARGB pixels, copies those into the shared arrays and builds one bitmask: the first
   * bit when the region was just set or has no detector, the steady bit otherwise. The mask goes
   * to the worker only when none is waiting.
   */
  private void processFrame(final byte[] data, final Camera camera) 
  { 
      try
      {        
          // Nothing is done until onMeasure has run.
          if (mLongSide == 0 || mShortSide == 0) return;
          
          long startTime = System.currentTimeMillis();
          if (++mFrameCounter < mFrameSkipInterval && startTime < mNextPreviewTime)
              return;
          
          mFrameCounter = 0;
          int width = mPreviewSize.width;
          int height = mPreviewSize.height;
          // The next allowed time is now plus the last frame and worker durations: 40 ms and 60 ms
          // give 100 ms from now.
          mNextPreviewTime = mLastFrameTime + mLastThreadTime + startTime;
          if (mSuppressAutoCrop) return;
          
          // Auto crop also takes frames from here, so page detection continues while regions are
          // analysed.
          if (!mSuppressAutoCrop && !mTestingEnabled && mOverlay.isAutoPageMode() && !mAutoCropBusy
                  && isDoHidePreview())
              queueFrameForCrop(data);
          
          YuvImage image = new YuvImage(data, mPreviewFormat, width, height, null);
          int flags;
          // The mic region is skipped with dontRecord set or in manual focus mode; flags then
          // starts at 0.
          if (mAutoMicOn && !mSuppressVoice && !MainActivity.manualFocusMode)
          {
              mapRegionRects(width, height, mLongSide, mShortSide, mMicRect, mSourceMicRect, mReferenceMicRect
                  , mSampleRows);
              if (mMicRegionPixels == null)
              {
                  mMicRegionWidth = mSourceMicRect.width();
                  // Arrays are first sized from the mapped rectangle, then resized below if the
                  // decoded bitmap's width differs.
                  mMicRegionPixels = new int[mSourceMicRect.width() * mSourceMicRect.height()];
                  mMicRefPixels = new int[mMicRegionWidth * mSampleRows];
              }
              
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              // Region and reference are cut out separately, and the stream is reset in between so
              // each byte array holds one JPEG.
              image.compressToJpeg(mSourceMicRect, mJpegQuality, out);
              byte[] regionBytes = out.toByteArray();
              out.flush();
              out.reset();
              image.compressToJpeg(mReferenceMicRect, mJpegQuality, out);
              byte[] refBytes = out.toByteArray();
              out.flush();
              out.reset();
              Bitmap region = BitmapFactory.decodeByteArray(regionBytes, 0, regionBytes.length);
              Bitmap reference = BitmapFactory.decodeByteArray(refBytes, 0, refBytes.length);
              if (region.getWidth() != mMicRegionWidth)
              {
                  mMicRegionWidth = region.getWidth();
                  mMicRegionPixels = new int[region.getWidth() * region.getHeight()];
                  mMicRefPixels = new int[mMicRegionWidth * mSampleRows];
              }
              
              // The "first" path runs when the region was just (re)set (first pending) or no detector
              // exists yet. It posts `mMicFirstAction`, which the worker uses to create the detector.
              // The steady path posts `mMicSteadyAction`, which assumes the detector exists.
              if (!mMicFirstPending && mMicDetector != null)
              {
                  region.getPixels(mMicRegionPixels, 0, region.getWidth(), 0, 0, region.getWidth(), region.getHeight());
                  reference.getPixels(mMicRefPixels, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());
                  // Index length / 2: for a 120x120 region that is 7200, row 60, column 0.
                  mMicGreenValue = Color.green(mMicRegionPixels[mMicRegionPixels.length / 2]);
                  flags = mMicSteadyAction;
              }
              else
              {
                  mMicFirstPending = false;
                  region.getPixels(mMicRegionPixels, 0, region.getWidth(), 0, 0, region.getWidth(), region.getHeight());
                  reference.getPixels(mMicRefPixels, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());
                  mMicGreenValue = Color.green(mMicRegionPixels[mMicRegionPixels.length / 2]);
                  flags = mMicFirstAction;
              }
              
              region.recycle();
              reference.recycle();
          }
          else
          {
              flags = 0;
          }
          
          if (mAutoCaptureOn && !MainActivity.manualFocusMode)
          {
              mapRegionRects(width, height, mLongSide, mShortSide, mCaptureRect, mSourceCaptureRect
                  , mReferenceCaptureRect, mSampleRows);
              if (mCaptureRegionPixels == null)
              {
                  mCaptureRegionWidth = mSourceCaptureRect.width();
                  mCaptureRegionPixels = new int[mSourceCaptureRect.width() * mSourceCaptureRect.height()];
                  mCaptureRefPixels = new int[mCaptureRegionWidth * mSampleRows];
              }
              
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              image.compressToJpeg(mSourceCaptureRect, mJpegQuality, out);
              byte[] regionBytes = out.toByteArray();
              out.flush();
              out.reset();
              image.compressToJpeg(mReferenceCaptureRect, mJpegQuality, out);
              byte[] refBytes = out.toByteArray();
              out.flush();
              out.reset();
              Bitmap region = BitmapFactory.decodeByteArray(regionBytes, 0, regionBytes.length);
              Bitmap reference = BitmapFactory.decodeByteArray(refBytes, 0, refBytes.length);
              if (region.getWidth() != mCaptureRegionWidth)
              {
                  mCaptureRegionWidth = region.getWidth();
                  mCaptureRegionPixels = new int[region.getWidth() * region.getHeight()];
                  mCaptureRefPixels = new int[mCaptureRegionWidth * mSampleRows];
              }
              
              if (!mCaptureFirstPending && mCaptureDetector != null)
              {
                  region.getPixels(mCaptureRegionPixels, 0, region.getWidth(), 0, 0, region.getWidth(), region.getHeight());
                  reference.getPixels(mCaptureRefPixels, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());
                  mCaptureGreenValue = Color.green(mCaptureRegionPixels[mCaptureRegionPixels.length / 2]);
                  flags |= mCaptureSteadyAction;
              }
              else
              {
                  mCaptureFirstPending = false;
                  region.getPixels(mCaptureRegionPixels, 0, region.getWidth(), 0, 0, region.getWidth(), region.getHeight());
                  reference.getPixels(mCaptureRefPixels, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());
                  mCaptureGreenValue = Color.green(mCaptureRegionPixels[mCaptureRegionPixels.length / 2]);
                  flags |= mCaptureFirstAction;
              }
              
              region.recycle();
              reference.recycle();
          }
          
          if (mAutoSubmitOn && !MainActivity.manualFocusMode)
          {
              mapRegionRects(width, height, mLongSide, mShortSide, mSubmitRect, mSourceSubmitRect
                  , mReferenceSubmitRect, mSampleRows);
              if (mSubmitRegionPixels == null)
              {
                  mSubmitRegionWidth = mSourceSubmitRect.width();
                  mSubmitRegionPixels = new int[mSourceSubmitRect.width() * mSourceSubmitRect.height()];
                  mSubmitRefPixels = new int[mSubmitRegionWidth * mSampleRows];
              }
              
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              image.compressToJpeg(mSourceSubmitRect, mJpegQuality, out);
              byte[] regionBytes = out.toByteArray();
              out.flush();
              out.reset();
              image.compressToJpeg(mReferenceSubmitRect, mJpegQuality, out);
              byte[] refBytes = out.toByteArray();
              out.flush();
              out.reset();
              Bitmap region = BitmapFactory.decodeByteArray(regionBytes, 0, regionBytes.length);
              Bitmap reference = BitmapFactory.decodeByteArray(refBytes, 0, refBytes.length);
              if (region.getWidth() != mSubmitRegionWidth)
              {
                  mSubmitRegionWidth = region.getWidth();
                  mSubmitRegionPixels = new int[region.getWidth() * region.getHeight()];
                  mSubmitRefPixels = new int[mSubmitRegionWidth * mSampleRows];
              }
              
              if (!mSubmitFirstPending && mSubmitDetector != null)
              {
                  region.getPixels(mSubmitRegionPixels, 0, region.getWidth(), 0, 0, region.getWidth(), region.getHeight());
                  reference.getPixels(mSubmitRefPixels, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());
                  mSubmitGreenValue = Color.green(mSubmitRegionPixels[mSubmitRegionPixels.length / 2]);
                  flags |= mSubmitSteadyAction;
              }
              else
              {
                  mSubmitFirstPending = false;
                  region.getPixels(mSubmitRegionPixels, 0, region.getWidth(), 0, 0, region.getWidth(), region.getHeight());
                  reference.getPixels(mSubmitRefPixels, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());
                  mSubmitGreenValue = Color.green(mSubmitRegionPixels[mSubmitRegionPixels.length / 2]);
                  flags |= mSubmitFirstAction;
              }
              
              region.recycle();
              reference.recycle();
          }
          
          // Putting only into an empty queue drops frames while the worker is behind instead of
          // queueing them; put does not block on this unbounded queue.
          if (flags > 0 && mFlagQueue.peek() == null)
              mFlagQueue.put(flags);
          
          // Includes the time spent on all three regions; the throttle above uses it.
          mLastFrameTime = System.currentTimeMillis() - startTime;
      }
      catch(Exception e)
      {
          Log.e(mLogTag, e.getMessage());
      }
  }

  public void setOverlayState(int state)
  {
      if (mOverlay != null)
          mOverlay.setState(state);
  }

  /**
   * The result comes from the detector's own state through
   * MeanVarianceDetector.hasSignificantChangeOf.
   */
  private boolean checkDelta(MeanVarianceDetector detector, DeltaModeType deltaMode)
  {
      return MeanVarianceDetector.hasSignificantChangeOf(detector);
  }

  /**
   * Scans from the end, so on an area-sorted list the largest size whose long/short ratio is
   * within delta wins; null when none is.
   */
  private Camera.Size findSizeByRatio(double ratio, List<Camera.Size> sizes, double delta)
  {
      for (int i=sizes.size() - 1; i>=0; i--)
      {
          Camera.Size size = sizes.get(i);
          double aspectRatio;
          if (size.width > size.height)
              aspectRatio = (double) size.width / (double) size.height;
          else
              aspectRatio = (double) size.height / (double) size.width;
          
          if (Math.abs(ratio - aspectRatio) <= delta)
          {
              return size;
          }
      }
      
      return null;
  }
  
  /**
   * Same scan, also requiring the long side to reach minWidth: for ratio 1.778 and delta 0.1,
   * 1280x720 (1.778) fits and 1440x1080 (1.333) does not.
   */
  private Camera.Size findSizeByRatioMin(double ratio, List<Camera.Size> sizes, double delta, int minWidth)
  {
      for (int i=sizes.size() - 1; i>=0; i--)
      {
          Camera.Size size = sizes.get(i);
          int w = size.width;
          int h = size.height;
          if (h > w)
          {
              w = size.height;
              h = size.width;
          }
          
          double aspectRatio = (double) w / (double) h;
          if (Math.abs(ratio - aspectRatio) <= delta && w >= minWidth)
          {
              return size;
          }
      }
      
      return null;
  }
  
  /**
   * Picks the ratio nearest the target among sizes whose short side reaches minHeight; <= lets
   * later sizes win ties, on an ascending list the larger. The result is a new landscape Size made
   * on mCamera. For a 2400x1080 view (2.222) with short side at least 1080, 2160x1080 (off by
   * 0.222) beats 1920x1080 (0.444), and 1280x720 is excluded.
   */
  private Camera.Size findClosestSize(double ratio, List<Camera.Size> sizes, int minWidth
          , int minHeight)
  {
      int bestLong = 0;
      int bestShort = 0;
      double bestRatio = Double.MAX_VALUE;
      for (Camera.Size size : sizes)
      {
          int shortSide = size.width;
          int longSide = size.height;
          if (longSide <= shortSide)
          {
              int tmp = shortSide;
              shortSide = longSide;
              longSide = tmp;
          }

          double sizeRatio = (double) longSide / (double) shortSide;
          if (Math.abs(ratio - sizeRatio) <= Math.abs(ratio - bestRatio) && shortSide >= minHeight)
          {
              bestLong = longSide;
              bestShort = shortSide;
              bestRatio = sizeRatio;
          }
      }
      
      // No size met the minimum: the same search runs without it.
      if (bestLong == 0)
      {
          for (Camera.Size size : sizes)
          {
              int shortSide = size.width;
              int longSide = size.height;
              if (longSide <= shortSide)
              {
                  int tmp = shortSide;
                  shortSide = longSide;
                  longSide = tmp;
              }
    
              double sizeRatio = (double) longSide / (double) shortSide;
              if (Math.abs(ratio - sizeRatio) <= Math.abs(ratio - bestRatio))
              {
                  bestLong = longSide;
                  bestShort = shortSide;
                  bestRatio = sizeRatio;
              }
          }
      }
      
      if (bestLong == 0)
      {
          return sizes.get(sizes.size() - 1);
      }
      
      return mCamera.new Size(bestLong, bestShort);
  }
  
  /**
   * Returns the first ratio match within 0.10 whose long side reaches minWidth; otherwise the size
   * meeting both minimums whose ratio difference, rounded to hundredths, is smallest, later sizes
   * winning ties; otherwise the last, largest size. Rounding: 0.0449 becomes round(4.49) = 4, so
   * 0.04.
   */
  private Camera.Size findBestSize(double ratio, List<Camera.Size> sizes, int minWidth, int minHeight)
  {
      Camera.Size result = findSizeByRatioMin(ratio, sizes, 0.10f, minWidth);
      if (result != null)
          return result;
      
      double minDiff = Double.MAX_VALUE;
      for (Camera.Size size : sizes)
      {
          int w = size.width;
          int h = size.height;
          if (h > w)
          {
              int tmp = h;
              h = w;
              w = tmp;
          }
          
          if (minWidth <= w && minHeight <= h)
          {
              double sizeRatio = (double) w / (double) h;
              double diff = Math.round(Math.abs(sizeRatio - ratio) * 100);
              diff = diff / 100.0;
              if (diff <= minDiff)
              {
                  result = size;
                  minDiff = diff;
              }
          }
      }
      
      if (result == null)
      {
          result = sizes.get(sizes.size() - 1);
      }
      
      return result;
  }
  
  /**
   * Called from onMeasure with the long side first. Sorts both camera lists in place by area,
   * picks the preview size nearest the view's ratio with at least the view's short side, sets
   * mPreviewScale, then picks a picture size of the preview's ratio at least as large as the view.
   * A 2400x1080 view over a 1920x1080 preview gives scale max(1.25, 1.0) = 1.25. The result is
   * always false.
   */
  private boolean chooseSizes(int surfaceWidth, int surfaceHeight, List<Camera.Size> previewSizes
          , List<Camera.Size> pictureSizes)
  {
      if (surfaceHeight > surfaceWidth)
      {
          surfaceWidth = surfaceHeight;
      }
      
      if (mSizeComparator == null)
          initSizeComparator();
      
      if (previewSizes.size() > 1)
          Collections.sort(previewSizes, mSizeComparator);
      
      if (pictureSizes.size() > 1)
          Collections.sort(pictureSizes, mSizeComparator);
      
      mPreviewSize = findClosestSize((double) surfaceWidth / (double) surfaceHeight, previewSizes
          , surfaceWidth, surfaceHeight);
      mPreviewScale = Math.max((float) mLongSide / (float) mPreviewSize.width
          , (float) mShortSide / (float) mPreviewSize.height);
      mPictureSize = findBestSize(mPreviewSize.width > mPreviewSize.height ? 
              (double)mPreviewSize.width / (double)mPreviewSize.height 
              : (double)mPreviewSize.height / (double)mPreviewSize.width
              , pictureSizes, surfaceWidth, surfaceHeight);

      return false;
  }
  
  /**
   * Takes the size the parent allows, records the long and short sides, and chooses sizes once
   * setCamera has cached the lists; ready bit 1 is set even while no camera is set.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    try 
    {
      final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
      final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
      
      setMeasuredDimension(width, height);
  
      mMeasuredWidth = width;
      mMeasuredHeight = height;
        
      mLongSide = mMeasuredWidth > mMeasuredHeight ? mMeasuredWidth : mMeasuredHeight;
      mShortSide = mMeasuredWidth > mMeasuredHeight ? mMeasuredHeight : mMeasuredWidth;
        
      if (mSupportedPreviewSizes != null && mSupportedPictureSizes != null)
          chooseSizes(mLongSide, mShortSide, mSupportedPreviewSizes, mSupportedPictureSizes);
      
      previewReadyFlags |= 1;
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Portrait bounds set display orientation 90 and single page mode, landscape bounds 0 and double
   * page; surfaceChanged later sets the orientation from the sensor. Nothing happens without a
   * camera or when the bounds did not change.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (mCamera==null) return;
    
    try 
    {
      if (changed && getChildCount()>0) 
      {
        final View child=getChildAt(0);
        
        final int width=r-l;
        final int height=b-t;

        if (height > width)
        {
            if (mCamera != null)
                mCamera.setDisplayOrientation(90);
            if (mOverlay != null) 
                mOverlay.switchToSinglePage();
        }
        else
        {
            if (mCamera != null)
                mCamera.setDisplayOrientation(0);
            if (mOverlay != null) 
                mOverlay.switchToDoublePage();
        }

        int previewTotal=width*height;
        if (previewTotal>previewTotal) {
          int previewSurfaceWidth=previewTotal/height;
          child.layout((width-previewSurfaceWidth)/2, 0, (width+previewSurfaceWidth)/2, height);
        } else {
          // Here previewTotal / width equals height, so the child gets 0, 0, width, height.
          int previewSurfaceHeight=previewTotal/width;
          child.layout(0, (height-previewSurfaceHeight)/2, width, (height+previewSurfaceHeight)/2);
        }
      }
    } 
    catch (Exception e) 
    {
      Log.e(mLogTag, String.format("onLayout. Ex:%s", e.getMessage()));
    }
  }

  /**
   * When scene modes are enabled, picks steady photo, then sports, then action, whichever is
   * supported first; focus becomes continuous picture when supported and enabled in the activity,
   * else auto. Each choice is recorded in mAppliedCaps, and fixed focus is never chosen.
   */
  private void applySceneMode(Camera.Parameters params) {
    params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
    if (mSceneModeEnabled) {
      if ((mSupportedCaps & mFLAG_STEADY_PHOTO) > 0) { 
        params.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
        mAppliedCaps |= mFLAG_STEADY_PHOTO;
      }
      else if ((mSupportedCaps & mFLAG_SPORTS) > 0) { 
        params.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
        mAppliedCaps |= mFLAG_SPORTS;
      }
      else if ((mSupportedCaps & mFLAG_ACTION) > 0) { 
        params.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
        mAppliedCaps |= mFLAG_ACTION;
      }
    }
    
    if ((mSupportedCaps & mFLAG_CONTINUOUS_FOCUS) > 0 && MainActivity.continuousFocusEnabled) {
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      mAppliedCaps |= mFLAG_CONTINUOUS_FOCUS;
    } else if ((mSupportedCaps & mFLAG_AUTO_FOCUS) > 0) { 
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      mAppliedCaps |= mFLAG_AUTO_FOCUS;
    }
  }
  
  /**
   * Re-applies what mAppliedCaps records. Recorded continuous focus becomes auto, in the record as
   * well, when manual focus is on or capture is visible, and nothing here turns it back.
   */
  private void setCameraCaps(Camera.Parameters params) {
    params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
    if (mSceneModeEnabled) {
      if ((mAppliedCaps & mFLAG_STEADY_PHOTO) > 0) { 
        params.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
      } else if ((mAppliedCaps & mFLAG_SPORTS) > 0) { 
        params.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
      } else if ((mAppliedCaps & mFLAG_ACTION) > 0) { 
        params.setSceneMode(Camera.Parameters.SCENE_MODE_ACTION);
      }
    }

    if ((mAppliedCaps & mFLAG_CONTINUOUS_FOCUS) > 0) {
      if (!MainActivity.manualFocusMode && (mOverlay == null || !mOverlay.isCaptureVisible())) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      else {
        mAppliedCaps |= mFLAG_AUTO_FOCUS;
        mAppliedCaps &= ~mFLAG_CONTINUOUS_FOCUS;
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      } 
    } else if ((mAppliedCaps & mFLAG_AUTO_FOCUS) > 0) { 
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }
  }

  /**
   * Needs setCamera first. Attaches the preview display, reads capabilities once, applies scene,
   * focus, flash and white balance, and registers the preview callback; as exceptions are dropped,
   * ready bit 2 is set only when all of that succeeded.
   */
  @SuppressLint("NewApi")
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try 
    {
      if (mCamera != null) 
      {
        mCamera.setPreviewDisplay(holder);
           
        Camera.Parameters params = mCamera.getParameters();
        if (mSupportedCaps == 0)
            readSupportedCaps(params);
        
        if (mAppliedCaps==0) {
          applySceneMode(params);
        }

        setCameraCaps(params);
        
        switch (mFlashMode) 
        {
        case Off:
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            break;
        case On:
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            break;
        case Auto:
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            break;
        case Torch:
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            break;
        default:
            break;
        }

        setWhiteBalanceMode(params);
        mCamera.setParameters(params);
        mFocusMode = params.getFocusMode();
        mCamera.setPreviewCallback(this);
        previewReadyFlags |= 2;
      }
    } 
    catch (Exception e) 
    {
    }
  }

  /**
   * Clears every ready bit first, so gated callbacks stop; the preview callback is removed before
   * the camera is stopped and released, and a new setCamera is needed afterwards.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder){
    try 
    {
      previewReadyFlags = 0;
      if (mCamera != null) 
      {
          mCamera.setPreviewCallback(null);
          mCamera.stopPreview();
          mCamera.release();
          mCamera = null;
      }
    } 
    catch (Exception e) 
    {
    }
  }
  
  /**
   * Among sizes within 0.1 of the view's long/short ratio, picks the one whose short side is
   * closest to the view's short side, the first winning ties; without any such size, the closest
   * short side of all. Null for a null or empty list.
   */
  private Camera.Size findPreviewSize(List<Camera.Size> previewSizes, int width, int height) {
    if (height > width) {
      int t = height;
      height = width;
      width = t;
    }
    
    double ratio = (double) width / (double) height;
    Camera.Size pickedSize = null;
    if (previewSizes==null) return null;
    double newDelta = Double.MAX_VALUE;
    double ratioDelta = Double.MAX_VALUE;
    for (Camera.Size size : previewSizes) {
      int s_width = size.width;
      int s_height = size.height;
      
      if (s_height <= s_width) {
        int t = s_height;
        s_height = s_width;
        s_width = t;
      }
      
      if (Math.abs((double) s_height / (double) s_width - ratio) > 0.1)
        continue;
      
      // s_width holds the short side after the swap above.
      int diff = s_width - height;
      if (Math.abs(diff) < ratioDelta) {
        ratioDelta = Math.abs(diff);
        pickedSize = size;
      }
    }
    
    if (pickedSize == null) {
      for (Camera.Size size : previewSizes) {
        int s_width = size.width;
        int s_height = size.height;
        
        if (s_height <= s_width)
            s_width = s_height;
        
        int diff = s_width - height;
        if (Math.abs(diff) < newDelta) {
          newDelta = Math.abs(diff);
          pickedSize = size;
        }
      }
    }
    
    return pickedSize;
  }
  
  public void setDisplayCurrentRotationX(int degrees){ mDisplayRotation = degrees;}
  
  public int getDisplayCurrentRotationX(){ return mDisplayRotation;}
  
  /**
   * Sensor orientation in degrees from CameraInfo for the camera id given in setCamera.
   */
  @SuppressLint("NewApi")
  public int getCameraCurrentOrientation()
  {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(mCameraId, info);
      return info.orientation;
  }
  
  public int getCameraExtraDegreeStartedAs(){ return mExtraDegreeStartedAs;}

  public boolean isAutoActive(){ return mAutoCaptureOn || MainActivity.manualFocusMode;}
  
  /**
   * ORs capability bits into the static masks, and absent lists add nothing; the white balance and
   * flash bits follow the tables in setWhiteBalanceMode and surfaceChanged.
   */
  private void readSupportedCaps(Camera.Parameters params)
  {
      List<String> sceneModes = params.getSupportedSceneModes();
      List<String> focusModes = params.getSupportedFocusModes();
  
      if (sceneModes != null) 
      {
          for (String mode : sceneModes) 
          {
              if (mode.equals(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) 
              {
                  mSupportedCaps |= mFLAG_STEADY_PHOTO;
              } 
              else if (mode.equals(Camera.Parameters.SCENE_MODE_SPORTS)) 
              {
                  mSupportedCaps |= mFLAG_SPORTS;
              } 
              else if (mode.equals(Camera.Parameters.SCENE_MODE_ACTION)) 
              {
                  mSupportedCaps |= mFLAG_ACTION;
              }
          }
      }
  
      if (focusModes != null) 
      {
          for (String m : focusModes) 
          {
              if (m.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) 
              {
                  mSupportedCaps |= mFLAG_CONTINUOUS_FOCUS;
              } 
              
              if (m.equals(Camera.Parameters.FOCUS_MODE_AUTO)) 
              {
                  mSupportedCaps |= mFLAG_AUTO_FOCUS;
              }
              else if (m.equals(Camera.Parameters.FOCUS_MODE_FIXED)) 
              {
                  mSupportedCaps |= mFLAG_FIXED_FOCUS;
              }
          }
      }
  
      // Focus and metering areas count as supported when the camera allows at least one.
      if (params.getMaxNumFocusAreas() > 0) 
      {
          mSupportedCaps |= mFLAG_FOCUS_AREAS;
      }
  
      if (params.getMaxNumMeteringAreas() > 0) 
      {
          mSupportedCaps |= mFLAG_METERING_AREAS;
      }
  
      List<String> whiteBalance = params.getSupportedWhiteBalance();
      if (whiteBalance != null)
      {
          for (String m : whiteBalance) 
          {
              if (m.equals(Camera.Parameters.WHITE_BALANCE_AUTO)) 
              {
                  mSupportedWhiteBalanceBits |= 0x01;
              } 
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) 
              {
                  mSupportedWhiteBalanceBits |= 0x02;
              }
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) 
              {
                  mSupportedWhiteBalanceBits |= 0x04;
              }
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) 
              {
                  mSupportedWhiteBalanceBits |= 0x08;
              }
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT)) 
              {
                  mSupportedWhiteBalanceBits |= 0x10;
              }
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_SHADE)) 
              {
                  mSupportedWhiteBalanceBits |= 0x20;
              }
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_TWILIGHT)) 
              {
                  mSupportedWhiteBalanceBits |= 0x40;
              }
              else if (m.equals(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT)) 
              {
                  mSupportedWhiteBalanceBits |= 0x80;
              }
          }
      }
      
      List<String> flashModes = params.getSupportedFlashModes();
      if (flashModes != null)
      {
          for (String m : flashModes) 
          {
              if (m.equals(Camera.Parameters.FLASH_MODE_ON)) 
              {
                  mSupportedFlashBits |= 0x01;
              }
              else if (m.equals(Camera.Parameters.FLASH_MODE_AUTO)) 
              {
                  mSupportedFlashBits |= 0x02;
              }
              else if (m.equals(Camera.Parameters.FLASH_MODE_TORCH)) 
              {
                  mSupportedFlashBits |= 0x04;
              }
          }
      }
  }

  private boolean isFocusAreasSupported(){ return (mSupportedCaps & mFLAG_FOCUS_AREAS) > 0;}
  private boolean isMeteringSupported(){ return (mSupportedCaps & mFLAG_METERING_AREAS) > 0;}
  public boolean isContinuousSupported(){ return (mSupportedCaps & mFLAG_CONTINUOUS_FOCUS) > 0;}
  public boolean isContinuousAvailable(){ return (mSupportedCaps & mFLAG_CONTINUOUS_FOCUS) > 0 && MainActivity.continuousFocusEnabled;}
  public boolean isOverlayHelpShown(){ return mOverlay != null ? mOverlay.isPreviewHidden() : false;}
  public void setOverlayHelpShown(boolean shown){ if (mOverlay != null) mOverlay.setPreviewHidden(shown);}
  private boolean isAutoFocusSupported(){ return (mSupportedCaps & mFLAG_AUTO_FOCUS) > 0;}

  /**
   * Brings the camera in line with the activity's continuous-focus setting: on while not
   * continuous calls applyFocusMode(false), off while continuous calls applyFocusMode(true).
   */
  public void updateFocusMode()
  {
      if (MainActivity.continuousFocusEnabled)
      {
          if (!isContinuousFocus())
            applyFocusMode(false);
      }
      else if (isContinuousFocus())
      {
          applyFocusMode(true);
      }
  }

  public List<Camera.Size> getSupportedPrevieSizes(){ return mSupportedPreviewSizes;}
  public List<Camera.Size> getSupportedPictureSizes(){ return mSupportedPictureSizes;}
  
  /**
   * Stops the preview, re-reads lists and capabilities, applies sizes, flash (only modes with a
   * support bit), orientation and white balance, then restarts the preview. Display orientation is
   * (sensor - extra + 360) % 360: sensor 90 with extra 0 gives 90, sensor 270 with extra 90 gives
   * 180.
   */
  @SuppressLint("NewApi")
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (mCamera==null) return;
    
    try 
    {
      // A failure to stop is only logged, so the reconfiguration still goes on.
      mCamera.stopPreview();
    } 
    catch (Exception e) 
    {
      Log.v(mLogTag, "surfaceChanged: "+e.getMessage());      
      e.printStackTrace();      
    }
      
    try 
    {
      Camera.Parameters params=mCamera.getParameters();
      params.getSupportedPreviewFormats();
      mSupportedPreviewSizes=params.getSupportedPreviewSizes();
      mSupportedPictureSizes=params.getSupportedPictureSizes();
    
      if (mSupportedCaps == 0)
          readSupportedCaps(params);

      if (mAppliedCaps==0) applySceneMode(params);
    
      setCameraCaps(params);
    
      if (mPreviewSize!=null) {
        params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
      }
    
      if (mPictureSize!=null) {
        params.setPictureSize(mPictureSize.width, mPictureSize.height);
      }
      
      // Auto white balance first; setWhiteBalanceMode below replaces it with the chosen mode when
      // supported.
      params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
      switch (mFlashMode) 
      {
      case Off:
          params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          break;
      case On:
          if ((mSupportedFlashBits & 0x01) > 0)
          {
              params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
          }
          break;
      case Auto:
          if ((mSupportedFlashBits & 0x02) > 0)
          {
              params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
          }
          break;
      case Torch:
          if ((mSupportedFlashBits & 0x04) > 0)
          {
              params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          }
          break;
      default:
          break;
      }
     
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(mCameraId, info);
     
      int degrees = mExtraDegree;
      mDisplayOrientation = (info.orientation - degrees + 360) % 360;
      if (mDisplayOrientation < 0)
          mDisplayOrientation += 360;
     
      if (!mExtraDegreeStarted)
          mExtraDegreeStartedAs = mDisplayOrientation;
    
      mCamera.setDisplayOrientation(mDisplayOrientation);
      // maps view coordinates to the camera's -1000..1000 focus area space
      mFocusMatrix = new Matrix();
      // For 1920x1080 at 0 degrees the forward matrix takes focus point (0, 0) to the surface
      // centre (960, 540) and (-1000, -1000) to (0, 0); the inverse goes the other way.
      mFocusMatrix.postRotate(mDisplayOrientation);
      mFocusMatrix.postScale(width / 2000f, height / 2000f);
      mFocusMatrix.postTranslate(width / 2f, height / 2f);
      mFocusMatrix.invert(mFocusMatrix);
     
      requestLayout();
      // Bit 4 is set before the parameters are written, so methods gated on it may act even when a
      // later step fails.
      previewReadyFlags |= 4;

      // With true the three auto switches stay as they are.
      applyAutoModes(true);
      setWhiteBalanceMode(params);
      mCamera.setParameters(params);
      // Read back so frame processing uses the size the camera holds.
      mPreviewSize = params.getPreviewSize();
      mPreviewScale = Math.max((float) mLongSide / (float) mPreviewSize.width
          , (float) mShortSide / (float) mPreviewSize.height);
      mCamera.setPreviewCallback(this);
      mCamera.setErrorCallback(new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
          Log.e(mLogTag, String.format("surfaceChanged. Camera error : %d", error));
        }
      });
      mFocusMode = params.getFocusMode();
      mCamera.setPreviewDisplay(holder);
      mCamera.startPreview();
    } 
    catch (Exception e) 
    {
    }

    // The first preview start, tracked by the activity, is reported once to the destination
    // callback.
    if (mDestinationCallback != null && !MainActivity.isPreviewStarted())
    {
        MainActivity.setPreviewStarted();
        mDestinationCallback.isPageCaptured(90);
    }
    
    if (mOverlay != null)
    {
        // After 2 s on the Looper of the thread running this: pending bit 1 tries a centre focus
        // and retries every 2 s until the overlay accepts; bit 2 triggers a capture, but only on a
        // run where bit 1 did not return early.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() 
        { 
             @Override
             public void run() 
             { 
                 if (hasPendingFlag(1))
                 {
                     try 
                     {
                         if (mOverlay != null)
                         {
                             if (!mOverlay.tryFocusAtCenter(true))
                             {
                                 handler.postDelayed(this, 2000L);
                                 return;
                             }
                             
                             clearPendingFlag(1);
                         }
                     } 
                     catch (Exception e) 
                     {
                     }
                 }
                 
                 if (hasPendingFlag(2))
                 {
                     try 
                     {
                         if (mOverlay != null)
                         {
                             mOverlay.triggerCapture();
                             clearPendingFlag(2);
                         }
                     } 
                     catch (Exception e) 
                     {
                         Log.e(mLogTag, String.format("surfaceChanged Ex:%s", e.getMessage()));
                     } 
                 }
            } 
       }, 2000L);
    }
  }
  
  /**
   * Fixed 90 degrees; needs a camera.
   */
  public void setLandscapeOrientation() {
    mCamera.setDisplayOrientation(90);
  }

  /**
   * Raises to min, then caps at max: clamp(1.3, 0, 1) is 1.0.
   */
  private static float clamp(float value, float min, float max)
  {
      if (value < min)
          value = min;
      
      return value > max ? max : value;
  }
  
  /**
   * Checks max before min: clampInt(1800, 0, 1720) is 1720 and clampInt(-50, 0, 880) is 0.
   */
  private int clampInt(int original, int min, int max)
  {
      if (original > max)
          return max;
      if (original < min)
          return min;
      
      return original;    
  }

  /**
   * u and v arrive centred on 0; each channel is clamped to 0..255, so y 250 with v 20 gives r
   * 270, held at 255. Alpha is opaque, r goes in the low byte and b in bits 16 to 23.
   */
  private static int yuvPixelToArgb(int y, int u, int v) {
    int r = y + v;
    int g = y - (int)(u * 0.344f + v * 0.714f);
    int b = y + u;
    
    r = r>255? 255 : r<0 ? 0 : r;
    g = g>255? 255 : g<0 ? 0 : g;
    b = b>255? 255 : b<0 ? 0 : b;
    
    return b << 16 | 0xff000000 | g << 8 | r;
  }
  
  /**
   * Row plus col times cols: row 2, col 3, cols 10 gives 32.
   */
  private static int linearIndex(int row, int col, int cols)
  {
      return row + col * cols;
  }

  /**
   * Reports false without using the texture.
   */
  public boolean useSurfaceTexture(SurfaceTexture texture)
  {
      return false;
  }

  /**
   * No action is taken whether or not the zoom has stopped.
   */
  @Override
  public void onZoomChange(int zoomValue, boolean stopped, Camera camera)
  {
      if (stopped)
          return;
  }
}
