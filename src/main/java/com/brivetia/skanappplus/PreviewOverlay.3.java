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
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;

/**
 * Custom View whose two-argument (Context, AttributeSet) constructor is the one the layout
 * inflater calls, so it can be declared in XML.
 */
public class PreviewOverlay extends View {
    // Unicode middle dot character
    public static final String SEPARATOR = "\u00b7";
    private static final String cropMidLeftKeyL = "CropMidLeftL";
    private static final String submitTopKey = "SubmitTopL";
    public static final int DEFAULT_COUNT = 4;
    /**
     * Static, so every instance of this view shares and advances the same counter.
     */
    public static int frameCounter = 0;
    private ScanSession cameraHelper;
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
    /**
     * Packed ARGB ints: -1 is 0xFFFFFFFF (opaque white) and -16777216 is 0xFF000000 (opaque
     * black).
     */
    private int whiteColor = -1;
    private int blackColor = -16777216;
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
    private int activeIndex = 1;
    /**
     * Flag value 1 is Paint.ANTI_ALIAS_FLAG, so unlike the plain paints above it smooths edges.
     */
    private Paint smoothPaint = new Paint(1);
    private boolean helpShown = false;
    private float zoomScale = 1.0F;
    private final int minFrameMs = -1;
    private int dividerHeight = -1;
    private int touchDownIndex = -1;
    private int touchMoveIndex = -1;
    private int touchUpIndex = -1;
    /**
     * Handle ids; activeHandle2 starts at handleNone (0).
     */
    private final int handleNone = 0;
    private final int handleFirst = 1;
    private final int handleSecond = 2;
    private int activeHandle2 = 0;
    /**
     * Colour slot ids 0 to 8; activeColorIndex starts at colorBlack (0).
     */
    private final int colorBlack = 0;
    private final int colorWhite = 1;
    private final int colorAccent = 2;
    private final int colorMuted = 3;
    private final int colorError = 4;
    private final int colorSuccess = 5;
    private final int colorWarning = 6;
    private final int colorInfo = 7;
    private final int colorHighlight = 8;
    private int activeColorIndex = 0;
    private int imageHeight = 0;
    private Bitmap iconBitmap = null;
    private Bitmap secondIconBitmap = null;
    private Paint bitmapPaint = null;
    private Paint labelPaint2 = null;
    private boolean fullScreen = false;
    private PageModeType pageMode = PageModeType.Single;
    private boolean hasPages = false;
    private boolean autoModeOn = false;
    private boolean autoSubmitOn = false;
    private boolean autoScanOn = false;
    private float brightness = 0.0f;
    private int dpi = 96;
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
    private ArrayList<OverlayItem> labelItems = new ArrayList<>();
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
    private int alpha2 = 0xC4;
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
    private AnimationState animator = new AnimationState();
    private ARTouchState arButtons = new ARTouchState();
    private DestinationSelection destinationController = new DestinationSelection();
    private long lastTouchTime = 0L;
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
        maskIcon = null;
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
        tileBitmap49 = null;
        tileBitmap50 = null;
        tileBitmap51 = null;
        tileBitmap52 = null;
        tileBitmap53 = null;
        closeIcon2 = null;
        viewWidth = 0;
        viewHeight = 0;
        frameIndex = 20;
        autoHideTask = null;
        hideRunnable = null;
        scheduler = null;
        retryCount = 0;
        lastError = "www.vendor.example";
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
                ImageEnhancer.setEnhanceFraction(fraction);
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
                            previewWidth, previewHeight, colorBitmap, ColorModeType.ColorPlus, ImageEnhancer.getEnhanceFraction());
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
        noopInit();
    }
}
