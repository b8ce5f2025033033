package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;

public class PreviewOverlay extends View {

    public final static int STATE_ACTIVE = 1;
    private int strokeWidth, cellWidth, activeColor, lineColor;
    public static float sizeScale;

    public final static String SEPARATOR = "\u00b7";
    private final static String micIsDirtyPrefKey = "MicIsDirtyP";
    /**
     * Bit 0 is left unused, so these flags can be combined with OR and tested independently.
     */
    public final static int FLAG_CROSS = 1 << 1;
    public final static int FLAG_CIRCLE = 1 << 2;

    private final static String submitRightPrefKey = "SubmitRightP";
    private final static String SUBMIT_TOP_KEY = "SubmitTopP";
    private final static String SUBMIT_BOTTOM_KEY = "SubmitBottomP";

    private Paint paint, handlePaint;
    private PageViewCallbacks cameraCallback;
    private AutoModeType autoCaptureMode;
    private AutoModeType submitAutoMode;
    private AutoModeType micAutoMode;
    private PageModeType pageMode;
    SeekBar.OnSeekBarChangeListener seekBarListener;

    private Bitmap previewBitmap;
    private ScanSession cameraHelper;
    private int anchorOffset = 0;
    private int cropMidOffset = 0;
    private int bottomGap = 0;
    public static int mode = 0;
    private int activeHandle;
    private int bubbleRadius;
    public static int handleSize = 6;
    private boolean helpShown;
    private volatile boolean colorModeActive;
    private boolean focusLocked;
    private boolean autoFocusPending;
    private boolean autoSubmitOn;
    private boolean dragging;
    private int alpha2;

    private Rect colorLensPlusBounds;
    private Rect focusRect;
    /**
     * These rects are static, so every instance shares them, and drawPageOverlay overwrites midBar
     * and contentRect2 in place on each draw.
     */
    private static Rect cropRect = new Rect();
    private static Rect midBar = new Rect();
    private static RectF contentRect2 = new RectF();
    private static RectF cropTopLeft = new RectF();
    private static RectF handleBottom = new RectF();
    private static RectF handleBottomLeft = new RectF();
    private static RectF cropBottomRight = new RectF();
    private static RectF cropRectF = new RectF();
    private static RectF dividerGrip = new RectF();
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    private static RectF contentRect = new RectF();
    private static int cropSubOffset = 0;
    private static RectF cropLeftHandle = new RectF();
    private static RectF cropRightHandle = new RectF();

    private int pageIndex;
    private int viewHeight;
    private int viewWidth;
    private volatile boolean cornersMode;
    private int rotationDegrees;

    /* tilt sensor level offsets (radians) and the angle limit in degrees */
    private static float offsetX = 0;
    private static float offsetY = 0;
    /**
     * This limit is in degrees, while offsetX and offsetY are in radians.
     */
    private static int snapDistance = 15;

    public static volatile int activePointer = 0;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();
            // The scale is multiplied on every gesture step, so the clamp holds it between 0.1 and
            // 5.0. For example, 4.0 × 1.5 = 6.0 is held at 5.0.
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }


    private void drawPageOverlay(Canvas canvas, int w, int h, Rect pageRect) {

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(cellWidth);

        // Any one of the three modes being Movable switches the frame and handles to activeColor,
        // and otherwise a translucent blue with alpha2 is used.
        boolean bool1 = autoCaptureMode == AutoModeType.Movable;
        boolean bool2 = (submitAutoMode == AutoModeType.Movable);
        boolean bool3 = (micAutoMode == AutoModeType.Movable);
        boolean bool4 = (bool1 || bool2 || bool3);

        if (bool4) {
            paint.setColor(activeColor);
        } else {
            paint.setARGB(alpha2, 0, 187, 255);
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

            midBar.top = cropRect.top;
            midBar.bottom = cropRect.bottom;

            // shade the page half that is not captured
            paint.setColor(Color.DKGRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(160);

            // The page middle is truncated to whole pixels. For example, left 10 and width 101
            // give 60.5, which becomes 60.
            int middle = (int) (cropRectF.left + (cropRectF.width() / 2f));
            if (pageMode == PageModeType.Left) {
                midBar.left = middle;
                midBar.right = cropRect.right;
                canvas.drawRect(midBar, paint);
            } else if (pageMode == PageModeType.Right) {
                midBar.left = cropRect.left;
                midBar.right = middle;
                canvas.drawRect(midBar, paint);
            }


            // With no sub offset only the divider line is drawn. Otherwise the content area is
            // shaded and its edges are outlined.
            if (cropSubOffset == 0) {
                if (bool4) {
                    paint.setColor(activeColor);
                } else {
                    paint.setARGB(alpha2, 0, 187, 255);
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

                if (bool4) {
                    paint.setColor(activeColor);
                } else {
                    paint.setARGB(alpha2, 0, 187, 255);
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
        // True when any screen or menu covers the view or either tilt exceeds snapDistance.
        // Offsets are in radians and are turned into degrees before the compare, so 0.3 rad (about
        // 17.2°) is past the limit of 15.
        boolean showHelp = (helpShown || MainActivity.settingsOpen || MainActivity.menuOpen ||
                MainActivity.dialogOpen || MainActivity.pickerOpen || MainActivity.popupOpen ||
                (Math.abs(offsetX * 360 / (2 * Math.PI)) > snapDistance) ||
                (Math.abs(offsetY * 360 / (2 * Math.PI)) > snapDistance));
        if (!showHelp) {
            // level is drawn only while nothing covers it and the tilt is within the limit
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);


            int xPos = (viewWidth / 2);
            int yPos = (viewHeight / 2);

            // set the main drawing offsets
            int mainOffsetX = (int) (((float) Math.sin(offsetX) * activeHandle * 3.0F) + 0.5);
            int mainOffsetY = (int) (((float) Math.sin(offsetY) * activeHandle * 3.0F) + 0.5);

            canvas.drawCircle(xPos, yPos, activeHandle, paint);

            // The bubble's cross reaches half as far as the fixed center cross, which extends
            // handleSize each way.
            int crossHairSize = (handleSize / 2);
            canvas.drawLine(xPos - handleSize, yPos, xPos + handleSize, yPos, paint);
            canvas.drawLine(xPos, yPos - handleSize, xPos, yPos + handleSize, paint);

            // Each display rotation (0 to 3) swaps or negates the axes so the bubble follows
            // gravity on screen. Any other value draws only the center circle and cross.
            switch (CameraPreview.displayRotation) {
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
            cameraCallback.startScan();
        }
    }

    public void setCameraCallback(PageViewCallbacks callback) {
        cameraCallback = callback;
    }

    public void setPreviewDestinationCallback(ScanSession callback) {
        cameraHelper = callback;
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
}
