package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;

public class PreviewOverlay extends View {

    private static String TAG = "PreviewOverlay";
    private static final String cropTopKey = "CropTopP";
    private static final String micIsDirtyKey = "MicIsDirtyL";
    private static final String autoIsDirtyKey2 = "AutoIsDirtyL";

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int FLAG_CROSS = 2;
    public static final int STATE_DONE = 3;
    public static volatile boolean titleHighlighted = false;
    public static volatile boolean autoDirty2 = false;
    public static volatile boolean autoCropEnabled2 = false;

    public static int mode = 0;
    public static volatile int currentPage = 0;

    public static float sizeScale;

    public static int handleSize = 6;

    public static final String SEPARATOR = "\u00b7";


    private Bitmap smartphoneIcon, emailIcon, computerIcon, gdriveIcon, tileBitmap8, tileBitmap9, checkBoxIcon, checkBoxOutlineIcon, iconConvertPdf, pdfNativeIcon, playIcon2, iconSendJpeg, badgeIcon, ocrYellowIcon, colorLensIcon, gradientIcon, iconBw, iconVoiceMail, cloudUploadIcon, cloudUploadOrangeIcon, iconTap, iconLongTap, headsetMicIcon, arIcon, iconSettings, folderOpenIcon, dragHandleIcon, iconFrame, iconSingleTap, iconSingle, descriptionIcon, iconDoublePage, iconSinglePage, iconLeftPage, iconWhiteBalance, iconOneX, iconPressThird, iconPressSecond, iconTwoX, mailOutlineIcon, bluetoothIcon;

    private Bitmap previewBitmap;
    private Bitmap sourceBitmap;

    private boolean deleteJpegsAfterPdf;
    private boolean isAnchored;
    private int anchorX;
    private boolean helpShown;
    private String titleText;
    private String fileName;

    private float fitScale;

    private int pageCount;
    private int pageIndex;
    private int rotationDegrees;

    private boolean focusLocked;
    private boolean autoCaptureActive;
    private boolean autoModeReady;

    private int viewWidth;

    private int viewHeight;

    private int strokeWidth;
    private Paint paint;

    private Rect micRect;
    private Rect pageModeRect;
    private Rect autoRect;
    private Rect closeRect;
    private Rect submitRect;

    private Rect actionRectThird;
    private Rect computerRect;

    private Rect emailRect;

    private Rect smartphoneRect;

    private Rect backgroundRect;

    private int barHeight = 0;

    private boolean cropEnabled;
    private Rect cropToggleRect;
    private int selectedColor, colorNormal, colorMicDirty, lineColor;
    private Matrix iconMatrix;

    /**
     * Clearing readiness also clears the active auto-capture state; setting it leaves that state
     * as it was. postInvalidate allows calls from any thread.
     */
    public void showHideFrame(boolean autoCaptureReady) {
        this.autoModeReady = autoCaptureReady;
        try {
            if ( autoCaptureReady == false) {
                autoCaptureActive = false;
            }
            postInvalidate();
        } catch (Exception ex) {
            Log.e(TAG, String.format("showHideFrame. EX:%s", ex.getMessage()));
        }
    }

    public void setVisible(boolean visible) {
        this.focusLocked = visible;
    }

    /**
     * focusLocked is cleared before the focus state is applied. Errors are swallowed so a camera
     * callback cannot crash the view.
     */
    public void applyFocus(boolean focus) {
        try {
            setVisible(false);
            setInFocus(focus);
            postInvalidate();
        } catch (Exception ex) {
        }
    }

    /**
     * The pinch factor is multiplicative and is applied to the running zoom. It runs on the UI
     * thread, so plain invalidate is enough here.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomScale *= detector.getScaleFactor();
            // Clamp scale
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }

    /**
     * Thumbnails are square at toolbar height.
     */
    public int getPreviewToolbarThumbnailWidth() {
        return getToolbarHeight();
    }

    /**
     * The view takes ownership of the passed bitmap: the one held before is recycled here, so
     * callers must not draw or reuse a bitmap after handing in its replacement. postInvalidate
     * lets this run off the UI thread.
     */
    public void setPreviewBitmap(Bitmap previewBitmap) {
        try {
            // Delete any previous preview copy of last frame
            if (this.previewBitmap != null && !this.previewBitmap.isRecycled()) {
                this.previewBitmap.recycle();
                this.previewBitmap = null;
            }
            // Assign current preview (do NOT recycle here)
            this.previewBitmap = previewBitmap;

            this.postInvalidate();
        } catch (Exception e) { }
    }

    /**
     * Replaces the page shown with a new bitmap. The previous source bitmap is recycled first, so
     * it belongs to this view once passed in. A null or empty title gives an empty file name;
     * otherwise only the last path segment is kept, e.g. "/a/b/scan_3.jpg" gives "scan_3.jpg".
     */
    public void setPreview(int pageIndex, int pageCount, String title, Bitmap bitmap) {
        try {
            Looper mainLooper = Looper.getMainLooper();
            Thread mainThread = mainLooper.getThread();
            Thread currentThread = Thread.currentThread();

            // Recycle previous bitmap
            if (sourceBitmap != null) {
                if (!sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                }
                sourceBitmap = null;
            }

            this.pageIndex = pageIndex;
            this.pageCount = pageCount;
            this.titleText = title;

            if (title == null || title.isEmpty()) {
                fileName = "";
            } else {
                File file = new File(title);
                fileName = file.getName();
            }
            this.sourceBitmap = bitmap;
            // Fit scale, handles and rotation are reset so nothing from the previous page carries
            // over to the new bitmap.
            fitScale = -1.0f;
            resetHandles();
            rotationDegrees = 0;

            postInvalidate();
        } catch (Exception e1) {

        }
    }

    /**
     * anchorX only ever grows; it holds the largest page count seen, so a smaller total never
     * lowers it.
     */
    public void setPreviewTotal(int pageCount) {
        try {
            this.pageCount = pageCount;
            if (pageCount > anchorX) {
                anchorX = pageCount;
            }

            postInvalidate();

        } catch (Exception ex) {

        }
    }


    /**
     * Draws the crop toggle right-aligned in a box of boxWidth by barHeight, where left acts as
     * the right margin. Returns the box bottom for stacking.
     */
    private int drawUnfoldButton(Canvas canvas, final int left, final int boxTop, final int right, final  int boxWidth) {
        if (tileBitmap8 == null) {
            tileBitmap8 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unfold_less_white_36dp);
        }
        if (tileBitmap9 == null) {
            tileBitmap9 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_unfold_more_white_36dp);
        }
        int bitmapWidth = tileBitmap8.getWidth();
        int bitmapHeight = tileBitmap8.getHeight();
        iconMatrix.reset();
        int boxLeft = right - boxWidth - left;
        iconMatrix.postTranslate(boxLeft, boxTop);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + barHeight;

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        iconMatrix.reset();
        // Centres the icon horizontally and vertically in the box, e.g. (96 - 72) / 2 = 12 px in
        // from boxLeft.
        int iconLeft = boxLeft + (boxWidth - bitmapWidth) / 2;
        iconMatrix.postTranslate(iconLeft, boxTop + ((barHeight - bitmapHeight) / 2));
        Bitmap cropIcon = cropEnabled ? tileBitmap8 : tileBitmap9;
        canvas.drawBitmap(cropIcon, iconMatrix, paint);
        // Only the enabled state gets an underline, drawn on the box bottom edge with the current
        // stroke width.
        if (cropEnabled) {
            int cropTop = boxTop + barHeight;
            int cropLeft = iconLeft;
            canvas.drawLine(cropLeft, cropTop, cropLeft + bitmapWidth, cropTop, paint);
        }
        cropToggleRect.top = boxTop;
        cropToggleRect.left = boxLeft;
        // The touch area starts at boxLeft and spans the icon width, not the full box width.
        cropToggleRect.right = cropToggleRect.left + bitmapWidth;
        cropToggleRect.bottom = cropToggleRect.top + barHeight;
        return cropToggleRect.bottom;
    }

    /**
     * Returns the top of the last drawn email box. This and the other getters below read rects
     * filled in by the most recent draw, so they have no meaningful value before the first draw.
     */
    public int getDestinationsMidY() {
        return emailRect.top;
    }

    /**
     * Decodes the drive icon on first use, so this may be called before any drawing.
     */
    public int getDestinationsX() {
        if (gdriveIcon == null) {
            gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
        }
        int iconWidth = gdriveIcon.getWidth();

        return iconWidth;
    }

    public int getCameraX() {
        return autoRect.left;
    }

    public int getMicX() {
        return micRect.left;
    }

    public int getPageModeX() {
        return pageModeRect.left;
    }

    public int getSettinsX() {
        return closeRect.left;
    }

    public int getCloudMidX() {
        return submitRect.left + submitRect.width() / 2;
    }

    public int getCloudRX() {
        return submitRect.right;
    }

    /**
     * True only in landscape (strictly wider than tall); a square view counts as portrait.
     */
    public boolean hasToolbarIcon() {
        return viewWidth > viewHeight;
    }

    public int getCameraWidth() {
        return autoRect.width();
    }

    /**
     * Draws the smartphone target and its badges and returns the box bottom so the next target can
     * be stacked below. On any failure it returns boxTop, so the next item takes this one's place
     * rather than leaving a gap.
     */
    private int drawSmartphoneDestination(Canvas canvas, final int margin, final int boxTop, final int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCountMedia) {
        try {
            if (smartphoneIcon == null) {
                smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
            }
            int bitmapWidth = smartphoneIcon.getWidth();
            int bitmapHeight = smartphoneIcon.getHeight();
            // iconConvertPdf must already be decoded by loadIcons, or this dereference fails. The
            // box is four small icons wide. A narrower main icon makes the box square at that
            // width, e.g. 54 px * 4 = 216 gives 216x216 for a 144 px icon. A wider icon sets the
            // box to the icon's own width and height.
            int boxWidth = iconConvertPdf.getWidth() * 4;
            int boxHeight = bitmapHeight;
            if (bitmapWidth < boxWidth) {
                boxHeight = boxWidth;
            } else {
                boxWidth = bitmapWidth;
            }
            iconMatrix.reset();
            int boxLeft = right - boxWidth - margin;
            iconMatrix.postTranslate(boxLeft, boxTop);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            int boxColor = helpShown ?  selectedColor :  colorNormal;
            paint.setColor(boxColor);
            backgroundRect.left = boxLeft;
            backgroundRect.right = boxLeft + boxWidth;
            backgroundRect.top = boxTop;
            backgroundRect.bottom = boxTop + boxHeight;

            paint.setColor(Color.WHITE);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawBitmap(smartphoneIcon, iconMatrix, paint);

            smartphoneRect.top = boxTop;
            smartphoneRect.left = boxLeft;
            smartphoneRect.right = smartphoneRect.left + boxWidth;
            smartphoneRect.bottom = smartphoneRect.top + boxHeight;
            drawDestinationBadges(canvas, margin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCountMedia, DestinationType.Smartphone);
            return smartphoneRect.bottom;
        } catch (Exception ex) {
            return boxTop;
        }
    }

    /**
     * Decodes only the icons still null, so repeated calls are cheap. It has to run before any
     * destination is drawn, since those read iconConvertPdf, iconSendJpeg and the checkbox icons
     * without null checks.
     */
    private void loadIcons() {
        if (checkBoxIcon == null) {
            checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
        }
        if (checkBoxOutlineIcon == null) {
            checkBoxOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
        }
        if (iconConvertPdf == null) {
            iconConvertPdf = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_18dp);
        }
        if (pdfNativeIcon == null) {
            pdfNativeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_native_18dp);
        }
        if (playIcon2 == null) {
            playIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_circle_outline_white_24dp);
        }
        if (iconSendJpeg == null) {
            iconSendJpeg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_18dp);
        }
        if (badgeIcon == null) {
            badgeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
        }
        if (ocrYellowIcon == null) {
            ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
        }
        if (colorLensIcon == null) {
            colorLensIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_18dp);
        }
        if (gradientIcon == null) {
            gradientIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_18dp);
        }
        if (iconBw == null) {
            iconBw = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_18dp);
        }
        if (iconVoiceMail == null) {
            iconVoiceMail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_18dp);
        }
        if (cloudUploadIcon == null) {
            cloudUploadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_white_18dp);
        }
        if (cloudUploadOrangeIcon == null) {
            cloudUploadOrangeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_orange_18dp);
        }
        if (iconTap == null) {
            iconTap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_18dp);
        }
        if (iconLongTap == null) {
            iconLongTap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_long_18dp);
        }
        if (arIcon == null) {
            arIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ar_white_18dp);
        }
        if (headsetMicIcon == null) {
            headsetMicIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_headset_mic_white_18dp);
        }
        if (iconSettings == null) {
            iconSettings = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_18dp);
        }
        if (folderOpenIcon == null) {
            folderOpenIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_18dp);
        }
        if (dragHandleIcon == null) {
            dragHandleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_drag_handle_white_18dp);
        }
        if (iconFrame == null) {
            iconFrame = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_18dp);
        }
        if (iconSingle == null) {
            iconSingle =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_18dp);
        }
        if (iconSingleTap == null) {
            iconSingleTap =  BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_cw_white_18dp);
        }
        if (descriptionIcon == null) {
            descriptionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_18dp);
        }
        if (iconDoublePage == null) {
            iconDoublePage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_18dp);
        }
        if (iconSinglePage == null) {
            iconSinglePage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_18dp);
        }
        if (iconLeftPage == null) {
            iconLeftPage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_18dp);
        }
        if (iconWhiteBalance == null) {
            iconWhiteBalance = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_18dp);
        }
        if (iconOneX == null) {
            iconOneX = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_18dp);
        }
        if (iconPressThird == null) {
            iconPressThird = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_18dp);
        }
        if (iconPressSecond == null) {
            iconPressSecond = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_18dp);
        }
        if (iconTwoX == null) {
            iconTwoX = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause_circle_filled_white_18dp);
        }
        if (mailOutlineIcon == null) {
            mailOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mail_outline_white_18dp);
        }
        if (bluetoothIcon == null) {
            bluetoothIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_white_18dp);
        }
    }

    /**
     * boxLeft is recomputed from margin, right and boxWidth, so these must match the values the
     * caller used, or the badges drift off the box. Layout: top-left holds the orange cloud for
     * remote targets, else a checkbox. Below it is the page count, only when above zero. The
     * bottom row holds the format icon and, for PDF, the extra icons. The row above it holds
     * voicemail.
     */
    private void drawDestinationBadges(Canvas canvas, final int margin, final int boxTop, final int right, int boxWidth, int boxHeight, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount, DestinationType destinationType) {

        iconMatrix.reset();
        int boxLeft = right - boxWidth - margin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        if (isRemote) {
            canvas.drawBitmap(cloudUploadOrangeIcon, iconMatrix, paint);
        } else {
            canvas.drawBitmap(selected ? checkBoxIcon : checkBoxOutlineIcon, iconMatrix, paint);
        }

        int iconWidth = iconSendJpeg.getWidth();
        int iconHeight = iconSendJpeg.getHeight();
        // Badges are indented by a quarter icon, e.g. 54 / 4 = 13 px.
        int badgeLeft = boxLeft + iconWidth / 4;
        if (pageCount > 0) {
            // checkBoxIcon must be loaded even when isRemote draws the cloud instead, since its
            // height places the badge.
            int badgeTop = boxTop + checkBoxIcon.getHeight();
            drawNumberBadge(canvas, pageCount, badgeLeft, badgeTop, iconWidth, iconWidth, false);
        }
        iconMatrix.reset();
        int top = boxTop + boxHeight - iconHeight;
        iconMatrix.postTranslate(boxLeft, top);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawBitmap(isPdf ? iconConvertPdf : iconSendJpeg, iconMatrix, paint);
        if (isPdf) {
            iconMatrix.reset();
            int iconLeft = boxLeft + iconWidth;
            iconMatrix.postTranslate(iconLeft, top);
            // Only these three colour modes draw an icon; any other value leaves the slot empty.
            switch (MainActivity.colorMode) {
                case Color:
                    canvas.drawBitmap(colorLensIcon, iconMatrix, paint);
                    break;
                case GrayScale:
                    canvas.drawBitmap(gradientIcon, iconMatrix, paint);
                    break;
                case BW:
                    canvas.drawBitmap(iconBw, iconMatrix, paint);
                    break;
            }

            if (isAnchored) {
                iconLeft = iconLeft + iconWidth;
                iconMatrix.reset();
                iconMatrix.postTranslate(iconLeft, top);
                canvas.drawBitmap(titleHighlighted ? ocrYellowIcon : badgeIcon, iconMatrix, paint);
            }
            // When the title icon is not drawn, iconLeft still points at the colour slot, so the
            // JPEG icon takes the slot right after colour instead of after the title.
            if (deleteJpegsAfterPdf == false && destinationType == DestinationType.Smartphone) {
                iconMatrix.reset();
                iconMatrix.postTranslate(iconLeft + iconWidth, top);
                canvas.drawBitmap(iconSendJpeg, iconMatrix, paint);
            }
        }
        top = top - iconHeight;
        iconMatrix.reset();
        iconMatrix.postTranslate(badgeLeft, top);
        if (isVoiceMail) {
            canvas.drawBitmap(iconVoiceMail, iconMatrix, paint);
        }
        if (destinationType == DestinationType.Computer) {
            if (currentPage > 0) {
                int badgeTop = top + iconHeight;
                // The current page badge is aligned to the right edge using boxHeight as the
                // width, which matches boxWidth only for square boxes. Example: 216 - 54 - 13 +
                // boxLeft puts it 149 px into the box.
                badgeLeft = boxHeight - iconWidth - iconWidth / 4 + boxLeft;
                drawNumberBadge(canvas, currentPage, badgeLeft, badgeTop, iconWidth, iconWidth, false);
            }
        }
    }

    /**
     * Same box sizing and stacking as the smartphone target. Its touch area is actionRectThird.
     * Unlike the smartphone target, exceptions here are not caught.
     */
    private int drawGDriveDestination(Canvas canvas, int margin, int boxTop, int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount) {
        if (gdriveIcon == null) {
            gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
        }

        int bitmapWidth = gdriveIcon.getWidth();
        int bitmapHeight = gdriveIcon.getHeight();
        int boxWidth = iconConvertPdf.getWidth() * 4;
        int boxHeight = bitmapHeight;
        if (bitmapWidth < boxWidth) {
            boxHeight = boxWidth;
        } else {
            boxWidth = bitmapWidth;
        }
        iconMatrix.reset();
        int boxLeft = right - boxWidth - margin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + boxHeight;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(gdriveIcon, iconMatrix, paint);
        actionRectThird.top = boxTop;
        actionRectThird.left = boxLeft;
        actionRectThird.right = actionRectThird.left + boxWidth;
        actionRectThird.bottom = actionRectThird.top + boxHeight;
        drawDestinationBadges(canvas, margin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCount, DestinationType.GDrive);
        return actionRectThird.bottom;
    }

    /**
     * Same box sizing as the other targets, plus the auto-crop status bar below. Its touch area is
     * computerRect.
     */
    private int drawComputerDestination(Canvas canvas, int margin, int boxTop, int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount) {
        if (computerIcon == null) {
            computerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_computer_48dp);
        }

        int bitmapWidth = computerIcon.getWidth();
        int bitmapHeight = computerIcon.getHeight();
        int boxWidth = iconConvertPdf.getWidth() * 4;
        int boxHeight = bitmapHeight;
        if (bitmapWidth < boxWidth) {
            boxHeight = boxWidth;
        } else {
            boxWidth = bitmapWidth;
        }
        iconMatrix.reset();
        int boxLeft = right - boxWidth - margin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + boxHeight;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(computerIcon, iconMatrix, paint);
        computerRect.top = boxTop;
        computerRect.left = boxLeft;
        computerRect.right = computerRect.left + boxWidth;
        computerRect.bottom = computerRect.top + boxHeight;
        drawDestinationBadges(canvas, margin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCount, DestinationType.Computer);
        // A strokeWidth-tall bar sits 1 dp below the computer box whenever either flag is set. It
        // uses the mic-dirty colour when auto-crop is enabled, otherwise the line colour. The
        // returned bottom does not include this bar.
        if (autoCropEnabled2 || autoDirty2) {
            final int margin1 = dpToPx(1);
            // A new Rect is allocated on each draw while the bar is shown.
            Rect autoDirtyRect = new Rect();
            autoDirtyRect.left = boxLeft;
            autoDirtyRect.right = autoDirtyRect.left + boxWidth;
            autoDirtyRect.top = boxTop + boxHeight + margin1;
            autoDirtyRect.bottom = autoDirtyRect.top + strokeWidth;
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(autoCropEnabled2 ? colorMicDirty : lineColor);
            canvas.drawRect(autoDirtyRect, paint);
        }
        return computerRect.bottom;
    }

    /**
     * Same box sizing as the other targets. Its touch area is emailRect, whose top also serves
     * getDestinationsMidY.
     */
    private int drawEmailDestination(Canvas canvas, final int boxMargin, final int boxTop, final int right, boolean selected, boolean isPdf, boolean isVoiceMail, boolean isRemote, int pageCount) {
        if (emailIcon == null) {
            emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_email_48dp);
        }

        int bitmapWidth = emailIcon.getWidth();
        int bitmapHeight = emailIcon.getHeight();
        int boxWidth = iconConvertPdf.getWidth() * 4;
        int boxHeight = bitmapHeight;
        if (bitmapWidth < boxWidth) {
            boxHeight = boxWidth;
        } else {
            boxWidth = bitmapWidth;
        }
        iconMatrix.reset();
        int boxLeft = right - boxWidth - boxMargin;
        iconMatrix.postTranslate(boxLeft, boxTop);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int boxColor = helpShown ?  selectedColor :  colorNormal;
        paint.setColor(boxColor);
        backgroundRect.left = boxLeft;
        backgroundRect.right = boxLeft + boxWidth;
        backgroundRect.top = boxTop;
        backgroundRect.bottom = boxTop + boxHeight;
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(emailIcon, iconMatrix, paint);
        emailRect.top = boxTop;
        emailRect.left = boxLeft;
        emailRect.right = emailRect.left + boxWidth;
        emailRect.bottom = emailRect.top + boxHeight;

        drawDestinationBadges(canvas, boxMargin, boxTop, right, boxWidth, boxHeight, selected, isPdf, isVoiceMail, isRemote, pageCount, DestinationType.Email);
        return emailRect.bottom;
    }

}
