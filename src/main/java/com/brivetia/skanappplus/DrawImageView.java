/*
 * Shows a page bitmap and layers two interactive modes over it, chosen by ocrMode. In OCR mode,
 * the view tag must hold a GPDFContents. The view highlights its text runs, selects the run under
 * a tap, and pans and pinch-zooms itself. In edit mode, touches draw pen strokes or drag and
 * resize a signature bitmap with corner handles, and a circular loupe follows the finger.
 * drawOverlay computes the fitted image rectangle and writes it into static PenStroke fields.
 * getBoundingRect, addEditPoint, setSignBitmap and getSignRect all read those fields, so an
 * edit-mode draw must happen before they give meaningful values. A separate colour-pick mode
 * samples the bitmap once and reports the colour through the ProgressListener.
 */
package com.brivetia.skanappplus;

import android.content.Context;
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
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.MotionEventCompat;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.TextRun;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawable must be a BitmapDrawable, because getOriginalBitmap and the loupe cast it directly;
 * the getTag() casts to GPDFContents in onDraw, drawOverlay and getSignRect are likewise made
 * directly.
 */
public class DrawImageView extends android.widget.ImageView  {

    private static final String logTag = "DrawImageView";

    private int brushColor = Color.BLACK;
    /**
     * Half-transparent fill drawn over the currently selected text run in OCR mode; otherWordColor
     * below is the fainter fill for every other run.
     */
    private int selectedColor = Color.argb(128, 255, 150, 50);
    private int otherWordColor = Color.argb(64, 255, 255, 0);
    private float strokeWidth = 4;
    /**
     * Line width of the signature frame and handle circles, fixed at 1 dp by initBrushes.
     */
    private int strokeWidthPx;

    // currently used brush to draw
    private List<Brush> brushes = new ArrayList<Brush>();
    private int      lastBrushIndex = 0;

    /**
     * Last touch position in view pixels, moved forward on every ACTION_MOVE so each move yields
     * only the step since the previous event; it also marks the loupe centre, and -1 in either
     * coordinate makes isTouchingWord report false.
     */
    private float touchDownX = 0, touchDownY = 0;
    /**
     * Total pan applied with scrollBy in OCR mode, subtracted from touch points so word
     * hit-testing works in unscrolled coordinates; resetView zeroes it together with the scroll.
     */
    private float panX = 0, panY = 0;

    private float scrollOffset = 0;
    private float scaleOffset = 0;
    /**
     * View scale applied through setScaleX/setScaleY, kept between 0.1 and 10 by ScaleListener.
     */
    private float zoomScale = 1;
    /**
     * -1 means no finger is tracked; any other value both lets ACTION_MOVE find its pointer and
     * makes drawOverlay render the loupe.
     */
    private int activePointerId = -1;
    private ScaleGestureDetector scaleDetector;

    /**
     * True for the OCR highlight, pan and zoom behaviour; false for stroke and signature editing.
     */
    private boolean ocrMode = true;
    /**
     * Set by enablePickMode and cleared by pickColorAt only after a tap that lands inside the
     * image, so taps outside keep the mode active.
     */
    private boolean colorPickMode = false;
    /**
     * Each PenStroke is one finger-down sequence; its points are in view pixels within the image
     * rectangle.
     */
    private ArrayList<PenStroke> editStrokes= new ArrayList<PenStroke>();
    private ProgressListener callback = null;
    private Bitmap cursorBitmap = null;
    private Matrix cursorMatrix = new Matrix();
    private Paint cursorPaint = null;
    private int handleColor = Color.argb(255, 242, 85, 18);
    /**
     * Zero until the first overlay draw; it then becomes 4 dp and shifts zoomRect by that amount,
     * so the shift happens once.
     */
    private int handleInset = 0;
    /**
     * Top-left corner where the loupe bitmap is drawn; setZoomSize sizes it from its current left
     * and top.
     */
    private Rect zoomRect = new Rect();
    private int rotation = 0;
    private Bitmap signBitmap = null;
    /**
     * Top-left of the signature in view pixels, kept equal to signRect's top-left after every move
     * or resize.
     */
    private PointF signOrigin = new PointF();
    /**
     * Distance from the signature's top-left to the finger at touch-down, used to clamp
     * whole-signature drags so the rectangle stays inside the image.
     */
    private PointF dragOffset = new PointF();
    private float signScale = 1.0f;
    /**
     * On-screen signature rectangle in view pixels; its aspect ratio follows the signature bitmap
     * because every resize goes through fitScale.
     */
    private RectF signRect = new RectF();
    /**
     * When true, the signature starts at the bottom of the image and is also painted into the
     * loupe, which then omits its crosshair.
     */
    private boolean signFromBottom = false;
    /**
     * What the current drag affects: 0 nothing, 1 the whole signature, 2 to 5 the top-left,
     * top-right, bottom-left and bottom-right corner handles.
     */
    private int dragMode = 0;


    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Leaving OCR mode resets zoom and scroll, so edit-mode touch coordinates match the unscaled,
     * unscrolled view.
     */
    public void setOCRorImageMode(final boolean mode){
        this.ocrMode = mode;
        if(!mode)resetView();
    }

    /**
     * Largest scale at which a srcW by srcH box fits in targetW by targetH while keeping its
     * aspect ratio; e.g. target 360x480 with source 600x200 gives min(0.6, 2.4) = 0.6.
     */
    private float fitScale(float targetW, float targetH, float srcW, float srcH) {
        float scale1 = targetW / srcW;
        float scale2 = targetH / srcH;
        return Math.min(scale1, scale2);
    }

    /**
     * Image rectangle on screen in view pixels, as last computed by drawOverlay; all four sides
     * are zero until the first edit-mode draw.
     */
    private RectF getBoundingRect(){
        RectF b = new RectF();
        b.left = PenStroke.imageLeft;
        b.right = PenStroke.imageRight;
        b.top = PenStroke.imageTop;
        b.bottom = PenStroke.imageBottom;

        return b;
    }

    /**
     * Placement depends on the image rectangle from the last edit-mode draw. The previous
     * signature is recycled first, so passing the same Bitmap instance already held would recycle
     * it. A null bitmap throws inside the try, is swallowed, and leaves no signature and no
     * callback.
     */
    public void setSignBitmap(Bitmap b, boolean signFromBottom){
        try {
            deleteSign();
            signBitmap = b;
            this.signFromBottom = signFromBottom;
            RectF r = getBoundingRect();
            // The signature initially fits a third of the image in each direction; e.g. a
            // 1080x1440 image gives a 360x480 box, and a 600x200 signature scales by 0.6 to
            // 360x120.
            float w = r.width() / 3f;
            float h = r.height() / 3f;

            int sw = signBitmap.getWidth();
            int sh = signBitmap.getHeight();

            //---scale down initial image---------------------------
            signScale = fitScale(w, h, sw, sh);
            //------------------------------------------------------

            if(signFromBottom){
                // Bottom placement puts the left edge at the horizontal centre and the bottom edge
                // on the image bottom; e.g. image 0..1080 by 240..1680 with a 120-pixel-high
                // signature gives origin (540, 1560).
                signOrigin.x = (r.left + r.right) / 2 ;
                signOrigin.y = r.bottom - sh * signScale;
            }else{
                // Centred placement; with the same numbers the origin is ((0 + 1080 - 360) / 2,
                // (240 + 1680 - 120) / 2) = (360, 900).
                signOrigin.x = (r.left + r.right - sw * signScale) / 2f;
                signOrigin.y = (r.top + r.bottom - sh * signScale) / 2f;
            }

            signRect.left = signOrigin.x;
            signRect.top = signOrigin.y;
            signRect.right = signRect.left + sw * signScale;
            signRect.bottom = signRect.top + sh * signScale;
            invalidate();
            // onFinished(true) tells the listener there is now something to undo or save.
            if(callback != null)callback.onFinished(true);
        }catch (Exception ex){

        }
    }

    public Bitmap getSignBitmap(){
        return signBitmap;
    }

    /**
     * Converts signRect from view pixels into GPDFContents crop coordinates by removing the
     * centring offset and dividing by the fit scale. It returns an empty Rect when there is no
     * signature.
     */
    public Rect getSignRect(){
        Rect r = new Rect();
        if(signBitmap == null) return r;
        // imageLeft plus imageRight equals the view width, because drawOverlay sets imageRight to
        // the width minus imageLeft; the same holds for the height.
        int w = (int)(PenStroke.imageRight + PenStroke.imageLeft);
        int h = (int)(PenStroke.imageTop + PenStroke.imageBottom);

        GPDFContents pc = (GPDFContents)getTag();
        int cx = pc.getCropX();
        int cy = pc.getCropY();

        // PenStroke.scale is 1/s, so this recovers the screen-per-bitmap scale s.
        float scale = 1.0f / PenStroke.scale;
        // Offset of the crop area when centred at scale s; e.g. view width 1080, cropX 2160, s 0.5
        // gives x = 0, so a signature left edge of 360 maps to 720.
        int x = (int)((w - cx * scale)/2f);
        int y = (int)((h - cy * scale)/2f);

        r.left = (int)((signRect.left - x) / scale);
        r.top = (int)((signRect.top - y) / scale);
        r.right = (int)((signRect.right - x) / scale);
        r.bottom = (int)((signRect.bottom - y) / scale);

        return r;
    }

    /**
     * Undoes both pinch zoom and pan; panX/panY must be zeroed along with scrollTo, or word
     * hit-testing stays shifted.
     */
    public void resetView(){
        zoomScale = 1;
        this.setScaleX(zoomScale);
        this.setScaleY(zoomScale);
        scrollTo(0,0);
        panX = 0; panY = 0;
    }

    public boolean isOcrMode(){
        return ocrMode;
    }

    public boolean hasSignBitmap(){
        return (signBitmap != null);
    }

    public void setCallback(ProgressListener cb){
        callback = cb;
    }

    /**
     * True only when the tag is a GPDFContents reporting a flagged segment; a missing tag or a tag
     * of any other type yields false.
     */
    public boolean hasPdfContents(){
        boolean ret = false;
        try{
            if(this.getTag() == null) return false;
            GPDFContents pc = (GPDFContents)this.getTag();
            ret = pc.hasFlaggedSegment();
        }catch (Exception ex){
            ret = false;
        }
        return ret;
    }

    /**
     * True when a signature is placed or at least one stroke exists, even an empty one started by
     * a touch outside the image.
     */
    public boolean hasSignOrEdits(){
        boolean ret = false;
        try{
            if(signBitmap != null || editStrokes.size() > 0) ret = true;
        }catch (Exception ex){
            ret = false;
        }
        return ret;
    }



    public DrawImageView(Context context){
        super(context);
        // Every constructor builds the same gesture detector and brush, so the view works whether
        // created in code or inflated from XML.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initBrushes();
    }

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initBrushes();
    }

    public DrawImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs , defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initBrushes();
    }

    /**
     * Pairs a Path with a round-capped, anti-aliased stroke Paint; onDraw and drawOverlay change
     * the paint's colour, style and width freely on every frame.
     */
    private class Brush {
        Path path;
        Paint paint;

        Brush(int color, float strokeWidth) {

            path = new Path();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Pinch zoom is ignored outside OCR mode, so edit-mode coordinates stay at scale 1; the factor
     * multiplies the running zoomScale, e.g. 1.0 then a factor of 1.2 gives 1.2.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!ocrMode) return false;
            zoomScale *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 10.0f));

            // The scale is applied to the view itself rather than to the canvas, so the drawn
            // highlights scale together with the bitmap.
            DrawImageView.this.setScaleX(zoomScale);
            DrawImageView.this.setScaleY(zoomScale);
            return true;
        }
    }


    /**
     * Only one brush is ever created; onDraw and drawOverlay use the last entry in the list.
     */
    private void initBrushes(){
        brushes.add(new Brush(brushColor, strokeWidth));

        strokeWidthPx = dpToPx(1);

    }

    /**
     * Must be called with zoomRect's left and top already in place; before the first overlay draw
     * those are 0 and later get shifted by handleInset.
     */
    public void setZoomSize(final int size){
            zoomRect.right = zoomRect.left + size;
            zoomRect.bottom = zoomRect.top + size;
    }


    /**
     * Reports whether two coordinates differ by more than 20 pixels in either direction.
     */
    private boolean isFarApart(float a, float b)
    {
        float s = a - b;
        if (Math.abs(s) > 20) return true;
        return false;
    }

    /**
     * Hit-tests the last touch-down point against the text runs and selects the run it lands on as
     * a side effect.
     */
    public boolean isTouchingWord()
    {
        if (!ocrMode) return false;
        if ((touchDownX == -1f) || (touchDownY == -1f)) return false;
        // The pan is removed so the point matches the unscrolled layout that selectWordAt
        // transforms the run bounds into.
        if (selectWordAt(touchDownX - panX, touchDownY - panY))
            return true;
        return false;
    }

    /**
     * Returns whatever GPDFContents reports as selected; a missing tag or any exception yields
     * null.
     */
    public TextRun getSelectedWord(){
        TextRun ret = null;
        try {
            if (this.getTag() == null) return ret;
            GPDFContents pc = (GPDFContents) this.getTag();
            ret = pc.getSelected();
        } catch (Exception ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * Scales each run's bounds to the fitted, centred bitmap position and selects the first run
     * whose rectangle contains the point. Any failure, such as a non-bitmap drawable, returns
     * false.
     */
    private boolean selectWordAt(float touchX, float touchY)
    {
        boolean ret = false;
        try {
            if (this.getTag() == null) return ret;
            GPDFContents pc = (GPDFContents) this.getTag();
            List<TextRun> runs = pc.getSegments();
            int dvw = getWidth();
            int dvh = getHeight();
            int bmw = getOriginalBitmap().getWidth();
            int bmh = getOriginalBitmap().getHeight();
            float sy, sx, s;
            sx = dvw; sy = dvh;
            float bw, bh;
            bw = bmw; bh = bmh;
            // Fit scale of the bitmap in the view; e.g. view 1080x1920 and bitmap 2160x2880 give
            // min(0.5, 0.667) = 0.5.
            s = Math.min(sx/bw, sy/bh);
            // Centring margins divided by s; with the example hs = ((1080 - 1080) / 2) / 0.5 = 0
            // and vs = ((1920 - 1440) / 2) / 0.5 = 480.
            float hs = ((sx - bw * s)/2f)/s;
            float vs = ((sy - bh * s)/2f)/s;
            for (TextRun run : runs){
                RectF b = TextRun.transformRect(run.getBounds(), s, s, hs, vs );
                if(b.contains(touchX, touchY)) {
                    // Selection is stored as the run's getMode value, and onDraw compares getMode
                    // against getSelectedIndex to find the highlighted run.
                    pc.selectIndex(run.getMode());
                    ret = true;
                    break;
                }
            }
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }


    /**
     * Draws the bitmap through ImageView, then either the run highlights in OCR mode or the edit
     * overlay. Any exception ends that frame's overlay silently.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The loop body runs once, because initBrushes adds a single brush.
        for(Brush brush : brushes){
            brush.paint.setColor(Color.WHITE);
            // Without a GPDFContents tag only the plain bitmap is shown, in both modes.
            if(this.getTag() == null) continue;
            try {
                brush.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                int dvw = canvas.getWidth();
                int dvh = canvas.getHeight();
                brush.paint.setColor(Color.RED);
                brush.paint.setStrokeWidth(1);
                GPDFContents pc = (GPDFContents) this.getTag();
                int bmw = getOriginalBitmap().getWidth();
                int bmh = getOriginalBitmap().getHeight();
                float sy, sx, s;
                sx = dvw; sy = dvh;
                float bw, bh;
                bw = bmw; bh = bmh;
                // Same fit and centring computation as selectWordAt, so drawn highlights and tap
                // hit areas line up.
                s = Math.min(sx/bw, sy/bh);
                float hs = ((sx - bw * s)/2f)/s;
                float vs = ((sy - bh * s)/2f)/s;

                if (ocrMode) {
                    List<TextRun> runs = pc.getSegments();
                    for (TextRun run : runs) {
                        // Selected and unselected runs share one transform and differ only in fill
                        // colour.
                        if (run.getMode() == pc.getSelectedIndex()) {
                            brush.paint.setColor(selectedColor);
                            canvas.drawRect(TextRun.transformRect(run.getBounds(), s, s, hs, vs), brush.paint);
                        } else {
                            brush.paint.setColor(otherWordColor);
                            canvas.drawRect(TextRun.transformRect(run.getBounds(), s, s, hs, vs), brush.paint);
                        }
                    }
                }else{
                    // Edit mode draws strokes, signature and loupe instead of word highlights.
                    drawOverlay(canvas);
                }

            }catch (Exception ex){

            }
        }
    }

    /**
     * Drops both the signature and all strokes and reports onFinished(false); it does not
     * invalidate, so the screen updates on the next redraw.
     */
    public void clearSignBitmap(){
        try {
            if((signBitmap != null && !signBitmap.isRecycled())) {
                signBitmap.recycle();
                signBitmap = null;
            }
            editStrokes.clear();
            if(callback != null)callback.onFinished(false);
        }catch (Exception ex){

        }
    }

    /**
     * Converts using the horizontal physical dpi over 160; e.g. an xdpi of 320 makes dpToPx(4)
     * return 8.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = super.getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Recycles the signature bitmap, so callers must not use the old instance afterwards; strokes
     * are left untouched.
     */
    public void deleteSign() {
        try {

            if((signBitmap != null && !signBitmap.isRecycled())) signBitmap.recycle();
            signBitmap = null;
            invalidate();
        }catch (Exception ex){
            Log.e(logTag, String.format("deleteImageSign %s", ex.getMessage()));
        }
    }

    /**
     * A placed signature is removed before any stroke, so strokes are undone only once no
     * signature remains.
     */
    public void undo() {
        try {
            if(signBitmap != null ){
                deleteSign();
            }else{
                if(editStrokes.size() > 0) editStrokes.remove(editStrokes.size() - 1);
            }

            // onFinished(false) fires only when nothing is left, letting the listener disable undo
            // and save.
            if(signBitmap == null && editStrokes.size() == 0) {
                if(callback != null)callback.onFinished(false);
            }
            this.invalidate();
        }catch (Exception ex){}
    }

    /**
     * The next touch-down samples a colour instead of drawing or panning.
     */
    public void enablePickMode(){
        colorPickMode = true;
    }

    /**
     * Computes the fitted image rectangle and publishes it in the static PenStroke fields, then
     * draws strokes, the framed signature and, while a finger is down, the loupe. It must run
     * before any code that reads those fields.
     */
    private void drawOverlay(Canvas canvas){

        // The save and restore bracket only the stroke drawing; the signature and loupe are drawn
        // after the restore.
        int sCount = canvas.save();
        int dvw = canvas.getWidth();
        int dvh = canvas.getHeight();
        GPDFContents pc = (GPDFContents) this.getTag();
        int bmw = getOriginalBitmap().getWidth();
        int bmh = getOriginalBitmap().getHeight();
        float sy, sx, s;
        sx = dvw; sy = dvh;
        float bw, bh;
        bw = bmw; bh = bmh;
        s = Math.min(sx/bw, sy/bh);

        // Stroke widths are initialised once, while thinStrokeWidth is still 0: 3, 10 and 16 dp.
        if(PreviewOverlay.thinStrokeWidth == 0) {
            PreviewOverlay.thinStrokeWidth = dpToPx(3);
            PreviewOverlay.midStrokeWidth = dpToPx(10);
            PreviewOverlay.thickStrokeWidth = dpToPx(16);
        }
        // The inset is applied once, moving the loupe 4 dp in from zoomRect's original position.
        if(handleInset == 0){
            handleInset = dpToPx(4);
            zoomRect.left += handleInset;
            zoomRect.right += handleInset;
            zoomRect.top += handleInset;
            zoomRect.bottom += handleInset;
        }

        // The static width and scale fields are shared with PenStroke, so every stroke uses this
        // view's last-measured values.
        PenStroke.thinWidth = PreviewOverlay.thinStrokeWidth;
        PenStroke.midWidth = PreviewOverlay.midStrokeWidth;
        PenStroke.thickWidth = PreviewOverlay.thickStrokeWidth;

        // PenStroke.scale stores view-to-bitmap scale; e.g. s = 0.5 gives 2.
        PenStroke.scale = 1f / s;
        // center edit pad in the view
        float bmws = bmw * s;
        // Centring; with a 1080x1920 view and a 2160x2880 bitmap at s = 0.5 the image spans x
        // 0..1080 and y 240..1680.
        PenStroke.imageLeft = (dvw - bmws ) / 2f;
        PenStroke.imageRight = dvw - PenStroke.imageLeft;
        float bmhs = bmh * s;
        PenStroke.imageTop = (dvh - bmhs ) / 2f;
        PenStroke.imageBottom = dvh - PenStroke.imageTop;
        // Shares the single brush's paint; chkColor is restored on it at the end of the overlay.
        Paint paint = brushes.get(brushes.size() - 1).paint;
        int chkColor = Color.WHITE;
        paint.setColor(chkColor);
        for (PenStroke ps : editStrokes) {
            // Strokes with a single point are skipped, since a path needs two points to draw
            // anything.
            if(ps.points.size() > 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ps.color);
                // On screen the width is scaled by s so strokes look as thick as they will on the
                // full-resolution bitmap.
                switch (ps.widthType) {
                    case THIN:
                        paint.setStrokeWidth(PreviewOverlay.thinStrokeWidth * s);
                        break;
                    case MID:
                        paint.setStrokeWidth(PreviewOverlay.midStrokeWidth * s);
                        break;
                    case THICK:
                        paint.setStrokeWidth(PreviewOverlay.thickStrokeWidth * s);
                        break;
                }
                Path path = new Path();
                // Each middle point adds a quadTo to the next point with the previous point as
                // control, and the final segment is a lineTo.
                PointF cp = ps.points.get(0);
                path.moveTo(cp.x, cp.y);
                int len = ps.points.size();
                for (int i = 1; i < len; i++) {
                    PointF cp1 = ps.points.get(i);
                    if (i + 1 == len) {
                        path.lineTo(cp1.x, cp1.y);
                    } else {
                        path.quadTo(cp.x, cp.y, cp1.x, cp1.y);
                    }
                    cp = cp1;
                }
                canvas.drawPath(path, paint);
            }
        }

        // restore to canvas
        canvas.restoreToCount(sCount);
        // The signature is stretched into signRect, then framed by four handle circles of radius
        // handleSize joined by lines that stop at the circles.
        if((signBitmap != null )){
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(signBitmap, null, signRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidthPx);
            paint.setColor(handleColor);
            // handleSize is also the radius for grabbing a corner, via isWithinRadius.
            float px = PreviewOverlay.handleSize;
            canvas.drawCircle(signRect.left, signRect.top, px, paint);
            canvas.drawCircle(signRect.right, signRect.top, px, paint);
            canvas.drawCircle(signRect.left, signRect.bottom, px, paint);
            canvas.drawCircle(signRect.right, signRect.bottom, px, paint);
            canvas.drawLine(signRect.left + px, signRect.top, signRect.right - px, signRect.top, paint);
            canvas.drawLine(signRect.left + px, signRect.bottom, signRect.right - px, signRect.bottom, paint);
            canvas.drawLine(signRect.left, signRect.top + px, signRect.left, signRect.bottom - px, paint);
            canvas.drawLine(signRect.right, signRect.top + px, signRect.right, signRect.bottom - px, paint);
        }
        // Loupe: composites page, bottom signature and strokes at bitmap resolution, then shows a
        // circle of it centred on the finger.
        if(activePointerId != -1) {
            cursorMatrix.reset();

            int bmpX = (int) PenStroke.imageLeft;
            int bmpY = (int) PenStroke.imageTop;
            int bmpW = (int) bmws / 2;
            int bmpH = (int) bmhs / 2;

            // Maps bitmap pixels to view pixels: scale by s, move to the image's top-left, then
            // rotate about the image centre.
            cursorMatrix.setScale(s, s);
            cursorMatrix.postTranslate(bmpX, bmpY);

            // rotation turns the loupe content about the image centre; it stays 0 unless assigned
            // elsewhere.
            cursorMatrix.postRotate(rotation, bmpX + bmpW, bmpY + bmpH);

            // The loupe is a circle of radius three handle sizes; its bitmap is created once at
            // that size and reused.
            float half = PreviewOverlay.handleSize * 3;
            float cx = touchDownX;
            float cy = touchDownY;
            if (cursorBitmap == null) {
                cursorBitmap = Bitmap.createBitmap((int) half * 2, (int) half * 2, Bitmap.Config.ARGB_8888);
            }
            if (cursorPaint == null) {
                cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            Canvas tempCanvas = new Canvas(cursorBitmap);
            tempCanvas.drawARGB(0, 0, 0, 0);
            tempCanvas.drawCircle(half, half, half, cursorPaint);

            Matrix  trmtx = new Matrix();
            trmtx.reset();
            // The mask is a new full-size copy of the page every frame, recycled after use, so its
            // cost grows with the bitmap size.
            Bitmap t = ((BitmapDrawable)this.getDrawable()).getBitmap();
            Bitmap mask = Bitmap.createBitmap( t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);
            Paint mkpnt = new Paint(Paint.ANTI_ALIAS_FLAG);
            mkpnt.setStyle(Paint.Style.FILL_AND_STROKE);
            mkpnt.setColor(Color.WHITE);
            maskCanvas.drawBitmap(
                    t,
                    trmtx,
                    mkpnt);

            // Only a bottom-placed signature is painted into the loupe, mapped from view pixels
            // back to bitmap pixels by removing the image offset and dividing by s.
            if((signBitmap != null) && signFromBottom){
                Rect dr = new Rect();
                dr.left = (int)((signRect.left - bmpX)/s);
                dr.top = (int)((signRect.top - bmpY)/s);
                dr.right = (int)((signRect.right - bmpX)/s);
                dr.bottom = (int)((signRect.bottom - bmpY)/s);

                maskCanvas.drawBitmap(signBitmap, null, dr, mkpnt);
            }

            // Strokes are redrawn in bitmap pixels with unscaled widths, matching the screen
            // strokes that were scaled by s.
            for (PenStroke ps : editStrokes) {
                if(ps.points.size() > 1) {
                    mkpnt.setStyle(Paint.Style.STROKE);
                    mkpnt.setColor(ps.color);
                    switch (ps.widthType) {
                        case THIN:
                            mkpnt.setStrokeWidth(PreviewOverlay.thinStrokeWidth);
                            break;
                        case MID:
                            mkpnt.setStrokeWidth(PreviewOverlay.midStrokeWidth);
                            break;
                        case THICK:
                            mkpnt.setStrokeWidth(PreviewOverlay.thickStrokeWidth);
                            break;
                    }
                    Path path = new Path();
                    PointF cp = ps.points.get(0);
                    // (view - image offset) / s turns a screen point back into a bitmap pixel;
                    // e.g. y 740 with top 240 and s 0.5 gives 1000.
                    path.moveTo((cp.x - bmpX)/s, (cp.y - bmpY) / s);
                    int len = ps.points.size();
                    for (int i = 1; i < len; i++) {
                        PointF cp1 = ps.points.get(i);
                        if (i + 1 == len) {
                            path.lineTo((cp1.x - bmpX)/s, (cp1.y - bmpY) / s);
                        } else {
                            path.quadTo((cp.x - bmpX)/s, (cp.y - bmpY) / s, (cp1.x - bmpX)/s, (cp1.y - bmpY) / s);
                        }
                        cp = cp1;
                    }
                    maskCanvas.drawPath(path, mkpnt);
                }
            }

            // SRC_IN keeps the mask only where the circle was drawn, so the loupe is round.
            cursorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Shifts the page so the touch point lands on the loupe centre (half, half).
            cursorMatrix.postTranslate(half - cx, half - cy);

            tempCanvas.drawBitmap(mask, cursorMatrix, cursorPaint);
            // we only recycle mask bitmap.
            mask.recycle();
            paint.setColor(Color.WHITE);
            // The loupe is drawn at zoomRect's corner, not under the finger, so the finger does
            // not hide it.
            canvas.drawBitmap(cursorBitmap, zoomRect.left, zoomRect.top, paint);
            paint.setColor(handleColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(PreviewOverlay.thinStrokeWidth);
            canvas.drawCircle(zoomRect.left + half, zoomRect.top + half, half, paint);
            // The crosshair marks the exact touch point; it is left out when a bottom signature is
            // placed.
            if((signBitmap == null) || (!signFromBottom)) {
                int red = Color.red(handleColor);
                int green = Color.green(handleColor);
                int blue = Color.blue(handleColor);
                paint.setColor(Color.argb(128, red, green, blue));
                canvas.drawLine(zoomRect.left + half - PreviewOverlay.handleSize, zoomRect.top + half,
                        zoomRect.left + half + PreviewOverlay.handleSize, zoomRect.top + half,
                        paint);
                canvas.drawLine(zoomRect.left + half, zoomRect.top + half - PreviewOverlay.handleSize,
                        zoomRect.left + half, zoomRect.top + half + PreviewOverlay.handleSize,
                        paint);
            }
        }
        // Restores the shared paint colour so the next frame starts from the same state.
        paint.setColor(chkColor);
    }

    /**
     * Returns the live list, so changes by the caller show on the next redraw.
     */
    public ArrayList<PenStroke> getEditPoints(){
        return editStrokes;
    }

    /**
     * Throws ClassCastException if the drawable is not a BitmapDrawable and a NullPointerException
     * if there is none; most callers run inside try blocks.
     */
    public Bitmap getOriginalBitmap(){
        return ((BitmapDrawable)this.getDrawable()).getBitmap() ;
    }

    /**
     * Appends a point to the newest stroke only when it lies within the image rectangle from the
     * last overlay draw. It returns false for points outside, and it throws if no stroke exists
     * yet.
     */
    private boolean addEditPoint(float x, float y){
        int len = editStrokes.size();
        int end = len - 1;
        if(x < PenStroke.imageLeft || x > PenStroke.imageRight || y < PenStroke.imageTop || y > PenStroke.imageBottom){
            return false;
        }
        // The caller must have added a stroke first, as ACTION_DOWN does.
        PenStroke s = editStrokes.get(end);
        PointF pt = new PointF(x, y );
        s.points.add(pt);
        return true;
    }

    /**
     * Maps a tap to a bitmap pixel and reports the average of its 3x3 neighbourhood through
     * onProgress. A tap outside the image calls onStarted and leaves pick mode on.
     */
    private void pickColorAt(float x, float y ){

        if(callback == null) return;
        int dvw = getWidth();
        int dvh = getHeight();
        Bitmap btm = getOriginalBitmap();
        int bmw = btm.getWidth();
        int bmh = btm.getHeight();
        float sx = dvw;
        float sy = dvh;
        float bw = bmw;
        float bh = bmh;
        float s = Math.min(sx / bw, sy / bh);
        // Margins here are whole view pixels, unlike selectWordAt, which divides them by s; e.g.
        // view 1080x1920 and bitmap 2160x2880 give hs 0 and vs 240.
        int hs = (int) (sx - bw * s) / 2;
        int vs = (int) (sy - bh * s) / 2;
        int w = (int) ((bw * s));
        int h = (int) ((bh * s));
        if (x < hs || x > (hs + w) || y < vs || y > (vs + h)) {
            callback.onStarted();
            return;
        }
        // Only a tap inside the image ends pick mode.
        colorPickMode = false;
        int ix = (int)((x - hs) / s);
        int iy = (int)((y - vs) / s);

        int pc = 0;
        int r = 0, b = 0, g=0;
        // Neighbours outside the bitmap make getPixel throw; they are skipped and not counted, so
        // a corner pixel averages 4 samples instead of 9.
        for(int j = -1; j < 2; j++){
            for(int k = -1; k < 2; k++){
                try {
                    int pl = btm.getPixel(ix+k, iy+j);
                    r += Color.red(pl);
                    g += Color.green(pl);
                    b += Color.blue(pl);
                    pc++;
                }catch (Exception ex){}

            }
        }
        // Each channel is the summed value divided by the sample count, and alpha is forced to
        // 255.
        float n = pc;
        callback.onProgress(Color.argb(255, (int) (r / n), (int) (g / n), (int) (b / n)));
    }

    /**
     * True when the point lies within twice handleSize of the centre; squared distances avoid a
     * square root, e.g. handleSize 20 compares against 1600.
     */
    private boolean isWithinRadius(float cx, float cy, float x, float y){
        float d = PreviewOverlay.handleSize;
        d = d*d*4;
        float dx = cx - x;
        float dy = cy - y;
        if(dx*dx + dy*dy > d){
            return false;
        }
        return true;
    }

    /**
     * The superclass and scale detector see every event first. The ACTION_DOWN branch decides
     * between colour pick, signature drag or resize, and starting a stroke. ACTION_MOVE pans or
     * zooms in OCR mode and clamps edits to the image rectangle in edit mode. Pointer up and
     * cancel events hand tracking to another finger or clear it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        // The detector must see every event, or pinch gestures would miss their start and end.
        scaleDetector.onTouchEvent(event);
        int action = MotionEventCompat.getActionMasked(event);

        float x = 0, y = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                int ptrId = MotionEventCompat.getActionIndex(event);
                x = MotionEventCompat.getX(event, ptrId);
                y = MotionEventCompat.getY(event, ptrId);

                // Colour picking consumes the touch without updating the touch position or tracked
                // pointer.
                if (colorPickMode){
                    pickColorAt(x, y);
                    return true;
                }
                touchDownX = x; touchDownY = y;
                // Remember which pointer was pressed first, so that we can pan
                // correctly, even if other fingers are also used.
                activePointerId = MotionEventCompat.getPointerId(event, 0);

                // start a new path
                if ( !ocrMode) {
                    // With a signature placed, touches only move or resize it; no strokes are
                    // drawn until the signature is removed.
                    if (signBitmap != null) {
                        touchDownX = x; touchDownY = y;
                        // Corners are tested before the interior, so a touch near a corner resizes
                        // instead of moving, even where the handle overlaps the signature.
                        if(isWithinRadius(signRect.left, signRect.top, x, y)){
                            dragMode = 2;                       // top left corner
                        }else if(isWithinRadius(signRect.right, signRect.top, x, y)){
                            dragMode = 3;                       // top right corner
                        }else if(isWithinRadius(signRect.left, signRect.bottom, x, y)){
                            dragMode =4;                        // bottom left corner
                        }else if(isWithinRadius(signRect.right, signRect.bottom, x, y)){
                            dragMode = 5;                       // bottom right corner
                        }else if (signRect.contains(x, y)){
                            // Keeps the finger's offset inside the signature so the move clamp
                            // keeps the whole rectangle inside the image.
                            dragOffset.x = touchDownX - signOrigin.x;
                            dragOffset.y = touchDownY - signOrigin.y;
                            dragMode = 1;                       // we hit an area within the bitmap
                        }else{
                            dragOffset.x = 0;
                            dragOffset.y = 0;
                            dragMode = 0;
                        }
                    } else {
                        // A new stroke is started only if the last one has points, so a touch
                        // outside the image reuses an empty stroke instead of piling up empty
                        // ones.
                        if(editStrokes.size() == 0 || editStrokes.get(editStrokes.size() - 1).points.size() > 0) {
                            editStrokes.add(new PenStroke(MainActivity.penWidthType, MainActivity.penColor));
                            if(callback != null)callback.onFinished(true);
                        }
                        touchDownX = x; touchDownY = y;
                        // The first point is dropped when it lies outside the image.
                        addEditPoint(x, y);
                    }

                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:

                break;
            // Uses the tracked pointer's position and the step since the previous event; scaling
            // gestures suppress panning and editing.
            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position
                final int pointerIndex =
                        MotionEventCompat.findPointerIndex(event, activePointerId);
                // A negative index means the tracked pointer is gone or was never set, e.g. after
                // a colour-pick tap.
                if (pointerIndex < 0) break;
                float xx =
                        MotionEventCompat.getX(event, pointerIndex);
                float yy =
                        MotionEventCompat.getY(event, pointerIndex);

                // Only move if the ScaleGestureDetector isn't processing a
                // gesture.
                if (!scaleDetector.isInProgress()) {
                    // Calculate the distance moved
                    final float dx = xx - touchDownX;
                    // In OCR mode the view scrolls opposite to the finger so the content follows
                    // it, and panX/panY record the total.
                    final float dy = yy - touchDownY;
                    if(ocrMode){
                        panX += dx;
                        panY += dy;
                        scrollBy((int) -dx, (int) -dy);
                    }else {
                        RectF rect = getBoundingRect();
                        float signW = 0f;
                        float signH = 0f;
                        float signXO = 0f;
                        float signYO = 0f;
                        // Only a whole-signature drag clamps by the signature's size; strokes and
                        // corner drags clamp the finger to the image rectangle alone.
                        if(signBitmap != null && dragMode == 1){
                            signW = signRect.width();
                            signH = signRect.height();
                            signXO = dragOffset.x;
                            signYO = dragOffset.y;
                        }
                        // For a move drag, the bounds keep signRect inside; e.g. image left 0,
                        // right 1080, width 360 and offset 40 limit the finger x to 40..760.
                        if(xx < rect.left + signXO) {
                            xx = rect.left + signXO;
                        }else
                        if(xx > rect.right - signW + signXO){
                            xx = rect.right - signW + signXO;
                        }
                        if(yy < rect.top + signYO){
                            yy = rect.top + signYO;
                        }else
                        if(yy > rect.bottom - signH + signYO){
                            yy = rect.bottom - signH + signYO;
                        }

                        // The step is taken from the clamped position, so moving past an edge
                        // produces no further motion.
                        float dxx = xx - touchDownX;
                        float dyy = yy - touchDownY;

                        // A horizontal step is always applied; a purely vertical step applies only
                        // when the clamped point lies inside the image rectangle.
                        if(dxx != 0 || (dyy != 0 && xx <= rect.right && xx >= rect.left && yy >= rect.top && yy <= rect.bottom)){
                            if (signBitmap != null) {
                                switch (dragMode) {
                                    // Move: translate the rectangle by the step and keep
                                    // signOrigin on its corner.
                                    case 1:
                                        signRect.left += dxx;
                                        signRect.right += dxx;
                                        signRect.top += dyy;
                                        signRect.bottom += dyy;
                                        signOrigin.x = signRect.left;
                                        signOrigin.y = signRect.top;
                                        break;
                                    case 2:
                                        // Top-left resize: the larger axis step is used, grow when
                                        // dragging left or up and shrink otherwise; e.g. a 360x120
                                        // signature of a 600x200 bitmap dragged 30 left gives
                                        // fitScale(390, 150, 600, 200) = 0.65, i.e. 390x130.
                                        float sw = Math.max((float) Math.abs(dxx), (float) Math.abs(dyy));
                                        if (dxx > 0 || dyy > 0) sw *= -1f;
                                        signScale = fitScale(signRect.width() + sw, signRect.height() + sw,
                                                (float)signBitmap.getWidth(), (float)signBitmap.getHeight());
                                        float bw = signBitmap.getWidth() * signScale;
                                        float bh = signBitmap.getHeight() * signScale;
                                        // A resize is accepted only when both sides exceed two
                                        // handle sizes and fit inside the image, so the handles
                                        // cannot overlap or leave the page.
                                        if (bw > PreviewOverlay.handleSize * 2 && bw <= rect.width()
                                                && bh > PreviewOverlay.handleSize * 2 && bh <= rect.height()) {
                                            // The opposite corner stays anchored, and the
                                            // rectangle is pushed back inside if the grown edge
                                            // crosses the image boundary.
                                            signRect.left = signRect.right - bw;
                                            signRect.top = signRect.bottom - bh;
                                            if(signRect.left < rect.left){
                                                float dk = rect.left - signRect.left;
                                                signRect.left += dk;
                                                signRect.right += dk;
                                            }
                                            if(signRect.top < rect.top){
                                                float dk = rect.top - signRect.top;
                                                signRect.top += dk;
                                                signRect.bottom += dk;
                                            }
                                            signOrigin.x = signRect.left;
                                            signOrigin.y = signRect.top;
                                        }
                                        break;
                                    case 3:
                                        // Top-right resize: grows when dragging right or up,
                                        // anchored at the bottom-left corner.
                                        float sw1 = Math.max((float) Math.abs(dxx), (float) Math.abs(dyy));
                                        if (dxx < 0 || dyy > 0) sw1 *= -1f;
                                        signScale = fitScale(signRect.width() + sw1, signRect.height() + sw1,
                                                (float)signBitmap.getWidth(),(float)signBitmap.getHeight());
                                        float bw1 = signBitmap.getWidth() * signScale;
                                        float bh1 = signBitmap.getHeight() * signScale;
                                        if (bw1 > PreviewOverlay.handleSize * 2 && bw1 <= rect.width()
                                                && bh1 > PreviewOverlay.handleSize * 2 && bh1 <= rect.height()) {
                                            signRect.right = signRect.left + bw1;
                                            signRect.top = signRect.bottom - bh1;
                                            if(signRect.right > rect.right){
                                                float dk = signRect.right - rect.right;
                                                signRect.left -= dk;
                                                signRect.right -= dk;
                                            }
                                            if(signRect.top < rect.top){
                                                float dk = rect.top - signRect.top;
                                                signRect.top += dk;
                                                signRect.bottom += dk;
                                            }
                                            signOrigin.x = signRect.left;
                                            signOrigin.y = signRect.top;
                                        }
                                        break;
                                    case 4:
                                        // Bottom-left resize: grows when dragging left or down,
                                        // anchored at the top-right corner.
                                        float sw2 = Math.max((float) Math.abs(dxx), (float) Math.abs(dyy));
                                        if (dxx > 0 || dyy < 0) sw2 *= -1f;
                                        signScale = fitScale(signRect.width() + sw2, signRect.height() + sw2,
                                                (float)signBitmap.getWidth(),(float) signBitmap.getHeight());
                                        float bw2 = signBitmap.getWidth() * signScale;
                                        float bh2 = signBitmap.getHeight() * signScale;
                                        if (bw2 > PreviewOverlay.handleSize * 2 && bw2 <= rect.width()
                                                && bh2 > PreviewOverlay.handleSize * 2 && bh2 <= rect.height()) {
                                            signRect.left = signRect.right - bw2;
                                            signRect.bottom = signRect.top + bh2;
                                            if(signRect.left < rect.left){
                                                float dk = rect.left - signRect.left;
                                                signRect.left += dk;
                                                signRect.right += dk;
                                            }
                                            if(signRect.bottom > rect.bottom){
                                                float dk = signRect.bottom - rect.bottom;
                                                signRect.top -= dk;
                                                signRect.bottom -= dk;
                                            }
                                            signOrigin.x = signRect.left;
                                            signOrigin.y = signRect.top;
                                        }
                                        break;
                                    case 5:
                                        // Bottom-right resize: grows when dragging right or down,
                                        // anchored at the top-left corner.
                                        float sw3 = Math.max((float) Math.abs(dxx), (float) Math.abs(dyy));
                                        if (dxx < 0 || dyy < 0) sw3 *= -1f;
                                        signScale = fitScale(signRect.width() + sw3, signRect.height() + sw3,
                                                (float)signBitmap.getWidth(), (float)signBitmap.getHeight());
                                        float bw3 = signBitmap.getWidth() * signScale;
                                        float bh3 = signBitmap.getHeight() * signScale;
                                        if (bw3 > PreviewOverlay.handleSize * 2 && bw3 <= rect.width()
                                                && bh3 > PreviewOverlay.handleSize * 2 && bh3 <= rect.height()) {
                                            // Refitting the accepted size to the bitmap yields the
                                            // same scale, so width and height keep the bitmap's
                                            // ratio.
                                            signScale = fitScale(bw3, bh3, (float)signBitmap.getWidth(), (float)signBitmap.getHeight());
                                            bw3 = signBitmap.getWidth() * signScale;
                                            bh3 = signBitmap.getHeight() * signScale;
                                            signRect.right = signRect.left + bw3;
                                            signRect.bottom = signRect.top + bh3;
                                            if(signRect.right > rect.right){
                                                float dk = signRect.right - rect.right;
                                                signRect.left -= dk;
                                                signRect.right -= dk;
                                            }
                                            if(signRect.bottom > rect.bottom){
                                                float dk = signRect.bottom - rect.bottom;
                                                signRect.top -= dk;
                                                signRect.bottom -= dk;
                                            }
                                            signOrigin.x = signRect.left;
                                            signOrigin.y = signRect.top;
                                        }

                                        break;
                                }
                            } else {
                                addEditPoint(xx, yy);
                            }
                        }
                    }
                    invalidate();
                }

                // Remember this touch position for the next move event
                touchDownX = xx;
                // The clamped position becomes the reference, so the next step is measured from
                // where the drag actually stopped.
                touchDownY = yy;

                break;
            case MotionEvent.ACTION_UP:
                // Clearing the pointer hides the loupe on the redraw below.
                activePointerId = -1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex2 =
                        MotionEventCompat.getActionIndex(event);
                final int pointerId2 =
                        MotionEventCompat.getPointerId(event, pointerIndex2);

                // When the tracked finger lifts, tracking moves to the other pointer, and the
                // reference point jumps to it so the next move does not leap.
                if (pointerId2 == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                    // With only one other finger, index 0 or 1 is the remaining pointer.
                    touchDownX = MotionEventCompat.getX(event, newPointerIndex);
                    touchDownY = MotionEventCompat.getY(event, newPointerIndex);
                    activePointerId =
                            MotionEventCompat.getPointerId(event, newPointerIndex);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            // Other actions return the superclass result without a redraw.
            default:
                return ret;
        }
        // Every handled event except a colour pick ends with a redraw and consumes the event.
        invalidate();
        return true;
    }

    /**
     * Clears strokes without invalidating or notifying the listener, unlike clearSignBitmap.
     */
    public void clearEditPoints(){
        editStrokes.clear();
    }

    /**
     * Sets the brush color.
     */
    public void setBrushColor(int color) {
        // Only the field changes; the brush was built in initBrushes, so this does not recolour
        // it.
        brushColor = color;
    }

    /**
     * Sets the brush stroke width.
     */
    public void setWidth(float width) {
        // Only the field changes; the existing brush keeps the width it was built with.
        strokeWidth = width;
    }


}
