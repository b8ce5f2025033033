package com.brivetia.skanappplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

/**
 * Overlay view drawn on top of the camera preview.
 */
public class PreviewOverlay extends View {

    public static final int FLAG_CIRCLE = 4;

    public static final String SEPARATOR = "·";

    /**
     * Static, so the count is shared by every overlay instance in the process and is not reset
     * when a new overlay is built.
     */
    public static int frameCounter = 0;

    private static final String cropMidLeftKeyL   = "CropMidLeftL";
    private static final String micLeftKeyL       = "MicLeftL";
    private static final String submitTopKey      = "SubmitTopL";

    private PageViewCallbacks cameraCallback;
    private ScanSession cameraHelper;
    private final int minWidth;
    private final int minHeight;
    private boolean flashActive;
    private boolean isPaused;
    private boolean isLocked;
    /**
     * Volatile so that a write from one thread is seen by code reading it on another thread
     * without further locking.
     */
    private volatile boolean isDestroyed;
    private boolean autoCropRequested;
    private int strokeWidth;
    private int gridRows;
    private int colorWhite;
    private int colorBlack;
    private int activeColor;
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
    private Rect closeRect;
    private Rect cropBottomRect;
    private Rect cropLeftRect;
    private Rect chevronRect;
    private Rect cropCornerTopLeft;
    private Rect closeBounds;
    private Rect cropRect;
    private Rect acceptRect;
    private Rect deleteRect;
    private Rect bottomEdgeRect;
    private Rect filterRect;
    private Rect deleteStrokeRect;
    private Rect midTopRect;
    private Rect addImageBounds;
    private Rect colorBounds;
    private Rect cornerTopRightRect;
    private Rect cornerBottomLeftRect;
    private Rect captureLabelRect;
    private Rect pageModeRect;
    private Rect flashLabelRect;
    private Rect focusRect;
    private Rect autoRect;
    private Rect autoRect2;
    private Rect bwRect;
    private Rect checkBounds;
    private Rect cropMidRightRect;
    private Rect chevronBounds;
    private Rect colorLensBounds;
    private Rect colorLensPlusBounds;
    private Rect cropMidLeftRect;
    private Rect submitTopRect;
    private Rect micRect;
    private boolean autoMicOn;
    private Rect submitRect;
    private Rect helpRect;
    private Rect captureTouchRect;
    private Rect rightLabelBounds;
    private Rect closeButtonRect;
    private Rect cornerBottomRightRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType submitAutoMode;
    private AutoModeType micAutoMode;
    private boolean captureAvailable;
    private boolean autoFocusPending;
    private boolean focusLocked;
    private RectF backgroundRect2;
    private int focusSize;
    private float touchX;
    private float touchY;
    private int activeHandle;
    private int lastHandle;
    private int dragMode;
    private boolean dragging;
    private MidCropType midCropType;
    private Bitmap cropPreviewBitmap;
    private int pendingFrames;
    /**
     * Used as a monitor object; code that shares bitmaps under it must synchronize on this same
     * instance.
     */
    private Object bitmapLock;
    private Rect pdfRect;
    private Rect rectCornerD;
    private Rect emailRect;
    private Rect gdriveRect;
    private Rect diskRect;
    private Rect localRect;
    private Rect ocrRect;
    private Rect audioRect;
    private Rect scanRect;
    private Rect printRect;
    private Rect arRect;
    private Rect doneRect;
    private Paint fillPaint;
    private Paint labelPaint;
    private Paint handlePaint;
    private Rect backgroundRect;
    private Rect foregroundRect;
    private RectF clipRectFA;
    private RectF clipRectFB;
    private int activeIndex;
    private Paint paint;
    private boolean zooming;
    private float zoomScale;
    /**
     * Android pointer ids are never negative, so -1 cannot match a real pointer. activePointerId
     * and secondaryPointerId start at this value, meaning no pointer is tracked.
     */
    private final int invalidPointerId;
    private int activePointerId;
    private int secondaryPointerId;
    private int touchedButtonId;
    private int touchedCornerId;
    /**
     * Touch modes 0, 1 and 2. touchMode starts at modeNone.
     */
    private final int modeNone;
    private final int modeDrag;
    private final int modeZoom;
    private int touchMode;
    /**
     * Handle ids: 0 is none, 1 to 4 are the corners clockwise from top-left, and 5 to 8 are the
     * edge midpoints clockwise from top. selectedHandle and hoverHandle start at 0.
     */
    private final int handleNone;
    private final int handleTopLeft;
    private final int handleTopRight;
    private final int handleBottomRight;
    private final int handleBottomLeft;
    private final int handleTop;
    private final int handleRight;
    private final int handleBottom;
    private final int handleLeft;
    private int selectedHandle;
    private int hoverHandle;
    private Bitmap iconBitmap;
    private Bitmap iconBitmapPressed;
    private Paint labelPaint2;
    private Paint shadowPaint;
    private boolean pageModeLocked;
    private PageModeType pageMode;
    private boolean autoModeOn;
    private boolean mirrored;
    private boolean rotated;
    private boolean brightnessVisible;
    private float brightness;
    private int brightnessBarHeight;
    private boolean isAnimating;
    /**
     * Animation states 0 to 3 in order idle, in, shown, out. animState starts at animIdle.
     */
    private final int animIdle;
    private final int animIn;
    private final int animShown;
    private final int animOut;
    private long animationStartTime;
    private long animationDuration;
    private int animState;
    private ArrayList<ScanRegion> labelItems;
    private int cachedLabelWidth;
    private int cachedLabelHeight;
    private int labelLeft;
    private int labelTop;
    private int labelRight;
    private int labelBottom;
    private int labelOffset;
    private int fadeAlphaMax;
    private int fadeAlphaMin;
    private boolean deleteJpegsAfterPdf;
    private boolean isTapping;
    private boolean emailVoiceMail;
    private boolean computerVoiceMail;
    private boolean emailEnabled2;
    private boolean computerEnabled2;
    private boolean gdriveEnabled;
    private boolean cropEnabled;
    private boolean ocrEnabled;
    private boolean audioEnabled;
    private boolean printEnabled;
    private boolean arEnabled;
    private boolean scanEnabled;
    private ARTouchState arButtons;
    private DestinationSelection destinationController;
    private ButtonState animator;
    private long lastTouchTime;
    /**
     * Volatile for the same cross-thread visibility as isDestroyed.
     */
    private volatile boolean touchBlocked;
    private boolean firstDraw;
    private String displayName;
    private String fileName;
    private Bitmap settingsIcon;
    private Bitmap bmBackdrop;
    private Bitmap bmBorderTopRight;
    private Bitmap bmBorderBottomLeft;
    private Bitmap bmBorderBottomRight;
    private Bitmap bmEdgeTop;
    private Bitmap bmEdgeBottom;
    private Bitmap bmEdgeLeft;
    private Bitmap bmEdgeRight;
    private Bitmap autoIcon;
    private Bitmap keywordIcon;
    private Bitmap pageIcon;
    private Bitmap headsetBitmap;
    private Bitmap cloudDownloadIcon;
    private Bitmap saveIcon;
    private Bitmap alertIcon;
    private Bitmap giftIcon;
    private Bitmap previewBitmap;
    private float iconScale;
    private Bitmap colorLensPlusBitmap;
    private float bitmapScale;
    private int bitmapRotation;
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
    private Bitmap deleteIcon;
    private Bitmap impexIcon;
    private Bitmap playIcon;
    private Bitmap fileOpenIcon;
    private Bitmap stopIcon;
    private Bitmap recordIcon;
    private Bitmap cropBitmap;

    public PreviewOverlay(Context context) {
        super(context);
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
        // -1 is 0xFFFFFFFF, which is opaque white as an ARGB int.
        colorWhite = -1;
        // -16777216 is 0xFF000000, which is opaque black.
        colorBlack = -16777216;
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
        activeHandle = 0;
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
        handleBottomLeft = 4;
        handleTop = 5;
        handleRight = 6;
        handleBottom = 7;
        handleLeft = 8;
        selectedHandle = 0;
        hoverHandle = 0;
        iconBitmap = null;
        iconBitmapPressed = null;
        labelPaint2 = null;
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
        animator = new ButtonState();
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
        maskIcon = null;
        addImageBitmap = null;
        cropMidLeftIcon = null;
        cropMidRightIcon = null;
        cropMidTopIcon = null;
        cropMidBottomIcon = null;
        micLeftIcon = null;
        micRightIcon = null;
        submitTopIcon = null;
        submitBottomIcon = null;
        cornerTopLeftIcon = null;
        cornerTopRightIcon = null;
        cornerBottomLeftIcon = null;
        cornerBottomRightIcon = null;
        flashOnIcon = null;
        flashOffIcon = null;
        flashAutoIcon = null;
        singlePageIcon = null;
        bookPageIcon = null;
        splitPageIcon = null;
        rotateIcon = null;
        mirrorIcon = null;
        helpIcon = null;
        pdfIcon = null;
        gdriveIcon = null;
        diskIcon = null;
        phoneIcon = null;
        ocrIcon = null;
        audioIcon = null;
        scanIcon = null;
        printIcon = null;
        arIcon = null;
        doneIcon = null;
        autoDirty = false;
        cropMode = false;
        textMode = false;
        lampOn = false;
        fadeOn = false;
        lastClickTime = 0L;
        isClickEnabled = false;
        interactive = false;
        strokes = new ArrayList<>();
        // All corner, midpoint and start points are allocated once at zero and are meant to be
        // updated in place.
        cornerTopLeftPoint = new PointF(0.0F, 0.0F);
        cornerTopRightPoint = new PointF(0.0F, 0.0F);
        cornerBottomRightPoint = new PointF(0.0F, 0.0F);
        cornerBottomLeftPoint = new PointF(0.0F, 0.0F);
        midTopPoint = new PointF(0.0F, 0.0F);
        midRightPoint = new PointF(0.0F, 0.0F);
        midBottomPoint = new PointF(0.0F, 0.0F);
        midLeftPoint = new PointF(0.0F, 0.0F);
        startTopLeftPoint = new PointF(0.0F, 0.0F);
        startTopRightPoint = new PointF(0.0F, 0.0F);
        startBottomRightPoint = new PointF(0.0F, 0.0F);
        startBottomLeftPoint = new PointF(0.0F, 0.0F);
        startMidTopPoint = new PointF(0.0F, 0.0F);
        startMidRightPoint = new PointF(0.0F, 0.0F);
        startMidBottomPoint = new PointF(0.0F, 0.0F);
        startMidLeftPoint = new PointF(0.0F, 0.0F);
        pageTopLeftPoint = new PointF(0.0F, 0.0F);
        pageTopRightPoint = new PointF(0.0F, 0.0F);
        pageBottomRightPoint = new PointF(0.0F, 0.0F);
        pageBottomLeftPoint = new PointF(0.0F, 0.0F);
        splitTopPoint = new PointF(0.0F, 0.0F);
        splitBottomPoint = new PointF(0.0F, 0.0F);
        touchDownPoint = new PointF(0.0F, 0.0F);
        touchMovePoint = new PointF(0.0F, 0.0F);
        touchUpPoint = new PointF(0.0F, 0.0F);
        pivotPoint = new PointF(0.0F, 0.0F);
        lastTouchPoint = new PointF(0.0F, 0.0F);
        dragOffsetPoint = new PointF(0.0F, 0.0F);
        dirtyRect = new Rect();
        lastDirtyRect = new Rect();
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
        checkPressedIcon = null;
        closePressedIcon = null;
        cropMidLeftPressedIcon = null;
        cropMidRightPressedIcon = null;
        cropMidTopPressedIcon = null;
        cropMidBottomPressedIcon = null;
        micLeftPressedIcon = null;
        micRightPressedIcon = null;
        submitTopPressedIcon = null;
        submitBottomPressedIcon = null;
        cornerTopLeftPressedIcon = null;
        cornerTopRightPressedIcon = null;
        cornerBottomLeftPressedIcon = null;
        cornerBottomRightPressedIcon = null;
        flashOnPressedIcon = null;
        flashOffPressedIcon = null;
        flashAutoPressedIcon = null;
        singlePagePressedIcon = null;
        bookPagePressedIcon = null;
        splitPagePressedIcon = null;
        rotatePressedIcon = null;
        mirrorPressedIcon = null;
        helpPressedIcon = null;
        pdfPressedIcon = null;
        gdrivePressedIcon = null;
        diskPressedIcon = null;
        phonePressedIcon = null;
        emailPressedIcon = null;
        ocrPressedIcon = null;
        audioPressedIcon = null;
        scanPressedIcon = null;
        printPressedIcon = null;
        arPressedIcon = null;
        donePressedIcon = null;
        sdCardPressedIcon = null;
        playPressedIcon = null;
        stopPressedIcon = null;
        recordPressedIcon = null;
        deletePressedIcon = null;
        addImagePressedIcon = null;
        settingsPressedIcon = null;
        viewWidth = 0;
        viewHeight = 0;
        frameIndex = 20;
        autoHideTask = null;
        hideRunnable = null;
        scheduler = null;
        retryCount = 0;
        homePageHost = "www.vendor.example";
        cornersMode = false;
        colorModeActive = false;
        isStopped = false;
        iconMatrix = new Matrix();
        activeToolId = 0;
        // Re-runs the color enhancement when the seek bar moves, unless one is already running.
        enhanceSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Without a session the move is dropped entirely, and the fraction is not stored
                // either.
                if (PreviewOverlay.this.cameraHelper != null) {
                    // Dividing by the float 100.0F keeps the fraction; integer division would give
                    // 0 for every position below 100. With a bar max of 100, progress 35 becomes
                    // 0.35.
                    EnhanceSettings.setEnhanceFraction(progress / 100.0F);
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
                        PreviewOverlay.this.cameraHelper.enhancePreview(PreviewOverlay.this.previewFrameId,
                                PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight(),
                                PreviewOverlay.this.previewBitmap, ColorModeType.ColorPlus,
                                EnhanceSettings.getEnhanceFraction());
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
}
