package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {
    public static final int STATE_IDLE   = 0;
    public static final int STATE_ACTIVE = 1;

    private static final String pageModeKey2    = "PageModeL";
    private static final String micLeftKey = "MicLeftP";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    private static final String submitIsDirtyKey = "SubmitIsDirtyP";
    public static final String SEPARATOR = "\u00B7";

    private String displayName;

    private boolean isClickEnabled;

    public static int activeSlot = 0;
    private boolean isClipped;

    // ─── Preview image ───────────────────────────────────────────────────────
    private Bitmap bmThumb;
    private PointF touchPoint;                // Top-left corner of the overlay bitmap
    private float brightnessLevel;            // Scale of the overlay bitmap (-1 when cleared)
    private boolean isCornerVisible;

    public static final int MAX_ZOOM_LEVEL = 5;
    private int viewWidth, viewHeight;
    private int alpha = 128;
    private float fitScale;

    private Bitmap sourceBitmap;

    private boolean interactive;

    private ArrayList<PenStroke> strokes;
    private int imageHeight;
    private int barHeight   = 0;
    private int cameraHalfWidth    = 0;

    private RectF cropBounds;          // Overlay bitmap rect in view coords

    // ─── Scale gesture listener ────────────────────────────────────────────────
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();
            // Keeps the pinch zoom between 0.1 and MAX_ZOOM_LEVEL; for example, 4 × 1.5 = 6 is
            // clamped to 5.
            zoomScale = Math.max(.1f, Math.min(zoomScale, MAX_ZOOM_LEVEL));
            invalidate();
            return true;
        }
    }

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

        // Leaves a margin of imageHeight on each side; a 1080 px view with imageHeight 40 gives
        // 1000.
        float availableWidth = viewWidth - (imageHeight * 2);
        int cellWidth = (int) availableWidth;
        float availableHeight = viewHeight - (barHeight * 2) - (imageHeight * 2);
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


}
