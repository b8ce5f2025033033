package com.brivetia.skanappplus;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {
    public static final String SEPARATOR = "·";
    public static final int STATE_IDLE = 0;
    private static boolean isRotated = false;
    private static boolean sdCardEnabled = false;
    private static boolean gdriveActive = false;
    private static boolean emailEnabled = false;
    private static boolean emailConvert = false;
    private static boolean computerEnabled = false;
    private static boolean computerConvert = false;
    private static boolean gDriveEnabled = false;
    private static boolean smartphoneEnabled = false;
    private static final String micIsDirtyKey = "MicIsDirtyL";
    private static final String autoIsDirtyKey2 = "AutoIsDirtyL";
    private static final String submitIsDirtyKeyL = "SubmitIsDirtyL";
    private static final String cropIsDirtyKey = "CropIsDirtyP";
    private static final String cropBottomKey = "CropBottomP";
    private static final String micLeftKey = "MicLeftP";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    private static final String cropMidLeftKey = "CropMidLeftP";
    private static final String cropMidRightKey = "CropMidRightP";
    private static final String cropMidTopKey = "CropMidTopP";
    private static final String cropMidBottomKey = "CropMidBottomP";
    private static final String cropMidWidthKey = "CropMidWidthP";
    public static float sizeScale;
    public static int handleSize = 6;
    public static int mode = STATE_IDLE;
    /**
     * These are static, so every instance shares one crop frame.
     */
    private static RectF cropTopLeft = new RectF();
    private static RectF cropBottomRight = new RectF();
    private static boolean cropInvertActive = false;
    private static final String rotationLabels = "90°, -90°";
    private static final String pageModeKey2 = "PageModeL";
    private Rect backgroundRect;
    private Rect dockRectSecond;
    private Rect autoRect;
    private int selectedColor;
    private int colorNormal;
    private int lineColor;
    private Bitmap iconConvertPdf;
    private boolean gdriveEnabled;
    private int computerCount;
    private int deltaY;
    private int cropTopOffset;
    private boolean emailEnabled2;
    private boolean computerEnabled2;
    private boolean cropEnabled;
    private boolean isTapping;
    private boolean gdriveVisible;
    private int cropInvertOffset;
    private boolean cropHeightVisible;
    private boolean cropDiagonalVisible;
    private Matrix iconMatrix;
    private Bitmap gdriveIcon;
    private int cropMidOffset2;
    private int pageNumber = 0;
    private boolean autoEnabled = false;
    private String displayName;
    private int barHeight = 0;
    private boolean isInsideCrop = false;
    private boolean helpShown = false;
    private boolean emailVoiceMail;
    private boolean computerVoiceMail = false;
    private int bottomGap = 0;
    private boolean textMode = false;
    private boolean cropMode = false;
    private boolean autoDirty = false;
    private boolean flipMode;
    private Bitmap sdCardIcon;
    private ArrayList<PenStroke> strokes;
    private CropRenderer cameraHelper4;
    private Paint paint;
    private Bitmap sourceBitmap;
    private float fitScale;
    private int imagePadding;
    private Rect clipBounds;
    private Rect textBounds;
    private int anchorOffset = 0;
    private int rotationDegrees;
    private PointF handlePoint1;
    private PointF handlePoint2;
    private PointF handlePoint3;
    private PointF handlePoint4;
    private PointF handlePoint5;
    private PointF handlePoint6;
    private PointF handlePoint7;
    private PointF handlePoint8;
    private PointF handlePoint9;
    private PointF handlePoint10;
    private PointF handlePoint11;
    private PointF handlePoint12;
    private PointF handlePoint13;
    private PointF handlePoint14;
    private PointF handlePointMid15;
    private PointF handlePointMid16;
    private PointF handlePoint17;
    private PointF handlePoint18;
    private PointF handlePoint19;
    private PointF handlePoint20;
    private PointF handlePoint21;
    private PointF handlePoint22;
    private PointF handlePoint23;
    private PointF handlePoint24;
    private int viewWidth;
    private int viewHeight;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor compounds on each scale event and is clamped to 0.1..5.0. Returning true
            // marks the event handled, so the detector measures the next factor from here.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }

    private int drawSdCardItem(Canvas canvas,int x, int y, int paddingRight, boolean showStatus, boolean showPdf, boolean showAlert, boolean showSend, int labelIndex) {
        try {
            if (sdCardIcon == null) {
                sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
            }

            int iconWidth = sdCardIcon.getWidth();
            int iconHeight = sdCardIcon.getHeight();
            int paddedSize = iconConvertPdf.getWidth() * 4;

            // Icons narrower than four convert icons get a square box of that size
            int boxWidth;
            int boxHeight;
            // If the convert icon is 12 px wide, paddedSize is 48. A 40 px icon then gets a 48x48
            // box, while a 64 px icon keeps its own size.
            if (iconWidth < paddedSize) {
                boxWidth = paddedSize;
                boxHeight = paddedSize;
            } else {
                boxWidth = iconWidth;
                boxHeight = iconHeight;
            }

            iconMatrix.reset();
            // Right-aligns the box against paddingRight, shifted left by x.
            int left = paddingRight - boxWidth - x;
            iconMatrix.postTranslate(left, y);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(helpShown ? selectedColor : colorNormal);

            backgroundRect.left = left;
            backgroundRect.right = left + boxWidth;
            backgroundRect.top = y;
            backgroundRect.bottom = y + boxHeight;

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            canvas.drawBitmap(sdCardIcon, iconMatrix, paint);

            dockRectSecond.top = y;
            dockRectSecond.left = left;
            dockRectSecond.right = dockRectSecond.left + boxWidth;
            dockRectSecond.bottom = dockRectSecond.top + boxHeight;

            drawDestinationBadges(canvas, x, y, paddingRight, boxWidth, boxHeight, showStatus, showPdf, showAlert, showSend, labelIndex, DestinationType.SDCard);
            // The label width is a sixth of the box. A 48 px box gives 8.
            drawVerticalLabel(canvas, MainActivity.getSdCardLabel(), left, y, iconWidth, iconWidth, boxWidth/6);

            // Returns the box bottom so the caller can stack the next item. On any exception it
            // returns the incoming y, and the next item takes this slot.
            return dockRectSecond.bottom;
        } catch (Exception e) {
            return y;
        }
    }

    private int drawDestinationList(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        boolean isLandscape = canvasWidth > canvasHeight;

        int visibleDestinations = getDestinationCountVisible();
        loadIcons();
        if (gdriveIcon == null) {
            gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
        }

        int iconWidth = gdriveIcon.getWidth();
        int iconHeight = gdriveIcon.getHeight();
        int padding = iconConvertPdf.getWidth() * 4;

        if (iconWidth < padding) {
            iconWidth = padding;
            iconHeight = padding;
        }

        int baseSpacing = (int) (autoRect.width() / 2.5f);
        // In landscape with more than four items the column is spread over the height between the
        // two bars. For example, a view 1080 high, bars of 100, five items and 48 px icons give
        // (880 / 5) - 48 = 128 px spacing. Otherwise spacing is autoRect width / 2.5.
        int spacing = visibleDestinations > 4 && isLandscape
                ? ((viewHeight - barHeight * 2) / visibleDestinations) - iconHeight
                : baseSpacing;

        int y = isLandscape ? 0 : barHeight + bottomGap + spacing;
        int x = 0 + canvasWidth - iconWidth;

        int startY = (int) (!helpShown && !isLandscape
                ? barHeight + spacing
                : 0);
        int currentY = startY;

        // The height pass mirrors the drawing blocks below, one slot per visible item, so the
        // background ends where the last item ends. Change both together.
        if ((cropEnabled && isInsideCrop) || helpShown) {
            currentY += iconHeight + spacing;
        }
        // The divider starts below the smartphone slot, so it begins only after the first item.
        int lineStartY = currentY;

        if ((cropEnabled && gdriveEnabled) || helpShown) {
            currentY += iconHeight + spacing;
        }

        if ((cropEnabled && emailEnabled2) || helpShown) {
            currentY += iconHeight + spacing;
        }

        if ((cropEnabled && computerEnabled2) || helpShown) {
            currentY += iconHeight + spacing;
        }

        if ((cropEnabled && cropDiagonalVisible) || helpShown) {
            currentY += iconHeight + spacing;
        }

        // In help or portrait the trailing spacing after the last slot is dropped, so the
        // background stops at the last icon.
        int bgHeight = (helpShown || !isLandscape) ? currentY - spacing : currentY;

        iconMatrix.reset();
        iconMatrix.postTranslate(x, y);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpShown ? selectedColor : colorNormal);

        backgroundRect.left = x;
        backgroundRect.right = x + iconWidth;
        backgroundRect.top = isLandscape
                ? barHeight + (helpShown ? bottomGap + spacing : 0)
                : y;
        backgroundRect.bottom = backgroundRect.top + bgHeight;

        // Draw background if anything is enabled
        if (helpShown || isInsideCrop || gdriveEnabled || emailEnabled2 || computerEnabled2 || cropDiagonalVisible) {
            canvas.drawRect(backgroundRect, paint);
        }

        // Draw unfold button if applicable
        if (!helpShown && (isInsideCrop || gdriveEnabled || emailEnabled2 || computerEnabled2 || cropDiagonalVisible)) {
            y = drawUnfoldButton(canvas, 0, y, canvasWidth, iconWidth) + spacing;
        }

        // Set y back for landscape expanded view
        if (helpShown && isLandscape) {
            y = barHeight + bottomGap + spacing;
        }

        // Smartphone
        if ((cropEnabled && isInsideCrop) || helpShown) {
            // Each item returns its bottom edge plus spacing, so the next item stacks under it.
            // helpShown forces every item on regardless of its flag. Each item reads its own bit
            // of MainActivity.destinationFlags.
            y = drawSmartphoneDestination(canvas, 0, y, canvasWidth, smartphoneEnabled, isRotated, isTapping, (MainActivity.destinationFlags & 1) > 0, cropTopOffset) + spacing;
        }

        // SD card
        if (Build.VERSION.SDK_INT >= 21 && ((cropEnabled && gdriveEnabled) || helpShown)) {
            y = drawSdCardItem(canvas, 0, y, canvasWidth, sdCardEnabled, gdriveActive, gdriveVisible, (MainActivity.destinationFlags & 0x100) > 0, deltaY) + spacing;
        }

        // Email
        if ((cropEnabled && emailEnabled2) || helpShown) {
            y = drawEmailDestination(canvas, 0, y, canvasWidth, emailEnabled, emailConvert, emailVoiceMail, (MainActivity.destinationFlags & 2) > 0, cropMidOffset2) + spacing;
        }

        // Send Computer
        if ((cropEnabled && computerEnabled2) || helpShown) {
            y = drawComputerDestination(canvas, 0, y, canvasWidth, computerEnabled, computerConvert, computerVoiceMail, (MainActivity.destinationFlags & 4) > 0, computerCount) + spacing;
        }

        // Send GDRive
        if ((cropEnabled && cropDiagonalVisible) || helpShown) {
            // The last item's result is not chained, because nothing is drawn after it.
            drawGDriveDestination(canvas, 0, y, canvasWidth, gDriveEnabled, cropInvertActive, cropHeightVisible, (MainActivity.destinationFlags & 8) > 0, cropInvertOffset);
        }
        // Draw vertical line
        if (cropEnabled && MainActivity.showDockDivider && !helpShown) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lineColor);
            canvas.drawLine(x, lineStartY, x, backgroundRect.bottom, paint);
        }
        // Returns the left edge of the dock column, which is right-aligned to the canvas.
        return x;
    }

    private int getPreviewHeight() {
        return viewHeight;
    }

    public int getToolbarHeight() {
        // barHeight 0 means sizes are not yet computed, so they are computed on first use.
        if (barHeight == 0) {
            initSizes();
        }
        return barHeight;
    }

    public int getToolbarMargin() {
        return barHeight + anchorOffset;

    }
    public Rect getCroppingFrame(){
        // The frame takes its top-left from cropTopLeft and its bottom-right from cropBottomRight.
        // Each float is truncated toward zero.
        return new Rect((int)  cropTopLeft.left, (int)  cropTopLeft.top, (int)  cropBottomRight.right, (int)  cropBottomRight.bottom);
    }

    private int getPreviewWidth() {
        return viewWidth;
    }

/**
 * Zeroes all 24 handle points and clipBounds. Every handle field must be non-null.
 */
private void resetHandles() {
    setPoint(handlePoint1, 0, 0);
    setPoint(handlePoint2, 0, 0);
    setPoint(handlePoint3, 0, 0);
    setPoint(handlePoint4, 0, 0);
    setPoint(handlePoint5, 0, 0);
    setPoint(handlePoint6, 0, 0);
    setPoint(handlePoint7, 0, 0);
    setPoint(handlePoint8, 0, 0);
    setPoint(handlePoint9, 0, 0);
    setPoint(handlePoint10, 0, 0);
    setPoint(handlePoint11, 0, 0);
    setPoint(handlePoint12, 0, 0);
    setPoint(handlePoint13, 0, 0);
    setPoint(handlePoint14, 0, 0);
    setPoint(handlePointMid15, 0, 0);
    setPoint(handlePointMid16, 0, 0);
    setPoint(handlePoint17, 0, 0);
    setPoint(handlePoint18, 0, 0);
    setPoint(handlePoint19, 0, 0);
    setPoint(handlePoint20, 0, 0);
    setPoint(handlePoint21, 0, 0);
    setPoint(handlePoint22, 0, 0);
    setPoint(handlePoint23, 0, 0);
    setPoint(handlePoint24, 0, 0);

    clipBounds.top = 0;
    clipBounds.left = 0;
    clipBounds.bottom = 0;
    clipBounds.right = 0;
}

    private void setPoint(PointF p, int x, int y) {
        p.x = x;
        p.y = y;
    }

    public boolean isAutoDirty() {
        return autoDirty;
    }

public boolean isCropDirty() {
    // Crop dirtiness is tracked by autoEnabled.
    return autoEnabled;
}

    public void resetCrop() {
        autoEnabled = false;
        // Re-applies rotation for the current page at the current view size. This is skipped when
        // there is no CropRenderer.
        if (cameraHelper4 != null) {
            cameraHelper4.setRotation(pageNumber, getPreviewWidth(), getPreviewHeight(), false);
        }
    }

    public void clearAutoDirty() {
        autoDirty = false;
    }

    public boolean isPageListDirty() {
        return cropMode;
    }

    public void clearPageList() {
        cropMode = false;
        // Drops the pen strokes and the bitmap along with the flag.
        strokes.clear();
        clearBitmap();
    }

    public boolean isTextDirty() {
        return textMode;
    }

    public void clearText() {
        textMode = false;
        displayName = "";
        // Collapses textBounds to zero size at its current origin.
        textBounds.right = textBounds.left;
        textBounds.bottom = textBounds.top;
        invalidate(); // Redraw if needed
    }

    private void clearRotation() {

        flipMode = false;
        rotationDegrees = 0;
        invalidate();
    }

    /**
     * Requires sourceBitmap to be set.
     */
    private RectF computeFitRect() {
        RectF fitRect = new RectF();
        int imageWidth = sourceBitmap.getWidth();
        int imageHeight = sourceBitmap.getHeight();

        // This local shadows the static isRotated field.
        boolean isRotated = (rotationDegrees == 90 || rotationDegrees == 270);
        int rotatedWidth = isRotated ? imageHeight : imageWidth;
        int rotatedHeight = isRotated ? imageWidth : imageHeight;

        // For 90 and 270 degrees the width and height swap for scaling only. Any other angle,
        // including -90, counts as unrotated. The vertical room excludes both bars and the
        // padding.
        float scaleX = (float) (viewWidth - imagePadding * 2) / rotatedWidth;
        float scaleY = (float) (viewHeight - barHeight * 2 - imagePadding * 2) / rotatedHeight;

        // For example, a view of 1080x1920, bars of 100, padding of 20 and a 3000x4000 image give
        // scaleX 1040/3000 ≈ 0.347 and scaleY 1680/4000 = 0.42. fitScale is 0.347, giving a
        // 1040x1386 rect at left 20, top ≈ 267.
        fitScale = Math.min(scaleX, scaleY);
        fitRect.left = (viewWidth - fitScale * imageWidth) / 2;
        fitRect.top = (viewHeight - fitScale * imageHeight) / 2;
        // Left and top stay fractional while the size is truncated to whole pixels. fitScale is
        // stored as a side effect.
        fitRect.right = fitRect.left + (int) (imageWidth * fitScale);
        fitRect.bottom = fitRect.top + (int) (imageHeight * fitScale);

        return fitRect;
    }

    private int getPreviewHeight2FitImage() {
        // Full height minus both bars, plus bottomGap.
        int imagePreviewHeight = viewHeight - barHeight * 2 + bottomGap;
        return imagePreviewHeight;
    }

}
