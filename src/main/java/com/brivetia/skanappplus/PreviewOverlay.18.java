package com.brivetia.skanappplus;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.view.MotionEventCompat;

/**
 * Full-screen overlay on the camera preview. A single touch handler drives the buttons, the crop
 * rectangle, the mid-crop offset and the dragging of movable auto buttons.
 */
public class PreviewOverlay extends View {

    private static final String cropMidBottomKey = "CropMidBottomP";
    private static final String SUBMIT_BOTTOM_KEY = "SubmitBottomP";
    public static final String SEPARATOR = "·";
    private static final String CROP_TOP_LAYOUT = "CropTopL";
    private static final String MIC_TOP_LAYOUT = "MicTopL";
    private static final String AUTO_LEFT_LAYOUT = "AutoLeftL";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String SUBMIT_LEFT_LAYOUT = "SubmitLeftL";
    private static final String submitRightKeyL = "SubmitRightL";
    public static float sizeScale;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int FLAG_CROSS = 2;
    public static final int FLAG_CIRCLE = 4;
    public static final int MAX_ZOOM_LEVEL = 5;
    private static final String cropLeftKey2 = "CropLeftP";
    private static final String cropRightKey2 = "CropRightP";
    /**
     * This is static, so every instance of the overlay shares one crop rectangle. Pinch and drag
     * edit it in place.
     */
    private static Rect cropRect2 = new Rect();
    /**
     * This is the mid-crop offset in pixels, clamped to 0..width/3 of the crop rectangle during a
     * drag. It is static and shared, like the crop rectangle.
     */
    private static int cropMidOffset = 0;
    /**
     * Only the array reference is volatile. Writes to single elements get no visibility guarantee
     * from it.
     */
    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropDetected = false;
    public static int handleSize = 6;
    private static boolean cropDragging = false;
    private static boolean autoCaptureArmed = false;
    private static boolean autoMicArmed = false;
    private static boolean autoSubmitArmed = false;
    public static int mode = 0;
    private static int lockState = 0;
    public static int activeSlot = 0;
    public static int captureCount = 0;
    private static int buttonFlags = 0;
    public static volatile boolean autoDirty2 = false;
    public static volatile boolean autoCropEnabled2 = false;
    public static volatile int activePointer = 0;
    private float cropLeftF;
    private float cropRightF;
    private float cropTopF;
    private float cropBottomF;
    private PageViewCallbacks cameraCallback;
    private ScanSession cameraHelper;
    private int gapSize = 0;
    private boolean autoCropRequested;
    private Rect closeRect;
    private Rect arButtonBounds;
    private Rect cropBottomRect;
    private Rect cropLeftRect;
    private Rect pageModeRect;
    private Rect flashLabelRect;
    private Rect focusRect;
    private Rect autoRect;
    private Rect micRect;
    private boolean autoMicOn;
    private Rect submitRect;
    private Rect helpRect;
    private Rect closeButtonRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType submitAutoMode;
    private AutoModeType micAutoMode;
    private boolean captureAvailable;
    private boolean autoFocusPending;
    private int focusSize;
    private MidCropType midCropType;
    private Rect smartphoneRect;
    private Rect dockRectSecond;
    private Rect emailRect;
    private Rect computerRect;
    private Rect actionRectThird;
    private Rect cropToggleRect;
    private Rect flagRect;
    private Rect speakerRect;
    private Rect flagRectAlt;
    private Rect rectCornerD;
    private boolean helpShown;
    private float zoomScale;
    private int activePointerId;
    private int colorIndex;
    private boolean fullScreen;
    private PageModeType pageMode;
    private boolean autoModeOn;
    private boolean autoSubmitOn;
    private int anchorX;
    private boolean emailEnabled;
    private boolean computerEnabled;
    private boolean cropDiagonalVisible;
    private boolean isInsideCrop;
    private boolean gdriveEnabled;
    private boolean cropEnabled;
    private ARTouchState arButtons;
    SeekBar.OnSeekBarChangeListener seekBarListener;
    private ScaleGestureDetector scaleDetector;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply, so repeated small pinches compound before the clamp. For
            // example 4.0 * 1.5 = 6.0, which is then held at 5.0.
            zoomScale *= detector.getScaleFactor();
            // Constrain zoom level to sensible bounds
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            // Redraw, because the zoom changes what is drawn.
            invalidate();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // While this returns false, every event goes to handleTouchEvent and is consumed. None
            // of the logic below runs.
            if (!CameraPreview.clearPages()) {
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
                                if (!cameraCallback.canRecord()) return true;
                            }
                            // Outside auto mode, or in remote mode with auto mic on, the mic is a
                            // plain toggle. It returns before any drag tracking is set up.
                            if (!autoModeOn || (MainActivity.remoteMode && autoMicOn)) {
                                if (autoMicOn) {
                                    if (cameraCallback != null) cameraCallback.onMicTapped();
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
                                    updateCaptureButton(false, false);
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
                                    // Leaving Enabled on the capture button also refreshes the mic
                                    // button.
                                    updateMicButton(false);
                                    break;
                                default:
                                    break;
                            }


                            cropLeftF = x;
                            cropRightF = y;
                            activePointerId = MotionEventCompat.getPointerId(event, 0);
                        }else if(!MainActivity.remoteMode && isInsideRect(submitRect, x, y, false)){

                            // Upload starts only when anchorX is positive. The tap is consumed
                            // either way.
                            if (!autoModeOn) {
                                if(anchorX > 0)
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
                        } else if (cropEnabled && !helpShown  && isInsideCrop && isInsideRect(smartphoneRect, x, y, true)){
                            // Destination buttons react only while crop is enabled and help is
                            // hidden. Each one also needs its own flag.
                            onDestinationPressed(    DestinationType.Smartphone );
                        } else if (cropEnabled && !helpShown  && gdriveEnabled && isInsideRect(dockRectSecond, x, y, true)){
                            onDestinationPressed(    DestinationType.SDCard );
                        } else if (cropEnabled && !helpShown  && emailEnabled && isInsideRect(emailRect, x, y, true)){
                            onDestinationPressed(    DestinationType.Email );
                        } else if (cropEnabled && !helpShown  && computerEnabled && isInsideRect(computerRect, x, y, true)){
                            onDestinationPressed(    DestinationType.Computer );
                        } else if (cropEnabled && !helpShown  && cropDiagonalVisible && isInsideRect(actionRectThird, x, y, true)){
                            onDestinationPressed(    DestinationType.GDrive );
                        } else if (!helpShown  && isInsideRect(cropToggleRect, x, y, true)){
                            // This only flips the flag. The redraw at the end shows the new state.
                            cropEnabled = !cropEnabled;
                        }else if (isScanVisible() && isInsideRect(rectCornerD, x, y, true)){
                            handleButtonAction();
                        }else if  (isInsideRect(speakerRect, x, y, true)){
                            onButtonPressed(ButtonType.Speaker);
                        } else if ((MainActivity.autoModeAllowed || MainActivity.remoteMode) && isInsideRect(arButtonBounds, x, y, true)) {
                            // Remote mode takes precedence here. The button toggles the global
                            // flag instead of auto mode.
                            if (MainActivity.remoteMode) toggleGlobalFlag();
                            else if (MainActivity.autoModeAllowed && !helpShown) {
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

}
