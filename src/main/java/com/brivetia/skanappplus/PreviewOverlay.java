package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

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
    private static final String submitLeftPKey = "SubmitLeftP";
    private static final String submitRightPrefKey = "SubmitRightP";
    private static final String submitTopPKey = "SubmitTopP";
    private static final String SUBMIT_BOTTOM_KEY = "SubmitBottomP";
    private static final String micIsDirtyPrefKey = "MicIsDirtyP";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    private static final String submitIsDirtyKey = "SubmitIsDirtyP";
    private static final String pageModeKey = "PageModeP";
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
    /**
     * Public, static and not final, and 0.0 until assigned. Float division by it before then
     * yields Infinity or NaN instead of throwing.
     */
    public static float sizeScale;
    private static boolean isMicActive;
    private static boolean autoCropEnabled;
    private static boolean cropInitialized;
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
    /**
     * Not final, so reassigning it changes the tag for every instance.
     */
    private static String TAG = "PreviewOverlay";
    private static final String cropLeftKey = "CropLeftP";
    private static final String cropRightKey = "CropRightP";
    private static final String cropTopKey = "CropTopP";
    /**
     * These shapes are static and mutable, so every PreviewOverlay instance writes into the same
     * Rect and RectF objects. Two overlays alive at once would overwrite each other's values
     * between their own uses.
     */
    private static Rect cropRect2 = new Rect();
    private static Rect pageHalf = new Rect();
    private static RectF dimRect = new RectF();
    private static RectF cropTopLeft = new RectF();
    private static RectF handleBottom = new RectF();
    private static RectF handleBottomLeft = new RectF();
    private static RectF cropBottomRight = new RectF();
    private static RectF cropRectF = new RectF();
    private static RectF dividerGrip = new RectF();
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    private static RectF contentRect2 = new RectF();
    private static int cropMidOffset = 0;
    private static RectF cropLeftHandle = new RectF();
    private static RectF cropRightHandle = new RectF();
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
    private static boolean autoCaptureArmed = false;
    private static boolean autoMicArmed = false;
    private static boolean autoSubmitArmed = false;
    private static boolean cropDragActive = false;
    public static int mode = 0;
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
    private static int layoutFlags = 0;
    /**
     * These static strings start empty rather than null, so calls such as length or equals work
     * before any assignment.
     */
    private static String pageNameA = "";
    private static int lockState = 0;
    private static String restoreLabel = "";
    private static int pendingIndex = 0;
    private static String pendingName = "";
    public static int activeSlot = 0;
    public static int captureCount = 0;
    public static int frameCounter = 0;
    private static int buttonFlags = 0;
    /**
     * Public static volatile flags are shared by all instances and visible across threads. Each
     * single read or write is atomic, but a check followed by a set is not.
     */
    public static volatile boolean autoDirty2 = false;
    public static volatile boolean autoCropEnabled2 = false;
    public static volatile boolean isTouchEnabled = false;
    public static volatile int activePointer = 0;
    public static volatile boolean isShowingHelp = false;
    private static String downloadLabel = "";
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
    private static int snapDistance = 15;
    private float touchX;
    private float touchY;
    private float lastTouchX;
    private float lastTouchY;
    private float moveStartX;
    private float moveStartY;
    private float dragOffsetX;
    private float dragOffsetY;
    private float zoomScale;
    private float fitScale;
    private int[] pixelBuffer;
    private ScanSession cameraHelper;
    private PageViewCallbacks cameraCallback;
    private int activeIndex = 0;
    private int iconSize = 48;
    private int smallIconSize = 36;
    private Rect textBounds = new Rect();
    private int anchorX = 0;
    private int anchorY = 0;
    private int lastX = 0;
    private int lastY = 0;
    private int alpha = 128;
    /**
     * Final fields without an initializer, here and below, must be assigned exactly once in every
     * constructor path. Otherwise the class does not compile.
     */
    private final int minWidth;
    private final int minHeight;
    private boolean autoModeReady;
    private boolean helpShown;
    private boolean autoFocusPending;
    /**
     * Volatile so that a flag set from another thread is seen here on the next read. The same
     * holds for autoModeTapped, isPaused and isCapturing.
     */
    private volatile boolean isDestroyed;
    private boolean initialized;
    private int colorWhite;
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
    private ColorFilter colorFilter;
    private boolean colorModeActive;
    private boolean textMode;
    private Rect closeRect;
    private Rect cropRect;
    private Rect contentRect;
    private Rect bwRect;
    private Rect chevronRect;
    private Rect colorLensBounds;
    private Rect colorLensPlusBounds;
    private Rect micRect;
    private Rect autoRect;
    private Rect flashLabelRect;
    private Rect actionRect;
    private Rect actionRectExtra;
    private Rect addImageBounds;
    private Rect checkBounds;
    private Rect addImageRect;
    private Rect bottomEdgeRect;
    private Rect deleteRect;
    private Rect flagRect;
    private Rect filterRect;
    private Rect flagRectAlt;
    private Rect speakerRect;
    private Rect pdfRect;
    private Rect dockRect;
    private Rect jpegRect;
    private Rect editRect;
    private Rect arButtonBounds;
    private Rect logoRect;
    private Rect sdCardRect;
    private Rect emailRect;
    private Rect computerRect;
    private Rect focusRect;
    private Rect cameraRect;
    private boolean cropMode;
    private Rect lockRect;
    private Rect settingsRect;
    private Rect helpRect;
    private Rect submitRect;
    private Rect galleryRect;
    private Rect fullRect;
    private AutoModeType autoMode;
    private AutoModeType autoModePrevious;
    private AutoModeType autoModeDefault;
    private boolean autoMicOn;
    private boolean autoSubmitOn;
    private boolean autoModeOn;
    private RectF cropBounds;
    private int cropDragMode;
    private float brightness;
    private float brightnessLevel;
    private int viewWidth;
    private int viewHeight;
    private int imageHeight;
    private boolean isClipped;
    private MidCropType midCropType;
    private Bitmap bmThumb;
    private int rotationDegrees;
    /**
     * Per instance and null until assigned. Entering synchronized on it while it is still null
     * throws NullPointerException.
     */
    private Object bitmapLock;
    private Rect cornerTopLeftRect;
    private Rect cornerTopRightRect;
    private Rect cornerBottomLeftRect;
    private Rect cornerBottomRightRect;
    private Rect midTopRect;
    private Rect midBottomRect;
    private Rect cropTopRect;
    private Rect cropLeftRect;
    private Rect cropMidLeftRect;
    private Rect cropMidRightRect;
    private Rect cropRightRect;
    private Rect cropBottomRect;
    private Paint paint;
    private Paint labelPaint;
    private Paint handlePaint;
    private Rect backgroundRect;
    private Rect clipBounds;
    private RectF clipRectFA;
    private RectF clipRectFB;
    private int strokeWidth;
    private Paint fillPaint;
    private boolean isAnimating;
    private float densityScale;
    private final int dpi;
    private int handleInset;
    private int cropOffsetX;
    private int anchorOffset;
    private int bottomGap;
    private final int animDurationShort;
    private final int animDurationMid;
    private final int animDurationLong;
    private int gapSize;
    private final int animDurationExtra;
    private final int minFrameMs;
    private final int baseSize;
    private final int dividerHeight;
    private final int barHeight;
    private final int snapRadius;
    private final int touchSlop;
    private final int minCropSize;
    private final int cornerSize;
    private int cameraHalfWidth;
    private int pageIndex;
    private Bitmap colorLensIcon;
    private Bitmap pdfIcon;
    private Paint labelPaint2;
    private Paint shadowPaint;
    private boolean focusLocked;
    private PageModeType pageMode;
    private boolean isAnimatingOut;
    private boolean cropDragging;
    private boolean autoEnabled;
    private boolean autoCrop;
    private float zoomLevel;
    private int activePointerId;
    private boolean isClickEnabled;
    private final int labelPadding;
    private final int labelMargin;
    private final int iconPadding;
    private final int iconMargin;
    private long animationDuration;
    private long animationStartTime;
    private int activeHandle;
    /**
     * ArrayList is not synchronized. If it is read and changed from different threads, both sides
     * need a shared lock.
     */
    private ArrayList<OverlayItem> labelItems;
    private int activeHandle2;
    private int activeHandle3;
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
    private boolean isInsideCrop;
    private AnimationState animator;
    private ImageHelper imageHelper;
    private ScanManager scanManager;
    private long lastClickTime;
    private volatile boolean guidesVisible;
    private boolean hasFlash;
    private String fileName;
    private String fileName2;
    private Bitmap bmCaptureOn;
    private Bitmap bmCaptureOff;
    private Bitmap bmSubmitOn;
    private Bitmap bmSubmitOff;
    private Bitmap bmMicOn;
    private Bitmap bmMicOff;
    private Bitmap bmAutoOn;
    private Bitmap bmAutoOff;
    private Bitmap bmFlashOn;
    private Bitmap bmFlashOff;
    private Bitmap bmFlashAuto;
    private Bitmap bmFlashTorch;
    private Bitmap settingsIcon;
    private Bitmap cameraIcon;
    private Bitmap micIcon;
    private Bitmap autoIcon;
    private Bitmap helpIcon;
    private Bitmap bmLogo;
    private float iconScale;
    private Bitmap scaledBitmap;
    private float bitmapScale;
    private int bitmapRotation;
    private PointF touchPoint;
    private PointF lastTouchPoint;
    private RectF iconBounds;
    private int packageIndex;
    private int imageCount;
    private String captionText;
    private String taskLabel;
    private Bitmap bmThumbOutline;
    private Bitmap bmPhoto;
    private Bitmap bmCross;
    private Bitmap bmArchive;
    private Bitmap bmCard;
    private Bitmap bmBackdrop;
    private Bitmap bmBorderTopLeft;
    private Bitmap bmBorderTopRight;
    private Bitmap bmBorderBottomLeft;
    private Bitmap bmBorderBottomRight;
    private Bitmap bmEdgeTop;
    private Bitmap bmEdgeBottom;
    private Bitmap bmEdgeLeft;
    private Bitmap bmEdgeRight;
    private Bitmap bmThumbTop;
    private Bitmap bmHandle;
    private Bitmap bmHandleActive;
    private Bitmap bmCaptureFocus;
    private Bitmap bmCaptureFocusOut;
    private Bitmap bmCaptureFocusAlt;
    private Bitmap recordIcon;
    private Bitmap autoIcon2;
    private Bitmap backupIcon;
    private Bitmap stopIcon;
    private Bitmap cloudDownloadIcon;
    private Bitmap cloudUploadIcon;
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
    private Bitmap folderOpenIcon;
    private Bitmap homeIcon;
    private Bitmap bmPdf;
    private Bitmap bmEarth;
    private Bitmap arIcon;
    private Bitmap headsetMicIcon;
    private boolean flashOn;
    private boolean autoSubmit;
    private boolean autoFocusReady;
    private boolean packageInstalled;
    private boolean isTapping;
    private long lastTouchTime;
    private boolean computerVoiceMail;
    private boolean emailVoiceMail;
    private ArrayList<GuideLine> guideLines;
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
    private Rect captureLabelRect;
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
}
