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
 * This custom view keeps the hit rectangles, icon bitmaps, handle points and flags for the preview
 * screen. The warning, error, info, hint and destination state is static, so every instance reads
 * and writes the same values.
 */
public class PreviewOverlay extends View
{
    public static final String MIDDLE_DOT = "\u00b7";
    private static final String cropMidLeftKeyL    = "CropMidLeftL";
    private static final String submitTopKey       = "SubmitTopL";
    public static int frameCounter = 0;
    private OverlayListener overlayListener;
    private final int minWidth;
    private final int minHeight;
    private boolean cropMode;
    private boolean textMode;
    private boolean flipMode;
    /**
     * This is volatile, so a write on one thread is seen by reads on other threads; it does not
     * make a read-then-write atomic.
     */
    private volatile boolean isDestroyed;
    private boolean shouldAutoCrop;
    private int strokeWidth;
    private int penWidthFrame;
    private int whiteColor;
    private int activeColor;
    private int movableColor;
    private int colorMatch;
    private int colorNormal;
    private int selectedColor;
    private int colorNeutral;
    private int lineColor;
    private int colorGDriveGreen;
    private int colorMicDirty;
    private int colorBlue;
    private ColorFilter colorFilter;
    private boolean flashActive;
    private boolean hasFlashUnit;
    private Rect closeRect;
    private Rect arButtonBounds;
    private Rect cropBottomRect;
    private Rect cropLeftRect;
    private Rect chevronRect;
    private Rect cropCornerTopLeft;
    private Rect chevronBounds;
    private Rect colorLensBounds;
    private Rect colorLensPlusBounds;
    private Rect autoRect2;
    private Rect bwRect;
    private Rect checkBounds;
    private Rect cropMidRightRect;
    private Rect closeBounds;
    private Rect captureHitRect;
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
    private Rect micRect;
    private boolean autoMicOn;
    private Rect submitRect;
    private Rect helpRect;
    private Rect captureTouchRect;
    private Rect rightLabelBounds;
    private Rect fullRect;
    private Rect closeButtonRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType autoSubmitMode;
    private AutoModeType micAutoMode;
    private boolean captureAvailable;
    private boolean inFocus;
    private boolean autoFocusPending;
    private RectF backgroundRect2;
    private int focusSize;
    private float touchX;
    private float touchY;
    private int activeHandle;
    private int cropOffsetX;
    private int rotationDegrees;
    private boolean focusLocked;
    private MidCropType midCropType;
    private Bitmap cropIconBitmap;
    private int cropIndex;
    private Object bitmapLock;
    private Rect smartphoneRect;
    private Rect dockRectSecond;
    private Rect emailRect;
    private Rect computerRect;
    private Rect actionRectThird;
    private Rect cropToggleRect;
    private Rect flagRect;
    private Rect speakerRect;
    private Rect pdfRect;
    private Rect photoRect;
    private Rect flagRectAlt;
    private Rect rectCornerD;
    private Paint fillPaint;
    private Paint labelPaint;
    private Paint handlePaint;
    private Rect backgroundRect;
    private Rect textBounds;
    private RectF clipRectFA;
    private RectF clipRectFB;
    private int activeIndex;
    private Paint paint;
    private boolean helpShown;
    private float zoomScale;
    private final int invalidPointerId;
    private int activePointerId;
    private int cornerPointerId;
    private int activeHandle3;
    private int dividerHeight;
    /**
     * These, and the set starting at colorMuted, hold small indexes, not ARGB colors. The two sets
     * overlap (colorBlack and colorMuted are both 0), so compare a value only against constants of
     * its own set.
     */
    private final int colorBlack;
    private final int colorWhite;
    private final int colorAccent;
    private int colorIndex;
    private final int colorMuted;
    private final int colorError;
    private final int colorSuccess;
    private final int colorWarning;
    private final int colorInfo;
    private final int colorHighlight;
    private final int colorShadow;
    private final int colorBorder;
    private final int colorBackground;
    private int activeHandle2;
    private int imageHeight;
    private Bitmap frameBitmap;
    private Bitmap iconBitmap;
    private Paint bitmapPaint;
    private Paint labelPaint2;
    private boolean fullScreen;
    private PageModeType pageMode;
    private boolean hasFlash;
    private boolean hasPages;
    private boolean autoModeOn;
    private boolean autoSubmitOn;
    private float brightness;
    private int dpi;
    private boolean isAnimating;
    /**
     * These hold the indexes 0 to 3, not lengths of time; the 800 in animationDuration is a
     * separate value.
     */
    private final int animDurationShort;
    private final int animDurationMid;
    private final int animDurationLong;
    private final int animDurationExtra;
    private long animationStartTime;
    private long animationDuration;
    private int cachedLabelWidth;
    private ArrayList<ScanRegion> labelItems;
    private int anchorX;
    private int anchorY;
    private int cropTopOffset;
    private int deltaY;
    private int cropMidOffset2;
    private int computerCount;
    private int cropInvertOffset;
    private int alpha2;
    private int alphaBar;
    private boolean isAnchored;
    private boolean deleteJpegsAfterPdf;
    private boolean smartphoneMicOn;
    private boolean sdCardMicOn;
    private boolean emailMicOn;
    private boolean computerMicOn;
    private boolean gDriveMicOn;
    private boolean emailPending;
    private boolean computerPending;
    private boolean cropDiagonalVisible;
    private boolean isInsideCrop;
    private boolean gDrivePending;
    private boolean cropEnabled;
    private OverlayState overlayState;
    private CropState cropState;
    private ButtonState buttonState;
    private long lastUpdateTime;
    /**
     * This is volatile for the same reason as isDestroyed.
     */
    private volatile boolean guidesVisible;
    private boolean initialized;
    private String displayName;
    private String fileName2;
    private Bitmap bmCaptureOn;
    private Bitmap autoIcon2;
    private Bitmap bmSubmitOn;
    private Bitmap bmSubmitOff;
    private Bitmap bmMicOn;
    private Bitmap bmMicOff;
    private Bitmap settingsIcon;
    private Bitmap bmFlashOff;
    private Bitmap cameraIcon;
    private Bitmap micIcon;
    private Bitmap backupIcon;
    private Bitmap bmCross;
    private Bitmap bmDocument;
    private Bitmap bmCard;
    private Bitmap helpIcon;
    private Bitmap previewBitmap;
    private Bitmap sourceBitmap;
    private Bitmap colorBitmap;
    private float fitScale;
    private Bitmap bmThumb;
    private float brightnessLevel;
    private int cropDragMode;
    private PointF touchPoint;
    private PointF lastTouchPoint;
    private RectF cropBounds;
    private int pageIndex;
    private int pageCount;
    private String titleText;
    private String fileName;
    private Bitmap bmLogo;
    private Bitmap bmBackdrop;
    private Bitmap pdfIcon;
    private Bitmap bmBorderTopRight;
    private Bitmap bmBorderBottomLeft;
    private Bitmap bmBorderBottomRight;
    private Bitmap bmEdgeTop;
    private Bitmap bmEdgeBottom;
    private Bitmap bmEdgeLeft;
    private Bitmap bmEdgeRight;
    private Bitmap attentionIcon;
    private Bitmap bmHandleActive;
    private Bitmap autoIcon;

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
        activeHandle = 0;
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
        activeHandle3 = -1;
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
        imageHeight = 0;
        frameBitmap = null;
        iconBitmap = null;
        bitmapPaint = null;
        labelPaint2 = null;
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
        anchorX = 0;
        anchorY = 0;
        cropTopOffset = 0;
        deltaY = 0;
        cropMidOffset2 = 0;
        computerCount = 0;
        cropInvertOffset = 0;
        alpha2 = 196;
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
        overlayState = new OverlayState();
        cropState = new CropState();
        buttonState = new ButtonState();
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
        maskIcon = null;
        addImageBitmap = null;
        autoDirty = false;
        cropDirty = false;
        cornersMode = false;
        colorModeActive = false;
        flashDirty = false;
        lastClickTime = 0L;
        isClickEnabled = false;
        touchEnabled = false;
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
        pendingFrame = null;
        pendingThumb = null;
        pendingPreview = null;
        dimmedCaptureIcon = null;
        dimmedSubmitIcon = null;
        dimmedMicIcon = null;
        dimmedFlashIcon = null;
        dimmedAutoIcon = null;
        dimmedHelpIcon = null;
        dimmedCloseIcon = null;
        dimmedCropIcon = null;
        dimmedSmartphoneIcon = null;
        dimmedSdCardIcon = null;
        dimmedEmailIcon = null;
        dimmedComputerIcon = null;
        dimmedGDriveIcon = null;
        activeSmartphoneIcon = null;
        activeSdCardIcon = null;
        activeEmailIcon = null;
        activeComputerIcon = null;
        activeGDriveIcon = null;
        activeCaptureIcon = null;
        activeSubmitIcon = null;
        activeMicIcon = null;
        activeFlashIcon = null;
        activeAutoIcon = null;
        activeHelpIcon = null;
        activeCloseIcon = null;
        activeCropIcon = null;
        menuIcon = null;
        shareIcon = null;
        printIcon = null;
        rotateLeftIcon = null;
        rotateRightIcon = null;
        zoomInIcon = null;
        zoomOutIcon = null;
        undoIcon = null;
        redoIcon = null;
        brightnessIcon = null;
        contrastIcon = null;
        grayscaleIcon = null;
        blackWhiteIcon = null;
        colorIcon = null;
        sharpenIcon = null;
        filterIcon = null;
        resetIcon = null;
        applyIcon = null;
        cancelIcon = null;
        pageAddIcon = null;
        pageRemoveIcon = null;
        pageMoveIcon = null;
        pageSplitIcon = null;
        pageMergeIcon = null;
        pageListIcon = null;
        viewWidth = 0;
        viewHeight = 0;
        edgeMargin = 20;
        bannerText = null;
        bannerIcon = null;
        bannerRect = null;
        bannerOffset = 0;
        websiteHost = "www.vendor.example";
        isInteractive = false;
        enhanceRunning = false;
        enhancePending = false;
        drawMatrix = new Matrix();
        previewRotation = 0;
        // This is built inside the constructor as an anonymous class, so it captures this
        // instance; every access goes through PreviewOverlay.this.
        enhanceSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // With no listener set, nothing is stored and no request is sent.
                if (PreviewOverlay.this.overlayListener != null) {
                    // This is stored before the running check, so moves made while a request is
                    // outstanding still update the fraction. With a bar range of 0 to 100 this
                    // gives 0.0 to 1.0; progress 35 stores 0.35.
                    CameraPreview.setEnhanceFraction(progress / 100.0F);
                    // Only one enhancement request runs at a time.
                    if (!PreviewOverlay.this.enhanceRunning) {
                        // This is set before the call, so a progress change that arrives while the
                        // flag is true skips this block and only updates the stored fraction.
                        PreviewOverlay.this.enhanceRunning = true;
                        PreviewOverlay.this.enhancePending = false;
                        // This sends the fraction read back from CameraPreview rather than the
                        // local progress value.
                        PreviewOverlay.this.overlayListener.requestEnhance(PreviewOverlay.this.pageIndex,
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

    public void setInteractive(boolean enabled) {
        isInteractive = enabled;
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
                arCaptureOn = enabled;
                break;
            case Submit:
                arSubmitOn = enabled;
                break;
            case Mic:
                arMicOn = enabled;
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
        warningFlags |= mask;
    }

    /**
     * This adds the bits and always replaces the message, even when the bits were already set.
     */
    public static void setWarningStatus(int mask, String text) {
        warningFlags |= mask;
        warningMessage = text;
    }

    // Bit 0x1000 stores the status, bit 0x2000 clears it; the text is always replaced.
    public static void setErrorStatus(int mask, String text) {
        // 0x1000 is tested first, so a mask with both bits stores the status. The whole mask is
        // stored, control bit included: 0x1004 stores 0x1004. A mask with neither bit leaves the
        // status as it was and only replaces the text.
        if ((mask & 0x1000) > 0)
            errorStatus = mask;
        else if ((mask & 0x2000) > 0)
            errorStatus = 0;
        errorMessage = text;
    }

    /**
     * The bit rules are the same as in setErrorStatus.
     */
    public static void setInfoStatus(int mask, String text) {
        if ((mask & 0x1000) > 0)
            infoStatus = mask;
        else if ((mask & 0x2000) > 0)
            infoStatus = 0;
        infoMessage = text;
    }

    /**
     * The bit rules are the same as in setErrorStatus.
     */
    public static void setHintStatus(int mask, String text) {
        if ((mask & 0x1000) > 0)
            hintStatus = mask;
        else if ((mask & 0x2000) > 0)
            hintStatus = 0;
        hintMessage = text;
    }

    /**
     * The message is emptied only when bit 0x80 ends up clear. From 0x81, clearing 0x01 leaves
     * 0x80 and keeps the text; clearing 0x80 leaves 0x01 and empties it.
     */
    public static void setWarningFlagOff(int mask) {
        warningFlags &= ~mask;
        if ((warningFlags & 0x80) == 0)
            warningMessage = "";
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
        updateCaptureButton(true, false);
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

}
