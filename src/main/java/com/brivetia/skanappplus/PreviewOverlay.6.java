package com.brivetia.skanappplus;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;

// Custom view that draws the camera preview overlay.
public class PreviewOverlay extends View {
    // ── Logging ───────────────────────────────────────────────────────────
    private static String TAG = "PreviewOverlay";

    // ── Preference keys ───────────────────────────────────────────────────
    private static final String submitLeftPKey = "SubmitLeftP";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String submitRightLKey = "SubmitRightL";
    private static final String submitBottomKeyL = "SubmitBottomL";

    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;
    public static int sharedCounter = 0;

    // ── Scale and layout dimensions ───────────────────────────────────────
    public static float sizeScale;
    private int handleInset = 36;

    // ── Internal state flags ──────────────────────────────────────────────
    private boolean autoModeReady;
    private boolean autoCaptureActive;
    private volatile boolean isDestroyed;   // true while the mic is recording

    // ── Display metrics ───────────────────────────────────────────────────
    private int strokeWidth;
    private int gridRows;
    private boolean doublePageMode;

    // ── Crop bounds ───────────────────────────────────────────────────────
    private static int cropMidOffset = 0;   // saved crop middle width
    private static boolean cropDragging = false; // true once the user has changed the crop rectangle
    private static boolean autoCropEnabled; // orientation flag passed to the last restore
    private static Rect cropRect2 = new Rect(); // the user-drawn crop rectangle
    private static final String cropLeftKey2 = "CropLeftP"; // SharedPreferences key for cropRect2.left, portrait
    private static final String cropRightKey2 = "CropRightP"; // SharedPreferences key for cropRect2.right, portrait
    private static RectF cornerTopLeft = new RectF();
    private static RectF contentRect2 = new RectF(); // crop middle bounds

    // ── Auto-mode flags ───────────────────────────────────────────────────
    private static boolean autoCaptureArmed = false; // user has moved the capture gesture box
    private static boolean autoMicArmed     = false; // user has moved the mic gesture box
    private static boolean autoSubmitArmed  = false; // user has moved the submit gesture box
    private static boolean isMicActive = false; // true while settings are being saved or restored
    private static boolean smartphoneEnabled = false; // Smartphone (local storage) output enabled
    private static boolean sdCardEnabled = false; // SD Card output enabled
    private static boolean emailEnabled = false; // Email output enabled
    private static boolean computerEnabled = false; // Computer output enabled
    private static boolean gDriveEnabled = false; // Google Drive output enabled
    private static boolean cropInitialized = false; // true when the restored crop rectangle is not empty
    public static final String SEPARATOR = "·";

    // ── Zoom ──────────────────────────────────────────────────────────────
    private float zoomScale;                // pinch-zoom level
    private int viewWidth;
    private int viewHeight;
    private PageModeType pageMode;

    private boolean hasPages;
    private boolean hasFlash;

    private Rect autoRect;
    private Rect micRect;
    private Rect submitRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType submitAutoMode;
    private AutoModeType micAutoMode;

    SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        // Multiplies the current zoom level by the pinch factor, clamped to 0.1..5.
        @Override
        public boolean onScale(ScaleGestureDetector zoom) {
            // For example, 4.0 × 1.5 = 6.0, which the next line clamps to 5.0. Since zoomScale
            // never goes below 0.1 here, it stays positive.
            zoomScale *= zoom.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }

    // ── Bitmap icons ──────────────────────────────────────────────────────
    private Bitmap chevronBitmap;
    private Bitmap chevronLeftIcon;
    private Bitmap bmHandleActive;
    private Bitmap bmBorderBottomRight;
    private Bitmap bmEdgeLeft;
    private Bitmap bmEdgeRight;
    private Bitmap bmEdgeBottom;
    private Bitmap cameraIcon;
    private Bitmap stopIcon;
    private Bitmap recordIcon;
    private Bitmap micIcon;
    private Bitmap deleteIcon;
    private Bitmap helpIcon;
    private Bitmap fileOpenIcon;
    private Bitmap newFolderIcon;
    private Bitmap backupIcon;
    private Bitmap cloudDownloadIcon;
    private Bitmap settingsIcon;
    private Bitmap backArrowIcon;
    private Bitmap impexIcon;
    private Bitmap editIcon;
    private Bitmap autoIcon;
    private Bitmap keywordIcon;    // key icon (ToolbarKeyword)
    private Bitmap dropDownIcon;
    private Bitmap attentionIcon;
    private Bitmap pdfIcon;
    private Bitmap smartphoneIcon;
    private Bitmap sdCardIcon;
    private Bitmap smartphoneHelpIcon;
    private Bitmap sdCardHelpIcon;
    private Bitmap emailIcon;
    private Bitmap computerIcon;
    private Bitmap gdriveIcon;
    private Bitmap checkBoxIcon;
    private Bitmap checkBoxOutlineIcon;
    private Bitmap badgeIcon;       // white OCR badge icon (ToolbarOCR)
    private Bitmap ocrYellowIcon;   // yellow OCR badge icon
    private DestinationSelection destinationController;
    private ScanSession cameraHelper;
    private PageViewCallbacks cameraCallback;
    // ── Label prompts ─────────────────────────────────────────────────────
    private ArrayList<OverlayItem> labelItems;
    private int cachedLabelWidth;
    // ── Density / sizing ──────────────────────────────────────────────────
    private boolean isAnimating;
    private float brightness;
    private int dpi;

    // ── Accessors ─────────────────────────────────────────────────────────
    public boolean isMicRecording() {
        return isDestroyed;
    }

    private void setDrawFrameMicIsRecording(boolean micIsRecording) {
        isDestroyed = micIsRecording;
    }

    /**
     * Only micAutoMode is stored here. No other state changes.
     */
    private void setAutoMicMode(AutoModeType pref) {
        micAutoMode = pref;
        AutoModeType enabledMode = AutoModeType.Enabled;
    }

    /**
     * Any mode other than Enabled also turns off an active auto capture.
     */
    private void setAutoCaptureMode(AutoModeType autoModeType) {
        autoCaptureMode = autoModeType;
        if (autoModeType != AutoModeType.Enabled) {
            autoCaptureActive = false;
        }
    }

    /**
     * Any mode other than Enabled also calls flashFeedback(false, true).
     */
    private void setAutoSubmitMode(AutoModeType autoMode) {
        submitAutoMode = autoMode;
        if (autoMode != AutoModeType.Enabled) {
            flashFeedback(false, true);
        }
    }

    /**
     * Nothing happens while the selection is None. The controller is cleared before the session is
     * told, so the same selection is not sent twice.
     */
    private void sendSelectedDestination() {
        DestinationType dest = destinationController.getDestination();
        if (dest != DestinationType.None) {
            destinationController.clear();
            notifyDestinationConfirmed(dest);
        }
    }

    /**
     * With no session attached, the selection is dropped.
     */
    private void notifyDestinationSelected(DestinationType dest) {
        if (cameraHelper != null) {
            cameraHelper.setOutput(dest);
        }
    }

    public void setDestinationEnabled2(DestinationType dest, boolean enabled) {
        switch (dest) {
            case Smartphone:
                smartphoneEnabled = enabled;
                break;
            case SDCard:
                sdCardEnabled = enabled;
                break;
            case Email:
                emailEnabled = enabled;
                break;
            case Computer:
                computerEnabled = enabled;
                break;
            case GDrive:
                gDriveEnabled = enabled;
                break;
            // An unlisted destination changes no flag, but the fallback check and the redraw still
            // run.
            default:
                break;
        }
        // When all outputs are disabled, revert to Smartphone
        boolean anyEnabled = smartphoneEnabled || sdCardEnabled || emailEnabled
                || computerEnabled || gDriveEnabled;
        // If a change leaves every output disabled, the session is pointed back to Smartphone. The
        // flags are static, so the check covers changes made through any instance.
        if (cameraHelper != null && !anyEnabled) {
            cameraHelper.setDestination(DestinationType.Smartphone);
        }
        invalidate();
    }

    /**
     * With no session attached, the confirmation is dropped.
     */
    private void notifyDestinationConfirmed(DestinationType dest) {
        if (cameraHelper != null) {
            cameraHelper.setDestination(dest);
        }
    }

    public AutoModeType getSubmitMode() {
        return submitAutoMode;
    }

    public int dpToPx(int dp) {
        // Uses the horizontal xdpi rather than density. For example, at an xdpi of 320, dpToPx(2)
        // = round(2 × 2.0) = 4.
        return Math.round(dp * (super.getContext().getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    /**
     * Most icons are decoded on first request and cached in their field, so later calls return the
     * same Bitmap. An unknown type returns null.
     */
    public Bitmap getIcon(IconType toolbarType) {
        switch (toolbarType) {
            case ToolbarSettings:
                if (settingsIcon == null) {
                    if (handleInset != 36) {
                        settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
                    } else {
                        settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
                    }
                }
                return settingsIcon;
            case ToolbarTrash:
                if (deleteIcon == null) {
                    deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_forever_white_24dp);
                }
                return deleteIcon;
            case ToolbarHelp:
                if (helpIcon == null) {
                    helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_white_24dp);
                }
                return helpIcon;
            // fileOpenIcon, chevronLeftIcon and chevronBitmap are returned as stored, without
            // decoding, so they may be null.
            case ToolbarFileOpen:
                return fileOpenIcon;
            case ToolbarNewFolder:
                if (newFolderIcon == null) {
                    newFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_create_new_folder_white_24dp);
                }
                return newFolderIcon;
            case ToolbarReturn:
                if (backArrowIcon == null) {
                    backArrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp);
                }
                return backArrowIcon;
            case ToolbarImpex:
                if (impexIcon == null) {
                    impexIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_export_white_24dp);
                }
                return impexIcon;
            case ToolbarEdit:
                if (editIcon == null) {
                    editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mode_edit_white_24dp);
                }
                return editIcon;
            case ToolbarDropDown:
                if (dropDownIcon == null) {
                    dropDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_expand_more_white_24dp);
                }
                return dropDownIcon;
            case ToolbarPrev:
                return chevronLeftIcon;
            case ToolbarNext:
                return chevronBitmap;
            case ToolbarSearch:
                if (bmHandleActive == null) {
                    bmHandleActive = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_white_24dp);
                }
                return bmHandleActive;
            case ToolbarSearchFilter:
                if (autoIcon == null) {
                    autoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_white_filter_24dp);
                }
                return autoIcon;
            case ToolbarKeyword:
                if (keywordIcon == null) {
                    keywordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vpn_key_white_24dp);
                }
                return keywordIcon;
            case ToolbarCamera:
                if (cameraIcon == null) {
                    cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_24dp);
                }
                return cameraIcon;
            case VolumeDown:
                if (stopIcon == null) {
                    stopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_24dp);
                }
                return stopIcon;
            case VolumeUp:
                if (recordIcon == null) {
                    recordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_24dp);
                }
                return recordIcon;
            case ToolbarMic:
                if (micIcon == null) {
                    micIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_24dp);
                }
                return micIcon;

            // destinations
            case ToolbarDownload:
                if (cloudDownloadIcon == null) {
                    cloudDownloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_white_24dp);
                }
                return cloudDownloadIcon;
            case ToolbarCloud:
                if (backupIcon == null) {
                    backupIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_backup_white_24dp);
                }
                return backupIcon;
            case ToolbarPDF:
                if (pdfIcon == null) {
                    pdfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_24dp);
                }
                return pdfIcon;
            case ToolbarDSmartphone:
                if (smartphoneIcon == null) {
                    smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
                }
                return smartphoneIcon;
            case ToolbarDSDCard:
                if (sdCardIcon == null) {
                    sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
                }
                return sdCardIcon;
            case ToolbarDEmail:
                if (emailIcon == null) {
                    emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_email_48dp);
                }
                return emailIcon;
            case ToolbarDComputer:
                if (computerIcon == null) {
                    computerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_computer_48dp);
                }
                return computerIcon;
            case ToolbarDGDrive:
                if (gdriveIcon == null) {
                    gdriveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_gdrive_48dp);
                }
                return gdriveIcon;

            // attachment (check) icons
            case ToolbarCheckOn:
                if (checkBoxIcon == null) {
                    checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
                }
                return checkBoxIcon;
            case ToolbarCheckOff:
                if (checkBoxOutlineIcon == null) {
                    checkBoxOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
                }
                return checkBoxOutlineIcon;
            // The yellow variant is decoded here too, even though only the white one is returned.
            case ToolbarOCR:
                if (badgeIcon == null) {
                    badgeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
                }
                if (ocrYellowIcon == null) {
                    ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
                }
                return badgeIcon; // also loads the yellow variant

            // jpeg icon
            case ToolbarJpeg:
                if (bmBorderBottomRight == null) {
                    bmBorderBottomRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
                }
                return bmBorderBottomRight;
            case ToolbarAttention:
                if (attentionIcon == null) {
                    attentionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error_white_24dp);
                }
                return attentionIcon;
            case ToolbarTape:
                if (bmEdgeBottom == null) {
                    bmEdgeBottom = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_24dp);
                }
                return bmEdgeBottom;
            case ToolbarFolder:
                if (bmEdgeRight == null) {
                    bmEdgeRight = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_36dp);
                }
                return bmEdgeRight;
            case ToolbarFinger:
                if (bmEdgeLeft == null) {
                    bmEdgeLeft = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_36dp);
                }
                return bmEdgeLeft;
            default:
                return null;
            case ToolbarSmartphoneHelp:
                if (smartphoneHelpIcon == null) {
                    smartphoneHelpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp_help);
                }
                return smartphoneHelpIcon;
            case ToolbarSDCardHelp:
                if (sdCardHelpIcon == null) {
                    sdCardHelpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp_help);
                }
                return sdCardHelpIcon;
        }
    }

    public void refreshPromptTexts() {
        // Needs at least four prompts, so a list of three or fewer is left untouched. Item 0 is
        // never relabelled here.
        if (labelItems.size() <= 3) {
            return;
        }
        labelItems.get(1).setLabel(MainActivity.getLocalizedString("lbl_finger_drag_prompt"));
        labelItems.get(2).setLabel(MainActivity.getLocalizedString("low_disk_space"));
        labelItems.get(3).setLabel(MainActivity.getLocalizedString("out_of_focus"));
        // Cleared after the labels change so the cached width does not belong to the old texts.
        cachedLabelWidth = 0;
    }

    /**
     * Runs only on an empty list, so repeated setupOverlay calls add no duplicates. labelItems
     * must be non-null. The 0..3 index order is what refreshPromptTexts depends on.
     */
    private void initPrompts() {
        if (labelItems.size() == 0) {
            float scale = sizeScale;
            labelItems.add(0, new OverlayItem("00", scale, 0.0f, new Rect()));
            labelItems.add(1, new OverlayItem(MainActivity.getLocalizedString("lbl_finger_drag_prompt"), scale, 0.0f, new Rect()));
            labelItems.add(2, new OverlayItem(MainActivity.getLocalizedString("low_disk_space"), scale, 0.0f, new Rect()));
            labelItems.add(3, new OverlayItem(MainActivity.getLocalizedString("out_of_focus"), scale, 0.0f, new Rect()));
            isAnimating = true;
        }
    }

    /**
     * The order is: zoom reset, prompts created, then all three auto modes disabled before the
     * ready flag is cleared. setAutoSubmitMode(Disabled) also triggers flashFeedback(false, true).
     */
    public void setupOverlay() {
        resetZoom();
        initPrompts();
        setAutoMicMode(AutoModeType.Disabled);
        setAutoCaptureMode(AutoModeType.Disabled);
        setAutoSubmitMode(AutoModeType.Disabled);
        autoModeReady = false;
        // 0 means not yet set. The product is truncated to an int before being stored, so a
        // density of 2.75 gives 440.
        if (brightness == 0.0f) {
            brightness = (int) (getResources().getDisplayMetrics().density * 160.0f);
        }
        strokeWidth = dpToPx(1);
        gridRows = dpToPx(2);
        // Tiers are checked from the top down. For example, 440 is not ≥ 480 but is ≥ 320, so it
        // gets 64. Anything under 240 gets 32.
        if (brightness >= 640.0f) {
            dpi = 128;
        } else if (brightness >= 480.0f) {
            dpi = 96;
        } else if (brightness >= 320.0f) {
            dpi = 64;
        } else if (brightness >= 240.0f) {
            dpi = 48;
        } else {
            dpi = 32;
        }
        // Any exception from the redraw request is swallowed, so setup still finishes.
        try {
            postInvalidate();
        } catch (Exception unused) {
            // ignored
        }
    }

    public boolean saveSettings(SharedPreferences.Editor editor, boolean z) {
        // Settings are written only when z equals isGreater(viewWidth, viewHeight), or while
        // either view dimension is still 0 or less. Otherwise nothing is written and false is
        // returned, so the caller must not treat a false result as saved.
        if (z == isGreater(viewWidth, viewHeight) || viewWidth <= 0 || viewHeight <= 0) {
            isMicActive = true;
            // A true z writes the "L" key set and a false z writes the "P" key set. Each key here
            // must match the one restoreSettings reads for the same z, or the value will come back
            // as its default.
            if (z) {
                editor.putInt("CropLeftL", cropRect2.left);
                editor.putInt("CropRightL", cropRect2.right);
                editor.putInt("CropTopL", cropRect2.top);
                editor.putInt("CropBottomL", cropRect2.bottom);
                editor.putFloat("CropMidLeftL", contentRect2.left);
                editor.putFloat("CropMidRightL", contentRect2.right);
                editor.putFloat("CropMidTopL", contentRect2.top);
                editor.putFloat("CropMidBottomL", contentRect2.bottom);
                editor.putInt("CropMidWidthL", cropMidOffset);
                editor.putBoolean("CropIsDirtyL", cropDragging);
                editor.putBoolean("MicIsDirtyL", autoMicArmed);
                editor.putInt("MicLeftL", micRect.left);
                editor.putInt("MicRightL", micRect.right);
                editor.putInt("MicTopL", micRect.top);
                editor.putInt("MicBottomL", micRect.bottom);
                editor.putBoolean("AutoIsDirtyL", autoCaptureArmed);
                editor.putInt("AutoLeftL", autoRect.left);
                editor.putInt("AutoRightL", autoRect.right);
                editor.putInt("AutoTopL", autoRect.top);
                editor.putInt("AutoBottomL", autoRect.bottom);
                editor.putBoolean("SubmitIsDirtyL", autoSubmitArmed);
                editor.putInt("SubmitLeftL", submitRect.left);
                editor.putInt("SubmitRightL", submitRect.right);
                editor.putInt("SubmitTopL", submitRect.top);
                editor.putInt("SubmitBottomL", submitRect.bottom);
                // pageMode, micRect, autoRect and submitRect must be non-null before this is
                // called, because each one is dereferenced without a check.
                editor.putInt("PageModeL", pageMode.getValue());
            } else {
                editor.putInt("CropLeftP", cropRect2.left);
                editor.putInt("CropRightP", cropRect2.right);
                editor.putInt("CropTopP", cropRect2.top);
                editor.putInt("CropBottomP", cropRect2.bottom);
                editor.putFloat("CropMidLeftP", contentRect2.left);
                editor.putFloat("CropMidRightP", contentRect2.right);
                editor.putFloat("CropMidTopP", contentRect2.top);
                editor.putFloat("CropMidBottomP", contentRect2.bottom);
                editor.putInt("CropMidWidthP", cropMidOffset);
                editor.putBoolean("CropIsDirtyP", cropDragging);
                editor.putBoolean("MicIsDirtyP", autoMicArmed);
                editor.putInt("MicLeftP", micRect.left);
                editor.putInt("MicRightP", micRect.right);
                editor.putInt("MicTopP", micRect.top);
                editor.putInt("MicBottomP", micRect.bottom);
                editor.putBoolean("AutoIsDirtyP", autoCaptureArmed);
                editor.putInt("AutoLeftP", autoRect.left);
                editor.putInt("AutoRightP", autoRect.right);
                editor.putInt("AutoTopP", autoRect.top);
                editor.putInt("AutoBottomP", autoRect.bottom);
                editor.putBoolean("SubmitIsDirtyP", autoSubmitArmed);
                editor.putInt(submitLeftPKey, submitRect.left);
                editor.putInt("SubmitRightP", submitRect.right);
                editor.putInt("SubmitTopP", submitRect.top);
                editor.putInt("SubmitBottomP", submitRect.bottom);
                editor.putInt("PageModeP", pageMode.getValue());
            }
            // Only values are staged on the editor here. Nothing reaches storage until the caller
            // applies or commits it.
            isMicActive = false;
            return true;
        }
        return false;
    }

    /**
     * Always returns true. Missing keys give 0, 0F or false, and the page mode falls back to
     * Single. micRect, autoRect and submitRect must already exist, because their fields are
     * overwritten in place rather than replaced.
     */
    public boolean restoreSettings(SharedPreferences sharedPreferences, boolean z) {
        isMicActive = true;
        autoCropEnabled = z;
        // cropLeftKey2, cropRightKey2 and submitLeftPKey hold the same strings that saveSettings
        // writes literally. Changing a constant alone would make restore miss the saved value.
        cropRect2.left = sharedPreferences.getInt(z ? "CropLeftL" : cropLeftKey2, 0);
        cropRect2.right = sharedPreferences.getInt(z ? "CropRightL" : cropRightKey2, 0);
        cropRect2.top = sharedPreferences.getInt(z ? "CropTopL" : "CropTopP", 0);
        cropRect2.bottom = sharedPreferences.getInt(z ? "CropBottomL" : "CropBottomP", 0);
        contentRect2.left = sharedPreferences.getFloat(z ? "CropMidLeftL" : "CropMidLeftP", 0F);
        contentRect2.right = sharedPreferences.getFloat(z ? "CropMidRightL" : "CropMidRightP", 0F);
        contentRect2.top = sharedPreferences.getFloat(z ? "CropMidTopL" : "CropMidTopP", 0F);
        contentRect2.bottom = sharedPreferences.getFloat(z ? "CropMidBottomL" : "CropMidBottomP", 0F);
        cropMidOffset = sharedPreferences.getInt(z ? "CropMidWidthL" : "CropMidWidthP", 0);
        cropDragging = sharedPreferences.getBoolean(z ? "CropIsDirtyL" : "CropIsDirtyP", false);
        autoMicArmed = sharedPreferences.getBoolean(z ? "MicIsDirtyL" : "MicIsDirtyP", false);
        micRect.left = sharedPreferences.getInt(z ? "MicLeftL" : "MicLeftP", 0);
        micRect.right = sharedPreferences.getInt(z ? "MicRightL" : "MicRightP", 0);
        micRect.top = sharedPreferences.getInt(z ? "MicTopL" : "MicTopP", 0);
        micRect.bottom = sharedPreferences.getInt(z ? "MicBottomL" : "MicBottomP", 0);
        autoCaptureArmed = sharedPreferences.getBoolean(z ? "AutoIsDirtyL" : "AutoIsDirtyP", false);
        autoRect.left = sharedPreferences.getInt(z ? "AutoLeftL" : "AutoLeftP", 0);
        autoRect.right = sharedPreferences.getInt(z ? "AutoRightL" : "AutoRightP", 0);
        autoRect.top = sharedPreferences.getInt(z ? "AutoTopL" : "AutoTopP", 0);
        autoRect.bottom = sharedPreferences.getInt(z ? "AutoBottomL" : "AutoBottomP", 0);
        autoSubmitArmed = sharedPreferences.getBoolean(z ? "SubmitIsDirtyL" : "SubmitIsDirtyP", false);
        submitRect.left = sharedPreferences.getInt(z ? "SubmitLeftL" : submitLeftPKey, 0);
        submitRect.right = sharedPreferences.getInt(z ? "SubmitRightL" : "SubmitRightP", 0);
        submitRect.top = sharedPreferences.getInt(z ? "SubmitTopL" : "SubmitTopP", 0);
        submitRect.bottom = sharedPreferences.getInt(z ? submitBottomKeyL : "SubmitBottomP", 0);
        pageMode = PageModeType.fromValue(sharedPreferences.getInt(z ? "PageModeL" : "PageModeP", PageModeType.Single.getValue()));
        // An auto page mode is dropped to Single when the auto perspective option is on and not
        // skipped.
        if (isAutoPageMode() && !MainActivity.skipAutoPerspective && MainActivity.isOptionEnabled("MainActivity.CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF")) {
            pageMode = PageModeType.Single;
        }
        // Setting this makes the next switchToSinglePage or switchToDoublePage call only clear the
        // flag, so the restored pageMode survives that first switch.
        hasFlash = true;
        // On a first run every crop key defaults to 0, which leaves this false.
        cropInitialized = (cropRect2.right > 0 && cropRect2.bottom > 0);
        // This runs after the auto-perspective check and overrides it: in landscape with no saved
        // crop, the mode is always Double.
        if (!cropInitialized && z) {
            pageMode = PageModeType.Double;
        }
        isMicActive = false;
        return true;
    }

    public void resetZoom() {
        zoomScale = 1.0f;
        postInvalidate();
    }

    /**
     * The first call after a restore only clears hasFlash. After that, pageMode changes only while
     * hasPages is true, and it is consumed once. doublePageMode is set on every call.
     */
    public void switchToSinglePage() {
        doublePageMode = false;
        if (hasFlash) {
            hasFlash = false;
        } else if (hasPages) {
            pageMode = PageModeType.Single;
            hasPages = false;
        }
        postInvalidate();
    }

    /**
     * Same sequence as switchToSinglePage, but it sets Double.
     */
    public void switchToDoublePage() {
        doublePageMode = true;
        if (hasFlash) {
            hasFlash = false;
        } else if (hasPages) {
            pageMode = PageModeType.Double;
            hasPages = false;
        }
        postInvalidate();
    }
}
