package com.brivetia.skanappplus;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A view that draws the row of control buttons over the camera preview. Each draw method records
 * the button's square area in its own Rect and returns its right edge.
 */
public class PreviewOverlay extends View {

    /**
     * These flags are static, so every instance shares them.
     */
    private static boolean isAnimatingIn=false;
    private static boolean isSnapping=false;
    public static float sizeScale;
    public static final int DEFAULT_VALUE = 1;
    public static volatile int sharedState = 0;

    private static final String autoLeftPrefKey="AutoLeftP";
    private static final String autoRightPrefKey="AutoRightP";
    private static final String MIC_TOP_PREF = "MicTopP";
    private static final String MIC_BOTTOM_KEY = "MicBottomP";
    private static final String MIC_RIGHT_PREF = "MicRightP";

    public static final String SEPARATOR = "\u00b7";

    private ARTouchState arButtons;

    private Bitmap settingsIcon;
    private Bitmap cloudUploadOrangeIcon;
    private Bitmap cameraIcon;
    private Bitmap bluetoothIcon2;
    private Bitmap bmMicOff;
    private boolean autoCaptureActive;
    private int barHeight =0;
    private ScanSession cameraHelper;

    private boolean helpShown;
    private Paint paint;
    private Bitmap bmMicOn;
    private int colorNormal;
    private int selectedColor;
    private int lineColor;
    private int movableColor;
    private Bitmap bluetoothLargeIcon;
    private Bitmap wireIconAlt;
    private Bitmap micWireIconAlt;
    private int strokeWidth;
    private Rect closeRect;
    private Rect autoRect;
    private Rect pageModeRect;
    private Rect flashLabelRect;
    private Rect micRect;
    private int viewHeight;
    public static int handleSize =6;
    private int barHeight2 =36;
    private int extraOffset = 0;
    private int alpha=128;
    private Matrix iconMatrix;
    private Bitmap iconVoiceMail;
    private Bitmap iconPressedAlt;
    private Bitmap iconPressed;
    private Bitmap micIcon;
    private PageModeType pageMode;
    private boolean autoModeOn;
    private boolean autoSubmitOn;
    private boolean showCaptureLine;
    private boolean autoMicOn;
    private Bitmap autoIcon2;
    private Bitmap bmSubmitOff, bmSubmitOn, bmCaptureOn;

    private AutoModeType autoCaptureMode;
    private AutoModeType submitAutoMode;
    private AutoModeType micAutoMode;
    private int cameraHalfWidth = 0;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch factors multiply across gestures, so the zoom accumulates until the clamp
            // below.
            zoomScale *= detector.getScaleFactor();

            // Clamp scale factor
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));

            invalidate();  // Refreshes the view
            return true;
        }
    }

    /**
     * True when any one of the five control flags is set.
     */
    public boolean isAnyControlActive() {

        return autoDirty || cropMode || textMode || flipMode || autoEnabled;

    }

    private boolean autoDirty, cropMode, textMode, flipMode, autoEnabled;
    private ColorFilter tintFilter;

    private int drawSettingsIcon(Canvas canvas, int x, int y, int size) {
        if(settingsIcon==null) {
            if(barHeight2!=36)
                settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
            else
                settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
        }
            int iconW = settingsIcon.getWidth();
            int iconH = settingsIcon.getHeight();
            int halfBorder=dpToPx(1);
            iconMatrix.reset();
            // The icon is raised by 4 dp, or 6 dp in auto mode. At a density of 3, halfBorder is
            // 3, so the offset is 12 px, or 18 px in auto mode. The same offsets appear in every
            // button so the icons line up.
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=offset+2*halfBorder;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);
            canvas.drawBitmap(settingsIcon, iconMatrix, paint);

        // closeRect is the square area for this button, and the return value is its right edge, so
        // the caller can place the next button from there.
        closeRect.top=y;
        closeRect.left=x;
        closeRect.right=closeRect.left +size;
        closeRect.bottom=closeRect.top +size;



        return closeRect.right;
    }

    private int drawDestinationIcon(Canvas canvas, int x, int y, int size) {

        if(bmSubmitOff==null) {
                bmSubmitOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_24dp);
        }

        if(bmMicOn==null) {
            bmMicOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_24dp);
        }
        if(bmSubmitOn==null) {
            bmSubmitOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_24dp);
        }
        if(bmCaptureOn==null) {
            bmCaptureOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_24dp);
        }
        if(autoIcon2==null) {
            autoIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perspective_white_24dp);
        }

            int iconW = bmSubmitOff.getWidth();
            int iconH = bmSubmitOff.getHeight();
            int halfBorder=dpToPx(1);
            iconMatrix.reset();
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=offset+2*halfBorder;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);
            // pageMode must not be null, since a switch on a null enum throws
            // NullPointerException. Centering uses the size of bmSubmitOff for every mode, so the
            // other four icons only stay centered if they share its size.
            switch(pageMode)
            {
                case Left:canvas.drawBitmap(bmSubmitOff, iconMatrix, paint);break;
                case Right: canvas.drawBitmap(bmMicOn, iconMatrix, paint);break;
                case Double: canvas.drawBitmap(bmSubmitOn, iconMatrix, paint); break;
                case Single: canvas.drawBitmap(bmCaptureOn, iconMatrix, paint); break;
                case Auto: canvas.drawBitmap(autoIcon2, iconMatrix, paint);break;
            }

        pageModeRect.top=y;
        pageModeRect.left=x;
        pageModeRect.right=pageModeRect.left +size;
        pageModeRect.bottom=pageModeRect.top +size;

        return pageModeRect.right;
    }

    private int drawRotateIcon(Canvas canvas, int x, int y, int size) {

        if(bmMicOff==null){
            bmMicOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        }

            int iconW = bmMicOff.getWidth();
            int iconH = bmMicOff.getHeight();
            int halfBorder=dpToPx(1);
            iconMatrix.reset();
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=offset+2*halfBorder;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);
                canvas.drawBitmap(bmMicOff, iconMatrix, paint);

        flashLabelRect.top=y;
        flashLabelRect.left=x;
        flashLabelRect.right=flashLabelRect.left +size;
        flashLabelRect.bottom=flashLabelRect.top +size;

        return flashLabelRect.right;
    }

    /**
     * Turns auto mode off and passes the new state on through setCaptureState.
     */
    public void resetCaptureMode(){
        autoModeOn=false;
        setCaptureState(autoModeOn);
    }

    private int bottomGap=0;

    private int drawCameraButton(Canvas canvas, int x, int y, int bottomY,int actualTopY,  int size) {
    if(cameraIcon==null) {

            cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_24dp);
            cameraHalfWidth = cameraIcon.getWidth()/2;
    }

            if(cloudUploadOrangeIcon==null) {
                cloudUploadOrangeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_upload_orange_18dp);
            }

            if(bluetoothIcon2==null) {
                bluetoothIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_1x_18dp);
            }

        if(iconPressedAlt==null) {
            iconPressedAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_1x_18dp);
        }

        if(wireIconAlt==null) {
            wireIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_11x_18dp);
        }

        int yMic=0;
        // In auto mode the button keeps the position already stored in autoRect and ignores the
        // passed x and y, so a button placed by the user stays where it was put. yMic then shifts
        // the badge and the status line by the same amount.
        if(autoModeOn) {
            x = autoRect.left;
            y = autoRect.top;
            yMic=autoRect.top-bottomGap;
        }

        autoRect.top=y;
        autoRect.left=x;
        autoRect.right=autoRect.left +size;
        autoRect.bottom=autoRect.top +size;

        int iconW = cameraIcon.getWidth();
            int iconH = cameraIcon.getHeight();

            int halfBorder=dpToPx(1);

            if(autoModeOn) {
                RectF rectF = new RectF(autoRect);
                float r = autoRect.width() / 10; // rounding factor
                // alpha here is the 128 threshold for the green value, not a paint alpha. The fill
                // is drawn only while the button's top lies strictly between the top and bottom
                // bars.
                if (CameraPreview.captureGreenValue>alpha && rectF.top>barHeight && rectF.top<viewHeight-barHeight) {
                    paint.setColor(colorNormal);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(rectF, r, r, paint);
                }
            }

            iconMatrix.reset();
        int offset=halfBorder * 4;
        if(autoModeOn) {
            offset=halfBorder * 2+offset;
        }

        iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);

        paint.setColor(Color.WHITE);
        if (autoCaptureActive) {
            // The tint filter is built once, so it keeps the lineColor in effect at first use.
            // Later changes to lineColor do not reach the camera tint until tintFilter is reset to
            // null.
            if (tintFilter == null) {
                tintFilter = new PorterDuffColorFilter(
                        lineColor, PorterDuff.Mode.SRC_IN
                );
            }
            paint.setColorFilter(tintFilter);
            canvas.drawBitmap(cameraIcon, iconMatrix, paint); // Now tinted
            paint.setColor(Color.WHITE);
            // The filter is cleared right after the tinted draw because paint is shared, and every
            // later bitmap and shape would otherwise be tinted too.
            paint.setColorFilter(null);
        }else {
                canvas.drawBitmap(cameraIcon, iconMatrix, paint);
        }

        if(MainActivity.cloudUploadOn) {
            iconMatrix.reset();
            iconMatrix.postTranslate((x + size) - cloudUploadOrangeIcon.getWidth(), y);
            canvas.drawBitmap(cloudUploadOrangeIcon, iconMatrix, paint);
        }

        // A bluetooth connection takes precedence over a wired one. Both badges sit in the
        // top-left corner, while the cloud badge sits in the top-right.
        if(MainActivity.bluetoothConnected) {
            iconMatrix.reset();
            iconMatrix.postTranslate((x), y);
            canvas.drawBitmap(bluetoothIcon2, iconMatrix, paint);
        }else if(MainActivity.wireConnected) {
            iconMatrix.reset();
            iconMatrix.postTranslate((x), y);
            canvas.drawBitmap(isCameraReady()?wireIconAlt:iconPressedAlt, iconMatrix, paint);
        }

            iconMatrix.reset();
            iconMatrix.postTranslate(x, y);

        int unit = getPendingCaptureCount();

        // The stroke width is set here because the status line and the outline below rely on it
        // after the badge has reset its own.
        paint.setStrokeWidth(strokeWidth);
        if(unit>0){
            // The badge is a quarter of the span between the two y bounds, placed above actualTopY
            // with a 4 dp gap. For example, actualTopY 400, bottomY 200 and halfBorder 3 give
            // unitHeight 50 and textTop 400 - 50 - 12 = 338.
            int unitHeight= (actualTopY-bottomY)/4;
            int textTop=actualTopY-unitHeight-halfBorder * 4;
            if(autoModeOn) {
                textTop=yMic+actualTopY-bottomY-unitHeight-halfBorder * 4;
            }
            drawNumberBadge(canvas,unit,x, textTop,size,unitHeight,true);
        }

        if(autoModeOn) {
            RectF rectF = new RectF(autoRect);
            // Trimming 4 plus 2 half borders from the bottom matches the upward icon shift used in
            // auto mode, so the outline hugs the raised icon.
            rectF.bottom=rectF.bottom-halfBorder*4;
            rectF.bottom=rectF.bottom-(halfBorder) * 2;
            float r = autoRect.width()/10; // rounding factor
            paint.setColor((autoCaptureMode == AutoModeType.Enabled)&&!autoSubmitOn?lineColor:Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectF, r, r, paint);

            if((isAnimatingIn)&&(autoCaptureMode == AutoModeType.Enabled)) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(rectF.left, rectF.top - CameraPreview.getARMargin(), rectF.right, rectF.top - CameraPreview.getARMargin() + strokeWidth, paint);
            }

                if (autoCaptureMode == AutoModeType.Movable) {
                    paint.setColor(movableColor);
                    // The circle radius is 1.5 times the button width, so the ring reaches well
                    // beyond the button.
                    canvas.drawCircle((autoRect.left + autoRect.right) / 2, (autoRect.top + autoRect.bottom) / 2, 1.5f * autoRect.width(), paint);
                } else if (autoCaptureMode == AutoModeType.Enabled&&arButtons.getButton()==ARButtonType.Capture) {
                    paint.setColor(lineColor);
                    canvas.drawCircle((autoRect.left + autoRect.right) / 2, (autoRect.top + autoRect.bottom) / 2, 1.5f * autoRect.width(), paint);
                }
        }

            if(MainActivity.wireConnected||isAutoEnabled()||showCaptureLine||autoSubmitOn) {
                Rect lineRect = new Rect();
                lineRect.left = x;
                lineRect.right = x + size;
                lineRect.top = (autoModeOn? (yMic +actualTopY-bottomY)+bottomGap:actualTopY) - strokeWidth;
                lineRect.bottom = lineRect.top + strokeWidth;
                paint.setColor(autoSubmitOn?Color.WHITE:lineColor);
                canvas.drawRect(lineRect, paint);

            }

            return autoRect.right;
        }

    public boolean isSecondAutoEnabled() {
        return submitAutoMode == AutoModeType.Enabled;
    }
    public boolean isThirdAutoEnabled() {
        return micAutoMode == AutoModeType.Enabled;
    }
    public boolean isAutoEnabled() {
        return autoCaptureMode == AutoModeType.Enabled;
    }

    private int drawMicButton(Canvas canvas, int x, int y, int bottomY, int actualTopY, int size){
        if(micIcon==null)
            micIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_24dp);

        if(bluetoothLargeIcon==null)
            bluetoothLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_3x_18dp);

        if(iconPressed==null)
            iconPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_3x_18dp);

        if(micWireIconAlt==null)
            micWireIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_13x_18dp);

        int iconW = micIcon.getWidth();
        int iconH = micIcon.getHeight();

        int yMic=0;
        if(autoModeOn) {
            // As with the camera button, auto mode takes the position from micRect and ignores the
            // passed coordinates.
            x = micRect.left;
            y = micRect.top;
            yMic=micRect.top-bottomGap;
        }

        micRect.top=y;
        micRect.left=x;
        micRect.right=micRect.left +size;
        micRect.bottom=micRect.top +size;

        int halfBorder=dpToPx(1);
        // Any exception while drawing ends the mic drawing silently at that point, and micRect is
        // still returned with the position set above.
        try {

            if(autoModeOn) {
                RectF rectF = new RectF(micRect);
                float r = micRect.width() / 10; // rounding factor

                if (CameraPreview.micGreenValue>alpha && rectF.top>barHeight && rectF.top<viewHeight-barHeight) {
                    paint.setColor(colorNormal);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(rectF, r, r, paint);
                }
            }

            iconMatrix.reset();
            int offset=halfBorder * 4;
            if(autoModeOn) {
                offset=halfBorder * 2+offset;
            }
            iconMatrix.postTranslate(x + (size - iconW) / 2, y + (size - iconH) / 2 - offset);

            paint.setColor(Color.WHITE);
            canvas.drawBitmap(micIcon, iconMatrix, paint);

            iconMatrix.reset();
            iconMatrix.postTranslate(x, y);

            if(autoMicOn) {
                int unitHeight= (actualTopY-bottomY)/4;

                Rect lineRect = new Rect();
                lineRect.left = x;
                lineRect.right = x + size;
                int curTopY = autoModeOn? (yMic +actualTopY-bottomY):actualTopY;
                lineRect.top = curTopY - unitHeight-halfBorder * 4;

                lineRect.bottom = lineRect.top + unitHeight;
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(lineRect, paint);

                    iconMatrix.reset();

                    int voiceW = iconVoiceMail.getWidth();
                    int voiceH = iconVoiceMail.getHeight();
                    int voiceX = x + (size - voiceW) / 2;
                    int voiceY = curTopY - halfBorder * 4 - voiceH;

                    iconMatrix.postTranslate(voiceX, voiceY);

                    paint.setColor(Color.WHITE);
                    canvas.drawBitmap(iconVoiceMail, iconMatrix, paint);
            }

            if(autoModeOn){

                RectF rectF = new RectF(micRect);
                rectF.bottom=rectF.bottom-halfBorder*4;
                rectF.bottom=rectF.bottom-(halfBorder) * 2;
                float r = micRect.width()/10; // rounding factor

                paint.setColor((micAutoMode == AutoModeType.Enabled)&&!isMicRecording()?lineColor:Color.WHITE);
                paint.setStrokeWidth(strokeWidth);

                paint.setStyle(Paint.Style.STROKE);

                canvas.drawRoundRect(rectF, r, r, paint);

                if((isSnapping)&&(micAutoMode == AutoModeType.Enabled)) {
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(rectF.left, rectF.top - CameraPreview.getARMargin(), rectF.right, rectF.top - CameraPreview.getARMargin() + strokeWidth, paint);
                }

                if(micAutoMode==AutoModeType.Movable){
                    paint.setColor(movableColor);
                    canvas.drawCircle((micRect.left+micRect.right)/2, (micRect.top+micRect.bottom)/2, ((float)1.5)*micRect.width(), paint);
                }else if(micAutoMode==AutoModeType.Enabled&&arButtons.getButton()==ARButtonType.Mic){
                    paint.setColor(lineColor);
                    canvas.drawCircle((micRect.left+micRect.right)/2, (micRect.top+micRect.bottom)/2, ((float)1.5)*micRect.width(), paint);
                }
            }

            if(MainActivity.wireConnected||isThirdAutoEnabled()||isMicRecording()) {
                Rect lineRect = new Rect();
                lineRect.left = x;
                lineRect.right = x + size;
                lineRect.top = autoModeOn? (yMic +actualTopY-bottomY)+bottomGap:actualTopY - strokeWidth;
                lineRect.bottom = lineRect.top + strokeWidth;
                paint.setColor(isMicRecording()?Color.WHITE:lineColor);
                canvas.drawRect(lineRect, paint);

            }

            iconMatrix.reset();
            iconMatrix.postTranslate(x, y);
            if(MainActivity.bluetoothConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(x, y);
                canvas.drawBitmap(bluetoothLargeIcon, iconMatrix, paint);
            }else if(MainActivity.wireConnected) {
                iconMatrix.reset();
                iconMatrix.postTranslate(x, y);
                canvas.drawBitmap(isCameraReady()?micWireIconAlt:iconPressed, iconMatrix, paint);
            }
        }catch (Exception e){}
        return micRect.right;
    }

    private void drawCenteredLabel(Canvas canvas, String text
                                   , int xStart, int yStart
                                   , int actualRight, int actualBottom
                                   , int width, int height) {
        float oldStroke = paint.getStrokeWidth();

        try {

        paint.setStrokeWidth(1);

        Rect rect = new Rect();

        rect.left = xStart;
        rect.right = xStart+width;
        rect.top = yStart;
        rect.bottom = yStart + height;
        paint.setColor(helpShown?selectedColor:colorNormal);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

            Rect bound = new Rect();
            paint.setTextSize(sizeScale);
            paint.setTextScaleX(1);
            paint.getTextBounds(text, 0, text.length(), bound);
            // Calculate new text size for given height
            float finalSizeY = height*0.7f / bound.height() * sizeScale;

            paint.setTextSize(finalSizeY);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextScaleX(1);
            paint.getTextBounds(text, 0, text.length(), bound);

        int newYStart = yStart;
        // Adjust to fit inside container
        if (yStart + bound.height() > actualBottom) {
            newYStart = actualBottom - bound.height();
        }

        // ascent is negative, so subtracting the mean of descent and ascent moves the baseline
        // down to center the glyphs vertically.
        yStart=(int) (newYStart+height / 2 - ((paint.descent() + paint.ascent()) / 2));

            int newXStart=xStart;

            // The text is drawn center-aligned, so half its width is what must fit left of
            // actualRight.
            if(bound.width()/2+xStart>actualRight){
                newXStart=actualRight-bound.width()/2;
            }

        canvas.drawText(text, newXStart, yStart-dpToPx(1), paint);
        }catch (Exception e){}
        finally {
            // The stroke width is restored in finally, so callers keep their stroke even when
            // drawing throws.
            paint.setStrokeWidth(oldStroke);
        }
    }

    private void drawVerticalLabel(Canvas canvas, String text,
                                   int xStart, int yStart,
                                   int width, int actualBottom,
                                   int height) {

        float oldStroke = paint.getStrokeWidth();

        try {

        paint.setStrokeWidth(1);

        Rect rect = new Rect();

        rect.left = xStart;
        rect.right = xStart + width;
        rect.top = yStart;
        rect.bottom = yStart + height;
        paint.setColor(selectedColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        Rect bound = new Rect();
        paint.setTextSize(sizeScale);
        paint.setTextScaleX(1);
        paint.getTextBounds(text, 0, text.length(), bound);

        // Vertical labels fill 60% of the height instead of 70%.
        float finalSizeX = height * 0.6f / bound.height() * sizeScale;

        paint.setTextSize(finalSizeX);


        paint.setColor(Color.BLACK); // Text color
        paint.setTextAlign(Paint.Align.CENTER);

            int unitHeight=(height)/2;

            float textHeight=paint.descent() + paint.ascent();

            int newXStart= (width)/2+(unitHeight);

        int newYStart= (width)/2-(unitHeight)-dpToPx(1);

            // The translate and the rotation by -90 degrees are undone by restoreToCount, so later
            // drawing on this canvas is not rotated.
            int saveCount = canvas.save(); // Save the current state

            canvas.translate(xStart + newXStart, yStart + newYStart);

            canvas.rotate(-90);

        // Draw the text at the origin (0,0) of the new coordinate system

        canvas.drawText(text, 0, 0, paint);

        canvas.restoreToCount(saveCount); // Restore canvas to its initial state
        }catch (Exception e) {

    } finally {
            paint.setStrokeWidth(oldStroke);
        }
    }

    private void drawLabelBox(Canvas canvas, String text,
                              int xStart, int yStart,
                              int width, int height, boolean isFillNeeded) {

        float oldStroke = paint.getStrokeWidth();

        try {
            paint.setStrokeWidth(1);

            Rect rect = new Rect();

            rect.left = xStart;
            rect.right = xStart + width;
            rect.top = yStart;
            rect.bottom = yStart + height;

            if (isFillNeeded) {
                paint.setColor(selectedColor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(rect, paint);
            }
            Rect bound = new Rect();
            paint.setTextSize(sizeScale);
            paint.setTextScaleX(1);
            paint.getTextBounds(text, 0, text.length(), bound);

            float finalSizeY = height * 0.7f / bound.height() * sizeScale;

            paint.setTextSize(finalSizeY);

            paint.setColor(Color.WHITE); // Text color
            paint.setTextAlign(Paint.Align.CENTER);
            // This is the same baseline centering as in drawCenteredLabel, with the text centered
            // horizontally at the middle of the box.
            yStart = (int) (yStart + height / 2 - ((paint.descent() + paint.ascent()) / 2));



            canvas.drawText(text, xStart + width / 2, yStart, paint);
        } catch (Exception e) {

        } finally {
            paint.setStrokeWidth(oldStroke);
        }
    }

    /**
     * Draws the pending count as a label box, and any failure leaves the badge undrawn.
     */
    private void drawNumberBadge(Canvas canvas, int unit, int xStart, int yStart, int width, int height, boolean isFillNeeded) {
        try {
            drawLabelBox(canvas, String.valueOf(unit), xStart, yStart, width, height, isFillNeeded);
        } catch (Exception e) {
// ignore
        }
    }




}
