package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.os.Handler;
import android.util.Log;
import com.brivetia.skanappplus.pdf.FocusPoint;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import java.io.File;
import android.os.Build;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.graphics.Point;
import android.view.MotionEvent;
import androidx.core.view.MotionEventCompat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreviewOverlay extends View {
    /**
     * The string values follow one pattern: a name plus a P suffix. Any stored data is matched by
     * the value, so renaming a constant is harmless but editing its text is not. The P keys for
     * crop left, right and top are declared further down, after TAG.
     */
    private static final String cropBottomKey = "CropBottomP";
    private static final String cropMidLeftKey = "CropMidLeftP";
    private static final String cropMidRightKey = "CropMidRightP";
    private static final String cropMidTopKey = "CropMidTopP";
    private static final String cropMidBottomKey = "CropMidBottomP";
    private static final String cropMidWidthKey = "CropMidWidthP";
    private static final String cropIsDirtyKey = "CropIsDirtyP";
    private static final String micLeftKey = "MicLeftP";
    private static final String MIC_RIGHT_PREF = "MicRightP";
    private static final String MIC_TOP_PREF = "MicTopP";
    private static final String MIC_BOTTOM_KEY = "MicBottomP";
    private static final String autoLeftPrefKey = "AutoLeftP";
    private static final String autoRightPrefKey = "AutoRightP";
    private static final String autoTopPKey = "AutoTopP";
    private static final String autoBottomPKey = "AutoBottomP";
    // ── Preference keys ───────────────────────────────────────────────────
    private static final String submitLeftPKey = "SubmitLeftP";
    private static final String submitRightPrefKey = "SubmitRightP";
    private static final String submitTopPKey = "SubmitTopP";
    private static final String SUBMIT_BOTTOM_KEY = "SubmitBottomP";
    private static final String micIsDirtyPrefKey = "MicIsDirtyP";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    private static final String submitIsDirtyKey = "SubmitIsDirtyP";
    private static final String pageModeKey = "PageModeP";
    // Unicode middle dot character
    /**
     * Public and final: U+00B7, the middle dot.
     */
    public static final String SEPARATOR = "\u00b7";
    /**
     * U+00B0 is the degree sign, so these read "-90°" and "90°, -90°".
     */
    private static final String angleNeg90Label = "-90\u00b0";
    private static final String rotationLabels = "90\u00b0, -90\u00b0";
    /**
     * This set mirrors the P set key for key, with L in place of P. A key added to or removed from
     * one set has a counterpart to keep in step in the other.
     */
    private static final String cropLeftKeyL = "CropLeftL";
    private static final String cropRightKeyL = "CropRightL";
    private static final String CROP_TOP_LAYOUT = "CropTopL";
    private static final String cropBottomKeyL = "CropBottomL";
    private static final String cropMidLeftKeyL = "CropMidLeftL";
    private static final String cropMidRightKeyL = "CropMidRightL";
    private static final String cropMidTopKeyL = "CropMidTopL";
    private static final String cropMidBottomKeyL = "CropMidBottomL";
    private static final String cropMidWidthKeyL = "CropMidWidthL";
    private static final String cropIsDirtyKeyL = "CropIsDirtyL";
    private static final String micLeftKeyL = "MicLeftL";
    private static final String micRightKeyL = "MicRightL";
    private static final String MIC_TOP_LAYOUT = "MicTopL";
    private static final String MIC_BOTTOM_LAYOUT = "MicBottomL";
    private static final String AUTO_LEFT_LAYOUT = "AutoLeftL";
    private static final String AUTO_RIGHT_LAYOUT = "AutoRightL";
    private static final String AUTO_TOP_LAYOUT = "AutoTopL";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String SUBMIT_LEFT_LAYOUT = "SubmitLeftL";
    private static final String submitRightKeyL = "SubmitRightL";
    private static final String submitTopKeyL = "SubmitTopL";
    private static final String submitBottomKeyL = "SubmitBottomL";
    /**
     * The constant names do not show which set a value belongs to. micIsDirtyKey holds the L value
     * while micIsDirtyPrefKey holds the P one. Likewise autoIsDirtyKey holds P while
     * autoIsDirtyKey2 holds L. Go by the string, not the name.
     */
    private static final String micIsDirtyKey = "MicIsDirtyL";
    private static final String autoIsDirtyKey2 = "AutoIsDirtyL";
    private static final String submitIsDirtyKeyL = "SubmitIsDirtyL";
    private static final String pageModeKey2 = "PageModeL";
    private static boolean autoCropEnabled;
    // ── State constants ───────────────────────────────────────────────────────
    /**
     * Plain int codes running 0 to 5 without gaps. Nothing in the type stops an int outside this
     * range from being stored where one of them is expected.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_bw = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_FIVE = 5;
    // ── Logging ───────────────────────────────────────────────────────────
    /**
     * Not final, so reassigning it changes the tag for every instance.
     */
    private static String TAG = "PreviewOverlay";
    private static final String cropLeftKey = "CropLeftP";
    private static final String cropRightKey = "CropRightP";
    private static final String cropTopKey = "CropTopP";
    /**
     * This is static, so every instance of the overlay shares one crop rectangle. Pinch and drag
     * edit it in place.
     */
    /**
     * These shapes are static and mutable, so every PreviewOverlay instance writes into the same
     * Rect and RectF objects. Two overlays alive at once would overwrite each other's values
     * between their own uses.
     */
    private static Rect cropRect2 = new Rect();
    private static Rect pageHalf = new Rect();
    private static RectF dimRect = new RectF();
    /**
     * These are static, so every instance shares one crop frame.
     */
    private static RectF cropTopLeft = new RectF();
    private static RectF handleBottom = new RectF();
    private static RectF handleBottomLeft = new RectF();
    private static RectF cropBottomRight = new RectF();
    private static RectF cropRectF = new RectF();
    private static RectF dividerGrip = new RectF();
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    private static RectF contentRect2 = new RectF();
    // ── Crop bounds ───────────────────────────────────────────────────────
    /**
     * This is the mid-crop offset in pixels, clamped to 0..width/3 of the crop rectangle during a
     * drag. It is static and shared, like the crop rectangle.
     */
    private static int cropMidOffset = 0;
    private static RectF cropLeftHandle = new RectF();
    private static RectF cropRightHandle = new RectF();
    /**
     * Only the array reference is volatile. Writes to single elements get no visibility guarantee
     * from it.
     */
    /**
     * Volatile covers only the array reference, not its elements. A write to one element gives no
     * visibility guarantee to another thread. A reader sees a consistent set of eight values only
     * if the whole array is replaced or both sides use a common lock. Eight floats hold four x,y
     * pairs.
     */
    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropDetected = false;
    /**
     * Static, so a block synchronized on it excludes across all PreviewOverlay instances. This
     * differs from bitmapLock, which belongs to one view.
     */
    private static Object drawLock = new Object();
    /**
     * Public, static and mutable, starting at 6. A change from any class applies to every overlay
     * at once.
     */
    public static int maxZoomLevel = 6;
    // ── Auto-mode flags ───────────────────────────────────────────────────
    private static boolean autoCaptureArmed = false;
    private static boolean autoMicArmed = false;
    private static boolean autoSubmitArmed = false;
    private static boolean cropDragActive = false;
    /**
     * Static, so this value is shared by every instance of the overlay.
     */
    public static int queuedCaptureCount = 0;
    private static boolean smartphoneEnabled = false;
    private static boolean smartphoneConvert = false;
    private static boolean sdCardEnabled = false;
    private static boolean sdCardConvert = false;
    private static boolean emailEnabled = false;
    private static boolean emailConvert = false;
    private static boolean computerEnabled = false;
    private static boolean computerConvert = false;
    private static boolean gDriveEnabled = false;
    private static boolean gDriveConvert = false;
    private static int errorStatusFlags = 0;
    /**
     * These static strings start empty rather than null, so calls such as length or equals work
     * before any assignment.
     */
    private static String errorStatusText = "";
    private static int infoStatusFlags = 0;
    private static String restoreLabel = "";
    private static int hintStatusFlags = 0;
    private static String hintStatusText = "";
    public static int thinStrokeWidth = 0;
    public static int midStrokeWidth = 0;
    /**
     * Static, so the count is shared by every overlay instance in the process and is not reset
     * when a new overlay is built.
     */
    /**
     * Static, so every instance of this view shares and advances the same counter.
     */
    public static int thickStrokeWidth = 0;
    private static int buttonFlags = 0;
    /**
     * Volatile, so writes from other threads are seen by the drawing thread.
     */
    /**
     * Public static volatile flags are shared by all instances and visible across threads. Each
     * single read or write is atomic, but a check followed by a set is not.
     */
    public static volatile boolean autoDirty2 = false;
    public static volatile boolean autoCropEnabled2 = false;
    public static volatile boolean drawEnabled = false;
    public static volatile int drawMode = 0;
    public static volatile int activePointer = 0;
    public static volatile boolean showingHelp = false;
    private static String downloadLabel = "";
    /**
     * These flags are static, so every instance shares them.
     */
    private static boolean isAnimatingIn = false;
    private static boolean isSnapping = false;
    private static boolean cropDiagonalVisible = false;
    /**
     * Starts at 0, the value of STATE_IDLE. Volatile makes a write on one thread visible to later
     * reads on another. It does not make read-then-write sequences atomic.
     */
    public static volatile int scanState = 0;
    private static float panOffsetX = 0.0F;
    private static float panOffsetY = 0.0F;
    private static float snapTolerance = 0.009F;
    /**
     * This limit is in degrees, while offsetX and offsetY are in radians.
     */
    private static int levelTiltLimit = 15;
    private float touchX;
    private float touchY;
    private float lastTouchX;
    private float lastTouchY;
    private float moveStartX;
    private float moveStartY;
    private float fitScale;
    private int[] pixelBuffer;
    private ScanSession cameraHelper;
    private PageViewCallbacks cameraCallback;
    private int activeIndex = 0;
    private int iconSize = 48;
    private int smallIconSize = 36;
    private Rect textBounds = new Rect();
    private int pendingCaptureCount = 0;
    private int pendingSubmitCount = 0;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * 0x80 is 128. drawSyncButton fills the button background only when
     * CameraPreview.mSubmitGreenValue is greater than this.
     */
    private int greenThreshold = 128;
    /**
     * Final fields without an initializer, here and below, must be assigned exactly once in every
     * constructor path. Otherwise the class does not compile.
     */
    private int minWidth;
    private int minHeight;
    // ── Internal state flags ──────────────────────────────────────────────
    private boolean autoModeReady;
    /**
     * Volatile so that a write from one thread is seen by code reading it on another thread
     * without further locking.
     */
    /**
     * This is volatile, so a write on one thread is seen by reads on other threads; it does not
     * make a read-then-write atomic.
     */
    /**
     * Volatile so that a flag set from another thread is seen here on the next read. The same
     * holds for autoModeTapped, isPaused and isCapturing.
     */
    private volatile boolean isDestroyed;
    private int colorWhite;
    /**
     * Colour slot ids 0 to 8; activeColorIndex starts at colorBlack (0).
     */
    /**
     * These, and the set starting at colorMuted, hold small indexes, not ARGB colors. The two sets
     * overlap (colorBlack and colorMuted are both 0), so compare a value only against constants of
     * its own set.
     */
    private int colorBlack;
    private int colorMuted;
    private int colorError;
    private int colorSuccess;
    private int colorWarning;
    private int colorInfo;
    private int colorHighlight;
    private int colorShadow;
    private int colorBorder;
    private int colorBackground;
    private int colorAccent;
    private int colorSelected;
    private boolean colorModeActive;
    private boolean isStopped;
    private Rect actionRect;
    private Rect actionRectExtra;
    private Rect addImageRect;
    private Rect dockRect;
    private Rect jpegRect;
    private Rect editRect;
    private Rect logoRect;
    private Rect sdCardRect;
    private Rect cameraRect;
    private Rect lockRect;
    private Rect settingsRect;
    private Rect galleryRect;
    private AutoModeType autoMode;
    private AutoModeType autoModePrevious;
    private AutoModeType autoModeDefault;
    private int viewWidth;
    private int viewHeight;
    private boolean isClipped;
    private Rect cornerTopLeftRect;
    private Rect cornerBottomRightRect;
    private Rect midBottomRect;
    private Rect cropTopRect;
    private Rect cropMidLeftRect;
    private Rect cropRightRect;
    private Paint paint;
    private Paint labelPaint;
    private Paint handlePaint;
    private Rect clipBounds;
    private float densityScale;
    private int cropOffsetX;
    /**
     * These hold the indexes 0 to 3, not lengths of time; the 800 in animationDuration is a
     * separate value.
     */
    private int animDurationShort;
    private int animDurationMid;
    private int animDurationLong;
    private int animDurationExtra;
    private int snapRadius;
    private int touchSlop;
    private int minCropSize;
    private int cornerSize;
    private Paint shadowPaint;
    private boolean focusLocked;
    private boolean autoCrop;
    private float zoomLevel;
    private int activePointerId;
    private boolean isClickEnabled;
    private int labelPadding;
    private int labelMargin;
    private int iconPadding;
    private int iconMargin;
    private long animationDuration;
    private long animationStartTime;
    private int levelRadius;
    private int drawPointerId;
    private int cornerPointerId;
    private int capturedColor;
    private int cachedLabelWidth;
    private int doubleTapState;
    private int doubleTapLevelPage;
    private int doubleTapLevelModes;
    private int doubleTapLevelLayout;
    private boolean sendButtonsShown;
    private boolean smartphoneShown;
    private boolean sdCardShown;
    private boolean emailShown;
    private boolean computerShown;
    private boolean gDriveShown;
    private boolean showSuccessOverlay;
    private boolean isSendPdf;
    private boolean addToExistingPdf;
    private boolean isSendJpeg;
    private boolean recognizedText;
    private boolean isMultiPageEnabled;
    private long lastClickTime;
    private boolean hasFlash;
    private Bitmap bmCaptureOff;
    private Bitmap bmAutoOn;
    private Bitmap bmAutoOff;
    private Bitmap bmFlashOn;
    private Bitmap bmFlashAuto;
    private Bitmap bmFlashTorch;
    private Bitmap autoIcon;
    private Bitmap bmLogo;
    private float iconScale;
    private Bitmap scaledBitmap;
    private float bitmapScale;
    private int bitmapRotation;
    private RectF iconBounds;
    private int packageIndex;
    private int imageCount;
    private String taskLabel;
    private Bitmap bmThumbOutline;
    private Bitmap bmPhoto;
    private Bitmap bmArchive;
    private Bitmap bmBackdrop;
    private Bitmap bmBorderTopLeft;
    private Bitmap bmBorderBottomLeft;
    private Bitmap bmThumbTop;
    private Bitmap bmHandle;
    private Bitmap bmCaptureFocus;
    private Bitmap bmCaptureFocusOut;
    private Bitmap bmCaptureFocusAlt;
    private Bitmap recordIcon;
    private Bitmap stopIcon;
    private Bitmap cloudDownloadIcon;
    private Bitmap saveIcon;
    private Bitmap alertIcon;
    private Bitmap closeIcon;
    private Bitmap giftIcon;
    private Bitmap cropIcon;
    private Bitmap checkIcon;
    private Bitmap colorLensPlusIcon;
    private Bitmap rotateLeftIcon;
    private Bitmap rotateRightIcon;
    private Bitmap zoomInIcon;
    private Bitmap zoomOutIcon;
    private Bitmap firstPageIcon;
    private Bitmap lastPageIcon;
    private Bitmap backIcon;
    private Bitmap editIcon;
    private Bitmap deleteIcon;
    private Bitmap impexIcon;
    private Bitmap playIcon;
    private Bitmap featureIcon;
    private Bitmap fileOpenIcon;
    private Bitmap homeIcon;
    private Bitmap bmPdf;
    private Bitmap bmEarth;
    private boolean flashOn;
    private boolean autoSubmit;
    private boolean autoFocusReady;
    private boolean packageInstalled;
    private boolean emailVoiceMail;
    private PointF topLeftPoint;
    private PointF topRightPoint;
    private PointF bottomLeftPoint;
    private PointF bottomRightPoint;
    private PointF midLeftPoint;
    private PointF midRightPoint;
    private PointF topLeftStartPoint;
    private PointF topRightStartPoint;
    private PointF bottomLeftStartPoint;
    private PointF bottomRightStartPoint;
    private PointF midLeftStartPoint;
    private PointF midRightStartPoint;
    private PointF topLeftDragPoint;
    private PointF topRightDragPoint;
    private PointF bottomLeftDragPoint;
    private PointF bottomRightDragPoint;
    private PointF midLeftDragPoint;
    private PointF midRightDragPoint;
    private PointF topLeftSnapPoint;
    private PointF topRightSnapPoint;
    private PointF bottomLeftSnapPoint;
    private PointF bottomRightSnapPoint;
    private PointF midLeftSnapPoint;
    private PointF midRightSnapPoint;
    private PointF centerPoint;
    private PointF pivotPoint;
    private PointF scaleFocusPoint;
    private PointF lastFocusPoint;
    private Rect unpaidRect;
    private boolean cropIsDirty;
    private CornerType activeCorner;
    private boolean isDirty;
    private Bitmap cameraIconLarge;
    private Bitmap cameraIconLarge2;
    private Bitmap settingsIcon2;
    private Bitmap borderIconLarge;
    private Bitmap borderIconLarge2;
    private Bitmap autoIconLarge;
    private Bitmap maskIconLarge;
    private Bitmap shadowIconLarge;
    private Bitmap shadowIconLarge2;
    private Bitmap shadowIcon2;
    private Bitmap cropBitmap;
    private Bitmap cropIconBitmap;
    private Bitmap checkBitmap;
    private Bitmap lastThumbnail;
    private Bitmap replacementBitmap;
    private Bitmap headsetBitmap;
    private Bitmap frameBitmap;
    private Bitmap smartphoneOnIcon;
    private Bitmap smartphoneOffIcon;
    private Bitmap sdCardOnIcon;
    private Bitmap sdCardOffIcon;
    private Bitmap emailOnIcon;
    private Bitmap emailOffIcon;
    private Bitmap computerOnIcon;
    private Bitmap computerOffIcon;
    private Bitmap gDriveOnIcon;
    private Bitmap gDriveOffIcon;
    private Bitmap convertOnIcon;
    private Bitmap convertOffIcon;
    private Bitmap pdfOnIcon;
    private Bitmap pdfOffIcon;
    private Bitmap jpegOnIcon;
    private Bitmap jpegOffIcon;
    private Bitmap ocrOnIcon;
    private Bitmap ocrOffIcon;
    private Bitmap lockOnIcon;
    private Bitmap lockOffIcon;
    private Bitmap gridOnIcon;
    private Bitmap gridOffIcon;
    private Bitmap multiPageOnIcon;
    private Bitmap multiPageOffIcon;
    private Bitmap colorOnIcon;
    private Bitmap colorOffIcon;
    private Bitmap grayOnIcon;
    private Bitmap grayOffIcon;
    private Bitmap bwOnIcon;
    private Bitmap bwOffIcon;
    private Bitmap pageModeSingleIcon;
    private Bitmap pageModeBookIcon;
    private Bitmap rotateIcon;
    private Bitmap shareIcon;
    private Bitmap printIcon;
    private Bitmap filterIcon;
    private Bitmap moreIcon;
    private int span;
    private int autoCaptureState;
    private int arButtonState;
    private ScheduledFuture<?> repeatFuture;
    private Runnable repeatRunnable;
    /**
     * Tasks on this executor run on its own pool threads, not the main thread. Android allows view
     * changes only on the main thread, with postInvalidate as the usual exception. Anything
     * scheduled here must reach the view through that route.
     */
    private ScheduledThreadPoolExecutor repeatExecutor;
    private int repeatCount;
    private String lastSavedFile;
    private volatile boolean autoModeTapped;
    private volatile boolean isPaused;
    private volatile boolean isCapturing;
    private Matrix iconMatrix;
    private int autoCaptureOffsetY;
    /**
     * Package-private, so other classes in this package can read or replace the listener.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener;
    private ScaleGestureDetector scaleDetector;
    public static final int FLAG_CIRCLE = 4;
    private static final String submitTopKey      = "SubmitTopL";
    private boolean flashActive;
    private boolean isLocked;
    private boolean autoCropRequested;
    private int gridRows;
    private int colorGreen;
    private int shadowLight;
    private int shadowDark;
    private int colorNeutral;
    private int colorRed;
    private int colorGDriveGreen;
    private int colorYellow;
    private int colorBlue;
    private ColorFilter tintFilter;
    private boolean tintEnabled;
    private boolean tintDirty;
    private Rect submitTopRect;
    private int lastHandle;
    private int dragMode;
    private boolean dragging;
    private Bitmap cropPreviewBitmap;
    private int pendingFrames;
    private Rect gdriveRect;
    private Rect diskRect;
    private Rect localRect;
    private Rect ocrRect;
    private Rect audioRect;
    private Rect scanRect;
    private Rect printRect;
    private Rect arRect;
    private Rect doneRect;
    private boolean zooming;
    /**
     * Android pointer ids are never negative, so -1 cannot match a real pointer. activePointerId
     * and secondaryPointerId start at this value, meaning no pointer is tracked.
     */
    private int invalidPointerId;
    private int secondaryPointerId;
    private int touchedButtonId;
    private int touchedCornerId;
    /**
     * Touch modes 0, 1 and 2. touchMode starts at modeNone.
     */
    private int modeNone;
    private int modeDrag;
    private int modeZoom;
    private int touchMode;
    private int handleTopLeft;
    private int handleTopRight;
    private int handleBottomRight;
    private int handleBottomLeftId;
    private int handleTop;
    private int handleRight;
    private int handleBottomId;
    private int handleLeft;
    private int selectedHandle;
    private int hoverHandle;
    private Bitmap iconBitmapPressed;
    private boolean pageModeLocked;
    private boolean mirrored;
    private boolean rotated;
    private boolean brightnessVisible;
    private int brightnessBarHeight;
    /**
     * Animation states 0 to 3 in order idle, in, shown, out. animState starts at animIdle.
     */
    private int animIdle;
    private int animIn;
    private int animShown;
    private int animOut;
    private int animState;
    private int cachedLabelHeight;
    private int labelLeft;
    private int labelTop;
    private int labelRight;
    private int labelBottom;
    private int fadeAlphaMax;
    private int fadeAlphaMin;
    private boolean emailEnabled2;
    private boolean computerEnabled2;
    private boolean gdriveEnabled;
    private boolean cropEnabled;
    private boolean ocrEnabled;
    private boolean audioEnabled;
    private boolean printEnabled;
    private boolean arEnabled;
    private boolean scanEnabled;
    /**
     * Volatile for the same cross-thread visibility as isDestroyed.
     */
    private volatile boolean touchBlocked;
    private boolean firstDraw;
    private String displayName;
    private Bitmap keywordIcon;
    private Bitmap pageIcon;
    private Bitmap previewBitmap;
    private Bitmap colorLensPlusBitmap;
    private PointF dragStart;
    private PointF dragCurrent;
    private RectF previewBounds;
    private int previewFrameId;
    private int previewRotation;
    private String statusText;
    private String hintText;
    private Bitmap arrowLeftIcon;
    private Bitmap arrowRightIcon;
    private Bitmap backArrowIcon;
    public PreviewOverlay(Context context) {
        // The three-argument constructor sets the colours drawn with (lineColor among them); what
        // this body sets as well takes this body's value.
        this(context, null, 0);
        // Final limits fixed at construction, 300 wide by 20 high.
        minWidth = 300;
        minHeight = 20;
        flashActive = false;
        isPaused = false;
        isLocked = false;
        isDestroyed = false;
        autoCropRequested = false;
        strokeWidth = 1;
        gridRows = 1;
        colorWhite = Color.WHITE;
        colorBlack = Color.BLACK;
        activeColor = Color.argb(255, 0, 187, 255);
        colorGreen = Color.argb(255, 0, 255, 0);
        // Alpha 32 of 255 is about 12.5% opacity, and the darker shadow uses 128, about 50%.
        shadowLight = Color.argb(32, 0, 0, 0);
        shadowDark = Color.argb(128, 0, 0, 0);
        colorNeutral = Color.argb(255, 210, 210, 210);
        colorRed = Color.argb(255, 242, 85, 18);
        colorGDriveGreen = Color.argb(255, 17, 164, 98);
        colorYellow = Color.argb(255, 252, 205, 71);
        colorBlue = Color.argb(255, 65, 133, 251);
        tintFilter = null;
        tintEnabled = false;
        tintDirty = false;
        closeRect = new Rect();
        cropBottomRect = new Rect();
        cropLeftRect = new Rect();
        chevronRect = new Rect();
        cropCornerTopLeft = new Rect();
        closeBounds = new Rect();
        cropRect = new Rect();
        acceptRect = new Rect();
        deleteRect = new Rect();
        bottomEdgeRect = new Rect();
        filterRect = new Rect();
        deleteStrokeRect = new Rect();
        midTopRect = new Rect();
        addImageBounds = new Rect();
        colorBounds = new Rect();
        cornerTopRightRect = new Rect();
        cornerBottomLeftRect = new Rect();
        captureLabelRect = new Rect();
        pageModeRect = new Rect();
        flashLabelRect = new Rect();
        focusRect = new Rect();
        autoRect = new Rect();
        autoRect2 = new Rect();
        bwRect = new Rect();
        checkBounds = new Rect();
        cropMidRightRect = new Rect();
        chevronBounds = new Rect();
        colorLensBounds = new Rect();
        colorLensPlusBounds = new Rect();
        cropMidLeftRect = new Rect();
        submitTopRect = new Rect();
        micRect = new Rect();
        autoMicOn = false;
        submitRect = new Rect();
        helpRect = new Rect();
        captureTouchRect = new Rect();
        rightLabelBounds = new Rect();
        closeButtonRect = new Rect();
        cornerBottomRightRect = new Rect();
        autoCaptureMode = AutoModeType.Disabled;
        submitAutoMode = AutoModeType.Disabled;
        micAutoMode = AutoModeType.Disabled;
        captureAvailable = true;
        autoFocusPending = true;
        focusLocked = false;
        backgroundRect2 = new RectF();
        focusSize = 0;
        // Both touch coordinates start at -1 until a touch position is stored.
        touchX = -1.0F;
        touchY = -1.0F;
        levelRadius = 0;
        lastHandle = 0;
        dragMode = 0;
        dragging = false;
        midCropType = MidCropType.NotSet;
        cropPreviewBitmap = null;
        pendingFrames = 0;
        bitmapLock = new Object();
        pdfRect = new Rect();
        rectCornerD = new Rect();
        emailRect = new Rect();
        gdriveRect = new Rect();
        diskRect = new Rect();
        localRect = new Rect();
        ocrRect = new Rect();
        audioRect = new Rect();
        scanRect = new Rect();
        printRect = new Rect();
        arRect = new Rect();
        doneRect = new Rect();
        fillPaint = new Paint();
        labelPaint = new Paint();
        handlePaint = new Paint();
        backgroundRect = new Rect();
        foregroundRect = new Rect();
        clipRectFA = new RectF();
        clipRectFB = new RectF();
        // Starts at 1, not 0.
        activeIndex = 1;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zooming = false;
        zoomScale = 1.0F;
        invalidPointerId = -1;
        activePointerId = -1;
        secondaryPointerId = -1;
        touchedButtonId = -1;
        touchedCornerId = -1;
        modeNone = 0;
        modeDrag = 1;
        modeZoom = 2;
        touchMode = 0;
        handleNone = 0;
        handleTopLeft = 1;
        handleTopRight = 2;
        handleBottomRight = 3;
        handleBottomLeftId = 4;
        handleTop = 5;
        handleRight = 6;
        handleBottomId = 7;
        handleLeft = 8;
        selectedHandle = 0;
        hoverHandle = 0;
        loupeBitmap = null;
        iconBitmapPressed = null;
        loupePaint = null;
        shadowPaint = null;
        pageModeLocked = false;
        pageMode = PageModeType.Single;
        autoModeOn = false;
        mirrored = false;
        rotated = false;
        brightnessVisible = false;
        brightness = 0.0F;
        brightnessBarHeight = 96;
        isAnimating = false;
        animIdle = 0;
        animIn = 1;
        animShown = 2;
        animOut = 3;
        // Wall-clock milliseconds. Elapsed animation time is compared against the 800 ms duration
        // set below.
        animationStartTime = System.currentTimeMillis();
        animationDuration = 800L;
        animState = 0;
        labelItems = new ArrayList<>();
        cachedLabelWidth = 0;
        cachedLabelHeight = 0;
        labelLeft = 0;
        labelTop = 0;
        labelRight = 0;
        labelBottom = 0;
        labelOffset = 0;
        // Fade alpha stays between 128 and 196 of 255, about 50% to 77% opacity.
        fadeAlphaMax = 196;
        fadeAlphaMin = 128;
        deleteJpegsAfterPdf = false;
        // Starts true, unlike the other interaction flags here.
        isTapping = true;
        emailVoiceMail = false;
        computerVoiceMail = false;
        emailEnabled2 = false;
        computerEnabled2 = false;
        gdriveEnabled = false;
        cropEnabled = false;
        ocrEnabled = false;
        audioEnabled = false;
        printEnabled = false;
        arEnabled = false;
        // Scan is the only destination enabled at construction; every other destination flag
        // starts false.
        scanEnabled = true;
        arButtons = new ARTouchState();
        destinationController = new DestinationSelection();
        buttonController = new ButtonState();
        lastTouchTime = 0L;
        touchBlocked = false;
        firstDraw = true;
        displayName = null;
        fileName = null;
        settingsIcon = null;
        bmBackdrop = null;
        bmBorderTopRight = null;
        bmBorderBottomLeft = null;
        bmBorderBottomRight = null;
        bmEdgeTop = null;
        bmEdgeBottom = null;
        bmEdgeLeft = null;
        bmEdgeRight = null;
        autoIcon = null;
        keywordIcon = null;
        pageIcon = null;
        headsetBitmap = null;
        cloudDownloadIcon = null;
        saveIcon = null;
        alertIcon = null;
        giftIcon = null;
        previewBitmap = null;
        // Starts at -1, a value no real scale factor takes; bitmapScale below starts the same way.
        iconScale = -1.0F;
        colorLensPlusBitmap = null;
        bitmapScale = -1.0F;
        bitmapRotation = 0;
        dragStart = new PointF();
        dragCurrent = new PointF();
        previewBounds = new RectF();
        previewFrameId = 0;
        previewRotation = 0;
        statusText = null;
        hintText = null;
        arrowLeftIcon = null;
        arrowRightIcon = null;
        backArrowIcon = null;
        deleteIcon = null;
        impexIcon = null;
        playIcon = null;
        fileOpenIcon = null;
        stopIcon = null;
        recordIcon = null;
        cropBitmap = null;
        checkBitmap = null;
        closeBitmap = null;
        borderIcon = null;
        addImageBitmap = null;
        flashOffIcon = null;
        rotateIcon = null;
        helpIcon = null;
        pdfIcon = null;
        gdriveIcon = null;
        printIcon = null;
        arIcon = null;
        autoDirty = false;
        cropMode = false;
        textMode = false;
        lastClickTime = 0L;
        isClickEnabled = false;
        interactive = false;
        strokes = new ArrayList<>();
        // All corner, midpoint and start points are allocated once at zero and are meant to be
        // updated in place.
        cornerTopLeft2 = new PointF(0.0F, 0.0F);
        handlePoint2 = new PointF(0.0F, 0.0F);
        bottomLeftPoint = new PointF(0.0F, 0.0F);
        bottomRightPoint = new PointF(0.0F, 0.0F);
        handlePoint5 = new PointF(0.0F, 0.0F);
        handlePoint6 = new PointF(0.0F, 0.0F);
        cornerTopRight = new PointF(0.0F, 0.0F);
        handlePoint8 = new PointF(0.0F, 0.0F);
        handleLeftMidOffset = new PointF(0.0F, 0.0F);
        flipPoint = new PointF(0.0F, 0.0F);
        handleLeftMidTop = new PointF(0.0F, 0.0F);
        anchorPoint = new PointF(0.0F, 0.0F);
        dragStartPoint = new PointF(0.0F, 0.0F);
        dragEndPoint = new PointF(0.0F, 0.0F);
        bottomRightEdgeA = new PointF(0.0F, 0.0F);
        cornerBottomLeft = new PointF(0.0F, 0.0F);
        centerEdgeA = new PointF(0.0F, 0.0F);
        bottomEdgeMidB = new PointF(0.0F, 0.0F);
        handleBottomMid = new PointF(0.0F, 0.0F);
        centerEdgeB = new PointF(0.0F, 0.0F);
        centerEdgeC = new PointF(0.0F, 0.0F);
        cornerBottomRight2 = new PointF(0.0F, 0.0F);
        handleBottomRightUp = new PointF(0.0F, 0.0F);
        bottomEdgeMidC = new PointF(0.0F, 0.0F);
        cornerOne = new PointF(0.0F, 0.0F);
        cornerFour = new PointF(0.0F, 0.0F);
        cornerTwo = new PointF(0.0F, 0.0F);
        cornerThree = new PointF(0.0F, 0.0F);
        clipBounds = new Rect();
        clipRectB = new Rect();
        isClipped = false;
        activeCorner = CornerType.None;
        isCornerVisible = false;
        sdCardIcon = null;
        sdCardHelpIcon = null;
        emailIcon = null;
        pdfNativeIcon = null;
        playIcon2 = null;
        gradientIcon = null;
        iconVoiceMail = null;
        iconTap = null;
        iconLongTap = null;
        headsetMicIcon = null;
        closeIcon2 = null;
        viewWidth = 0;
        viewHeight = 0;
        scheduler = null;
        retryCount = 0;
        cornersMode = false;
        colorModeActive = false;
        isStopped = false;
        iconMatrix = new Matrix();
        activeToolId = 0;
        // Re-runs the color enhancement when the seek bar moves, unless one is already running.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Without a session the move is dropped entirely, and the fraction is not stored
                // either.
                if (PreviewOverlay.this.cameraHelper != null) {
                    // Dividing by the float 100.0F keeps the fraction; integer division would give
                    // 0 for every position below 100. With a bar max of 100, progress 35 becomes
                    // 0.35.
                    CameraPreview.setEnhanceFraction(progress / 100.0F);
                    // The flag stops a second enhancement pass from starting while one is running.
                    // While it stays true, later slider moves only update the stored fraction and
                    // start no new pass, so the slider does nothing visible until the flag is
                    // cleared.
                    if (!PreviewOverlay.this.colorModeActive) {
                        PreviewOverlay.this.colorModeActive = true;
                        // Cleared before the pass starts, so a stop flag left over from an earlier
                        // pass does not carry into this one.
                        PreviewOverlay.this.isStopped = false;
                        // The fraction is read back from EnhanceSettings instead of using the
                        // local value, so this pass and any later reader see the same stored
                        // value.
                        PreviewOverlay.this.cameraHelper.validateImage(PreviewOverlay.this.previewFrameId,
                                PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight(),
                                PreviewOverlay.this.previewBitmap, ColorModeType.ColorPlus,
                                CameraPreview.getEnhanceFraction());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        // The scale detector is built before initOverlay runs, so it already exists during overlay
        // setup.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initOverlay();
        // setFlags replaces all existing flags, leaving anti-aliasing as the only one set on
        // paint.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // This also replaces all flags on handlePaint with anti-aliasing alone.
        handlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Handles are both filled and outlined, so the stroke width adds to their drawn size.
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        handlePaint.setAntiAlias(true);
        // Opaque white, the same ARGB value as colorWhite.
        handlePaint.setColor(-1);
        setupOverlay();
        // Runs last, after setupOverlay, so the crop rectangle is reset on top of whatever setup
        // left in place.
        resetCropRect2();
    }
    public static final int DEFAULT_COUNT = 4;
    private final int defaultDelay = 300;
    private final int defaultMargin = 20;
    private boolean sizeChanged = false;
    private boolean touchActive = false;
    private boolean longPressed = false;
    /**
     * Volatile so a write on one thread is seen by reads on another without extra locking.
     */
    private volatile boolean drawPending = false;
    private boolean overlayHidden = false;
    private int lineWidth = 1;
    private int borderWidth = 1;
    private int whiteColor = Color.WHITE;
    private int blackColor = Color.BLACK;
    private int accentColor = Color.argb(255, 0, 187, 255);
    private int greenColor = Color.argb(255, 0, 255, 0);
    /**
     * Alpha 32 of 255 is about 12.5% coverage, so this only faintly darkens what is under it.
     */
    private int shadowColor = Color.argb(32, 0, 0, 0);
    /**
     * Alpha 128 of 255 is about 50% coverage.
     */
    private int dimColor = Color.argb(128, 0, 0, 0);
    private int lightGrayColor = Color.argb(255, 210, 210, 210);
    private int orangeColor = Color.argb(255, 242, 85, 18);
    private int darkGreenColor = Color.argb(255, 17, 164, 98);
    private int yellowColor = Color.argb(255, 252, 205, 71);
    private int blueColor = Color.argb(255, 65, 133, 251);
    private ColorFilter colorFilter = null;
    private boolean filterEnabled = false;
    private boolean grayscale = false;
    private Rect closeRect = new Rect();
    private Rect arButtonBounds = new Rect();
    private Rect cropBottomRect = new Rect();
    private Rect cropLeftRect = new Rect();
    private Rect chevronRect = new Rect();
    private Rect cropCornerTopLeft = new Rect();
    private Rect chevronBounds = new Rect();
    private Rect colorLensBounds = new Rect();
    private Rect colorLensPlusBounds = new Rect();
    private Rect autoRect2 = new Rect();
    private Rect bwRect = new Rect();
    private Rect checkBounds = new Rect();
    private Rect cropMidRightRect = new Rect();
    private Rect closeBounds = new Rect();
    private Rect captureHitRect = new Rect();
    /**
     * These rects are static, so every instance shares them, and drawPageOverlay overwrites midBar
     * and contentRect2 in place on each draw.
     */
    private Rect cropRect = new Rect();
    private Rect acceptRect = new Rect();
    private Rect deleteRect = new Rect();
    private Rect bottomEdgeRect = new Rect();
    private Rect filterRect = new Rect();
    private Rect deleteStrokeRect = new Rect();
    private Rect midTopRect = new Rect();
    private Rect addImageBounds = new Rect();
    private Rect colorBounds = new Rect();
    private Rect cornerTopRightRect = new Rect();
    private Rect cornerBottomLeftRect = new Rect();
    private Rect captureLabelRect = new Rect();
    private Rect pageModeRect = new Rect();
    private Rect flashLabelRect = new Rect();
    private Rect focusRect = new Rect();
    private Rect autoRect = new Rect();
    private Rect micRect = new Rect();
    private boolean autoMicOn = false;
    private Rect submitRect = new Rect();
    private Rect helpRect = new Rect();
    private Rect captureTouchRect = new Rect();
    private Rect rightLabelBounds = new Rect();
    private Rect fullRect = new Rect();
    private Rect closeButtonRect = new Rect();
    private AutoModeType autoCaptureMode = AutoModeType.Disabled;
    private AutoModeType submitAutoMode = AutoModeType.Disabled;
    private AutoModeType micAutoMode = AutoModeType.Disabled;
    private boolean captureAvailable = true;
    private boolean inFocus = true;
    private boolean autoFocusPending = false;
    private RectF backgroundRect2 = new RectF();
    private int focusSize = 0;
    private float focusX = -1.0F;
    private float focusY = -1.0F;
    private int rotationDegrees = 0;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    private boolean dragActive = false;
    private MidCropType midCropType = MidCropType.NotSet;
    private Bitmap cachedBitmap = null;
    private int bitmapState = 0;
    /**
     * Per instance and null until assigned. Entering synchronized on it while it is still null
     * throws NullPointerException.
     */
    /**
     * Used as a monitor object; code that shares bitmaps under it must synchronize on this same
     * instance.
     */
    /**
     * Private monitor object; no code outside this class can synchronize on it.
     */
    private Object bitmapLock = new Object();
    private Rect smartphoneRect = new Rect();
    private Rect dockRectSecond = new Rect();
    private Rect emailRect = new Rect();
    private Rect computerRect = new Rect();
    private Rect actionRectThird = new Rect();
    private Rect cropToggleRect = new Rect();
    private Rect flagRect = new Rect();
    private Rect speakerRect = new Rect();
    private Rect pdfRect = new Rect();
    private Rect photoRect = new Rect();
    private Rect flagRectAlt = new Rect();
    private Rect rectCornerD = new Rect();
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Paint textPaint = new Paint();
    private Rect backgroundRect = new Rect();
    private Rect foregroundRect = new Rect();
    private RectF clipRectFA = new RectF();
    private RectF clipRectFB = new RectF();
    /**
     * Flag value 1 is Paint.ANTI_ALIAS_FLAG, so unlike the plain paints above it smooths edges.
     */
    private Paint smoothPaint = new Paint(1);
    private boolean helpShown = false;
    // ── Zoom ──────────────────────────────────────────────────────────────
    private float zoomScale = 1.0F;
    private final int minFrameMs = -1;
    private int dividerHeight = -1;
    private int touchDownIndex = -1;
    private int touchMoveIndex = -1;
    private int touchUpIndex = -1;
    /**
     * Handle ids: 0 is none, 1 to 4 are the corners clockwise from top-left, and 5 to 8 are the
     * edge midpoints clockwise from top. selectedHandle and hoverHandle start at 0.
     */
    /**
     * Handle ids; activeHandle2 starts at handleNone (0).
     */
    private int handleNone = 0;
    private final int handleFirst = 1;
    private final int handleSecond = 2;
    private int activeHandle2 = 0;
    private int activeColorIndex = 0;
    private int imageMargin = 0;
    private Bitmap loupeBitmap = null;
    private Bitmap secondIconBitmap = null;
    private Paint bitmapPaint = null;
    private Paint loupePaint = null;
    private boolean fullScreen = false;
    private PageModeType pageMode = PageModeType.Single;
    private boolean hasPages = false;
    private boolean autoModeOn = false;
    private boolean autoSubmitOn = false;
    private boolean autoScanOn = false;
    private float brightness = 0.0f;
    private int dpi = 96;
    // ── Density / sizing ──────────────────────────────────────────────────
    private boolean isAnimating = false;
    /**
     * Animation phase ids in order idle, start, running, end.
     */
    private final int animStateIdle = 0;
    private final int animStateStart = 1;
    private final int animStateRunning = 2;
    private final int animStateEnd = 3;
    /**
     * Set when the instance is built, not when an animation begins, so elapsed time counts from
     * construction until it is reset.
     */
    private long animStartTime = System.currentTimeMillis();
    private long animDuration = 800L;
    private int animFrame = 0;
    /**
     * ArrayList is not synchronized. If it is read and changed from different threads, both sides
     * need a shared lock.
     */
    // ── Label prompts ─────────────────────────────────────────────────────
    private ArrayList<ScanRegion> labelItems = new ArrayList<>();
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;
    private int labelWidth = 0;
    private int labelHeight = 0;
    private int labelOffset = 0;
    /**
     * 0xC4 is 196 of 255, about 77% opaque.
     */
    private int frameAlpha = 0xC4;
    /**
     * 0x80 is 128 of 255, about 50% opaque.
     */
    private int alphaBar = 0x80;
    private boolean isTapping = false;
    private boolean deleteJpegsAfterPdf = true;
    private boolean showGrid = false;
    private boolean showCropFrame = false;
    private boolean showDestinations = false;
    private boolean showPageMode = false;
    private boolean showColorMode = false;
    private boolean showHelp = false;
    private boolean showMic = false;
    private boolean showSubmit = false;
    private boolean showAuto = false;
    private boolean showFlash = false;
    private boolean showCapture = true;
    private ButtonState animator = new ButtonState();
    private ARTouchState arButtons = new ARTouchState();
    private DestinationSelection destinationController = new DestinationSelection();
    private long lastTouchTime = 0L;
    /**
     * This is volatile for the same reason as isDestroyed.
     */
    /**
     * Volatile for the same cross-thread visibility as drawPending.
     */
    private volatile boolean guidesVisible = false;
    private boolean initialized = true;
    private String captionText = null;
    private String fileName2 = null;
    private Bitmap bmCaptureOn = null;
    private Bitmap autoIcon2 = null;
    private Bitmap bmSubmitOn = null;
    private Bitmap bmSubmitOff = null;
    private Bitmap bmMicOn = null;
    private Bitmap bmMicOff = null;
    private Bitmap settingsIcon = null;
    private Bitmap bmFlashOff = null;
    private Bitmap cameraIcon = null;
    private Bitmap micIcon = null;
    private Bitmap backupIcon = null;
    private Bitmap bmCross = null;
    private Bitmap bmDocument = null;
    private Bitmap bmCard = null;
    private Bitmap helpIcon = null;
    // ─── Preview image ───────────────────────────────────────────────────────
    private Bitmap bmThumb = null;
    private Bitmap pdfIcon = null;
    private Bitmap colorBitmap = null;
    private float brightnessLevel = -1f;
    private Bitmap overlayBitmap = null;
    private float overlayScale = -1f;
    private int cropDragMode = 0;
    private PointF lastTouchPoint = new PointF();
    private PointF touchPoint = new PointF();
    private RectF cropBounds = new RectF();
    private int pageIndex = 0;
    private int pageCount = 0;
    private String fileName = null;
    private String titleText = null;
    private Bitmap bmBorderTopRight = null;
    private Bitmap bmBorderBottomRight = null;
    private Bitmap bmEdgeTop = null;
    private Bitmap bmEdgeBottom = null;
    private Bitmap bmEdgeLeft = null;
    private Bitmap bmEdgeRight = null;
    private Bitmap bmHandleActive = null;
    private Bitmap bmHandleIdle = null;
    private Bitmap bmHandleTop = null;
    private Bitmap bmHandleBottom = null;
    private Bitmap bmHandleLeft = null;
    private Bitmap bmHandleRight = null;
    /**
     * Field initializers above run after super() returns and before this body, so the assignments
     * here land on top of them.
     */
    public PreviewOverlay(Context context, AttributeSet attrs) {
        // Must stay first; a View constructor has to call its superclass before touching any
        // field.
        super(context, attrs);
        autoIcon = null;
        keywordIcon = null;
        arBitmap = null;
        pageIcon = null;
        headsetBitmap = null;
        cloudDownloadIcon = null;
        saveIcon = null;
        alertIcon = null;
        closeIcon = null;
        giftIcon = null;
        chevronLeftIcon = null;
        chevronBitmap = null;
        checkIcon = null;
        colorLensPlusBitmap = null;
        arrowLeftIcon = null;
        arrowRightIcon = null;
        arrowUpIcon = null;
        arrowDownIcon = null;
        firstPageIcon = null;
        lastPageBitmap = null;
        backArrowIcon = null;
        deleteIcon = null;
        impexIcon = null;
        editIcon = null;
        dropDownIcon = null;
        newFolderIcon = null;
        playIcon = null;
        fileOpenIcon = null;
        stopIcon = null;
        recordIcon = null;
        cropBitmap = null;
        checkBitmap = null;
        closeBitmap = null;
        highlightIcon = null;
        colorBitmap2 = null;
        fadeIcon = null;
        glowIcon = null;
        borderIcon = null;
        addImageBitmap = null;
        autoDirty = false;
        cropMode = false;
        textMode = false;
        flipMode = false;
        autoEnabled = false;
        lastClickTime = 0L;
        isClickEnabled = false;
        interactive = false;
        // These points are allocated once here and then only mutated, so drawing and touch code
        // need not allocate new ones.
        strokes = new ArrayList<>();
        cornerTopLeft2 = new PointF(0.0F, 0.0F);
        handlePoint2 = new PointF(0.0F, 0.0F);
        bottomLeftPoint = new PointF(0.0F, 0.0F);
        bottomRightPoint = new PointF(0.0F, 0.0F);
        handlePoint5 = new PointF(0.0F, 0.0F);
        handlePoint6 = new PointF(0.0F, 0.0F);
        cornerTopRight = new PointF(0.0F, 0.0F);
        handlePoint8 = new PointF(0.0F, 0.0F);
        handleLeftMidOffset = new PointF(0.0F, 0.0F);
        flipPoint = new PointF(0.0F, 0.0F);
        handleLeftMidTop = new PointF(0.0F, 0.0F);
        anchorPoint = new PointF(0.0F, 0.0F);
        dragStartPoint = new PointF(0.0F, 0.0F);
        dragEndPoint = new PointF(0.0F, 0.0F);
        bottomRightEdgeA = new PointF(0.0F, 0.0F);
        cornerBottomLeft = new PointF(0.0F, 0.0F);
        centerEdgeA = new PointF(0.0F, 0.0F);
        bottomEdgeMidB = new PointF(0.0F, 0.0F);
        handleBottomMid = new PointF(0.0F, 0.0F);
        centerEdgeB = new PointF(0.0F, 0.0F);
        centerEdgeC = new PointF(0.0F, 0.0F);
        cornerBottomRight2 = new PointF(0.0F, 0.0F);
        handleBottomRightUp = new PointF(0.0F, 0.0F);
        bottomEdgeMidC = new PointF(0.0F, 0.0F);
        cornerOne = new PointF(0.0F, 0.0F);
        cornerFour = new PointF(0.0F, 0.0F);
        cornerTwo = new PointF(0.0F, 0.0F);
        cornerThree = new PointF(0.0F, 0.0F);
        clipBounds = new Rect();
        clipRectB = new Rect();
        isClipped = false;
        cornerType = CornerType.None;
        isCornerVisible = false;
        smartphoneIcon = null;
        sdCardIcon = null;
        smartphoneHelpIcon = null;
        sdCardHelpIcon = null;
        emailIcon = null;
        computerIcon = null;
        gdriveIcon = null;
        tileBitmap8 = null;
        tileBitmap9 = null;
        checkBoxIcon = null;
        checkBoxOutlineIcon = null;
        iconConvertPdf = null;
        pdfNativeIcon = null;
        playIcon2 = null;
        iconSendJpeg = null;
        badgeIcon = null;
        ocrYellowIcon = null;
        colorLensIcon = null;
        gradientIcon = null;
        iconBw = null;
        iconVoiceMail = null;
        cloudUploadIcon = null;
        cloudUploadOrangeIcon = null;
        iconTap = null;
        iconLongTap = null;
        headsetMicIcon = null;
        arIcon = null;
        iconSettings = null;
        folderOpenIcon = null;
        dragHandleIcon = null;
        iconFrame = null;
        iconSingleTap = null;
        iconSingle = null;
        descriptionIcon = null;
        iconDoublePage = null;
        iconSinglePage = null;
        iconLeftPage = null;
        iconWhiteBalance = null;
        iconOneX = null;
        iconPressThird = null;
        iconPressSecond = null;
        iconTwoX = null;
        mailOutlineIcon = null;
        bluetoothIcon = null;
        bluetoothIcon2 = null;
        bluetoothIcon3 = null;
        bluetoothLargeIcon = null;
        iconPressedAlt = null;
        tileBitmap50 = null;
        tileBitmap51 = null;
        closeIcon2 = null;
        viewWidth = 0;
        viewHeight = 0;
        scheduler = null;
        retryCount = 0;
        cornersMode = false;
        colorModeActive = false;
        isStopped = false;
        iconMatrix = new Matrix();
        activeToolId = 0;
        // Re-renders the preview in color-plus mode with the slider's enhance fraction.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            // Fires for programmatic progress changes too, not only user drags; fromUser is not
            // checked.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // cameraHelper has no initializer and is null at construction, so slider moves do
                // nothing until it is assigned.
                if (cameraHelper == null)
                    return;
                // Maps the 0..100 progress range to 0.0..1.0, e.g. progress 50 gives 0.5.
                float fraction = (float) progress / 100f;
                // Stored even when no re-render follows, so the next render picks up the latest
                // value.
                CameraPreview.setEnhanceFraction(fraction);
                // Only a change made while colorModeActive is false triggers a render; while it
                // stays true, later moves just update the stored fraction.
                if (!colorModeActive) {
                    // Set before the render call so that a change arriving during validateImage
                    // does not start a second render.
                    colorModeActive = true;
                    isStopped = false;
                    int previewWidth = getPreviewWidth();
                    int previewHeight = getPreviewHeight();
                    // Passes the value read back from ImageEnhancer rather than the local
                    // fraction, so the render uses whatever the enhancer holds.
                    cameraHelper.validateImage(pageIndex,
                            previewWidth, previewHeight, colorBitmap, ColorModeType.ColorPlus, CameraPreview.getEnhanceFraction());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Built with the constructor's context; the listener instance is created once and kept for
        // the view's life.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Runs last, after every field above has its starting value.
        initOverlay();
    }
    public static final String MIDDLE_DOT = "\u00b7";
    private ScanSession overlayListener;
    private boolean flipMode;
    private boolean shouldAutoCrop;
    private int penWidthFrame;
    private int movableColor;
    private int colorMatch;
    private int colorNormal;
    private int selectedColor;
    private int colorMicDirty;
    private boolean hasFlashUnit;
    private AutoModeType autoSubmitMode;
    private int cropIndex;
    private int colorIndex;
    private int cropTopOffset;
    private int deltaY;
    private int cropMidOffset2;
    private int computerCount;
    private int cropInvertOffset;
    private boolean isAnchored;
    private boolean smartphoneMicOn;
    private boolean sdCardMicOn;
    private boolean emailMicOn;
    private boolean computerMicOn;
    private boolean gDriveMicOn;
    private boolean emailPending;
    private boolean computerPending;
    private boolean gDrivePending;
    private long lastUpdateTime;
    private Bitmap sourceBitmap;
    private Bitmap attentionIcon;
    public PreviewOverlay(Context context, AttributeSet attrs, int style)
    {
        super(context, attrs, style);
        minWidth = 300;
        minHeight = 20;
        cropMode = false;
        textMode = false;
        flipMode = false;
        isDestroyed = false;
        shouldAutoCrop = false;
        strokeWidth = 1;
        penWidthFrame = 1;
        // -1 is 0xFFFFFFFF as an ARGB int, which is opaque white; -16777216 below is 0xFF000000,
        // opaque black.
        whiteColor = -1;
        activeColor = -16777216;
        movableColor = Color.argb(255, 0, 187, 255);
        colorMatch = Color.argb(255, 0, 255, 0);
        // Alpha 32 of 255 gives black at about 12.5% opacity; selectedColor's alpha of 128 is
        // about 50%. These two values are what getToolbarColor and getToolbarColorDark return.
        colorNormal = Color.argb(32, 0, 0, 0);
        selectedColor = Color.argb(128, 0, 0, 0);
        colorNeutral = Color.argb(255, 210, 210, 210);
        lineColor = Color.argb(255, 242, 85, 18);
        colorGDriveGreen = Color.argb(255, 17, 164, 98);
        colorMicDirty = Color.argb(255, 252, 205, 71);
        colorBlue = Color.argb(255, 65, 133, 251);
        colorFilter = null;
        flashActive = false;
        hasFlashUnit = false;
        closeRect = new Rect();
        arButtonBounds = new Rect();
        cropBottomRect = new Rect();
        cropLeftRect = new Rect();
        chevronRect = new Rect();
        cropCornerTopLeft = new Rect();
        chevronBounds = new Rect();
        colorLensBounds = new Rect();
        colorLensPlusBounds = new Rect();
        autoRect2 = new Rect();
        bwRect = new Rect();
        checkBounds = new Rect();
        cropMidRightRect = new Rect();
        closeBounds = new Rect();
        captureHitRect = new Rect();
        cropRect = new Rect();
        acceptRect = new Rect();
        deleteRect = new Rect();
        bottomEdgeRect = new Rect();
        filterRect = new Rect();
        deleteStrokeRect = new Rect();
        midTopRect = new Rect();
        addImageBounds = new Rect();
        colorBounds = new Rect();
        cornerTopRightRect = new Rect();
        cornerBottomLeftRect = new Rect();
        captureLabelRect = new Rect();
        pageModeRect = new Rect();
        flashLabelRect = new Rect();
        focusRect = new Rect();
        autoRect = new Rect();
        micRect = new Rect();
        autoMicOn = false;
        submitRect = new Rect();
        helpRect = new Rect();
        captureTouchRect = new Rect();
        rightLabelBounds = new Rect();
        fullRect = new Rect();
        closeButtonRect = new Rect();
        autoCaptureMode = AutoModeType.Disabled;
        autoSubmitMode = AutoModeType.Disabled;
        micAutoMode = AutoModeType.Disabled;
        captureAvailable = true;
        inFocus = true;
        autoFocusPending = false;
        backgroundRect2 = new RectF();
        focusSize = 0;
        touchX = -1.0F;
        touchY = -1.0F;
        levelRadius = 0;
        cropOffsetX = 0;
        rotationDegrees = 0;
        focusLocked = false;
        midCropType = MidCropType.NotSet;
        cropIconBitmap = null;
        cropIndex = 0;
        bitmapLock = new Object();
        smartphoneRect = new Rect();
        dockRectSecond = new Rect();
        emailRect = new Rect();
        computerRect = new Rect();
        actionRectThird = new Rect();
        cropToggleRect = new Rect();
        flagRect = new Rect();
        speakerRect = new Rect();
        pdfRect = new Rect();
        photoRect = new Rect();
        flagRectAlt = new Rect();
        rectCornerD = new Rect();
        fillPaint = new Paint();
        labelPaint = new Paint();
        handlePaint = new Paint();
        backgroundRect = new Rect();
        textBounds = new Rect();
        clipRectFA = new RectF();
        clipRectFB = new RectF();
        activeIndex = 1;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        paint = new Paint(1);
        helpShown = false;
        zoomScale = 1.0F;
        // -1 equals MotionEvent.INVALID_POINTER_ID; activePointerId and cornerPointerId start at
        // this same value.
        invalidPointerId = -1;
        activePointerId = -1;
        cornerPointerId = -1;
        drawPointerId = -1;
        dividerHeight = -1;
        colorBlack = 0;
        colorWhite = 1;
        colorAccent = 2;
        colorIndex = 0;
        colorMuted = 0;
        colorError = 1;
        colorSuccess = 2;
        colorWarning = 3;
        colorInfo = 4;
        colorHighlight = 5;
        colorShadow = 6;
        colorBorder = 7;
        colorBackground = 8;
        activeHandle2 = 0;
        imageMargin = 0;
        frameBitmap = null;
        loupeBitmap = null;
        bitmapPaint = null;
        loupePaint = null;
        fullScreen = false;
        pageMode = PageModeType.Single;
        hasFlash = false;
        hasPages = false;
        autoModeOn = false;
        autoSubmitOn = false;
        brightness = 0.0F;
        dpi = 96;
        isAnimating = false;
        animDurationShort = 0;
        animDurationMid = 1;
        animDurationLong = 2;
        animDurationExtra = 3;
        animationStartTime = System.currentTimeMillis();
        animationDuration = 800L;
        cachedLabelWidth = 0;
        labelItems = new ArrayList<>();
        pendingCaptureCount = 0;
        pendingSubmitCount = 0;
        cropTopOffset = 0;
        deltaY = 0;
        cropMidOffset2 = 0;
        computerCount = 0;
        cropInvertOffset = 0;
        frameAlpha = 196;
        alphaBar = 128;
        isAnchored = false;
        deleteJpegsAfterPdf = true;
        smartphoneMicOn = false;
        sdCardMicOn = false;
        emailMicOn = false;
        computerMicOn = false;
        gDriveMicOn = false;
        emailPending = false;
        computerPending = false;
        cropDiagonalVisible = false;
        isInsideCrop = false;
        gDrivePending = false;
        cropEnabled = true;
        arButtons = new ARTouchState();
        destinationController = new DestinationSelection();
        buttonController = new ButtonState();
        lastUpdateTime = 0L;
        guidesVisible = false;
        initialized = true;
        displayName = null;
        fileName2 = null;
        bmCaptureOn = null;
        autoIcon2 = null;
        bmSubmitOn = null;
        bmSubmitOff = null;
        bmMicOn = null;
        bmMicOff = null;
        settingsIcon = null;
        bmFlashOff = null;
        cameraIcon = null;
        micIcon = null;
        backupIcon = null;
        bmCross = null;
        bmDocument = null;
        bmCard = null;
        helpIcon = null;
        previewBitmap = null;
        sourceBitmap = null;
        colorBitmap = null;
        fitScale = -1.0F;
        bmThumb = null;
        brightnessLevel = -1.0F;
        cropDragMode = 0;
        touchPoint = new PointF();
        lastTouchPoint = new PointF();
        cropBounds = new RectF();
        pageIndex = 0;
        pageCount = 0;
        titleText = null;
        fileName = null;
        bmLogo = null;
        bmBackdrop = null;
        pdfIcon = null;
        bmBorderTopRight = null;
        bmBorderBottomLeft = null;
        bmBorderBottomRight = null;
        bmEdgeTop = null;
        bmEdgeBottom = null;
        bmEdgeLeft = null;
        bmEdgeRight = null;
        attentionIcon = null;
        bmHandleActive = null;
        autoIcon = null;
        keywordIcon = null;
        arBitmap = null;
        pageIcon = null;
        headsetBitmap = null;
        cloudDownloadIcon = null;
        saveIcon = null;
        alertIcon = null;
        closeIcon = null;
        giftIcon = null;
        chevronLeftIcon = null;
        chevronBitmap = null;
        checkIcon = null;
        colorLensPlusBitmap = null;
        arrowLeftIcon = null;
        arrowRightIcon = null;
        arrowUpIcon = null;
        arrowDownIcon = null;
        firstPageIcon = null;
        lastPageBitmap = null;
        backArrowIcon = null;
        deleteIcon = null;
        impexIcon = null;
        editIcon = null;
        dropDownIcon = null;
        newFolderIcon = null;
        playIcon = null;
        fileOpenIcon = null;
        stopIcon = null;
        recordIcon = null;
        cropBitmap = null;
        checkBitmap = null;
        closeBitmap = null;
        highlightIcon = null;
        colorBitmap2 = null;
        fadeIcon = null;
        glowIcon = null;
        borderIcon = null;
        addImageBitmap = null;
        autoDirty = false;
        cornersMode = false;
        colorModeActive = false;
        lastClickTime = 0L;
        isClickEnabled = false;
        strokes = new ArrayList<>();
        cornerTopLeft2 = new PointF(0.0F, 0.0F);
        handlePoint2 = new PointF(0.0F, 0.0F);
        bottomLeftPoint = new PointF(0.0F, 0.0F);
        bottomRightPoint = new PointF(0.0F, 0.0F);
        handlePoint5 = new PointF(0.0F, 0.0F);
        handlePoint6 = new PointF(0.0F, 0.0F);
        cornerTopRight = new PointF(0.0F, 0.0F);
        handlePoint8 = new PointF(0.0F, 0.0F);
        handleLeftMidOffset = new PointF(0.0F, 0.0F);
        flipPoint = new PointF(0.0F, 0.0F);
        handleLeftMidTop = new PointF(0.0F, 0.0F);
        anchorPoint = new PointF(0.0F, 0.0F);
        dragStartPoint = new PointF(0.0F, 0.0F);
        dragEndPoint = new PointF(0.0F, 0.0F);
        bottomRightEdgeA = new PointF(0.0F, 0.0F);
        cornerBottomLeft = new PointF(0.0F, 0.0F);
        centerEdgeA = new PointF(0.0F, 0.0F);
        bottomEdgeMidB = new PointF(0.0F, 0.0F);
        handleBottomMid = new PointF(0.0F, 0.0F);
        centerEdgeB = new PointF(0.0F, 0.0F);
        centerEdgeC = new PointF(0.0F, 0.0F);
        cornerBottomRight2 = new PointF(0.0F, 0.0F);
        handleBottomRightUp = new PointF(0.0F, 0.0F);
        bottomEdgeMidC = new PointF(0.0F, 0.0F);
        cornerOne = new PointF(0.0F, 0.0F);
        cornerFour = new PointF(0.0F, 0.0F);
        cornerTwo = new PointF(0.0F, 0.0F);
        cornerThree = new PointF(0.0F, 0.0F);
        clipBounds = new Rect();
        clipRectB = new Rect();
        isClipped = false;
        cornerType = CornerType.None;
        isCornerVisible = false;
        shareIcon = null;
        printIcon = null;
        rotateLeftIcon = null;
        rotateRightIcon = null;
        zoomInIcon = null;
        zoomOutIcon = null;
        filterIcon = null;
        viewWidth = 0;
        viewHeight = 0;
        iconMatrix = new Matrix();
        previewRotation = 0;
        // This is built inside the constructor as an anonymous class, so it captures this
        // instance; every access goes through PreviewOverlay.this.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // With no listener set, nothing is stored and no request is sent.
                if (PreviewOverlay.this.overlayListener != null) {
                    // This is stored before the running check, so moves made while a request is
                    // outstanding still update the fraction. With a bar range of 0 to 100 this
                    // gives 0.0 to 1.0; progress 35 stores 0.35.
                    CameraPreview.setEnhanceFraction(progress / 100.0F);
                    // Only one enhancement request runs at a time.
                    if (!PreviewOverlay.this.colorModeActive) {
                        // This is set before the call, so a progress change that arrives while the
                        // flag is true skips this block and only updates the stored fraction.
                        PreviewOverlay.this.colorModeActive = true;
                        PreviewOverlay.this.isStopped = false;
                        // This sends the fraction read back from CameraPreview rather than the
                        // local progress value.
                        PreviewOverlay.this.overlayListener.validateImage(PreviewOverlay.this.pageIndex,
                                PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight(),
                                PreviewOverlay.this.colorBitmap, ColorModeType.ColorPlus,
                                CameraPreview.getEnhanceFraction());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        // The detector needs the constructor's Context, so it is built here rather than in a field
        // initializer.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This runs last, so every field assigned above already holds its starting value when
        // initOverlay runs.
        initOverlay();
    }
    /**
     * This leaves clipRectB at (-1, -1, -1, -1), with zero width and height, so Rect.isEmpty() is
     * true and Rect.contains() is false for every point. It also clears cornerType.
     */
    private void resetCornerRect()
    {
        clipRectB.left = -1;
        clipRectB.top = -1;
        // These copy the values set just above, so these two lines must stay after them.
        clipRectB.right = clipRectB.left;
        clipRectB.bottom = clipRectB.top;
        isClipped = true;
        cornerType = CornerType.None;
    }
    /**
     * This calls invalidate(), so call it on the UI thread. Off that thread, redraws have to be
     * posted, as setDrawingEnabled does.
     */
    public void setFlashOnOff(boolean enabled)
    {
        flashActive = enabled;
        invalidate();
    }
    public boolean isFlashOn() { return flashActive; }
    public int getColorRecording()
    {
        return lineColor;
    }
    public int getGDriveYellow() { return colorMicDirty; }
    private boolean isEnhanceReady() {
        return CameraPreview.isReady();
    }
    public boolean isInFocus() { return inFocus; }
    public int getToolbarColor() {
        return colorNormal;
    }
    public int getToolbarColorDark() {
        return selectedColor;
    }
    private void setInFocus(boolean focus)
    {
        inFocus = focus;
    }
    public boolean isCaptureVisible() { return autoModeOn; }
    public boolean isScanVisible() { return autoSubmitOn; }
    /**
     * This uses postInvalidate(), so it may be called from any thread. The flag is stored first
     * and keeps its new value even if the redraw request throws; the exception is dropped.
     */
    public void setDrawingEnabled(boolean enabled) {
        try {
            autoMicOn = enabled;
            postInvalidate();
        } catch (Exception e) {
        }
    }
    public int getCanvasWidth()
    {
        return viewWidth;
    }
    public int getPenWidthFrame() {
        return penWidthFrame;
    }
    public int getCanvasHeight()
    {
        return viewHeight;
    }
    /**
     * This only stores the flag and requests no redraw, so the change shows on the next draw.
     * Other button types leave all three flags unchanged, and a null type throws
     * NullPointerException from the switch.
     */
    public void setButtonEnabled(boolean enabled, ARButtonType buttonType)
    {
        switch (buttonType) {
            case Capture:
                isAnimatingIn = enabled;
                break;
            case Submit:
                isAnimatingOut = enabled;
                break;
            case Mic:
                isSnapping = enabled;
                break;
            default:
                return;
        }
    }
    public boolean isMicMovable() { return micAutoMode == AutoModeType.Movable; }
    public boolean isCaptureMovable() { return autoCaptureMode == AutoModeType.Movable; }
    public boolean isSubmitMovable() { return autoSubmitMode == AutoModeType.Movable; }
    /**
     * Bits only accumulate here; setWarningFlagOff is what clears them. Flags 0x01 with mask 0x80
     * give 0x81.
     */
    public static void setWarningFlag(int mask) {
        buttonFlags |= mask;
    }
    /**
     * This adds the bits and always replaces the message, even when the bits were already set.
     */
    public static void setWarningStatus(int mask, String text) {
        buttonFlags |= mask;
        downloadLabel = text;
    }
    // Bit 0x1000 stores the status, bit 0x2000 clears it; the text is always replaced.
    public static void setErrorStatus(int mask, String text) {
        // 0x1000 is tested first, so a mask with both bits stores the status. The whole mask is
        // stored, control bit included: 0x1004 stores 0x1004. A mask with neither bit leaves the
        // status as it was and only replaces the text.
        if ((mask & 0x1000) > 0)
            errorStatusFlags = mask;
        else if ((mask & 0x2000) > 0)
            errorStatusFlags = 0;
        errorStatusText = text;
    }
    /**
     * The bit rules are the same as in setErrorStatus.
     */
    public static void setInfoStatus(int mask, String text) {
        if ((mask & 0x1000) > 0)
            infoStatusFlags = mask;
        else if ((mask & 0x2000) > 0)
            infoStatusFlags = 0;
        restoreLabel = text;
    }
    /**
     * The bit rules are the same as in setErrorStatus.
     */
    public static void setHintStatus(int mask, String text) {
        if ((mask & 0x1000) > 0)
            hintStatusFlags = mask;
        else if ((mask & 0x2000) > 0)
            hintStatusFlags = 0;
        hintStatusText = text;
    }
    /**
     * The message is emptied only when bit 0x80 ends up clear. From 0x81, clearing 0x01 leaves
     * 0x80 and keeps the text; clearing 0x80 leaves 0x01 and empties it.
     */
    public static void setWarningFlagOff(int mask) {
        buttonFlags &= ~mask;
        if ((buttonFlags & 0x80) == 0)
            downloadLabel = "";
    }
    public void setFileName(String name) {
        fileName2 = name;
    }
    /**
     * This switches on the constant, so reordering DestinationType does not change this method,
     * unlike the two ordinal-based methods below. A null type throws NullPointerException from the
     * switch.
     */
    public static boolean isDestinationEnabled(DestinationType type) {
        switch (type) {
            case Smartphone: return smartphoneEnabled;
            case SDCard:     return sdCardEnabled;
            case Email:      return emailEnabled;
            case Computer:   return computerEnabled;
            case GDrive:     return gDriveEnabled;
            default:         return false;
        }
    }
    // Keyed on the raw ordinal; only ordinals 1 to 4 have a flag here.
    public static void setDestinationEnabled(DestinationType type, boolean enabled) {
        // A null type throws NullPointerException at ordinal().
        switch (type.ordinal()) {
            case 1: smartphoneEnabled = enabled; break;
            case 2: emailEnabled = enabled;      break;
            case 3: computerEnabled = enabled;   break;
            case 4: gDriveEnabled = enabled;     break;
            default: break;
        }
    }
    // Keyed on the raw ordinal; only ordinals 1 to 4 have a flag here.
    private static boolean smartphoneSelected, emailSelected, computerSelected, gDriveSelected;
    public static boolean isDestinationSelected(DestinationType type) {
        switch (type.ordinal()) {
            case 1:  return smartphoneSelected;
            case 2:  return emailSelected;
            case 3:  return computerSelected;
            case 4:  return gDriveSelected;
            default: return false;
        }
    }
    /**
     * This switches on the constant, like isDestinationEnabled. setMicOn only ever sets these
     * flags to true.
     */
    public boolean isMicOn(DestinationType type) {
        switch (type) {
            case Smartphone: return smartphoneMicOn;
            case SDCard:     return sdCardMicOn;
            case Email:      return emailMicOn;
            case Computer:   return computerMicOn;
            case GDrive:     return gDriveMicOn;
            default:         return false;
        }
    }
    /**
     * This stops the timer only while autoSubmitOn is true; otherwise it does nothing.
     */
    public void refreshIfScanning() {
        if (autoSubmitOn)
            stopTimer();
    }
    /**
     * With keepModes true nothing changes. Otherwise the armed flags are always cleared, but the
     * three modes go back to Disabled only while MainActivity.autoModesLocked is false. A locked
     * state therefore keeps the modes but disarms them.
     */
    public void resetAutoModes(boolean keepModes) {
        if (!keepModes) {
            autoCaptureArmed = false;
            autoMicArmed = false;
            autoSubmitArmed = false;
            if (!MainActivity.autoModesLocked) {
                setAutoCaptureMode(AutoModeType.Disabled);
                setAutoSubmitMode(AutoModeType.Disabled);
                setAutoMicMode(AutoModeType.Disabled);
            }
        }
    }
    /**
     * This acts only from Disabled, so an Enabled or Movable mode is left as it is and no redraw
     * is posted.
     */
    public void enableAutoSubmit() {
        if (autoSubmitMode == AutoModeType.Disabled) {
            setAutoSubmitMode(AutoModeType.Enabled);
            postInvalidate();
        }
    }
    /**
     * The rule is the same as in enableAutoSubmit, applied to the mic mode.
     */
    public void enableAutoMic() {
        if (micAutoMode == AutoModeType.Disabled) {
            setAutoMicMode(AutoModeType.Enabled);
            postInvalidate();
        }
    }
    /**
     * The flag is set before the call, so updateSubmitButton already sees it as true.
     */
    public void requestAutoCrop() {
        shouldAutoCrop = true;
        updateSubmitButton(true);
    }
    public void showOverlay() {
        updateMicButton(true, false);
    }
    /**
     * This only sets a flag to true and requests no redraw; other types change nothing.
     */
    public void setMicOn(DestinationType type) {
        switch (type) {
            case Smartphone: smartphoneMicOn = true; break;
            case SDCard:     sdCardMicOn = true;     break;
            case Email:      emailMicOn = true;      break;
            case Computer:   computerMicOn = true;   break;
            case GDrive:     gDriveMicOn = true;     break;
            default:         break;
        }
    }
    private static final String MIC_LEFT_KEY = "MicLeftP";
    private static final String MIC_RIGHT_KEY = "MicRightP";
    private static final String MIC_TOP_KEY = "MicTopP";
    private static final String SUBMIT_LEFT_KEY = "SubmitLeftP";
    private static final String AUTO_BOTTOM_LAYOUT = "AutoBottomL";
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
    public static final int VALUE_FOUR = 4;
    public static final int VALUE_FIVE = 5;
    public static int maxLevel = 6;
    public static int level = 0;
    public static int frameCount = 0;
    public static int savedCount = 0;
    public static volatile boolean isBusy = false;
    public static volatile boolean isCancelled = false;
    public static volatile int progress = 0;
    public static volatile int status = 0;
    private float storedScale;
    private OverlayButtonHandler buttonHandler;
    private int primaryOffset;
    private int secondaryOffset;
    private boolean adjustWhiteBalance;
    private boolean timerModeOn;
    private int pendingPageCount;
    private boolean smartphoneVoiceMail;
    private boolean sdCardVoiceMail;
    private boolean gDriveVoiceMail;
    private boolean emailVisible;
    private boolean computerVisible;
    private boolean gDriveVisible;
    private boolean smartphoneVisible;
    private boolean sdCardVisible;
    private ButtonState buttonController;
    private ScheduledFuture<?> timerTask;
    private Runnable timerRunnable;
    private ScheduledThreadPoolExecutor scheduler;
    private int timerCountdown;
    SeekBar.OnSeekBarChangeListener seekBarChangeListener;
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale compounds across pinch events and is clamped to 0.1 to 5.0, so a run of
            // large factors stays in range.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }
    /**
     * parseBoolean yields false for null or any text other than "true" in any case, so a missing
     * field reads as off. Enabled and convert flags are static and shared by every overlay, while
     * voice mail and visibility are per instance.
     */
    public void setDestinationStatus(CloudParcel storage) {
        switch (storage.getType()) {
            case Smartphone:
                smartphoneEnabled = Boolean.parseBoolean(storage.getField(FieldType.Enabled));
                smartphoneConvert = Boolean.parseBoolean(storage.getField(FieldType.Convert2Pdf));
                smartphoneVoiceMail = Boolean.parseBoolean(storage.getField(FieldType.IncludeVoiceMail));
                smartphoneVisible = Boolean.parseBoolean(storage.getField(FieldType.Visible));
                // White balance and JPEG deletion are read only from the smartphone record.
                adjustWhiteBalance = Boolean.parseBoolean(storage.getField(FieldType.AdjustWhiteBalance));
                deleteJpegsAfterPdf = Boolean.parseBoolean(storage.getField(FieldType.DeleteJPEGsUponConvert2PDF));
                break;
            case SDCard:
                sdCardEnabled = Boolean.parseBoolean(storage.getField(FieldType.Enabled));
                sdCardConvert = Boolean.parseBoolean(storage.getField(FieldType.Convert2Pdf));
                sdCardVoiceMail = Boolean.parseBoolean(storage.getField(FieldType.IncludeVoiceMail));
                sdCardVisible = Boolean.parseBoolean(storage.getField(FieldType.Visible));
                break;
            case Email:
                emailEnabled = Boolean.parseBoolean(storage.getField(FieldType.Enabled));
                emailConvert = Boolean.parseBoolean(storage.getField(FieldType.Convert2Pdf));
                emailVoiceMail = Boolean.parseBoolean(storage.getField(FieldType.IncludeVoiceMail));
                emailVisible = Boolean.parseBoolean(storage.getField(FieldType.Visible));
                break;
            case Computer:
                computerEnabled = Boolean.parseBoolean(storage.getField(FieldType.Enabled));
                computerConvert = Boolean.parseBoolean(storage.getField(FieldType.Convert2Pdf));
                computerVoiceMail = Boolean.parseBoolean(storage.getField(FieldType.IncludeVoiceMail));
                computerVisible = Boolean.parseBoolean(storage.getField(FieldType.Visible));
                break;
            case GDrive:
                gDriveEnabled = Boolean.parseBoolean(storage.getField(FieldType.Enabled));
                gDriveConvert = Boolean.parseBoolean(storage.getField(FieldType.Convert2Pdf));
                gDriveVoiceMail = Boolean.parseBoolean(storage.getField(FieldType.IncludeVoiceMail));
                gDriveVisible = Boolean.parseBoolean(storage.getField(FieldType.Visible));
                break;
            case PDF:
                // OCR counts as on only when it is requested and at least one language is listed.
                ocrEnabled = Boolean.parseBoolean(storage.getField(FieldType.DoOCR)) &&
                        !storage.getField(FieldType.OCRLanguagesCSV).isEmpty();
                break;
            default:
                break;
        }
        invalidate();
    }
    /**
     * True when at least one destination is both enabled and set to convert; visibility is not
     * considered.
     */
    public boolean isPdfConversionEnabled() {
        return smartphoneEnabled && smartphoneConvert || sdCardEnabled && sdCardConvert ||
                emailEnabled && emailConvert || computerEnabled &&
                computerConvert || gDriveEnabled && gDriveConvert;
    }
    /**
     * Ready when enabled, unless PDF conversion is on while batch mode is active.
     */
    public boolean isSmartphoneReady() {
        return smartphoneEnabled && (!smartphoneConvert || !MainActivity.isBatchMode);
    }
    /**
     * True when at least one enabled destination includes voice mail.
     */
    public boolean hasVoiceMailEnabled() {
        return (smartphoneEnabled && smartphoneVoiceMail) || (sdCardEnabled &&
                sdCardVoiceMail) || (emailEnabled && emailVoiceMail) ||
                (computerEnabled && computerVoiceMail) || (gDriveEnabled &&
                gDriveVoiceMail);
    }
    /**
     * Needs OCR on and at least one enabled destination converting to PDF.
     */
    public boolean isOcrWithConversion() {
        return ocrEnabled && ((smartphoneEnabled && smartphoneConvert) || (emailEnabled &&
                emailConvert) || (sdCardEnabled && sdCardConvert) || (computerEnabled &&
                computerConvert) || (gDriveEnabled && gDriveConvert));
    }
    /**
     * Count of visible destinations, from 0 to 5.
     */
    private int getDestinationCountVisible() {
        return (smartphoneVisible ? 1 : 0) + (sdCardVisible ? 1 : 0) +
                (emailVisible ? 1 : 0) + (computerVisible ? 1 : 0) +
                (gDriveVisible ? 1 : 0);
    }
    public boolean isOcrConversionActive() {
        return ocrEnabled && ((smartphoneEnabled && smartphoneConvert) || (sdCardEnabled &&
                sdCardConvert) || (emailEnabled && emailConvert) || (computerEnabled &&
                computerConvert) || (gDriveEnabled && gDriveConvert));
    }
    public boolean hasAnyConversion() {
        return smartphoneEnabled && smartphoneConvert || sdCardEnabled && sdCardConvert ||
                emailEnabled && emailConvert || computerEnabled &&
                computerConvert || gDriveEnabled && gDriveConvert;
    }
    /**
     * Returns the state flags of the given destination:
     * 1 = enabled, 2 = convert to PDF, 4 = visible, 8 = include voice mail.
     */
    public int getDestinationFlags(DestinationType destination) {
        // Example: enabled and visible gives 1 | 4 = 5. None and unlisted types return 0.
        int flags = 0;
        switch (destination) {
            case Computer:
                flags = computerEnabled ? 1 : 0;
                flags |= computerConvert ? 2 : 0;
                flags |= computerVoiceMail ? 8 : 0;
                flags |= computerVisible ? 4 : 0;
                break;
            case SDCard:
                flags = sdCardEnabled ? 1 : 0;
                flags |= sdCardConvert ? 2 : 0;
                flags |= sdCardVoiceMail ? 8 : 0;
                flags |= sdCardVisible ? 4 : 0;
                break;
            case GDrive:
                flags = gDriveEnabled ? 1 : 0;
                flags |= gDriveConvert ? 2 : 0;
                flags |= gDriveVoiceMail ? 8 : 0;
                flags |= gDriveVisible ? 4 : 0;
                break;
            case Email:
                flags = emailEnabled ? 1 : 0;
                flags |= emailConvert ? 2 : 0;
                flags |= emailVoiceMail ? 8 : 0;
                flags |= emailVisible ? 4 : 0;
                break;
            case Smartphone:
                flags = smartphoneEnabled ? 1 : 0;
                flags |= smartphoneConvert ? 2 : 0;
                flags |= smartphoneVoiceMail ? 8 : 0;
                flags |= smartphoneVisible ? 4 : 0;
                break;
            default:
                break;
        }
        return flags;
    }
    /**
     * Deactivating clears all three auto modes and their green values. setVisible is only called
     * when activating, while scrolling is always the opposite of active.
     */
    private void setCaptureState(boolean active) {
        if (!active) {
            updateCaptureButton(false);
            updateSubmitButton(false);
            updateMicButton(false, false);
            autoCaptureMode = AutoModeType.Disabled;
            micAutoMode = AutoModeType.Disabled;
            submitAutoMode = AutoModeType.Disabled;
            CameraPreview.mMicGreenValue = 0;
            CameraPreview.mCaptureGreenValue = 0;
            CameraPreview.mSubmitGreenValue = 0;
        }
        if (cameraCallback != null) {
            if (active)
                cameraCallback.setVisible(active);
            cameraCallback.setScrolling(!active);
        }
        postInvalidate();
    }
    public void stopTimer() {
        timerModeOn = false;
        setTimerRunning(false);
    }
    private void setTimerRunning(boolean active) {
        try {
            if (!active) {
                if (timerTask != null) {
                    // cancel(false) lets a tick already running finish rather than interrupting it
                    // mid-capture.
                    timerTask.cancel(false);
                    timerTask = null;
                }
                if (scheduler != null) {
                    // The scheduler is discarded, so the next start builds a new one;
                    // timerRunnable is kept and reused.
                    scheduler.shutdownNow();
                    scheduler = null;
                }
                flashFeedback(true, true);
            } else {
                if (timerRunnable == null)
                    timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (cameraCallback != null) {
                                    // Runs once a second; while a shutter animation is still
                                    // playing the tick is skipped without counting down, so the
                                    // animation pauses the countdown.
                                    long timeElapsed = System.currentTimeMillis() - animationStartTime;

                                    if (timeElapsed < animationDuration)
                                        return;
                                    // With timerSeconds = 3 the ticks leave 2, then 1, and the
                                    // third tick reaches 0 and captures. Any value of 1 or less
                                    // captures on the first tick.
                                    if (--timerCountdown > 0) {
                                        postInvalidate();
                                        return;
                                    }

                                    Rect cropRect = cropRect2;
                                    PageModeType modeType = pageMode;
                                    RectF cropRectF1 = cropRectF;
                                    RectF dividerGrip1 = dividerGrip;
                                    int width = viewWidth;
                                    int height = viewHeight;
                                    autoCaptureArmed = false;
                                    if (!LocationInfo.hasLocation) {
                                        cameraCallback.takePicture(cropRect, modeType, cropRectF1, dividerGrip1,
                                                width, height, isAutoPageMode(), autoCropDetected, cornerPoints, true, false, true);
                                        // Reloading the countdown makes timer mode repeat,
                                        // capturing every timerSeconds until stopTimer is called.
                                        timerCountdown = MainActivity.timerSeconds;
                                    }
                                    else {
                                        // Once a location is known the tick hands it to the
                                        // callback and ends timer mode instead of capturing.
                                        double lat = LocationInfo.latitude, lng = LocationInfo.longitude;

                                        cameraCallback.setLocation(true, lat, lng);
                                        stopTimer();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, String.format("onTimerModeChanged %s", e.getMessage()));
                            }
                        }
                    };

                if (scheduler == null)
                    scheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
                timerCountdown = MainActivity.timerSeconds;
                // The first tick comes one second after start, then one per second at a fixed
                // rate.
                timerTask = scheduler.scheduleAtFixedRate(timerRunnable, 1, 1, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, String.format("onTimerModeChanged %s", e.getMessage()));
        } finally {
            // Runs even when starting or stopping fails, so scrolling is off exactly while the
            // timer is requested on.
            if (cameraCallback != null)
                cameraCallback.setScrolling(!active);
            postInvalidate();
        }
    }
    private void toggleGlobalFlag() {
        try {
            // XOR with true flips the flag.
            MediaButtonReceiver.secondaryEnabled ^= true;
        } catch (Exception ignored) {
        }
    }
    public boolean tryFocusAtCenter(boolean triggerCapture) {
        // Acts only after layout: focusSize and the crop rect must be non-zero, and focusRect must
        // be empty or at the default focus size. Returns false and does nothing otherwise.
        if (focusSize > 0 && cropRect2.width() > 0 && (focusRect.width() == 0 || focusRect.width() == focusSize)) {
            // A negative touch coordinate, a touch outside the crop rect, or triggerCapture forces
            // a capture; otherwise focus goes to the touch point.
            if (touchX < 0 || touchY < 0 || !cropRect2.contains((int) touchX, (int) touchY) || triggerCapture)
                triggerCapture();
            else
                focusAt(touchX, touchY, focusSize);
            return true;
        }
        return false;
    }
    /**
     * Computes the default focus point in landscape mode based on the current page mode.
     * In single or auto layout, focuses at the center of the crop region.
     * In split layouts (left, right, double), shifts focus horizontally to match page side.
     */
    public FocusPoint getDefaultFocusPointInLandscape() {
        int x, y, size = focusSize;

        if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto) {
            x = cropRect2.left + cropRect2.width() / 2;
            y = cropRect2.top + cropRect2.height() / 2;
        } else {
            x = (cropRect2.right + cropRect2.left) / 2;
            switch (pageMode) {
                case Left:
                    // Example: crop left 0, right 800, cropMidOffset 0 gives a centre of 400; Left
                    // moves it to 200 and Right to 600, a quarter of the width. Double shifts
                    // right like Right.
                    x -= (cropRect2.width() + cropMidOffset) / 4;
                    break;
                case Right:
                    x += (cropRect2.width() + cropMidOffset) / 4;
                    break;
                case Double:
                    x += (cropRect2.width() + cropMidOffset) / 4;
                    break;
            }
            y = cropRect2.top + cropRect2.height() / 2;
        }

        return new FocusPoint(x, y, size);
    }
    private void onArButtonPressed(final ARButtonType button, boolean value) {
        arButtons.setButton(button, value);
        markTouchTime();

        // A long press: after 900 ms the action runs only if the button is still held (arButtons
        // not reset by a release), the finger has not left the button rect, and the camera is not
        // busy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (arButtons.getButton() != ARButtonType.None) {
                    switch (button) {
                        case Mic:
                            if (!arButtons.isOutside(micRect) && (cameraCallback == null || !cameraCallback.isRunning())) {
                                triggerHapticIfZero(0);
                                if (!autoMicOn) {
                                    setAutoMicMode(AutoModeType.Enabled);
                                    updateMicButton(micAutoMode == AutoModeType.Enabled, false);
                                    invalidate();
                                } else if (cameraCallback != null)
                                    cameraCallback.pauseView();
                                else {
                                    setAutoMicMode(AutoModeType.Enabled);
                                    updateMicButton(micAutoMode == AutoModeType.Enabled, false);
                                }
                            }
                            break;
                        case Capture:
                            if (!arButtons.isOutside(autoRect) && (cameraCallback == null || !cameraCallback.isRunning())) {
                                triggerHapticIfZero(0);
                                setAutoCaptureMode(AutoModeType.Enabled);
                                updateCaptureButton(autoCaptureMode == AutoModeType.Enabled);

                                if (autoCaptureMode == AutoModeType.Enabled) {
                                    int x, y;
                                    // Same focus point as getDefaultFocusPointInLandscape.
                                    if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto) {
                                        x = cropRect2.left + cropRect2.width() / 2;
                                        y = cropRect2.top + cropRect2.height() / 2;
                                    } else {
                                        x = (cropRect2.right + cropRect2.left) / 2;
                                        switch (pageMode) {
                                            case Left:
                                                x -= (cropRect2.width() + cropMidOffset) / 4;
                                                break;
                                            case Right:
                                                x += (cropRect2.width() + cropMidOffset) / 4;
                                                break;
                                            case Double:
                                                x += (cropRect2.width() + cropMidOffset) / 4;
                                                break;
                                        }
                                        y = cropRect2.top + cropRect2.height() / 2;
                                    }

                                    autoFocusPending = true;
                                    focusAt(x, y, focusSize);
                                }
                                invalidate();
                            }
                            break;
                        case Submit:
                            if (!arButtons.isOutside(submitRect) && (cameraCallback == null || !cameraCallback.isRunning())) {
                                triggerHapticIfZero(0);
                                if (getPendingCaptureCount() > 0) {
                                    if (cameraCallback == null) {
                                        setAutoSubmitMode(AutoModeType.Enabled);
                                        updateSubmitButton(submitAutoMode == AutoModeType.Enabled);
                                    } else if (!cameraCallback.isCapturing()) {
                                        cameraCallback.startUpload();
                                        break;
                                    } else
                                        cameraCallback.recycle();
                                } else {
                                    setAutoSubmitMode(AutoModeType.Enabled);
                                    updateSubmitButton(submitAutoMode == AutoModeType.Enabled);
                                }
                                invalidate();
                            }
                            break;
                    }
                }
            }
        }, 900);
    }
    private void onButtonPressed(final ButtonType button) {
        buttonController.setButtonType(button);
        // Same 900 ms hold rule as the AR buttons; the button state is cleared before acting.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (buttonController.getButtonType() != ButtonType.None) {
                    triggerHapticIfZero(0);
                    buttonController.reset();
                    dispatchButtonAction(button);
                }
            }
        }, 900);
    }
    /**
     * With no button handler, Rotate and PageMode are handled locally and Speaker does nothing.
     */
    private void dispatchButtonAction(ButtonType action) {
        switch (action) {
            case Rotate:
                if (buttonHandler == null)
                    rotateCapture();
                else
                    buttonHandler.onRotate();
                break;
            case PageMode:
                if (buttonHandler == null) {
                    advancePageMode();
                } else
                    buttonHandler.onPageMode();
                break;
            case Speaker:
                if (buttonHandler != null)
                    buttonHandler.onSpeaker();
                break;
            case Help:
                if (buttonHandler != null)
                    buttonHandler.onBugReport();
                break;
        }
    }
    private void toggleSpeaker() {
        try {
            // Bit 0 of MainActivity.flags is the speaker state; only the speaker rect is redrawn.
            if ((MainActivity.flags & 1) > 0)
                MainActivity.flags &= ~1;
            else
                MainActivity.flags |= 1;
            invalidate(speakerRect);
        } catch (Exception e) {
            Log.e(TAG, String.format("onSpeakerTouched %s", e.getMessage()));
        }
    }
    /**
     * Asks the button handler to show the current page; leaves preview mode if it cannot.
     */
    private void refreshPreviewBitmap() {
        if (buttonHandler != null && !buttonHandler.showPage(pageIndex,
                getPreviewWidth(), getPreviewHeight2FitImage())) {
            setPreviewBitmap((Bitmap) null);
        }
    }
    private void onDestinationPressed(final DestinationType destination) {
        destinationController.setDestination(destination);
        // Same 900 ms hold rule; the destination is cleared before the selection is reported.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destinationController.getDestination() != DestinationType.None) {
                    triggerHapticIfZero(0);
                    destinationController.clear();
                    notifyDestinationSelected(destination);
                }
            }
        }, 900);
    }
    private void markTouchTime() {
        lastTouchTime = System.currentTimeMillis();
    }
    /**
     * The tap window is 300 ms since markTouchTime, which is set when an AR button is pressed.
     */
    private boolean isRecentTouch() {
        return System.currentTimeMillis() - lastTouchTime < 300;
    }
    /**
     * Called on release. A mode still Movable means the press did not become a long press, so it
     * is turned off and, if the touch was within the last 300 ms, handled as a tap.
     */
    private void handleAutoModesOnTouch() {
        arButtons.reset();

        if (micAutoMode == AutoModeType.Movable) {
            setAutoMicMode(AutoModeType.Disabled);
            // A mic tap only acts when flag bit 16 is set; while auto mic is on it pauses the view
            // instead of toggling recording.
            if (MainActivity.isFeatureEnabled(16) && isRecentTouch()) {
                if (autoMicOn) {
                    if (cameraCallback != null)
                        cameraCallback.pauseView();
                } else
                    setMicActive(!isMicRecording());
            }
        }

        if (autoCaptureMode == AutoModeType.Movable) {
            setAutoCaptureMode(AutoModeType.Disabled);
            if (isRecentTouch())
                requestCapture(true, false, false);
        }

        if (submitAutoMode == AutoModeType.Movable) {
            setAutoSubmitMode(AutoModeType.Disabled);
            // Upload starts only when pages are pending.
            if (isRecentTouch() && pendingPageCount > 0)
                startUpload();
        }
    }
    private void handleButtonAction() {
        ButtonType type = buttonController.getButtonType();

        switch (type) {
            case Rotate:
                rotateCapture();
                break;
            case PageMode:
                advancePageMode();
                break;
            case Speaker:
                toggleSpeaker();
                break;
            case Help:
                // The help-shown state is cleared when the preview is hidden, before the handler
                // is told.
                if (isPreviewHidden())
                    helpShown = false;
                if (buttonHandler != null)
                    buttonHandler.onHelp();
                break;
        }
        buttonController.reset();
    }
    public int getIconWidth(IconType icon) {
        return getIcon(icon).getWidth();
    }
    private static final String submitRightLKey = "SubmitRightL";
    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;
    public static int sharedCounter = 0;
    private int handleInset = 36;
    private boolean autoCaptureActive;
    private boolean doublePageMode;
    private static boolean cropDragging = false; // true once the user has changed the crop rectangle
    private static final String cropLeftKey2 = "CropLeftP"; // SharedPreferences key for cropRect2.left, portrait
    private static final String cropRightKey2 = "CropRightP"; // SharedPreferences key for cropRect2.right, portrait
    private static boolean isMicActive = false; // true while settings are being saved or restored
    private static boolean cropInitialized = false; // true when the restored crop rectangle is not empty
    // ── Bitmap icons ──────────────────────────────────────────────────────
    private Bitmap chevronBitmap;
    private Bitmap chevronLeftIcon;
    private Bitmap newFolderIcon;
    private Bitmap dropDownIcon;
    private Bitmap sdCardIcon;
    private Bitmap smartphoneHelpIcon;
    private Bitmap sdCardHelpIcon;
    // ── Accessors ─────────────────────────────────────────────────────────
    public boolean isMicRecording() {
        return isDestroyed;
    }
    private void setDrawFrameMicIsRecording(boolean micIsRecording) {
        isDestroyed = micIsRecording;
    }
    /**
     * Only micAutoMode is stored here. No other state changes.
     */
    private void setAutoMicMode(AutoModeType pref) {
        micAutoMode = pref;
        AutoModeType enabledMode = AutoModeType.Enabled;
    }
    /**
     * Any mode other than Enabled also turns off an active auto capture.
     */
    private void setAutoCaptureMode(AutoModeType autoModeType) {
        autoCaptureMode = autoModeType;
        if (autoModeType != AutoModeType.Enabled) {
            autoCaptureActive = false;
        }
    }
    /**
     * Any mode other than Enabled also calls flashFeedback(false, true).
     */
    private void setAutoSubmitMode(AutoModeType autoMode) {
        submitAutoMode = autoMode;
        if (autoMode != AutoModeType.Enabled) {
            flashFeedback(false, true);
        }
    }
    /**
     * Nothing happens while the selection is None. The controller is cleared before the session is
     * told, so the same selection is not sent twice.
     */
    private void sendSelectedDestination() {
        DestinationType dest = destinationController.getDestination();
        if (dest != DestinationType.None) {
            destinationController.clear();
            notifyDestinationConfirmed(dest);
        }
    }
    /**
     * With no session attached, the selection is dropped.
     */
    private void notifyDestinationSelected(DestinationType dest) {
        if (cameraHelper != null) {
            cameraHelper.setOutput(dest);
        }
    }
    public void setDestinationEnabled2(DestinationType dest, boolean enabled) {
        switch (dest) {
            case Smartphone:
                smartphoneEnabled = enabled;
                break;
            case SDCard:
                sdCardEnabled = enabled;
                break;
            case Email:
                emailEnabled = enabled;
                break;
            case Computer:
                computerEnabled = enabled;
                break;
            case GDrive:
                gDriveEnabled = enabled;
                break;
            // An unlisted destination changes no flag, but the fallback check and the redraw still
            // run.
            default:
                break;
        }
        // When all outputs are disabled, revert to Smartphone
        boolean anyEnabled = smartphoneEnabled || sdCardEnabled || emailEnabled
                || computerEnabled || gDriveEnabled;
        // If a change leaves every output disabled, the session is pointed back to Smartphone. The
        // flags are static, so the check covers changes made through any instance.
        if (cameraHelper != null && !anyEnabled) {
            cameraHelper.setDestination(DestinationType.Smartphone);
        }
        invalidate();
    }
    /**
     * With no session attached, the confirmation is dropped.
     */
    private void notifyDestinationConfirmed(DestinationType dest) {
        if (cameraHelper != null) {
            cameraHelper.setDestination(dest);
        }
    }
    public AutoModeType getSubmitMode() {
        return submitAutoMode;
    }
    public int dpToPx(int dp) {
        // Uses the horizontal xdpi rather than density. For example, at an xdpi of 320, dpToPx(2)
        // = round(2 × 2.0) = 4.
        return Math.round(dp * (super.getContext().getResources().getDisplayMetrics().xdpi / 160.0f));
    }
    /**
     * Most icons are decoded on first request and cached in their field, so later calls return the
     * same Bitmap. An unknown type returns null.
     */
    public Bitmap getIcon(IconType toolbarType) {
        switch (toolbarType) {
            case ToolbarSettings:
                if (settingsIcon == null) {
                    if (handleInset != 36) {
                        settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
                    } else {
                        settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
                    }
                }
                return settingsIcon;
            case ToolbarTrash:
                if (deleteIcon == null) {
                    deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_forever_white_24dp);
                }
                return deleteIcon;
            case ToolbarHelp:
                if (helpIcon == null) {
                    helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_white_24dp);
                }
                return helpIcon;
            // fileOpenIcon, chevronLeftIcon and chevronBitmap are returned as stored, without
            // decoding, so they may be null.
            case ToolbarFileOpen:
                return fileOpenIcon;
            case ToolbarNewFolder:
                if (newFolderIcon == null) {
                    newFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_create_new_folder_white_24dp);
                }
                return newFolderIcon;
            case ToolbarReturn:
                if (backArrowIcon == null) {
                    backArrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp);
                }
                return backArrowIcon;
            case ToolbarImpex:
                if (impexIcon == null) {
                    impexIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_export_white_24dp);
                }
                return impexIcon;
            case ToolbarEdit:
                if (editIcon == null) {
                    editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mode_edit_white_24dp);
                }
                return editIcon;
            case ToolbarDropDown:
                if (dropDownIcon == null) {
                    dropDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_expand_more_white_24dp);
                }
                return dropDownIcon;
            case ToolbarPrev:
                return chevronLeftIcon;
            case ToolbarNext:
                return chevronBitmap;
            case ToolbarSearch:
                if (bmHandleActive == null) {
                    bmHandleActive = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_white_24dp);
                }
                return bmHandleActive;
            case ToolbarSearchFilter:
                if (autoIcon == null) {
                    autoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_white_filter_24dp);
                }
                return autoIcon;
            case ToolbarKeyword:
                if (keywordIcon == null) {
                    keywordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vpn_key_white_24dp);
                }
                return keywordIcon;
            case ToolbarCamera:
                if (cameraIcon == null) {
                    cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_24dp);
                }
                return cameraIcon;
            case VolumeDown:
                if (stopIcon == null) {
                    stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_24dp);
                }
                return stopIcon;
            case VolumeUp:
                if (recordIcon == null) {
                    recordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_24dp);
                }
                return recordIcon;
            case ToolbarMic:
                if (micIcon == null) {
                    micIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_24dp);
                }
                return micIcon;

            // destinations
            case ToolbarDownload:
                if (cloudDownloadIcon == null) {
                    cloudDownloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_white_24dp);
                }
                return cloudDownloadIcon;
            case ToolbarCloud:
                if (backupIcon == null) {
                    backupIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_backup_white_24dp);
                }
                return backupIcon;
            case ToolbarPDF:
                if (pdfIcon == null) {
                    pdfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_24dp);
                }
                return pdfIcon;
            case ToolbarDSmartphone:
                if (smartphoneIcon == null) {
                    smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
                }
                return smartphoneIcon;
            case ToolbarDSDCard:
                if (sdCardIcon == null) {
                    sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
                }
                return sdCardIcon;
            case ToolbarDEmail:
                if (emailIcon == null) {
                    emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_email_48dp);
                }
                return emailIcon;
            case ToolbarDComputer:
                if (computerIcon == null) {
                    computerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_computer_48dp);
                }
                return computerIcon;
            case ToolbarDGDrive:
                if (gdriveIcon == null) {
                    gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
                }
                return gdriveIcon;

            // attachment (check) icons
            case ToolbarCheckOn:
                if (checkBoxIcon == null) {
                    checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
                }
                return checkBoxIcon;
            case ToolbarCheckOff:
                if (checkBoxOutlineIcon == null) {
                    checkBoxOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
                }
                return checkBoxOutlineIcon;
            // The yellow variant is decoded here too, even though only the white one is returned.
            case ToolbarOCR:
                if (badgeIcon == null) {
                    badgeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
                }
                if (ocrYellowIcon == null) {
                    ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
                }
                return badgeIcon; // also loads the yellow variant

            // jpeg icon
            case ToolbarJpeg:
                if (bmBorderBottomRight == null) {
                    bmBorderBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
                }
                return bmBorderBottomRight;
            case ToolbarAttention:
                if (attentionIcon == null) {
                    attentionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error_white_24dp);
                }
                return attentionIcon;
            case ToolbarTape:
                if (bmEdgeBottom == null) {
                    bmEdgeBottom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_24dp);
                }
                return bmEdgeBottom;
            case ToolbarFolder:
                if (bmEdgeRight == null) {
                    bmEdgeRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_36dp);
                }
                return bmEdgeRight;
            case ToolbarFinger:
                if (bmEdgeLeft == null) {
                    bmEdgeLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_36dp);
                }
                return bmEdgeLeft;
            default:
                return null;
            case ToolbarSmartphoneHelp:
                if (smartphoneHelpIcon == null) {
                    smartphoneHelpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp_help);
                }
                return smartphoneHelpIcon;
            case ToolbarSDCardHelp:
                if (sdCardHelpIcon == null) {
                    sdCardHelpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp_help);
                }
                return sdCardHelpIcon;
        }
    }
    public void refreshPromptTexts() {
        // Needs at least four prompts, so a list of three or fewer is left untouched. Item 0 is
        // never relabelled here.
        if (labelItems.size() <= 3) {
            return;
        }
        labelItems.get(1).setLabel(MainActivity.getLocalizedString("lbl_finger_drag_prompt"));
        labelItems.get(2).setLabel(MainActivity.getLocalizedString("low_disk_space"));
        labelItems.get(3).setLabel(MainActivity.getLocalizedString("out_of_focus"));
        // Cleared after the labels change so the cached width does not belong to the old texts.
        cachedLabelWidth = 0;
    }
    /**
     * Runs only on an empty list, so repeated setupOverlay calls add no duplicates. labelItems
     * must be non-null. The 0..3 index order is what refreshPromptTexts depends on.
     */
    private void initPrompts() {
        if (labelItems.size() == 0) {
            float scale = sizeScale;
            labelItems.add(0, new ScanRegion("00", scale, 0.0f, new Rect()));
            labelItems.add(1, new ScanRegion(MainActivity.getLocalizedString("lbl_finger_drag_prompt"), scale, 0.0f, new Rect()));
            labelItems.add(2, new ScanRegion(MainActivity.getLocalizedString("low_disk_space"), scale, 0.0f, new Rect()));
            labelItems.add(3, new ScanRegion(MainActivity.getLocalizedString("out_of_focus"), scale, 0.0f, new Rect()));
            isAnimating = true;
        }
    }
    /**
     * The order is: zoom reset, prompts created, then all three auto modes disabled before the
     * ready flag is cleared. setAutoSubmitMode(Disabled) also triggers flashFeedback(false, true).
     */
    public void setupOverlay() {
        resetZoom();
        initPrompts();
        setAutoMicMode(AutoModeType.Disabled);
        setAutoCaptureMode(AutoModeType.Disabled);
        setAutoSubmitMode(AutoModeType.Disabled);
        autoModeReady = false;
        // 0 means not yet set. The product is truncated to an int before being stored, so a
        // density of 2.75 gives 440.
        if (brightness == 0.0f) {
            brightness = (int) (getResources().getDisplayMetrics().density * 160.0f);
        }
        strokeWidth = dpToPx(1);
        gridRows = dpToPx(2);
        // Tiers are checked from the top down. For example, 440 is not ≥ 480 but is ≥ 320, so it
        // gets 64. Anything under 240 gets 32.
        if (brightness >= 640.0f) {
            dpi = 128;
        } else if (brightness >= 480.0f) {
            dpi = 96;
        } else if (brightness >= 320.0f) {
            dpi = 64;
        } else if (brightness >= 240.0f) {
            dpi = 48;
        } else {
            dpi = 32;
        }
        // Any exception from the redraw request is swallowed, so setup still finishes.
        try {
            postInvalidate();
        } catch (Exception unused) {
            // ignored
        }
    }
    public boolean saveSettings(SharedPreferences.Editor editor, boolean z) {
        // Settings are written only when z equals isGreater(viewWidth, viewHeight), or while
        // either view dimension is still 0 or less. Otherwise nothing is written and false is
        // returned, so the caller must not treat a false result as saved.
        if (z == isGreater(viewWidth, viewHeight) || viewWidth <= 0 || viewHeight <= 0) {
            isMicActive = true;
            // A true z writes the "L" key set and a false z writes the "P" key set. Each key here
            // must match the one restoreSettings reads for the same z, or the value will come back
            // as its default.
            if (z) {
                editor.putInt("CropLeftL", cropRect2.left);
                editor.putInt("CropRightL", cropRect2.right);
                editor.putInt("CropTopL", cropRect2.top);
                editor.putInt("CropBottomL", cropRect2.bottom);
                editor.putFloat("CropMidLeftL", contentRect2.left);
                editor.putFloat("CropMidRightL", contentRect2.right);
                editor.putFloat("CropMidTopL", contentRect2.top);
                editor.putFloat("CropMidBottomL", contentRect2.bottom);
                editor.putInt("CropMidWidthL", cropMidOffset);
                editor.putBoolean("CropIsDirtyL", cropDragging);
                editor.putBoolean("MicIsDirtyL", autoMicArmed);
                editor.putInt("MicLeftL", micRect.left);
                editor.putInt("MicRightL", micRect.right);
                editor.putInt("MicTopL", micRect.top);
                editor.putInt("MicBottomL", micRect.bottom);
                editor.putBoolean("AutoIsDirtyL", autoCaptureArmed);
                editor.putInt("AutoLeftL", autoRect.left);
                editor.putInt("AutoRightL", autoRect.right);
                editor.putInt("AutoTopL", autoRect.top);
                editor.putInt("AutoBottomL", autoRect.bottom);
                editor.putBoolean("SubmitIsDirtyL", autoSubmitArmed);
                editor.putInt("SubmitLeftL", submitRect.left);
                editor.putInt("SubmitRightL", submitRect.right);
                editor.putInt("SubmitTopL", submitRect.top);
                editor.putInt("SubmitBottomL", submitRect.bottom);
                // pageMode, micRect, autoRect and submitRect must be non-null before this is
                // called, because each one is dereferenced without a check.
                editor.putInt("PageModeL", pageMode.getValue());
            } else {
                editor.putInt("CropLeftP", cropRect2.left);
                editor.putInt("CropRightP", cropRect2.right);
                editor.putInt("CropTopP", cropRect2.top);
                editor.putInt("CropBottomP", cropRect2.bottom);
                editor.putFloat("CropMidLeftP", contentRect2.left);
                editor.putFloat("CropMidRightP", contentRect2.right);
                editor.putFloat("CropMidTopP", contentRect2.top);
                editor.putFloat("CropMidBottomP", contentRect2.bottom);
                editor.putInt("CropMidWidthP", cropMidOffset);
                editor.putBoolean("CropIsDirtyP", cropDragging);
                editor.putBoolean("MicIsDirtyP", autoMicArmed);
                editor.putInt("MicLeftP", micRect.left);
                editor.putInt("MicRightP", micRect.right);
                editor.putInt("MicTopP", micRect.top);
                editor.putInt("MicBottomP", micRect.bottom);
                editor.putBoolean("AutoIsDirtyP", autoCaptureArmed);
                editor.putInt("AutoLeftP", autoRect.left);
                editor.putInt("AutoRightP", autoRect.right);
                editor.putInt("AutoTopP", autoRect.top);
                editor.putInt("AutoBottomP", autoRect.bottom);
                editor.putBoolean("SubmitIsDirtyP", autoSubmitArmed);
                editor.putInt(submitLeftPKey, submitRect.left);
                editor.putInt("SubmitRightP", submitRect.right);
                editor.putInt("SubmitTopP", submitRect.top);
                editor.putInt("SubmitBottomP", submitRect.bottom);
                editor.putInt("PageModeP", pageMode.getValue());
            }
            // Only values are staged on the editor here. Nothing reaches storage until the caller
            // applies or commits it.
            isMicActive = false;
            return true;
        }
        return false;
    }
    /**
     * Always returns true. Missing keys give 0, 0F or false, and the page mode falls back to
     * Single. micRect, autoRect and submitRect must already exist, because their fields are
     * overwritten in place rather than replaced.
     */
    public boolean restoreSettings(SharedPreferences sharedPreferences, boolean z) {
        isMicActive = true;
        autoCropEnabled = z;
        // cropLeftKey2, cropRightKey2 and submitLeftPKey hold the same strings that saveSettings
        // writes literally. Changing a constant alone would make restore miss the saved value.
        cropRect2.left = sharedPreferences.getInt(z ? "CropLeftL" : cropLeftKey2, 0);
        cropRect2.right = sharedPreferences.getInt(z ? "CropRightL" : cropRightKey2, 0);
        cropRect2.top = sharedPreferences.getInt(z ? "CropTopL" : "CropTopP", 0);
        cropRect2.bottom = sharedPreferences.getInt(z ? "CropBottomL" : "CropBottomP", 0);
        contentRect2.left = sharedPreferences.getFloat(z ? "CropMidLeftL" : "CropMidLeftP", 0F);
        contentRect2.right = sharedPreferences.getFloat(z ? "CropMidRightL" : "CropMidRightP", 0F);
        contentRect2.top = sharedPreferences.getFloat(z ? "CropMidTopL" : "CropMidTopP", 0F);
        contentRect2.bottom = sharedPreferences.getFloat(z ? "CropMidBottomL" : "CropMidBottomP", 0F);
        cropMidOffset = sharedPreferences.getInt(z ? "CropMidWidthL" : "CropMidWidthP", 0);
        cropDragging = sharedPreferences.getBoolean(z ? "CropIsDirtyL" : "CropIsDirtyP", false);
        autoMicArmed = sharedPreferences.getBoolean(z ? "MicIsDirtyL" : "MicIsDirtyP", false);
        micRect.left = sharedPreferences.getInt(z ? "MicLeftL" : "MicLeftP", 0);
        micRect.right = sharedPreferences.getInt(z ? "MicRightL" : "MicRightP", 0);
        micRect.top = sharedPreferences.getInt(z ? "MicTopL" : "MicTopP", 0);
        micRect.bottom = sharedPreferences.getInt(z ? "MicBottomL" : "MicBottomP", 0);
        autoCaptureArmed = sharedPreferences.getBoolean(z ? "AutoIsDirtyL" : "AutoIsDirtyP", false);
        autoRect.left = sharedPreferences.getInt(z ? "AutoLeftL" : "AutoLeftP", 0);
        autoRect.right = sharedPreferences.getInt(z ? "AutoRightL" : "AutoRightP", 0);
        autoRect.top = sharedPreferences.getInt(z ? "AutoTopL" : "AutoTopP", 0);
        autoRect.bottom = sharedPreferences.getInt(z ? "AutoBottomL" : "AutoBottomP", 0);
        autoSubmitArmed = sharedPreferences.getBoolean(z ? "SubmitIsDirtyL" : "SubmitIsDirtyP", false);
        submitRect.left = sharedPreferences.getInt(z ? "SubmitLeftL" : submitLeftPKey, 0);
        submitRect.right = sharedPreferences.getInt(z ? "SubmitRightL" : "SubmitRightP", 0);
        submitRect.top = sharedPreferences.getInt(z ? "SubmitTopL" : "SubmitTopP", 0);
        submitRect.bottom = sharedPreferences.getInt(z ? submitBottomKeyL : "SubmitBottomP", 0);
        pageMode = PageModeType.fromValue(sharedPreferences.getInt(z ? "PageModeL" : "PageModeP", PageModeType.Single.getValue()));
        // An auto page mode is dropped to Single when the auto perspective option is on and not
        // skipped.
        if (isAutoPageMode() && !MainActivity.skipAutoPerspective && MainActivity.isOptionEnabled("MainActivity.CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF")) {
            pageMode = PageModeType.Single;
        }
        // Setting this makes the next switchToSinglePage or switchToDoublePage call only clear the
        // flag, so the restored pageMode survives that first switch.
        hasFlash = true;
        // On a first run every crop key defaults to 0, which leaves this false.
        cropInitialized = (cropRect2.right > 0 && cropRect2.bottom > 0);
        // This runs after the auto-perspective check and overrides it: in landscape with no saved
        // crop, the mode is always Double.
        if (!cropInitialized && z) {
            pageMode = PageModeType.Double;
        }
        isMicActive = false;
        return true;
    }
    public void resetZoom() {
        zoomScale = 1.0f;
        postInvalidate();
    }
    /**
     * The first call after a restore only clears hasFlash. After that, pageMode changes only while
     * hasPages is true, and it is consumed once. doublePageMode is set on every call.
     */
    public void switchToSinglePage() {
        doublePageMode = false;
        if (hasFlash) {
            hasFlash = false;
        } else if (hasPages) {
            pageMode = PageModeType.Single;
            hasPages = false;
        }
        postInvalidate();
    }
    /**
     * Same sequence as switchToSinglePage, but it sets Double.
     */
    public void switchToDoublePage() {
        doublePageMode = true;
        if (hasFlash) {
            hasFlash = false;
        } else if (hasPages) {
            pageMode = PageModeType.Double;
            hasPages = false;
        }
        postInvalidate();
    }
    /**
     * Bit 0 is left unused, so these flags can be combined with OR and tested independently.
     */
    public static final int FLAG_CROSS = 2;
    public static volatile boolean titleHighlighted = false;
    public static volatile int currentPage = 0;
    /**
     * Base unit in pixels for handle hit areas and minimum sizes: handle corners stay handleSize *
     * 4 apart, and a thumbnail must exceed handleSize * 2.
     */
    public static int handleSize = 6;
    private Bitmap smartphoneIcon, emailIcon, computerIcon, gdriveIcon, tileBitmap8, tileBitmap9, checkBoxIcon, checkBoxOutlineIcon, iconConvertPdf, pdfNativeIcon, playIcon2, iconSendJpeg, badgeIcon, ocrYellowIcon, colorLensIcon, gradientIcon, iconBw, iconVoiceMail, cloudUploadIcon, cloudUploadOrangeIcon, iconTap, iconLongTap, headsetMicIcon, arIcon, iconSettings, folderOpenIcon, dragHandleIcon, iconFrame, iconSingleTap, iconSingle, descriptionIcon, iconDoublePage, iconSinglePage, iconLeftPage, iconWhiteBalance, iconOneX, iconPressThird, iconPressSecond, iconTwoX, mailOutlineIcon, bluetoothIcon;
    // ── Views / controls ──────────────────────────────────────────────────────
    private int barHeight = 0;
    /**
     * Clearing readiness also clears the active auto-capture state; setting it leaves that state
     * as it was. postInvalidate allows calls from any thread.
     */
    public void showHideFrame(boolean autoCaptureReady) {
        this.autoModeReady = autoCaptureReady;
        try {
            if ( autoCaptureReady == false) {
                autoCaptureActive = false;
            }
            postInvalidate();
        } catch (Exception ex) {
            Log.e(TAG, String.format("showHideFrame. EX:%s", ex.getMessage()));
        }
    }
    public void setVisible(boolean visible) {
        this.focusLocked = visible;
    }
    /**
     * focusLocked is cleared before the focus state is applied. Errors are swallowed so a camera
     * callback cannot crash the view.
     */
    public void applyFocus(boolean focus) {
        try {
            setVisible(false);
            setInFocus(focus);
            postInvalidate();
        } catch (Exception ex) {
        }
    }
    /**
     * Thumbnails are square at toolbar height.
     */
    public int getPreviewToolbarThumbnailWidth() {
        return getToolbarHeight();
    }
    /**
     * The destination dock's column at the right: its buttons are four badges wide.
     */
    public int getDockWidth() {
        loadIcons();
        return iconConvertPdf.getWidth() * 4;
    }
    /**
     * The view takes ownership of the passed bitmap: the one held before is recycled here, so
     * callers must not draw or reuse a bitmap after handing in its replacement. postInvalidate
     * lets this run off the UI thread.
     */
    public void setPreviewBitmap(Bitmap previewBitmap) {
        try {
            // Delete any previous preview copy of last frame
            if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
                this.previewBitmap.recycle();
                this.previewBitmap = null;
            }
            // Assign current preview (do NOT recycle here)
            this.previewBitmap = previewBitmap;

            this.postInvalidate();
        } catch (Exception e) { }
    }
    /**
     * Replaces the page shown with a new bitmap. The previous source bitmap is recycled first, so
     * it belongs to this view once passed in. A null or empty title gives an empty file name;
     * otherwise only the last path segment is kept, e.g. "/a/b/scan_3.jpg" gives "scan_3.jpg".
     */
    public void setPreview(int pageIndex, int pageCount, String title, Bitmap bitmap) {
        try {
            Looper mainLooper = Looper.getMainLooper();
            Thread mainThread = mainLooper.getThread();
            Thread currentThread = Thread.currentThread();

            // Recycle previous bitmap
            if (sourceBitmap != null) {
                if (!sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                }
                sourceBitmap = null;
            }

            this.pageIndex = pageIndex;
            this.pageCount = pageCount;
            this.titleText = title;

            if (title == null || title.isEmpty()) {
                fileName = "";
            } else {
                File file = new File(title);
                fileName = file.getName();
            }
            this.sourceBitmap = bitmap;
            // Fit scale, handles and rotation are reset so nothing from the previous page carries
            // over to the new bitmap.
            fitScale = -1.0f;
            resetHandles();
            rotationDegrees = 0;

            postInvalidate();
        } catch (Exception e1) {

        }
    }
    /**
     * pendingCaptureCount only ever grows; it holds the largest page count seen, so a smaller total never
     * lowers it.
     */
    public void setPreviewTotal(int pageCount) {
        try {
            this.pageCount = pageCount;
            if (pageCount > pendingCaptureCount) {
                pendingCaptureCount = pageCount;
            }

            postInvalidate();

        } catch (Exception ex) {

        }
    }
    /**
     * Draws the crop toggle right-aligned in a box of boxWidth by barHeight, where left acts as
     * the right margin. Returns the box bottom for stacking.
     */
    private int drawUnfoldButton(Canvas canvas, final int left, final int boxTop, final int right, final  int boxWidth) {
        if (tileBitmap8 == null) {
            tileBitmap8 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unfold_less_white_36dp);
        }
        if (tileBitmap9 == null) {
            tileBitmap9 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unfold_more_white_36dp);
        }
        int bitmapWidth = tileBitmap8.getWidth();
        int bitmapHeight = tileBitmap8.getHeight();
        iconMatrix.reset();
        int boxLeft = right - boxWidth - left;
        iconMatrix.postTranslate(boxLeft, boxTop);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + barHeight;

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        iconMatrix.reset();
        // Centres the icon horizontally and vertically in the box, e.g. (96 - 72) / 2 = 12 px in
        // from boxLeft.
        int iconLeft = boxLeft + (boxWidth - bitmapWidth) / 2;
        iconMatrix.postTranslate(iconLeft, boxTop + ((barHeight - bitmapHeight) / 2));
        Bitmap cropIcon = cropEnabled ? tileBitmap8 : tileBitmap9;
        canvas.drawBitmap(cropIcon, iconMatrix, paint);
        // Only the enabled state gets an underline, drawn on the box bottom edge with the current
        // stroke width.
        if (cropEnabled) {
            int cropTop = boxTop + barHeight;
            int cropLeft = iconLeft;
            canvas.drawLine(cropLeft, cropTop, cropLeft + bitmapWidth, cropTop, paint);
        }
        cropToggleRect.top = boxTop;
        cropToggleRect.left = boxLeft;
        // The touch area starts at boxLeft and spans the icon width, not the full box width.
        cropToggleRect.right = cropToggleRect.left + bitmapWidth;
        cropToggleRect.bottom = cropToggleRect.top + barHeight;
        return cropToggleRect.bottom;
    }
    /**
     * Returns the top of the last drawn email box. This and the other getters below read rects
     * filled in by the most recent draw, so they have no meaningful value before the first draw.
     */
    public int getDestinationsMidY() {
        return emailRect.top;
    }
    /**
     * Decodes the drive icon on first use, so this may be called before any drawing.
     */
    public int getDestinationsX() {
        if (gdriveIcon == null) {
            gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
        }
        int iconWidth = gdriveIcon.getWidth();

        return iconWidth;
    }
    public int getCameraX() {
        return autoRect.left;
    }
    public int getMicX() {
        return micRect.left;
    }
    public int getPageModeX() {
        return pageModeRect.left;
    }
    public int getSettinsX() {
        return closeRect.left;
    }
    public int getCloudMidX() {
        return submitRect.left + submitRect.width() / 2;
    }
    public int getCloudRX() {
        return submitRect.right;
    }
    /**
     * True only in landscape (strictly wider than tall); a square view counts as portrait.
     */
    public boolean hasToolbarIcon() {
        return viewWidth > viewHeight;
    }
    public int getCameraWidth() {
        return autoRect.width();
    }
    /**
     * Draws the smartphone target and its badges and returns the box bottom so the next target can
     * be stacked below. On any failure it returns boxTop, so the next item takes this one's place
     * rather than leaving a gap.
     */
    private int drawSmartphoneDestination(Canvas canvas, final int margin, final int boxTop, final int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCountMedia) {
        try {
            if (smartphoneIcon == null) {
                smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
            }
            int bitmapWidth = smartphoneIcon.getWidth();
            int bitmapHeight = smartphoneIcon.getHeight();
            // iconConvertPdf must already be decoded by loadIcons, or this dereference fails. The
            // box is four small icons wide. A narrower main icon makes the box square at that
            // width, e.g. 54 px * 4 = 216 gives 216x216 for a 144 px icon. A wider icon sets the
            // box to the icon's own width and height.
            int boxWidth = iconConvertPdf.getWidth() * 4;
            int boxHeight = bitmapHeight;
            if (bitmapWidth < boxWidth) {
                boxHeight = boxWidth;
            } else {
                boxWidth = bitmapWidth;
            }
            iconMatrix.reset();
            int boxLeft = right - boxWidth - margin;
            iconMatrix.postTranslate(boxLeft, boxTop);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int boxColor = helpShown ?  selectedColor :  colorNormal;
            paint.setColor(boxColor);
            backgroundRect.left = boxLeft;
            backgroundRect.right = boxLeft + boxWidth;
            backgroundRect.top = boxTop;
            backgroundRect.bottom = boxTop + boxHeight;

            paint.setColor(Color.WHITE);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawBitmap(smartphoneIcon, iconMatrix, paint);

            smartphoneRect.top = boxTop;
            smartphoneRect.left = boxLeft;
            smartphoneRect.right = smartphoneRect.left + boxWidth;
            smartphoneRect.bottom = smartphoneRect.top + boxHeight;
            drawDestinationBadges(canvas, margin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCountMedia, DestinationType.Smartphone);
            return smartphoneRect.bottom;
        } catch (Exception ex) {
            return boxTop;
        }
    }
    /**
     * Decodes only the icons still null, so repeated calls are cheap. It has to run before any
     * destination is drawn, since those read iconConvertPdf, iconSendJpeg and the checkbox icons
     * without null checks.
     */
    private void loadIcons() {
        if (checkBoxIcon == null) {
            checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
        }
        if (checkBoxOutlineIcon == null) {
            checkBoxOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
        }
        if (iconConvertPdf == null) {
            iconConvertPdf = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_18dp);
        }
        if (pdfNativeIcon == null) {
            pdfNativeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_native_18dp);
        }
        if (playIcon2 == null) {
            playIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_circle_outline_white_24dp);
        }
        if (iconSendJpeg == null) {
            iconSendJpeg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_18dp);
        }
        if (badgeIcon == null) {
            badgeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
        }
        if (ocrYellowIcon == null) {
            ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
        }
        if (colorLensIcon == null) {
            colorLensIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_18dp);
        }
        if (gradientIcon == null) {
            gradientIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_18dp);
        }
        if (iconBw == null) {
            iconBw = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_18dp);
        }
        if (iconVoiceMail == null) {
            iconVoiceMail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_18dp);
        }
        if (cloudUploadIcon == null) {
            cloudUploadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_white_18dp);
        }
        if (cloudUploadOrangeIcon == null) {
            cloudUploadOrangeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_orange_18dp);
        }
        if (iconTap == null) {
            iconTap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_18dp);
        }
        if (iconLongTap == null) {
            iconLongTap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_long_18dp);
        }
        if (arIcon == null) {
            arIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ar_white_18dp);
        }
        if (headsetMicIcon == null) {
            headsetMicIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_headset_mic_white_18dp);
        }
        if (iconSettings == null) {
            iconSettings = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_18dp);
        }
        if (folderOpenIcon == null) {
            folderOpenIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_18dp);
        }
        if (dragHandleIcon == null) {
            dragHandleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_drag_handle_white_18dp);
        }
        if (iconFrame == null) {
            iconFrame = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_18dp);
        }
        if (iconSingle == null) {
            iconSingle =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_18dp);
        }
        if (iconSingleTap == null) {
            iconSingleTap =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_cw_white_18dp);
        }
        if (descriptionIcon == null) {
            descriptionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_18dp);
        }
        if (iconDoublePage == null) {
            iconDoublePage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_18dp);
        }
        if (iconSinglePage == null) {
            iconSinglePage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_18dp);
        }
        if (iconLeftPage == null) {
            iconLeftPage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_18dp);
        }
        if (iconWhiteBalance == null) {
            iconWhiteBalance = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_18dp);
        }
        if (iconOneX == null) {
            iconOneX = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_18dp);
        }
        if (iconPressThird == null) {
            iconPressThird = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_18dp);
        }
        if (iconPressSecond == null) {
            iconPressSecond = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_18dp);
        }
        if (iconTwoX == null) {
            iconTwoX = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause_circle_filled_white_18dp);
        }
        if (mailOutlineIcon == null) {
            mailOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mail_outline_white_18dp);
        }
        if (bluetoothIcon == null) {
            bluetoothIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_white_18dp);
        }
    }
    /**
     * boxLeft is recomputed from margin, right and boxWidth, so these must match the values the
     * caller used, or the badges drift off the box. Layout: top-left holds the orange cloud for
     * remote targets, else a checkbox. Below it is the page count, only when above zero. The
     * bottom row holds the format icon and, for PDF, the extra icons. The row above it holds
     * voicemail.
     */
    private void drawDestinationBadges(Canvas canvas, final int margin, final int boxTop, final int right, int boxWidth, int boxHeight, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount, DestinationType destinationType) {

        iconMatrix.reset();
        int boxLeft = right - boxWidth - margin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        if (isRemote) {
            canvas.drawBitmap(cloudUploadOrangeIcon, iconMatrix, paint);
        } else {
            canvas.drawBitmap(selected ? checkBoxIcon : checkBoxOutlineIcon, iconMatrix, paint);
        }

        int iconWidth = iconSendJpeg.getWidth();
        int iconHeight = iconSendJpeg.getHeight();
        // Badges are indented by a quarter icon, e.g. 54 / 4 = 13 px.
        int badgeLeft = boxLeft + iconWidth / 4;
        if (pageCount > 0) {
            // checkBoxIcon must be loaded even when isRemote draws the cloud instead, since its
            // height places the badge.
            int badgeTop = boxTop + checkBoxIcon.getHeight();
            drawNumberBadge(canvas, pageCount, badgeLeft, badgeTop, iconWidth, iconWidth, false);
        }
        iconMatrix.reset();
        int top = boxTop + boxHeight - iconHeight;
        iconMatrix.postTranslate(boxLeft, top);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(isPdf ? iconConvertPdf : iconSendJpeg, iconMatrix, paint);
        if (isPdf) {
            iconMatrix.reset();
            int iconLeft = boxLeft + iconWidth;
            iconMatrix.postTranslate(iconLeft, top);
            // Only these three colour modes draw an icon; any other value leaves the slot empty.
            switch (MainActivity.colorMode) {
                case Color:
                    canvas.drawBitmap(colorLensIcon, iconMatrix, paint);
                    break;
                case GrayScale:
                    canvas.drawBitmap(gradientIcon, iconMatrix, paint);
                    break;
                case BW:
                    canvas.drawBitmap(iconBw, iconMatrix, paint);
                    break;
            }

            if (isAnchored) {
                iconLeft = iconLeft + iconWidth;
                iconMatrix.reset();
                iconMatrix.postTranslate(iconLeft, top);
                canvas.drawBitmap(titleHighlighted ? ocrYellowIcon : badgeIcon, iconMatrix, paint);
            }
            // When the title icon is not drawn, iconLeft still points at the colour slot, so the
            // JPEG icon takes the slot right after colour instead of after the title.
            if (deleteJpegsAfterPdf == false && destinationType == DestinationType.Smartphone) {
                iconMatrix.reset();
                iconMatrix.postTranslate(iconLeft + iconWidth, top);
                canvas.drawBitmap(iconSendJpeg, iconMatrix, paint);
            }
        }
        top = top - iconHeight;
        iconMatrix.reset();
        iconMatrix.postTranslate(badgeLeft, top);
        if (isVoiceMail) {
            canvas.drawBitmap(iconVoiceMail, iconMatrix, paint);
        }
        if (destinationType == DestinationType.Computer) {
            if (currentPage > 0) {
                int badgeTop = top + iconHeight;
                // The current page badge is aligned to the right edge using boxHeight as the
                // width, which matches boxWidth only for square boxes. Example: 216 - 54 - 13 +
                // boxLeft puts it 149 px into the box.
                badgeLeft = boxHeight - iconWidth - iconWidth / 4 + boxLeft;
                drawNumberBadge(canvas, currentPage, badgeLeft, badgeTop, iconWidth, iconWidth, false);
            }
        }
    }
    /**
     * Same box sizing and stacking as the smartphone target. Its touch area is actionRectThird.
     * Unlike the smartphone target, exceptions here are not caught.
     */
    private int drawGDriveDestination(Canvas canvas, int margin, int boxTop, int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount) {
        if (gdriveIcon == null) {
            gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
        }

        int bitmapWidth = gdriveIcon.getWidth();
        int bitmapHeight = gdriveIcon.getHeight();
        int boxWidth = iconConvertPdf.getWidth() * 4;
        int boxHeight = bitmapHeight;
        if (bitmapWidth < boxWidth) {
            boxHeight = boxWidth;
        } else {
            boxWidth = bitmapWidth;
        }
        iconMatrix.reset();
        int boxLeft = right - boxWidth - margin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + boxHeight;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(gdriveIcon, iconMatrix, paint);
        actionRectThird.top = boxTop;
        actionRectThird.left = boxLeft;
        actionRectThird.right = actionRectThird.left + boxWidth;
        actionRectThird.bottom = actionRectThird.top + boxHeight;
        drawDestinationBadges(canvas, margin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCount, DestinationType.GDrive);
        return actionRectThird.bottom;
    }
    /**
     * Same box sizing as the other targets, plus the auto-crop status bar below. Its touch area is
     * computerRect.
     */
    private int drawComputerDestination(Canvas canvas, int margin, int boxTop, int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount) {
        if (computerIcon == null) {
            computerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_computer_48dp);
        }

        int bitmapWidth = computerIcon.getWidth();
        int bitmapHeight = computerIcon.getHeight();
        int boxWidth = iconConvertPdf.getWidth() * 4;
        int boxHeight = bitmapHeight;
        if (bitmapWidth < boxWidth) {
            boxHeight = boxWidth;
        } else {
            boxWidth = bitmapWidth;
        }
        iconMatrix.reset();
        int boxLeft = right - boxWidth - margin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + boxHeight;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(computerIcon, iconMatrix, paint);
        computerRect.top = boxTop;
        computerRect.left = boxLeft;
        computerRect.right = computerRect.left + boxWidth;
        computerRect.bottom = computerRect.top + boxHeight;
        drawDestinationBadges(canvas, margin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCount, DestinationType.Computer);
        // A strokeWidth-tall bar sits 1 dp below the computer box whenever either flag is set. It
        // uses the mic-dirty colour when auto-crop is enabled, otherwise the line colour. The
        // returned bottom does not include this bar.
        if (autoCropEnabled2 || autoDirty2) {
            final int margin1 = dpToPx(1);
            // A new Rect is allocated on each draw while the bar is shown.
            Rect autoDirtyRect = new Rect();
            autoDirtyRect.left = boxLeft;
            autoDirtyRect.right = autoDirtyRect.left + boxWidth;
            autoDirtyRect.top = boxTop + boxHeight + margin1;
            autoDirtyRect.bottom = autoDirtyRect.top + strokeWidth;
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(autoCropEnabled2 ? colorMicDirty : lineColor);
            canvas.drawRect(autoDirtyRect, paint);
        }
        return computerRect.bottom;
    }
    /**
     * Same box sizing as the other targets. Its touch area is emailRect, whose top also serves
     * getDestinationsMidY.
     */
    private int drawEmailDestination(Canvas canvas, final int boxMargin, final int boxTop, final int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount) {
        if (emailIcon == null) {
            emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_email_48dp);
        }

        int bitmapWidth = emailIcon.getWidth();
        int bitmapHeight = emailIcon.getHeight();
        int boxWidth = iconConvertPdf.getWidth() * 4;
        int boxHeight = bitmapHeight;
        if (bitmapWidth < boxWidth) {
            boxHeight = boxWidth;
        } else {
            boxWidth = bitmapWidth;
        }
        iconMatrix.reset();
        int boxLeft = right - boxWidth - boxMargin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + boxHeight;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(emailIcon, iconMatrix, paint);
        emailRect.top = boxTop;
        emailRect.left = boxLeft;
        emailRect.right = emailRect.left + boxWidth;
        emailRect.bottom = emailRect.top + boxHeight;

        drawDestinationBadges(canvas, boxMargin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCount, DestinationType.Email);
        return emailRect.bottom;
    }
    private static boolean isRotated = false;
    private static boolean gdriveActive = false;
    private static boolean cropInvertActive = false;
    private boolean gdriveVisible;
    private boolean cropHeightVisible;
    private int pageNumber = 0;
    private boolean autoEnabled = false;
    private boolean isInsideCrop = false;
    private boolean computerVoiceMail = false;
    private int bottomGap = 0;
    private boolean textMode = false;
    private boolean cropMode = false;
    private boolean autoDirty = false;
    private ArrayList<PenStroke> strokes;
    private ScanSession cameraHelper4;
    private int imagePadding;
    private int anchorOffset = 0;
    private PointF handlePoint1;
    private PointF handlePoint2;
    private PointF handlePoint3;
    private PointF handlePoint4;
    private PointF handlePoint5;
    private PointF handlePoint6;
    private PointF handlePoint7;
    private PointF handlePoint8;
    private PointF handlePoint9;
    private PointF handlePoint10;
    private PointF handlePoint11;
    private PointF handlePoint12;
    private PointF handlePoint13;
    private PointF handlePoint14;
    private PointF handlePointMid15;
    private PointF handlePointMid16;
    private PointF handlePoint17;
    private PointF handlePoint18;
    private PointF handlePoint19;
    private PointF handlePoint20;
    private PointF handlePoint21;
    private PointF handlePoint22;
    private PointF handlePoint23;
    private PointF handlePoint24;
    private int drawSdCardItem(Canvas canvas,int x, int y, int paddingRight, boolean showStatus, boolean showPdf, boolean showAlert, boolean showSend, int labelIndex) {
        try {
            if (sdCardIcon == null) {
                sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
            }

            int iconWidth = sdCardIcon.getWidth();
            int iconHeight = sdCardIcon.getHeight();
            int paddedSize = iconConvertPdf.getWidth() * 4;

            // Icons narrower than four convert icons get a square box of that size
            int boxWidth;
            int boxHeight;
            // If the convert icon is 12 px wide, paddedSize is 48. A 40 px icon then gets a 48x48
            // box, while a 64 px icon keeps its own size.
            if (iconWidth < paddedSize) {
                boxWidth = paddedSize;
                boxHeight = paddedSize;
            } else {
                boxWidth = iconWidth;
                boxHeight = iconHeight;
            }

            iconMatrix.reset();
            // Right-aligns the box against paddingRight, shifted left by x.
            int left = paddingRight - boxWidth - x;
            iconMatrix.postTranslate(left, y);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(helpShown ? selectedColor : colorNormal);

            backgroundRect.left = left;
            backgroundRect.right = left + boxWidth;
            backgroundRect.top = y;
            backgroundRect.bottom = y + boxHeight;

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            canvas.drawBitmap(sdCardIcon, iconMatrix, paint);

            dockRectSecond.top = y;
            dockRectSecond.left = left;
            dockRectSecond.right = dockRectSecond.left + boxWidth;
            dockRectSecond.bottom = dockRectSecond.top + boxHeight;

            drawDestinationBadges(canvas, x, y, paddingRight, boxWidth, boxHeight, showStatus, showPdf, showAlert, showSend, labelIndex, DestinationType.SDCard);
            // The label width is a sixth of the box. A 48 px box gives 8.
            drawVerticalLabel(canvas, MainActivity.getSdCardLabel(), left, y, iconWidth, iconWidth, boxWidth/6);

            // Returns the box bottom so the caller can stack the next item. On any exception it
            // returns the incoming y, and the next item takes this slot.
            return dockRectSecond.bottom;
        } catch (Exception e) {
            return y;
        }
    }
    private int drawDestinationList(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        boolean isLandscape = canvasWidth > canvasHeight;

        int visibleDestinations = getDestinationCountVisible();
        loadIcons();
        if (gdriveIcon == null) {
            gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
        }

        int iconWidth = gdriveIcon.getWidth();
        int iconHeight = gdriveIcon.getHeight();
        int padding = iconConvertPdf.getWidth() * 4;

        if (iconWidth < padding) {
            iconWidth = padding;
            iconHeight = padding;
        }

        int baseSpacing = (int) (autoRect.width() / 2.5f);
        // In landscape with more than four items the column is spread over the height between the
        // two bars. For example, a view 1080 high, bars of 100, five items and 48 px icons give
        // (880 / 5) - 48 = 128 px spacing. Otherwise spacing is autoRect width / 2.5.
        int spacing = visibleDestinations > 4 && isLandscape
                ? ((viewHeight - barHeight * 2) / visibleDestinations) - iconHeight
                : baseSpacing;

        int y = isLandscape ? 0 : barHeight + bottomGap + spacing;
        int x = 0 + canvasWidth - iconWidth;

        int startY = (int) (!helpShown && !isLandscape
                ? barHeight + spacing
                : 0);
        int currentY = startY;

        // The height pass mirrors the drawing blocks below, one slot per visible item, so the
        // background ends where the last item ends. Change both together.
        if ((cropEnabled && smartphoneVisible) || helpShown) {
            currentY += iconHeight + spacing;
        }
        // The divider starts below the smartphone slot, so it begins only after the first item.
        int lineStartY = currentY;

        if ((cropEnabled && sdCardVisible) || helpShown) {
            currentY += iconHeight + spacing;
        }

        if ((cropEnabled && emailVisible) || helpShown) {
            currentY += iconHeight + spacing;
        }

        if ((cropEnabled && computerVisible) || helpShown) {
            currentY += iconHeight + spacing;
        }

        if ((cropEnabled && gDriveVisible) || helpShown) {
            currentY += iconHeight + spacing;
        }

        // In help or portrait the trailing spacing after the last slot is dropped, so the
        // background stops at the last icon.
        int bgHeight = (helpShown || !isLandscape) ? currentY - spacing : currentY;

        iconMatrix.reset();
        iconMatrix.postTranslate(x, y);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpShown ? selectedColor : colorNormal);

        backgroundRect.left = x;
        backgroundRect.right = x + iconWidth;
        backgroundRect.top = isLandscape
                ? barHeight + (helpShown ? bottomGap + spacing : 0)
                : y;
        backgroundRect.bottom = backgroundRect.top + bgHeight;

        // Draw background if anything is enabled
        if (helpShown || smartphoneVisible || sdCardVisible || emailVisible || computerVisible || gDriveVisible) {
            canvas.drawRect(backgroundRect, paint);
        }

        // Draw unfold button if applicable
        if (!helpShown && (smartphoneVisible || sdCardVisible || emailVisible || computerVisible || gDriveVisible)) {
            y = drawUnfoldButton(canvas, 0, y, canvasWidth, iconWidth) + spacing;
        }

        // Set y back for landscape expanded view
        if (helpShown && isLandscape) {
            y = barHeight + bottomGap + spacing;
        }

        // Smartphone
        if ((cropEnabled && smartphoneVisible) || helpShown) {
            // Each item returns its bottom edge plus spacing, so the next item stacks under it.
            // helpShown forces every item on regardless of its flag. Each item reads its own bit
            // of MainActivity.destinationFlags.
            y = drawSmartphoneDestination(canvas, 0, y, canvasWidth, smartphoneEnabled, smartphoneConvert, smartphoneVoiceMail, (MainActivity.destinationFlags & 1) > 0, cropTopOffset) + spacing;
        }

        // SD card
        if (Build.VERSION.SDK_INT >= 21 && ((cropEnabled && sdCardVisible) || helpShown)) {
            y = drawSdCardItem(canvas, 0, y, canvasWidth, sdCardEnabled, sdCardConvert, sdCardVoiceMail, (MainActivity.destinationFlags & 0x100) > 0, deltaY) + spacing;
        }

        // Email
        if ((cropEnabled && emailVisible) || helpShown) {
            y = drawEmailDestination(canvas, 0, y, canvasWidth, emailEnabled, emailConvert, emailVoiceMail, (MainActivity.destinationFlags & 2) > 0, cropMidOffset2) + spacing;
        }

        // Send Computer
        if ((cropEnabled && computerVisible) || helpShown) {
            y = drawComputerDestination(canvas, 0, y, canvasWidth, computerEnabled, computerConvert, computerVoiceMail, (MainActivity.destinationFlags & 4) > 0, computerCount) + spacing;
        }

        // Send GDRive
        if ((cropEnabled && gDriveVisible) || helpShown) {
            // The last item's result is not chained, because nothing is drawn after it.
            drawGDriveDestination(canvas, 0, y, canvasWidth, gDriveEnabled, gDriveConvert, gDriveVoiceMail, (MainActivity.destinationFlags & 8) > 0, cropInvertOffset);
        }
        // Draw vertical line
        if (cropEnabled && MainActivity.showDockDivider && !helpShown) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lineColor);
            canvas.drawLine(x, lineStartY, x, backgroundRect.bottom, paint);
        }
        // Returns the left edge of the dock column, which is right-aligned to the canvas.
        return x;
    }
    private int getPreviewHeight() {
        return viewHeight;
    }
    public int getToolbarHeight() {
        // barHeight 0 means sizes are not yet computed, so they are computed on first use.
        if (barHeight == 0) {
            initSizes();
        }
        return barHeight;
    }
    public int getToolbarMargin() {
        return barHeight + anchorOffset;

    }
    public Rect getCroppingFrame(){
        // The frame takes its top-left from cropTopLeft and its bottom-right from cropBottomRight.
        // Each float is truncated toward zero.
        return new Rect((int)  cropTopLeft.left, (int)  cropTopLeft.top, (int)  cropBottomRight.right, (int)  cropBottomRight.bottom);
    }
    private int getPreviewWidth() {
        return viewWidth;
    }
/**
 * Zeroes all 24 handle points and clipBounds. Every handle field must be non-null.
 */
private void resetHandles() {
    setPoint(cornerTopLeft2, 0, 0);
    setPoint(handlePoint2, 0, 0);
    setPoint(bottomLeftPoint, 0, 0);
    setPoint(bottomRightPoint, 0, 0);
    setPoint(handlePoint5, 0, 0);
    setPoint(handlePoint6, 0, 0);
    setPoint(cornerTopRight, 0, 0);
    setPoint(handlePoint8, 0, 0);
    setPoint(handleLeftMidOffset, 0, 0);
    setPoint(flipPoint, 0, 0);
    setPoint(handleLeftMidTop, 0, 0);
    setPoint(anchorPoint, 0, 0);
    setPoint(dragStartPoint, 0, 0);
    setPoint(dragEndPoint, 0, 0);
    setPoint(bottomRightEdgeA, 0, 0);
    setPoint(cornerBottomLeft, 0, 0);
    setPoint(centerEdgeA, 0, 0);
    setPoint(bottomEdgeMidB, 0, 0);
    setPoint(handleBottomMid, 0, 0);
    setPoint(centerEdgeB, 0, 0);
    setPoint(centerEdgeC, 0, 0);
    setPoint(cornerBottomRight2, 0, 0);
    setPoint(handleBottomRightUp, 0, 0);
    setPoint(bottomEdgeMidC, 0, 0);

    clipBounds.top = 0;
    clipBounds.left = 0;
    clipBounds.bottom = 0;
    clipBounds.right = 0;
}
    private void setPoint(PointF p, int x, int y) {
        p.x = x;
        p.y = y;
    }
    public boolean isAutoDirty() {
        return autoDirty;
    }
public boolean isCropDirty() {
    // Crop dirtiness is tracked by autoEnabled.
    return autoEnabled;
}
    public void resetCrop() {
        autoEnabled = false;
        // Re-applies rotation for the current page at the current view size. This is skipped when
        // there is no CropRenderer.
        if (cameraHelper4 != null) {
            cameraHelper4.setRotation(pageNumber, getPreviewWidth(), getPreviewHeight(), false);
        }
    }
    public void clearAutoDirty() {
        autoDirty = false;
    }
    public boolean isPageListDirty() {
        return cropMode;
    }
    public void clearPageList() {
        cropMode = false;
        // Drops the pen strokes and the bitmap along with the flag.
        strokes.clear();
        clearBitmap();
    }
    public boolean isTextDirty() {
        return textMode;
    }
    public void clearText() {
        textMode = false;
        displayName = "";
        // Collapses textBounds to zero size at its current origin.
        textBounds.right = textBounds.left;
        textBounds.bottom = textBounds.top;
        invalidate(); // Redraw if needed
    }
    private void clearRotation() {

        flipMode = false;
        rotationDegrees = 0;
        invalidate();
    }
    /**
     * Requires sourceBitmap to be set.
     */
    private RectF computeFitRect() {
        RectF fitRect = new RectF();
        int imageWidth = sourceBitmap.getWidth();
        int imageHeight = sourceBitmap.getHeight();

        // This local shadows the static isRotated field.
        boolean isRotated = (rotationDegrees == 90 || rotationDegrees == 270);
        int rotatedWidth = isRotated ? imageHeight : imageWidth;
        int rotatedHeight = isRotated ? imageWidth : imageHeight;

        // For 90 and 270 degrees the width and height swap for scaling only. Any other angle,
        // including -90, counts as unrotated. The vertical room excludes both bars and the
        // padding.
        float scaleX = (float) (viewWidth - imagePadding * 2) / rotatedWidth;
        float scaleY = (float) (viewHeight - barHeight * 2 - imagePadding * 2) / rotatedHeight;

        // For example, a view of 1080x1920, bars of 100, padding of 20 and a 3000x4000 image give
        // scaleX 1040/3000 ≈ 0.347 and scaleY 1680/4000 = 0.42. fitScale is 0.347, giving a
        // 1040x1386 rect at left 20, top ≈ 267.
        fitScale = Math.min(scaleX, scaleY);
        fitRect.left = (viewWidth - fitScale * imageWidth) / 2;
        fitRect.top = (viewHeight - fitScale * imageHeight) / 2;
        // Left and top stay fractional while the size is truncated to whole pixels. fitScale is
        // stored as a side effect.
        fitRect.right = fitRect.left + (int) (imageWidth * fitScale);
        fitRect.bottom = fitRect.top + (int) (imageHeight * fitScale);

        return fitRect;
    }
    private int getPreviewHeight2FitImage() {
        // Full height minus both bars, plus bottomGap.
        int imagePreviewHeight = viewHeight - barHeight * 2 + bottomGap;
        return imagePreviewHeight;
    }
    private static final String CLIP_LEFT_KEY2   = "CropLeftP";
    private static final String CLIP_TOP_KEY2    = "CropTopP";
    private static final String CLIP_RIGHT_KEY2  = "CropRightP";
    private static final String CLIP_BOTTOM_KEY2 = "AutoBottomL";
    private enum TextSizeOrRotate { NONE, TEXT_SIZE, ROTATE_CCW }
    public static final int STATE_LAST   = 5;
    private PointF flipPoint, anchorPoint, dragStartPoint, dragEndPoint;
    private PointF cornerTopLeft2;
    private int activeToolId;
    /**
     * This draws the fitted image, then the overlay for the current mode (pen, text or perspective
     * frame), then the toolbars and page label. Any exception ends this frame's drawing silently,
     * and whatever was already drawn stays.
     */
    private void drawPreview(Canvas canvas) {
        try {
            viewWidth  = canvas.getWidth();
            viewHeight = canvas.getHeight();
            canvas.drawColor(Color.BLACK);
            if (sourceBitmap != null) {
                paint.setColor(Color.WHITE);
                // In perspective mode a margin of 3 * handleSize is kept on each side so edge
                // handles are not cut off; handleSize 6 gives 18 px.
                imageMargin = autoDirty? handleSize*3:0 ;
                int imgW = sourceBitmap.getWidth();
                int imgH = sourceBitmap.getHeight();
                // Only 90 and 270 swap width and height for fitting; 180 and other values keep the
                // original orientation.
                boolean rotated = (rotationDegrees == 90 || rotationDegrees == 270);

                // fitScale fits the (possibly rotated) image between the bars and margins. For
                // example, a 1080x1920 view with barHeight 150, no margin and a 3000x4000 image
                // gives min(1080/3000, 1620/4000) = 0.36.
                float scaleX = (float)(viewWidth - 2 * imageMargin) / (rotated ? imgH : imgW);
                float scaleY = (float)(viewHeight - 2 * barHeight - 2 * imageMargin) / (rotated ? imgW : imgH);
                fitScale = Math.min(scaleX, scaleY);

                // The offsets centre the unrotated scaled image. Rotating about its centre below
                // keeps that centre fixed, so the rotated image stays centred.
                float offsetX = (viewWidth  - fitScale * imgW) / 2f;
                float offsetY = (viewHeight - fitScale * imgH) / 2f;
                int   left    = (int) offsetX;
                int   top     = (int) offsetY;
                int   cx      = (int)(imgW * fitScale) / 2;
                int   cy      = (int)(imgH * fitScale) / 2;


                // Draw image on main canvas
                iconMatrix.reset();
                // Order matters: scale, then translate to the top-left, then rotate about the
                // image centre in view coordinates.
                iconMatrix.setScale(fitScale, fitScale);
                iconMatrix.postTranslate(left, top);
                iconMatrix.postRotate(rotationDegrees, cx + left, cy + top);
                canvas.drawBitmap(sourceBitmap, iconMatrix, paint);
                // thinStrokeWidth == 0 marks the stroke widths as not yet converted. They are set once
                // from dp to px and shared by all instances because they are static.
                if(thinStrokeWidth == 0) {
                    thinStrokeWidth = dpToPx(3);
                    midStrokeWidth = dpToPx(10);
                    thickStrokeWidth = dpToPx(16);
                }
                // Draw pen strokes clipped to the image
                if(cropMode) {
                    paint.setColor(Color.BLACK);
                    // Clipping to the image area keeps strokes from drawing over the black border;
                    // restoreToCount drops the clip afterwards.
                    int clipRestore = canvas.save();
                    canvas.clipRect(offsetX, offsetY,
                            offsetX + imgW * fitScale,
                            offsetY + imgH * fitScale);
                    // Strokes with fewer than two points are not drawn.
                    for (PenStroke stroke : strokes) {
                        if (stroke.points.size() > 1) {
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(stroke.color);
                            switch (stroke.widthType) {
                                case THIN -> paint.setStrokeWidth(thinStrokeWidth);
                                case MID -> paint.setStrokeWidth(midStrokeWidth);
                                case THICK -> paint.setStrokeWidth(thickStrokeWidth);
                            }
                            Path strokePath = new Path();
                            PointF first = stroke.points.get(0);
                            strokePath.moveTo(first.x, first.y);
                            PointF prev = first;
                            int n = stroke.points.size();
                            for (int i = 1; i < n; i++) {
                                PointF cur = stroke.points.get(i);
                                if (i == n - 1) {
                                    strokePath.lineTo(cur.x, cur.y);
                                } else {
                                    strokePath.quadTo(prev.x, prev.y, cur.x, cur.y);
                                }
                                prev = cur;
                            }
                            canvas.drawPath(strokePath, paint);
                        }
                    }
                    canvas.restoreToCount(clipRestore);

                    // Overlay image with its frame handles
                    if (bmThumb != null) {
                        paint.setColor(Color.WHITE);
                        int swatchRestore = canvas.save();
                        iconMatrix.reset();
                        iconMatrix.setScale(brightnessLevel, brightnessLevel);
                        iconMatrix.postTranslate(touchPoint.x, touchPoint.y);
                        canvas.drawBitmap(bmThumb, iconMatrix, paint);
                        canvas.restoreToCount(swatchRestore);
                        // Back to the image matrix
                        iconMatrix.reset();
                        iconMatrix.setScale(fitScale, fitScale);
                        iconMatrix.postTranslate(left, top);
                        iconMatrix.postRotate(rotationDegrees, cx + left, cy + top);
                        // Draw frame handles
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(strokeWidth);
                        paint.setColor(lineColor);
                        // Corner circles have radius r, and the edge lines are inset by r so they
                        // meet the circles' edges.
                        float r = handleSize;
                        canvas.drawCircle(cropBounds.left,  cropBounds.top,    r, paint);
                        canvas.drawCircle(cropBounds.right, cropBounds.top,    r, paint);
                        canvas.drawCircle(cropBounds.left,  cropBounds.bottom, r, paint);
                        canvas.drawCircle(cropBounds.right, cropBounds.bottom, r, paint);
                        canvas.drawLine(cropBounds.left + r, cropBounds.top,    cropBounds.right - r, cropBounds.top,    paint);
                        canvas.drawLine(cropBounds.left + r, cropBounds.bottom, cropBounds.right - r, cropBounds.bottom, paint);
                        canvas.drawLine(cropBounds.left, cropBounds.top + r,    cropBounds.left,  cropBounds.bottom - r, paint);
                        canvas.drawLine(cropBounds.right, cropBounds.top + r,   cropBounds.right, cropBounds.bottom - r, paint);
                    }
                    // -1 means no loupe is shown for pen mode.
                    if (drawPointerId != -1) {
                        float r     = handleSize;
                        float h     = r * 3;
                        float tx    = lastTouchX;
                        float ty    = lastTouchY;

                        // This is allocated once at 2h square, with h = 3 * handleSize (36x36 for
                        // handleSize 6), and reused by every later frame.
                        if (loupeBitmap == null) {
                            loupeBitmap = Bitmap.createBitmap((int) h * 2, (int) h * 2, Bitmap.Config.ARGB_8888);
                        }

                        if(loupePaint == null){
                             loupePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        }
                        loupePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                        Canvas circ = new Canvas(loupeBitmap);
                        // The bitmap is cleared to transparent, then an opaque disc is drawn as a
                        // mask. The SRC_IN draw further down keeps only the pixels inside that
                        // disc.
                        circ.drawARGB(0, 0, 0, 0);
                        circ.drawCircle(h, h, h, loupePaint);


                        Matrix mat = new Matrix();
                        mat.reset();
                        // This offscreen copy is at full source resolution, is allocated on every
                        // frame that shows the loupe, and is recycled right after being drawn into
                        // the disc.
                        Bitmap croppedBmp = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                        // Render the image with its overlay and strokes into an offscreen copy
                        Canvas croppedCanvas  = new Canvas(croppedBmp);
                         Paint paintBlendBS = new Paint(Paint.ANTI_ALIAS_FLAG);
                         paintBlendBS.setStyle(Paint.Style.FILL_AND_STROKE);
                         paintBlendBS.setColor(Color.WHITE);

                        // The identity matrix keeps this copy in source pixel coordinates,
                        // matching the mapped crop rectangle and strokes.
                        croppedCanvas.drawBitmap(sourceBitmap, mat, paintBlendBS);
                        if(bmThumb != null){
                          Rect result = new Rect();
                          // This maps crop bounds from view to source pixels with (view - left) /
                          // fitScale. For example, 300 with left 60 at fitScale 0.36 gives 666.
                          result.left = (int) ((cropBounds.left - left) / fitScale);
                          result.top = (int) ((cropBounds.top - top) / fitScale);
                          result.right = (int) ((cropBounds.right - left) / fitScale);
                          result.bottom = (int) ((cropBounds.bottom - top) / fitScale);
                          croppedCanvas.drawBitmap(bmThumb, null, result, paintBlendBS);
                        }
                        for (PenStroke stroke : strokes) {
                            if (stroke.points.size() > 1) {
                                paintBlendBS.setStyle(Paint.Style.STROKE);
                                paintBlendBS.setColor(stroke.color);
                                switch (stroke.widthType) {
                                    case THIN ->
                                            paintBlendBS.setStrokeWidth(thinStrokeWidth / fitScale);
                                    case MID ->
                                            paintBlendBS.setStrokeWidth(midStrokeWidth / fitScale);
                                    case THICK ->
                                            paintBlendBS.setStrokeWidth(thickStrokeWidth / fitScale);
                                }
                                Path path = new Path();
                                PointF pointP = stroke.points.get(0);
                                path.moveTo((pointP.x - left) / fitScale, (pointP.y - top) / fitScale);
                                int pSize = stroke.points.size();
                                for (int i = 1; i < pSize; i++) {
                                    PointF pointCur = stroke.points.get(i);
                                    if (i != pSize - 1) {
                                        path.quadTo(
                                                (pointP.x - left) / fitScale,
                                                (pointP.y - top) / fitScale,
                                                (pointCur.x - left) / fitScale,
                                                (pointCur.y - top) / fitScale
                                        );
                                    } else {
                                        path.lineTo((pointCur.x - left) / fitScale, (pointCur.y - top) / fitScale);
                                    }
                                    pointP = pointCur;
                                }
                                croppedCanvas.drawPath(path, paintBlendBS);

                            }
                        }
                        loupePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        // The image matrix maps source pixels to view coordinates, and this extra
                        // shift moves view point (tx, ty) to the disc centre (h, h). iconMatrix
                        // must still hold the image matrix here; the rebuild after the overlay
                        // draw ensures that.
                        iconMatrix.postTranslate(h - tx, h - ty);
                        circ.drawBitmap(croppedBmp, iconMatrix, loupePaint);
                        croppedBmp.recycle();

                        paint.setColor(Color.WHITE);
                        canvas.drawBitmap(loupeBitmap, acceptRect.left, acceptRect.top, paint);
                        paint.setColor(lineColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(thinStrokeWidth);
                        canvas.drawCircle(acceptRect.left + h, acceptRect.top + h, h, paint);
                        // The crosshair is shown only when there is no overlay image, in lineColor
                        // at alpha 128.
                        if (bmThumb == null) {
                            paint.setColor(Color.argb(128, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)));
                            canvas.drawLine(acceptRect.left + h - r, acceptRect.top + h, acceptRect.left + h + r, acceptRect.top + h, paint);
                            canvas.drawLine(acceptRect.left + h, acceptRect.top + h - r, acceptRect.left + h, acceptRect.top + h + r, paint);
                        }
                    }
                    paint.setColor(Color.WHITE);

                } else if(textMode) {
                    // The text box is drawn only for a non-empty name.
                    if(!displayName.isEmpty()) {
                        drawTextBox(canvas);
                    }
                } else if(autoDirty) {
                    paint.setColor(Color.BLACK);
                    paint.setColor(lineColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(thinStrokeWidth);
                    float r = handleSize;
                    // cornerTopLeft2.x == 0 means the perspective frame is not laid out yet. The
                    // eight handles are placed on the corners and edge midpoints of the displayed
                    // image. Each companion point is an offset of ±r, so connecting lines start
                    // and end on a handle's circle instead of at its centre.
                    if(cornerTopLeft2.x == 0) {
                        float bw = sourceBitmap.getWidth() * fitScale;
                        float bh = sourceBitmap.getHeight() * fitScale;

                        setPoint(cornerTopLeft2, (int) offsetX, (int) offsetY);

                        setPoint(handlePoint2, (int) r, 0);
                        setPoint(bottomLeftPoint, 0, (int) r);
                        setPoint(bottomRightPoint, (int) bw / 2 + (int) offsetX, (int) offsetY);
                        setPoint(handlePoint5, -(int) r, 0);
                        setPoint(handlePoint6, (int) r, 0);
                        setPoint(cornerTopRight, (int) offsetX + (int) bw, (int) offsetY);

                        setPoint(handlePoint8, -(int) r, 0);
                        setPoint(handleLeftMidOffset, 0, (int) r);
                        setPoint(flipPoint, (int) offsetX, (int) bh / 2 + (int) offsetY);
                        setPoint(handleLeftMidTop, 0, -(int) r);
                        setPoint(anchorPoint, 0, (int) r);
                        setPoint(dragStartPoint, (int) offsetX + (int) bw, (int) bh / 2 + (int) offsetY);
                        setPoint(dragEndPoint, 0, -(int) r);

                        setPoint(bottomRightEdgeA, 0, (int) r);
                        setPoint(cornerBottomLeft, (int) offsetX, (int) offsetY + (int) bh);

                        setPoint(centerEdgeA, (int) r, 0);
                        setPoint(bottomEdgeMidB, 0, -(int) r);
                        setPoint(handleBottomMid, (int) bw / 2 + (int) offsetX, (int) offsetY + (int) bh);

                        setPoint(centerEdgeB, -(int) r, 0);
                        setPoint(centerEdgeC, (int) r, 0);

                        setPoint(cornerBottomRight2, (int) offsetX + (int) bw, (int) offsetY + (int) bh);
                        setPoint(bottomEdgeMidC, -(int) r, 0);
                        setPoint(handleBottomRightUp, 0, -(int) r);

                        // This records the image rectangle at layout time; the loupe maps handle
                        // positions relative to it.
                        clipBounds.left =  (int) offsetX;
                        clipBounds.top =  (int) offsetY;
                        clipBounds.right = clipBounds.left + (int) bw;
                        clipBounds.bottom = clipBounds.top+(int) bh;
                    }
                    // There are two segments per side, each running between neighbouring handles
                    // and trimmed by the ±r offsets. For example, the top edge runs from top-left
                    // + (r, 0) to top-mid + (-r, 0).
                    canvas.drawLine(cornerTopLeft2.x + handlePoint2.x, cornerTopLeft2.y + handlePoint2.y,
                            bottomRightPoint.x + handlePoint5.x, bottomRightPoint.y + handlePoint5.y, paint);

                    canvas.drawLine(bottomRightPoint.x + handlePoint6.x, bottomRightPoint.y + handlePoint6.y,
                            cornerTopRight.x + handlePoint8.x, cornerTopRight.y + handlePoint8.y, paint);


                    canvas.drawLine(cornerBottomLeft.x + centerEdgeA.x, cornerBottomLeft.y + centerEdgeA.y,
                            handleBottomMid.x + centerEdgeB.x, handleBottomMid.y + centerEdgeB.y, paint);

                    canvas.drawLine(handleBottomMid.x + centerEdgeC.x, handleBottomMid.y + centerEdgeC.y,
                            cornerBottomRight2.x + bottomEdgeMidC.x, cornerBottomRight2.y + bottomEdgeMidC.y, paint);


                    canvas.drawLine(cornerTopLeft2.x + bottomLeftPoint.x, cornerTopLeft2.y + bottomLeftPoint.y,
                            flipPoint.x + handleLeftMidTop.x, flipPoint.y + handleLeftMidTop.y, paint);

                    canvas.drawLine(flipPoint.x + anchorPoint.x, flipPoint.y + anchorPoint.y,
                            cornerBottomLeft.x + bottomEdgeMidB.x, cornerBottomLeft.y + bottomEdgeMidB.y, paint);

                    canvas.drawLine(cornerTopRight.x + handleLeftMidOffset.x, cornerTopRight.y + handleLeftMidOffset.y,
                            dragStartPoint.x + dragEndPoint.x, dragStartPoint.y + dragEndPoint.y, paint);

                    canvas.drawLine(dragStartPoint.x + bottomRightEdgeA.x, dragStartPoint.y + bottomRightEdgeA.y,
                            cornerBottomRight2.x + handleBottomRightUp.x, cornerBottomRight2.y + handleBottomRightUp.y, paint);


                    // Draggable vertex handles

                    canvas.drawCircle(cornerTopLeft2.x, cornerTopLeft2.y, r, paint);
                    canvas.drawCircle(bottomRightPoint.x, bottomRightPoint.y, r, paint);
                    canvas.drawCircle(cornerTopRight.x, cornerTopRight.y, r, paint);
                    canvas.drawCircle(flipPoint.x, flipPoint.y, r, paint);
                    canvas.drawCircle(dragStartPoint.x, dragStartPoint.y, r, paint);
                    canvas.drawCircle(cornerBottomLeft.x, cornerBottomLeft.y, r, paint);
                    canvas.drawCircle(handleBottomMid.x, handleBottomMid.y, r, paint);
                    canvas.drawCircle(cornerBottomRight2.x, cornerBottomRight2.y, r, paint);
                    // Zoom circle around the dragged handle
                    if (activeHandle2 != 0) {
                        float zr = r * 3;
                        if (frameBitmap == null) {
                            frameBitmap = Bitmap.createBitmap((int) zr * 2, (int) zr * 2, Bitmap.Config.ARGB_8888);
                        }
                        if (bitmapPaint == null) {
                            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        }
                        bitmapPaint.setColor(Color.BLACK);
                        boolean showH = true;
                        boolean showV = true;
                        float rx2 = 0, ry2 = 0;
                        Canvas circ = new Canvas(frameBitmap);
                        circ.drawARGB(0, 0, 0, 0);
                        circ.drawCircle(zr, zr, zr, bitmapPaint);

                        // Corners get a full cross. Top and bottom midpoints get only the
                        // horizontal bar, and left and right midpoints get only the vertical bar.
                        switch (activeHandle2) {
                            case 1:
                                // Handle positions are converted from view to source pixels
                                // relative to the image rectangle saved at layout. The source is
                                // then drawn unscaled, so the loupe magnifies by 1/fitScale; at
                                // fitScale 0.36 that is about 2.8 times.
                                rx2 = (cornerTopLeft2.x - clipBounds.left) / fitScale;
                                ry2 = (cornerTopLeft2.y - clipBounds.top) / fitScale;
                                showH = showV = true;
                                break;
                            case 2:
                                rx2 = (bottomRightPoint.x - clipBounds.left) / fitScale;
                                ry2 = (bottomRightPoint.y - clipBounds.top) / fitScale;
                                showH = true;
                                showV = false;
                                break;
                            case 3:
                                rx2 = (cornerTopRight.x - clipBounds.left) / fitScale;
                                ry2 = (cornerTopRight.y - clipBounds.top) / fitScale;
                                showH = showV = true;
                                break;
                            case 4:
                                rx2 = (flipPoint.x - clipBounds.left) / fitScale;
                                ry2 = (flipPoint.y - clipBounds.top) / fitScale;
                                showH = false;
                                showV = true;
                                break;
                            case 5:
                                rx2 = (dragStartPoint.x - clipBounds.left) / fitScale;
                                ry2 = (dragStartPoint.y - clipBounds.top) / fitScale;
                                showH = false;
                                showV = true;
                                break;
                            case 6:
                                rx2 = (cornerBottomLeft.x - clipBounds.left) / fitScale;
                                ry2 = (cornerBottomLeft.y - clipBounds.top) / fitScale;
                                showH = showV = true;
                                break;
                            case 7:
                                rx2 = (handleBottomMid.x - clipBounds.left) / fitScale;
                                ry2 = (handleBottomMid.y - clipBounds.top) / fitScale;
                                showH = true;
                                showV = false;
                                break;
                            case 8:
                                rx2 = (cornerBottomRight2.x - clipBounds.left) / fitScale;
                                ry2 = (cornerBottomRight2.y - clipBounds.top) / fitScale;
                                showH = showV = true;
                                break;
                        }

                        bitmapPaint.setColor(Color.BLACK);
                        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        // Offsetting by zr - rx2 puts source pixel (rx2, ry2) at the disc centre.
                        // SRC_IN keeps only the part inside the black disc drawn above.
                        circ.drawBitmap(sourceBitmap, zr - rx2, zr - ry2, bitmapPaint);

                        canvas.drawBitmap(frameBitmap, acceptRect.left, acceptRect.top, paint);
                        canvas.drawCircle(acceptRect.left + zr, acceptRect.top + zr, zr, paint);

                        if (showH) {
                            canvas.drawLine(acceptRect.left + zr - r, acceptRect.top + zr, acceptRect.left + zr + r, acceptRect.top + zr, paint);
                        }
                        if (showV) {
                            canvas.drawLine(acceptRect.left + zr, acceptRect.top + zr - r, acceptRect.left + zr, acceptRect.top + zr + r, paint);
                        }
                    }
                    paint.setColor(Color.WHITE);
                }
            }
            // Guides and bottom bar only outside the pen and perspective modes
            if (!cropMode && !autoDirty) {
                drawCropGuides(canvas);
                drawBottomBar(canvas);
            }

            // ── Page navigation buttons ──────────────────────────────────

            // The bottom row's nine slots (first, previous, title, text, crop, edit, repeat, next,
            // last page) fit the width: on a narrow view the editor's buttons are drawn smaller.
            int barHeight = Math.min(this.barHeight, viewWidth / 9);
            int xL = anchorOffset;
            // y1 is the top of the bottom button row, bottomGap above the view's bottom.
            int y1  = viewHeight - barHeight - bottomGap;
            paint.setColor(Color.WHITE);
            // The first-page button is enabled on any page after the first or in any edit mode.
            // When the camera is not ready, x moves left by half the gap between bar height and
            // icon width; for example, 150 and 96 give -27.
            xL = drawFirstPageButton(canvas, xL, y1, pageIndex > 0 || autoDirty || cropMode || textMode || flipMode || autoEnabled, barHeight) + ( isCameraReady() ? 0:-(barHeight-firstPageIcon.getWidth())/2);
            drawChevronLeft(canvas, xL, y1, pageIndex > 0, barHeight);
            int xR = viewWidth - barHeight - anchorOffset;
            int lastPageEnd = drawLastPageButton(canvas, xR, y1, true, barHeight);
            drawChevronButton(canvas, xR - barHeight + ( isCameraReady() ? 0:(barHeight-firstPageIcon.getWidth())/2), y1, true, barHeight);
            // xM centres one bar-wide slot. The text slot is one slot to the left, the title slot
            // two to the left, and undo one to the right.
            int xM = (viewWidth - barHeight) / 2;
            drawCropButton(canvas, xM, y1, true, barHeight);
            int xText = xM - barHeight;

            // This shows TEXT_SIZE in text mode, NONE in the other edit modes, and otherwise
            // ROTATE_CCW.
            drawTextButton(canvas, xText, y1, textMode? TextSizeOrRotate.TEXT_SIZE : (cropMode || autoDirty || textMode || autoEnabled)? TextSizeOrRotate.NONE: TextSizeOrRotate.ROTATE_CCW, barHeight);
            int xTitle = xM - barHeight * 2;
            drawTitleButton(canvas, xTitle, y1, !(cropMode || autoDirty || flipMode || autoEnabled), barHeight);
            drawAddImageButton(canvas, xTitle, y1, cropMode, barHeight);
            drawPenWidthButton(canvas, xText, y1, cropMode, barHeight);
            drawColorPickerButton(canvas, xM, y1, cropMode || textMode, barHeight);
            int xUndo = xM + barHeight;
            int undoEnd = drawUndoButton(canvas, xUndo, y1, cropMode, barHeight);
            // The repeat button starts where the mode edit button ends and is enabled only when
            // repeatCount > 1.
            drawRepeatButton(canvas, drawModeEditButton(canvas, xUndo, y1, true, barHeight), y1, repeatCount > 1, barHeight);
            if (textMode) {
                // The info icon is centred between the end of the undo button and the end of the
                // last-page button.
                int infoX = (lastPageEnd + undoEnd) / 2 - barHeight;
                activeToolId = 2;
                drawInfoIcon(canvas, infoX, y1, activeToolId == 2, barHeight);
            } else if (cropMode) {
                int infoX = (lastPageEnd + undoEnd) / 2 - barHeight;
                activeToolId = 3;
                drawInfoIcon(canvas, infoX, y1, activeToolId == 3, barHeight);
            }

            // ── Color mode toolbar row ────────────────────────────────────
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                y1 = viewHeight - 2 * barHeight - bottomGap;
                // This centres four mode buttons between the anchors; for example, (1080 - 40 -
                // 600) / 2 = 220.
                int iconX = (viewWidth - 2 * anchorOffset - 4 * barHeight) / 2;

                drawDivider(canvas, y1, barHeight);
                // Each call returns the x for the next one, so the left-to-right order is Color,
                // ColorPlus, GrayScale, BW.
                int modesEnd = drawMonochromeButton(canvas,
                        drawGradientButton(canvas,
                        drawColorLensPlusButton(canvas,
                        drawColorLensButton(canvas, iconX, y1,
                        CameraPreview.getPreviewColorMode() == ColorModeType.Color, barHeight), y1,
                        CameraPreview.getPreviewColorMode() == ColorModeType.ColorPlus, barHeight), y1,
                        CameraPreview.getPreviewColorMode() == ColorModeType.GrayScale, barHeight), y1,
                        CameraPreview.getPreviewColorMode() == ColorModeType.BW, barHeight);
                // Check and close are enabled only when the preview mode is not Color.
                int checkX = drawCheckIcon(canvas, viewWidth - barHeight - anchorOffset, y1, CameraPreview.getPreviewColorMode() != ColorModeType.Color, barHeight);
                drawCloseIcon(canvas,this.anchorOffset, y1, CameraPreview.getPreviewColorMode() != ColorModeType.Color, barHeight);
                iconX = (checkX + modesEnd) / 2 - barHeight;
                activeToolId = 1;
                drawInfoIcon(canvas, iconX, y1, activeToolId == 1, barHeight);
            }

            drawDeleteButton(canvas, viewWidth - barHeight - anchorOffset, bottomGap, barHeight);

            int anchorCopy = this.anchorOffset;
            int bottomGapLocal = this.bottomGap;
            // The back button is hidden while a perspective handle is dragged.
            if (activeHandle2 == 0) {
                drawBackButton(canvas, anchorCopy, bottomGapLocal, barHeight);
            }
            // ── Page/title label text ────────────────────────────────────
            if(sourceBitmap != null ) {
                if (!titleText.contains(MainActivity.titleMarker)) {
                    titleText.contains(MainActivity.titleMarkerAlt);
                }
                String labelText;
                // Localized unsaved label with the page number
                labelText = String.format("%s %d/%d", MainActivity.getLocalizedString("title_unsaved"), pageIndex + 1, pageCount);
                int clipRestore = canvas.save();
                // labelPaint is shared, so fake bold is saved here and restored after drawing.
                boolean fakeBoldState = labelPaint.isFakeBoldText();
                labelPaint.setStrokeWidth(1.0f);
                labelPaint.setColor(Color.WHITE);
                labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // This needs at least two label items; otherwise the exception ends the frame
                // before the label is drawn.
                labelPaint.setTextSize(labelItems.get(1).getScaleX());
                labelPaint.setFakeBoldText(true);
                labelPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);
                // This centres the text vertically in the top bar; for example, barHeight 150 and
                // text height 40 give a baseline at 95.
                int textY = (barHeight + textBounds.height()) / 2;
                labelPaint.setColor(Color.WHITE);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(labelText, viewWidth / 2, textY, labelPaint);
                labelPaint.setFakeBoldText(fakeBoldState);
                canvas.restoreToCount(clipRestore);
            }
        } catch (Exception e) {
        }
    }
    public static final int DEFAULT_VALUE = 1;
    public static volatile int sharedState = 0;
    private Bitmap bluetoothIcon2;
    private Bitmap bluetoothLargeIcon;
    private Bitmap wireIconAlt;
    private Bitmap micWireIconAlt;
    private int barHeight2 =36;
    private int extraOffset = 0;
    private Bitmap iconPressedAlt;
    private Bitmap iconPressed;
    private boolean showCaptureLine;
    private int cameraHalfWidth = 0;
    /**
     * True when any one of the five control flags is set.
     */
    public boolean isAnyControlActive() {

        return autoDirty || cropMode || textMode || flipMode || autoEnabled;

    }
    private int drawSettingsIcon(Canvas canvas, int x, int y, int size) {
        if(settingsIcon==null) {
            if(barHeight2!=36)
                settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
            else
                settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
        }
            int iconW = settingsIcon.getWidth();
            int iconH = settingsIcon.getHeight();
            int halfBorder=dpToPx(1);
            iconMatrix.reset();
            // The icon is raised by 4 dp, or 6 dp in auto mode. At a density of 3, halfBorder is
            // 3, so the offset is 12 px, or 18 px in auto mode. The same offsets appear in every
            // button so the icons line up.
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=offset+2*halfBorder;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);
            canvas.drawBitmap(settingsIcon, iconMatrix, paint);

        // closeRect is the square area for this button, and the return value is its right edge, so
        // the caller can place the next button from there.
        closeRect.top=y;
        closeRect.left=x;
        closeRect.right=closeRect.left +size;
        closeRect.bottom=closeRect.top +size;



        return closeRect.right;
    }
    private int drawDestinationIcon(Canvas canvas, int x, int y, int size) {

        if(bmSubmitOff==null) {
                bmSubmitOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_24dp);
        }

        if(bmMicOn==null) {
            bmMicOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_24dp);
        }
        if(bmSubmitOn==null) {
            bmSubmitOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_24dp);
        }
        if(bmCaptureOn==null) {
            bmCaptureOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_24dp);
        }
        if(autoIcon2==null) {
            autoIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perspective_white_24dp);
        }

            int iconW = bmSubmitOff.getWidth();
            int iconH = bmSubmitOff.getHeight();
            int halfBorder=dpToPx(1);
            iconMatrix.reset();
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=offset+2*halfBorder;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);
            // pageMode must not be null, since a switch on a null enum throws
            // NullPointerException. Centering uses the size of bmSubmitOff for every mode, so the
            // other four icons only stay centered if they share its size.
            switch(pageMode)
            {
                case Left:canvas.drawBitmap(bmSubmitOff, iconMatrix, paint);break;
                case Right: canvas.drawBitmap(bmMicOn, iconMatrix, paint);break;
                case Double: canvas.drawBitmap(bmSubmitOn, iconMatrix, paint); break;
                case Single: canvas.drawBitmap(bmCaptureOn, iconMatrix, paint); break;
                case Auto: canvas.drawBitmap(autoIcon2, iconMatrix, paint);break;
            }

        pageModeRect.top=y;
        pageModeRect.left=x;
        pageModeRect.right=pageModeRect.left +size;
        pageModeRect.bottom=pageModeRect.top +size;

        return pageModeRect.right;
    }
    private int drawRotateIcon(Canvas canvas, int x, int y, int size) {

        if(bmMicOff==null){
            bmMicOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        }

            int iconW = bmMicOff.getWidth();
            int iconH = bmMicOff.getHeight();
            int halfBorder=dpToPx(1);
            iconMatrix.reset();
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=offset+2*halfBorder;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);
                canvas.drawBitmap(bmMicOff, iconMatrix, paint);

        flashLabelRect.top=y;
        flashLabelRect.left=x;
        flashLabelRect.right=flashLabelRect.left +size;
        flashLabelRect.bottom=flashLabelRect.top +size;

        return flashLabelRect.right;
    }
    /**
     * Turns auto mode off and passes the new state on through setCaptureState.
     */
    public void resetCaptureMode(){
        autoModeOn=false;
        setCaptureState(autoModeOn);
    }
    private int drawCameraButton(Canvas canvas, int x, int y, int bottomY,int actualTopY,  int size) {
    if(cameraIcon==null) {

            cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_24dp);
            cameraHalfWidth = cameraIcon.getWidth()/2;
    }

            if(cloudUploadOrangeIcon==null) {
                cloudUploadOrangeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_orange_18dp);
            }

            if(bluetoothIcon2==null) {
                bluetoothIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_1x_18dp);
            }

        if(iconPressedAlt==null) {
            iconPressedAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_1x_18dp);
        }

        if(wireIconAlt==null) {
            wireIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_11x_18dp);
        }

        int yMic=0;
        // In auto mode the button keeps the position already stored in autoRect and ignores the
        // passed x and y, so a button placed by the user stays where it was put. yMic then shifts
        // the badge and the status line by the same amount.
        if(autoModeOn) {
            x = autoRect.left;
            y = autoRect.top;
            yMic=autoRect.top-bottomGap;
        }

        autoRect.top=y;
        autoRect.left=x;
        autoRect.right=autoRect.left +size;
        autoRect.bottom=autoRect.top +size;

        int iconW = cameraIcon.getWidth();
            int iconH = cameraIcon.getHeight();

            int halfBorder=dpToPx(1);

            if(autoModeOn) {
                RectF rectF = new RectF(autoRect);
                float r = autoRect.width() / 10; // rounding factor
                // greenThreshold here is the 128 threshold for the green value, not a paint alpha. The fill
                // is drawn only while the button's top lies strictly between the top and bottom
                // bars.
                if (CameraPreview.mCaptureGreenValue>greenThreshold && rectF.top>barHeight && rectF.top<viewHeight-barHeight) {
                    paint.setColor(colorNormal);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(rectF, r, r, paint);
                }
            }

            iconMatrix.reset();
        int offset=halfBorder * 4;
        if(autoModeOn) {
            offset=halfBorder * 2+offset;
        }

        iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);

        paint.setColor(Color.WHITE);
        if (autoCaptureActive) {
            // The tint filter is built once, so it keeps the lineColor in effect at first use.
            // Later changes to lineColor do not reach the camera tint until tintFilter is reset to
            // null.
            if (tintFilter == null) {
                tintFilter = new PorterDuffColorFilter(
                        lineColor, PorterDuff.Mode.SRC_IN
                );
            }
            paint.setColorFilter(tintFilter);
            canvas.drawBitmap(cameraIcon, iconMatrix, paint); // Now tinted
            paint.setColor(Color.WHITE);
            // The filter is cleared right after the tinted draw because paint is shared, and every
            // later bitmap and shape would otherwise be tinted too.
            paint.setColorFilter(null);
        }else {
                canvas.drawBitmap(cameraIcon, iconMatrix, paint);
        }

        if(MainActivity.cloudUploadOn) {
            iconMatrix.reset();
            iconMatrix.postTranslate((x + size) - cloudUploadOrangeIcon.getWidth(), y);
            canvas.drawBitmap(cloudUploadOrangeIcon, iconMatrix, paint);
        }

        // A bluetooth connection takes precedence over a wired one. Both badges sit in the
        // top-left corner, while the cloud badge sits in the top-right.
        if(MainActivity.bluetoothConnected) {
            iconMatrix.reset();
            iconMatrix.postTranslate((x), y);
            canvas.drawBitmap(bluetoothIcon2, iconMatrix, paint);
        }else if(MainActivity.wireConnected) {
            iconMatrix.reset();
            iconMatrix.postTranslate((x), y);
            canvas.drawBitmap(isCameraReady()?wireIconAlt:iconPressedAlt, iconMatrix, paint);
        }

            iconMatrix.reset();
            iconMatrix.postTranslate(x, y);

        int unit = getPendingCaptureCount();

        // The stroke width is set here because the status line and the outline below rely on it
        // after the badge has reset its own.
        paint.setStrokeWidth(strokeWidth);
        if(unit>0){
            // The badge is a quarter of the span between the two y bounds, placed above actualTopY
            // with a 4 dp gap. For example, actualTopY 400, bottomY 200 and halfBorder 3 give
            // unitHeight 50 and textTop 400 - 50 - 12 = 338.
            int unitHeight= (actualTopY-bottomY)/4;
            int textTop=actualTopY-unitHeight-halfBorder * 4;
            if(autoModeOn) {
                textTop=yMic+actualTopY-bottomY-unitHeight-halfBorder * 4;
            }
            drawNumberBadge(canvas,unit,x, textTop,size,unitHeight,true);
        }

        if(autoModeOn) {
            RectF rectF = new RectF(autoRect);
            // Trimming 4 plus 2 half borders from the bottom matches the upward icon shift used in
            // auto mode, so the outline hugs the raised icon.
            rectF.bottom=rectF.bottom-halfBorder*4;
            rectF.bottom=rectF.bottom-(halfBorder) * 2;
            float r = autoRect.width()/10; // rounding factor
            paint.setColor((autoCaptureMode == AutoModeType.Enabled)&&!autoSubmitOn?lineColor:Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectF, r, r, paint);

            if((isAnimatingIn)&&(autoCaptureMode == AutoModeType.Enabled)) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(rectF.left, rectF.top - CameraPreview.getARMargin(), rectF.right, rectF.top - CameraPreview.getARMargin() + strokeWidth, paint);
            }

                if (autoCaptureMode == AutoModeType.Movable) {
                    paint.setColor(movableColor);
                    // The circle radius is 1.5 times the button width, so the ring reaches well
                    // beyond the button.
                    canvas.drawCircle((autoRect.left + autoRect.right) / 2, (autoRect.top + autoRect.bottom) / 2, 1.5f * autoRect.width(), paint);
                } else if (autoCaptureMode == AutoModeType.Enabled&&arButtons.getButton()==ARButtonType.Capture) {
                    paint.setColor(lineColor);
                    canvas.drawCircle((autoRect.left + autoRect.right) / 2, (autoRect.top + autoRect.bottom) / 2, 1.5f * autoRect.width(), paint);
                }
        }

            if(MainActivity.wireConnected||isAutoEnabled()||showCaptureLine||autoSubmitOn) {
                Rect lineRect = new Rect();
                lineRect.left = x;
                lineRect.right = x + size;
                lineRect.top = (autoModeOn? (yMic +actualTopY-bottomY)+bottomGap:actualTopY) - strokeWidth;
                lineRect.bottom = lineRect.top + strokeWidth;
                paint.setColor(autoSubmitOn?Color.WHITE:lineColor);
                canvas.drawRect(lineRect, paint);

            }

            return autoRect.right;
        }
    public boolean isSecondAutoEnabled() {
        return submitAutoMode == AutoModeType.Enabled;
    }
    public boolean isThirdAutoEnabled() {
        return micAutoMode == AutoModeType.Enabled;
    }
    public boolean isAutoEnabled() {
        return autoCaptureMode == AutoModeType.Enabled;
    }
    private int drawMicButton(Canvas canvas, int x, int y, int bottomY, int actualTopY, int size){
        if(micIcon==null)
            micIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_24dp);

        if(bluetoothLargeIcon==null)
            bluetoothLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_3x_18dp);

        if(iconPressed==null)
            iconPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_3x_18dp);

        if(micWireIconAlt==null)
            micWireIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_13x_18dp);

        int iconW = micIcon.getWidth();
        int iconH = micIcon.getHeight();

        int yMic=0;
        if(autoModeOn) {
            // As with the camera button, auto mode takes the position from micRect and ignores the
            // passed coordinates.
            x = micRect.left;
            y = micRect.top;
            yMic=micRect.top-bottomGap;
        }

        micRect.top=y;
        micRect.left=x;
        micRect.right=micRect.left +size;
        micRect.bottom=micRect.top +size;

        int halfBorder=dpToPx(1);
        // Any exception while drawing ends the mic drawing silently at that point, and micRect is
        // still returned with the position set above.
        try {

            if(autoModeOn) {
                RectF rectF = new RectF(micRect);
                float r = micRect.width() / 10; // rounding factor

                if (CameraPreview.mMicGreenValue>greenThreshold && rectF.top>barHeight && rectF.top<viewHeight-barHeight) {
                    paint.setColor(colorNormal);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(rectF, r, r, paint);
                }
            }

            iconMatrix.reset();
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=halfBorder * 2+offset;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);

            paint.setColor(Color.WHITE);
            canvas.drawBitmap(micIcon, iconMatrix, paint);

            iconMatrix.reset();
            iconMatrix.postTranslate(x, y);

            if(autoMicOn) {
                int unitHeight= (actualTopY-bottomY)/4;

                Rect lineRect = new Rect();
                lineRect.left = x;
                lineRect.right = x + size;
                int curTopY = autoModeOn? (yMic +actualTopY-bottomY):actualTopY;
                lineRect.top = curTopY - unitHeight-halfBorder * 4;

                lineRect.bottom = lineRect.top + unitHeight;
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(lineRect, paint);

                    iconMatrix.reset();

                    int voiceW = iconVoiceMail.getWidth();
                    int voiceH = iconVoiceMail.getHeight();
                    int voiceX = x + (size - voiceW) / 2;
                    int voiceY = curTopY - halfBorder * 4 - voiceH;

                    iconMatrix.postTranslate(voiceX, voiceY);

                    paint.setColor(Color.WHITE);
                    canvas.drawBitmap(iconVoiceMail, iconMatrix, paint);
            }

            if(autoModeOn){

                RectF rectF = new RectF(micRect);
                rectF.bottom=rectF.bottom-halfBorder*4;
                rectF.bottom=rectF.bottom-(halfBorder) * 2;
                float r = micRect.width()/10; // rounding factor

                paint.setColor((micAutoMode == AutoModeType.Enabled)&&!isMicRecording()?lineColor:Color.WHITE);
                paint.setStrokeWidth(strokeWidth);

                paint.setStyle(Paint.Style.STROKE);

                canvas.drawRoundRect(rectF, r, r, paint);

                if((isSnapping)&&(micAutoMode == AutoModeType.Enabled)) {
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(rectF.left, rectF.top - CameraPreview.getARMargin(), rectF.right, rectF.top - CameraPreview.getARMargin() + strokeWidth, paint);
                }

                if(micAutoMode==AutoModeType.Movable){
                    paint.setColor(movableColor);
                    canvas.drawCircle((micRect.left+micRect.right)/2, (micRect.top+micRect.bottom)/2, ((float)1.5)*micRect.width(), paint);
                }else if(micAutoMode==AutoModeType.Enabled&&arButtons.getButton()==ARButtonType.Mic){
                    paint.setColor(lineColor);
                    canvas.drawCircle((micRect.left+micRect.right)/2, (micRect.top+micRect.bottom)/2, ((float)1.5)*micRect.width(), paint);
                }
            }

            if(MainActivity.wireConnected||isThirdAutoEnabled()||isMicRecording()) {
                Rect lineRect = new Rect();
                lineRect.left = x;
                lineRect.right = x + size;
                lineRect.top = autoModeOn? (yMic +actualTopY-bottomY)+bottomGap:actualTopY - strokeWidth;
                lineRect.bottom = lineRect.top + strokeWidth;
                paint.setColor(isMicRecording()?Color.WHITE:lineColor);
                canvas.drawRect(lineRect, paint);

            }

            iconMatrix.reset();
            iconMatrix.postTranslate(x, y);
            if(MainActivity.bluetoothConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(x, y);
                canvas.drawBitmap(bluetoothLargeIcon, iconMatrix, paint);
            }else if(MainActivity.wireConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(x, y);
                canvas.drawBitmap(isCameraReady()?micWireIconAlt:iconPressed, iconMatrix, paint);
            }
        }catch (Exception e){}
        return micRect.right;
    }
    private void drawCenteredLabel(Canvas canvas, String text
                                   , int xStart, int yStart
                                   , int actualRight, int actualBottom
                                   , int width, int height) {
        float oldStroke = paint.getStrokeWidth();

        try {

        paint.setStrokeWidth(1);

        Rect rect = new Rect();

        rect.left = xStart;
        rect.right = xStart+width;
        rect.top = yStart;
        rect.bottom = yStart + height;
        paint.setColor(helpShown?selectedColor:colorNormal);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

            Rect bound = new Rect();
            paint.setTextSize(sizeScale);
            paint.setTextScaleX(1);
            paint.getTextBounds(text, 0, text.length(), bound);
            // Calculate new text size for given height
            float finalSizeY = height*0.7f / bound.height() * sizeScale;

            paint.setTextSize(finalSizeY);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextScaleX(1);
            paint.getTextBounds(text, 0, text.length(), bound);

        int newYStart = yStart;
        // Adjust to fit inside container
        if (yStart + bound.height() > actualBottom) {
            newYStart = actualBottom - bound.height();
        }

        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down to center the glyphs vertically.
        yStart=(int) (newYStart+height / 2 - ((paint.descent() + paint.ascent()) / 2));

            int newXStart=xStart;

            // The text is drawn center-aligned, so half its width is what must fit left of
            // actualRight.
            if(bound.width()/2+xStart>actualRight){
                newXStart=actualRight-bound.width()/2;
            }

        canvas.drawText(text, newXStart, yStart-dpToPx(1), paint);
        }catch (Exception e){}
        finally {
            // The stroke width is restored in finally, so callers keep their stroke even when
            // drawing throws.
            paint.setStrokeWidth(oldStroke);
        }
    }
    private void drawVerticalLabel(Canvas canvas, String text,
                                   int xStart, int yStart,
                                   int width, int actualBottom,
                                   int height) {

        float oldStroke = paint.getStrokeWidth();

        try {

        paint.setStrokeWidth(1);

        Rect rect = new Rect();

        rect.left = xStart;
        rect.right = xStart + width;
        rect.top = yStart;
        rect.bottom = yStart + height;
        paint.setColor(selectedColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        Rect bound = new Rect();
        paint.setTextSize(sizeScale);
        paint.setTextScaleX(1);
        paint.getTextBounds(text, 0, text.length(), bound);

        // Vertical labels fill 60% of the height instead of 70%.
        float finalSizeX = height * 0.6f / bound.height() * sizeScale;

        paint.setTextSize(finalSizeX);


        paint.setColor(Color.BLACK); // Text color
        paint.setTextAlign(Paint.Align.CENTER);

            int unitHeight=(height)/2;

            float textHeight=paint.descent() + paint.ascent();

            int newXStart= (width)/2+(unitHeight);

        int newYStart= (width)/2-(unitHeight)-dpToPx(1);

            // The translate and the rotation by -90 degrees are undone by restoreToCount, so later
            // drawing on this canvas is not rotated.
            int saveCount = canvas.save(); // Save the current state

            canvas.translate(xStart + newXStart, yStart + newYStart);

            canvas.rotate(-90);

        // Draw the text at the origin (0,0) of the new coordinate system

        canvas.drawText(text, 0, 0, paint);

        canvas.restoreToCount(saveCount); // Restore canvas to its initial state
        }catch (Exception e) {

    } finally {
            paint.setStrokeWidth(oldStroke);
        }
    }
    private void drawLabelBox(Canvas canvas, String text,
                              int xStart, int yStart,
                              int width, int height, boolean isFillNeeded) {

        float oldStroke = paint.getStrokeWidth();

        try {
            paint.setStrokeWidth(1);

            Rect rect = new Rect();

            rect.left = xStart;
            rect.right = xStart + width;
            rect.top = yStart;
            rect.bottom = yStart + height;

            if (isFillNeeded) {
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(rect, paint);
            }
            Rect bound = new Rect();
            paint.setTextSize(sizeScale);
            paint.setTextScaleX(1);
            paint.getTextBounds(text, 0, text.length(), bound);

            float finalSizeY = height * 0.7f / bound.height() * sizeScale;

            paint.setTextSize(finalSizeY);

            paint.setColor(Color.WHITE); // Text color
            paint.setTextAlign(Paint.Align.CENTER);
            // This is the same baseline centering as in drawCenteredLabel, with the text centered
            // horizontally at the middle of the box.
            yStart = (int) (yStart + height / 2 - ((paint.descent() + paint.ascent()) / 2));



            canvas.drawText(text, xStart + width / 2, yStart, paint);
        } catch (Exception e) {

        } finally {
            paint.setStrokeWidth(oldStroke);
        }
    }
    /**
     * Draws the pending count as a label box, and any failure leaves the badge undrawn.
     */
    private void drawNumberBadge(Canvas canvas, int unit, int xStart, int yStart, int width, int height, boolean isFillNeeded) {
        try {
            drawLabelBox(canvas, String.valueOf(unit), xStart, yStart, width, height, isFillNeeded);
        } catch (Exception e) {
// ignore
        }
    }
    private static boolean isAnimatingOut = false;
    private Rect firstPageRect = new Rect();
    private Rect cornerButtonRect = new Rect();
    private Bitmap cornerIcon;
    private Bitmap closeBitmap;
    private Bitmap bluetoothIcon3;
    private Bitmap tileBitmap50;
    private Bitmap tileBitmap51;
    /**
     * Draws the sync button as a size-by-size square. In auto mode it keeps its dragged position
     * instead of the passed-in one. Returns the right edge.
     */
    private int drawSyncButton(Canvas canvas, int leftSide, int topSide, int barTop, int barBottom, int size) {
        if (backupIcon == null)
            backupIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_backup_white_24dp);
        if (bmCross == null)
            bmCross = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_orange_18dp);
        if (bmDocument == null)
            bmDocument = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_white_18dp);
        if (bmCard == null)
            bmCard = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_white_24dp);
        if (bluetoothIcon3 == null)
            bluetoothIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_2x_18dp);
        if (tileBitmap50 == null)
            tileBitmap50 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_2x_18dp);
        if (tileBitmap51 == null)
            tileBitmap51 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_12x_18dp);

        int iconWidth = backupIcon.getWidth();
        int iconHeight = backupIcon.getHeight();
        int dragOffset;
        // dragOffset is how far the dragged button sits below anchorOffset. The badge and
        // underline below use it so they follow the button.
        if (autoModeOn) {
            // Keep the button at its current (dragged) position
            leftSide = submitRect.left;
            topSide = submitRect.top;
            dragOffset = submitRect.top - anchorOffset;
        } else {
            dragOffset = 0;
        }
        // The hit rect is set before the try block. An exception while drawing leaves the button's
        // touch area in place.
        submitRect.top = topSide;
        submitRect.left = leftSide;
        submitRect.right = submitRect.left + size;
        submitRect.bottom = submitRect.top + size;
        int inset = dpToPx(1);

        try {
            if (autoModeOn) {
                RectF outline = new RectF(submitRect);
                // The integer division happens before the float conversion. A width of 96 gives a
                // radius of 9, not 9.6.
                float radius = submitRect.width() / 10;
                // Fill only while the outline lies strictly between the top and bottom bars, each
                // barHeight tall.
                if (CameraPreview.mSubmitGreenValue > greenThreshold && outline.top > barHeight && outline.top < viewHeight - barHeight) {
                    paint.setColor(colorNormal);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(outline, radius, radius, paint);
                }
            }

            iconMatrix.reset();
            // Icons sit 4dp above centre, or 6dp in auto mode. drawHelpButton uses the same lift,
            // so adjacent icons line up.
            int iconLift = 4 * inset;
            int imageLift = autoModeOn ? 2 * inset + iconLift : iconLift;
            // Centring example: with size 48 and a 24px icon, the icon starts 12px in from
            // leftSide.
            iconMatrix.postTranslate((size - iconWidth) / 2 + leftSide, (size - iconHeight) / 2 + topSide - imageLift);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(guidesVisible ? backupIcon : bmCard, iconMatrix, paint);

            iconMatrix.reset();
            // The second icon is pinned to the top-right corner of the button. The connection icon
            // below is pinned to the top-left corner.
            iconMatrix.postTranslate(size - bmCross.getWidth() + leftSide, topSide);
            canvas.drawBitmap(!smartphoneEnabled && !sdCardEnabled ? bmDocument : bmCross, iconMatrix, paint);
            iconMatrix.reset();
            iconMatrix.postTranslate(leftSide, topSide);
            // Bluetooth takes precedence over the wired indicator when both flags are set.
            if (MainActivity.bluetoothConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(leftSide, topSide);
                canvas.drawBitmap(bluetoothIcon3, iconMatrix, paint);
            } else if (MainActivity.wireConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(leftSide, topSide);
                canvas.drawBitmap(isCameraReady() ? tileBitmap51 : tileBitmap50, iconMatrix, paint);
            }
            if (pendingSubmitCount > 0) {
                // The badge is a quarter of the bar height. With a 96px bar it is 24px tall, and
                // its bottom sits 4dp above barBottom.
                int badgeHeight = (barBottom - barTop) / 4;
                int badgeTop = (autoModeOn ? dragOffset + barBottom - barTop : barBottom) - badgeHeight - iconLift;
                drawNumberBadge(canvas, pendingSubmitCount, leftSide, badgeTop, size, badgeHeight, true);
            }
            if (autoModeOn) {
                // Rounded outline around the button, raised above the bottom edge
                RectF outline = new RectF(submitRect);
                // The outline's bottom is raised 6dp so it stays clear of the underline strip
                // drawn at the bar bottom.
                outline.bottom -= 4 * inset;
                outline.bottom -= 2 * inset;
                float radius = submitRect.width() / 10;
                boolean hasSubmitError = submitAutoMode == AutoModeType.Enabled && !flashActive;
                paint.setColor(hasSubmitError ? lineColor : Color.WHITE);
                paint.setStrokeWidth(strokeWidth);
                // The paint stays STROKE for the circles below, so they draw as rings of
                // strokeWidth with a radius of 1.5 times the button width.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(outline, radius, radius, paint);
                if (isAnimatingOut && submitAutoMode == AutoModeType.Enabled) {
                    paint.setColor(Color.WHITE);
                    // A strip strokeWidth tall, placed CameraPreview.getARMargin() above the
                    // outline top.
                    canvas.drawRect(outline.left, outline.top - CameraPreview.getARMargin(), outline.right, strokeWidth + (outline.top - CameraPreview.getARMargin()), paint);
                }
                if (submitAutoMode == AutoModeType.Movable) {
                    paint.setColor(movableColor);
                    float centreX = (submitRect.left + submitRect.right)/2;
                    float centreY = (submitRect.top + submitRect.bottom)/2;
                    canvas.drawCircle(centreX, centreY, 1.5f * submitRect.width(), paint);
                }
                else if (submitAutoMode == AutoModeType.Enabled && arButtons.getButton() == ARButtonType.Submit) {
                    paint.setColor(lineColor);
                    float centreX = (submitRect.left + submitRect.right)/2;
                    float centreY = (submitRect.top + submitRect.bottom)/2;
                    canvas.drawCircle(centreX, centreY, 1.5f * submitRect.width(), paint);
                }
            }
            boolean showEntry = MainActivity.wireConnected || isSecondAutoEnabled() || flashActive;

            if (showEntry) {
                Rect tempRect = new Rect();
                tempRect.left = leftSide;
                tempRect.right = leftSide + size;
                // In auto mode the strip follows the dragged button. Otherwise it sits on
                // barBottom.
                int lineBottom = autoModeOn ? anchorOffset + (dragOffset + barBottom - barTop) : barBottom;
                // The strip is strokeWidth tall and its bottom edge is at lineBottom.
                tempRect.top = lineBottom - strokeWidth;
                tempRect.bottom = tempRect.top + strokeWidth;
                paint.setColor(flashActive ? Color.WHITE : lineColor);
                canvas.drawRect(tempRect, paint);
            }
        } catch (Exception ignore) {
        }
        return submitRect.right;
    }
    /**
     * Draws the help icon with the same lift as the sync icon. Returns the right edge.
     */
    private int drawHelpButton(Canvas canvas, int leftSide, int topSide, int barTop, int barBottom, int size) {
        if (helpIcon == null)
            helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_white_24dp);
        int iconWidth = helpIcon.getWidth();
        int iconHeight = helpIcon.getHeight();
        int inset = dpToPx(1);
        iconMatrix.reset();
        int val = 4 * inset;
        if (autoModeOn)
            val += (2 * inset);
        iconMatrix.postTranslate((size - iconWidth) / 2 + leftSide, (size - iconHeight) / 2 + topSide - val);
        canvas.drawBitmap(helpIcon, iconMatrix, paint);
        helpRect.top = topSide;
        helpRect.left = leftSide;
        helpRect.right = helpRect.left + size;
        helpRect.bottom = helpRect.top + size;
        // Underline the button while help is shown
        if (helpShown) {
            Rect tempRect = new Rect();
            tempRect.left = leftSide;
            tempRect.right = leftSide + size;
            // A 1dp line that ends 2px above barBottom.
            tempRect.top = barBottom - inset - 2;
            tempRect.bottom = tempRect.top + inset;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(tempRect, paint);
        }
        return helpRect.right;
    }
    /**
     * The warning icon is drawn only when bit 1 of buttonFlags is set. The hit rect is laid out
     * either way, so the slot keeps its width in the toolbar.
     */
    private int drawWarningIcon(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (saveIcon == null)
            saveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_white_24dp);
        int triangleWidth = saveIcon.getWidth();
        int triangleHeight = saveIcon.getHeight();

        if ((buttonFlags & 1) > 0) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - triangleWidth) / 2 + leftSide, (toolbarHeight - triangleHeight) / 2 + topSide);
            canvas.drawBitmap(saveIcon, iconMatrix, paint);
        }
        flagRect.top = topSide;
        flagRect.left = leftSide;
        flagRect.right = flagRect.left + toolbarHeight;
        flagRect.bottom = flagRect.top + toolbarHeight;
        return flagRect.right;
    }
    private int drawStorageIcon(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (alertIcon == null)
            alertIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_white_24dp);
        if (closeIcon == null)
            closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_memory_white_24dp);
        if (giftIcon == null)
            giftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_card_giftcard_white_24dp);
        int iconWidth = alertIcon.getWidth();
        int iconHeight = alertIcon.getHeight();
        // Order matters: bit 0x2000 wins over bit 2, and bit 2 wins over bit 0x1000. At most one
        // icon is drawn.
        if ((buttonFlags & 0x2000) > 0) {
            iconMatrix.reset();
            // All three icons are centred using alertIcon's size.
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(closeIcon, iconMatrix, paint);
        } else if ((buttonFlags & 2) > 0) {
            Matrix matrix = new Matrix();
            matrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(alertIcon, matrix, paint);
        } else if ((buttonFlags & 0x1000) > 0 && !MainActivity.proUnlocked && !MainActivity.premiumUnlocked && !MainActivity.adsRemoved && !MainActivity.subscribed && !MainActivity.lifetimeLicense) {
            Matrix matrix = new Matrix();
            matrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(giftIcon, matrix, paint);
        }
        // The hit rect is set even when no icon is drawn.
        flagRectAlt.top = topSide;
        flagRectAlt.left = leftSide;
        flagRectAlt.right = flagRectAlt.left + toolbarHeight;
        flagRectAlt.bottom = flagRectAlt.top + toolbarHeight;
        return flagRectAlt.right;
    }
    private int drawBackButton(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (backArrowIcon == null)
            backArrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp);
        int iconWidth = backArrowIcon.getWidth();
        int iconHeight = backArrowIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
        // The back arrow is hidden while any of the edit modes is on, but its hit rect is still
        // laid out.
        if(!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled)
            canvas.drawBitmap(backArrowIcon, iconMatrix, paint);
        acceptRect.top = topSide;
        acceptRect.left = leftSide;
        acceptRect.right = acceptRect.left + toolbarHeight;
        acceptRect.bottom = acceptRect.top + toolbarHeight;
        return acceptRect.right;
    }
    private int drawDeleteButton(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (deleteIcon == null)
            deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_forever_white_24dp);
        int iconWidth = deleteIcon.getWidth();
        int iconHeight = deleteIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
        // The delete icon follows the same hiding rule as the back arrow. The hit rect is always
        // laid out.
        if(!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled)
            canvas.drawBitmap(deleteIcon, iconMatrix, paint);
        deleteRect.top = topSide;
        deleteRect.left = leftSide;
        deleteRect.right = deleteRect.left + toolbarHeight;
        deleteRect.bottom = deleteRect.top + toolbarHeight;
        return deleteRect.right;
    }
    private int drawDownloadButton(Canvas canvas, int leftSide, int topSide, int barTop, int barBottom, int toolbarHeight) {
        if (cloudDownloadIcon == null)
            cloudDownloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_white_24dp);
        int iconWidth = cloudDownloadIcon.getWidth();
        int iconHeight = cloudDownloadIcon.getHeight();
        // The hit rect is set before drawing, so it exists even when bit 0x80 is clear or the
        // label throws.
        captureLabelRect.top = topSide;
        captureLabelRect.left = leftSide;
        captureLabelRect.right = captureLabelRect.left + toolbarHeight;
        captureLabelRect.bottom = captureLabelRect.top + toolbarHeight;

        if ((buttonFlags & 0x80) > 0) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(cloudDownloadIcon, iconMatrix, paint);
            try {
                if (!downloadLabel.isEmpty()) {
                    int inset = dpToPx(1);
                    int labelHeight = (barBottom - barTop) / 4;
                    // The label is a quarter of the bar height, with its bottom 1dp above
                    // barBottom.
                    drawLabelBox(canvas, downloadLabel, leftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
                }
            } catch (Exception ignore) {
            }
        }
        return captureLabelRect.right;
    }
    /**
     * Lays out leftward from rightSide and returns the left edge. cornerIcon is not decoded here,
     * so it must already be loaded whenever isExtraButtonVisible() returns true.
     */
    private int drawCornerButton(Canvas canvas, int rightSide, int topSide) {
        int buttonWidth = getToolbarHeight();
        int buttonHeight = getToolbarHeight();
        iconMatrix.reset();
        int leftSide = rightSide - buttonWidth;
        cornerButtonRect.top = topSide;
        cornerButtonRect.left = leftSide;
        cornerButtonRect.right = cornerButtonRect.left + buttonWidth;
        cornerButtonRect.bottom = cornerButtonRect.top + buttonHeight;
        if (isExtraButtonVisible()) {
            int iconWidth = cornerIcon.getWidth();
            int iconHeight = cornerIcon.getHeight();
            // The integer division happens before the float conversion, so odd differences round
            // down.
            float offsetX = (buttonWidth - iconWidth) / 2;
            float offsetY = (buttonHeight - iconHeight) / 2;
            iconMatrix.postTranslate(offsetX + leftSide, offsetY + topSide);
            canvas.drawBitmap(cornerIcon, iconMatrix, paint);
            iconMatrix.reset();
            iconMatrix.postTranslate(leftSide, topSide);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cornerButtonRect, paint);
        }
        return cornerButtonRect.left;
    }
    /**
     * Only lays out photoRect; nothing is drawn. The rect is the icon's own size, not toolbar
     * size, and its right edge is at leftSide. Returns the left edge.
     */
    private int drawPhotoButton(Canvas canvas, int leftSide, int topSide, int buttonHeight, int MARGIN) {
        if (bmBorderBottomRight == null)
            bmBorderBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
        int iconWidth = bmBorderBottomRight.getWidth();
        int iconHeight = bmBorderBottomRight.getHeight();
        photoRect.top = topSide;
        photoRect.left = leftSide - iconWidth;
        photoRect.right = photoRect.left + iconWidth;
        photoRect.bottom = photoRect.top + iconHeight;
        return photoRect.left;
    }
    /**
     * firstAnchor is the right edge of this button. The method returns its left edge for the next
     * button to the left.
     */
    private int drawPageInfoButton(Canvas canvas, int firstAnchor, int topSide, int barTop, int barBottom, int toolbarHeight) {
        if (pdfIcon == null)
            pdfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_24dp);
        if (bmEdgeTop == null)                                // Crop
            bmEdgeTop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_rotate_white_24dp);
        if (bmBorderTopRight == null)                          // Restore
            bmBorderTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_restore_page_white_24dp);
        if (bmBorderBottomLeft == null)
            bmBorderBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ic_update_white_24dp);

        // Only one state icon is drawn. The priority is page type, then a batch of more than 5
        // pages, then restore, then pending. All of them are centred using pdfIcon's size.
        boolean showPageTypeIcon = (errorStatusFlags & 0x1000) > 0;
        boolean showRestoreIcon = (infoStatusFlags & 0x1000) > 0;
        boolean showPendingIcon = (hintStatusFlags & 0x1000) > 0;
        int iconWidth = pdfIcon.getWidth();
        int iconHeight = pdfIcon.getHeight();
        int firstCornerLeftSide = firstAnchor - toolbarHeight;
        pdfRect.top = topSide;
        pdfRect.left = firstCornerLeftSide;
        pdfRect.right = pdfRect.left + toolbarHeight;
        pdfRect.bottom = pdfRect.top + toolbarHeight;
        if (showPageTypeIcon) {
            iconMatrix.reset();
            int iconOffsetX = (toolbarHeight - iconWidth) / 2;
            iconMatrix.postTranslate(firstCornerLeftSide + iconOffsetX, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(pdfIcon, iconMatrix, paint);
            if ((errorStatusFlags & 0x4000) > 0 && badgeIcon != null) {
                // Example: with toolbarHeight 48 and a 24px icon, iconOffsetX is 12. A 16px badge
                // then gets a left of 4 and a top of -4, which is clamped to 0.
                int badgeLeftSide = iconOffsetX - badgeIcon.getWidth() / 2;
                int badgeTopSide = iconOffsetX - badgeIcon.getHeight();
                // The clamp keeps the badge from rising above the top of the button.
                if (badgeTopSide < 0)
                    badgeTopSide = 0;
                iconMatrix.reset();
                iconMatrix.postTranslate(badgeLeftSide + firstCornerLeftSide, badgeTopSide + topSide);
                canvas.drawBitmap(badgeIcon, iconMatrix, paint);
                iconMatrix.reset();
                iconMatrix.postTranslate(firstCornerLeftSide, topSide);
            }
            if (!errorStatusText.isEmpty()) {
                int inset = dpToPx(1);
                int labelHeight = (barBottom - barTop) / 4;
                drawLabelBox(canvas, errorStatusText, firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
            }
        } else if (MainActivity.batchPageCount > 5) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + firstCornerLeftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(bmEdgeTop, iconMatrix, paint);
            int inset = dpToPx(1);
            int labelHeight = (barBottom - barTop) / 4;
            // This shows "1/N" for a batch of N pages.
            drawLabelBox(canvas, String.format("1/%d", MainActivity.batchPageCount), firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
        } else if (showRestoreIcon) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + firstCornerLeftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(bmBorderTopRight, iconMatrix, paint);
            if (!restoreLabel.isEmpty()) {
                int inset = dpToPx(1);
                int labelHeight = (barBottom - barTop) / 4;
                drawLabelBox(canvas, restoreLabel, firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
            }
        } else if (showPendingIcon) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + firstCornerLeftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(bmBorderBottomLeft, iconMatrix, paint);
            if (!hintStatusText.isEmpty()) {
                int inset = dpToPx(1);
                int labelHeight = (barBottom - barTop) / 4;
                drawLabelBox(canvas, hintStatusText, firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
            }
        }
        return pdfRect.left;
    }
    /**
     * Lays out leftward from rightSide and returns the left edge. Bit 1 of MainActivity.soundFlags
     * selects the volume-up icon over the muted one.
     */
    private int drawVolumeButton(Canvas canvas, int rightSide, int topSide, int toolbarHeight) {
        if (bmBackdrop == null)
            bmBackdrop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_off_white_24dp);
        if (bmLogo == null)
            bmLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_24dp);
        boolean isOn = (MainActivity.soundFlags & 1) > 0;
        int iconWidth = bmLogo.getWidth();
        int iconHeight = bmLogo.getHeight();
        iconMatrix.reset();
        int leftSide = rightSide - toolbarHeight;
        iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
        canvas.drawBitmap(isOn ? bmLogo : bmBackdrop, iconMatrix, paint);
        speakerRect.top = topSide;
        speakerRect.left = leftSide;
        speakerRect.right = speakerRect.left + toolbarHeight;
        speakerRect.bottom = speakerRect.top + toolbarHeight;
        // The shared paint is left in STROKE style for whatever is drawn next.
        paint.setStyle(Paint.Style.STROKE);
        return speakerRect.left;
    }
    private int drawChevronLeft(Canvas canvas, int leftSide, int topSide, boolean visible, int toolbarHeight) {
        if (chevronLeftIcon == null)
            chevronLeftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chevron_left_white_24dp);
        int iconWidth = chevronLeftIcon.getWidth();
        int iconHeight = chevronLeftIcon.getHeight();
        if(visible) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            // The chevron needs visible to be true and every edit mode to be off. The hit rect is
            // laid out regardless.
            if (!cropMode && !textMode && !flipMode && !autoDirty && !autoEnabled) {
                canvas.drawBitmap(chevronLeftIcon, iconMatrix, paint);
            }
        }
        chevronRect.top = topSide;
        chevronRect.left = leftSide;
        chevronRect.right = chevronRect.left + toolbarHeight;
        chevronRect.bottom = chevronRect.top + toolbarHeight;
        return chevronRect.right;
    }
    private int drawFirstPageButton(Canvas canvas, int left, int top, boolean visible, int toolbarHeight) {
        if (firstPageIcon == null)
            firstPageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_first_page_white_24dp);
        if (closeBitmap == null)
            closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_24dp);
        int iconWidth = firstPageIcon.getWidth();
        int iconHeight = firstPageIcon.getHeight();
        if(visible) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + left, (toolbarHeight - iconHeight) / 2 + top);
            // A close icon replaces the first-page icon while an edit mode is active
            canvas.drawBitmap(!cropMode && !textMode && !flipMode && !autoDirty && !autoEnabled ? firstPageIcon : closeBitmap, iconMatrix, paint);
        }
        // The hit rect is set even when visible is false, so the slot keeps its place in the
        // toolbar.
        firstPageRect.top = top;
        firstPageRect.left = left;
        firstPageRect.right = firstPageRect.left + toolbarHeight;
        firstPageRect.bottom = firstPageRect.top + toolbarHeight;
        return firstPageRect.right;
    }
    public static final int MAX_ZOOM_LEVEL = 5;
    /**
     * Public, static and not final, and 0.0 until initSizes assigns it. Float division by it before
     * then yields Infinity or NaN instead of throwing.
     */
    // ── Scale and layout dimensions ───────────────────────────────────────
    public static float sizeScale = 0.0f;
    private Rect contentRect = new Rect();
    private int retryCount;
    private Bitmap thumbnail;
    private Bitmap flashOffIcon;
    private Bitmap arBitmap;
    private Bitmap borderIcon;
    private Bitmap fadeIcon;
    private Bitmap glowIcon;
    private Bitmap arrowUpIcon;
    private Bitmap arrowDownIcon;
    private Bitmap colorBitmap2;
    private Bitmap lastPageBitmap;
    private Bitmap addImageBitmap;
    /**
     * Each draw*Button method follows the same contract. It decodes its icon once on first use and
     * centers the icon in a size-by-size cell with integer math; for example, size 72 and w 48
     * give a 12 px inset. It always stores the cell in its hit rectangle, even when nothing is
     * drawn. It returns the cell's right edge so the caller can place the next button there.
     */
    private int drawLastPageButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (lastPageBitmap == null) {
            lastPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_last_page_white_24dp);
        }
        if (checkBitmap == null) {
            checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white_24dp);
        }
        int w = lastPageBitmap.getWidth();
        int h = lastPageBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // While any edit-type mode is on, the check icon replaces the last-page icon. The
            // edit, crop, chevron and repeat buttons hide under the same five flags.
            Bitmap icon = (autoDirty || cropMode || textMode || flipMode || autoEnabled) ? checkBitmap : lastPageBitmap;
            canvas.drawBitmap(icon, iconMatrix, paint);
        }
        cropRect.top = y;
        cropRect.left = x;
        cropRect.right = cropRect.left + size;
        cropRect.bottom = cropRect.top + size;
        return cropRect.right;
    }
    private int drawAddImageButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (addImageBitmap == null) {
            addImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_image_24dp);
        }
        int w = addImageBitmap.getWidth();
        int h = addImageBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // The paint is set to fill and white before the bitmap so a color left by an earlier
            // button does not carry over.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(addImageBitmap, iconMatrix, paint);
        }
        addImageBounds.top = y;
        addImageBounds.left = x;
        addImageBounds.right = addImageBounds.left + size;
        addImageBounds.bottom = addImageBounds.top + size;
        return addImageBounds.right;
    }
    private int drawPenWidthButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (borderIcon == null) {
            borderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_pen_width_white_24dp);
        }
        int w = borderIcon.getWidth();
        int h = borderIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            int iconX = x + (size - w) / 2;
            int iconY = y + (size - h) / 2;
            iconMatrix.postTranslate(iconX, iconY);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(lineColor);
            int offset = 0;
            // The colored dot shifts up by w/5 for THIN, down for THICK, and stays centered for
            // any other width. For example, w 48 and h 48 give offset 9, a dot centered at (iconX
            // + 8, iconY + 15) for THIN, and radius 5.
            switch (MainActivity.penWidthType) {
                case THIN:
                    offset = w / 5;
                    break;
                case THICK:
                    offset = -(w / 5);
                    break;
            }
            // The dot is drawn before the icon so the white icon paints over it.
            canvas.drawCircle(iconX + w / 6, iconY + h / 2 - offset, w / 9, paint);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(borderIcon, iconMatrix, paint);
        }
        midTopRect.top = y;
        midTopRect.left = x;
        midTopRect.right = midTopRect.left + size;
        midTopRect.bottom = midTopRect.top + size;
        return midTopRect.right;
    }
    private int drawColorPickerButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (colorBitmap2 == null) {
            colorBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_24dp);
        }
        int w = colorBitmap2.getWidth();
        int h = colorBitmap2.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // The icon is drawn first and the pen-color dot goes on top at the button center, with
            // radius w/10.
            canvas.drawBitmap(colorBitmap2, iconMatrix, paint);
            paint.setStyle(Paint.Style.FILL);
            // This leaves paint set to the pen color and FILL style. Later draw calls that do not
            // set a color inherit it.
            paint.setColor(MainActivity.penColor);
            canvas.drawCircle(x + size / 2, y + size / 2, w / 10, paint);
        }
        colorBounds.top = y;
        colorBounds.left = x;
        colorBounds.right = colorBounds.left + size;
        colorBounds.bottom = colorBounds.top + size;
        return colorBounds.right;
    }
    private int drawTitleButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (fadeIcon == null) {
            fadeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_24dp);
        }
        int w = fadeIcon.getWidth();
        int h = fadeIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            canvas.drawBitmap(fadeIcon, iconMatrix, paint);
        }
        cornerTopRightRect.top = y;
        cornerTopRightRect.left = x;
        cornerTopRightRect.right = cornerTopRightRect.left + size;
        cornerTopRightRect.bottom = cornerTopRightRect.top + size;
        return cornerTopRightRect.right;
    }
    private int drawTextButton(Canvas canvas, int x, int y, TextSizeOrRotate mode, int size) {
        if (glowIcon == null) {
            glowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_text_fields_white_24dp);
        }
        if (rotateIcon == null) {
            rotateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        }
        int w = glowIcon.getWidth();
        int h = glowIcon.getHeight();
        // Only NONE skips drawing; the hit rectangle is set in every case.
        if (mode != TextSizeOrRotate.NONE) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Centering uses glowIcon's width and height for either icon, so rotateIcon is placed
            // as if it had the same size.
            Bitmap icon = (mode == TextSizeOrRotate.TEXT_SIZE) ? glowIcon : rotateIcon;
            canvas.drawBitmap(icon, iconMatrix, paint);
        }
        cornerBottomLeftRect.top = y;
        cornerBottomLeftRect.left = x;
        cornerBottomLeftRect.right = cornerBottomLeftRect.left + size;
        cornerBottomLeftRect.bottom = cornerBottomLeftRect.top + size;
        return cornerBottomLeftRect.right;
    }
    private int drawUndoButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (playIcon == null) {
            playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_undo_white_24dp);
        }
        int w = playIcon.getWidth();
        int h = playIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Undo stays blank until there is at least one stroke or a thumbnail. strokes must be
            // non-null here.
            if (strokes.size() > 0 || bmThumb != null) {
                paint.setColor(Color.WHITE);
                canvas.drawBitmap(playIcon, iconMatrix, paint);
            }
        }
        deleteStrokeRect.top = y;
        deleteStrokeRect.left = x;
        deleteStrokeRect.right = deleteStrokeRect.left + size;
        deleteStrokeRect.bottom = deleteStrokeRect.top + size;
        return deleteStrokeRect.right;
    }
    private int drawModeEditButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (editIcon == null) {
            editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mode_edit_white_24dp);
        }
        int w = editIcon.getWidth();
        int h = editIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate((size - w) / 2 + x, (size - h) / 2 + y);
            // The edit icon shows only when no edit-type mode is active; when one is, the
            // last-page button shows a check instead.
            if (!autoDirty && !cropMode && !textMode && !flipMode && !autoEnabled) {
                paint.setColor(Color.WHITE);
                new Paint();
                canvas.drawBitmap(editIcon, iconMatrix, paint);
            }
        }
        filterRect.top = y;
        filterRect.left = x;
        filterRect.right = filterRect.left + size;
        filterRect.bottom = filterRect.top + size;
        return filterRect.right;
    }
    private int drawCropButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (cropBitmap == null) {
            cropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_white_24dp);
        }
        int w = cropBitmap.getWidth();
        int h = cropBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Crop is hidden while any of the five edit-type flags is set. Its touch rectangle
            // stays in place so layout does not shift.
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                canvas.drawBitmap(cropBitmap, iconMatrix, paint);
            }
        }
        bottomEdgeRect.top = y;
        bottomEdgeRect.left = x;
        bottomEdgeRect.right = bottomEdgeRect.left + size;
        bottomEdgeRect.bottom = bottomEdgeRect.top + size;
        return bottomEdgeRect.right;
    }
    private int drawArButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (arBitmap == null) {
            arBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ar_white_24dp);
        }
        int w = arBitmap.getWidth();
        int h = arBitmap.getHeight();
        int offset = dpToPx(1);
        // The AR and headset buttons take turns on headsetMode: this one draws only when it is
        // off, drawHeadsetButton only when it is on.
        if (!MainActivity.headsetMode) {
            iconMatrix.reset();
            // The icon is raised 4 dp, or 6 dp with autoSubmitOn, so the status bar under it does
            // not overlap.
            int extra = offset * 4;
            if (autoSubmitOn) {
                extra += offset * 2;
            }
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2 - extra);
            canvas.drawBitmap(arBitmap, iconMatrix, paint);
            if (autoSubmitOn) {
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // The bar top is y + bottom minus one dp minus 2 px, and the bar is one dp tall.
                bar.top = y + bottom - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        arButtonBounds.top = y;
        arButtonBounds.left = x;
        arButtonBounds.right = arButtonBounds.left + size;
        arButtonBounds.bottom = arButtonBounds.top + size;
        return arButtonBounds.right;
    }
    private int drawTimerButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (pageIcon == null) {
            pageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timer_white_24dp);
        }
        int w = pageIcon.getWidth();
        int h = pageIcon.getHeight();
        int offset = dpToPx(1);
        if (!MainActivity.headsetMode) {
            iconMatrix.reset();
            int extra = offset * 4;
            // The icon is lifted 4 dp, or 6 dp when autoModeOn, to leave room for the bar below.
            // For example, if dpToPx(1) returns 3, extra is 12 and shift is 18.
            int shift = autoModeOn ? offset * 2 + extra : extra;
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2 - shift);
            canvas.drawBitmap(pageIcon, iconMatrix, paint);
            int timerDelay = MainActivity.timerSeconds;
            paint.setStrokeWidth(strokeWidth);
            if (timerDelay > 0) {
                // The badge band is a quarter of (bottom - left). For example, bottom 200 and left
                // 100 give a gap of 25, and the badge sits at bottom - 25 - extra.
                int gap = (bottom - left) / 4;
                drawNumberBadge(canvas, timerDelay, x, bottom - gap - extra, size, gap, true);
            }
            if (autoModeOn) {
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // This bar is strokeWidth tall and ends exactly at y + bottom.
                bar.top = y + bottom - strokeWidth;
                bar.bottom = bar.top + strokeWidth;
                // The retry badge is drawn after the timer badge at the same spot, so when both
                // counts are positive the retry count is drawn over the timer count.
                if (retryCount > 0) {
                    int gap = (bottom - left) / 4;
                    drawNumberBadge(canvas, retryCount, x, bottom - gap - extra, size, gap, true);
                }
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        cropBottomRect.top = y;
        cropBottomRect.left = x;
        cropBottomRect.right = cropBottomRect.left + size;
        cropBottomRect.bottom = cropBottomRect.top + size;
        return cropBottomRect.right;
    }
    private int drawWhiteBalanceButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (flashOffIcon == null) {
            flashOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_24dp);
        }
        int w = flashOffIcon.getWidth();
        int h = flashOffIcon.getHeight();
        // Drawn only in fullScreen and while bit 0x80 of buttonFlags is clear. The hit rectangle
        // below is still updated either way.
        if (fullScreen && (buttonFlags & 0x80) == 0) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(flashOffIcon, iconMatrix, paint);
            if (isMainActive()) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // Unlike the other underline bars, this top is taken from bottom alone, without
                // adding y.
                bar.top = bottom - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        cropLeftRect.top = y;
        cropLeftRect.left = x;
        cropLeftRect.right = cropLeftRect.left + size;
        cropLeftRect.bottom = cropLeftRect.top + size;
        return cropLeftRect.right;
    }
    private int drawHeadsetButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (headsetBitmap == null) {
            headsetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_headset_mic_white_24dp);
        }
        int w = headsetBitmap.getWidth();
        int h = headsetBitmap.getHeight();
        int offset = dpToPx(1);
        if (MainActivity.headsetMode) {
            iconMatrix.reset();
            int extra = offset * 4;
            if (autoSubmitOn) {
                extra += offset * 2;
            }
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2 - extra);
            canvas.drawBitmap(headsetBitmap, iconMatrix, paint);
            // The bar under the headset icon appears only while isCameraReady() reports true.
            if (isCameraReady()) {
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + bottom - strokeWidth;
                bar.bottom = bar.top + strokeWidth;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        // This writes arButtonBounds, the same rectangle drawArButton writes. Both update it
        // whether or not their icon was drawn, so whichever of the two runs last in a pass sets
        // the hit area.
        arButtonBounds.top = y;
        arButtonBounds.left = x;
        arButtonBounds.right = arButtonBounds.left + size;
        arButtonBounds.bottom = arButtonBounds.top + size;
        return arButtonBounds.right;
    }
    private int drawChevronButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (chevronBitmap == null) {
            chevronBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chevron_right_white_24dp);
        }
        int w = chevronBitmap.getWidth();
        int h = chevronBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // The chevron hides under the same flags as the crop and edit buttons.
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                canvas.drawBitmap(chevronBitmap, iconMatrix, paint);
            }
        }
        chevronBounds.top = y;
        chevronBounds.left = x;
        chevronBounds.right = chevronBounds.left + size;
        chevronBounds.bottom = chevronBounds.top + size;
        return chevronBounds.right;
    }
    private void drawCropGuides(Canvas canvas) {
        // The top bar covers the full width from 0 to barHeight. Its color switches to
        // selectedColor while helpShown is set.
        contentRect.left = 0;
        contentRect.right = viewWidth;
        contentRect.top = 0;
        contentRect.bottom = barHeight;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpShown ? selectedColor : colorNormal);
        canvas.drawRect(contentRect, paint);
    }
    private void drawBottomBar(Canvas canvas) {
        // Only top and bottom are set here. Left and right come from drawCropGuides, which must
        // run first in the same pass so the bar spans 0..viewWidth.
        contentRect.top = viewHeight - barHeight;
        contentRect.bottom = viewHeight;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpShown ? selectedColor : colorNormal);
        canvas.drawRect(contentRect, paint);
    }
    private void drawDivider(Canvas canvas, int y, int height) {
        // Like drawBottomBar, this reuses the left and right edges already in contentRect. It puts
        // the paint back to white afterwards for the icons drawn next.
        contentRect.top = y;
        contentRect.bottom = y + height;
        paint.setColor(colorNormal);
        canvas.drawRect(contentRect, paint);
        paint.setColor(Color.WHITE);
    }
    private int drawColorLensButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (checkIcon == null) {
            checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_24dp);
        }
        int w = checkIcon.getWidth();
        int h = checkIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        // This button and the color-lens-plus, gradient and monochrome buttons ignore autoEnabled.
        // They draw their icon whether or not showActive is set; showActive only adds the
        // underline bar.
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(checkIcon, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // The underline sits 2 px above the bottom edge of the button and is one dp tall.
                // For example, with y 0, size 72 and offset 3, it spans 67..70.
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        colorLensBounds.top = y;
        colorLensBounds.left = x;
        colorLensBounds.right = colorLensBounds.left + size;
        colorLensBounds.bottom = colorLensBounds.top + size;
        return colorLensBounds.right;
    }
    private int drawColorLensPlusButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (colorLensPlusBitmap == null) {
            colorLensPlusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_plus_white_24dp);
        }
        int w = colorLensPlusBitmap.getWidth();
        int h = colorLensPlusBitmap.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(colorLensPlusBitmap, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        colorLensPlusBounds.top = y;
        colorLensPlusBounds.left = x;
        colorLensPlusBounds.right = colorLensPlusBounds.left + size;
        colorLensPlusBounds.bottom = colorLensPlusBounds.top + size;
        return colorLensPlusBounds.right;
    }
    private int drawGradientButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (arrowUpIcon == null) {
            arrowUpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_24dp);
        }
        int w = arrowUpIcon.getWidth();
        int h = arrowUpIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(arrowUpIcon, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        autoRect2.top = y;
        autoRect2.left = x;
        autoRect2.right = autoRect2.left + size;
        autoRect2.bottom = autoRect2.top + size;
        return autoRect2.right;
    }
    private int drawMonochromeButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (arrowDownIcon == null) {
            arrowDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_24dp);
        }
        int w = arrowDownIcon.getWidth();
        int h = arrowDownIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(arrowDownIcon, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        bwRect.top = y;
        bwRect.left = x;
        bwRect.right = bwRect.left + size;
        bwRect.bottom = bwRect.top + size;
        return bwRect.right;
    }
    private int drawRepeatButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (arrowRightIcon == null) {
            arrowRightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_repeat_white_24dp);
        }
        int w = arrowRightIcon.getWidth();
        int h = arrowRightIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Repeat hides under the same five flags as crop, chevron and edit.
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                canvas.drawBitmap(arrowRightIcon, iconMatrix, paint);
            }
        }
        cropMidRightRect.top = y;
        cropMidRightRect.left = x;
        cropMidRightRect.right = cropMidRightRect.left + size;
        cropMidRightRect.bottom = cropMidRightRect.top + size;
        return cropMidRightRect.right;
    }
        private Bitmap highlightIcon;
        /**
         * Lazily decodes the check icon once and caches it. The hit box in checkBounds is updated
         * even when the icon is not drawn, so taps keep matching the layout while a mode hides it.
         * Returns the cell's right edge so callers can place the next icon after it.
         */
        private int drawCheckIcon(Canvas canvas, int startX, int startY, boolean isMountedIsReady, int dimension) {
            if (this.arrowLeftIcon == null) {
                this.arrowLeftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white_24dp);
            }
            int bmpWidth = this.arrowLeftIcon.getWidth();
            int bmpHeight = this.arrowLeftIcon.getHeight();
            if (isMountedIsReady) {
                this.iconMatrix.reset();
                // The offset uses integer division before the float cast. A 24 px icon in a 45 px
                // cell sits 10 px in, not 10.5. An icon larger than the cell gets a negative
                // offset and spills over the cell's edges.
                this.iconMatrix.postTranslate(((float)((dimension - bmpWidth) / 2)) + startX, ((float)((dimension - bmpHeight) / 2)) + startY);
                // Drawn only when none of the five mode flags is set. Any active mode hides the
                // icon but keeps its hit area.
                if(!this.cropMode && !this.textMode && !this.autoDirty && !this.flipMode && !this.autoEnabled) {
                    canvas.drawBitmap(this.arrowLeftIcon, this.iconMatrix, this.paint);
                }
            }
            this.checkBounds.top = startY;
            this.checkBounds.left = startX;
            this.checkBounds.right = this.checkBounds.left + dimension;
            this.checkBounds.bottom = this.checkBounds.top + dimension;
            return this.checkBounds.right;
        }
            /**
             * Unlike the check and close icons, this one ignores the mode flags and is drawn
             * whenever mounted. It also leaves the shared paint colour set to white for later
             * drawing.
             */
            private int drawInfoIcon(Canvas canvas, int startX, int startY, boolean mounted, int dimension) {
                try {
                    if (this.highlightIcon == null) {
                        this.highlightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_outline_white_24dp);
                    }

                    int bmpWidth = this.highlightIcon.getWidth();
                    int bmpHeight = this.highlightIcon.getHeight();
                    if (mounted) {
                        this.iconMatrix.reset();
                        this.paint.setColor(Color.WHITE);
                        this.iconMatrix.postTranslate(((float)((dimension - bmpWidth) / 2)) + startX, ((float)((dimension - bmpHeight) / 2)) + startY);
                        canvas.drawBitmap(this.highlightIcon, this.iconMatrix, this.paint);
                    }

                    this.captureHitRect.top = startY;
                    this.captureHitRect.left = startX;
                    this.captureHitRect.right = this.captureHitRect.left + dimension;
                    this.captureHitRect.bottom = this.captureHitRect.top + dimension;
                    return this.captureHitRect.right;
                } catch (Exception e) {
                    // Any failure, such as a failed decode, returns 0 instead of a right edge. A
                    // caller chaining x positions then starts again from the left.
                    return 0;
                } finally {
                    // Always resets the shared matrix, so the next icon does not inherit this
                    // translation even when an exception was thrown.
                    this.iconMatrix.reset();
                }
            }
        /**
         * Follows the same rules as drawCheckIcon, but writes closeBounds. The icon is skipped
         * while any mode flag is set, and the bounds are still recorded.
         */
        private int drawCloseIcon(Canvas canvas, int startX, int startY, boolean isMountedIsReady, int dimension) {
            if (this.closeBitmap == null) {
                this.closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_24dp);
            }
            int bmpWidth = this.closeBitmap.getWidth();
            int bmpHeight = this.closeBitmap.getHeight();
            if (isMountedIsReady) {
                this.iconMatrix.reset();
                this.iconMatrix.postTranslate(((float)((dimension - bmpWidth) / 2)) + startX, ((float)((dimension - bmpHeight) / 2)) + startY);
                if(!this.cropMode && !this.textMode && !this.autoDirty && !this.flipMode && !this.autoEnabled) {
                    canvas.drawBitmap(this.closeBitmap, this.iconMatrix, this.paint);
                }
            }
            this.closeBounds.top = startY;
            this.closeBounds.left = startX;
            this.closeBounds.right = this.closeBounds.left + dimension;
            this.closeBounds.bottom = this.closeBounds.top + dimension;
            return this.closeBounds.right;
        }
        /**
         * The parameter named y becomes the rectangle's left edge and width becomes its top.
         * childWidthSum is the width and verticalOffset is the height. The rectangle is computed
         * even when shouldDraw is false. Returns top plus bottomGap as the next row's y.
         */
        private int drawFrame(Canvas canvas, boolean shouldDraw, int y, int width, int childWidthSum, int verticalOffset) {
            this.paint.setStyle(Paint.Style.STROKE);
            float originalStrokeWidth = this.paint.getStrokeWidth();
            // Forces a 1 px outline, then restores the caller's stroke width afterwards. The paint
            // style is left as STROKE on return.
            this.paint.setStrokeWidth(1.0f);
            this.backgroundRect2.left = y;
            this.backgroundRect2.top = width;
            this.backgroundRect2.right = this.backgroundRect2.left + childWidthSum;
            this.backgroundRect2.bottom = this.backgroundRect2.top + verticalOffset;
            if (shouldDraw) {
                this.paint.setColor(Color.WHITE);
                canvas.drawRect(this.backgroundRect2, this.paint);
            }
            this.paint.setStrokeWidth(originalStrokeWidth);
            return width + this.bottomGap;
        }
            /**
             * The bitmap's left edge is x and its top is y. The text baseline sits
             * baselineOffset below that top, and the text starts textGap right of the bitmap's left.
             * Returns the lower of the bitmap bottom and the baseline. Example: height 48, y
             * 100, baselineOffset 30 gives 148.
             */
            private int drawIconText(Canvas canvas, Bitmap bitmap, String text, int x, int textGap, int y, int baselineOffset) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawBitmap(bitmap, x, y, this.paint);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, (float)(x + textGap), (float)(y + baselineOffset), this.labelPaint);
                return Math.max(y + bitmap.getHeight(), y + baselineOffset);
            }
            /**
             * Places leftIcon entirely to the left of `left` and rightIcon plus label from `left`
             * onwards. fullRect becomes the left icon's hit area and rightLabelBounds the right
             * icon plus text. label must be non-null because its length is read.
             */
            private int drawIconPairLabel(Canvas canvas, Bitmap leftIcon, Bitmap rightIcon, String label, int left, int top, int textHeight) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                int rightWidth = rightIcon.getWidth();
                int leftWidth = leftIcon.getWidth();
                // Centres vertically using widths, so this holds only for square icons. Example: a
                // 48 px left icon beside a 24 px right icon starts 12 px above top.
                int leftTop = top - (leftWidth - rightWidth) / 2;
                canvas.drawBitmap(leftIcon, (float)left - 1.0F * (float)leftWidth, (float)leftTop, this.paint);
                this.fullRect.left = left - (int)((float)leftWidth * 1.0F);
                this.fullRect.top = leftTop;
                this.fullRect.bottom = this.fullRect.top + Math.max(leftIcon.getHeight(), textHeight);
                this.fullRect.right = this.fullRect.left + leftWidth;
                canvas.drawBitmap(rightIcon, (float)left, (float)top, this.paint);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                // Measured before drawing so the hit box and underline can use the text width.
                // getTextBounds gives tight ink bounds, not the advance width.
                this.labelPaint.getTextBounds(label, 0, label.length(), this.textBounds);
                this.labelPaint.setColor(Color.WHITE);
                canvas.drawText(label, (float)(left + rightWidth), (float)(top + textHeight), this.labelPaint);
                this.rightLabelBounds.left = left;
                this.rightLabelBounds.top = top;
                this.rightLabelBounds.bottom = this.rightLabelBounds.top + Math.max(rightIcon.getHeight(), textHeight);
                this.rightLabelBounds.right = this.rightLabelBounds.left + this.textBounds.width() + rightWidth;
                this.paint.setColor(this.lineColor);
                // Underline in lineColor along the hit box bottom, extended 2 dp past the text.
                // The paint colour stays lineColor afterwards.
                canvas.drawLine((float)left, (float)this.rightLabelBounds.bottom, this.rightLabelBounds.right + this.dpToPx(2), (float)this.rightLabelBounds.bottom, this.paint);
                return Math.max(rightIcon.getHeight() + top, top + textHeight);
            }
            /**
             * Single-icon version of drawIconLabel's pair layout. Writes captureTouchRect, and
             * returns the lower of the icon bottom and the text baseline.
             */
            private int drawIconLabel(Canvas canvas, Bitmap icon, String label, int left, int top, int textHeight) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawBitmap(icon, (float)left, (float)top, this.paint);
                int iconWidth = icon.getWidth();
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                this.labelPaint.getTextBounds(label, 0, label.length(), this.textBounds);
                this.labelPaint.setColor(Color.WHITE);
                canvas.drawText(label, (float)(left + iconWidth), (float)(top + textHeight), this.labelPaint);
                this.captureTouchRect.left = left;
                this.captureTouchRect.top = top;
                this.captureTouchRect.bottom = this.captureTouchRect.top + Math.max(icon.getHeight(), textHeight);
                this.captureTouchRect.right = this.captureTouchRect.left + this.textBounds.width() + iconWidth;
                this.paint.setColor(this.lineColor);
                canvas.drawLine((float)left, (float)this.captureTouchRect.bottom, this.captureTouchRect.right + this.dpToPx(2), (float)this.captureTouchRect.bottom, this.paint);
                return Math.max(top + icon.getHeight(), top + textHeight);
            }
            /**
             * Stacks up to three icon rows, each advanced by its icon height. Every row starts
             * again at anchorOffset + branchX, with optional badges between icon and label. A
             * third row is only considered when a second exists. branchIcon is used only for its
             * height.
             */
            private int drawThreeRowBranch(Canvas canvas, Bitmap branchIcon, Bitmap firstIcon, Bitmap firstBadge, String firstLabel, Bitmap secondIcon, Bitmap secondBadge, String secondLabel, Bitmap thirdIcon, Bitmap thirdBadge, String thirdLabel, int branchX, int sourceX, int textOffset, int top, int sourceY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                int x = this.anchorOffset + branchX;
                canvas.drawBitmap(firstIcon, (float)x, (float)top, this.paint);
                x += firstIcon.getWidth();
                if (firstBadge != null) {
                    canvas.drawBitmap(firstBadge, (float)x, (float)top, this.paint);
                    x += firstBadge.getWidth();
                }

                canvas.drawText(firstLabel, (float)x, (float)(top + textOffset), this.labelPaint);
                // firstMidY is the vertical middle of the first row, where the white connector
                // ends and the coloured one starts.
                int y = firstIcon.getHeight() + top;
                int firstMidY = y - firstIcon.getHeight() / 2;
                x = this.anchorOffset + branchX;
                if (secondIcon != null) {
                    canvas.drawBitmap(secondIcon, (float)x, (float)y, this.paint);
                    x += secondIcon.getWidth();
                    if (secondBadge != null) {
                        canvas.drawBitmap(secondBadge, (float)x, (float)y, this.paint);
                        x += secondBadge.getWidth();
                    }

                    canvas.drawText(secondLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                    y += secondIcon.getHeight();
                    x = this.anchorOffset + branchX;
                    if (thirdIcon != null) {
                        canvas.drawBitmap(thirdIcon, (float)x, (float)y, this.paint);
                        x += thirdIcon.getWidth();
                        if (thirdBadge != null) {
                            canvas.drawBitmap(thirdBadge, (float)x, (float)y, this.paint);
                            x += thirdBadge.getWidth();
                        }

                        canvas.drawText(thirdLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                        y += thirdIcon.getHeight();
                        // Connector from the source down to the branch, then along the rows
                        canvas.drawLine((float)sourceX, (float)sourceY, (float)sourceX, (float)(top - this.bottomGap), this.paint);
                        canvas.drawLine((float)branchX, (float)(top - this.bottomGap), (float)sourceX, (float)(top - this.bottomGap), this.paint);
                        canvas.drawLine((float)branchX, (float)(top - this.bottomGap), (float)branchX, (float)firstMidY, this.paint);
                        // Switches to lineColor for the segment between the first and last rows.
                        // The paint keeps that colour on return.
                        this.paint.setColor(this.lineColor);
                        canvas.drawLine((float)branchX, (float)firstMidY, (float)branchX, (float)(y - branchIcon.getHeight() / 2), this.paint);
                    }
                }

                // Returns the last row bottom plus textOffset, or the first row bottom plus
                // textOffset when only one row is drawn.
                return y + textOffset;
            }
            /**
             * Differs from drawThreeRowBranch in three ways. branchIcon is drawn just left of
             * branchX beside the second row. No connector comes from a source point. The coloured
             * line is drawn whenever a second row exists, with or without a third.
             */
            private int drawThreeRowBranchAlt(Canvas canvas, Bitmap branchIcon, Bitmap firstIcon, Bitmap firstBadge, String firstLabel, Bitmap secondIcon, Bitmap secondBadge, String secondLabel, Bitmap thirdIcon, Bitmap thirdBadge, String thirdLabel, int branchX, int textOffset, int top, int sourceY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                int x = this.anchorOffset + branchX;
                canvas.drawBitmap(firstIcon, (float)x, (float)top, this.paint);
                x += firstIcon.getWidth();
                if (firstBadge != null) {
                    canvas.drawBitmap(firstBadge, (float)x, (float)top, this.paint);
                    x += firstBadge.getWidth();
                }

                canvas.drawText(firstLabel, (float)x, (float)(top + textOffset), this.labelPaint);
                int y = firstIcon.getHeight() + top;
                int firstMidY = y - firstIcon.getHeight() / 2;
                x = this.anchorOffset + branchX;
                if (secondIcon != null) {
                    canvas.drawBitmap(branchIcon, (float)(branchX - branchIcon.getWidth()), (float)y, this.paint);
                    canvas.drawBitmap(secondIcon, (float)x, (float)y, this.paint);
                    x += secondIcon.getWidth();
                    if (secondBadge != null) {
                        canvas.drawBitmap(secondBadge, (float)x, (float)y, this.paint);
                        x += secondBadge.getWidth();
                    }

                    canvas.drawText(secondLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                    y += secondIcon.getHeight();
                    x = this.anchorOffset + branchX;
                    if (thirdIcon != null) {
                        // Centres the third icon under the first one
                        int inset = (firstIcon.getWidth() - thirdIcon.getWidth()) / 2;
                        canvas.drawBitmap(thirdIcon, (float)(x + inset), (float)y, this.paint);
                        // Adds both insets so the badge and label line up with the first row's.
                        // Example: a 48 px first icon and a 32 px third icon give an inset of 8
                        // and an advance of 48.
                        x += thirdIcon.getWidth() + inset * 2;
                        if (thirdBadge != null) {
                            canvas.drawBitmap(thirdBadge, (float)x, (float)y, this.paint);
                            x += thirdBadge.getWidth();
                        }

                        canvas.drawText(thirdLabel, (float)x, (float)(y + textOffset), this.labelPaint);
                        y += thirdIcon.getHeight();
                    }

                    this.paint.setColor(this.lineColor);
                    canvas.drawLine((float)branchX, (float)firstMidY, (float)branchX, (float)(y - branchIcon.getHeight() / 2), this.paint);
                }

                return y + textOffset;
            }
            /**
             * Draws a stem from (startX, startY) down to Y, then the indicator centred on startX
             * with an optional pdf icon beside it. A second row follows bottomGap lower, chained
             * left to right; a null icon stops every icon after it. Returns the second row bottom,
             * or its top when car is null.
             */
            private int drawIconRowStack(Canvas canvas, Bitmap indicator, Bitmap pdf, Bitmap car, Bitmap folder, Bitmap save, Bitmap upload, Bitmap deliver, int startX, int startY, int Y) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawLine(startX, startY, startX, Y, this.paint);
                // Shifts x by half the indicator width so the indicator is centred on the stem.
                startX -= indicator.getWidth() / 2;
                canvas.drawBitmap(indicator, startX, Y, this.paint);
                if (pdf != null) {
                    canvas.drawBitmap(pdf, (float) (indicator.getWidth() + startX), Y, this.paint);
                }
                startY = (Y + indicator.getHeight()) + this.bottomGap;
                if (car != null) {
                    canvas.drawBitmap(car, startX, startY, this.paint);
                    if (folder != null) {
                        canvas.drawBitmap(folder, (float) (car.getWidth() + startX), startY, this.paint);
                        if (save != null) {
                            canvas.drawBitmap(save, (float) ((startX + car.getWidth()) + folder.getWidth()), startY, this.paint);
                            if (upload != null) {
                                canvas.drawBitmap(upload, (float) (((startX + car.getWidth()) + folder.getWidth()) + save.getWidth()), startY, this.paint);
                                if (deliver != null) {
                                    canvas.drawBitmap(deliver, (float) ((((startX + car.getWidth()) + folder.getWidth()) + save.getWidth()) + upload.getWidth()), startY, this.paint);
                                }
                            }
                        }
                    }
                    startY += car.getHeight();
                }
                return startY;
            }
            /**
             * Both badges share the icon's row, starting at its right edge. The returned next-row
             * top is top + icon height + bottomGap, with or without badges.
             */
            private int drawIconRowCentered(Canvas canvas, Bitmap icon, Bitmap firstBadge, Bitmap secondBadge, int x, int startY, int top) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawLine(x, startY, x, top, this.paint);
                canvas.drawBitmap(icon, (float)(x - icon.getWidth() / 2), top, this.paint);
                startY = top + icon.getHeight() + this.bottomGap;
                if (firstBadge != null) {
                    x += icon.getWidth() / 2;
                    canvas.drawBitmap(firstBadge, x, top, this.paint);
                    if (secondBadge != null) {
                        canvas.drawBitmap(secondBadge, (float)(x + firstBadge.getWidth()), top, this.paint);
                    }
                }

                return startY;
            }
            /**
             * A zero firstCallX means no target was given; the horizontal line then runs to startY
             * instead. A zero secondCallY skips the vertical drop. pdf must be non-null because it
             * sets both rows' x and spacing.
             */
            private int drawConnectorRows(Canvas canvas, Bitmap pdf, Bitmap email, Bitmap save, Bitmap delete, Bitmap share, Bitmap reset, int startX, int startY, int Y, int firstCallX, int secondCallY) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                canvas.drawLine(startX, Y, firstCallX == 0 ? (float) startY : (float) firstCallX, Y, this.paint);
                canvas.drawLine(startX, Y, startX, (float) (this.bottomGap + Y), this.paint);
                if (secondCallY != 0) {
                    canvas.drawLine(firstCallX == 0 ? (float) startY : (float) firstCallX, Y, firstCallX == 0 ? (float) startY : (float) firstCallX, secondCallY, this.paint);
                }
                // Example: with bottomGap 10, Y 100 and a 48 px pdf icon, the second row top is
                // 120 and the third is 178. The value returned is that top, not the row's bottom.
                int topOfSecondRow = Y + (this.bottomGap * 2);
                int x = startX - (pdf.getWidth() / 2);
                canvas.drawBitmap(pdf, x, topOfSecondRow, this.paint);
                x += pdf.getWidth();
                if (email != null) {
                    canvas.drawBitmap(email, x, topOfSecondRow, this.paint);
                    if (save != null) {
                        canvas.drawBitmap(save, (float) (x + save.getWidth()), topOfSecondRow, this.paint);
                    }
                }
                int topOfThirdRow = topOfSecondRow + (pdf.getHeight() + this.bottomGap);
                x = startX - (pdf.getWidth() / 2);
                if (delete != null) {
                    canvas.drawBitmap(delete, x, topOfThirdRow, this.paint);
                    x += delete.getWidth();
                    if (share != null) {
                        canvas.drawBitmap(share, x, topOfThirdRow, this.paint);
                        x += share.getWidth();
                        if (reset != null) {
                            canvas.drawBitmap(reset, x, topOfThirdRow, this.paint);
                            x += reset.getWidth();
                        }
                    }
                }
                return topOfThirdRow;
            }
            /**
             * Draws a stem down to indent, jogged sideways by branchOffset when non-zero. When
             * both leftBranchX and rightBranchX are non-zero, a bracket joins them bottomGap below
             * startY; zero in either means no bracket. bottomLeft must be non-null. Results go
             * back through the first slot of each array, only when the array is non-null and
             * non-empty.
             */
            private int drawTreeNode(Canvas canvas, Bitmap bottomLeft, Bitmap bottomRightTopIcon, Bitmap bottomRightBottomIcon, Bitmap leftInner, String label, Bitmap upInner, Bitmap upOuter, Bitmap rightIcon, Bitmap rightLabel, int startX, int offsetX, int branchOffset, int startY, int indent, int[] branchYOffsets, int[] branchXOffsets, int leftBranchX, int rightBranchX) {
                this.paint.setStrokeWidth(this.strokeWidth);
                this.paint.setColor(Color.WHITE);
                if (branchOffset != 0) {
                    int branchEndY = startY + this.bottomGap;
                    canvas.drawLine(offsetX, startY, offsetX, branchEndY, this.paint);
                    if (leftBranchX == 0 || rightBranchX == 0) {
                        canvas.drawLine(offsetX, branchEndY, (float) (offsetX + branchOffset), branchEndY, this.paint);
                    } else {
                        canvas.drawLine(leftBranchX, startY, leftBranchX, branchEndY, this.paint);
                        canvas.drawLine(rightBranchX, startY, rightBranchX, branchEndY, this.paint);
                        canvas.drawLine(leftBranchX, branchEndY, rightBranchX, branchEndY, this.paint);
                    }
                    offsetX += branchOffset;
                    canvas.drawLine(offsetX, branchEndY, offsetX, indent, this.paint);
                } else {
                    canvas.drawLine(offsetX, startY, offsetX, indent, this.paint);
                    if (leftBranchX != 0 && rightBranchX != 0) {
                        int branchEndY = startY + this.bottomGap;
                        canvas.drawLine(leftBranchX, startY, leftBranchX, branchEndY, this.paint);
                        canvas.drawLine(rightBranchX, startY, rightBranchX, branchEndY, this.paint);
                        canvas.drawLine(leftBranchX, branchEndY, rightBranchX, branchEndY, this.paint);
                    }
                }
                canvas.drawBitmap(bottomLeft, (float) (offsetX - (bottomLeft.getWidth() / 2)), indent, this.paint);
                if (bottomRightTopIcon != null) {
                    // Bottom-aligns the small icon with bottomLeft, which may be taller.
                    canvas.drawBitmap(bottomRightTopIcon, (float) ((bottomLeft.getWidth() / 2) + offsetX), (float) ((bottomLeft.getHeight() - bottomRightTopIcon.getHeight()) + indent), this.paint);
                    if (bottomRightBottomIcon != null) {
                        canvas.drawBitmap(bottomRightBottomIcon, (float) ((bottomLeft.getWidth() / 2) + offsetX + bottomRightTopIcon.getWidth()), (float) ((bottomLeft.getHeight() - bottomRightTopIcon.getHeight()) + indent), this.paint);
                    }
                }
                int label_row_offset_y = indent + bottomLeft.getHeight();
                if (leftInner != null) {
                    canvas.drawBitmap(leftInner, (float) (offsetX - (leftInner.getWidth() / 2)), label_row_offset_y, this.paint);
                    label_row_offset_y += leftInner.getHeight();
                    // The label is drawn only with leftInner, and its baseline is that row's
                    // bottom. label must be non-null in that case.
                    canvas.drawText(label, 0, label.length(), (float) ((bottomLeft.getWidth() / 2) + offsetX), label_row_offset_y, this.labelPaint);
                }
                // The middle of the leftInner row, or the row top when leftInner is absent. The
                // coloured side line starts here.
                int leftRowY = label_row_offset_y - (leftInner == null ? 0 : leftInner.getHeight() / 2);
                if (branchXOffsets != null && branchXOffsets.length > 0) {
                    // Receives the y just below the leftInner row, despite the array's name.
                    branchXOffsets[0] = label_row_offset_y;
                }
                if (upInner != null) {
                    canvas.drawBitmap(upInner, (float) (offsetX - (upInner.getWidth() / 2)), label_row_offset_y, this.paint);
                    if (upOuter != null) {
                        canvas.drawBitmap(upOuter, (float) ((upOuter.getWidth() / 2) + offsetX), label_row_offset_y, this.paint);
                    }
                    label_row_offset_y += upInner.getHeight();
                }
                // The gap is added even when no right row follows, so the returned y always
                // includes it.
                label_row_offset_y += this.bottomGap;
                if (rightIcon != null) {
                    canvas.drawBitmap(rightIcon, (float) (offsetX - (bottomLeft.getWidth() / 2)), label_row_offset_y, this.paint);
                    if (rightLabel != null) {
                        canvas.drawBitmap(rightLabel, (float) ((bottomLeft.getWidth() / 2) + offsetX), (float) ((rightIcon.getHeight() - rightLabel.getHeight()) + label_row_offset_y), this.paint);
                        if (branchYOffsets != null && branchYOffsets.length > 0) {
                            // Receives the x of rightLabel's right edge, and only when both
                            // rightIcon and rightLabel are present.
                            branchYOffsets[0] = (bottomLeft.getWidth() / 2) + offsetX + rightLabel.getWidth();
                        }
                    }
                    label_row_offset_y += rightIcon.getHeight();
                    this.paint.setStrokeWidth((float) this.strokeWidth);
                    this.paint.setColor(this.lineColor);
                    // The side line sits half of anchorOffset left of bottomLeft's left edge. It
                    // runs from the leftInner row's middle to the bottom of the right row. The
                    // paint stays lineColor afterwards.
                    canvas.drawLine((float) ((offsetX - (bottomLeft.getWidth() / 2)) - (this.anchorOffset / 2)), leftRowY, (float) ((offsetX - (bottomLeft.getWidth() / 2)) - (this.anchorOffset / 2)), label_row_offset_y, this.paint);
                }
                return label_row_offset_y;
            }
    private int baseSize = 48;
    private static RectF tempRectF = new RectF();
	private Rect clipRectB;
	private Bitmap closeIcon2;
    private int getMaxLabelWidth()
    {
    	// Item 3 supplies the text size, so with fewer than four items the width is reported as 0.
    	if (labelItems.size() <= 3) 
    		return 0;
    	
        labelPaint.setTextSize(labelItems.get(3).getScaleX());
        
        String label = MainActivity.getLocalizedString("lbl_tap");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        int width = textBounds.width() > 0 ? textBounds.width() : 0;      

        label = MainActivity.getLocalizedString("lbl_long_tap");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.getLocalizedString("enabled");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
 
        label = MainActivity.getLocalizedString("include_voice_mail");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.getLocalizedString("lbl_send_as_jpeg");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();

        label = MainActivity.getLocalizedString("convert_pdf");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.getLocalizedString("color_color");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();

        label = MainActivity.getLocalizedString("color_grayscale");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.getLocalizedString("color_bw");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.getLocalizedString("lbl_searchable_pdf");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();

        label = MainActivity.getLocalizedString("lbl_ar_mode");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.getLocalizedString("lbl_wired_remote");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        return width;
        
    }
    private void drawText(Canvas canvas, int x, int y, int boxLeft, int boxRight, int boxTop, int boxBottom) {
    	
    	// Only the animating case is guarded. Otherwise labelItems.get(1) below needs at least two
    	// items.
    	if (isAnimating && labelItems.size() < 1) return;
    	
        backgroundRect2.left = boxLeft;
        backgroundRect2.right = boxRight;
        backgroundRect2.top = boxTop;
        backgroundRect2.bottom = boxBottom;
        
        paint.setColor(helpShown ? selectedColor : colorNormal);        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(backgroundRect2, paint);
        paint.setColor(Color.WHITE);
          
    	int centerX = 0;
        canvas.save();
        
        labelPaint.setColor(lineColor);  
        labelPaint.isFakeBoldText();
        labelPaint.setTextAlign(Paint.Align.LEFT);
                    
        labelPaint.setStrokeWidth(1);
        labelPaint.setTextSize(labelItems.get(1).getScaleX());
        labelPaint.setColor(lineColor); 
        labelPaint.setFakeBoldText(true);
        
        String line = MainActivity.getLocalizedString("lbl_long_tap");
        labelPaint.getTextBounds( line, 0, line.length(), textBounds);          
        // The height of the long-tap label's bounds is the line step used for every legend row.
        final int label2ShiftY = textBounds.height();
        
		{
			checkBoxIcon.getWidth();

			boolean isMultiPane = false;

			// A square view counts as portrait.
			isMultiPane = viewWidth > viewHeight;

			centerX = (boxLeft + boxRight) / 2;

			// A width of 0 is treated as not yet measured, so while labelItems holds 3 or fewer
			// entries it is measured again on every draw.
			if (cachedLabelWidth == 0)
				cachedLabelWidth = getMaxLabelWidth();

			int offset = iconTap.getWidth();

			int listLen = cachedLabelWidth + anchorOffset * 2 + offset; 		

			// The legend is never wider than the box. For example, 200 + 2 * 12 + 72 = 296 is cut
			// to 250 in a 250 px box.
			int btnLen = listLen <= boxRight - boxLeft ? listLen : boxRight- boxLeft;
				
			// In landscape the legend starts right of the help button, kept inside the box
			int btnLeft = isMultiPane ? (helpRect.right + btnLen > boxRight ? boxRight - btnLen - anchorOffset : helpRect.right) : centerX - btnLen / 2;

			int btnSpacing = micRect.width() / 4;

			int[] topRowInfo = new int[1];

			// In portrait the top-row legend is shifted left by half the mic button width.
			int xOffsetRem = isMultiPane ? 0 : micRect.width() / 2;

			drawTreeNode(canvas, iconTap, null, null, arIcon, "", iconTap,
					dragHandleIcon, iconLongTap, checkBoxIcon, label2ShiftY,
					micRect.left + micRect.width() / 2, -xOffsetRem, boxTop,
					boxTop + btnSpacing, null, topRowInfo,
					autoRect.left + autoRect.width() / 2,
					submitRect.left + submitRect.width() / 2);

			int btnEndM = submitRect.left + submitRect.width() / 2;

			int[] listLeftMin = new int[1];

			int y0 = drawIconRowStack(
					canvas,
					iconTap,
					iconSingle,
					iconLongTap,
					iconSingleTap,
					iconSingle,
					null,
					null,
					flashLabelRect.left + flashLabelRect.width() / 2,
					boxTop,
					boxTop + flashLabelRect.width() / 4);

			int icX23 = pageModeRect.left + pageModeRect.width() / 2;
			int w23 = pageModeRect.left;

			// Single and Auto show the same icon. Any other mode leaves y0 at the flash row's
			// value.
			switch (pageMode) {
			case Left:
				y0 = drawIconRowStack( canvas, iconTap, iconLeftPage, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			case Right:
				y0 = drawIconRowStack( canvas, iconTap, descriptionIcon, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			case Single:
			case Auto:
				y0 = drawIconRowStack( canvas, iconTap, iconSinglePage, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			case Double:
				y0 = drawIconRowStack( canvas, iconTap, iconDoublePage, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			default:
				break;
			}

			y0 += label2ShiftY + bottomGap;
				
				int xOffsetRem1 = closeRect.left + closeRect.width() / 2;
				drawIconRowCentered(canvas, iconTap, iconSettings, (Bitmap) null, xOffsetRem1, boxTop,
						boxTop + closeRect.width() / 4);

				drawConnectorRows(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, folderOpenIcon,
						boxRight - smartphoneRect.width(), boxRight, smartphoneRect.top + checkBoxIcon.getHeight() / 2, 0, 0);
				
				// Вызываем только из версии не ниже API 21
				if (Build.VERSION.SDK_INT >= 21)
					drawConnectorRows(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, folderOpenIcon,
							boxRight - smartphoneRect.width(), boxRight, dockRectSecond.top + checkBoxIcon.getHeight() / 2, 0, 0);

					drawConnectorRows(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, emailRect.top
							+ checkBoxIcon.getHeight() / 2, 0, 0);
					drawConnectorRows(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, computerRect.top
							+ checkBoxIcon.getHeight() / 2, 0, 0);
					drawConnectorRows(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, actionRectThird.top
							+ checkBoxIcon.getHeight() / 2, 0, 0);

				// With the AR button visible, the press legend is anchored at both the page-mode
				// and AR button centres.
				if (MainActivity.arButtonVisible) {
											
					icX23 = pageModeRect.left + pageModeRect.width() / 2;
					w23 = arButtonBounds.left + arButtonBounds.width() / 2;

					if (isCameraReady())
						y0 = drawThreeRowBranch( canvas, bluetoothIcon, iconOneX, iconTwoX, MainActivity.getLocalizedString("lbl_1x_press"), 
								iconFrame, iconPressSecond, MainActivity.getLocalizedString("lbl_1x_press"), 
								cloudUploadIcon, iconPressThird, MainActivity.getLocalizedString("lbl_1x_press"), 
								icX23, w23, label2ShiftY, y0, boxTop);
					else
						y0 = drawThreeRowBranch( canvas, bluetoothIcon, iconOneX, iconTwoX, MainActivity.getLocalizedString("lbl_1x_press"),
								iconFrame, iconTwoX, MainActivity.getLocalizedString("lbl_3x_press"), 
								cloudUploadIcon, iconTwoX, MainActivity.getLocalizedString("lbl_2x_press"), 
								icX23, w23, label2ShiftY, y0, boxTop);

				} else {

					icX23 = pageModeRect.left + pageModeRect.width() / 2;

					y0 = drawThreeRowBranchAlt( canvas, bluetoothIcon, iconOneX, iconTwoX, MainActivity.getLocalizedString("lbl_1x_press"), 
							iconFrame, iconTwoX, MainActivity.getLocalizedString("lbl_3x_press"), 
							cloudUploadIcon, iconTwoX, MainActivity.getLocalizedString("lbl_2x_press"), 
							icX23, label2ShiftY, y0, boxTop);
				}
				
				// In landscape the list sits left of the right icon column, otherwise below the press legend
				int listTop = bottomGap + boxTop;
				
				if (isMultiPane) {

					// In landscape the list is right-aligned against the icon column, and never
					// placed left of listLeftMin[0].
					w23 = boxRight - smartphoneRect.width() - btnLen - anchorOffset * 2;
					
					btnLeft = w23 < listLeftMin[0] ? listLeftMin[0] : w23;

				} else {

					listTop = y0;
				}

				// The frame is first drawn with height 0 because the list height is known only
				// after every row is drawn. The closing call below passes y0 - listTop.
				int offB = drawFrame(canvas, false, btnLeft, listTop, boxRight- btnLeft, 0);

				// Row icons start one inset inside the list frame.
				int offset2 = btnLeft + anchorOffset;

				y0 = drawIconText(canvas, iconTap, MainActivity.getLocalizedString("lbl_tap"), offset2, offset, offB, label2ShiftY);

				y0 = drawIconText(canvas, iconLongTap,  MainActivity.getLocalizedString("lbl_long_tap"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, checkBoxIcon, MainActivity.getLocalizedString("enabled"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, iconSettings, MainActivity.getLocalizedString("settings"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, folderOpenIcon, MainActivity.getLocalizedString("browse"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, headsetMicIcon, MainActivity.getLocalizedString("lbl_wired_remote"), offset2, offset, y0, label2ShiftY);
				
				y0 = drawIconText(canvas, arIcon, MainActivity.getLocalizedString("lbl_ar_mode"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, dragHandleIcon, MainActivity.getLocalizedString("lbl_drag"), offset2, offset, y0, label2ShiftY);
				
				y0 = drawIconText(canvas, iconWhiteBalance, MainActivity.getLocalizedString("lbl_custom_white_balance"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, iconVoiceMail,  MainActivity.getLocalizedString("include_voice_mail"), offset2, offset, y0, label2ShiftY);
				
				y0 = drawIconText(canvas, iconSendJpeg,   MainActivity.getLocalizedString("lbl_send_as_jpeg"), offset2, offset, y0, label2ShiftY);
								
				y0 = drawIconText(canvas, iconConvertPdf, MainActivity.getLocalizedString("convert_pdf"), offset2, offset, y0, label2ShiftY);
								
				y0 = drawIconText(canvas, colorLensIcon,  MainActivity.getLocalizedString("color_color"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, gradientIcon,   MainActivity.getLocalizedString("color_grayscale"), offset2, offset, y0, label2ShiftY);
								
				y0 = drawIconText(canvas, iconBw,         MainActivity.getLocalizedString("color_bw"), offset2, offset, y0, label2ShiftY);
				
				// bottomGap is added after the last row so the frame keeps the same padding at the
				// bottom as at the top.
				y0 = drawIconText(canvas, badgeIcon,  String.format("%s%s%s", MainActivity.getLocalizedString("ocr"), SEPARATOR, MainActivity.getLocalizedString("lbl_searchable_pdf")), offset2, offset, y0, label2ShiftY) + bottomGap;
				
				drawFrame(canvas, true, btnLeft, listTop, btnLen, y0 - listTop);
				
				if (!isMultiPane) {
					
					// In portrait the bottom row starts three icon heights above the box bottom.
					y0 = boxBottom - iconTap.getHeight() * 3;
					
					int countRem = speakerRect.left + speakerRect.width() / 2;
										
					drawConnectorRows(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, y0, countRem, boxBottom);

				}
					
		}
			
        // The close button is drawn last so it stays on top of the legend.
        saveOffset(canvas, boxRight, boxTop);
        	
    }
	private int saveOffset(Canvas canvas, int boxRight, int boxTop) {
		// The bitmap is decoded on first use only and reused on later draws.
		if (closeIcon2 == null)
        	closeIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_18dp);
    	
    	int iconWidth = closeIcon2.getWidth();
    	int iconHeight = closeIcon2.getHeight();
    	int iconLeft = boxRight - closeIcon2.getWidth();
    	
    	iconMatrix.reset();
        iconMatrix.postTranslate(iconLeft, boxTop);
        canvas.drawBitmap(closeIcon2, iconMatrix, paint);
        
        closeButtonRect.top = boxTop;
        closeButtonRect.left = iconLeft;
        // The hit area is twice the icon size and extends right and down from the icon, beyond
        // boxRight. A 36 px icon drawn at boxRight - 36 gives a 72 px touch area ending 36 px past
        // boxRight.
        closeButtonRect.right = closeButtonRect.left + iconWidth * 2;
        closeButtonRect.bottom = closeButtonRect.top + iconHeight * 2;
        
        return closeButtonRect.right;
	}
	private CornerType getTouchedCorner(Rect rect, int handleRadius, int touchX, int touchY) {	
		
		Rect cornerRect = new Rect();
		// Each corner zone is a square of 2 * handleRadius lying just outside the rectangle's
		// corner, for example 12 px when the radius is 6. The zones are tested UL, UR, BL, BR, and
		// the first match wins.
		int doubleHR = 2 * handleRadius;
        cornerRect.left = rect.left - doubleHR;
        cornerRect.top = rect.top - doubleHR;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
        
        float fx = touchX;
        float fy = touchY;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.UL;
        
        cornerRect.left = rect.right;
        cornerRect.top = rect.top - doubleHR;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.UR;
        
        cornerRect.left = rect.left - doubleHR;
        cornerRect.top = rect.bottom;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.BL;
        
        cornerRect.left = rect.right;
        cornerRect.top = rect.bottom;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.BR;
        
        return CornerType.None;
	}
	private void drawTextBox(Canvas canvas)
	{
		int save = canvas.save();
		
		TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

		textPaint.setStrokeWidth(strokeWidth);					
		textPaint.setColor(lineColor);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextSize(scaleBy15((float) MainActivity.textSize));        
        		        
        // The cast happens before halving. A 1000 px bitmap at fitScale 0.9 on a 1080 px view
        // gives (1080 - 900) / 2 = 90.
        int textureLeft = (int)(viewWidth - sourceBitmap.getWidth() * fitScale) / 2;
        int textureTop = (int)(viewHeight - sourceBitmap.getHeight() * fitScale) / 2;
                 
        Rect textBounds = new Rect();
        
        // A box with both left and top at or below 0 counts as unplaced and is put one third of
        // the way into the image area. For example, textureLeft 90 on a 1080 px wide view gives
        // left 90 + 900 / 3 = 390.
        if (clipRectB.left <= 0 && clipRectB.top <= 0)
        {
        	clipRectB.left = textureLeft + (viewWidth - textureLeft * 2) / 3;
            clipRectB.top = textureTop + (viewHeight - textureTop * 2) / 3;
        }
        
        int textWidth = clipRectB.width();
        
        // Without a stored width, or after a clip request, the width is taken from the measured
        // text plus 10 px of padding.
        if (textWidth <= 0 || isClipped) {
        	textPaint.getTextBounds( displayName, 0, displayName.length(), textBounds);
        	textWidth = textBounds.width() + 10;
        }
                
        // This is a one-shot request that is cleared below. If the box would pass viewWidth -
        // textureLeft - 10, the width is cut to what remains up to the right image edge.
        if (isClipped)
        {              
        	int spare = viewWidth - textureLeft - 10;
        	int left = clipRectB.left + textWidth + 10;
        	       		
			int width = left <= spare ? textWidth : viewWidth - clipRectB.left - textureLeft; 
	    	textWidth = width;
        	
        	isClipped = false;
        }
               
        StaticLayout staticLayout = new StaticLayout(displayName,
    			textPaint, textWidth,
    			Layout.Alignment.ALIGN_NORMAL,
    			1.0f, 0.0f, false); 
                
        // The box is resized to the laid-out text, so later touch tests on clipRectB match what is
        // drawn.
        clipRectB.right = clipRectB.left + staticLayout.getWidth();
        clipRectB.bottom = clipRectB.top + staticLayout.getHeight();
        
    	// Handles and border lines sit 0.75 * handleSize outside the text box, which is 4.5 px
    	// with the default size of 6.
    	float handleSizeX = 0.75f * handleSize;
    	
    	textPaint.setStyle(Paint.Style.STROKE);
    	textPaint.setColor(lineColor);
    	    	
   	    canvas.drawLine(clipRectB.left, clipRectB.top - handleSizeX, clipRectB.right, clipRectB.top - handleSizeX, textPaint);
        canvas.drawLine(clipRectB.left, clipRectB.bottom + handleSizeX, clipRectB.right, clipRectB.bottom + handleSizeX, textPaint);
        canvas.drawLine(clipRectB.left -  handleSizeX, clipRectB.top, clipRectB.left -  handleSizeX, clipRectB.bottom, textPaint);
        canvas.drawLine(clipRectB.right + handleSizeX, clipRectB.top, clipRectB.right + handleSizeX, clipRectB.bottom, textPaint);
	    
        canvas.drawCircle(clipRectB.left -  handleSizeX, clipRectB.top - handleSizeX, handleSizeX, textPaint);
        canvas.drawCircle(clipRectB.right + handleSizeX, clipRectB.top - handleSizeX, handleSizeX, textPaint);
        canvas.drawCircle(clipRectB.left -  handleSizeX, clipRectB.bottom + handleSizeX, handleSizeX, textPaint);
        canvas.drawCircle(clipRectB.right + handleSizeX, clipRectB.bottom + handleSizeX, handleSizeX, textPaint);
        
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(MainActivity.textColor);
                
        canvas.translate(clipRectB.left, clipRectB.top);
        
        textPaint.setTextAlign(Paint.Align.LEFT);
        
        staticLayout.draw(canvas);     
        // This also undoes the translate, so text placement does not leak into later drawing.
        canvas.restoreToCount(save);
	}
	private void drawDiskSpaceWarning(Canvas canvas) {
		
	    int save = canvas.save();
		TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		
		textPaint.setStrokeWidth(1);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// This needs at least three items, because item 1 gives the text size and item 2 gives the
		// heading.
		textPaint.setTextSize(labelItems.get(1).getScaleX());
		
		// The message has three lines: heading, required space and free space. Megabyte values are
		// truncated to whole numbers.
		String message = String.format("%s%s%s %d %s%s%s %d %s",  								
								labelItems.get(2).getLabel(),
								System.getProperty("line.separator"),
								MainActivity.getLocalizedString("disk_space_required"),
								(int)AppLog.progressValue,
								MainActivity.getLocalizedString("disk_space_mb"),
								System.getProperty("line.separator"),
								MainActivity.getLocalizedString("disk_space_free"),
								(int)AppLog.progressMax,
								MainActivity.getLocalizedString("disk_space_mb")
		);
		
		StaticLayout staticLayout = new StaticLayout(message, textPaint, viewWidth,
		        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false); 
		
		int height = staticLayout.getHeight();
		
    	paint.setColor(Color.argb(128, 255, 0, 0));
		paint.setStyle(Paint.Style.FILL_AND_STROKE); 
    	// The band is centred vertically, as tall as the laid-out text and as wide as the view,
    	// and drawn at half alpha.
    	canvas.drawRect (0, (viewHeight - height)/2, viewWidth, (viewHeight + height)/2, paint);
    	    	    	    	    	
    	paint.setColor(Color.BLACK);
    	canvas.translate(0, (viewHeight - height)/2); 
    	paint.setTextAlign(Paint.Align.CENTER);
    	staticLayout.draw(canvas);    	
		
    	canvas.restoreToCount(save);
	}
	private void initSizes() {
        // The bar height is 48 dp, and both the row gap and the list inset are 4 dp.
        barHeight = dpToPx(baseSize);
        bottomGap = dpToPx(4);
        anchorOffset = dpToPx(4);
        // The labels' base text size, 16 dp.
        sizeScale = dpToPx(16);
    }
	public boolean isPreviewActive() {
        // The overlay counts as active while the help legend is shown, even when preview is off.
        return MainActivity.previewActive || helpShown;
    }
    /* tilt sensor level offsets (radians) and the angle limit in degrees */
    /**
     * These offsets are static, so every overlay instance shares and compares against the same
     * last accepted values.
     */
    private static float offsetX = 0.0f;
    private static float offsetY = 0.0f;
    private static float offsetThreshold = 0.009f;
    public void setOffset(double theta, double phi) {
        boolean shouldInvalidate = false;
        // Each axis is compared with the last accepted value, not the last reported one, so slow
        // drift below 0.009 never triggers a redraw. For example, stored 0.100 then reports of
        // 0.105 and 0.108 change nothing, and 0.110 is accepted.
        if (Math.abs(offsetX - theta) > offsetThreshold) {
            offsetX = (float) theta;
            shouldInvalidate = true;
        }
        if (Math.abs(offsetY - phi) > offsetThreshold) {
            offsetY = (float) phi;
            shouldInvalidate = true;
        }
        
        if (shouldInvalidate) {
            invalidate();
        }
    }
    // ── Display metrics ───────────────────────────────────────────────────
    private int strokeWidth, pageOverlayColor, activeColor, lineColor;
    private final static String SUBMIT_TOP_KEY = "SubmitTopP";
    private int bubbleRadius;
    private static Rect midBar = new Rect();
    private static int cropSubOffset = 0;
    private volatile boolean cornersMode;
    private void drawPageOverlay(Canvas canvas, int w, int h, Rect pageRect) {

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(pageOverlayColor);

        // Any one of the three modes being Movable switches the frame and handles to activeColor,
        // and otherwise a translucent blue with frameAlpha is used.
        boolean captureMovable = autoCaptureMode == AutoModeType.Movable;
        boolean submitMovable = (submitAutoMode == AutoModeType.Movable);
        boolean micMovable = (micAutoMode == AutoModeType.Movable);
        boolean anyMovable = (captureMovable || submitMovable || micMovable);

        if (anyMovable) {
            paint.setColor(activeColor);
        } else {
            paint.setARGB(frameAlpha, 0, 187, 255);
        }

        canvas.drawRect(pageRect, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawRect(cropTopLeft, paint);

        canvas.drawRect(handleBottom, paint);

        canvas.drawRect(handleBottomLeft, paint);

        canvas.drawRect(cropBottomRight, paint);

        canvas.drawRect(cropRectF, paint);

        canvas.drawRect(dividerGrip, paint);

        canvas.drawRect(cornerTopLeft, paint);
        canvas.drawRect(cornerBottomRight, paint);

        // The shade, handles and divider appear only in split modes. In a split mode that is
        // neither Left nor Right, midBar is not drawn but the whole content area is still shaded.
        if (pageMode != PageModeType.Single) {

            midBar.top = pageRect.top;
            midBar.bottom = pageRect.bottom;

            // shade the page half that is not captured
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(160);

            // The page middle is truncated to whole pixels. For example, left 10 and width 101
            // give 60.5, which becomes 60.
            int middle = (int) (cropRectF.left + (cropRectF.width() / 2f));
            if (pageMode == PageModeType.Left) {
                midBar.left = middle;
                midBar.right = pageRect.right;
                canvas.drawRect(midBar, paint);
            } else if (pageMode == PageModeType.Right) {
                midBar.left = pageRect.left;
                midBar.right = middle;
                canvas.drawRect(midBar, paint);
            }


            // With no sub offset only the divider line is drawn. Otherwise the content area is
            // shaded and its edges are outlined.
            if (cropSubOffset == 0) {
                if (anyMovable) {
                    paint.setColor(activeColor);
                } else {
                    paint.setARGB(frameAlpha, 0, 187, 255);
                }
                canvas.drawRect(cropLeftHandle, paint);
                canvas.drawRect(cropRightHandle, paint);

                // divider line between the two pages
                canvas.drawLine(cropRectF.left + (cropRectF.width() / 2f),
                        cropRectF.top,
                        (dividerGrip.left + (dividerGrip.width() / 2f)),
                        dividerGrip.bottom,
                        paint);

            } else {

                // shade the content area, limited to the captured page half
                paint.setColor(Color.DKGRAY);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAlpha(160);

                if (pageMode == PageModeType.Left) {
                    contentRect2.left = contentRect.left;
                    // midBar.left was set to the page middle earlier in this same call, so the
                    // shaded content stops at the divider. Moving this block above the midBar
                    // update would use the previous frame's value.
                    contentRect2.right = midBar.left;
                    contentRect2.top = contentRect.top;
                    contentRect2.bottom = contentRect.bottom;
                    canvas.drawRect(contentRect2, paint);
                } else if (pageMode == PageModeType.Right) {
                    contentRect2.left = midBar.right;
                    contentRect2.right = contentRect.right;
                    contentRect2.top = contentRect.top;
                    contentRect2.bottom = contentRect.bottom;
                    canvas.drawRect(contentRect2, paint);
                } else {
                    canvas.drawRect(contentRect, paint);
                }

                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                if (anyMovable) {
                    paint.setColor(activeColor);
                } else {
                    paint.setARGB(frameAlpha, 0, 187, 255);
                }
                // handles
                canvas.drawRect(cropLeftHandle, paint);
                canvas.drawRect(cropRightHandle, paint);

                // content area edges
                canvas.drawLine(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom, paint);
                canvas.drawLine(contentRect.right, contentRect.top, contentRect.right, contentRect.bottom, paint);

                // The divider is drawn with handlePaint in white so it stands out against the
                // shaded content.
                handlePaint.setColor(Color.WHITE);

                // draw the divider
                canvas.drawLine(cropRectF.left + (cropRectF.width() / 2f),
                        cropRectF.top,
                        (dividerGrip.left + (dividerGrip.width() / 2f)),
                        dividerGrip.bottom,
                        handlePaint);

            }
        }
    }
    private void drawTiltIndicator(Canvas canvas) {
        if (MainActivity.levelEnabled == false) {
            // stop drawing
            return;
        }
        // True when any screen or menu covers the view or either tilt exceeds levelTiltLimit.
        // Offsets are in radians and are turned into degrees before the compare, so 0.3 rad (about
        // 17.2°) is past the limit of 15.
        boolean hideLevel = (helpShown || MainActivity.settingsOpen || MainActivity.menuOpen ||
                MainActivity.dialogOpen || MainActivity.pickerOpen || MainActivity.popupOpen ||
                (Math.abs(offsetX * 360 / (2 * Math.PI)) > levelTiltLimit) ||
                (Math.abs(offsetY * 360 / (2 * Math.PI)) > levelTiltLimit));
        if (!hideLevel) {
            // level is drawn only while nothing covers it and the tilt is within the limit
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);


            int xPos = (viewWidth / 2);
            int yPos = (viewHeight / 2);

            // set the main drawing offsets
            int mainOffsetX = (int) (((float) Math.sin(offsetX) * levelRadius * 3.0F) + 0.5);
            int mainOffsetY = (int) (((float) Math.sin(offsetY) * levelRadius * 3.0F) + 0.5);

            canvas.drawCircle(xPos, yPos, levelRadius, paint);

            // The bubble's cross reaches half as far as the fixed center cross, which extends
            // handleSize each way.
            int crossHairSize = (handleSize / 2);
            canvas.drawLine(xPos - handleSize, yPos, xPos + handleSize, yPos, paint);
            canvas.drawLine(xPos, yPos - handleSize, xPos, yPos + handleSize, paint);

            // Each display rotation (0 to 3) swaps or negates the axes so the bubble follows
            // gravity on screen. Any other value draws only the center circle and cross.
            switch (CameraPreview.mDisplayRotation) {
                case 0:
                    canvas.drawCircle(xPos - mainOffsetY, (yPos + mainOffsetX), bubbleRadius, paint);
                    // The bubble circle uses white but its cross uses lineColor, and paint keeps
                    // lineColor after this method returns.
                    paint.setColor(lineColor);
                    canvas.drawLine(xPos - mainOffsetY - crossHairSize, (yPos + mainOffsetX),
                            xPos - mainOffsetY + crossHairSize, (yPos + mainOffsetX), paint);
                    canvas.drawLine(xPos - mainOffsetY, (yPos + mainOffsetX - crossHairSize),
                            xPos - mainOffsetY, (yPos + mainOffsetX + crossHairSize), paint);
                    break;
                case 1:
                    canvas.drawCircle((xPos + mainOffsetX), (yPos + mainOffsetY), bubbleRadius, paint);
                    paint.setColor(lineColor);
                    canvas.drawLine((xPos + mainOffsetX - crossHairSize), (yPos + mainOffsetY),
                            (xPos + mainOffsetX + crossHairSize), (yPos + mainOffsetY), paint);
                    canvas.drawLine((xPos + mainOffsetX), (yPos + mainOffsetY - crossHairSize),
                            (xPos + mainOffsetX), (yPos + mainOffsetY + crossHairSize), paint);
                    break;
                case 2:
                    canvas.drawCircle((xPos + mainOffsetY), (yPos - mainOffsetX), bubbleRadius, paint);
                    paint.setColor(lineColor);
                    canvas.drawLine((xPos + mainOffsetY - crossHairSize), (yPos - mainOffsetX),
                            (xPos + mainOffsetY + crossHairSize), (yPos - mainOffsetX), paint);
                    canvas.drawLine((xPos + mainOffsetY), (yPos - mainOffsetX - crossHairSize),
                            (xPos + mainOffsetY), (yPos - mainOffsetX + crossHairSize), paint);
                    break;
                case 3:
                    canvas.drawCircle((xPos - mainOffsetX), (yPos - mainOffsetY), bubbleRadius, paint);
                    paint.setColor(lineColor);
                    canvas.drawLine((xPos - mainOffsetX - crossHairSize), (yPos - mainOffsetY),
                            (xPos - mainOffsetX + crossHairSize), (yPos - mainOffsetY), paint);
                    canvas.drawLine((xPos - mainOffsetX), (yPos - mainOffsetY - crossHairSize),
                            (xPos - mainOffsetX), (yPos - mainOffsetY + crossHairSize), paint);
                    break;
            }
        }
    }
    private void drawFocusRect(Canvas canvas,  float focusSize, float centerX, float centerY) {
        // Corner markers for focus
        focusRect.left = (int) (centerX - (focusSize / 2));
        // Right and bottom are built from the already truncated left and top, so the box is always
        // focusSize wide after truncation. For example, center 100.7 and size 50 give left 75 and
        // right 125.
        focusRect.right = (int) (focusRect.left + focusSize);
        focusRect.top = (int) (centerY - (focusSize / 2));
        focusRect.bottom = (int) (focusRect.top + focusSize);
        // full rectangle when locked, corner marks otherwise

        paint.setStyle(Paint.Style.STROKE);
        // Green means locked, white means in focus, and red covers every other case.
        paint.setColor(focusLocked ? Color.GREEN : (isInFocus() ? Color.WHITE : Color.RED));
        paint.setStrokeWidth(strokeWidth);
        // When focus is unlocked and cornersMode is off, nothing is drawn, although the rect is
        // still updated.
        if (focusLocked) {
            canvas.drawRect(focusRect, paint);
        } else if (cornersMode) {
            // Each corner mark is a quarter of the side, e.g. 20 px on an 80 px box, leaving the
            // middle half of each edge open.
            float quarterEdgeLength = focusSize / 4;
            canvas.drawLine(focusRect.left, focusRect.top,
                    focusRect.left, focusRect.top + quarterEdgeLength, paint);
            canvas.drawLine(focusRect.left, focusRect.top,
                    focusRect.left + quarterEdgeLength, focusRect.top, paint);
            canvas.drawLine(focusRect.left, focusRect.bottom - quarterEdgeLength,
                    focusRect.left, focusRect.bottom, paint);
            canvas.drawLine(focusRect.left, focusRect.bottom,
                    focusRect.left + quarterEdgeLength, focusRect.bottom, paint);


            canvas.drawLine(focusRect.right - quarterEdgeLength, focusRect.top,
                    focusRect.right, focusRect.top, paint);
            canvas.drawLine(focusRect.right, focusRect.top,
                    focusRect.right, focusRect.top + quarterEdgeLength, paint);
            canvas.drawLine(focusRect.right, focusRect.bottom - quarterEdgeLength,
                    focusRect.right, focusRect.bottom, paint);
            canvas.drawLine(focusRect.right - quarterEdgeLength, focusRect.bottom,
                    focusRect.right, focusRect.bottom, paint);
        }
    }
    private boolean isCameraReady() {
        return MediaButtonReceiver.secondaryEnabled;
    }
    private boolean isMainActive() {
        return MainActivity.isActive();
    }
    private void notifyCameraCallback() {
        if (cameraCallback != null) {
            cameraCallback.openSettings();
        }
    }
    public void setCameraCallback(PageViewCallbacks callback) {
        cameraCallback = callback;
    }
    public void setButtonHandler(OverlayButtonHandler handler) {
        buttonHandler = handler;
    }
    public void setPreviewDestinationCallback(ScanSession callback) {
        cameraHelper = callback;
        listener = callback;
        cameraHelper4 = callback;
        overlayListener = callback;
    }
    public ScanSession getPreviewDestinationCallback() {
        return cameraHelper;
    }
    public void handleFocusResult(boolean success) {
        // The timer stops on every result, including failure, before any capture is attempted.
        if (autoSubmitOn) stopTimer();
        postInvalidate();
        // A successful focus clears the pending flag and captures before switching to auto focus,
        // while a failure keeps continuous focus. If the capture throws, the focus mode is not
        // changed and the error is dropped.
        try {
            if (success) {
                autoFocusPending = false;
                triggerCapture();
            }
            boolean continuous = !success;
            setContinuousOrAutoFocus(continuous);
        } catch (Exception e) {
            // ignore
        }
    }
    public boolean isFocusPending() { return autoFocusPending; }
    public void clearFocusPending() {
        autoFocusPending = false;

    }
    public boolean hasPreviewBitmap() {
        return previewBitmap != null;
    }
    public void rotateLeft() {
        // Adding 360 keeps the operand non-negative, because Java's % keeps the sign of the left
        // side. For example, 0 becomes (0 - 90 + 360) % 360 = 270, not -90.
        rotationDegrees = (rotationDegrees - 90 + 360) % 360;
    }
    @Override
    public boolean performClick() {
        return super.performClick();
    }
    public void setSeekListener(SeekBar seekbar) {
        seekbar.setOnSeekBarChangeListener(seekBarListener);
    }
    /**
     * The argument is not used; any mode only clears the active flag.
     */
    public void resetColorMode(ColorModeType mode) {
        colorModeActive = false;
    }
    public void setOverlayColor(int color) {
        pageIndex = color;
        invalidate();
    }
    public void triggerHapticIfZero(int deviceTriggerCode) {
        // Only zero reaches the call, so the constant passed is always 0, which Android defines as
        // LONG_PRESS.
        if (0 == deviceTriggerCode) {
            // the code itself is passed as the feedback constant
            performHapticFeedback(deviceTriggerCode);
        }
    }
    public static final String SEPARATOR_DOT = "\u00b7";
    public static float displayDensity;
    public static int currentSlot = 0;
    private float handleTouchX;
    private float handleTouchY;
    private ScanSession listener;
    private int pageOffset = 0;
    private int overlayAlpha = 128;
    private String fontName;
    private float imageScale;
    private PointF cornerTopRight;
    private PointF handleLeftMidOffset;
    private PointF handleLeftMidTop;
    private PointF handleBottomRightUp;
    private PointF bottomEdgeMidB;
    private PointF cornerBottomLeft;
    private PointF bottomRightEdgeA;
    private PointF handleBottomMid;
    private PointF centerEdgeA;
    private PointF centerEdgeB;
    private PointF centerEdgeC;
    private PointF cornerBottomRight2;
    private PointF bottomEdgeMidC;
    private PointF bottomEdgeMidD;
    private CornerType cornerType;
    // Routes touches to the toolbar buttons, the color picker, the drawing, text and
    // perspective tools of the preview.
    private void handleTouchEvent(MotionEvent event) {
        // The masked action ignores the pointer index bits, so secondary-pointer events do not
        // match these cases.
        int action = MotionEventCompat.getActionMasked(event);

        // On ACTION_DOWN, the branches are checked in order and only the first match runs, so
        // earlier rectangles win where they overlap. The mode flags (autoDirty, cropMode,
        // textMode, flipMode, autoEnabled) decide which buttons respond at all.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                int pointerIndex = MotionEventCompat.getActionIndex(event);

                float screenTouchX = MotionEventCompat.getX(event, pointerIndex);
                float screenTouchY = MotionEventCompat.getY(event, pointerIndex);

                // While the color picker is armed, this tap goes only to the picker, and no
                // toolbar button below is checked. A tap inside the image disarms the picker. A
                // tap outside reports a cancel and leaves it armed.
                if (isClickEnabled) {
                    if (listener != null) {
                        // This is the scale that fits the bitmap into the view minus a bar at the
                        // top and one at the bottom. For example, a view of 1080x1920 with 120 px
                        // bars and a bitmap of 2000x3000 gives min(0.54, 0.56) = 0.54, which
                        // places the image at left 0 and top 150.
                        float scale = Math.min((float) viewWidth / sourceBitmap.getWidth(), (float) (viewHeight - barHeight * 2) / sourceBitmap.getHeight());

                        // Calculate image bounds within the view
                        int left = (int) (viewWidth - sourceBitmap.getWidth() * scale) / 2;
                        int top = (int) (viewHeight - sourceBitmap.getHeight() * scale) / 2;
                        int scaledWidth = (int) (sourceBitmap.getWidth() * scale);
                        int scaledHeight = (int) (sourceBitmap.getHeight() * scale);

                        // Check if the touch event occurred within the image
                        if (screenTouchX >= left && screenTouchX <= left + scaledWidth &&
                                screenTouchY >= top && screenTouchY <= top + scaledHeight) {
                            // Touch occurred within the image

                            isClickEnabled = false;

                            // Convert the touch coordinates to the bitmap's coordinates
                            int bitmapX = (int) ((screenTouchX - left) / scale);
                            // Screen to bitmap coordinates, continuing the example: a touch at
                            // (540, 900) maps to (1000, 1388).
                            int bitmapY = (int) ((screenTouchY - top) / scale);

                            int totalRed = 0, totalGreen = 0, totalBlue = 0, count = 0;

                            // Loop through the surrounding points
                            for (int dy = -1; dy < 2; dy++) {
                                for (int dx = -1; dx < 2; dx++) {
                                    try {
                                        int pixel = sourceBitmap.getPixel(bitmapX + dx, bitmapY + dy);
                                        totalRed += Color.red(pixel);
                                        totalGreen += Color.green(pixel);
                                        totalBlue += Color.blue(pixel);
                                        count++;
                                    } catch (Exception e) {
                                        // Pixels outside the bitmap are skipped
                                    }
                                }
                            }

                            // Calculate the average color of the points around the selected point
                            int avgRed = (int) (totalRed / (float) count);
                            int avgGreen = (int) (totalGreen / (float) count);
                            int avgBlue = (int) (totalBlue / (float) count);

                            // Alpha is forced to 255, so the picked color is always opaque.
                            int avgColor = Color.argb(255, avgRed, avgGreen, avgBlue);

                            listener.removePage(avgColor);
                        } else {

                            listener.resume();
                        }

                    }
                } else if (!textMode && !flipMode && !autoEnabled && !autoDirty && !cropMode && isInsideRect(acceptRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = false;
                    if (listener != null) {
                        listener.saveAll();
                        triggerHapticIfZero(3);
                    }
                } else if (!textMode && !flipMode && !autoEnabled && !autoDirty && !cropMode && isInsideRect(deleteRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = false;
                    if (listener != null) {
                        listener.setMargins(pageIndex,getPreviewWidth(),getPreviewHeight());
                        triggerHapticIfZero(3);
                    }
                } else if (!textMode && !flipMode && !autoEnabled && !autoDirty && !cropMode && isInsideRect(chevronRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = false;
                    if (listener != null) {
                        listener.checkBounds(pageIndex - 1,getPreviewWidth(),getPreviewHeight());
                        triggerHapticIfZero(3);
                    }
                } else if (isInsideRect(firstPageRect, screenTouchX, screenTouchY, false)) {
                    if (autoDirty) {
                        autoDirty = false;
                    } else if (cropMode) {
                        clearPageList();
                    } else if (textMode) {
                        // Clear text elements or reset text settings
                        clearText();
                    } else if (flipMode) {
                        clearRotation();
                    } else if (autoEnabled) {
                        resetCrop();
                    } else {
                        if (listener != null)
                            if (pageCount > 0) {
                                listener.checkBounds(0,getPreviewWidth(),getPreviewHeight());
                                triggerHapticIfZero(0);
                            }
                    }
                    if (listener != null) {
                        listener.reset();
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(chevronBounds, screenTouchX, screenTouchY, false)) {
                        if (listener != null) {
                            listener.checkBounds(pageIndex + 1,getPreviewWidth(),getPreviewHeight());
                            triggerHapticIfZero(3);
                        }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && (isInsideRect(colorLensBounds, screenTouchX, screenTouchY, false) || isInsideRect(closeBounds, screenTouchX, screenTouchY, false))) {
                    if (listener != null) {
                        CameraPreview.setPreviewColorMode(ColorModeType.Color);
                        listener.checkBounds(pageIndex,getPreviewWidth(),getPreviewHeight());
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(colorLensPlusBounds, screenTouchX, screenTouchY, false)) {
                    // A snapshot of sourceBitmap is taken only while the preview is in plain Color
                    // mode. That way colorBitmap always holds the unfiltered image, and switching
                    // between ColorPlus, GrayScale and BW never filters an already filtered copy.
                    // The old snapshot is recycled before it is replaced.
                    if (listener != null) {
                        if (CameraPreview.getPreviewColorMode() == ColorModeType.Color) {
                            if (colorBitmap != null && !colorBitmap.isRecycled()) {
                                colorBitmap.recycle();
                            }

                            colorBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                        }

                        listener.validateImage(pageIndex,getPreviewWidth(),getPreviewHeight(),colorBitmap, ColorModeType.ColorPlus,CameraPreview.getEnhanceFraction());
                        CameraPreview.setPreviewColorMode(ColorModeType.ColorPlus);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(autoRect2, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        if (CameraPreview.getPreviewColorMode() == ColorModeType.Color) {
                            if (colorBitmap != null && !colorBitmap.isRecycled()) {
                                colorBitmap.recycle();
                            }

                            colorBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                        }
                        listener.validateImage(pageIndex,getPreviewWidth(),getPreviewHeight(),colorBitmap, ColorModeType.GrayScale,CameraPreview.getEnhanceFraction());
                        CameraPreview.setPreviewColorMode(ColorModeType.GrayScale);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(bwRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        if (CameraPreview.getPreviewColorMode() == ColorModeType.Color) {
                            if (colorBitmap != null && !colorBitmap.isRecycled()) {
                                colorBitmap.recycle();
                            }

                            colorBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                        }
                        listener.validateImage(pageIndex,getPreviewWidth(),getPreviewHeight(),colorBitmap, ColorModeType.BW,CameraPreview.getEnhanceFraction());
                        CameraPreview.setPreviewColorMode(ColorModeType.BW);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(captureHitRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.selectPage(activeToolId);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(checkBounds, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                            listener.validateSize(pageIndex,getPreviewWidth(),getPreviewHeight(),CameraPreview.getPreviewColorMode(),CameraPreview.getEnhanceFraction());
                            triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(cropMidRightRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        // Recording mode is entered only if the listener accepts the start.
                        if (listener.checkAllBounds(pageIndex,getPreviewWidth(),getPreviewHeight(), getPreviewListViewThumbnailWidth(),getPenWidthFrame() * 2,getColorRecording(),getPendingCaptureCount())) {
                            autoEnabled = true;
                            listener.reset();
                            triggerHapticIfZero(3);
                        }
                    }
                } else if ((textMode || cropMode) && isInsideRect(captureHitRect, screenTouchX, screenTouchY, false)) {
                        if (listener != null) {
                            listener.selectPage(activeToolId);
                            triggerHapticIfZero(3);
                        }
                } else if (isInsideRect(cropRect, screenTouchX, screenTouchY, false)) {
                    if (autoDirty) {

                        autoDirty = false;
                        if (listener != null) {
                            if (pageCount > 0) {

                                // Define the corner points of the cropped area in bitmap coordinates
                                try {
                                    // Handle points are in screen pixels. Subtracting the
                                    // clipBounds origin and dividing by fitScale maps them into
                                    // source-bitmap pixels. For example, a handle at (250, 400)
                                    // with clipBounds at (10, 160) and fitScale 0.5 maps to (480,
                                    // 480).
                                    Point orderedTopLeft = new Point(
                                            (int) ((cornerTopLeft2.x - clipBounds.left) / fitScale),
                                            (int) ((cornerTopLeft2.y - clipBounds.top) / fitScale)
                                    );
                                    Point orderedTopRight = new Point(
                                            (int) ((cornerTopRight.x - clipBounds.left) / fitScale),
                                            (int) ((cornerTopRight.y - clipBounds.top) / fitScale)
                                    );
                                    Point orderedBottomLeft = new Point(
                                            (int) ((cornerBottomLeft.x - clipBounds.left) / fitScale),
                                            (int) ((cornerBottomLeft.y - clipBounds.top) / fitScale)
                                    );
                                    Point orderedBottomRight = new Point(
                                            (int) ((cornerBottomRight2.x - clipBounds.left) / fitScale),
                                            (int) ((cornerBottomRight2.y - clipBounds.top) / fitScale)
                                    );

                                    // Calculate the width and height of the perspective transformed image
                                    double widthA = Math.sqrt(Math.pow(orderedTopRight.x - orderedTopLeft.x, 2) + Math.pow(orderedTopRight.y - orderedTopLeft.y, 2));
                                    double widthB = Math.sqrt(Math.pow(orderedBottomRight.x - orderedBottomLeft.x, 2) + Math.pow(orderedBottomRight.y - orderedBottomLeft.y, 2));
                                    double heightA = Math.sqrt(Math.pow(orderedBottomLeft.x - orderedTopLeft.x, 2) + Math.pow(orderedBottomLeft.y - orderedTopLeft.y, 2));
                                    double heightB = Math.sqrt(Math.pow(orderedBottomRight.x - orderedTopRight.x, 2) + Math.pow(orderedBottomRight.y - orderedTopRight.y, 2));

                                    int maxWidth = (int) Math.max(widthA, widthB);
                                    int maxHeight = (int) Math.max(heightA, heightB);


                                    // The original size must be read here, before sourceBitmap is
                                    // replaced by the de-warped result. After that swap,
                                    // getWidth()/getHeight() would return the output size, not the
                                    // size the corner points refer to.
                                    int originalWidth = sourceBitmap.getWidth();
                                    int originalHeight = sourceBitmap.getHeight();

                                    int topLeftX = orderedTopLeft.x;
                                    int topLeftY = orderedTopLeft.y;
                                    int topRightX = orderedTopRight.x;
                                    int topRightY = orderedTopRight.y;
                                    int bottomLeftX = orderedBottomLeft.x;
                                    int bottomLeftY = orderedBottomLeft.y;
                                    int bottomRightX = orderedBottomRight.x;
                                    int bottomRightY = orderedBottomRight.y;


                                    // Bitmap.createBitmap throws if maxWidth or maxHeight is 0.
                                    // That exception, like any other in this block, lands in the
                                    // catch below, so no crop is applied and sourceBitmap keeps
                                    // its old value.
                                    final Bitmap deWarpedBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                                    final Paint pnt=new Paint(Paint.ANTI_ALIAS_FLAG);
                                    final Canvas canvas = new Canvas(deWarpedBitmap);
                                    final Matrix matrix = new Matrix();
                                    final float[] matrixSource = new float[8];
                                    matrixSource [0]= topLeftX;
                                    matrixSource [1]= topLeftY;
                                    matrixSource [2]= topRightX;
                                    matrixSource [3]= topRightY;
                                    matrixSource [4]= bottomLeftX;
                                    matrixSource [5]= bottomLeftY;
                                    matrixSource [6]= bottomRightX;
                                    matrixSource [7]= bottomRightY;
                                    final float[] matrixDestination = new float[8];
                                    matrixDestination[0] = 0;
                                    matrixDestination[1] = 0;
                                    matrixDestination[2] = maxWidth;
                                    matrixDestination[3] = 0;
                                    matrixDestination[4] = 0;
                                    matrixDestination[5] = maxHeight;
                                    matrixDestination[6] = maxWidth;
                                    matrixDestination[7] = maxHeight;
                                    // The four points must be listed in the same order in both
                                    // arrays: top-left, top-right, bottom-left, bottom-right. With
                                    // four point pairs the matrix is a full perspective mapping
                                    // that sends the dragged quadrilateral onto the rectangle
                                    // (0,0)-(maxWidth,maxHeight). Swapping any pair in one array
                                    // mirrors or folds the output.
                                    matrix.setPolyToPoly(matrixSource, 0, matrixDestination, 0, 4);
                                    canvas.drawBitmap(sourceBitmap, matrix, pnt);


                                    // The preview switches to the de-warped result at once, before
                                    // the listener is told. The listener still gets the corner
                                    // points in the old bitmap's coordinates, together with the
                                    // original size read above.
                                    sourceBitmap = deWarpedBitmap;
                                    // A null color mode means no filter; any other mode is passed
                                    // on to be applied again after the crop.
                                    listener.setCorners(pageIndex,originalWidth,originalHeight,orderedTopLeft,orderedTopRight,orderedBottomRight,orderedBottomLeft,getPreviewWidth(),getPreviewHeight(),CameraPreview.getPreviewColorMode() == ColorModeType.Color ? null : CameraPreview.getPreviewColorMode(),CameraPreview.getEnhanceFraction());
                                    triggerHapticIfZero(3);

                                }
                                catch (Exception e){
                                    // The crop is skipped when it cannot be computed
                                }
                            }
                        }
                    } else if (cropMode) {
                        cropMode = false;
                        if (listener != null) {
                            // The drawing is sent only when there is a placed thumbnail or the
                            // first stroke has at least two points. Either way, cropMode has
                            // already been cleared.
                            if (strokes.size() > 0 && strokes.get(0).points.size() > 1 || bmThumb != null) {
                                fitScale = Math.min((float) viewWidth/sourceBitmap.getWidth(), (float) (viewHeight - 2 * barHeight)/sourceBitmap.getHeight());
                                int offsetX =(int) (viewWidth - (sourceBitmap.getWidth() * fitScale)) / 2;
                                int offsetY = (int) (viewHeight - (sourceBitmap.getHeight() * fitScale)) / 2;
                                int drwBWidth = (int) (sourceBitmap.getWidth() * fitScale);
                                int drwBHeight = (int) (sourceBitmap.getHeight() * fitScale);
                                // The listener gets copies of the strokes and their points, so
                                // later edits to strokes do not change what was sent.
                                ArrayList<PenStroke> origStrokes = new ArrayList<>();
                                for (PenStroke penStroke : strokes) {
                                    PenStroke origStroke = new PenStroke(penStroke.widthType,penStroke.color);
                                    origStrokes.add(origStroke);

                                    for (PointF point : penStroke.points) {
                                        origStroke.points.add(new PointF(point.x,point.y));
                                    }
                                }
                                int cropboundsLeft = 0,cropboundsTop = 0,boundsWidth = 0,boundsHeight = 0;

                                // The box values stay 0 when no thumbnail was placed.
                                if (bmThumb != null) {
                                    cropboundsLeft = (int) cropBounds.left;
                                    cropboundsTop = (int) cropBounds.top;
                                    boundsWidth = (int) cropBounds.width();
                                    boundsHeight = (int) cropBounds.height();
                                }
                                listener.processFrame(pageIndex,offsetX,offsetY,drwBWidth,drwBHeight,origStrokes,bmThumb,cropboundsLeft,cropboundsTop,boundsWidth,boundsHeight,getPreviewWidth(),getPreviewHeight(),CameraPreview.getPreviewColorMode() == ColorModeType.Color ? null : CameraPreview.getPreviewColorMode(),CameraPreview.getEnhanceFraction());
                                triggerHapticIfZero(3);
                            }
                        }
                    } else if (textMode) {
                        textMode = false;
                        lastClickTime = System.nanoTime();

                        if (!displayName.isEmpty()) {
                            if (listener != null) {
                                fitScale = Math.min((float) viewWidth / sourceBitmap.getWidth(), (float) (viewHeight - 2 * barHeight) / sourceBitmap.getHeight());
                                int offsetX = (int) (viewWidth - (sourceBitmap.getWidth() * fitScale)) / 2;
                                int offsetY = (int) (viewHeight - (sourceBitmap.getHeight() * fitScale)) / 2;
                                // The text box is sent relative to the top-left of the drawn
                                // image, not of the view.
                                int textBoundsLeft = clipRectB.left - offsetX;
                                int textBoundsTop = clipRectB.top - offsetY;
                                int boundsWidth = clipRectB.width();
                                int drwBWidth = (int) (sourceBitmap.getWidth() * fitScale);
                                int drwBHeight = (int) (sourceBitmap.getHeight() * fitScale);
                                float rtnVal = scaleBy15((float)MainActivity.textSize);
                                listener.configureScan(pageIndex, textBoundsLeft, textBoundsTop, boundsWidth, drwBWidth, drwBHeight, displayName, rtnVal,MainActivity.penColor,getPreviewWidth(),getPreviewHeight(),CameraPreview.getPreviewColorMode() == ColorModeType.Color ? null : CameraPreview.getPreviewColorMode(),CameraPreview.getEnhanceFraction());
                                // After applying, the text is cleared and the rectangle collapses
                                // to zero size at its top-left corner, ready for the next text.
                                displayName = "";
                                clipRectB.right = clipRectB.left;
                                clipRectB.bottom = clipRectB.top;
                                triggerHapticIfZero(3);
                            }
                        }
                    } else if (flipMode) {
                        flipMode = false;
                        if (listener != null) {
                            listener.setCropRegion(pageIndex,rotationDegrees,getPreviewWidth(),getPreviewHeight(),CameraPreview.getPreviewColorMode() == ColorModeType.Color ? null : CameraPreview.getPreviewColorMode(),CameraPreview.getEnhanceFraction());
                            triggerHapticIfZero(3);
                        }
                    } else if (autoEnabled) {
                        autoEnabled = false;
                        if (listener != null) {
                            listener.setRotation(pageIndex,getPreviewWidth(),getPreviewHeight(),true);
                            triggerHapticIfZero(3);
                        }
                    } else
                    {
                        if (listener != null) {
                            if (pageCount > 0) {
                                listener.checkBounds(pageCount - 1,getPreviewWidth(),getPreviewHeight());
                                triggerHapticIfZero(3);
                            }
                        }
                    }
                }else if (!autoDirty && !textMode && !flipMode && cropMode && isInsideRect(midTopRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.setPageOrder(midTopRect.left,midTopRect.height(),midTopRect.width());
                        triggerHapticIfZero(3);
                    }
                }  else if (!autoDirty && (cropMode || textMode) && isInsideRect(addImageBounds, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.start();
                        triggerHapticIfZero(3);
                    }
                }  else if (!autoDirty && (cropMode || textMode) && isInsideRect(colorBounds, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.deletePage(MainActivity.penColor);
                        triggerHapticIfZero(3);
                    }
                } else if (!autoDirty && !cropMode && !textMode && !flipMode && !autoEnabled && isInsideRect(cornerTopRightRect, screenTouchX, screenTouchY, false)) {
                    // This branch runs only when textMode is false, so the toggle always turns
                    // text mode on. It stays on even if no listener is set.
                    textMode = !textMode;
                    if (listener != null)
                        if (textMode) {
                            listener.setName(displayName);
                            activeToolId = 2;
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (!autoDirty && textMode && isInsideRect(cornerBottomLeftRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.flipHorizontal();
                        triggerHapticIfZero(3);
                    }
                } else if (!autoDirty && !cropMode && !textMode && !flipMode && !autoEnabled && isInsideRect(cornerBottomLeftRect, screenTouchX, screenTouchY, false)) {
                    flipMode = !flipMode;
                    if (listener != null)
                        if (flipMode) {
                            listener.rotateLeft();
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (!autoDirty && !cropMode && !textMode && flipMode && !autoEnabled && isInsideRect(cornerBottomLeftRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null)
                        if (flipMode) {
                            listener.rotateLeft();
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (!autoDirty && !textMode && !flipMode && !cropMode && !autoEnabled && isInsideRect(filterRect, screenTouchX, screenTouchY, false)) {
                    // This branch runs only when cropMode is false, so the toggle always enters
                    // drawing mode.
                    cropMode = !cropMode;
                    if (listener != null)
                        if (cropMode) {
                            listener.pause();
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (cropMode && isInsideRect(deleteStrokeRect, screenTouchX, screenTouchY, false)) {
                    if (bmThumb != null) {
                        clearBitmap();
                        // The stamp taken off is forgotten too: the next add image asks for a picture.
                        new DeleteImageAsync(MainActivity.signaturePath, null, (MainActivity) getContext()).execute();
                        invalidate();
                    } else if (strokes.size() > 0) {
                        // The newest stroke is removed first. A trailing stroke with no points
                        // comes from an ACTION_DOWN that added nothing. It is dropped together
                        // with the stroke before it, so one tap always undoes one visible stroke.
                        // For example, [A(5 points), B(0 points)] becomes [].
                        int lastIndex = strokes.size() - 1;
                        if (strokes.get(lastIndex).points.size() > 0) {
                            strokes.get(lastIndex).points.clear();
                            strokes.remove(lastIndex);
                        } else {
                            // An empty stroke is removed together with the one before it
                            strokes.remove(lastIndex);
                            if (strokes.size() > 0)
                            {
                                // After the first remove, lastIndex - 1 is the index of the new
                                // last element.
                                strokes.get(lastIndex - 1).points.clear();
                                strokes.remove(lastIndex - 1);
                            }
                        }

                        invalidate();
                    }
                } else if (!cropMode && !textMode && !flipMode && !autoDirty && !autoEnabled && isInsideRect(bottomEdgeRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = true;
                    if (listener != null)
                    {
                        listener.autoCrop();
                        triggerHapticIfZero(3);
                    }
                    resetHandles();
                } else if (autoDirty) {
                    handleTouchX = screenTouchX;
                    handleTouchY = screenTouchY;

                    // The handle drag follows the first pointer of the gesture by its id.
                    // ACTION_UP sets the id back to -1.
                    cornerPointerId = MotionEventCompat.getPointerId(event, 0);

                    // Check if the touch event is near a handle point
                    if (isNearPoint(cornerTopLeft2, screenTouchX, screenTouchY)) {
                        activeHandle2 =  1;
                    }
                    else if (isNearPoint(bottomRightPoint, screenTouchX, screenTouchY)) {
                        activeHandle2 =  2;
                    } else if (isNearPoint(cornerTopRight, screenTouchX, screenTouchY)) {
                        activeHandle2 =  3;
                    } else if (isNearPoint(flipPoint, screenTouchX, screenTouchY)) {
                        activeHandle2 =  4;
                    } else if (isNearPoint(dragStartPoint, screenTouchX, screenTouchY)) {
                        activeHandle2 =  5;
                    } else if (isNearPoint(cornerBottomLeft, screenTouchX, screenTouchY)) {
                        activeHandle2 =  6;
                    } else if (isNearPoint(handleBottomMid, screenTouchX, screenTouchY)) {
                        activeHandle2 =  7;
                    } else if (isNearPoint(cornerBottomRight2, screenTouchX, screenTouchY)) {
                        activeHandle2 =  8;
                    } else {
                        activeHandle2 = 0;
                    }
                } else if (cropMode) {

                    // A new stroke is started only when there is no thumbnail and the last stroke
                    // already has points. A tap that adds no point reuses the empty stroke instead
                    // of stacking more of them.
                    if (bmThumb == null && (strokes.size() == 0 || strokes.get(strokes.size() - 1).points.size() > 0)) {
                        strokes.add(new PenStroke(MainActivity.penWidthType, MainActivity.penColor));
                    }

                    lastTouchX = screenTouchX;
                    lastTouchY = screenTouchY;

                    // drawPointerId holds the pointer id of the drawing or thumbnail drag and is
                    // -1 when none is active.
                    drawPointerId = MotionEventCompat.getPointerId(event, 0);
                    if (bmThumb == null) {
                        addPointIfInside(screenTouchX, screenTouchY);
                    } else {
                        if (isNearPointXY(cropBounds.left, cropBounds.top, screenTouchX, screenTouchY)) {
                            cropDragMode = 2;
                        } else if (isNearPointXY(cropBounds.right, cropBounds.top, screenTouchX, screenTouchY)) {
                            cropDragMode = 3;
                        } else if (isNearPointXY(cropBounds.left, cropBounds.bottom, screenTouchX, screenTouchY)) {
                            cropDragMode = 4;
                        } else if (isNearPointXY(cropBounds.right, cropBounds.bottom, screenTouchX, screenTouchY)) {
                            cropDragMode = 5;
                        } else if (cropBounds.contains(screenTouchX, screenTouchY)) {
                            lastTouchPoint.x = lastTouchX - touchPoint.x;
                            lastTouchPoint.y = lastTouchY - touchPoint.y;
                            cropDragMode = 1;
                        } else {
                            lastTouchPoint.x = 0;
                            lastTouchPoint.y = 0;

                            cropDragMode = 0;
                        }
                    }
                } else if (textMode) {
                    moveStartX = screenTouchX;
                    moveStartY = screenTouchY;

                    // The press time is stored so ACTION_UP can tell a short tap from a drag.
                    lastClickTime =  System.nanoTime();

                    dividerHeight = MotionEventCompat.getPointerId(event, 0);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                RectF physicalImage;

                // This runs only while a drawing or thumbnail gesture started on ACTION_DOWN.
                if (drawPointerId != -1) {
                    int pointerIndexMove = MotionEventCompat.findPointerIndex(event, drawPointerId);

                    float screenX = MotionEventCompat.getX(event, pointerIndexMove);
                    float screenY = MotionEventCompat.getY(event, pointerIndexMove);
                    float newWidth, newHeight;

                    physicalImage = computeFitRect();

                    float cropWidth = 0f, cropHeight = 0f;
                    float cropLeft = 0f, cropTop = 0f;

                    // While the thumbnail is being moved, the clamp range for the finger is
                    // shifted by the grab offset and narrowed by the box size, so the whole box
                    // stays on the image. For example, with an image from x=0 to 1000, a box 200
                    // wide and a grab offset of 50, the finger is held to 50..850, which keeps the
                    // box's left edge within 0..800.
                    if (bmThumb != null && cropDragMode == 1) {
                        cropWidth = cropBounds.width();
                        cropHeight = cropBounds.height();

                        cropLeft = lastTouchPoint.x;
                        cropTop = lastTouchPoint.y;
                    }

                    // The finger position is clamped to the image first, so strokes and the box
                    // cannot leave it.
                    if (screenX < physicalImage.left + cropLeft) {
                        screenX = physicalImage.left + cropLeft;
                    } else if (screenX > physicalImage.right - cropWidth + cropLeft) {
                        screenX = physicalImage.right - cropWidth + cropLeft;
                    }

                    if (screenY < physicalImage.top + cropTop) {
                        screenY = physicalImage.top + cropTop;
                    } else if (screenY > physicalImage.bottom - cropHeight + cropTop) {
                        screenY = physicalImage.bottom - cropHeight + cropTop;
                    }

                    float dx = screenX - lastTouchX;
                    float dy = screenY - lastTouchY;

                    if (dx != 0f || dy != 0f && screenX <= physicalImage.right && screenX >= physicalImage.left && screenY >= physicalImage.top && screenY <= physicalImage.bottom) {
                        lastTouchX = screenX;
                        lastTouchY = screenY;

                        if (bmThumb != null) {
                            float physicalImageWidth;
                            float physicalImageHeight;
                            float dragAdjustment;

                            // Cases 2 to 5 resize the thumbnail box from one corner while the
                            // opposite corner stays anchored. The step is the larger of |dx| and
                            // |dy|, and it is negative when the corner moves inward.
                            // computeFitScale keeps the thumbnail's aspect ratio. A new size is
                            // taken only if it is more than twice handleSize and fits inside the
                            // image. If the resized box then sticks out past an image edge, the
                            // box is shifted back by the overshoot, keeping its size.
                            switch (cropDragMode) {
                                // touchPoint follows the box's top-left corner. The grab offset
                                // stored on ACTION_DOWN is measured against it.
                                case 1: // Dragging cropBounds
                                    touchPoint.x += dx;
                                    touchPoint.y += dy;

                                    cropBounds.left += dx;
                                    cropBounds.right += dx;
                                    cropBounds.top += dy;
                                    cropBounds.bottom += dy;
                                    break;
                                case 2: // Dragging top-left corner
                                    // For the top-left corner, moving right or down shrinks the
                                    // box. For example, dx=-3 and dy=5 give a step of 5, which
                                    // becomes -5 because dy is positive.
                                    dragAdjustment = Math.max(Math.abs(dx), Math.abs(dy));
                                    if (dx > 0 || dy > 0) {
                                        dragAdjustment *= -1;
                                    }

                                    newWidth = cropBounds.width() + dragAdjustment;
                                    newHeight = cropBounds.height() + dragAdjustment;

                                    imageScale = computeFitScale(newWidth, newHeight, bmThumb.getWidth(), bmThumb.getHeight());

                                    float bmWidth = bmThumb.getWidth() * imageScale;
                                    float bmHeight = bmThumb.getHeight() * imageScale;

                                    if (bmWidth > handleSize * 2 && bmWidth <= physicalImage.width() && bmHeight > handleSize * 2 && bmHeight <= physicalImage.height()) {
                                        cropBounds.left = cropBounds.right - (bmWidth);
                                        cropBounds.top = cropBounds.bottom - (bmHeight);

                                        if (cropBounds.left < physicalImage.left) {
                                            physicalImageWidth = physicalImage.left - cropBounds.left;

                                            cropBounds.left += physicalImageWidth;

                                            cropBounds.right += physicalImageWidth;
                                        }

                                        if (cropBounds.top < physicalImage.top) {
                                            physicalImageHeight = physicalImage.top - cropBounds.top;

                                            cropBounds.top += physicalImageHeight;

                                            cropBounds.bottom += physicalImageHeight;
                                        }

                                        touchPoint.x = cropBounds.left;
                                        touchPoint.y = cropBounds.top;
                                    }
                                    break;
                                case 3: // Dragging top-right corner
                                    dragAdjustment = Math.max(Math.abs(dx), Math.abs(dy));
                                    if (dx < 0 || dy > 0) {
                                        dragAdjustment *= -1;
                                    }

                                    newWidth = cropBounds.width() + dragAdjustment;
                                    newHeight = cropBounds.height() + dragAdjustment;

                                    imageScale = computeFitScale(newWidth, newHeight, bmThumb.getWidth(), bmThumb.getHeight());

                                    bmWidth = (bmThumb.getWidth() * imageScale);
                                    bmHeight = (bmThumb.getHeight() * imageScale);

                                    if (bmWidth > handleSize * 2 && bmWidth <= physicalImage.width() && bmHeight > handleSize * 2 && bmHeight <= physicalImage.height()) {
                                        cropBounds.right = cropBounds.left + (bmWidth);
                                        cropBounds.top = cropBounds.bottom - (bmHeight);

                                        if (cropBounds.right > physicalImage.right) {
                                            physicalImageWidth = cropBounds.right - physicalImage.right;

                                            cropBounds.left -= physicalImageWidth;

                                            cropBounds.right -= physicalImageWidth;
                                        }

                                        if (cropBounds.top < physicalImage.top) {
                                            physicalImageHeight = physicalImage.top - cropBounds.top;

                                            cropBounds.top += physicalImageHeight;

                                            cropBounds.bottom += physicalImageHeight;
                                        }
                                        touchPoint.x = cropBounds.left;
                                        touchPoint.y = cropBounds.top;
                                    }
                                    break;
                                case 4: // Dragging bottom-left corner
                                    dragAdjustment = Math.max(Math.abs(dx), Math.abs(dy));
                                    if (dx > 0 || dy < 0) {
                                        dragAdjustment *= -1;
                                    }

                                    newWidth = cropBounds.width() + dragAdjustment;
                                    newHeight = cropBounds.height() + dragAdjustment;

                                    imageScale = computeFitScale(newWidth, newHeight, bmThumb.getWidth(), bmThumb.getHeight());

                                    bmWidth = (bmThumb.getWidth() * imageScale);
                                    bmHeight = (bmThumb.getHeight() * imageScale);

                                    if (bmWidth > handleSize * 2 && bmWidth <= physicalImage.width() && bmHeight > handleSize * 2 && bmHeight <= physicalImage.height()) {
                                        cropBounds.left = cropBounds.right - (bmWidth);
                                        cropBounds.bottom = cropBounds.top + (bmHeight);

                                        if (cropBounds.left < physicalImage.left) {
                                            physicalImageWidth = physicalImage.left - cropBounds.left;

                                            cropBounds.left += physicalImageWidth;

                                            cropBounds.right += physicalImageWidth;
                                        }

                                        if (cropBounds.bottom > physicalImage.bottom) {
                                            physicalImageHeight = cropBounds.bottom - physicalImage.bottom;

                                            cropBounds.top -= physicalImageHeight;

                                            cropBounds.bottom -= physicalImageHeight;
                                        }
                                        touchPoint.x = cropBounds.left;
                                        touchPoint.y = cropBounds.top;
                                    }
                                    break;
                                case 5: // Dragging bottom-right corner

                                    dragAdjustment = Math.max(Math.abs(dx), Math.abs(dy));
                                    if (dx < 0 || dy < 0) {
                                        dragAdjustment *= -1;
                                    }

                                    newWidth = cropBounds.width() + dragAdjustment;
                                    newHeight = cropBounds.height() + dragAdjustment;
                                    if (newWidth > (handleSize * 2) && newWidth <= physicalImage.width() && newHeight > (handleSize * 2) && newHeight <= physicalImage.height()) {

                                        imageScale = computeFitScale(newWidth, newHeight, bmThumb.getWidth(), bmThumb.getHeight());

                                        bmWidth = (bmThumb.getWidth() * imageScale);
                                        bmHeight = (bmThumb.getHeight() * imageScale);

                                        cropBounds.right = cropBounds.left + (bmWidth);
                                        cropBounds.bottom = cropBounds.top + (bmHeight);

                                        if (cropBounds.right > physicalImage.right) {
                                            physicalImageWidth = cropBounds.right - physicalImage.right;

                                            cropBounds.left -= physicalImageWidth;

                                            cropBounds.right -= physicalImageWidth;
                                        }

                                        if (cropBounds.bottom > physicalImage.bottom) {
                                            physicalImageHeight = cropBounds.bottom - physicalImage.bottom;

                                            cropBounds.top -= physicalImageHeight;

                                            cropBounds.bottom -= physicalImageHeight;
                                        }

                                        touchPoint.x = cropBounds.left;
                                        touchPoint.y = cropBounds.top;
                                    }

                                    break;
                            }
                            invalidate();
                        } else
                        if (addPointIfInside(screenX, screenY))
                            invalidate();

                    }
                }

                // dividerHeight holds the pointer id of the text drag and is -1 when none is
                // active.
                if (dividerHeight != -1 && !isScrollable() && !isInteractive()) {

                    int pointerIndexMove = MotionEventCompat.findPointerIndex(event, dividerHeight);

                    float drawTouchX = MotionEventCompat.getX(event, pointerIndexMove);
                    float drawTouchY = MotionEventCompat.getY(event, pointerIndexMove);

                    float dx = drawTouchX - moveStartX;
                    float dy = drawTouchY - moveStartY;

                    if (dx != 0f || dy != 0f) {

                        fitScale = Math.min((float) viewWidth / sourceBitmap.getWidth(),
                                (float) (viewHeight - 2 * barHeight) / sourceBitmap.getHeight());

                        int offsetX =(int) (viewWidth - (sourceBitmap.getWidth() * fitScale)) / 2;
                        int offsetY = (int) (viewHeight - (sourceBitmap.getHeight() * fitScale)) / 2;
                        float drwWidth = sourceBitmap.getWidth() * fitScale;
                        float drwHeight = sourceBitmap.getHeight() * fitScale;

                        // The corner is worked out again on every move from the last touch
                        // position. handleSize is the tolerance, and a touch away from all four
                        // corners (None) moves the whole text rectangle.
                        cornerType = getTouchedCorner(clipRectB, handleSize, (int) moveStartX, (int) moveStartY);

                        // Adjust the clipRectB using the switch statement
                        switch (cornerType) {
                            case UL:
                                clipRectB.left += dx;
                                clipRectB.top += dy;
                                break;
                            case UR:
                                clipRectB.right += dx;
                                clipRectB.top += dy;
                                break;
                            case BL:
                                clipRectB.left += dx;
                                clipRectB.bottom += dy;
                                break;
                            case BR:
                                clipRectB.right += dx;
                                clipRectB.bottom += dy;
                                break;
                            case None:
                                clipRectB.left += dx;
                                clipRectB.right += dx;
                                clipRectB.top += dy;
                                clipRectB.bottom += dy;
                                break;
                        }

                        // Ensure the adjusted clipRectB stays within the drawn image
                        if (clipRectB.left + dx < offsetX) {
                            clipRectB.left = offsetX;
                        }
                        else if (clipRectB.right + dx > offsetX + drwWidth) {
                            clipRectB.right = (int) (offsetX + drwWidth);
                        }

                        if (clipRectB.top + dy < offsetY) {
                            clipRectB.top = offsetY;
                        }
                        else if (clipRectB.bottom + dy > offsetY + drwHeight) {
                            int bottomLimit = (int) (offsetY + drwHeight);
                            int diff = clipRectB.bottom - bottomLimit;
                            clipRectB.bottom = bottomLimit;
                            clipRectB.top -= diff;
                        }

                        moveStartX = drawTouchX;
                        moveStartY = drawTouchY;

                        invalidate();
                    }
                }

                // This runs only while a perspective gesture is active. activeHandle2 0 leaves all
                // points unchanged.
                if (cornerPointerId != -1) {

                    int pointerIndexMove = MotionEventCompat.findPointerIndex(event, cornerPointerId);

                    float drawTouchX = MotionEventCompat.getX(event, pointerIndexMove);
                    float drawTouchY = MotionEventCompat.getY(event, pointerIndexMove);

                    float dx = drawTouchX - handleTouchX;
                    float dy = drawTouchY - handleTouchY;

                    // Update the corner point based on the dragged handle
                    switch (activeHandle2) {
                        case 1: // Top-left corner handle
                            // A corner moves only while it stays inside clipBounds on the sides it
                            // can cross. It is then pushed back so it stays at least handleSize *
                            // 4 from the corners across from it. With the default handleSize of 6,
                            // that gap is 24 px.
                            if (cornerTopLeft2.x + dx >= clipBounds.left && cornerTopLeft2.y + dy >= clipBounds.top) {
                                cornerTopLeft2.x += dx;
                                cornerTopLeft2.y += dy;
                                if (cornerTopLeft2.x + (handleSize * 4) > cornerTopRight.x) {
                                    cornerTopLeft2.x = cornerTopRight.x - (handleSize * 4);
                                }

                                if (cornerTopLeft2.x + (handleSize * 4) > cornerBottomRight2.x) {
                                    cornerTopLeft2.x = cornerBottomRight2.x - (handleSize * 4);
                                }

                                if (cornerTopLeft2.y + (handleSize * 4) > cornerBottomLeft.y) {
                                    cornerTopLeft2.y = cornerBottomLeft.y - (handleSize * 4);
                                }

                                // Moving a corner changes the midpoints of the two edges that meet
                                // there. Those midpoints and the derived points along both edges
                                // must be recomputed before the next draw.
                                bottomRightPoint.x = (cornerTopLeft2.x + cornerTopRight.x) / 2;
                                bottomRightPoint.y = (cornerTopLeft2.y + cornerTopRight.y) / 2;
                                flipPoint.x = (cornerTopLeft2.x + cornerBottomLeft.x) / 2;
                                flipPoint.y = (cornerTopLeft2.y + cornerBottomLeft.y) / 2;

                                computeOffsets(cornerTopLeft2, bottomRightPoint, handlePoint2, handlePoint5, handleSize);
                                computeOffsets(bottomRightPoint, cornerTopRight, handlePoint6, handlePoint8, handleSize);
                                computeOffsets(cornerTopLeft2, flipPoint, bottomLeftPoint, handleLeftMidTop, handleSize);
                                computeOffsets(flipPoint, cornerBottomLeft, anchorPoint, bottomEdgeMidB, handleSize);
                            }
                            break;
                        // Dragging the top-edge midpoint moves only y, on the midpoint and both
                        // top corners. The side midpoints are then recomputed.
                        case 2: // Top-mid handle
                            if (bottomRightPoint.y + dy >= clipBounds.top && cornerTopLeft2.y + dy >= clipBounds.top && cornerTopRight.y + dy >= clipBounds.top) {
                                bottomRightPoint.y += dy;
                                cornerTopLeft2.y += dy;
                                cornerTopRight.y += dy;
                                flipPoint.x = (cornerTopLeft2.x + cornerBottomLeft.x) / 2;
                                flipPoint.y = (cornerTopLeft2.y + cornerBottomLeft.y) / 2;
                                dragStartPoint.x = (cornerTopRight.x + cornerBottomRight2.x) / 2;
                                dragStartPoint.y = (cornerTopRight.y + cornerBottomRight2.y) / 2;
                            }
                            break;
                        case 3: // Top-right corner handle
                            if (cornerTopRight.x + dx <= clipBounds.right && cornerTopRight.y + dy >= clipBounds.top) {
                                cornerTopRight.x += dx;
                                cornerTopRight.y += dy;
                                if (cornerTopLeft2.x + (handleSize * 4) > cornerTopRight.x) {
                                    cornerTopRight.x = cornerTopLeft2.x + (handleSize * 4);
                                }
                                if (cornerTopRight.y + (handleSize * 4) > cornerBottomRight2.y) {
                                    cornerTopRight.y = cornerBottomRight2.y - (handleSize * 4);
                                }
                                bottomRightPoint.x = (cornerTopLeft2.x + cornerTopRight.x) / 2;
                                bottomRightPoint.y = (cornerTopLeft2.y + cornerTopRight.y) / 2;
                                dragStartPoint.x = (cornerTopRight.x + cornerBottomRight2.x) / 2;
                                dragStartPoint.y = (cornerTopRight.y + cornerBottomRight2.y) / 2;

                                computeOffsets(cornerTopLeft2, bottomRightPoint, handlePoint2, handlePoint5, handleSize);
                                computeOffsets(bottomRightPoint, cornerTopRight, handlePoint6, handlePoint8, handleSize);
                                computeOffsets(cornerTopRight, dragStartPoint, handleLeftMidOffset, dragEndPoint, handleSize);
                                computeOffsets(dragStartPoint, cornerBottomRight2, bottomRightEdgeA, handleBottomRightUp, handleSize);
                            }
                            break;
                        // An edge-midpoint drag moves both corners of that edge by the same delta,
                        // so the edge keeps its direction. For the left edge, the move is refused
                        // outright when it would bring either left corner within handleSize * 4 of
                        // either right corner.
                        case 4: // Left-mid handle
                            if (flipPoint.x + dx >= clipBounds.left && cornerTopLeft2.x + dx >= clipBounds.left && cornerBottomLeft.x + dx >= clipBounds.left) {
                                if ((cornerTopLeft2.x + (handleSize * 4)) + dx <= cornerTopRight.x && (cornerTopLeft2.x + (handleSize * 4)) + dx <= cornerBottomRight2.x &&
                                        (cornerBottomLeft.x + (handleSize * 4)) + dx <= cornerTopRight.x && (cornerBottomLeft.x + (handleSize * 4)) + dx <= cornerBottomRight2.x) {
                                    flipPoint.x += dx;
                                    cornerTopLeft2.x += dx;
                                    cornerBottomLeft.x += dx;
                                    bottomRightPoint.x = (cornerTopLeft2.x + cornerTopRight.x) / 2;
                                    bottomRightPoint.y = (cornerTopLeft2.y + cornerTopRight.y) / 2;
                                    handleBottomMid.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                    handleBottomMid.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
                                }
                            }
                            break;
                        case 5: // Right-mid handle
                            if (dragStartPoint.x + dx <= clipBounds.right && cornerTopRight.x + dx <= clipBounds.right && cornerBottomRight2.x + dx <= clipBounds.right) {
                                if ((cornerTopLeft2.x+(handleSize*4)) + dx <= cornerTopRight.x && (cornerTopLeft2.x+(handleSize*4)) + dx <= cornerBottomRight2.x &&
                                        (cornerBottomLeft.x+(handleSize*4)) + dx <= cornerTopRight.x && (cornerBottomLeft.x+(handleSize*4)) + dx <= cornerBottomRight2.x) {
                                    dragStartPoint.x += dx;
                                    cornerTopRight.x += dx;
                                    cornerBottomRight2.x += dx;
                                    bottomRightPoint.x = (cornerTopLeft2.x + cornerTopRight.x) / 2;
                                    bottomRightPoint.y = (cornerTopLeft2.y + cornerTopRight.y) / 2;
                                    handleBottomMid.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                    handleBottomMid.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
                                }
                            }
                            break;
                        case 6: // Bottom-left corner handle
                            if (cornerBottomLeft.x + dx >= clipBounds.left && cornerBottomLeft.y + dy <= clipBounds.bottom) {
                                cornerBottomLeft.x += dx;
                                cornerBottomLeft.y += dy;
                                if (cornerBottomLeft.x + (handleSize * 4) > cornerTopRight.x) {
                                    cornerBottomLeft.x = cornerTopRight.x - (handleSize * 4);
                                }

                                if (cornerBottomLeft.x + (handleSize * 4) > cornerBottomRight2.x) {
                                    cornerBottomLeft.x = cornerBottomRight2.x - (handleSize * 4);
                                }

                                if (cornerTopLeft2.y + (handleSize * 4) > cornerBottomLeft.y) {
                                    cornerBottomLeft.y = cornerTopLeft2.y + (handleSize * 4);
                                }

                                handleBottomMid.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                handleBottomMid.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
                                flipPoint.x = (cornerTopLeft2.x + cornerBottomLeft.x) / 2;
                                flipPoint.y = (cornerTopLeft2.y + cornerBottomLeft.y) / 2;

                                computeOffsets(cornerBottomLeft, handleBottomMid, centerEdgeA, centerEdgeB, handleSize);
                                computeOffsets(handleBottomMid, cornerBottomRight2, centerEdgeC, bottomEdgeMidC, handleSize);
                                computeOffsets(cornerTopLeft2, flipPoint, bottomLeftPoint, handleLeftMidTop, handleSize);
                                computeOffsets(flipPoint, cornerBottomLeft, anchorPoint, bottomEdgeMidB, handleSize);
                            }
                            break;
                        // Dragging the bottom-edge midpoint moves only y, on the midpoint and both
                        // bottom corners. It is allowed only while all three stay above
                        // clipBounds.bottom.
                        case 7: // Bottom-mid handle
                            if (handleBottomMid.y + dy <= clipBounds.bottom && cornerBottomLeft.y + dy <= clipBounds.bottom && cornerBottomRight2.y + dy <= clipBounds.bottom) {
                                handleBottomMid.y += dy;
                                cornerBottomLeft.y += dy;
                                cornerBottomRight2.y += dy;
                                flipPoint.x = (cornerTopLeft2.x + cornerBottomLeft.x) / 2;
                                flipPoint.y = (cornerTopLeft2.y + cornerBottomLeft.y) / 2;
                                dragStartPoint.x = (cornerTopRight.x + cornerBottomRight2.x) / 2;
                                dragStartPoint.y = (cornerTopRight.y + cornerBottomRight2.y) / 2;
                            }
                            break;
                        case 8: // Bottom-right corner handle
                            if (cornerBottomRight2.x + dx <= clipBounds.right && cornerBottomRight2.y + dy <= clipBounds.bottom) {
                                cornerBottomRight2.x += dx;
                                cornerBottomRight2.y += dy;
                                if (cornerTopLeft2.x + (handleSize * 4) > cornerBottomRight2.x) {
                                    cornerBottomRight2.x = cornerTopLeft2.x + (handleSize * 4);
                                }

                                if (cornerBottomLeft.x + (handleSize * 4) > cornerBottomRight2.x) {
                                    cornerBottomRight2.x = cornerBottomLeft.x + (handleSize * 4);
                                }

                                handleBottomMid.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                handleBottomMid.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
                                dragStartPoint.x = (cornerTopRight.x + cornerBottomRight2.x) / 2;
                                dragStartPoint.y = (cornerTopRight.y + cornerBottomRight2.y) / 2;

                                computeOffsets(cornerBottomLeft, handleBottomMid, centerEdgeA, centerEdgeB, handleSize);
                                computeOffsets(handleBottomMid, cornerBottomRight2, centerEdgeC, bottomEdgeMidC, handleSize);
                                computeOffsets(cornerTopRight, dragStartPoint, handleLeftMidOffset, dragEndPoint, handleSize);
                                computeOffsets(dragStartPoint, cornerBottomRight2, bottomRightEdgeA, handleBottomRightUp, handleSize);
                            }
                            break;
                    }

                    invalidate();

                    // The reference point advances on every move event, so dx and dy above are
                    // per-event deltas, not offsets from the initial touch.
                    handleTouchX = drawTouchX;
                    handleTouchY = drawTouchY;
                }
                break;
            case MotionEvent.ACTION_UP:
                // All pointer ids are cleared together, so no move handler runs until the next
                // ACTION_DOWN. The text drag id is cleared only under the same condition that
                // allowed it to move.
                cornerPointerId = -1;
                activeHandle2 =  0;
                drawPointerId = -1;

                if (dividerHeight != -1 && !isInteractive() && !isScrollable()) {
                    dividerHeight = -1;
                    if (listener != null)
                        if (textMode && !displayName.isEmpty())
                        {
                            // The time is measured from the ACTION_DOWN that started this gesture.
                            // For example, 350,000,000 ns converts to 350 ms, which counts as a
                            // tap and reopens the editor with the current text. System.nanoTime is
                            // monotonic, so wall-clock changes do not affect the gap.
                            long difference = System.nanoTime() - lastClickTime;
                            long differenceInMillis = TimeUnit.MILLISECONDS.convert(difference, TimeUnit.NANOSECONDS);
                            // Clearing lastClickTime means the next release cannot pair with a
                            // stale press time.
                            lastClickTime = 0;

                            // A short tap opens the text editor
                            if (differenceInMillis < 500) {
                                listener.setName(displayName);
                            }
                        }
                }
                invalidate();

                break;
        }
    }
    private boolean isCornerVisible;
    private boolean interactive;
    public void clearBitmap() {
        // The position and scale are reset only when a live bitmap exists; otherwise nothing
        // changes.
        if (bmThumb != null && !bmThumb.isRecycled()) {
            bmThumb.recycle();
            bmThumb                    = null;
            brightnessLevel = -1f;
            touchPoint.x = 0f;
            touchPoint.y = 0f;
        }
    }
    /** Scale that makes bitmap fit within maxW × maxH without cropping. */
    private float computeFitScale(float maxW, float maxH, float bW, float bH) {
        return Math.min(maxW / bW, maxH / bH);
    }
    /** Set preview overlay bitmap, sized to a third of the fit rect; recycles previous bitmap. */
    public void setOverlayBitmap(Bitmap bitmap, boolean isFromCamera) {
        // Any exception, such as one from a null bitmap, is swallowed and skips invalidate();
        // fields assigned before it keep their new values.
        try {
            if (bmThumb != null && !bmThumb.isRecycled()) {
                bmThumb.recycle();
                bmThumb = null;
            }

            bmThumb = bitmap;

            RectF fitRect = computeFitRect();
            float maxW = fitRect.width() / 3f;
            float maxH = fitRect.height() / 3f;
            float bW   = bmThumb.getWidth();
            float bH   = bmThumb.getHeight();
            // This field holds the overlay scale, not a brightness. For a 900×1200 fit rect the
            // limit is 300×400, so a 600×600 bitmap gets min(0.5, 0.667) = 0.5 and is drawn at
            // 300×300.
            brightnessLevel    = computeFitScale(maxW, maxH, bW, bH);

            if (isFromCamera) {
                // Left edge at the horizontal center, bottom edge on the bottom of the rect
                touchPoint.x = (fitRect.left + fitRect.right) / 2f;
                // Subtracting the scaled height puts the bitmap's bottom edge exactly on the
                // rect's bottom.
                touchPoint.y = fitRect.bottom - bH * brightnessLevel;
            } else {
                // Center in the rect
                touchPoint.x = (fitRect.left + fitRect.right  - bW * brightnessLevel) / 2f;
                touchPoint.y = (fitRect.top  + fitRect.bottom - bH * brightnessLevel) / 2f;
            }

            // cropBounds must follow touchPoint and the scale, so it is rebuilt after both are
            // set.
            cropBounds.left   = touchPoint.x;
            cropBounds.top    = touchPoint.y;
            cropBounds.right  = cropBounds.left + bW * brightnessLevel;
            cropBounds.bottom = cropBounds.top  + bH * brightnessLevel;

            invalidate();
        } catch (Exception ignored) {
        }
    }
    /** Adds the point to the last stroke if it lies on the drawn bitmap. */
    private boolean addPointIfInside(float x, float y) {
        // The strokes list must hold at least one stroke when a point lands on the bitmap.
        int lastStroke = strokes.size() - 1;

        // Leaves a margin of imageMargin on each side; a 1080 px view with imageMargin 40 gives
        // 1000.
        float availableWidth = viewWidth - (imageMargin * 2);
        int cellWidth = (int) availableWidth;
        float availableHeight = viewHeight - (barHeight * 2) - (imageMargin * 2);
        int cellHeight = (int) availableHeight;

        fitScale = Math.min(cellWidth  / (float) sourceBitmap.getWidth(),
                               cellHeight / (float) sourceBitmap.getHeight());

        float drawnW = sourceBitmap.getWidth()  * fitScale;
        float drawnH = sourceBitmap.getHeight() * fitScale;

        // Bitmap is drawn centered in the view
        float left = (viewWidth - drawnW) / 2F;
        // The integer division rounds top down to a whole pixel, while left keeps its fraction.
        float top = (int) (viewHeight - drawnH) / 2;

        // The edges count as inside.
        if (x >= left && x <= left + drawnW &&
                y >= top  && y <= top  + drawnH) {

            PenStroke stroke = strokes.get(lastStroke);
            PointF addP = new PointF(x, y);
            stroke.points.add(addP);
            return true;
        } else {
            return false;
        }
    }
    /** Compute the two offsets of length h along the direction of AB, one each way. */
    private void computeOffsets(PointF a, PointF b,
                                PointF offset1, PointF offset2, float h) {
        float dx	 = b.x - a.x, dy = b.y - a.y;
        // If A equals B, the length is 0 and both offsets come out NaN.
        double length = Math.sqrt(dx * dx + dy * dy);
        offset1.x = (float)(dx * h / length);
        offset1.y = (float)(dy * h / length);
        offset2.x = -offset1.x;
        offset2.y = -offset1.y;
    }
    // ─── Public accessors ─────────────────────────────────────────────────────

    public void setLabel(String label, boolean isInput) {
        if (isInput) {
            displayName = label;
            // An empty input label clears the text; a non-input label clears it only when no name
            // is set.
            if (label.isEmpty()) {
                clearText();
            } else {
                isClipped = true;
            }
        } else if (displayName == null || displayName.isEmpty()) {
            clearText();
        }
        invalidate();
    }
    public void requestRefresh() {
        isClickEnabled = true;
    }
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
    private boolean isInteractive() { return interactive; }
    private boolean isScrollable() { return isCornerVisible; }
    public void setScrollable(boolean scrollable) {
        isCornerVisible = scrollable;
    }
    private float cropLeftF;
    private float cropRightF;
    private float cropTopF;
    private float cropBottomF;
    private int gapSize = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // While this returns false, every event goes to handleTouchEvent and is consumed. None
            // of the logic below runs.
            if (!CameraPreview.isDoHidePreview()) {
                handleTouchEvent(event);
                return true;
            }

            // While processing or paused, the default View handling is used and the scale detector
            // is not fed.
            if (MainActivity.isProcessing() || MainActivity.isPaused()) return super.onTouchEvent(event);
            // The detector sees every event before the switch, so a pinch zooms while the same
            // event also resizes the crop.
            scaleDetector.onTouchEvent(event);
            final int action = MotionEventCompat.getActionMasked(event);

            switch (action) {

                // ============================================================
                // === ACTION_DOWN (first finger down)
                // ============================================================
                case MotionEvent.ACTION_DOWN: {

                    // colorIndex counts active fingers for this handler: 1 after the first down, 2
                    // after a second, 0 after the last one lifts. ACTION_MOVE treats 2 as a pinch.
                    colorIndex = 1;
                    midCropType = MidCropType.NotSet;
                    int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final float x = MotionEventCompat.getX(event, pointerIndex);
                    // x and y come from the pointer that went down and feed the whole else-if
                    // chain below. The chain stops at the first match, so where rectangles overlap
                    // the earlier test wins.
                    final float y = MotionEventCompat.getY(event, pointerIndex);

                    // ------------------------------------------------------------
                    // UI Button Hit Tests
                    // ------------------------------------------------------------

                        if(fullScreen &&  isInsideRect(cropLeftRect,x,y,false)){
                            // In full screen this rectangle starts or stops capture. It stops
                            // capture if one is running and otherwise requests a new one.
                            if(MainActivity.isCaptureRunning()){
                                MainActivity.stopCapture();
                            }else{
                                // The request flag is set before requestCapture runs.
                                CaptureSettings.captureRequested = true;
                                requestCapture(true,true,false);
                            }

                        }else if (!(MainActivity.remoteMode && !autoMicOn) && !autoSubmitOn && isInsideRect(micRect,x,y,false)) {

                            // Without feature 16, recording needs a callback that permits it.
                            // Otherwise the tap is consumed and nothing changes. Early returns
                            // like this skip the postInvalidate at the end.
                            if (!MainActivity.isFeatureEnabled(16)) {
                                if (cameraCallback == null) return true;
                                if (!cameraCallback.canSave()) return true;
                            }
                            // Outside auto mode, or in remote mode with auto mic on, the mic is a
                            // plain toggle. It returns before any drag tracking is set up.
                            if (!autoModeOn || (MainActivity.remoteMode && autoMicOn)) {
                                if (autoMicOn) {
                                    if (cameraCallback != null) cameraCallback.pauseView();
                                } else {
                                    setMicActive(!isMicRecording());
                                }
                                return true;
                            }

                            autoMicArmed = true;

                            // Each tap in auto mode steps the mic mode. Disabled becomes Movable.
                            // Movable becomes Disabled unless autoCropRequested was already set,
                            // in which case it stays Movable. Enabled becomes Disabled.
                            switch (this.micAutoMode) {
                                case Disabled:
                                    onArButtonPressed(ARButtonType.Mic, false);
                                    arButtons.setTouch(x, y); // capture starting touch
                                    setAutoMicMode(AutoModeType.Movable);
                                    break;
                                case Movable:
                                    if (autoCropRequested) {
                                        autoCropRequested = false;
                                        onArButtonPressed(ARButtonType.Mic, false);
                                        arButtons.setTouch(x, y); // capture starting touch
                                        setAutoMicMode(AutoModeType.Movable);
                                    } else {
                                        setAutoMicMode(AutoModeType.Disabled);
                                        arButtons.reset();
                                    }
                                    break;
                                case Enabled:
                                    setAutoMicMode(AutoModeType.Disabled);
                                    arButtons.reset();
                                    updateMicButton(false, false);
                                    break;
                                default:
                                    break;
                            }

                            // Capture current touch for tracking
                            cropLeftF  = x;
                            // The down position becomes the last position, so the first MOVE delta
                            // is measured from here. Pointer index 0 is the one tracked.
                            cropRightF = y;
                            activePointerId = MotionEventCompat.getPointerId(event, 0);

                        }else if (!MainActivity.remoteMode && isInsideRect(autoRect, x, y, false)) {
                            // With auto mode off, this is a single capture with no drag tracking.
                            if (!autoModeOn ) {

                                requestCapture(true, false,false);
                                autoCaptureArmed = false;
                                return true;
                            }

                            autoCaptureArmed = true;

                            // This follows the same tap cycle as the mic button. In the Movable
                            // case with autoCropRequested, the mode stays Movable without being
                            // set again.
                            switch (this.autoCaptureMode) {
                                case Disabled:
                                    // Start draggable state
                                    onArButtonPressed(ARButtonType.Capture,false);
                                    arButtons.setTouch(x, y); // capture starting touch
                                    setAutoCaptureMode(AutoModeType.Movable);
                                    break;
                                case Movable:
                                    if(autoCropRequested){
                                        autoCropRequested = false;
                                        // Start draggable state
                                        onArButtonPressed(ARButtonType.Capture,false);
                                        arButtons.setTouch(x, y); // capture starting touch

                                    }else {
                                        setAutoCaptureMode(AutoModeType.Disabled);
                                        arButtons.reset();
                                    }
                                    break;
                                case Enabled:
                                    setAutoCaptureMode(AutoModeType.Disabled);
                                    arButtons.reset();
                                    // Leaving Enabled on the capture button also refreshes its
                                    // region.
                                    updateCaptureButton(false);
                                    break;
                                default:
                                    break;
                            }


                            cropLeftF = x;
                            cropRightF = y;
                            activePointerId = MotionEventCompat.getPointerId(event, 0);
                        }else if(!MainActivity.remoteMode && isInsideRect(submitRect, x, y, false)){

                            // Upload starts only when pendingCaptureCount is positive. The tap is consumed
                            // either way.
                            if (!autoModeOn) {
                                if(pendingCaptureCount > 0)
                                    startUpload();

                                autoSubmitArmed = false;
                                return true;
                            }

                            autoSubmitArmed = true;

                            switch (this.submitAutoMode) {
                                case Disabled: {
                                    // Start draggable state
                                    onArButtonPressed(ARButtonType.Submit,false);
                                    arButtons.setTouch(x, y); // capture starting touch
                                    setAutoSubmitMode(AutoModeType.Movable);
                                    break;
                                }
                                case Movable: {
                                    if(autoCropRequested){
                                        autoCropRequested = false;
                                        // Start draggable state
                                        onArButtonPressed(ARButtonType.Submit,false);
                                        arButtons.setTouch(x, y); // capture starting touch

                                    }else {
                                        setAutoSubmitMode(AutoModeType.Disabled);
                                        arButtons.reset();
                                    }
                                    break;
                                }
                                case Enabled: {
                                    setAutoSubmitMode(AutoModeType.Disabled);
                                    arButtons.reset();
                                    // Leaving Enabled on the submit button also refreshes its
                                    // appearance.
                                    updateSubmitButton(false);
                                    break;
                                }
                                default:
                                    break;
                            }


                            cropLeftF = x;
                            cropRightF = y;
                            activePointerId = MotionEventCompat.getPointerId(event, 0);
                        } else if (cropEnabled && !helpShown  && smartphoneVisible && isInsideRect(smartphoneRect, x, y, true)){
                            // Destination buttons react only while crop is enabled and help is
                            // hidden. Each one also needs its own flag.
                            onDestinationPressed(    DestinationType.Smartphone );
                        } else if (cropEnabled && !helpShown  && sdCardVisible && isInsideRect(dockRectSecond, x, y, true)){
                            onDestinationPressed(    DestinationType.SDCard );
                        } else if (cropEnabled && !helpShown  && emailVisible && isInsideRect(emailRect, x, y, true)){
                            onDestinationPressed(    DestinationType.Email );
                        } else if (cropEnabled && !helpShown  && computerVisible && isInsideRect(computerRect, x, y, true)){
                            onDestinationPressed(    DestinationType.Computer );
                        } else if (cropEnabled && !helpShown  && gDriveVisible && isInsideRect(actionRectThird, x, y, true)){
                            onDestinationPressed(    DestinationType.GDrive );
                        } else if (!helpShown  && isInsideRect(cropToggleRect, x, y, true)){
                            // This only flips the flag. The redraw at the end shows the new state.
                            cropEnabled = !cropEnabled;
                        }else if (isScanVisible() && isInsideRect(rectCornerD, x, y, true)){
                            handleButtonAction();
                        }else if  (isInsideRect(speakerRect, x, y, true)){
                            onButtonPressed(ButtonType.Speaker);
                        } else if ((MainActivity.arButtonVisible || MainActivity.remoteMode) && isInsideRect(arButtonBounds, x, y, true)) {
                            // Remote mode takes precedence here. The button toggles the global
                            // flag instead of auto mode.
                            if (MainActivity.remoteMode) toggleGlobalFlag();
                            else if (MainActivity.arButtonVisible && !helpShown) {
                                autoModeOn = !autoModeOn;
                                setCaptureState(autoModeOn);
                            }else if (MainActivity.remoteMode && MainActivity.remoteMode) toggleGlobalFlag();

                        }else if ((MainActivity.micLockAllowed || MainActivity.remoteMode)
                                && isInsideRectIf(MainActivity.micLockAllowed, cropBottomRect, x, y, true)) {
                            // Remote mode takes precedence here as well. Otherwise the lock button
                            // toggles autoSubmitOn and the timer with it.
                            if (MainActivity.remoteMode) toggleGlobalFlag();
                            else if (MainActivity.micLockAllowed && !helpShown) {
                                autoSubmitOn = !autoSubmitOn;
                                setTimerRunning(autoSubmitOn);
                            }

                        }
                        else if ((buttonFlags & 1) > 0 && isInsideRect(flagRect, x, y, true)) {
                            // Each bit in buttonFlags enables one button. The value passed on
                            // equals the bit (8192 = 0x2000, 4096 = 0x1000).
                            updatePageCount(1);
                        }
                        else if ((buttonFlags & 0x2000) > 0 && isInsideRect(flagRectAlt, x, y, true)) {
                            // Three bits share flagRectAlt. If several are set, only the first in
                            // the order 0x2000, 2, 0x1000 responds.
                            updatePageCount(8192);
                        }
                        else if ((buttonFlags & 2) > 0 && isInsideRect(flagRectAlt, x, y, true)) {
                            updatePageCount(2);
                        }
                        else if ((buttonFlags & 0x1000) > 0 && isInsideRect(flagRectAlt, x, y, true)) {
                            updatePageCount(4096);
                        }
                    else if (!autoModeOn && !MainActivity.remoteMode && isInsideRect(autoRect, x, y, false)  ){
                            requestCapture(true,false,false);

                }
                    else if (isInsideRect(closeRect, x, y, false)) {
                            // Close does something only when feature 4 is enabled.
                            if (MainActivity.isFeatureEnabled(4))
                                notifyCameraCallback();
                        } else if (isInsideRect(pageModeRect, x, y, false)) {
                        onButtonPressed(ButtonType.PageMode);

                    }else if (isInsideRect(flashLabelRect, x, y, false)) {
                        onButtonPressed(ButtonType.Rotate);

                    }else if (isInsideRect(helpRect, x, y, false)){
                            // The help button toggles: it hides help if shown and otherwise asks
                            // for it.
                            if (helpShown) {
                                helpShown = false;
                            } else {
                                onButtonPressed(ButtonType.Help);
                            }

                        }else if (helpShown && isInsideRect(closeButtonRect, x, y, false)){
                        helpShown = false ;
                    }else if (isInsideRect(cropRect2, x, y, true)  && pageMode != PageModeType.Auto ) {
                        // === Crop region selection or resizing ===
                        cropDragging = true;
                        // Start dragging within the crop region.
                        cropLeftF = x;
                        cropRightF = y;
                        activePointerId = MotionEventCompat.getPointerId(event, 0);

                        // Focus at the touch unless it is on a handle of a crop region at least as large as the focus area.
                        if (captureAvailable) {
                            if (!(isNearAnyHandle(x, y) && (cropRect2.width() >= focusRect.width() && cropRect2.height() >= focusRect.height()))) {
                                // The pending flag is set before the focus request is made.
                                autoFocusPending = true;
                                focusAt(x, y, focusSize);
                            }
                        }
                    }

                    else if (pageMode == PageModeType.Auto && autoCropDetected) {
                        // === Trigger focus on detected corners within Auto mode ===
                        if (captureAvailable) {
                            // In Auto page mode the crop follows the detected corners. A tap
                            // focuses only when updateCorners accepts it.
                            if (updateCorners(cornerPoints, x, y)) {
                                autoFocusPending = true;
                                focusAt(x, y, focusSize);
                            }
                        }
                    } else if (autoCaptureMode == AutoModeType.Movable || submitAutoMode == AutoModeType.Movable || micAutoMode == AutoModeType.Movable) {
                        // A touch outside every button while some button is Movable arms a drag.
                        // ACTION_MOVE then moves that button.
                        cropDragging = true;
                        cropLeftF  = x;
                        cropRightF = y;
                        activePointerId = MotionEventCompat.getPointerId(event, 0);


                    }


                        // autoCropRequested is cleared at the end of every down. It only affects
                        // the tap during which it was already set.
                        if (autoCropRequested){
                            autoCropRequested = false;
                        }

					break;
                }

                // ============================================================
                // === ACTION_UP ===
                // ============================================================
                case MotionEvent.ACTION_UP: {

                    // An id of -1 makes ACTION_MOVE ignore events until the next down sets a new
                    // pointer.
                    activePointerId = -1;
                    colorIndex = 0;
                    midCropType = MidCropType.NotSet;
                    autoCropRequested = false;
                    // UP, CANCEL and POINTER_UP all run release, destination and auto-mode
                    // handling in this order.
                    onTouchReleased();
                    sendSelectedDestination();
                    handleAutoModesOnTouch();
					break;
                }

                // ============================================================
                // === ACTION_CANCEL ===
                // ============================================================
                case MotionEvent.ACTION_CANCEL: {

                    // Same as UP, except that colorIndex is left unchanged.
                    activePointerId = -1;
                    midCropType = MidCropType.NotSet;
                    autoCropRequested = false;
                    onTouchReleased();
                    sendSelectedDestination();
                    handleAutoModesOnTouch();
					break;
                }

                // ============================================================
                // === Second finger pressed ===
                // ============================================================
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch uses pointer indices 0 and 1 only. Any third finger is ignored. The
                    // start positions of both are stored.
                    colorIndex = 2;
                    cropLeftF  = event.getX(0);
                    cropRightF = event.getY(0);
                    cropTopF   = event.getX(1);
                    cropBottomF= event.getY(1);
                    midCropType = MidCropType.NotSet;

                    break;

                // ============================================================
                // === Second finger up ===
                // ============================================================
                case MotionEvent.ACTION_POINTER_UP: {
                    // Back to one finger. The release handlers run even though a finger is still
                    // down.
                    colorIndex = 1;
                    midCropType = MidCropType.NotSet;
                    autoCropRequested = false;
                    onTouchReleased();
                    sendSelectedDestination();
                    handleAutoModesOnTouch();

                    int pointerIndex = MotionEventCompat.getActionIndex(event);
                    int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                    // If the tracked pointer went up, continue tracking the remaining one
                    if (pointerId == activePointerId) {
                        // With two pointers the other index is the survivor. With three or more,
                        // index 0 or 1 is chosen.
                        final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;

                        cropLeftF  = MotionEventCompat.getX(event, newPointerIndex);
                        cropRightF = MotionEventCompat.getY(event, newPointerIndex);
                        activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                    }

					break;
                }

                // ============================================================
                // === ACTION_MOVE (drag / resize) ===
                // ============================================================
                case MotionEvent.ACTION_MOVE: {

                    // This runs on every move, including moves below the threshold and moves with
                    // no tracked pointer.
                    arButtons.press();
                    if (activePointerId != -1) {
                        // If the id is not in this event, the index is -1. MotionEvent rejects
                        // that with an exception, which the catch turns into a false return.
                        final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);

                        // (1) Movement since the last touch position
                        float dx = x - cropLeftF;
                        float dy = y - cropRightF;

                        // The last position is not updated on this break, so small moves add up.
                        // For example, three moves of 8 px give dx = 24 on the third, applied as
                        // one step. The redraw at the end still runs.
                        if (Math.abs(dx) < 20.0f && Math.abs(dy) < 20.0f) {
                            // ignore tiny movement
                            break;
                        }


                        // (2) Pinch resizing
                        if (colorIndex == 2) {
                            // The second finger is read at index 1, whatever pointer is being
                            // tracked.
                            float x2 = event.getX(1);
                            float y2 = event.getY(1);

                            float dx2 = x2 - cropTopF;
                            float dy2 = y2 - cropBottomF;

                            // Move left/right boundaries
                            if (cropLeftF <= cropTopF) {
                                if (pageMode == PageModeType.Single) {
                                    cropRect2.left += dx;
                                    cropRect2.right += dx2;
                                }
                            } else {
                                if (pageMode == PageModeType.Single) {
                                    cropRect2.left += dx2;
                                    cropRect2.right += dx;
                                }
                            }

                            // Move top/bottom boundaries
                            if (cropRightF <= cropBottomF) {
                                cropRect2.top += dy;
                                cropRect2.bottom += dy2;
                            } else {
                                cropRect2.top += dy2;
                                cropRect2.bottom += dy;
                            }

                            postInvalidate();

                            // All four positions are stored so the next pinch delta is measured
                            // from here.
                            cropLeftF = x;
                            cropRightF = y;
                            cropTopF = x2;
                            cropBottomF = y2;
                        } else {
                            // (3) Single finger drag of movable buttons

                            if (dx != 0 || dy != 0) {

                                // The same delta moves every Movable button. If several are
                                // Movable, they travel together. Only the left and top edges are
                                // checked against the margin.
                                if (micAutoMode == AutoModeType.Movable) {
                                    micRect.left   += dx;
                                    micRect.top    += dy;
                                    micRect.right  += dx;
                                    micRect.bottom += dy;

                                    // Clamp left/top to screen
                                    if (micRect.left < CameraPreview.getARMargin()) {
                                        micRect.left = CameraPreview.getARMargin();
                                        micRect.right  = micRect.left + micRect.width();
                                    }
                                    if (micRect.top < CameraPreview.getARMargin()) {
                                        micRect.top = CameraPreview.getARMargin();
                                        micRect.bottom = micRect.top + micRect.height();
                                    }
                                }

                                if (autoCaptureMode == AutoModeType.Movable) {
                                    autoRect.left   += dx;
                                    autoRect.top    += dy;
                                    autoRect.right  += dx;
                                    autoRect.bottom += dy;

                                    // Clamp left/top to screen
                                    if (autoRect.left < CameraPreview.getARMargin()) {
                                        autoRect.left = CameraPreview.getARMargin();
                                        autoRect.right  = autoRect.left + autoRect.width();
                                    }
                                    if (autoRect.top < CameraPreview.getARMargin()) {
                                        autoRect.top = CameraPreview.getARMargin();
                                        autoRect.bottom = autoRect.top + autoRect.height();
                                    }
                                }

                                if (submitAutoMode == AutoModeType.Movable) {
                                    submitRect.left   += dx;
                                    submitRect.top    += dy;
                                    submitRect.right  += dx;
                                    submitRect.bottom += dy;

                                    // Clamp left/top to screen
                                    if (submitRect.left < CameraPreview.getARMargin()) {
                                        submitRect.left = CameraPreview.getARMargin();
                                        submitRect.right  = submitRect.left + submitRect.width();
                                    }
                                    if (submitRect.top < CameraPreview.getARMargin()) {
                                        submitRect.top = CameraPreview.getARMargin();
                                        submitRect.bottom = submitRect.top + submitRect.height();
                                    }
                                }


                            }

                            // Crop resizing when no button is being moved
                            if ((autoCaptureMode == AutoModeType.Disabled || autoCaptureMode == AutoModeType.Enabled)
                                && (submitAutoMode == AutoModeType.Disabled  || submitAutoMode == AutoModeType.Enabled)
                                && (micAutoMode == AutoModeType.Disabled  || micAutoMode == AutoModeType.Enabled)) {

                                // Crop edits happen only when no button is Movable. Once
                                // midCropType is set, it overrides the hit test, so a mid-crop
                                // drag stays with its handle even after the finger leaves it.
                                CropAnchorType anchor = hitTestAnchor(x,y)  ;
                                if(midCropType != MidCropType.NotSet){
                                    anchor = midCropType == MidCropType.Left ? CropAnchorType.LeftMidCrop : CropAnchorType.RightMidCrop;
                                }
                                switch (anchor) {
                                    case UpMid:
                                        cropRect2.top += dy;
                                        break;
                                    case BottomMid:
                                        cropRect2.bottom += dy;
                                        break;
                                    case LeftMid:
                                        cropRect2.left += dx;
                                        break;
                                    case RightMid:
                                        cropRect2.right += dx;
                                        break;

                                    // The center anchors move the whole rectangle. Size is kept
                                    // because all four edges get the same delta.
                                    case Center:
                                    case CenterLeft:
                                    case CenterRight:
                                        cropRect2.left += dx;
                                        cropRect2.right += dx;
                                        cropRect2.top += dy;
                                        cropRect2.bottom += dy;
                                        break;

                                    // Corner and edge anchors move only their own edges. The
                                    // opposite edges stay where they are.
                                    case UpLeft:
                                        cropRect2.left += dx;
                                        cropRect2.top += dy;
                                        break;
                                    case UpRight:
                                        cropRect2.right += dx;
                                        cropRect2.top += dy;
                                        break;
                                    case BottomLeft:
                                        cropRect2.left += dx;
                                        cropRect2.bottom += dy;
                                        break;
                                    case BottomRight:
                                        cropRect2.right += dx;
                                        cropRect2.bottom += dy;
                                        break;

                                    case LeftMidCrop:
                                        if(midCropType == MidCropType.NotSet) midCropType =  MidCropType.Left;
                                        // For the left handle, dragging left (negative dx) widens
                                        // the offset. Width 300 allows at most 100. Reaching
                                        // either limit clamps the value and clears midCropType, so
                                        // the next move hit-tests again.
                                        cropMidOffset -= dx;

                                        if(cropMidOffset<0 ){
                                            cropMidOffset = 0;
                                            midCropType = MidCropType.NotSet;
                                        }else if(cropMidOffset > cropRect2.width()/3){
                                            cropMidOffset = cropRect2.width()/3;
                                            midCropType = MidCropType.NotSet;
                                        }
                                        break;

                                    case RightMidCrop:
                                        if(midCropType == MidCropType.NotSet) midCropType =  MidCropType.Right;
                                        // For the right handle, dragging right widens the offset,
                                        // with the same 0..width/3 clamp and release of
                                        // midCropType.
                                        cropMidOffset += dx;

                                        if(cropMidOffset<0){
                                            cropMidOffset = 0;
                                            midCropType = MidCropType.NotSet;
                                        }else if(cropMidOffset > cropRect2.width()/3){
                                            cropMidOffset = cropRect2.width()/3;
                                            midCropType = MidCropType.NotSet;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Store last touch position
                            cropLeftF  = x;
                            // This runs after both a button move and a crop resize, so the next
                            // delta is relative to this event.
                            cropRightF = y;
                        }
                    }

					break;
                }

                default:
                    break;
            }

            // Redraw after every event that reaches here. Early returns inside ACTION_DOWN skip
            // this.
            postInvalidate();
            return true;
        } catch (Exception e) {
            // Any exception ends handling of this event and reports it unhandled. Returning false
            // on ACTION_DOWN stops the rest of that gesture from arriving.
            return false;
        }
    }
    // ============================================================
    // === Convenience getters ===
    // ============================================================
    public int getCropMidWidth() { return cropMidOffset; }
	public float scaleBy15(float var) {
		return var * 1.5f;
	}
	private boolean useFullLayout;
    private PointF cornerOne;
    private PointF cornerFour;
    private PointF cornerTwo;
    private PointF cornerThree;
	public AutoModeType getAutoMicMode(){
		return micAutoMode;
	}
	public AutoModeType getAutoCaptureMode() {
		return autoCaptureMode;
	}
	public AutoModeType getAutoSubmitMode(){
		return submitAutoMode;
	}
	public void setMicActive(boolean flash) {		
		// Without a callback, only a redraw happens.
		if(cameraCallback != null) {		
			cameraCallback.setRecording(flash);
			setDrawFrameMicIsRecording(flash);
		}

		postInvalidate();
	}
	/**
	 * Toggles only between Enabled and Disabled. Any other mode is left untouched.
	 */
	public void toggleAutoMic(boolean isStop){
    	if(micAutoMode == AutoModeType.Disabled) {   		
    		setAutoMicMode(AutoModeType.Enabled);
    		updateMicButton(true,isStop);
    		setMicActive(true);
    	} else if(micAutoMode == AutoModeType.Enabled) {   		
    		setAutoMicMode(AutoModeType.Disabled);
    		updateMicButton(false,isStop);
    		setMicActive(false);
    	}
   	}
    // Returns the crop anchor closest to the touch point, or None when outside the crop rectangle.
    private CropAnchorType hitTestAnchor( float rx, float ry) {       
    	if(rx<cropRect2.left || rx>cropRect2.right || ry<cropRect2.top || ry>cropRect2.bottom)
            return CropAnchorType.None;
    	   	
		 
        int cx = cropRect2.left + (cropRect2.width() / 2);
        int cy = cropRect2.top + (cropRect2.height() / 2);
        // handleSize / 2 is integer division, so handleSize 6 adds 3.
        float leftCropX = (float)(cropLeftHandle.left + handleSize / 2);
        float rightCropX = (float)(cropRightHandle.left + handleSize / 2);
        float leftCenX = (float)((cropRect2.left + leftCropX) / 2f);
        float rightCenX = (float)((cropRect2.right + rightCropX) / 2f);
         
        float[] dist = new float[14];
        
        dist[CropAnchorType.None.getValue()] = Float.MAX_VALUE;
        dist[CropAnchorType.UpLeft.getValue()] = Math.abs(rx-cropRect2.left)+Math.abs(ry-cropRect2.top);
        dist[CropAnchorType.UpMid.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cropRect2.top);
        dist[CropAnchorType.UpRight.getValue()] = Math.abs(rx-cropRect2.right)+Math.abs(ry-cropRect2.top);
            
        dist[CropAnchorType.LeftMid.getValue()] = Math.abs(rx-cropRect2.left)+Math.abs(ry-cy);       
       
       dist[CropAnchorType.Center.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cy);
       if(pageMode == PageModeType.Single){
    	 
       	// In Single mode the four split anchors share the Center distance. They are remapped to
       	// Center below.
       	dist[CropAnchorType.CenterLeft.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cy);   
       	
         dist[CropAnchorType.CenterRight.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cy);   
         
         dist[CropAnchorType.LeftMidCrop.getValue()]= Math.abs(rx-cx)+Math.abs(ry-cy);  
         
         dist[CropAnchorType.RightMidCrop.getValue()]= Math.abs(rx-cx)+Math.abs(ry-cy);
      }
      else{
           dist[CropAnchorType.CenterLeft.getValue()] = Math.abs(rx-leftCenX)+Math.abs(ry-cy);
           
           dist[CropAnchorType.CenterRight.getValue()] = Math.abs(rx-rightCenX)+Math.abs(ry-cy);
           
           dist[CropAnchorType.LeftMidCrop.getValue()]= Math.abs(rx-leftCropX)+Math.abs(ry-cy);
           
           dist[CropAnchorType.RightMidCrop.getValue()]= Math.abs(rx-rightCropX)+Math.abs(ry-cy);
         }
       
       
       dist[CropAnchorType.RightMid.getValue()] = Math.abs(rx-cropRect2.right)+Math.abs(ry-cy);

       dist[CropAnchorType.BottomLeft.getValue()] = Math.abs(rx-cropRect2.left)+Math.abs(ry-cropRect2.bottom);
       dist[CropAnchorType.BottomMid.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cropRect2.bottom);
       dist[CropAnchorType.BottomRight.getValue()] = Math.abs(rx-cropRect2.right)+Math.abs(ry-cropRect2.bottom);     
       
       float minDist = Float.MAX_VALUE;
 
       int closestAnchorIndex = CropAnchorType.None.getValue();
       // Index 0 is skipped. Strict < keeps the lowest index when distances tie.
       for(int i=1; i<dist.length; i++){
    	  if(dist[i]< minDist){  
    		  closestAnchorIndex = i;
    		  minDist = dist[i];
    	  }
       }
      
       CropAnchorType result = CropAnchorType.fromValue(closestAnchorIndex);
       
       if(pageMode == PageModeType.Single)
       {
	       switch(result){
		       case RightMid:	       return result;
		       case RightMidCrop: return CropAnchorType.Center;
		       case CenterLeft: return CropAnchorType.Center;
		       case LeftMidCrop: return CropAnchorType.Center;
		       case CenterRight: return CropAnchorType.Center;
	
		       default: 
		       return result;
	       }
       }
       
       return result;
    }
    private boolean isNearPoint(  PointF p,   float x,   float y) {       
    	// Compares squared distances against a radius of 2 * handleSize. With handleSize 6, the
    	// touch must be within 12 px (r = 144).
    	double r = handleSize * handleSize * 4;
    	double d = (p.x-x)*(p.x-x)+(p.y-y)*(p.y-y);  	
        return (d<=r);
    }
   private boolean isNearPointXY(  float px,  float py,  float x,   float y) {       
	    double r = handleSize * handleSize * 4;
     	double d = (px-x)*(px-x)+(py-y)*(py-y);  	
         return (d<=r);
     }
     private boolean isInsideRect(  Rect r,   float x,   float y, boolean tol) {       
    	 // tol widens the rectangle by 40 px on every side.
    	 int ts = tol ? 40 : 0;
         return  (x>=r.left-ts && x<=r.right+ts &&  y>=r.top-ts && y<=r.bottom+ts);      
      }
     private static boolean isInsideRectF(  RectF r,   float x,   float y) {       
    	 // Works on a copy so the shared static rectangle keeps its size. The copy is grown by 3 *
    	 // handleSize on each side, 18 px for handleSize 6.
    	 RectF expanded = new RectF(r);
    expanded.inset(-handleSize * 3,   -handleSize * 3);
          return  expanded.contains(x,y);      
       }
     private boolean isInsideRectIf(     boolean condition, Rect r,  float x,   float y, boolean tol) {       
    	 int ts = tol ? 40 : 0;
         return  (condition && x>=r.left-ts && x<=r.right+ts &&  y>=r.top-ts && y<=r.bottom+ts);      
      }
    public void onMediaButton(MediaButtonType type, boolean stop ){
		switch (type) {
		 
		case ButtonC:
			 // The mic button is ignored while auto submit is on.
			 if(autoSubmitOn)
	   			 return;
			// In toggle mode the recording state decides the action. Otherwise the auto mic mode
			// is flipped.
			if(MainActivity.micToggleMode){
				if(isMicRecording()){
		    		updateMicButton(false,stop);
					setMicActive(false);
				} else{
		    		updateMicButton(true,stop);
					setMicActive(true);
				}
			} else
				toggleAutoMic(stop);
			break;
		case ButtonB:	
			 startUpload();
			break;
		case ButtonA: 
			requestCapture(false, false, false)	;
			
			break;
		default: break;
		}
	 }
    public void countCapture(boolean skip) {
    	if(!skip)
    		incrementPending();
    }
    public void onLayoutChanged(boolean enabled) {
		useFullLayout = enabled;
	}
    public void stopPreview() {
	try{
		if(cameraHelper != null)
		cameraHelper.disableFlash();
	 
	} catch(Exception ex) { 
		  
	}
		}
    private void setContinuousOrAutoFocus( boolean auto) {
    	
        if (cameraCallback != null) {
        	cameraCallback.setScrolling(auto);
        }
    	
    }
    private void incrementPending()  {       
        pendingCaptureCount++;
        // A Double capture counts as two pages.
        if(pageMode == PageModeType.Double)
			pendingCaptureCount++;
		try {
			postInvalidate();
		} catch (Exception ex){}
    }
public void decrementPending()  {     
   

    try {
    	// Folds queued captures held in queuedCaptureCount into the count before decrementing. The result is
    	// clamped at zero.
    	if(queuedCaptureCount > 0){
        	pendingCaptureCount = pendingCaptureCount + queuedCaptureCount ;
        	queuedCaptureCount = 0;
        } 
    	
    	if(--pendingCaptureCount < 0)
        	pendingCaptureCount = 0;
    	
        postInvalidate();
    } catch (Exception ex){ }
}
/**
 * Throttled. A second request within animationDuration ms of the last accepted one returns false.
 * The timestamp advances only when a callback is set.
 */
public synchronized boolean requestCapture( boolean publish, boolean flog, boolean fromTimer) {  
    if (cameraCallback != null) {

        if((System.currentTimeMillis()-animationStartTime)<animationDuration){
        	return false ; 
        }       
       
        animationStartTime = System.currentTimeMillis();
        // Passes the shared static rectangles and cornerPoints themselves, not copies.
        cameraCallback.takePicture( cropRect2, pageMode, cropRectF, dividerGrip, getWidth(), getHeight(), isAutoPageMode(), autoCropDetected, cornerPoints, publish, flog, fromTimer);
        return true;
    }
 
    return false;
}
/**
 * Tests whether segment (x0,y0)-(x1,y1) crosses segment (x2,y2)-(x3,y3) and, if so, writes the
 * rounded crossing point into intersection[0] and intersection[1]. Example: (0,0)-(10,10) and
 * (0,10)-(10,0) give denom -200 and the point (5,5).
 */
public static boolean computeIntersection( int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int[] intersection) {
	     
	    long ZERO = 0;
	    long x = ZERO;
	    long y = ZERO;

	    long a1 = y1 - y0;        // A1x + B1y + C1 = 0 line 1
	    long b1 = x0 - x1;
	    long c1 = x1*y0 - x0*y1;
	    long r3 = a1*x2 + b1*y2 + c1;
	    long r4 = a1*x3 + b1*y3 + c1;
	    // Rejects only when both endpoints of the second segment lie strictly on the same side of
	    // the first line. A zero result means the endpoint lies on the line, so touching segments
	    // count as crossing.
	    if ( r3 != ZERO && r4 != ZERO && haveSameSign(r3, r4)){
	    	return false;        // no intersection
	    }
	    
	    long a2 = y3 - y2;        // A2x + B2y + C2 = 0 line 2
	    long b2 = x2 - x3;
	    long c2 = x3*y2 - x2*y3;
	    long r1 = a2*x0 + b2*y0 + c2;
	    long r2 = a2*x1 + b2*y1 + c2;
	    if ( r1 != ZERO && r2 != ZERO && haveSameSign(r1, r2)) 
	    	return false;    // no intersection

	    // Zero means the lines are parallel or collinear. Overlapping collinear segments also
	    // return false here, and intersection is left unchanged.
	    long denom = a1*b2 - a2*b1;
	    if (denom == ZERO) {
	    	return false;    // collinear
	    }
	    // Half the divisor, added in the direction of the numerator's sign, makes the integer
	    // division round to nearest instead of truncating toward zero.
	    long offset = denom < ZERO ? -denom / 2 : denom / 2;
	    long num = b1*c2 - b2*c1;
	    x = ( num < ZERO ? num - offset : num + offset ) / denom;
	    num = a2*c1 - a1*c2;
	    y = ( num < ZERO ? num - offset : num + offset ) / denom;

	    intersection[0] = (int)x;
	    intersection[1] = (int)y;

	        return true;
}
  private static boolean haveSameSign(long a, long b){
    // Zero counts as non-negative. The callers have already excluded zero before calling this.
    return a==0L&&b==0L||a>=0L&&b>=0L||a<0L&&b<0L; 
  }
  public void triggerCapture() {      
    // A focusSize of 0 disables focusing entirely.
    if (focusSize == 0) return;
			 
        if (pageMode == PageModeType.Single) {
			focusAt(cropRect2.left + (cropRect2.width() / 2),  cropRect2.top + (cropRect2.height() / 2), focusSize);
		} else if (pageMode == PageModeType.Auto) {
			 int[]  intersection = new int[2];
			 intersection[0] = 0;
			 intersection[1] = 0;
			  // Focuses on the crossing of the page's diagonals: from point pair 0 (top-left) to
			  // point pair 3 (bottom-right) and from point pair 1 (top-right) to point pair 2
			  // (bottom-left). Each pair is an x,y couple in cornerPoints.
			  if(computeIntersection((int)cornerPoints[0], (int)cornerPoints[1], (int)cornerPoints[6], (int)cornerPoints[7],((int)cornerPoints[2]), ((int)cornerPoints[3]), ((int)cornerPoints[4]), ((int)cornerPoints[5]), intersection)){
			 // The crossing is used only if it lies strictly inside the view. Otherwise no focus
			 // request is made.
			 if(intersection[0]>0&&intersection[0]<viewWidth && intersection[1]>0 && intersection[1]<viewHeight){
				 focusAt(intersection[0], intersection[1], focusSize);
			 }
			 }
			}	  else {
			int centerPointX = (cropRect2.right + cropRect2.left)/2;
			  
				switch(pageMode){
				case Left:
				// Moves a quarter of (crop width + cropMidOffset) off the centre. Example: width
				// 800 with offset 0 moves 200 px. Double uses the same shift as Right.
				centerPointX  -=  ((cropRect2.width() + cropMidOffset)/4);
				break;
				case Right:
				centerPointX  +=  ((cropRect2.width() + cropMidOffset)/4);
				break;
				case Double:
				centerPointX  +=  ((cropRect2.width() + cropMidOffset)/4);
				break;
				default: break;
			}
				focusAt(centerPointX, cropRect2.top + (cropRect2.height() / 2),   focusSize);
			}		  
  }
  private void rotateCapture( ) {   
	    if (cameraHelper != null) {
	        cameraHelper.isPageCaptured(90);
        }
   }
  public boolean isPreviewHidden(){
	    return helpShown;
  }
  public void setPreviewHidden( boolean on){
	   helpShown = on;
	   
	   // Showing help turns auto mode off. Inside this branch autoModeOn is true, so the toggle
	   // always yields false.
	   if(helpShown && autoModeOn){
		   autoModeOn =! autoModeOn;
		   setCaptureState(autoModeOn);
	   }
	    invalidate();
  }
  public void setPageMode( PageModeType mode) {
	 try {
	    pageMode = mode;
	    // Auto turns crop auto mode on. Every other mode turns it off.
	    setCropAutoModeOn(pageMode == PageModeType.Auto);
	    postInvalidate();
	 } catch (Exception ex){}
	}
    /**
     * Cycles Single -> Double -> Left -> Right -> (Auto or Single) -> Single. Exceptions are
     * logged, and a redraw is still posted.
     */
    void advancePageMode() {
 	   try {
	    switch(pageMode){
	    
	    case Left:
	    	pageMode = PageModeType.Right;
		   	setCropAutoModeOn(false);
	    break;
	    
	    case Right:
	    // Without the computer subscription, Right moves to Auto and stores a trial end date as a
	    // yyyyMMdd integer. If no callback is set, the mode stays Right.
	    if(!MainActivity.isComputerSubscribed()){
	    	if (cameraCallback != null) {
				boolean isUI = Looper.getMainLooper().getThread() == Thread.currentThread();
		     
		    	  // The message is shown only when called on the main thread.
		    	  if (isUI) {
		    		  String msg = MainActivity.getLocalizedString("subscription_computer");
		    		  cameraCallback.showMessage( msg, getToolbarHeight());
		      	}
		    	
		    	  final SimpleDateFormat df = new SimpleDateFormat(
		  				"yyyyMMdd", Locale.US);

			    	MainActivity.trialEndDate = Integer.parseInt(df.format(MainActivity.offsetDate(new Date(),MainActivity.trialPeriod)));    		
					
			    	new UpdatePreferenceTask(SharedPrefType.INT, "SubscrptionXTrialEndYyyyDdMm", "", false, MainActivity.trialEndDate, null, cameraCallback.getActivity()).execute();
			    	pageMode = PageModeType.Auto;
		    		 
	    	}
	   	}
	    else  {		     
	    		if(!MainActivity.isAdvancedModeEnabled())
	    		{
	    			pageMode = PageModeType.Auto;
	    			
	    		} else  {    		
	    		// Auto is chosen only when auto crop is both supported and preferred. Otherwise
	    		// the cycle goes to Single.
	    		if(MainActivity.isAutoCropSupported() && MainActivity.autoCropPreferred ) {
	    			setCropAutoModeOn(true);
	    			pageMode = PageModeType.Auto;
	    			
	    		} else {
	    			pageMode = PageModeType.Single;
	    			
	    		}
    	
	    }
		
	    }
	    	
	    break;
	    
	    case Double:
		  pageMode = PageModeType.Left;
		  setCropAutoModeOn(false);
		 
	    	break;
	    
	    case Single:
	    	pageMode =  PageModeType.Double;
		  	setCropAutoModeOn(false);
	    	break;
	    
	    case Auto:
	    	if(MainActivity.isAutoCropSupported()){	
	    		if(isAutoPageMode()){
	    			setCropAutoModeOn(false);
	    		}	    	
	    	}
    		pageMode =  PageModeType.Single;
	    	
	    	break;
	    	
	    	
	    	default: break;
	    }
 	   }catch (Exception ex) {
			Log.e(TAG, String.format("doNextPageMode. Ex:%s", ex.getMessage()));
	 	   }
	    postInvalidate(); 
   	
   }
   public PageModeType getPageMode() {
	return pageMode;
}
	public void setQueuedCaptures( final int count) {
		 
	 	queuedCaptureCount = count;
	 	try {
	 		postInvalidate();
	 	} catch (Exception ex){
	 		 
	 	}
	}
	public void setPendingCaptureCount( final int count) {
		// An explicit count replaces any queued captures. A count of zero also clears the preview.
		queuedCaptureCount = 0;
		
	 	pendingCaptureCount = count;
	 	
	 	try {
	 		
	 		if(count==0){
	 		 
	 		setPreview( 0, 0,"", null);
	 		setPreviewBitmap((Bitmap)null);
	 		}
	 		
	 		postInvalidate();
	 		
	 	} catch (Exception ex){}
	}
	public int getPendingCaptureCount() {
		// Reading the count also folds in queued captures and clears queuedCaptureCount.
		if(queuedCaptureCount > 0){
    		pendingCaptureCount = pendingCaptureCount + queuedCaptureCount ;
    		queuedCaptureCount = 0;
    	}
		return pendingCaptureCount;
	}
	// Increment display counter to include received pages
	public void onCaptureComplete( final int pSize) {
	 
		if(queuedCaptureCount > 0){
    		pendingCaptureCount = pendingCaptureCount + queuedCaptureCount ;
    		queuedCaptureCount = 0;
    	}
		
    	// The pending count is zeroed after folding, so the block below always runs.
    	pendingCaptureCount = 0;
    	pendingSubmitCount = pendingSubmitCount + pSize;
    	    	
    	// page = true puts the 500 ms flash reset on a new thread, so the caller is not blocked.
    	flashFeedback(true, true);
    	
    	if(pendingCaptureCount <= 0)
    	{
    		pendingCaptureCount = 0;
    		CameraPreview.setDoHidePreview(true);
    		   		 
    		setPreview( 0, 0,  "", null);
    		setPreviewBitmap((Bitmap)null);
    		setDrawingEnabled(false);
    	}
    	
    	try {    
			postInvalidate();
		} catch (Exception ex){}
		  
	}
   public void setPendingSubmitCount( int count) {
	   // Negative counts are ignored.
	   if(count<0){
		   return;
	   }
      	pendingSubmitCount = count;
  		if(pendingSubmitCount == 0) {
  			// When bit 0x1000 is set, all error status flags are cleared, not only that bit, and
  			// errorStatusText is reset.
  			if ( ((errorStatusFlags & 0x1000)>0 )) {  				 
  				errorStatusFlags = 0;
  				errorStatusText = "";
     		}
  		}
		
  		
	    	try {     		
				postInvalidate();
			} catch (Exception ex){}
		
	}
   public static int getPreviewListViewThumbnailWidth() {
        final int desiredWidth = 200;
        return desiredWidth;
    }
	public void setDestinationCount(DestinationType e, int count) {
	   switch(e){
		// Each destination count goes to its own field. Unlisted destination types are ignored.
		case Smartphone:
		cropTopOffset = count;
		break;
		case GDrive:
		cropInvertOffset = count;
		break;
		case Computer:
		computerCount = count;
		break;
		case Email:
		cropMidOffset2 = count;
		break;
		case SDCard:
		deltaY = count;
		break;
	   }
	}
	public void setGuidesVisible( final boolean enabled) {
	 	this.guidesVisible = enabled;
	    try {	   	
	    	postInvalidate();
	    } catch (Exception ex){ }
	}
	public boolean areGuidesVisible() {
		return guidesVisible;
	}
	public void flashFeedback( final boolean enabled,  boolean page) {
	if(!enabled ){
		flashActive = false;
		return;
	} else if(!page){
			try
			{
				Thread.sleep(500);
 
	             flashActive = false;
	             postInvalidate();
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
	}	 
	else if(page){
		
		Thread paramBitmap = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	
				try
				{
					Thread.sleep(500);
	 
		             flashActive = false;
		             postInvalidate();
				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}
	                
	        }
	        
	    });
		paramBitmap.start();
	} 
}
	public void showFlash() {
		 
		flashActive = true;
		postInvalidate();		
	}
	public void startUpload() {
		new SubmitTask(cameraCallback, true, this, null, cameraCallback.getActivity()).execute();  
	}
    private void focusAt(float finalX, float finalY, float k) {
		
		try {
			touchX = finalX;
			touchY = finalY;
			setVisible(true);
			CameraPreview.setFocusing(true);

			postInvalidate();

			if (cameraCallback != null) {

				cameraCallback.applyZoom(finalX, finalY, k);
			 
			}
		}
		 

		catch (Exception ex) {

			ex.printStackTrace();
		}

	}
    /**
     * Landscape and portrait store the second and fourth points in swapped order.
     */
    private boolean updateCorners( float[] pts,  float rx,  float ry) {
    	 if(viewWidth > viewHeight){
	    	    cornerOne.x = pts[0];
					cornerOne.y = pts[1];
					cornerTwo.x = pts[2];
					cornerTwo.y = pts[3];
					cornerThree.x	= pts[4];
					cornerThree.y	= pts[5];
					cornerFour.x  = pts[6];
					cornerFour.y  = pts[7];
	
    	 } else{
    	    cornerOne.x = pts[0];
				cornerOne.y = pts[1];
				cornerFour.x = pts[2];
				cornerFour.y = pts[3];
				cornerThree.x	= pts[4];
				cornerThree.y	= pts[5];
				cornerTwo.x  = pts[6];
				cornerTwo.y  = pts[7];

    	}
    	    	 
    	
    	if(((cornerOne.x<=rx&&cornerThree.x>=rx) || (cornerTwo.x<=rx&&cornerFour.x>=rx))
    			&& ((cornerOne.y<=ry&&cornerThree.y>=ry) || (cornerTwo.y<=ry&&cornerFour.y>=ry))
    				){
    		return true;
    	}
    	
    	 
    	// Returns true whether or not the point lies inside the corners.
    	return true;
    }
    /**
     * Each check expands the handle rectangle by 3 * handleSize before testing.
     */
    private boolean isNearAnyHandle(  float rx,   float ry) {
    	return isInsideRectF(cropTopLeft, rx,ry)  ||  isInsideRectF(cropTopLeft, rx,ry)  ||   isInsideRectF(handleBottom, rx,ry) ||
    			isInsideRectF(handleBottomLeft, rx,ry) ||   isInsideRectF(cropBottomRight, rx,ry) || isInsideRectF(cropRectF, rx,ry) || isInsideRectF(dividerGrip, rx,ry) ||
        		isInsideRectF(cornerTopLeft, rx,ry) || isInsideRectF(cornerBottomRight, rx,ry) ||  isInsideRectF(handleBottom, rx,ry);
    }
    /**
     * Bounds are strict. focusSize / 2 is integer division, so focusSize 101 gives a 50 px half
     * window around the zone centre.
     */
    private boolean isInsideCropZone( float rx,  float ry) {
        if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto) {    
     
            int cropCenterX = (cropRect2.left + cropRect2.right)/2;
            int cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
            return (rx>cropRect2.left&&rx<cropRect2.right && ry>cropRect2.top&&ry<cropRect2.bottom) &&
            		(Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2);
          } else if(pageMode == PageModeType.Left){
        	  // The left page zone runs from the crop's left edge to the content's left edge. The
        	  // right zone mirrors it.
        	  if((rx>cropRect2.left&&rx<contentRect2.left && ry>cropRect2.top&&ry<cropRect2.bottom)){
        		   float cropCenterX = (cropRect2.left + contentRect2.left)/2f; 
                   float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                   if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
           			  return true;
        	  }
        	 
        	  
        	  return false;        	          	     
         } else if(pageMode == PageModeType.Right){
       	  if((rx>contentRect2.right&&rx<cropRect2.right && ry>cropRect2.top&&ry<cropRect2.bottom)){
       		   float cropCenterX = (contentRect2.right + cropRect2.right)/2f; 
                  float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                  if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
          			  return true;
       	  }
       	  return false;    
        }
        
       else  {
            // Double crop lines
              if((rx>cropRect2.left&&rx<contentRect2.left && ry>cropRect2.top&&ry<cropRect2.bottom)){
           	   float cropCenterX = (cropRect2.left + contentRect2.left)/2f; 
                      float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                      if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
              			  return true;
              } else  if((rx>contentRect2.right&&rx<cropRect2.right && ry>cropRect2.top&&ry<cropRect2.bottom)){
           		   float cropCenterX = (contentRect2.right + cropRect2.right)/2f; 
                      float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                      if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
              			  return true;
           	  } 
                   	 
             return false;        	
           }
           
    }
    /**
     * Turning auto off also clears the recording frame.
     */
    private void updateMicButton( final boolean autoOn, final boolean showIndicator ) {
    	if (cameraCallback != null) {
        	cameraCallback.showRegionAnimated(micRect, autoOn, showIndicator);   
        } 
    	
    	
    	if(!autoOn){
			setDrawFrameMicIsRecording(false);
		} 
        
    }
  private void updateCaptureButton( final boolean showIndicator ) {
        if (cameraCallback != null) {
        	cameraCallback.showRegion(autoRect, showIndicator);   	
        } 
        
    }
    private void updateSubmitButton( final boolean showIndicator ) {
        if (cameraCallback != null) {
        	cameraCallback.setArSubmit(submitRect, showIndicator);
        }
        
    }
    private void updatePageCount( final int page) {
        if (cameraCallback != null) {
        	cameraCallback.setPageIndex(page);
        }
        
    }
	@SuppressWarnings("unused")
	private boolean isGreater(int a, int b) {
		return  a > b;
	}
	private void noOp() {}
	public void onSettingChanged(boolean enabled) {}

    /**
     * Setup shared by the three constructors, so each of them leaves the paints and the button
     * state in place, whatever it assigned before. The bar sizes are computed here as well.
     */
    private void initOverlay() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint = new Paint();
        handlePaint = new Paint();
        buttonController = new ButtonState();
        initSizes();
    }

    /**
     * Puts the crop frame back to its default: the view less one toolbar height at the top and
     * the bottom and a margin of bottomGap at the sides, with no gutter. Nothing is set while the
     * view has no size yet; onSizeChanged calls this again once it has one.
     */
    private void resetCropRect2() {
        if (viewWidth <= 0 || viewHeight <= 0)
            return;
        int size = getToolbarHeight();
        cropRect2.set(bottomGap, size + bottomGap, viewWidth - bottomGap, viewHeight - size - bottomGap);
        cropMidOffset = 0;
        layoutCropHandles();
    }

    /**
     * Lays the crop frame's handles out around cropRect2: the corners and edge middles, the
     * divider grips at the top and bottom middle, and the gutter handles at the edges of the
     * middle area contentRect2, which is cropMidOffset wide. Called before each draw, so the
     * handles follow every drag.
     */
    private void layoutCropHandles() {
        float r = handleSize * 2;
        float cx = cropRect2.exactCenterX();
        float cy = cropRect2.exactCenterY();
        cropTopLeft.set(cropRect2.left - r, cropRect2.top - r, cropRect2.left + r, cropRect2.top + r);
        handleBottom.set(cropRect2.right - r, cropRect2.top - r, cropRect2.right + r, cropRect2.top + r);
        handleBottomLeft.set(cropRect2.left - r, cropRect2.bottom - r, cropRect2.left + r, cropRect2.bottom + r);
        cropBottomRight.set(cropRect2.right - r, cropRect2.bottom - r, cropRect2.right + r, cropRect2.bottom + r);
        cornerTopLeft.set(cropRect2.left - r, cy - r, cropRect2.left + r, cy + r);
        cornerBottomRight.set(cropRect2.right - r, cy - r, cropRect2.right + r, cy + r);
        cropRectF.set(cx - r, cropRect2.top - r, cx + r, cropRect2.top + r);
        dividerGrip.set(cx - r, cropRect2.bottom - r, cx + r, cropRect2.bottom + r);
        contentRect2.set(cx - cropMidOffset / 2f, cropRect2.top, cx + cropMidOffset / 2f, cropRect2.bottom);
        cropLeftHandle.set(contentRect2.left - r, cy - r, contentRect2.left + r, cy + r);
        cropRightHandle.set(contentRect2.right - r, cy - r, contentRect2.right + r, cy + r);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        initSizes();
        // The focus box is a third of the shorter side; tryFocusAtCenter and triggerCapture need
        // it above 0.
        focusSize = Math.min(w, h) / 3;
        // A crop frame restored from the settings is kept; otherwise the default is laid out.
        if (!cropInitialized || cropRect2.width() <= 0 || cropRect2.right > w || cropRect2.bottom > h)
            resetCropRect2();
    }

    /**
     * While a page preview is shown (CameraPreview.isDoHidePreview() false) the page editor owns
     * the view. Otherwise the camera overlay is drawn: crop frame, focus box and tilt level,
     * the top toolbar (settings, page mode, rotate, status icons, help, speaker), the bottom
     * toolbar (capture, mic, AR or headset, timer, submit), the destination dock and, on top,
     * the help legend and the disk space warning.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (!CameraPreview.isDoHidePreview()) {
                drawPreview(canvas);
                return;
            }
            viewWidth = getWidth();
            viewHeight = getHeight();
            int size = getToolbarHeight();
            int barTop = viewHeight - size;
            if (isAutoPageMode() && autoCropDetected)
                drawAutoCorners(canvas);
            else if (cropRect2.width() > 0) {
                layoutCropHandles();
                drawPageOverlay(canvas, viewWidth, viewHeight, cropRect2);
            }
            if (focusRect.width() > 0)
                drawFocusRect(canvas, focusRect.width(), focusRect.exactCenterX(), focusRect.exactCenterY());
            drawTiltIndicator(canvas);
            drawCropGuides(canvas);
            drawBottomBar(canvas);
            // The bars leave the paint translucent; the icons are drawn with it in white.
            paint.setColor(Color.WHITE);
            // The top row's ten slots fit the width. A button that the touch code tests with its
            // 40 px slack (speaker, warning and storage flags) stands a slot or a shown-only icon
            // (download, page info) away from the buttons tested after it, so that the middle of
            // each button reaches that button.
            int slot = Math.min(size, viewWidth / 10);
            int x = drawSettingsIcon(canvas, 0, 0, slot);
            x = drawDestinationIcon(canvas, x, 0, slot);
            x = drawRotateIcon(canvas, x, 0, slot);
            x = drawHelpButton(canvas, x, 0, 0, size, slot);
            x = drawDownloadButton(canvas, x, 0, 0, size, slot);
            x = drawWarningIcon(canvas, x, 0, slot);
            x = drawPageInfoButton(canvas, x + slot, 0, 0, size, slot) + slot;
            drawStorageIcon(canvas, x, 0, slot);
            drawVolumeButton(canvas, viewWidth, 0, slot);
            // The bottom bar: capture, mic and AR (or headset) from the left, submit at the right,
            // the timer (and white balance) apart from AR by more than its slack.
            x = drawCameraButton(canvas, 0, barTop, viewHeight, barTop, size);
            x = drawMicButton(canvas, x, barTop, viewHeight, barTop, size);
            if (MainActivity.headsetMode)
                x = drawHeadsetButton(canvas, x, barTop, x, viewHeight - barTop, size);
            else
                x = drawArButton(canvas, x, barTop, x, viewHeight - barTop, size);
            x += Math.max(0, 41 - size / 2);
            x = drawTimerButton(canvas, x, barTop, barTop, viewHeight, size);
            if (fullScreen)
                drawWhiteBalanceButton(canvas, x, barTop, x, viewHeight, size);
            drawSyncButton(canvas, viewWidth - size, barTop, barTop, viewHeight, size);
            drawDock(canvas, size);
            if (helpShown || showingHelp) {
                // The legend's close button, twice its 18 dp icon right of and below the box's
                // top right corner, stays inside the view and below the top row's slack.
                int close = dpToPx(18);
                int top = Math.max(size, slot + 41 - close);
                drawText(canvas, 0, top, 0, viewWidth - close, top, barTop);
            }
            // The engine's last disk check found too little space for the pages (AppLog.checkDiskSpace).
            if (AppLog.cancelRequested)
                drawDiskSpaceWarning(canvas);
        } catch (Exception e) {
            Log.e(TAG, String.format("onDraw %s", e.getMessage()));
        }
    }

    /**
     * The destination dock, as drawDestinationList lays it out where that ends above the bottom
     * bar. Otherwise its buttons below the fold button are drawn shrunk, each gap kept wider than
     * the touch slack (40 px) less half the button after it, so that the middle of each button
     * reaches that button; their rectangles follow.
     */
    private void drawDock(Canvas canvas, int size) {
        Rect[] dock = {smartphoneRect, dockRectSecond, emailRect, computerRect, actionRectThird};
        cropToggleRect.setEmpty();
        for (Rect r : dock)
            r.setEmpty();
        Picture list = new Picture();
        drawDestinationList(list.beginRecording(viewWidth, viewHeight));
        list.endRecording();
        int first = viewHeight;
        int bottom = cropToggleRect.bottom;
        for (Rect r : dock)
            if (!r.isEmpty()) {
                first = Math.min(first, r.top);
                bottom = Math.max(bottom, r.bottom);
            }
        int limit = viewHeight - size;
        if (bottom < limit) {
            canvas.drawPicture(list);
            return;
        }
        int spacing = first - cropToggleRect.bottom;
        Rect[] to = new Rect[dock.length];
        float scale = 1f;
        while (scale > 0.3f && layoutDock(dock, scale, spacing, to) >= limit)
            scale -= 0.01f;
        canvas.save();
        canvas.clipRect(0, 0, viewWidth, first);
        canvas.drawPicture(list);
        canvas.restore();
        for (int i = 0; i < dock.length; i++) {
            if (to[i] == null)
                continue;
            canvas.save();
            canvas.clipRect(to[i]);
            canvas.translate(to[i].left, to[i].top);
            canvas.scale(scale, scale);
            canvas.translate(-dock[i].left, -dock[i].top);
            canvas.drawPicture(list);
            canvas.restore();
            dock[i].set(to[i]);
        }
    }

    /**
     * Lays the dock's buttons (those drawn) out at scale below the fold button into to, right
     * aligned, and returns where they end. Each gap is the spacing or wider: the middle of the
     * fold button stays out of the first button's touch slack (40 px), the middle of each button
     * out of the slack of the one above it.
     */
    private int layoutDock(Rect[] dock, float scale, int spacing, Rect[] to) {
        int bottom = cropToggleRect.bottom;
        int slackHeight = cropToggleRect.height();
        for (int i = 0; i < dock.length; i++) {
            if (dock[i].isEmpty())
                continue;
            int height = Math.round(dock[i].height() * scale);
            int top = bottom + Math.max(spacing, 41 - Math.min(slackHeight, height) / 2);
            to[i] = new Rect(viewWidth - Math.round(dock[i].width() * scale), top, viewWidth, top + height);
            bottom = to[i].bottom;
            slackHeight = height;
        }
        return bottom;
    }

    /**
     * Release of a toolbar button: a press the 900 ms hold has not taken over is handled as a tap.
     */
    private void onTouchReleased() {
        if (buttonController.getButtonType() != ButtonType.None)
            handleButtonAction();
    }

    private boolean isExtraButtonVisible() {
        return cornerIcon != null;
    }

    public boolean isAutoPageMode() {
        return autoCrop;
    }

    /**
     * The crop auto mode: corners found in the preview are used instead of the crop frame.
     */
    public void setCropAutoModeOn(boolean isOn) {
        autoCrop = isOn;
        postInvalidate();
    }

    /**
     * Corners found in the preview (x, y for four points) and whether a page was found there.
     */
    public static void setQuadPoints(float[] points, boolean detected) {
        cornerPoints = points;
        autoCropDetected = detected;
    }

    /**
     * In the crop auto mode the page found in the preview stands in for the crop frame: its outline
     * through cornerPoints (top-left, top-right, bottom-left, bottom-right) and a handle on each
     * corner, in the crop frame's colours.
     */
    private void drawAutoCorners(Canvas canvas) {
        float[] p = cornerPoints;
        paint.setStyle(Paint.Style.STROKE);
        if (autoCaptureMode == AutoModeType.Movable || submitAutoMode == AutoModeType.Movable || micAutoMode == AutoModeType.Movable)
            paint.setColor(activeColor);
        else
            paint.setARGB(frameAlpha, 0, 187, 255);
        canvas.drawLines(new float[] {p[0], p[1], p[2], p[3], p[2], p[3], p[6], p[7], p[6], p[7], p[4], p[5], p[4], p[5], p[0], p[1]}, paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        for (int i = 0; i < 8; i += 2)
            canvas.drawCircle(p[i], p[i + 1], handleSize * 2, paint);
    }

    public void setPreviewBitmap(Bitmap bitmap, int rotation) {
        previewRotation = rotation;
        setPreviewBitmap(bitmap);
    }

    public void disableAutoModes() {
        resetAutoModes(false);
    }

    public void onCaptureFinished(boolean skip) {
        countCapture(skip);
    }

    public void reset() {
        resetCaptureMode();
        resetZoom();
    }

    /**
     * Back to the default crop frame and zoom, with the three auto modes off.
     */
    public void resetState() {
        resetAutoModes(false);
        resetZoom();
        cropInitialized = false;
        resetCropRect2();
        postInvalidate();
    }

    /**
     * With the auto focus mode the focus box is drawn whole rather than as corner marks.
     */
    public void setCropLocked(boolean locked) {
        cornersMode = locked;
        postInvalidate();
    }

    public void setDragging(boolean dragging) {
        autoCaptureActive = dragging;
        postInvalidate();
    }

    public void setState(int state) {
        scanState = state;
        postInvalidate();
    }
}
