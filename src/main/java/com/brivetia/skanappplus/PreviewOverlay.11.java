package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Overlay drawn over the camera preview. Each draw method paints one toolbar button and also
 * rewrites that button's Rect, so touch handling can test hits against where the button was last
 * drawn. Methods return the edge the next button should start from. Methods that lay out
 * left-to-right return the right edge; those that lay out right-to-left return the left edge.
 * Icons are decoded lazily on first draw and kept for the life of the view.
 */
public class PreviewOverlay extends View {

    private static final String MIC_BOTTOM_KEY = "MicBottomP";
    private static final String SUBMIT_BOTTOM_KEY = "SubmitBottomP";
    public static final String SEPARATOR = "\u00b7";
    public static float sizeScale;
    public final static int STATE_IDLE = 0;
    public final static int STATE_ACTIVE = 1;
    public final static int FLAG_CROSS = 2;
    public final static int STATE_DONE = 3;
    public static int handleSize = 6;
    /**
     * Static, so this value is shared by every instance of the overlay.
     */
    public static int mode = STATE_IDLE;
    private static boolean smartphoneEnabled = false;
    private static boolean sdCardEnabled = false;
    private static int layoutFlags = 0;
    private static String pageNameA = "";
    private static int lockState = 0;
    private static String restoreLabel = "";
    private static int pendingIndex = 0;
    private static String pendingName = "";
    private static int buttonFlags = 0;
    private static String downloadLabel = "";
    private static boolean isAnimatingOut = false;
    private int barHeight = 0;
    private int bottomGap = 0;
    private int anchorOffset = 0;
    /**
     * 0x80 is 128. drawSyncButton fills the button background only when
     * CameraPreview.submitGreenValue is greater than this.
     */
    private int alpha = 0x00000080;
    private boolean flashActive;
    private int strokeWidth;
    private int movableColor;
    private int colorNormal;
    private int lineColor;
    private Rect chevronRect;
    private Rect firstPageRect;
    private Rect acceptRect;
    private Rect deleteRect;
    private Rect captureLabelRect;
    private Rect submitRect;
    private Rect helpRect;
    private AutoModeType submitAutoMode;
    private Rect flagRect;
    private Rect speakerRect;
    private Rect pdfRect;
    private Rect photoRect;
    private Rect flagRectAlt;
    private Rect cornerButtonRect;
    private Paint paint;
    private boolean helpShown;
    private boolean autoModeOn;
    private int anchorY;
    private ARTouchState arButtons;
    private volatile boolean guidesVisible;
    private Bitmap backupIcon;
    private Bitmap bmCross;
    private Bitmap bmDocument;
    private Bitmap bmCard;
    private Bitmap helpIcon;
    private Bitmap cornerIcon;
    private Bitmap bmLogo;
    private Bitmap bmBackdrop;
    private Bitmap pdfIcon;
    private Bitmap bmBorderTopRight;
    private Bitmap bmBorderBottomLeft;
    private Bitmap bmBorderBottomRight;
    private Bitmap bmEdgeTop;
    private Bitmap cloudDownloadIcon;
    private Bitmap saveIcon;
    private Bitmap alertIcon;
    private Bitmap closeIcon;
    private Bitmap giftIcon;
    private Bitmap chevronLeftIcon;
    private Bitmap firstPageIcon;
    private Bitmap backArrowIcon;
    private Bitmap deleteIcon;
    private Bitmap closeBitmap;
    private boolean autoDirty;
    private boolean cropMode;
    private boolean textMode;
    private boolean flipMode;
    private boolean autoEnabled;
    private Bitmap badgeIcon;
    private Bitmap bluetoothIcon3;
    private Bitmap tileBitmap50;
    private Bitmap tileBitmap51;
    private int viewHeight;
    private Matrix iconMatrix;

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning true below makes the detector measure the next scale factor from this
            // event, so the factors compound multiplicatively.
            PreviewOverlay.this.zoomScale *= detector.getScaleFactor();

            // Clamp the zoomScale to a minimum and maximum value
            PreviewOverlay.this.zoomScale = Math.max(0.1f, Math.min(PreviewOverlay.this.zoomScale, 5.0f));

            PreviewOverlay.this.invalidate();
            return true;
        }
    }

    /**
     * Draws the sync button as a size-by-size square. In auto mode it keeps its dragged position
     * instead of the passed-in one. Returns the right edge.
     */
    private int drawSyncButton(Canvas canvas, int leftSide, int topSide, int barTop, int barBottom, int size) {
        if (backupIcon == null)
            backupIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_backup_white_24dp);
        if (bmCross == null)
            bmCross = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_orange_18dp);
        if (bmDocument == null)
            bmDocument = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_white_18dp);
        if (bmCard == null)
            bmCard = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_white_24dp);
        if (bluetoothIcon3 == null)
            bluetoothIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_2x_18dp);
        if (tileBitmap50 == null)
            tileBitmap50 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_2x_18dp);
        if (tileBitmap51 == null)
            tileBitmap51 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_12x_18dp);

        int iconWidth = backupIcon.getWidth();
        int iconHeight = backupIcon.getHeight();
        int dragOffset;
        // dragOffset is how far the dragged button sits below anchorOffset. The badge and
        // underline below use it so they follow the button.
        if (autoModeOn) {
            // Keep the button at its current (dragged) position
            leftSide = submitRect.left;
            topSide = submitRect.top;
            dragOffset = submitRect.top - anchorOffset;
        } else {
            dragOffset = 0;
        }
        // The hit rect is set before the try block. An exception while drawing leaves the button's
        // touch area in place.
        submitRect.top = topSide;
        submitRect.left = leftSide;
        submitRect.right = submitRect.left + size;
        submitRect.bottom = submitRect.top + size;
        int inset = dpToPx(1);

        try {
            if (autoModeOn) {
                RectF outline = new RectF(submitRect);
                // The integer division happens before the float conversion. A width of 96 gives a
                // radius of 9, not 9.6.
                float radius = submitRect.width() / 10;
                // Fill only while the outline lies strictly between the top and bottom bars, each
                // barHeight tall.
                if (CameraPreview.submitGreenValue > alpha && outline.top > barHeight && outline.top < viewHeight - barHeight) {
                    paint.setColor(colorNormal);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(outline, radius, radius, paint);
                }
            }

            iconMatrix.reset();
            // Icons sit 4dp above centre, or 6dp in auto mode. drawHelpButton uses the same lift,
            // so adjacent icons line up.
            int iconLift = 4 * inset;
            int imageLift = autoModeOn ? 2 * inset + iconLift : iconLift;
            // Centring example: with size 48 and a 24px icon, the icon starts 12px in from
            // leftSide.
            iconMatrix.postTranslate((size - iconWidth) / 2 + leftSide, (size - iconHeight) / 2 + topSide - imageLift);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(guidesVisible ? backupIcon : bmCard, iconMatrix, paint);

            iconMatrix.reset();
            // The second icon is pinned to the top-right corner of the button. The connection icon
            // below is pinned to the top-left corner.
            iconMatrix.postTranslate(size - bmCross.getWidth() + leftSide, topSide);
            canvas.drawBitmap(!smartphoneEnabled && !sdCardEnabled ? bmDocument : bmCross, iconMatrix, paint);
            iconMatrix.reset();
            iconMatrix.postTranslate(leftSide, topSide);
            // Bluetooth takes precedence over the wired indicator when both flags are set.
            if (MainActivity.bluetoothConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(leftSide, topSide);
                canvas.drawBitmap(bluetoothIcon3, iconMatrix, paint);
            } else if (MainActivity.wiredConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(leftSide, topSide);
                canvas.drawBitmap(isCameraReady() ? tileBitmap51 : tileBitmap50, iconMatrix, paint);
            }
            if (anchorY > 0) {
                // The badge is a quarter of the bar height. With a 96px bar it is 24px tall, and
                // its bottom sits 4dp above barBottom.
                int badgeHeight = (barBottom - barTop) / 4;
                int badgeTop = (autoModeOn ? dragOffset + barBottom - barTop : barBottom) - badgeHeight - iconLift;
                drawNumberBadge(canvas, anchorY, leftSide, badgeTop, size, badgeHeight, true);
            }
            if (autoModeOn) {
                // Rounded outline around the button, raised above the bottom edge
                RectF outline = new RectF(submitRect);
                // The outline's bottom is raised 6dp so it stays clear of the underline strip
                // drawn at the bar bottom.
                outline.bottom -= 4 * inset;
                outline.bottom -= 2 * inset;
                float radius = submitRect.width() / 10;
                boolean hasSubmitError = submitAutoMode == AutoModeType.Enabled && !flashActive;
                paint.setColor(hasSubmitError ? lineColor : Color.WHITE);
                paint.setStrokeWidth(strokeWidth);
                // The paint stays STROKE for the circles below, so they draw as rings of
                // strokeWidth with a radius of 1.5 times the button width.
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(outline, radius, radius, paint);
                if (isAnimatingOut && submitAutoMode == AutoModeType.Enabled) {
                    paint.setColor(Color.WHITE);
                    // A strip strokeWidth tall, placed CameraPreview.getARMargin() above the
                    // outline top.
                    canvas.drawRect(outline.left, outline.top - CameraPreview.getARMargin(), outline.right, strokeWidth + (outline.top - CameraPreview.getARMargin()), paint);
                }
                if (submitAutoMode == AutoModeType.Movable) {
                    paint.setColor(movableColor);
                    float centreX = (submitRect.left + submitRect.right)/2;
                    float centreY = (submitRect.top + submitRect.bottom)/2;
                    canvas.drawCircle(centreX, centreY, 1.5f * submitRect.width(), paint);
                }
                else if (submitAutoMode == AutoModeType.Enabled && arButtons.getButton() == ARButtonType.Submit) {
                    paint.setColor(lineColor);
                    float centreX = (submitRect.left + submitRect.right)/2;
                    float centreY = (submitRect.top + submitRect.bottom)/2;
                    canvas.drawCircle(centreX, centreY, 1.5f * submitRect.width(), paint);
                }
            }
            boolean showEntry = MainActivity.wiredConnected || isSecondAutoEnabled() || flashActive;

            if (showEntry) {
                Rect tempRect = new Rect();
                tempRect.left = leftSide;
                tempRect.right = leftSide + size;
                // In auto mode the strip follows the dragged button. Otherwise it sits on
                // barBottom.
                int lineBottom = autoModeOn ? anchorOffset + (dragOffset + barBottom - barTop) : barBottom;
                // The strip is strokeWidth tall and its bottom edge is at lineBottom.
                tempRect.top = lineBottom - strokeWidth;
                tempRect.bottom = tempRect.top + strokeWidth;
                paint.setColor(flashActive ? Color.WHITE : lineColor);
                canvas.drawRect(tempRect, paint);
            }
        } catch (Exception ignore) {
        }
        return submitRect.right;
    }

    /**
     * Draws the help icon with the same lift as the sync icon. Returns the right edge.
     */
    private int drawHelpButton(Canvas canvas, int leftSide, int topSide, int barTop, int barBottom, int size) {
        if (helpIcon == null)
            helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_white_24dp);
        int iconWidth = helpIcon.getWidth();
        int iconHeight = helpIcon.getHeight();
        int inset = dpToPx(1);
        iconMatrix.reset();
        int val = 4 * inset;
        if (autoModeOn)
            val += (2 * inset);
        iconMatrix.postTranslate((size - iconWidth) / 2 + leftSide, (size - iconHeight) / 2 + topSide - val);
        canvas.drawBitmap(helpIcon, iconMatrix, paint);
        helpRect.top = topSide;
        helpRect.left = leftSide;
        helpRect.right = helpRect.left + size;
        helpRect.bottom = helpRect.top + size;
        // Underline the button while help is shown
        if (helpShown) {
            Rect tempRect = new Rect();
            tempRect.left = leftSide;
            tempRect.right = leftSide + size;
            // A 1dp line that ends 2px above barBottom.
            tempRect.top = barBottom - inset - 2;
            tempRect.bottom = tempRect.top + inset;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(tempRect, paint);
        }
        return helpRect.right;
    }

    /**
     * The warning icon is drawn only when bit 1 of buttonFlags is set. The hit rect is laid out
     * either way, so the slot keeps its width in the toolbar.
     */
    private int drawWarningIcon(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (saveIcon == null)
            saveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_white_24dp);
        int triangleWidth = saveIcon.getWidth();
        int triangleHeight = saveIcon.getHeight();

        if ((buttonFlags & 1) > 0) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - triangleWidth) / 2 + leftSide, (toolbarHeight - triangleHeight) / 2 + topSide);
            canvas.drawBitmap(saveIcon, iconMatrix, paint);
        }
        flagRect.top = topSide;
        flagRect.left = leftSide;
        flagRect.right = flagRect.left + toolbarHeight;
        flagRect.bottom = flagRect.top + toolbarHeight;
        return flagRect.right;
    }

    private int drawStorageIcon(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (alertIcon == null)
            alertIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_white_24dp);
        if (closeIcon == null)
            closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_memory_white_24dp);
        if (giftIcon == null)
            giftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_card_giftcard_white_24dp);
        int iconWidth = alertIcon.getWidth();
        int iconHeight = alertIcon.getHeight();
        // Order matters: bit 0x2000 wins over bit 2, and bit 2 wins over bit 0x1000. At most one
        // icon is drawn.
        if ((buttonFlags & 0x2000) > 0) {
            iconMatrix.reset();
            // All three icons are centred using alertIcon's size.
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(closeIcon, iconMatrix, paint);
        } else if ((buttonFlags & 2) > 0) {
            Matrix matrix = new Matrix();
            matrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(alertIcon, matrix, paint);
        } else if ((buttonFlags & 0x1000) > 0 && !MainActivity.proUnlocked && !MainActivity.premiumUnlocked && !MainActivity.adsRemoved && !MainActivity.subscribed && !MainActivity.lifetimeLicense) {
            Matrix matrix = new Matrix();
            matrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(giftIcon, matrix, paint);
        }
        // The hit rect is set even when no icon is drawn.
        flagRectAlt.top = topSide;
        flagRectAlt.left = leftSide;
        flagRectAlt.right = flagRectAlt.left + toolbarHeight;
        flagRectAlt.bottom = flagRectAlt.top + toolbarHeight;
        return flagRectAlt.right;
    }

    private int drawBackButton(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (backArrowIcon == null)
            backArrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp);
        int iconWidth = backArrowIcon.getWidth();
        int iconHeight = backArrowIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
        // The back arrow is hidden while any of the edit modes is on, but its hit rect is still
        // laid out.
        if(!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled)
            canvas.drawBitmap(backArrowIcon, iconMatrix, paint);
        acceptRect.top = topSide;
        acceptRect.left = leftSide;
        acceptRect.right = acceptRect.left + toolbarHeight;
        acceptRect.bottom = acceptRect.top + toolbarHeight;
        return acceptRect.right;
    }

    private int drawDeleteButton(Canvas canvas, int leftSide, int topSide, int toolbarHeight) {
        if (deleteIcon == null)
            deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_forever_white_24dp);
        int iconWidth = deleteIcon.getWidth();
        int iconHeight = deleteIcon.getHeight();
        iconMatrix.reset();
        iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
        // The delete icon follows the same hiding rule as the back arrow. The hit rect is always
        // laid out.
        if(!cropMode && !textMode && !autoDirty && !flipMode && !autoEnabled)
            canvas.drawBitmap(deleteIcon, iconMatrix, paint);
        deleteRect.top = topSide;
        deleteRect.left = leftSide;
        deleteRect.right = deleteRect.left + toolbarHeight;
        deleteRect.bottom = deleteRect.top + toolbarHeight;
        return deleteRect.right;
    }

    private int drawDownloadButton(Canvas canvas, int leftSide, int topSide, int barTop, int barBottom, int toolbarHeight) {
        if (cloudDownloadIcon == null)
            cloudDownloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_white_24dp);
        int iconWidth = cloudDownloadIcon.getWidth();
        int iconHeight = cloudDownloadIcon.getHeight();
        // The hit rect is set before drawing, so it exists even when bit 0x80 is clear or the
        // label throws.
        captureLabelRect.top = topSide;
        captureLabelRect.left = leftSide;
        captureLabelRect.right = captureLabelRect.left + toolbarHeight;
        captureLabelRect.bottom = captureLabelRect.top + toolbarHeight;

        if ((buttonFlags & 0x80) > 0) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(cloudDownloadIcon, iconMatrix, paint);
            try {
                if (!downloadLabel.isEmpty()) {
                    int inset = dpToPx(1);
                    int labelHeight = (barBottom - barTop) / 4;
                    // The label is a quarter of the bar height, with its bottom 1dp above
                    // barBottom.
                    drawLabelBox(canvas, downloadLabel, leftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
                }
            } catch (Exception ignore) {
            }
        }
        return captureLabelRect.right;
    }

    /**
     * Lays out leftward from rightSide and returns the left edge. cornerIcon is not decoded here,
     * so it must already be loaded whenever isExtraButtonVisible() returns true.
     */
    private int drawCornerButton(Canvas canvas, int rightSide, int topSide) {
        int buttonWidth = getToolbarHeight();
        int buttonHeight = getToolbarHeight();
        iconMatrix.reset();
        int leftSide = rightSide - buttonWidth;
        cornerButtonRect.top = topSide;
        cornerButtonRect.left = leftSide;
        cornerButtonRect.right = cornerButtonRect.left + buttonWidth;
        cornerButtonRect.bottom = cornerButtonRect.top + buttonHeight;
        if (isExtraButtonVisible()) {
            int iconWidth = cornerIcon.getWidth();
            int iconHeight = cornerIcon.getHeight();
            // The integer division happens before the float conversion, so odd differences round
            // down.
            float offsetX = (buttonWidth - iconWidth) / 2;
            float offsetY = (buttonHeight - iconHeight) / 2;
            iconMatrix.postTranslate(offsetX + leftSide, offsetY + topSide);
            canvas.drawBitmap(cornerIcon, iconMatrix, paint);
            iconMatrix.reset();
            iconMatrix.postTranslate(leftSide, topSide);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cornerButtonRect, paint);
        }
        return cornerButtonRect.left;
    }

    /**
     * Only lays out photoRect; nothing is drawn. The rect is the icon's own size, not toolbar
     * size, and its right edge is at leftSide. Returns the left edge.
     */
    private int drawPhotoButton(Canvas canvas, int leftSide, int topSide, int buttonHeight, int MARGIN) {
        if (bmBorderBottomRight == null)
            bmBorderBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
        int iconWidth = bmBorderBottomRight.getWidth();
        int iconHeight = bmBorderBottomRight.getHeight();
        photoRect.top = topSide;
        photoRect.left = leftSide - iconWidth;
        photoRect.right = photoRect.left + iconWidth;
        photoRect.bottom = photoRect.top + iconHeight;
        return photoRect.left;
    }

    /**
     * firstAnchor is the right edge of this button. The method returns its left edge for the next
     * button to the left.
     */
    private int drawPageInfoButton(Canvas canvas, int firstAnchor, int topSide, int barTop, int barBottom, int toolbarHeight) {
        if (pdfIcon == null)
            pdfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_24dp);
        if (bmEdgeTop == null)                                // Crop
            bmEdgeTop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_rotate_white_24dp);
        if (bmBorderTopRight == null)                          // Restore
            bmBorderTopRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_restore_page_white_24dp);
        if (bmBorderBottomLeft == null)
            bmBorderBottomLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ic_update_white_24dp);

        // Only one state icon is drawn. The priority is page type, then a batch of more than 5
        // pages, then restore, then pending. All of them are centred using pdfIcon's size.
        boolean showPageTypeIcon = (layoutFlags & 0x1000) > 0;
        boolean showRestoreIcon = (lockState & 0x1000) > 0;
        boolean showPendingIcon = (pendingIndex & 0x1000) > 0;
        int iconWidth = pdfIcon.getWidth();
        int iconHeight = pdfIcon.getHeight();
        int firstCornerLeftSide = firstAnchor - toolbarHeight;
        pdfRect.top = topSide;
        pdfRect.left = firstCornerLeftSide;
        pdfRect.right = pdfRect.left + toolbarHeight;
        pdfRect.bottom = pdfRect.top + toolbarHeight;
        if (showPageTypeIcon) {
            iconMatrix.reset();
            int iconOffsetX = (toolbarHeight - iconWidth) / 2;
            iconMatrix.postTranslate(firstCornerLeftSide + iconOffsetX, (toolbarHeight - iconHeight) / 2 + topSide);
            canvas.drawBitmap(pdfIcon, iconMatrix, paint);
            if ((layoutFlags & 0x4000) > 0 && badgeIcon != null) {
                // Example: with toolbarHeight 48 and a 24px icon, iconOffsetX is 12. A 16px badge
                // then gets a left of 4 and a top of -4, which is clamped to 0.
                int badgeLeftSide = iconOffsetX - badgeIcon.getWidth() / 2;
                int badgeTopSide = iconOffsetX - badgeIcon.getHeight();
                // The clamp keeps the badge from rising above the top of the button.
                if (badgeTopSide < 0)
                    badgeTopSide = 0;
                iconMatrix.reset();
                iconMatrix.postTranslate(badgeLeftSide + firstCornerLeftSide, badgeTopSide + topSide);
                canvas.drawBitmap(badgeIcon, iconMatrix, paint);
                iconMatrix.reset();
                iconMatrix.postTranslate(firstCornerLeftSide, topSide);
            }
            if (!pageNameA.isEmpty()) {
                int inset = dpToPx(1);
                int labelHeight = (barBottom - barTop) / 4;
                drawLabelBox(canvas, pageNameA, firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
            }
        } else if (MainActivity.batchPageCount > 5) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + firstCornerLeftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(bmEdgeTop, iconMatrix, paint);
            int inset = dpToPx(1);
            int labelHeight = (barBottom - barTop) / 4;
            // This shows "1/N" for a batch of N pages.
            drawLabelBox(canvas, String.format("1/%d", MainActivity.batchPageCount), firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
        } else if (showRestoreIcon) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + firstCornerLeftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(bmBorderTopRight, iconMatrix, paint);
            if (!restoreLabel.isEmpty()) {
                int inset = dpToPx(1);
                int labelHeight = (barBottom - barTop) / 4;
                drawLabelBox(canvas, restoreLabel, firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
            }
        } else if (showPendingIcon) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + firstCornerLeftSide, topSide + (toolbarHeight - iconHeight) / 2);
            canvas.drawBitmap(bmBorderBottomLeft, iconMatrix, paint);
            if (!pendingName.isEmpty()) {
                int inset = dpToPx(1);
                int labelHeight = (barBottom - barTop) / 4;
                drawLabelBox(canvas, pendingName, firstCornerLeftSide, barBottom - labelHeight - inset, toolbarHeight, labelHeight, true);
            }
        }
        return pdfRect.left;
    }

    /**
     * Lays out leftward from rightSide and returns the left edge. Bit 1 of MainActivity.soundFlags
     * selects the volume-up icon over the muted one.
     */
    private int drawVolumeButton(Canvas canvas, int rightSide, int topSide, int toolbarHeight) {
        if (bmBackdrop == null)
            bmBackdrop = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_off_white_24dp);
        if (bmLogo == null)
            bmLogo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_24dp);
        boolean isOn = (MainActivity.soundFlags & 1) > 0;
        int iconWidth = bmLogo.getWidth();
        int iconHeight = bmLogo.getHeight();
        iconMatrix.reset();
        int leftSide = rightSide - toolbarHeight;
        iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
        canvas.drawBitmap(isOn ? bmLogo : bmBackdrop, iconMatrix, paint);
        speakerRect.top = topSide;
        speakerRect.left = leftSide;
        speakerRect.right = speakerRect.left + toolbarHeight;
        speakerRect.bottom = speakerRect.top + toolbarHeight;
        // The shared paint is left in STROKE style for whatever is drawn next.
        paint.setStyle(Paint.Style.STROKE);
        return speakerRect.left;
    }

    private int drawChevronLeft(Canvas canvas, int leftSide, int topSide, boolean visible, int toolbarHeight) {
        if (chevronLeftIcon == null)
            chevronLeftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chevron_left_white_24dp);
        int iconWidth = chevronLeftIcon.getWidth();
        int iconHeight = chevronLeftIcon.getHeight();
        if(visible) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + leftSide, (toolbarHeight - iconHeight) / 2 + topSide);
            // The chevron needs visible to be true and every edit mode to be off. The hit rect is
            // laid out regardless.
            if (!cropMode && !textMode && !flipMode && !autoDirty && !autoEnabled) {
                canvas.drawBitmap(chevronLeftIcon, iconMatrix, paint);
            }
        }
        chevronRect.top = topSide;
        chevronRect.left = leftSide;
        chevronRect.right = chevronRect.left + toolbarHeight;
        chevronRect.bottom = chevronRect.top + toolbarHeight;
        return chevronRect.right;
    }

    private int drawFirstPageButton(Canvas canvas, int left, int top, boolean visible, int toolbarHeight) {
        if (firstPageIcon == null)
            firstPageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_first_page_white_24dp);
        if (closeBitmap == null)
            closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_24dp);
        int iconWidth = firstPageIcon.getWidth();
        int iconHeight = firstPageIcon.getHeight();
        if(visible) {
            iconMatrix.reset();
            iconMatrix.postTranslate((toolbarHeight - iconWidth) / 2 + left, (toolbarHeight - iconHeight) / 2 + top);
            // A close icon replaces the first-page icon while an edit mode is active
            canvas.drawBitmap(!cropMode && !textMode && !flipMode && !autoDirty && !autoEnabled ? firstPageIcon : closeBitmap, iconMatrix, paint);
        }
        // The hit rect is set even when visible is false, so the slot keeps its place in the
        // toolbar.
        firstPageRect.top = top;
        firstPageRect.left = left;
        firstPageRect.right = firstPageRect.left + toolbarHeight;
        firstPageRect.bottom = firstPageRect.top + toolbarHeight;
        return firstPageRect.right;
    }
}
