package com.brivetia.skanappplus;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {
    private int viewWidth;
    private int viewHeight;
    public static int handleSize = 6;
    private int baseSize = 48;
    public static final String SEPARATOR = "\u00B7";
    private int barHeight = 0;
    private static RectF tempRectF = new RectF();
	private PageModeType pageMode;
	private boolean helpShown;
	private int anchorOffset = 0;
	private int bottomGap = 0;
	private RectF backgroundRect2;
	private Rect closeButtonRect;
	private Paint paint;
	private Rect submitRect;
	private Rect closeRect;
	private Rect autoRect;
	private Rect helpRect;
	private Rect dockRectSecond;
	private Rect smartphoneRect;
	private Rect speakerRect;
	private Rect flashLabelRect;
	private Rect pageModeRect;
	private Rect computerRect;
	private Rect actionRectThird;
	private Rect emailRect;
	private Rect micRect;
	private Rect clipRectB;
    private Paint labelPaint;
    private Rect arButtonBounds;
	private int colorNormal;
	private int selectedColor;
	private int lineColor;

	private ArrayList<ScanRegion> labelItems;

	private Rect textBounds;
	private int cachedLabelWidth;
	private int strokeWidth;
	private String displayName;
	private boolean isAnimating;
	private boolean isClipped;
	private Bitmap sourceBitmap;
	private float fitScale;
	private Bitmap checkBoxIcon;
	private Bitmap iconTap;
	private Bitmap iconLongTap;
	private Bitmap arIcon;
	private Bitmap dragHandleIcon;
	private Bitmap iconWhiteBalance;
	private Bitmap iconVoiceMail;
	private Bitmap iconSendJpeg;
	private Bitmap iconConvertPdf;
	private Bitmap colorLensIcon;
	private Bitmap gradientIcon;
	private Bitmap iconBw;
	private Bitmap badgeIcon;
	private Bitmap iconSettings;
	private Bitmap folderOpenIcon;
	private Bitmap headsetMicIcon;
	private Bitmap iconSingleTap;
	private Bitmap iconLeftPage;
	private Bitmap descriptionIcon;
	private Bitmap iconDoublePage;
	private Bitmap iconSinglePage;
	private Bitmap bluetoothIcon;
	private Bitmap iconOneX;
	private Bitmap iconTwoX;
	private Bitmap iconPressSecond;
	private Bitmap cloudUploadIcon;
	private Bitmap iconPressThird;
	private Bitmap closeIcon2;
	private Bitmap iconSingle;
	private Bitmap iconFrame;
	private Bitmap iconPressedAlt;
	private Matrix iconMatrix;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The zoom accumulates across gestures and is clamped to 0.1–5.0. For example, 4.0 ×
            // 1.5 gives 5.0.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            invalidate();
            return true;
        }
    }
    
    private int getMaxLabelWidth()
    {
    	// Item 3 supplies the text size, so with fewer than four items the width is reported as 0.
    	if (labelItems.size() <= 3) 
    		return 0;
    	
        labelPaint.setTextSize(labelItems.get(3).getScaleX());
        
        String label = MainActivity.localize("lbl_tap");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        int width = textBounds.width() > 0 ? textBounds.width() : 0;      

        label = MainActivity.localize("lbl_long_tap");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.localize("enabled");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
 
        label = MainActivity.localize("include_voice_mail");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.localize("lbl_send_as_jpeg");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();

        label = MainActivity.localize("convert_pdf");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.localize("color_color");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();

        label = MainActivity.localize("color_grayscale");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.localize("color_bw");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.localize("lbl_searchable_pdf");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();

        label = MainActivity.localize("lbl_ar_mode");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        label = MainActivity.localize("lbl_wired_remote");
        labelPaint.getTextBounds( label, 0, label.length(), textBounds);
        if (width < textBounds.width()) width = textBounds.width();
        
        return width;
        
    }
    
    private static final String rotationLabels = "90\u00B0, -90\u00B0";
    private void drawText(Canvas canvas, int x, int y, int boxLeft, int boxRight, int boxTop, int boxBottom) {
    	
    	// Only the animating case is guarded. Otherwise labelItems.get(1) below needs at least two
    	// items.
    	if (isAnimating && labelItems.size() < 1) return;
    	
        backgroundRect2.left = boxLeft;
        backgroundRect2.right = boxRight;
        backgroundRect2.top = boxTop;
        backgroundRect2.bottom = boxBottom;
        
        paint.setColor(helpShown ? selectedColor : colorNormal);        
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(backgroundRect2, paint);
        paint.setColor(Color.WHITE);
          
    	int centerX = 0;
        canvas.save();
        
        labelPaint.setColor(lineColor);  
        labelPaint.isFakeBoldText();
        labelPaint.setTextAlign(Paint.Align.LEFT);
                    
        labelPaint.setStrokeWidth(1);
        labelPaint.setTextSize(labelItems.get(1).getScaleX());
        labelPaint.setColor(lineColor); 
        labelPaint.setFakeBoldText(true);
        
        String line = MainActivity.localize("lbl_long_tap");
        labelPaint.getTextBounds( line, 0, line.length(), textBounds);          
        // The height of the long-tap label's bounds is the line step used for every legend row.
        final int label2ShiftY = textBounds.height();
        
		{
			checkBoxIcon.getWidth();

			boolean isMultiPane = false;

			// A square view counts as portrait.
			isMultiPane = viewWidth > viewHeight;

			centerX = (boxLeft + boxRight) / 2;

			// A width of 0 is treated as not yet measured, so while labelItems holds 3 or fewer
			// entries it is measured again on every draw.
			if (cachedLabelWidth == 0)
				cachedLabelWidth = getMaxLabelWidth();

			int offset = iconTap.getWidth();

			int listLen = cachedLabelWidth + anchorOffset * 2 + offset; 		

			// The legend is never wider than the box. For example, 200 + 2 * 12 + 72 = 296 is cut
			// to 250 in a 250 px box.
			int btnLen = listLen <= boxRight - boxLeft ? listLen : boxRight- boxLeft;
				
			// In landscape the legend starts right of the help button, kept inside the box
			int btnLeft = isMultiPane ? (helpRect.right + btnLen > boxRight ? boxRight - btnLen - anchorOffset : helpRect.right) : centerX - btnLen / 2;

			int btnSpacing = micRect.width() / 4;

			int[] topRowInfo = new int[1];

			// In portrait the top-row legend is shifted left by half the mic button width.
			int xOffsetRem = isMultiPane ? 0 : micRect.width() / 2;

			drawTopButtonsHelp(canvas, iconTap, null, null, arIcon, "", iconTap,
					dragHandleIcon, iconLongTap, checkBoxIcon, label2ShiftY,
					micRect.left + micRect.width() / 2, -xOffsetRem, boxTop,
					boxTop + btnSpacing, null, topRowInfo,
					autoRect.left + autoRect.width() / 2,
					submitRect.left + submitRect.width() / 2);

			int btnEndM = submitRect.left + submitRect.width() / 2;

			int[] listLeftMin = new int[1];

			int y0 = microOffset(
					canvas,
					iconTap,
					iconSingle,
					iconLongTap,
					iconSingleTap,
					iconSingle,
					null,
					null,
					flashLabelRect.left + flashLabelRect.width() / 2,
					boxTop,
					boxTop + flashLabelRect.width() / 4);

			int icX23 = pageModeRect.left + pageModeRect.width() / 2;
			int w23 = pageModeRect.left;

			// Single and Auto show the same icon. Any other mode leaves y0 at the flash row's
			// value.
			switch (pageMode) {
			case Left:
				y0 = microOffset( canvas, iconTap, iconLeftPage, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			case Right:
				y0 = microOffset( canvas, iconTap, descriptionIcon, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			case Single:
			case Auto:
				y0 = microOffset( canvas, iconTap, iconSinglePage, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			case Double:
				y0 = microOffset( canvas, iconTap, iconDoublePage, iconLongTap, descriptionIcon, iconSinglePage, iconDoublePage, iconLeftPage, icX23, boxTop, y0);
				break;
			default:
				break;
			}

			y0 += label2ShiftY + bottomGap;
				
				int xOffsetRem1 = closeRect.left + closeRect.width() / 2;
				drawSingleIconHelp(canvas, iconTap, iconSettings, (Bitmap) null, xOffsetRem1, boxTop,
						boxTop + closeRect.width() / 4);

				rotateOffset(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, folderOpenIcon,
						boxRight - smartphoneRect.width(), boxRight, smartphoneRect.top + checkBoxIcon.getHeight() / 2, 0, 0);
				
				// Вызываем только из версии не ниже API 21
				if (Build.VERSION.SDK_INT >= 21)
					rotateOffset(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, folderOpenIcon,
							boxRight - smartphoneRect.width(), boxRight, dockRectSecond.top + checkBoxIcon.getHeight() / 2, 0, 0);

					rotateOffset(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, emailRect.top
							+ checkBoxIcon.getHeight() / 2, 0, 0);
					rotateOffset(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, computerRect.top
							+ checkBoxIcon.getHeight() / 2, 0, 0);
					rotateOffset(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, actionRectThird.top
							+ checkBoxIcon.getHeight() / 2, 0, 0);

				// With the AR button visible, the press legend is anchored at both the page-mode
				// and AR button centres.
				if (MainActivity.arButtonVisible) {
											
					icX23 = pageModeRect.left + pageModeRect.width() / 2;
					w23 = arButtonBounds.left + arButtonBounds.width() / 2;

					if (isCameraReady())
						y0 = microOffsetAlt( canvas, bluetoothIcon, iconOneX, iconTwoX, MainActivity.localize("lbl_1x_press"), 
								iconFrame, iconPressSecond, MainActivity.localize("lbl_1x_press"), 
								cloudUploadIcon, iconPressThird, MainActivity.localize("lbl_1x_press"), 
								icX23, w23, label2ShiftY, y0, boxTop);
					else
						y0 = microOffsetAlt( canvas, bluetoothIcon, iconOneX, iconTwoX, MainActivity.localize("lbl_1x_press"),
								iconFrame, iconTwoX, MainActivity.localize("lbl_3x_press"), 
								cloudUploadIcon, iconTwoX, MainActivity.localize("lbl_2x_press"), 
								icX23, w23, label2ShiftY, y0, boxTop);

				} else {

					icX23 = pageModeRect.left + pageModeRect.width() / 2;

					y0 = drawPressLegend( canvas, bluetoothIcon, iconOneX, iconTwoX, MainActivity.localize("lbl_1x_press"), 
							iconFrame, iconTwoX, MainActivity.localize("lbl_3x_press"), 
							cloudUploadIcon, iconTwoX, MainActivity.localize("lbl_2x_press"), 
							icX23, label2ShiftY, y0, boxTop);
				}
				
				// In landscape the list sits left of the right icon column, otherwise below the press legend
				int listTop = bottomGap + boxTop;
				
				if (isMultiPane) {

					// In landscape the list is right-aligned against the icon column, and never
					// placed left of listLeftMin[0].
					w23 = boxRight - smartphoneRect.width() - btnLen - anchorOffset * 2;
					
					btnLeft = w23 < listLeftMin[0] ? listLeftMin[0] : w23;

				} else {

					listTop = y0;
				}

				// The frame is first drawn with height 0 because the list height is known only
				// after every row is drawn. The closing call below passes y0 - listTop.
				int offB = drawFrame(canvas, false, btnLeft, listTop, boxRight- btnLeft, 0);

				// Row icons start one inset inside the list frame.
				int offset2 = btnLeft + anchorOffset;

				y0 = drawIconText(canvas, iconTap, MainActivity.localize("lbl_tap"), offset2, offset, offB, label2ShiftY);

				y0 = drawIconText(canvas, iconLongTap,  MainActivity.localize("lbl_long_tap"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, checkBoxIcon, MainActivity.localize("enabled"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, iconSettings, MainActivity.localize("settings"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, folderOpenIcon, MainActivity.localize("browse"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, headsetMicIcon, MainActivity.localize("lbl_wired_remote"), offset2, offset, y0, label2ShiftY);
				
				y0 = drawIconText(canvas, arIcon, MainActivity.localize("lbl_ar_mode"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, dragHandleIcon, MainActivity.localize("lbl_drag"), offset2, offset, y0, label2ShiftY);
				
				y0 = drawIconText(canvas, iconWhiteBalance, MainActivity.localize("lbl_custom_white_balance"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, iconVoiceMail,  MainActivity.localize("include_voice_mail"), offset2, offset, y0, label2ShiftY);
				
				y0 = drawIconText(canvas, iconSendJpeg,   MainActivity.localize("lbl_send_as_jpeg"), offset2, offset, y0, label2ShiftY);
								
				y0 = drawIconText(canvas, iconConvertPdf, MainActivity.localize("convert_pdf"), offset2, offset, y0, label2ShiftY);
								
				y0 = drawIconText(canvas, colorLensIcon,  MainActivity.localize("color_color"), offset2, offset, y0, label2ShiftY);

				y0 = drawIconText(canvas, gradientIcon,   MainActivity.localize("color_grayscale"), offset2, offset, y0, label2ShiftY);
								
				y0 = drawIconText(canvas, iconBw,         MainActivity.localize("color_bw"), offset2, offset, y0, label2ShiftY);
				
				// bottomGap is added after the last row so the frame keeps the same padding at the
				// bottom as at the top.
				y0 = drawIconText(canvas, badgeIcon,  String.format("%s%s%s", MainActivity.localize("ocr"), SEPARATOR, MainActivity.localize("lbl_searchable_pdf")), offset2, offset, y0, label2ShiftY) + bottomGap;
				
				drawFrame(canvas, true, btnLeft, listTop, btnLen, y0 - listTop);
				
				if (!isMultiPane) {
					
					// In portrait the bottom row starts three icon heights above the box bottom.
					y0 = boxBottom - iconTap.getHeight() * 3;
					
					int countRem = speakerRect.left + speakerRect.width() / 2;
										
					rotateOffset(canvas, iconTap, checkBoxIcon, null, iconLongTap, iconSettings, null, boxRight - iconTap.getWidth() / 2 - checkBoxIcon.getWidth(), boxRight, y0, countRem, boxBottom);

				}
					
		}
			
        // The close button is drawn last so it stays on top of the legend.
        saveOffset(canvas, boxRight, boxTop);
        	
    }

	private int saveOffset(Canvas canvas, int boxRight, int boxTop) {
		// The bitmap is decoded on first use only and reused on later draws.
		if (closeIcon2 == null)
        	closeIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_18dp);
    	
    	int iconWidth = closeIcon2.getWidth();
    	int iconHeight = closeIcon2.getHeight();
    	int iconLeft = boxRight - closeIcon2.getWidth();
    	
    	iconMatrix.reset();
        iconMatrix.postTranslate(iconLeft, boxTop);
        canvas.drawBitmap(closeIcon2, iconMatrix, paint);
        
        closeButtonRect.top = boxTop;
        closeButtonRect.left = iconLeft;
        // The hit area is twice the icon size and extends right and down from the icon, beyond
        // boxRight. A 36 px icon drawn at boxRight - 36 gives a 72 px touch area ending 36 px past
        // boxRight.
        closeButtonRect.right = closeButtonRect.left + iconWidth * 2;
        closeButtonRect.bottom = closeButtonRect.top + iconHeight * 2;
        
        return closeButtonRect.right;
	}
		
	private CornerType getTouchedCorner(Rect rect, int handleRadius, int touchX, int touchY) {	
		
		Rect cornerRect = new Rect();
		// Each corner zone is a square of 2 * handleRadius lying just outside the rectangle's
		// corner, for example 12 px when the radius is 6. The zones are tested UL, UR, BL, BR, and
		// the first match wins.
		int doubleHR = 2 * handleRadius;
        cornerRect.left = rect.left - doubleHR;
        cornerRect.top = rect.top - doubleHR;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
        
        float fx = touchX;
        float fy = touchY;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.UL;
        
        cornerRect.left = rect.right;
        cornerRect.top = rect.top - doubleHR;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.UR;
        
        cornerRect.left = rect.left - doubleHR;
        cornerRect.top = rect.bottom;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.BL;
        
        cornerRect.left = rect.right;
        cornerRect.top = rect.bottom;
        cornerRect.right = cornerRect.left + doubleHR;
        cornerRect.bottom = cornerRect.top + doubleHR;
                               
        if (isInsideRect(cornerRect, fx, fy, false)) return CornerType.BR;
        
        return CornerType.None;
	}
	
	private void drawTextBox(Canvas canvas)
	{
		int save = canvas.save();
		
		TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

		textPaint.setStrokeWidth(strokeWidth);					
		textPaint.setColor(lineColor);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextSize(scaleBy15((float) MainActivity.textSize));        
        		        
        // The cast happens before halving. A 1000 px bitmap at fitScale 0.9 on a 1080 px view
        // gives (1080 - 900) / 2 = 90.
        int textureLeft = (int)(viewWidth - sourceBitmap.getWidth() * fitScale) / 2;
        int textureTop = (int)(viewHeight - sourceBitmap.getHeight() * fitScale) / 2;
                 
        Rect textBounds = new Rect();
        
        // A box with both left and top at or below 0 counts as unplaced and is put one third of
        // the way into the image area. For example, textureLeft 90 on a 1080 px wide view gives
        // left 90 + 900 / 3 = 390.
        if (clipRectB.left <= 0 && clipRectB.top <= 0)
        {
        	clipRectB.left = textureLeft + (viewWidth - textureLeft * 2) / 3;
            clipRectB.top = textureTop + (viewHeight - textureTop * 2) / 3;
        }
        
        int textWidth = clipRectB.width();
        
        // Without a stored width, or after a clip request, the width is taken from the measured
        // text plus 10 px of padding.
        if (textWidth <= 0 || isClipped) {
        	textPaint.getTextBounds( displayName, 0, displayName.length(), textBounds);
        	textWidth = textBounds.width() + 10;
        }
                
        // This is a one-shot request that is cleared below. If the box would pass viewWidth -
        // textureLeft - 10, the width is cut to what remains up to the right image edge.
        if (isClipped)
        {              
        	int spare = viewWidth - textureLeft - 10;
        	int left = clipRectB.left + textWidth + 10;
        	       		
			int width = left <= spare ? textWidth : viewWidth - clipRectB.left - textureLeft; 
	    	textWidth = width;
        	
        	isClipped = false;
        }
               
        StaticLayout staticLayout = new StaticLayout(displayName,
    			textPaint, textWidth,
    			Layout.Alignment.ALIGN_NORMAL,
    			1.0f, 0.0f, false); 
                
        // The box is resized to the laid-out text, so later touch tests on clipRectB match what is
        // drawn.
        clipRectB.right = clipRectB.left + staticLayout.getWidth();
        clipRectB.bottom = clipRectB.top + staticLayout.getHeight();
        
    	// Handles and border lines sit 0.75 * handleSize outside the text box, which is 4.5 px
    	// with the default size of 6.
    	float handleSizeX = 0.75f * handleSize;
    	
    	textPaint.setStyle(Paint.Style.STROKE);
    	textPaint.setColor(lineColor);
    	    	
   	    canvas.drawLine(clipRectB.left, clipRectB.top - handleSizeX, clipRectB.right, clipRectB.top - handleSizeX, textPaint);
        canvas.drawLine(clipRectB.left, clipRectB.bottom + handleSizeX, clipRectB.right, clipRectB.bottom + handleSizeX, textPaint);
        canvas.drawLine(clipRectB.left -  handleSizeX, clipRectB.top, clipRectB.left -  handleSizeX, clipRectB.bottom, textPaint);
        canvas.drawLine(clipRectB.right + handleSizeX, clipRectB.top, clipRectB.right + handleSizeX, clipRectB.bottom, textPaint);
	    
        canvas.drawCircle(clipRectB.left -  handleSizeX, clipRectB.top - handleSizeX, handleSizeX, textPaint);
        canvas.drawCircle(clipRectB.right + handleSizeX, clipRectB.top - handleSizeX, handleSizeX, textPaint);
        canvas.drawCircle(clipRectB.left -  handleSizeX, clipRectB.bottom + handleSizeX, handleSizeX, textPaint);
        canvas.drawCircle(clipRectB.right + handleSizeX, clipRectB.bottom + handleSizeX, handleSizeX, textPaint);
        
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(MainActivity.textColor);
                
        canvas.translate(clipRectB.left, clipRectB.top);
        
        textPaint.setTextAlign(Paint.Align.LEFT);
        
        staticLayout.draw(canvas);     
        // This also undoes the translate, so text placement does not leak into later drawing.
        canvas.restoreToCount(save);
	}

	private void drawDiskSpaceWarning(Canvas canvas) {
		
	    int save = canvas.save();
		TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		
		textPaint.setStrokeWidth(1);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// This needs at least three items, because item 1 gives the text size and item 2 gives the
		// heading.
		textPaint.setTextSize(labelItems.get(1).getScaleX());
		
		// The message has three lines: heading, required space and free space. Megabyte values are
		// truncated to whole numbers.
		String message = String.format("%s%s%s %d %s%s%s %d %s",  								
								labelItems.get(2).getLabel(),
								System.getProperty("line.separator"),
								MainActivity.localize("disk_space_required"),
								(int)AppLog.requiredSpaceMb,
								MainActivity.localize("disk_space_mb"),
								System.getProperty("line.separator"),
								MainActivity.localize("disk_space_free"),
								(int)AppLog.freeSpaceMb,
								MainActivity.localize("disk_space_mb")
		);
		
		StaticLayout staticLayout = new StaticLayout(message, textPaint, viewWidth,
		        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false); 
		
		int height = staticLayout.getHeight();
		
    	paint.setColor(Color.argb(128, 255, 0, 0));
		paint.setStyle(Paint.Style.FILL_AND_STROKE); 
    	// The band is centred vertically, as tall as the laid-out text and as wide as the view,
    	// and drawn at half alpha.
    	canvas.drawRect (0, (viewHeight - height)/2, viewWidth, (viewHeight + height)/2, paint);
    	    	    	    	    	
    	paint.setColor(Color.BLACK);
    	canvas.translate(0, (viewHeight - height)/2); 
    	paint.setTextAlign(Paint.Align.CENTER);
    	staticLayout.draw(canvas);    	
		
    	canvas.restoreToCount(save);
	}
    
    private static final String autoTopPKey = "AutoTopP";  
    
	private void initSizes() {
        // The bar height is 48 dp, and both the row gap and the list inset are 4 dp.
        barHeight = dpToPx(baseSize);
        bottomGap = dpToPx(4);
        anchorOffset = dpToPx(4);
    }
	
	public boolean isPreviewActive() {
        // The overlay counts as active while the help legend is shown, even when preview is off.
        return MainActivity.previewActive || helpShown;
    }
	
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    private final static String angleNeg90Label = "-90\u00B0";
    
    /**
     * These offsets are static, so every overlay instance shares and compares against the same
     * last accepted values.
     */
    private static float offsetX = 0.0f;
    private static float offsetY = 0.0f;
    private static float offsetThreshold = 0.009f;

    public void setOffset(double theta, double phi) {
        boolean shouldInvalidate = false;
        // Each axis is compared with the last accepted value, not the last reported one, so slow
        // drift below 0.009 never triggers a redraw. For example, stored 0.100 then reports of
        // 0.105 and 0.108 change nothing, and 0.110 is accepted.
        if (Math.abs(offsetX - theta) > offsetThreshold) {
            offsetX = (float) theta;
            shouldInvalidate = true;
        }
        if (Math.abs(offsetY - phi) > offsetThreshold) {
            offsetY = (float) phi;
            shouldInvalidate = true;
        }
        
        if (shouldInvalidate) {
            invalidate();
        }
    }
	
}
