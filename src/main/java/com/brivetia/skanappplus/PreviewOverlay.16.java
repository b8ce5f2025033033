package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.core.view.MotionEventCompat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Preview view for a scanned page. Touches drive the toolbar, page navigation, the color filters,
 * and the drawing, text, rotation, recording and perspective-crop modes.
 */
public class PreviewOverlay extends View {
    private static final String cropMidRightKey = "CropMidRightP";
    private static final String cropMidWidthKey = "CropMidWidthP";
    private static final String micLeftKey = "MicLeftP";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    public static final String SEPARATOR_DOT = "\u00b7";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String autoIsDirtyKey2 = "AutoIsDirtyL";
    private static final String submitIsDirtyKeyL = "SubmitIsDirtyL";
    private static final String pageModeKey2 = "PageModeL";
    public static float displayDensity;
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int FLAG_CROSS = 2;
    public static final int STATE_DONE = 3;
    public static final int FLAG_CIRCLE = 4;
    public static final int MAX_ZOOM_LEVEL = 5;
    private static final String cropLeftKey2 = "CropLeftP";
    private static final String cropRightKey2 = "CropRightP";
    /**
     * Base unit in pixels for handle hit areas and minimum sizes: handle corners stay handleSize *
     * 4 apart, and a thumbnail must exceed handleSize * 2.
     */
    public static int handleSize = 6;
    public static int mode = 0;
    public static int activeSlot = 0;
    public static int currentSlot = 0;
    private float handleTouchX;
    private float handleTouchY;
    private float lastTouchX;
    private float lastTouchY;
    private float moveStartX;
    private float moveStartY;
    private PreviewCallback listener;
    private int barHeight = 0;
    private int pageOffset = 0;
    private int overlayAlpha = 128;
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
    private int rotationDegrees;
    private int cornerPointerId;
    private int activeHandle3;
    private int dividerHeight;
    private int activeHandle2;
    private String displayName;
    private String fontName;
    private Bitmap overlayBitmap;
    private Bitmap frameBitmap;
    private Bitmap sourceBitmap;
    private Bitmap colorBitmap;
    private float fitScale;
    private Bitmap bmThumb;
    private float imageScale;
    private int cropDragMode;
    private PointF touchPoint;
    private PointF lastTouchPoint;
    private RectF cropBounds;
    private int pageIndex;
    private int pageCount;
    private boolean autoDirty;
    private boolean cropMode;
    private boolean textMode;
    private boolean flipMode;
    private boolean autoEnabled;
    private long lastClickTime;
    private boolean isClickEnabled;
    private ArrayList<PenStroke> strokes;
    private PointF cornerTopLeft2;
    private PointF handlePoint2;
    private PointF bottomLeftPoint;
    private PointF bottomRightPoint;
    private PointF handlePoint5;
    private PointF handlePoint6;
    private PointF cornerTopRight;
    private PointF handlePoint8;
    private PointF handleLeftMidOffset;
    private PointF flipPoint;
    private PointF handleLeftMidTop;
    private PointF anchorPoint;
    private PointF dragStartPoint;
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
    private Rect clipBounds;
    private Rect clipRectB;
    private CornerType cornerType;
    private int viewWidth;
    private int viewHeight;
    private int activeToolId;

    /**
     * Pinch handler that updates zoomScale and redraws.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale is multiplied by each gesture step and clamped to 0.1..5.0. For example,
            // 4.0 times 1.5 gives 6.0, which is held at 5.0.
            zoomScale = zoomScale * detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f)); // Limit zoom scale

            invalidate(); // Redraw the screen with the new scale
            return true;
        }
    }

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

                            listener.onColorPicked(avgColor);
                        } else {

                            listener.onColorPickCancelled();
                        }

                    }
                } else if (!textMode && !flipMode && !autoEnabled && !autoDirty && !cropMode && isInsideRect(acceptRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = false;
                    if (listener != null) {
                        listener.onAccept();
                        triggerHapticIfZero(3);
                    }
                } else if (!textMode && !flipMode && !autoEnabled && !autoDirty && !cropMode && isInsideRect(deleteRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = false;
                    if (listener != null) {
                        listener.onDeletePage(pageIndex,getPreviewWidth(),getPreviewHeight());
                        triggerHapticIfZero(3);
                    }
                } else if (!textMode && !flipMode && !autoEnabled && !autoDirty && !cropMode && isInsideRect(chevronRect, screenTouchX, screenTouchY, false)) {
                    autoDirty = false;
                    if (listener != null) {
                        listener.onShowPage(pageIndex - 1,getPreviewWidth(),getPreviewHeight());
                        triggerHapticIfZero(3);
                    }
                } else if (isInsideRect(cropCornerTopLeft, screenTouchX, screenTouchY, false)) {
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
                                listener.onShowPage(0,getPreviewWidth(),getPreviewHeight());
                                triggerHapticIfZero(0);
                            }
                    }
                    if (listener != null) {
                        listener.onToolbarChanged();
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(chevronBounds, screenTouchX, screenTouchY, false)) {
                        if (listener != null) {
                            listener.onShowPage(pageIndex + 1,getPreviewWidth(),getPreviewHeight());
                            triggerHapticIfZero(3);
                        }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && (isInsideRect(colorLensBounds, screenTouchX, screenTouchY, false) || isInsideRect(closeBounds, screenTouchX, screenTouchY, false))) {
                    if (listener != null) {
                        ScanSettings.setPreviewColorMode(ColorModeType.Color);
                        listener.onShowPage(pageIndex,getPreviewWidth(),getPreviewHeight());
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(colorLensPlusBounds, screenTouchX, screenTouchY, false)) {
                    // A snapshot of sourceBitmap is taken only while the preview is in plain Color
                    // mode. That way colorBitmap always holds the unfiltered image, and switching
                    // between ColorPlus, GrayScale and BW never filters an already filtered copy.
                    // The old snapshot is recycled before it is replaced.
                    if (listener != null) {
                        if (ScanSettings.getPreviewColorMode() == ColorModeType.Color) {
                            if (colorBitmap != null && !colorBitmap.isRecycled()) {
                                colorBitmap.recycle();
                            }

                            colorBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                        }

                        listener.onApplyColorMode(pageIndex,getPreviewWidth(),getPreviewHeight(),colorBitmap, ColorModeType.ColorPlus,ScanSettings.getEnhanceFraction());
                        ScanSettings.setPreviewColorMode(ColorModeType.ColorPlus);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(autoRect2, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        if (ScanSettings.getPreviewColorMode() == ColorModeType.Color) {
                            if (colorBitmap != null && !colorBitmap.isRecycled()) {
                                colorBitmap.recycle();
                            }

                            colorBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                        }
                        listener.onApplyColorMode(pageIndex,getPreviewWidth(),getPreviewHeight(),colorBitmap, ColorModeType.GrayScale,ScanSettings.getEnhanceFraction());
                        ScanSettings.setPreviewColorMode(ColorModeType.GrayScale);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(bwRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        if (ScanSettings.getPreviewColorMode() == ColorModeType.Color) {
                            if (colorBitmap != null && !colorBitmap.isRecycled()) {
                                colorBitmap.recycle();
                            }

                            colorBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                        }
                        listener.onApplyColorMode(pageIndex,getPreviewWidth(),getPreviewHeight(),colorBitmap, ColorModeType.BW,ScanSettings.getEnhanceFraction());
                        ScanSettings.setPreviewColorMode(ColorModeType.BW);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(captureHitRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.onToolSelected(activeToolId);
                        triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(checkBounds, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                            listener.onEnhancePage(pageIndex,getPreviewWidth(),getPreviewHeight(),ScanSettings.getPreviewColorMode(),ScanSettings.getEnhanceFraction());
                            triggerHapticIfZero(3);
                    }
                } else if (!cropMode && !autoDirty && !textMode && !flipMode && !autoEnabled && isInsideRect(cropMidRightRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        // Recording mode is entered only if the listener accepts the start.
                        if (listener.onStartRecording(pageIndex,getPreviewWidth(),getPreviewHeight(), getPreviewListViewThumbnailWidth(),getPenWidthFrame() * 2,getColorRecording(),getPendingCaptureCount())) {
                            autoEnabled = true;
                            listener.onToolbarChanged();
                            triggerHapticIfZero(3);
                        }
                    }
                } else if ((textMode || cropMode) && isInsideRect(captureHitRect, screenTouchX, screenTouchY, false)) {
                        if (listener != null) {
                            listener.onToolSelected(activeToolId);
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
                                    listener.onPerspectiveCrop(pageIndex,originalWidth,originalHeight,orderedTopLeft,orderedTopRight,orderedBottomLeft,orderedBottomRight,getPreviewWidth(),getPreviewHeight(),ScanSettings.getPreviewColorMode() == ColorModeType.Color ? null : ScanSettings.getPreviewColorMode(),ScanSettings.getEnhanceFraction());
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
                                    PenStroke origStroke = new PenStroke(penStroke.widthType,penStroke.width);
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
                                listener.onApplyDrawing(pageIndex,offsetX,offsetY,drwBWidth,drwBHeight,origStrokes,bmThumb,cropboundsLeft,cropboundsTop,boundsWidth,boundsHeight,getPreviewWidth(),getPreviewHeight(),ScanSettings.getPreviewColorMode() == ColorModeType.Color ? null : ScanSettings.getPreviewColorMode(),ScanSettings.getEnhanceFraction());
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
                                float rtnVal = scaleTextSize((float)MainActivity.textSize);
                                listener.onApplyText(pageIndex, textBoundsLeft, textBoundsTop, boundsWidth, drwBWidth, drwBHeight, displayName, rtnVal,MainActivity.penWidth,getPreviewWidth(),getPreviewHeight(),ScanSettings.getPreviewColorMode() == ColorModeType.Color ? null : ScanSettings.getPreviewColorMode(),ScanSettings.getEnhanceFraction());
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
                            listener.onApplyRotation(pageIndex,rotationDegrees,getPreviewWidth(),getPreviewHeight(),ScanSettings.getPreviewColorMode() == ColorModeType.Color ? null : ScanSettings.getPreviewColorMode(),ScanSettings.getEnhanceFraction());
                            triggerHapticIfZero(3);
                        }
                    } else if (autoEnabled) {
                        autoEnabled = false;
                        if (listener != null) {
                            listener.onStopRecording(pageIndex,getPreviewWidth(),getPreviewHeight(),true);
                            triggerHapticIfZero(3);
                        }
                    } else
                    {
                        if (listener != null) {
                            if (pageCount > 0) {
                                listener.onShowPage(pageCount - 1,getPreviewWidth(),getPreviewHeight());
                                triggerHapticIfZero(3);
                            }
                        }
                    }
                }else if (!autoDirty && !textMode && !flipMode && cropMode && isInsideRect(midTopRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.onPickPenWidth(midTopRect.left,midTopRect.height(),midTopRect.width());
                        triggerHapticIfZero(3);
                    }
                }  else if (!autoDirty && (cropMode || textMode) && isInsideRect(addImageBounds, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.onAddImage();
                        triggerHapticIfZero(3);
                    }
                }  else if (!autoDirty && (cropMode || textMode) && isInsideRect(colorBounds, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.onPickColor(MainActivity.penWidth);
                        triggerHapticIfZero(3);
                    }
                } else if (!autoDirty && !cropMode && !textMode && !flipMode && !autoEnabled && isInsideRect(cornerTopRightRect, screenTouchX, screenTouchY, false)) {
                    // This branch runs only when textMode is false, so the toggle always turns
                    // text mode on. It stays on even if no listener is set.
                    textMode = !textMode;
                    if (listener != null)
                        if (textMode) {
                            listener.onEditText(displayName);
                            activeToolId = 2;
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (!autoDirty && textMode && isInsideRect(cornerBottomLeftRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null) {
                        listener.onTextStyle();
                        triggerHapticIfZero(3);
                    }
                } else if (!autoDirty && !cropMode && !textMode && !flipMode && !autoEnabled && isInsideRect(cornerBottomLeftRect, screenTouchX, screenTouchY, false)) {
                    flipMode = !flipMode;
                    if (listener != null)
                        if (flipMode) {
                            listener.onRotate();
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (!autoDirty && !cropMode && !textMode && flipMode && !autoEnabled && isInsideRect(cornerBottomLeftRect, screenTouchX, screenTouchY, false)) {
                    if (listener != null)
                        if (flipMode) {
                            listener.onRotate();
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (!autoDirty && !textMode && !flipMode && !cropMode && !autoEnabled && isInsideRect(filterRect, screenTouchX, screenTouchY, false)) {
                    // This branch runs only when cropMode is false, so the toggle always enters
                    // drawing mode.
                    cropMode = !cropMode;
                    if (listener != null)
                        if (cropMode) {
                            listener.onDrawStart();
                            triggerHapticIfZero(3);
                        }
                    invalidate();
                } else if (cropMode && isInsideRect(deleteStrokeRect, screenTouchX, screenTouchY, false)) {
                    if (bmThumb != null) {
                        clearBitmap();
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
                        listener.onPerspectiveStart();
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
                    } else if (isNearPoint(centerEdgeA, screenTouchX, screenTouchY)) {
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
                        strokes.add(new PenStroke(MainActivity.penWidthType, MainActivity.penWidth));
                    }

                    lastTouchX = screenTouchX;
                    lastTouchY = screenTouchY;

                    // activeHandle3 holds the pointer id of the drawing or thumbnail drag and is
                    // -1 when none is active.
                    activeHandle3 = MotionEventCompat.getPointerId(event, 0);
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
                if (activeHandle3 != -1) {
                    int pointerIndexMove = MotionEventCompat.findPointerIndex(event, activeHandle3);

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
                                computeOffsets(flipPoint, cornerBottomLeft, anchorPoint, handleBottomMid, handleSize);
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
                                computeOffsets(cornerTopRight, dragStartPoint, handleLeftMidOffset, handleBottomRightUp, handleSize);
                                computeOffsets(dragStartPoint, cornerBottomRight2, bottomEdgeMidB, bottomEdgeMidC, handleSize);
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
                                    centerEdgeA.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                    centerEdgeA.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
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
                                    centerEdgeA.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                    centerEdgeA.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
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

                                centerEdgeA.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                centerEdgeA.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
                                flipPoint.x = (cornerTopLeft2.x + cornerBottomLeft.x) / 2;
                                flipPoint.y = (cornerTopLeft2.y + cornerBottomLeft.y) / 2;

                                computeOffsets(cornerBottomLeft, centerEdgeA, bottomRightEdgeA, centerEdgeB, handleSize);
                                computeOffsets(centerEdgeA, cornerBottomRight2, centerEdgeC, bottomEdgeMidD, handleSize);
                                computeOffsets(cornerTopLeft2, flipPoint, bottomLeftPoint, handleLeftMidTop, handleSize);
                                computeOffsets(flipPoint, cornerBottomLeft, anchorPoint, handleBottomMid, handleSize);
                            }
                            break;
                        // Dragging the bottom-edge midpoint moves only y, on the midpoint and both
                        // bottom corners. It is allowed only while all three stay above
                        // clipBounds.bottom.
                        case 7: // Bottom-mid handle
                            if (centerEdgeA.y + dy <= clipBounds.bottom && cornerBottomLeft.y + dy <= clipBounds.bottom && cornerBottomRight2.y + dy <= clipBounds.bottom) {
                                centerEdgeA.y += dy;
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

                                centerEdgeA.x = (cornerBottomLeft.x + cornerBottomRight2.x) / 2;
                                centerEdgeA.y = (cornerBottomLeft.y + cornerBottomRight2.y) / 2;
                                dragStartPoint.x = (cornerTopRight.x + cornerBottomRight2.x) / 2;
                                dragStartPoint.y = (cornerTopRight.y + cornerBottomRight2.y) / 2;

                                computeOffsets(cornerBottomLeft, centerEdgeA, bottomRightEdgeA, centerEdgeB, handleSize);
                                computeOffsets(centerEdgeA, cornerBottomRight2, centerEdgeC, bottomEdgeMidD, handleSize);
                                computeOffsets(cornerTopRight, dragStartPoint, handleLeftMidOffset, handleBottomRightUp, handleSize);
                                computeOffsets(dragStartPoint, cornerBottomRight2, bottomEdgeMidB, bottomEdgeMidC, handleSize);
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
                activeHandle3 = -1;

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
                                listener.onEditText(displayName);
                            }
                        }
                }
                invalidate();

                break;
        }
    }

}
