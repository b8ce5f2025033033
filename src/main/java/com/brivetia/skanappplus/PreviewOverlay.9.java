package com.brivetia.skanappplus;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {

    public  static final String SEPARATOR = "·";

    private static final String CLIP_LEFT_KEY2   = "CropLeftP";
    private static final String CLIP_TOP_KEY2    = "CropTopP";
    private static final String CLIP_RIGHT_KEY2  = "CropRightP";
    private static final String CLIP_BOTTOM_KEY2 = "AutoBottomL";

    private enum TextSizeOrRotate { NONE, TEXT_SIZE, ROTATE_CCW }

    // ── State constants ───────────────────────────────────────────────────────
    public static final int STATE_IDLE   = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int FLAG_CROSS   = 2;
    public static final int STATE_DONE   = 3;
    public static final int FLAG_CIRCLE  = 4;
    public static final int STATE_LAST   = 5;

    public static float overlayScale;

    // ── Views / controls ──────────────────────────────────────────────────────
    private int barHeight = 0;
    private int anchorOffset = 0;
    private int bottomGap = 0;


    private Bitmap frameBitmap;
    private Bitmap iconBitmap;
    private int strokeWidth, lineColor;

    private Bitmap sourceBitmap;
    private int rotationDegrees, viewWidth, viewHeight, imageHeight;
    private Paint paint;
    private ArrayList<PenStroke> strokes;
    public static int handleSize = 6;
    public static int mode = 0;
    public static int activeSlot = 0;
    public static int captureCount = 0;
    public static int frameCounter = 0;
    /**
     * Volatile, so writes from other threads are seen by the drawing thread.
     */
    public static volatile boolean autoDirty2       = false;
    public static volatile boolean autoCropEnabled2  = false;

    public static volatile int currentPage = 0;
    public static volatile int activePointer = 0;
    private boolean flipMode, cropMode, textMode, autoEnabled, autoDirty;
    private String displayName;
    private PointF touchPoint;
    private float brightnessLevel;
    private int activeHandle2, activeHandle3;
    private PointF handlePoint2, bottomRightPoint, handlePoint5;
    private PointF handlePoint6, cornerTopRight, handlePoint8;
    private PointF handleLeftMidOffset, handleLeftMidTop;
    private PointF flipPoint, anchorPoint, dragStartPoint, dragEndPoint;
    private PointF cornerBottomLeft, handleBottomMid, bottomRightEdgeA;
    private PointF centerEdgeA, centerEdgeB,bottomEdgeMidB, centerEdgeC;
    private PointF cornerBottomRight2, bottomEdgeMidC, handleBottomRightUp;
    private PointF bottomLeftPoint;
    private PointF cornerTopLeft2;
    private ArrayList<ScanRegion> labelItems;
    private RectF cropBounds;
    private float fitScale;
    private Paint labelPaint, bitmapPaint, labelPaint2;
    private Rect acceptRect, chevronBounds, colorLensBounds, textBounds;
    private Rect clipBounds;
    private String titleText;
    private Bitmap bmThumb;
    private int activeToolId;
    private int pageIndex, pageCount;
    private int repeatCount;
    private Bitmap firstPageIcon;
    private Matrix iconMatrix;
    private float lastTouchX, lastTouchY;

    // ── Inner class ───────────────────────────────────────────────────────────
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();
            // The running zoom is clamped to [0.1, 5.0]; for example, 4.0 * 1.5 is stored as 5.0.
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }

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
                imageHeight = autoDirty? handleSize*3:0 ;
                int imgW = sourceBitmap.getWidth();
                int imgH = sourceBitmap.getHeight();
                // Only 90 and 270 swap width and height for fitting; 180 and other values keep the
                // original orientation.
                boolean rotated = (rotationDegrees == 90 || rotationDegrees == 270);

                // fitScale fits the (possibly rotated) image between the bars and margins. For
                // example, a 1080x1920 view with barHeight 150, no margin and a 3000x4000 image
                // gives min(1080/3000, 1620/4000) = 0.36.
                float scaleX = (float)(viewWidth - 2 * imageHeight) / (rotated ? imgH : imgW);
                float scaleY = (float)(viewHeight - 2 * barHeight - 2 * imageHeight) / (rotated ? imgW : imgH);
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
                // activeSlot == 0 marks the stroke widths as not yet converted. They are set once
                // from dp to px and shared by all instances because they are static.
                if(activeSlot == 0) {
                    activeSlot = dpToPx(3);
                    captureCount = dpToPx(10);
                    frameCounter = dpToPx(16);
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
                            paint.setColor(stroke.lineColor);
                            switch (stroke.widthType) {
                                case THIN -> paint.setStrokeWidth(activeSlot);
                                case MID -> paint.setStrokeWidth(captureCount);
                                case THICK -> paint.setStrokeWidth(frameCounter);
                            }
                            Path strokePath = new Path();
                            PointF first = stroke.points.get(0);
                            strokePath.moveTo(first.x, first.y);
                            PointF prev = first;
                            int n = stroke.points.size();
                            // Every second point is taken
                            for (int i = 1; i < n; i += 2) {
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
                    if (activeHandle3 != -1) {
                        float r     = handleSize;
                        float h     = r * 3;
                        float tx    = lastTouchX;
                        float ty    = lastTouchY;

                        // This is allocated once at 2h square, with h = 3 * handleSize (36x36 for
                        // handleSize 6), and reused by every later frame.
                        if (iconBitmap == null) {
                            iconBitmap = Bitmap.createBitmap((int) h * 2, (int) h * 2, Bitmap.Config.ARGB_8888);
                        }

                        if(labelPaint2 == null){
                             labelPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                        }
                        labelPaint2.setStyle(Paint.Style.FILL_AND_STROKE);

                        Canvas circ = new Canvas(iconBitmap);
                        // The bitmap is cleared to transparent, then an opaque disc is drawn as a
                        // mask. The SRC_IN draw further down keeps only the pixels inside that
                        // disc.
                        circ.drawARGB(0, 0, 0, 0);
                        circ.drawCircle(h, h, h, labelPaint2);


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
                                paintBlendBS.setColor(stroke.lineColor);
                                switch (stroke.widthType) {
                                    case THIN ->
                                            paintBlendBS.setStrokeWidth(activeSlot / fitScale);
                                    case MID ->
                                            paintBlendBS.setStrokeWidth(captureCount / fitScale);
                                    case THICK ->
                                            paintBlendBS.setStrokeWidth(frameCounter / fitScale);
                                }
                                Path path = new Path();
                                PointF pointP = stroke.points.get(0);
                                path.moveTo((pointP.x - left) / fitScale, (pointP.y - top) / fitScale);
                                int pSize = stroke.points.size();
                                for (int i = 1; i < pSize; i += 2) {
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
                        labelPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        // The image matrix maps source pixels to view coordinates, and this extra
                        // shift moves view point (tx, ty) to the disc centre (h, h). iconMatrix
                        // must still hold the image matrix here; the rebuild after the overlay
                        // draw ensures that.
                        iconMatrix.postTranslate(h - tx, h - ty);
                        circ.drawBitmap(croppedBmp, iconMatrix, labelPaint2);
                        croppedBmp.recycle();

                        paint.setColor(Color.WHITE);
                        canvas.drawBitmap(iconBitmap, acceptRect.left, acceptRect.top, paint);
                        paint.setColor(lineColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(activeSlot);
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
                    paint.setStrokeWidth(activeSlot);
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

            int xL = anchorOffset;
            // y1 is the top of the bottom button row.
            int y1  = viewHeight - barHeight + bottomGap;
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
                y1 = viewHeight - 2 * barHeight + bottomGap;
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
                        cameraPreview.getPreviewColorMode() == ColorModeType.Color, barHeight), y1,
                        cameraPreview.getPreviewColorMode() == ColorModeType.ColorPlus, barHeight), y1,
                        cameraPreview.getPreviewColorMode() == ColorModeType.GrayScale, barHeight), y1,
                        cameraPreview.getPreviewColorMode() == ColorModeType.BW, barHeight);
                // Check and close are enabled only when the preview mode is not Color.
                int checkX = drawCheckIcon(canvas, viewWidth - barHeight - anchorOffset, y1, cameraPreview.getPreviewColorMode() != ColorModeType.Color, barHeight);
                drawCloseIcon(canvas,this.anchorOffset, y1, cameraPreview.getPreviewColorMode() != ColorModeType.Color, barHeight);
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


}
