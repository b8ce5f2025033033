package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int FLAG_CROSS = 2;
    public static final int STATE_DONE = 3;
    public static final int FLAG_CIRCLE = 4;
    public static final int MAX_ZOOM_LEVEL = 5;
    public static final String SEPARATOR = "·";
    public static int handleSize = 6;
    public static int mode = 0;
    public static int activeSlot = 0;
    public static float sizeScale = 0.0f;
    public static int captureCount = 0;
    public static int frameCounter = 0;
    public static volatile boolean autoDirty2 = false;
    public static volatile boolean autoCropEnabled2 = false;
    private static int buttonFlags = 0;
    private float densityScale;
    private int barHeight = 0;
    private Paint paint;
    private Rect contentRect = new Rect();
    private int anchorOffset = 0;
    private Rect cornerTopRightRect;
    private Rect cornerBottomLeftRect;
    private int strokeWidth;
    private int colorNormal;
    private int selectedColor;
    private int lineColor;
    private int bottomGap = 0;
    private Rect filterRect;
    private Rect colorBounds;
    private Rect midTopRect;
    private Rect deleteStrokeRect;
    private Rect colorLensBounds;
    private Rect colorLensPlusBounds;
    private Rect autoRect2;
    private Rect bwRect;
    private Rect cropRect;
    private Rect cropMidRightRect;
    private Rect cropLeftRect;
    private Rect cropBottomRect;
    private Rect bottomEdgeRect;
    private Rect chevronBounds;
    private Rect addImageBounds;
    private Rect arButtonBounds;
    private boolean helpShown;
    private boolean fullScreen;
    private boolean cropMode;
    private boolean autoModeOn;
    private boolean autoSubmitOn;
    private int viewWidth;
    private int viewHeight;
    private int retryCount;
    private Bitmap playIcon;
    private Bitmap thumbnail;
    private Bitmap flashOffIcon;
    private Bitmap arBitmap;
    private Bitmap editIcon;
    private Bitmap pageIcon;
    private Bitmap cropBitmap;
    private Bitmap borderIcon;
    private Bitmap fadeIcon;
    private Bitmap glowIcon;
    private Bitmap rotateIcon;
    private Matrix iconMatrix;
    private Bitmap headsetBitmap;
    private Bitmap chevronBitmap;
    private Bitmap checkIcon;
    private Bitmap colorLensPlusBitmap;
    private Bitmap arrowRightIcon;
    private Bitmap arrowUpIcon;
    private Bitmap arrowDownIcon;
    private Bitmap colorBitmap2;
    private Bitmap lastPageBitmap;
    private Bitmap checkBitmap;
    private Bitmap addImageBitmap;

    private enum TextSizeOrRotate { NONE, TEXT_SIZE, ROTATE_CCW }

    private boolean textMode;
    private boolean flipMode;
    private boolean autoEnabled;
    private boolean autoDirty;
    private ArrayList<PenStroke> strokes;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale accumulates across gesture events and is clamped to 0.1..5.0. For example,
            // 4.0 times a factor of 1.5 gives 6.0, which is stored as 5.0.
            zoomScale = zoomScale * detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            // Redraw so the new zoom takes effect on the next frame.
            invalidate();
            return true;
        }
    }

    /**
     * Each draw*Button method follows the same contract. It decodes its icon once on first use and
     * centers the icon in a size-by-size cell with integer math; for example, size 72 and w 48
     * give a 12 px inset. It always stores the cell in its hit rectangle, even when nothing is
     * drawn. It returns the cell's right edge so the caller can place the next button there.
     */
    private int drawLastPageButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (lastPageBitmap == null) {
            lastPageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_last_page_white_24dp);
        }
        if (checkBitmap == null) {
            checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white_24dp);
        }
        int w = lastPageBitmap.getWidth();
        int h = lastPageBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // While any edit-type mode is on, the check icon replaces the last-page icon. The
            // edit, crop, chevron and repeat buttons hide under the same five flags.
            Bitmap icon = (autoDirty || cropMode || textMode || flipMode || autoEnabled) ? checkBitmap : lastPageBitmap;
            canvas.drawBitmap(icon, iconMatrix, paint);
        }
        cropRect.top = y;
        cropRect.left = x;
        cropRect.right = cropRect.left + size;
        cropRect.bottom = cropRect.top + size;
        return cropRect.right;
    }

    private int drawAddImageButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (addImageBitmap == null) {
            addImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_image_24dp);
        }
        int w = addImageBitmap.getWidth();
        int h = addImageBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // The paint is set to fill and white before the bitmap so a color left by an earlier
            // button does not carry over.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(addImageBitmap, iconMatrix, paint);
        }
        addImageBounds.top = y;
        addImageBounds.left = x;
        addImageBounds.right = addImageBounds.left + size;
        addImageBounds.bottom = addImageBounds.top + size;
        return addImageBounds.right;
    }

    private int drawPenWidthButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (borderIcon == null) {
            borderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_pen_width_white_24dp);
        }
        int w = borderIcon.getWidth();
        int h = borderIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            int iconX = x + (size - w) / 2;
            int iconY = y + (size - h) / 2;
            iconMatrix.postTranslate(iconX, iconY);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(lineColor);
            int offset = 0;
            // The colored dot shifts up by w/5 for THIN, down for THICK, and stays centered for
            // any other width. For example, w 48 and h 48 give offset 9, a dot centered at (iconX
            // + 8, iconY + 15) for THIN, and radius 5.
            switch (MainActivity.penWidth) {
                case THIN:
                    offset = w / 5;
                    break;
                case THICK:
                    offset = -(w / 5);
                    break;
            }
            // The dot is drawn before the icon so the white icon paints over it.
            canvas.drawCircle(iconX + w / 6, iconY + h / 2 - offset, w / 9, paint);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(borderIcon, iconMatrix, paint);
        }
        midTopRect.top = y;
        midTopRect.left = x;
        midTopRect.right = midTopRect.left + size;
        midTopRect.bottom = midTopRect.top + size;
        return midTopRect.right;
    }

    private int drawColorPickerButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (colorBitmap2 == null) {
            colorBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_24dp);
        }
        int w = colorBitmap2.getWidth();
        int h = colorBitmap2.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // The icon is drawn first and the pen-color dot goes on top at the button center, with
            // radius w/10.
            canvas.drawBitmap(colorBitmap2, iconMatrix, paint);
            paint.setStyle(Paint.Style.FILL);
            // This leaves paint set to the pen color and FILL style. Later draw calls that do not
            // set a color inherit it.
            paint.setColor(MainActivity.penColor);
            canvas.drawCircle(x + size / 2, y + size / 2, w / 10, paint);
        }
        colorBounds.top = y;
        colorBounds.left = x;
        colorBounds.right = colorBounds.left + size;
        colorBounds.bottom = colorBounds.top + size;
        return colorBounds.right;
    }

    private int drawTitleButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (fadeIcon == null) {
            fadeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_24dp);
        }
        int w = fadeIcon.getWidth();
        int h = fadeIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            canvas.drawBitmap(fadeIcon, iconMatrix, paint);
        }
        cornerTopRightRect.top = y;
        cornerTopRightRect.left = x;
        cornerTopRightRect.right = cornerTopRightRect.left + size;
        cornerTopRightRect.bottom = cornerTopRightRect.top + size;
        return cornerTopRightRect.right;
    }

    private int drawTextButton(Canvas canvas, int x, int y, TextSizeOrRotate mode, int size) {
        if (glowIcon == null) {
            glowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_text_fields_white_24dp);
        }
        if (rotateIcon == null) {
            rotateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        }
        int w = glowIcon.getWidth();
        int h = glowIcon.getHeight();
        // Only NONE skips drawing; the hit rectangle is set in every case.
        if (mode != TextSizeOrRotate.NONE) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Centering uses glowIcon's width and height for either icon, so rotateIcon is placed
            // as if it had the same size.
            Bitmap icon = (mode == TextSizeOrRotate.TEXT_SIZE) ? glowIcon : rotateIcon;
            canvas.drawBitmap(icon, iconMatrix, paint);
        }
        cornerBottomLeftRect.top = y;
        cornerBottomLeftRect.left = x;
        cornerBottomLeftRect.right = cornerBottomLeftRect.left + size;
        cornerBottomLeftRect.bottom = cornerBottomLeftRect.top + size;
        return cornerBottomLeftRect.right;
    }

    private int drawUndoButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (playIcon == null) {
            playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_undo_white_24dp);
        }
        int w = playIcon.getWidth();
        int h = playIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Undo stays blank until there is at least one stroke or a thumbnail. strokes must be
            // non-null here.
            if (strokes.size() > 0 || thumbnail != null) {
                paint.setColor(Color.WHITE);
                canvas.drawBitmap(playIcon, iconMatrix, paint);
            }
        }
        deleteStrokeRect.top = y;
        deleteStrokeRect.left = x;
        deleteStrokeRect.right = deleteStrokeRect.left + size;
        deleteStrokeRect.bottom = deleteStrokeRect.top + size;
        return deleteStrokeRect.right;
    }

    private int drawModeEditButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (editIcon == null) {
            editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mode_edit_white_24dp);
        }
        int w = editIcon.getWidth();
        int h = editIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate((size - w) / 2 + x, (size - h) / 2 + y);
            // The edit icon shows only when no edit-type mode is active; when one is, the
            // last-page button shows a check instead.
            if (!autoDirty && !cropMode && !textMode && !flipMode && !autoEnabled) {
                paint.setColor(Color.WHITE);
                new Paint();
                canvas.drawBitmap(editIcon, iconMatrix, paint);
            }
        }
        filterRect.top = y;
        filterRect.left = x;
        filterRect.right = filterRect.left + size;
        filterRect.bottom = filterRect.top + size;
        return filterRect.right;
    }

    private int drawCropButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (cropBitmap == null) {
            cropBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_white_24dp);
        }
        int w = cropBitmap.getWidth();
        int h = cropBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Crop is hidden while any of the five edit-type flags is set. Its touch rectangle
            // stays in place so layout does not shift.
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                canvas.drawBitmap(cropBitmap, iconMatrix, paint);
            }
        }
        bottomEdgeRect.top = y;
        bottomEdgeRect.left = x;
        bottomEdgeRect.right = bottomEdgeRect.left + size;
        bottomEdgeRect.bottom = bottomEdgeRect.top + size;
        return bottomEdgeRect.right;
    }

    private int drawArButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (arBitmap == null) {
            arBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ar_white_24dp);
        }
        int w = arBitmap.getWidth();
        int h = arBitmap.getHeight();
        int offset = dpToPx(1);
        // The AR and headset buttons take turns on headsetMode: this one draws only when it is
        // off, drawHeadsetButton only when it is on.
        if (!MainActivity.headsetMode) {
            iconMatrix.reset();
            // The icon is raised 4 dp, or 6 dp with autoSubmitOn, so the status bar under it does
            // not overlap.
            int extra = offset * 4;
            if (autoSubmitOn) {
                extra += offset * 2;
            }
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2 - extra);
            canvas.drawBitmap(arBitmap, iconMatrix, paint);
            if (autoSubmitOn) {
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // The bar top is y + bottom minus one dp minus 2 px, and the bar is one dp tall.
                bar.top = y + bottom - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        arButtonBounds.top = y;
        arButtonBounds.left = x;
        arButtonBounds.right = arButtonBounds.left + size;
        arButtonBounds.bottom = arButtonBounds.top + size;
        return arButtonBounds.right;
    }

    private int drawTimerButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (pageIcon == null) {
            pageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_timer_white_24dp);
        }
        int w = pageIcon.getWidth();
        int h = pageIcon.getHeight();
        int offset = dpToPx(1);
        if (!MainActivity.headsetMode) {
            iconMatrix.reset();
            int extra = offset * 4;
            // The icon is lifted 4 dp, or 6 dp when autoModeOn, to leave room for the bar below.
            // For example, if dpToPx(1) returns 3, extra is 12 and shift is 18.
            int shift = autoModeOn ? offset * 2 + extra : extra;
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2 - shift);
            canvas.drawBitmap(pageIcon, iconMatrix, paint);
            int timerDelay = MainActivity.timerDelay;
            paint.setStrokeWidth(strokeWidth);
            if (timerDelay > 0) {
                // The badge band is a quarter of (bottom - left). For example, bottom 200 and left
                // 100 give a gap of 25, and the badge sits at bottom - 25 - extra.
                int gap = (bottom - left) / 4;
                drawNumberBadge(canvas, timerDelay, x, bottom - gap - extra, size, gap, true);
            }
            if (autoModeOn) {
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // This bar is strokeWidth tall and ends exactly at y + bottom.
                bar.top = y + bottom - strokeWidth;
                bar.bottom = bar.top + strokeWidth;
                // The retry badge is drawn after the timer badge at the same spot, so when both
                // counts are positive the retry count is drawn over the timer count.
                if (retryCount > 0) {
                    int gap = (bottom - left) / 4;
                    drawNumberBadge(canvas, retryCount, x, bottom - gap - extra, size, gap, true);
                }
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        cropBottomRect.top = y;
        cropBottomRect.left = x;
        cropBottomRect.right = cropBottomRect.left + size;
        cropBottomRect.bottom = cropBottomRect.top + size;
        return cropBottomRect.right;
    }

    private int drawWhiteBalanceButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (flashOffIcon == null) {
            flashOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_24dp);
        }
        int w = flashOffIcon.getWidth();
        int h = flashOffIcon.getHeight();
        // Drawn only in fullScreen and while bit 0x80 of buttonFlags is clear. The hit rectangle
        // below is still updated either way.
        if (fullScreen && (buttonFlags & 0x80) == 0) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(flashOffIcon, iconMatrix, paint);
            if (isMainActive()) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // Unlike the other underline bars, this top is taken from bottom alone, without
                // adding y.
                bar.top = bottom - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        cropLeftRect.top = y;
        cropLeftRect.left = x;
        cropLeftRect.right = cropLeftRect.left + size;
        cropLeftRect.bottom = cropLeftRect.top + size;
        return cropLeftRect.right;
    }

    private int drawHeadsetButton(Canvas canvas, int x, int y, int left, int bottom, int size) {
        if (headsetBitmap == null) {
            headsetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_headset_mic_white_24dp);
        }
        int w = headsetBitmap.getWidth();
        int h = headsetBitmap.getHeight();
        int offset = dpToPx(1);
        if (MainActivity.headsetMode) {
            iconMatrix.reset();
            int extra = offset * 4;
            if (autoSubmitOn) {
                extra += offset * 2;
            }
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2 - extra);
            canvas.drawBitmap(headsetBitmap, iconMatrix, paint);
            // The bar under the headset icon appears only while isCameraReady() reports true.
            if (isCameraReady()) {
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + bottom - strokeWidth;
                bar.bottom = bar.top + strokeWidth;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        // This writes arButtonBounds, the same rectangle drawArButton writes. Both update it
        // whether or not their icon was drawn, so whichever of the two runs last in a pass sets
        // the hit area.
        arButtonBounds.top = y;
        arButtonBounds.left = x;
        arButtonBounds.right = arButtonBounds.left + size;
        arButtonBounds.bottom = arButtonBounds.top + size;
        return arButtonBounds.right;
    }

    private int drawChevronButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (chevronBitmap == null) {
            chevronBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chevron_right_white_24dp);
        }
        int w = chevronBitmap.getWidth();
        int h = chevronBitmap.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // The chevron hides under the same flags as the crop and edit buttons.
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                canvas.drawBitmap(chevronBitmap, iconMatrix, paint);
            }
        }
        chevronBounds.top = y;
        chevronBounds.left = x;
        chevronBounds.right = chevronBounds.left + size;
        chevronBounds.bottom = chevronBounds.top + size;
        return chevronBounds.right;
    }

    private void drawCropGuides(Canvas canvas) {
        // The top bar covers the full width from 0 to barHeight. Its color switches to
        // selectedColor while helpShown is set.
        contentRect.left = 0;
        contentRect.right = viewWidth;
        contentRect.top = 0;
        contentRect.bottom = barHeight;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpShown ? selectedColor : colorNormal);
        canvas.drawRect(contentRect, paint);
    }
    private void drawBottomBar(Canvas canvas) {
        // Only top and bottom are set here. Left and right come from drawCropGuides, which must
        // run first in the same pass so the bar spans 0..viewWidth.
        contentRect.top = viewHeight - barHeight;
        contentRect.bottom = viewHeight;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpShown ? selectedColor : colorNormal);
        canvas.drawRect(contentRect, paint);
    }
    private void drawDivider(Canvas canvas, int y, int height) {
        // Like drawBottomBar, this reuses the left and right edges already in contentRect. It puts
        // the paint back to white afterwards for the icons drawn next.
        contentRect.top = y;
        contentRect.bottom = y + height;
        paint.setColor(colorNormal);
        canvas.drawRect(contentRect, paint);
        paint.setColor(Color.WHITE);
    }

    private int drawColorLensButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (checkIcon == null) {
            checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_24dp);
        }
        int w = checkIcon.getWidth();
        int h = checkIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        // This button and the color-lens-plus, gradient and monochrome buttons ignore autoEnabled.
        // They draw their icon whether or not showActive is set; showActive only adds the
        // underline bar.
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(checkIcon, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                // The underline sits 2 px above the bottom edge of the button and is one dp tall.
                // For example, with y 0, size 72 and offset 3, it spans 67..70.
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        colorLensBounds.top = y;
        colorLensBounds.left = x;
        colorLensBounds.right = colorLensBounds.left + size;
        colorLensBounds.bottom = colorLensBounds.top + size;
        return colorLensBounds.right;
    }

    private int drawColorLensPlusButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (colorLensPlusBitmap == null) {
            colorLensPlusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_plus_white_24dp);
        }
        int w = colorLensPlusBitmap.getWidth();
        int h = colorLensPlusBitmap.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(colorLensPlusBitmap, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        colorLensPlusBounds.top = y;
        colorLensPlusBounds.left = x;
        colorLensPlusBounds.right = colorLensPlusBounds.left + size;
        colorLensPlusBounds.bottom = colorLensPlusBounds.top + size;
        return colorLensPlusBounds.right;
    }

    private int drawGradientButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (arrowUpIcon == null) {
            arrowUpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_24dp);
        }
        int w = arrowUpIcon.getWidth();
        int h = arrowUpIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(arrowUpIcon, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        autoRect2.top = y;
        autoRect2.left = x;
        autoRect2.right = autoRect2.left + size;
        autoRect2.bottom = autoRect2.top + size;
        return autoRect2.right;
    }

    private int drawMonochromeButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (arrowDownIcon == null) {
            arrowDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_24dp);
        }
        int w = arrowDownIcon.getWidth();
        int h = arrowDownIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
        if (!cropMode && !textMode && !autoDirty && !flipMode) {
            canvas.drawBitmap(arrowDownIcon, iconMatrix, paint);
            if (showActive) {
                int offset = dpToPx(1);
                Rect bar = new Rect();
                bar.left = x;
                bar.right = x + size;
                bar.top = y + size - offset - 2;
                bar.bottom = bar.top + offset;
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(lineColor);
                canvas.drawRect(bar, paint);
            }
        }
        bwRect.top = y;
        bwRect.left = x;
        bwRect.right = bwRect.left + size;
        bwRect.bottom = bwRect.top + size;
        return bwRect.right;
    }

    private int drawRepeatButton(Canvas canvas, int x, int y, boolean showActive, int size) {
        if (arrowRightIcon == null) {
            arrowRightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_repeat_white_24dp);
        }
        int w = arrowRightIcon.getWidth();
        int h = arrowRightIcon.getHeight();
        if (showActive) {
            iconMatrix.reset();
            iconMatrix.postTranslate(x + (size - w) / 2, y + (size - h) / 2);
            // Repeat hides under the same five flags as crop, chevron and edit.
            if (!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled) {
                canvas.drawBitmap(arrowRightIcon, iconMatrix, paint);
            }
        }
        cropMidRightRect.top = y;
        cropMidRightRect.left = x;
        cropMidRightRect.right = cropMidRightRect.left + size;
        cropMidRightRect.bottom = cropMidRightRect.top + size;
        return cropMidRightRect.right;
    }
}
