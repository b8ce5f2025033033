package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import com.brivetia.skanappplus.pdf.FocusPoint;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreviewOverlay extends View {
    private static final String MIC_LEFT_KEY = "MicLeftP";
    private static final String MIC_RIGHT_KEY = "MicRightP";
    private static final String MIC_TOP_KEY = "MicTopP";
    private static final String SUBMIT_LEFT_KEY = "SubmitLeftP";
    public static final String MIDDLE_DOT = "\u00b7";
    private static final String CROP_TOP_LAYOUT = "CropTopL";
    private static final String MIC_TOP_LAYOUT = "MicTopL";
    private static final String MIC_BOTTOM_LAYOUT = "MicBottomL";
    private static final String AUTO_LEFT_LAYOUT = "AutoLeftL";
    private static final String AUTO_RIGHT_LAYOUT = "AutoRightL";
    private static final String AUTO_TOP_LAYOUT = "AutoTopL";
    private static final String AUTO_BOTTOM_LAYOUT = "AutoBottomL";
    private static final String SUBMIT_LEFT_LAYOUT = "SubmitLeftL";
    public static float densityScale;
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE = 1;
    public static final int VALUE_FOUR = 4;
    public static final int VALUE_FIVE = 5;
    private static String TAG = "PreviewOverlay";
    private static Rect cropRect2 = new Rect();
    private static RectF cropRectF = new RectF();
    private static RectF dividerGrip = new RectF();
    private static int cropMidOffset = 0;
    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropDetected = false;
    public static int maxLevel = 6;
    private static boolean autoCaptureArmed = false;
    public static int level = 0;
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
    public static int frameCount = 0;
    public static int savedCount = 0;
    public static volatile boolean isBusy = false;
    public static volatile boolean isCancelled = false;
    public static volatile int progress = 0;
    public static volatile int status = 0;
    private float storedScale;
    private PreviewCallback cameraCallback;
    private OverlayButtonHandler buttonHandler;
    private final int primaryOffset;
    private final int secondaryOffset;
    private boolean initialized;
    private Rect focusRect;
    private Rect autoRect;
    private Rect micRect;
    private boolean autoMicOn;
    private Rect submitRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType submitAutoMode;
    private AutoModeType micAutoMode;
    private boolean autoFocusPending;
    private int focusSize;
    private float touchX;
    private float touchY;
    private Rect speakerRect;
    private boolean helpShown;
    private boolean adjustWhiteBalance;
    private PageModeType pageMode;
    private boolean timerModeOn;
    private long animationStartTime;
    private long animationDuration;
    private int pendingPageCount;
    private boolean ocrEnabled;
    private boolean deleteJpegsAfterPdf;
    private boolean smartphoneVoiceMail;
    private boolean sdCardVoiceMail;
    private boolean emailVoiceMail;
    private boolean computerVoiceMail;
    private boolean gDriveVoiceMail;
    private boolean emailVisible;
    private boolean computerVisible;
    private boolean gDriveVisible;
    private boolean smartphoneVisible;
    private boolean sdCardVisible;
    private ARButtonController arButtons;
    private DestinationController destinationController;
    private ButtonController buttonController;
    private long lastTouchTime;
    private int pageIndex;
    private int viewWidth;
    private int viewHeight;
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
            MediaSyncManager.micGreenValue = 0;
            MediaSyncManager.captureGreenValue = 0;
            MediaSyncManager.submitGreenValue = 0;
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
                                        cameraCallback.updatePageLayout(cropRect, modeType, cropRectF1, dividerGrip1,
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
                            if (!arButtons.isOutside(micRect) && (cameraCallback == null || !cameraCallback.isBusy())) {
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
                            if (!arButtons.isOutside(autoRect) && (cameraCallback == null || !cameraCallback.isBusy())) {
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
                            if (!arButtons.isOutside(submitRect) && (cameraCallback == null || !cameraCallback.isBusy())) {
                                triggerHapticIfZero(0);
                                if (getPendingCaptureCount() > 0) {
                                    if (cameraCallback == null) {
                                        setAutoSubmitMode(AutoModeType.Enabled);
                                        updateSubmitButton(submitAutoMode == AutoModeType.Enabled);
                                    } else if (!cameraCallback.isLocked()) {
                                        cameraCallback.refresh();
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
            if (MainActivity.hasFlag(16) && isRecentTouch()) {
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
}
