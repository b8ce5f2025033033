package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreviewOverlay extends View {

	public static float sizeScale = 0f;

	public float scaleBy15(float var) {
		return var * 1.5f;
	}

	private static String TAG = "PreviewOverlay";

	public static final int STATE_IDLE = 0;

	public static final int FLAG_CROSS = 2;
	public static final int FLAG_CIRCLE = 4;
	public static final String SEPARATOR = "\u00B7";

	private static Rect cropRect2 = new Rect();
	private int deltaY;
    private static RectF cropTopLeft = new RectF();
    private static RectF handleBottom = new RectF();
    private static RectF handleBottomLeft = new RectF();
    private static RectF cropBottomRight = new RectF();
    private static RectF cropRectF = new RectF();
    private static RectF dividerGrip = new RectF();
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    private static RectF contentRect2 = new RectF();
    private Bitmap iconPressedAlt;
    private Bitmap helpIcon;
    private static int cropMidOffset = 0;
    private int cropTopOffset;
    private static RectF cropLeftHandle = new RectF();
    private static RectF cropRightHandle = new RectF();

    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropDetected = false;
	public static int handleSize = 6;
    public static int mode = 0;
	private static int layoutFlags = 0;
	
	private static final String CROP_TOP_LAYOUT = "CropTopL";
	private static final String MIC_TOP_LAYOUT = "MicTopL";
	private static final String pageModeKey = "PageModeP";
	private static final String submitTopKey = "SubmitTopL";
	private static final String submitLeftPKey = "SubmitLeftP";
	private static final String cropLeftKey = "CropLeftL";
	private static final String cropRightKey = "CropRightL";
	
	private int cropMidOffset2;
	private int computerCount;
	
	private static String pageNameA = "";
    public static int captureCount = 0;
    public static int frameCounter = 0;
    
    public static volatile boolean autoDirty2 = false;
    public static volatile boolean autoCropEnabled2 = false;
    public static volatile int currentPage = 0;
	

    public static volatile int activePointer = 0;

    private PageViewCallbacks cameraCallback;   
    private AutoModeType micAutoMode, autoCaptureMode, submitAutoMode;  
    private boolean autoSubmitOn;  
    private PageModeType pageMode;
    private ScanSession cameraHelper;
  	private Rect autoRect, micRect, submitRect;
    private boolean flashActive, autoModeReady, autoModeOn, helpShown;
    private float touchX;
	private float touchY;
	  
    private volatile boolean guidesVisible;  
    private int focusSize;
    private long animationDuration, animationStartTime;
    private int activeIndex;
	private boolean useFullLayout;

    private PointF cornerOne;
    private PointF cornerFour;
    private PointF cornerTwo;
    private PointF cornerThree;

    private final int minWidth, minHeight;
    private int viewWidth, viewHeight;

	private float zoomScale;  
		 
	private int anchorX;

	public AutoModeType getAutoMicMode(){
		return micAutoMode;
	}
	
	public AutoModeType getAutoCaptureMode() {
		return autoCaptureMode;
	}
	
	public AutoModeType getAutoSubmitMode(){
		return submitAutoMode;
	}
	
	private int anchorY;

	
	public void setMicActive(boolean flash) {		
		// Without a callback, only a redraw happens.
		if(cameraCallback != null) {		
			cameraCallback.setLocked(flash);
			setDrawFrameMicIsRecording(flash);
		}

		postInvalidate();
	}
	

	/**
	 * Toggles only between Enabled and Disabled. Any other mode is left untouched.
	 */
	public void toggleAutoMic(boolean isStop){
    	if(micAutoMode == AutoModeType.Disabled) {   		
    		setAutoMicMode(AutoModeType.Enabled);
    		updateCaptureButton(true,isStop);
    		setMicActive(true);
    	} else if(micAutoMode == AutoModeType.Enabled) {   		
    		setAutoMicMode(AutoModeType.Disabled);
    		updateCaptureButton(false,isStop);
    		setMicActive(false);
    	}
   	}

    
    // Returns the crop anchor closest to the touch point, or None when outside the crop rectangle.
    private CropAnchorType hitTestAnchor( float rx, float ry) {       
    	if(rx<cropRect2.left || rx>cropRect2.right || ry<cropRect2.top || ry>cropRect2.bottom)
            return CropAnchorType.None;
    	   	
		 
        int cx = cropRect2.left + (cropRect2.width() / 2);
        int cy = cropRect2.top + (cropRect2.height() / 2);
        // handleSize / 2 is integer division, so handleSize 6 adds 3.
        float leftCropX = (float)(cropLeftHandle.left + handleSize / 2);
        float rightCropX = (float)(cropRightHandle.left + handleSize / 2);
        float leftCenX = (float)((cropRect2.left + leftCropX) / 2f);
        float rightCenX = (float)((cropRect2.right + rightCropX) / 2f);
         
        float[] dist = new float[14];
        
        dist[CropAnchorType.None.getValue()] = Float.MAX_VALUE;
        dist[CropAnchorType.UpLeft.getValue()] = Math.abs(rx-cropRect2.left)+Math.abs(ry-cropRect2.top);
        dist[CropAnchorType.UpMid.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cropRect2.top);
        dist[CropAnchorType.UpRight.getValue()] = Math.abs(rx-cropRect2.right)+Math.abs(ry-cropRect2.top);
            
        dist[CropAnchorType.LeftMid.getValue()] = Math.abs(rx-cropRect2.left)+Math.abs(ry-cy);       
       
       dist[CropAnchorType.Center.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cy);
       if(pageMode == PageModeType.Single){
    	 
       	// In Single mode the four split anchors share the Center distance. They are remapped to
       	// Center below.
       	dist[CropAnchorType.CenterLeft.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cy);   
       	
         dist[CropAnchorType.CenterRight.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cy);   
         
         dist[CropAnchorType.LeftMidCrop.getValue()]= Math.abs(rx-cx)+Math.abs(ry-cy);  
         
         dist[CropAnchorType.RightMidCrop.getValue()]= Math.abs(rx-cx)+Math.abs(ry-cy);
      }
      else{
           dist[CropAnchorType.CenterLeft.getValue()] = Math.abs(rx-leftCenX)+Math.abs(ry-cy);
           
           dist[CropAnchorType.CenterRight.getValue()] = Math.abs(rx-rightCenX)+Math.abs(ry-cy);
           
           dist[CropAnchorType.LeftMidCrop.getValue()]= Math.abs(rx-leftCropX)+Math.abs(ry-cy);
           
           dist[CropAnchorType.RightMidCrop.getValue()]= Math.abs(rx-rightCropX)+Math.abs(ry-cy);
         }
       
       
       dist[CropAnchorType.RightMid.getValue()] = Math.abs(rx-cropRect2.right)+Math.abs(ry-cy);

       dist[CropAnchorType.BottomLeft.getValue()] = Math.abs(rx-cropRect2.left)+Math.abs(ry-cropRect2.bottom);
       dist[CropAnchorType.BottomMid.getValue()] = Math.abs(rx-cx)+Math.abs(ry-cropRect2.bottom);
       dist[CropAnchorType.BottomRight.getValue()] = Math.abs(rx-cropRect2.right)+Math.abs(ry-cropRect2.bottom);     
       
       float minDist = Float.MAX_VALUE;
 
       int closestAnchorIndex = CropAnchorType.None.getValue();
       // Index 0 is skipped. Strict < keeps the lowest index when distances tie.
       for(int i=1; i<dist.length; i++){
    	  if(dist[i]< minDist){  
    		  closestAnchorIndex = i;
    		  minDist = dist[i];
    	  }
       }
      
       CropAnchorType result = CropAnchorType.fromValue(closestAnchorIndex);
       
       if(pageMode == PageModeType.Single)
       {
	       switch(result){
		       case RightMid:	       return result;
		       case RightMidCrop: return CropAnchorType.Center;
		       case CenterLeft: return CropAnchorType.Center;
		       case LeftMidCrop: return CropAnchorType.Center;
		       case CenterRight: return CropAnchorType.Center;
	
		       default: 
		       return result;
	       }
       }
       
       return result;
    }
     
    private boolean isNearPoint(  PointF p,   float x,   float y) {       
    	// Compares squared distances against a radius of 2 * handleSize. With handleSize 6, the
    	// touch must be within 12 px (r = 144).
    	double r = handleSize * handleSize * 4;
    	double d = (p.x-x)*(p.x-x)+(p.y-y)*(p.y-y);  	
        return (d<=r);
    }
    
   private boolean isNearPointXY(  float px,  float py,  float x,   float y) {       
	    double r = handleSize * handleSize * 4;
     	double d = (px-x)*(px-x)+(py-y)*(py-y);  	
         return (d<=r);
     }
   
     private boolean isInsideRect(  Rect r,   float x,   float y, boolean tol) {       
    	 // tol widens the rectangle by 40 px on every side.
    	 int ts = tol ? 40 : 0;
         return  (x>=r.left-ts && x<=r.right+ts &&  y>=r.top-ts && y<=r.bottom+ts);      
      }
     
     private static boolean isInsideRectF(  RectF r,   float x,   float y) {       
    	 // Works on a copy so the shared static rectangle keeps its size. The copy is grown by 3 *
    	 // handleSize on each side, 18 px for handleSize 6.
    	 RectF expanded = new RectF(r);
    expanded.inset(-handleSize * 3,   -handleSize * 3);
          return  expanded.contains(x,y);      
       }

     private boolean isInsideRectIf(     boolean condition, Rect r,  float x,   float y, boolean tol) {       
    	 int ts = tol ? 40 : 0;
         return  (condition && x>=r.left-ts && x<=r.right+ts &&  y>=r.top-ts && y<=r.bottom+ts);      
      }
    

    public void onMediaButton(MediaButtonType type, boolean stop ){
		switch (type) {
		 
		case ButtonC:
			 // The mic button is ignored while auto submit is on.
			 if(autoSubmitOn)
	   			 return;
			// In toggle mode the recording state decides the action. Otherwise the auto mic mode
			// is flipped.
			if(MainActivity.micToggleMode){
				if(isMicRecording()){
		    		updateCaptureButton(false,stop);
					setMicActive(false);
				} else{
		    		updateCaptureButton(true,stop);
					setMicActive(true);
				}
			} else
				toggleAutoMic(stop);
			break;
		case ButtonB:	
			 startUpload();
			break;
		case ButtonA: 
			requestCapture(false, false, false)	;
			
			break;
		default: break;
		}
	 }
    
    
    public void countCapture(boolean skip) {
    	if(!skip)
    		incrementPending();
    }
    
    public void onLayoutChanged(boolean enabled) {
		useFullLayout = enabled;
	}

    public void stopPreview() {
	try{
		if(cameraHelper != null)
		cameraHelper.disableFlash();
	 
	} catch(Exception ex) { 
		  
	}
		}
    
    private void setContinuousOrAutoFocus( boolean auto) {
    	
        if (cameraCallback != null) {
        	cameraCallback.setScrolling(auto);
        }
    	
    }
    
    private void incrementPending()  {       
        anchorX++;
        // A Double capture counts as two pages.
        if(pageMode == PageModeType.Double)
			anchorX++;
		try {
			postInvalidate();
		} catch (Exception ex){}
    }

public void decrementPending()  {     
   

    try {
    	// Folds queued captures held in mode into the count before decrementing. The result is
    	// clamped at zero.
    	if(mode > 0){
        	anchorX = anchorX + mode ;
        	mode = 0;
        } 
    	
    	if(--anchorX < 0)
        	anchorX = 0;
    	
        postInvalidate();
    } catch (Exception ex){ }
}




/**
 * Throttled. A second request within animationDuration ms of the last accepted one returns false.
 * The timestamp advances only when a callback is set.
 */
public synchronized boolean requestCapture( boolean publish, boolean flog, boolean fromTimer) {  
    if (cameraCallback != null) {

        if((System.currentTimeMillis()-animationStartTime)<animationDuration){
        	return false ; 
        }       
       
        animationStartTime = System.currentTimeMillis();
        // Passes the shared static rectangles and cornerPoints themselves, not copies.
        cameraCallback.updatePageLayout( cropRect2, pageMode, cropRectF, dividerGrip, getWidth(), getHeight(), isAutoPageMode(), autoCropDetected, cornerPoints, publish, flog, fromTimer);
        return true;
    }
 
    return false;
}
  
/**
 * Tests whether segment (x0,y0)-(x1,y1) crosses segment (x2,y2)-(x3,y3) and, if so, writes the
 * rounded crossing point into intersection[0] and intersection[1]. Example: (0,0)-(10,10) and
 * (0,10)-(10,0) give denom -200 and the point (5,5).
 */
public static boolean computeIntersection( int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int[] intersection) {
	     
	    long ZERO = 0;
	    long x = ZERO;
	    long y = ZERO;

	    long a1 = y1 - y0;        // A1x + B1y + C1 = 0 line 1
	    long b1 = x0 - x1;
	    long c1 = x1*y0 - x0*y1;
	    long r3 = a1*x2 + b1*y2 + c1;
	    long r4 = a1*x3 + b1*y3 + c1;
	    // Rejects only when both endpoints of the second segment lie strictly on the same side of
	    // the first line. A zero result means the endpoint lies on the line, so touching segments
	    // count as crossing.
	    if ( r3 != ZERO && r4 != ZERO && haveSameSign(r3, r4)){
	    	return false;        // no intersection
	    }
	    
	    long a2 = y3 - y2;        // A2x + B2y + C2 = 0 line 2
	    long b2 = x2 - x3;
	    long c2 = x3*y2 - x2*y3;
	    long r1 = a2*x0 + b2*y0 + c2;
	    long r2 = a2*x1 + b2*y1 + c2;
	    if ( r1 != ZERO && r2 != ZERO && haveSameSign(r1, r2)) 
	    	return false;    // no intersection

	    // Zero means the lines are parallel or collinear. Overlapping collinear segments also
	    // return false here, and intersection is left unchanged.
	    long denom = a1*b2 - a2*b1;
	    if (denom == ZERO) {
	    	return false;    // collinear
	    }
	    // Half the divisor, added in the direction of the numerator's sign, makes the integer
	    // division round to nearest instead of truncating toward zero.
	    long offset = denom < ZERO ? -denom / 2 : denom / 2;
	    long num = b1*c2 - b2*c1;
	    x = ( num < ZERO ? num - offset : num + offset ) / denom;
	    num = a2*c1 - a1*c2;
	    y = ( num < ZERO ? num - offset : num + offset ) / denom;

	    intersection[0] = (int)x;
	    intersection[1] = (int)y;

	        return true;
}


  private static boolean haveSameSign(long a, long b){
    // Zero counts as non-negative. The callers have already excluded zero before calling this.
    return a==0L&&b==0L||a>=0L&&b>=0L||a<0L&&b<0L; 
  }
  
  public void triggerCapture() {      
    // A focusSize of 0 disables focusing entirely.
    if (focusSize == 0) return;
			 
        if (pageMode == PageModeType.Single) {
			focusAt(cropRect2.left + (cropRect2.width() / 2),  cropRect2.top + (cropRect2.height() / 2), focusSize);
		} else if (pageMode == PageModeType.Auto) {
			 int[]  intersection = new int[2];
			 intersection[0] = 0;
			 intersection[1] = 0;
			  // Focuses on the crossing of the segment from point pair 0 to point pair 2 with the
			  // segment from point pair 1 to point pair 3. Each pair is an x,y couple in
			  // cornerPoints.
			  if(computeIntersection((int)cornerPoints[0], (int)cornerPoints[1], (int)cornerPoints[4], (int)cornerPoints[5],((int)cornerPoints[2]), ((int)cornerPoints[3]), ((int)cornerPoints[6]), ((int)cornerPoints[7]), intersection)){
			 // The crossing is used only if it lies strictly inside the view. Otherwise no focus
			 // request is made.
			 if(intersection[0]>0&&intersection[0]<viewWidth && intersection[1]>0 && intersection[1]<viewHeight){
				 focusAt(intersection[0], intersection[1], focusSize);
			 }
			 }
			}	  else {
			int centerPointX = (cropRect2.right + cropRect2.left)/2;
			  
				switch(pageMode){
				case Left:
				// Moves a quarter of (crop width + cropMidOffset) off the centre. Example: width
				// 800 with offset 0 moves 200 px. Double uses the same shift as Right.
				centerPointX  -=  ((cropRect2.width() + cropMidOffset)/4);
				break;
				case Right:
				centerPointX  +=  ((cropRect2.width() + cropMidOffset)/4);
				break;
				case Double:
				centerPointX  +=  ((cropRect2.width() + cropMidOffset)/4);
				break;
				default: break;
			}
				focusAt(centerPointX, cropRect2.top + (cropRect2.height() / 2),   focusSize);
			}		  
  }

  private void rotateCapture( ) {   
	    if (cameraHelper != null) {
	        cameraHelper.isPageCaptured(90);
        }
   }

  
  public boolean isPreviewHidden(){
	    return helpShown;
  }
  
  public void setPreviewHidden( boolean on){
	   helpShown = on;
	   
	   // Showing help turns auto mode off. Inside this branch autoModeOn is true, so the toggle
	   // always yields false.
	   if(helpShown && autoModeOn){
		   autoModeOn =! autoModeOn;
		   setCaptureState(autoModeOn);
	   }
	    invalidate();
  }

  public void setPageMode( PageModeType mode) {
	 try {
	    pageMode = mode;
	    // Auto turns crop auto mode on. Every other mode turns it off.
	    setCropAutoModeOn(pageMode == PageModeType.Auto);
	    postInvalidate();
	 } catch (Exception ex){}
	}
   
    /**
     * Cycles Single -> Double -> Left -> Right -> (Auto or Single) -> Single. Exceptions are
     * logged, and a redraw is still posted.
     */
    private void advancePageMode() {
 	   try {
	    switch(pageMode){
	    
	    case Left:
	    	pageMode = PageModeType.Right;
		   	setCropAutoModeOn(false);
	    break;
	    
	    case Right:
	    // Without the computer subscription, Right moves to Auto and stores a trial end date as a
	    // yyyyMMdd integer. If no callback is set, the mode stays Right.
	    if(!MainActivity.isComputerSubscribed()){
	    	if (cameraCallback != null) {
				boolean isUI = Looper.getMainLooper().getThread() == Thread.currentThread();
		     
		    	  // The message is shown only when called on the main thread.
		    	  if (isUI) {
		    		  String msg = MainActivity.getLocalizedString("subscription_computer");
		    		  cameraCallback.showMessage( msg, getToolbarHeight());
		      	}
		    	
		    	  final SimpleDateFormat df = new SimpleDateFormat(
		  				"yyyyMMdd", Locale.US);

			    	MainActivity.trialEndDate = Integer.parseInt(df.format(MainActivity.offsetDate(new Date(),MainActivity.trialPeriod)));    		
					
			    	new UpdatePreferenceTask(SharedPrefType.INT, "SubscrptionXTrialEndYyyyDdMm", "", false, MainActivity.trialEndDate, null, cameraCallback.getActivity()).execute();
			    	pageMode = PageModeType.Auto;
		    		 
	    	}
	   	}
	    else  {		     
	    		if(!MainActivity.isAdvancedModeEnabled())
	    		{
	    			pageMode = PageModeType.Auto;
	    			
	    		} else  {    		
	    		// Auto is chosen only when auto crop is both supported and preferred. Otherwise
	    		// the cycle goes to Single.
	    		if(MainActivity.isAutoCropSupported() && MainActivity.autoCropPreferred ) {
	    			setCropAutoModeOn(true);
	    			pageMode = PageModeType.Auto;
	    			
	    		} else {
	    			pageMode = PageModeType.Single;
	    			
	    		}
    	
	    }
		
	    }
	    	
	    break;
	    
	    case Double:
		  pageMode = PageModeType.Left;
		  setCropAutoModeOn(false);
		 
	    	break;
	    
	    case Single:
	    	pageMode =  PageModeType.Double;
		  	setCropAutoModeOn(false);
	    	break;
	    
	    case Auto:
	    	if(MainActivity.isAutoCropSupported()){	
	    		if(isAutoPageMode()){
	    			setCropAutoModeOn(false);
	    		}	    	
	    	}
    		pageMode =  PageModeType.Single;
	    	
	    	break;
	    	
	    	
	    	default: break;
	    }
 	   }catch (Exception ex) {
			Log.e(TAG, String.format("doNextPageMode. Ex:%s", ex.getMessage()));
	 	   }
	    postInvalidate(); 
   	
   }    
   
   
   public PageModeType getPageMode() {
	return pageMode;
}
 
	public void setQueuedCaptures( final int count) {
		 
	 	mode = count;
	 	try {
	 		postInvalidate();
	 	} catch (Exception ex){
	 		 
	 	}
	}

	public void setPendingCaptureCount( final int count) {
		// An explicit count replaces any queued captures. A count of zero also clears the preview.
		mode = 0;
		
	 	anchorX = count;
	 	
	 	try {
	 		
	 		if(count==0){
	 		 
	 		setPreview( 0, 0,"", null);
	 		setPreviewBitmap((Bitmap)null);
	 		}
	 		
	 		postInvalidate();
	 		
	 	} catch (Exception ex){}
	}
	

	public int getPendingCaptureCount() {
		// Reading the count also folds in queued captures and clears mode.
		if(mode > 0){
    		anchorX = anchorX + mode ;
    		mode = 0;
    	}
		return anchorX;
	}

	// Increment display counter to include received pages
	public void onCaptureComplete( final int pSize) {
	 
		if(mode > 0){
    		anchorX = anchorX + mode ;
    		mode = 0;
    	}
		
    	// The pending count is zeroed after folding, so the block below always runs.
    	anchorX = 0;
    	anchorY = anchorY + pSize;
    	    	
    	// page = true puts the 500 ms flash reset on a new thread, so the caller is not blocked.
    	flashFeedback(true, true);
    	
    	if(anchorX <= 0)
    	{
    		anchorX = 0;
    		CameraPreview.setDoHidePreview(true);
    		   		 
    		setPreview( 0, 0,  "", null);
    		setPreviewBitmap((Bitmap)null);
    		setDrawingEnabled(false);
    	}
    	
    	try {    
			postInvalidate();
		} catch (Exception ex){}
		  
	}

   public void setPendingSubmitCount_MOT( int count) {
	   // Negative counts are ignored.
	   if(count<0){
		   return;
	   }
      	anchorY = count;
  		if(anchorY == 0) {
  			// When bit 0x1000 is set, all layout flags are cleared, not only that bit, and
  			// pageNameA is reset.
  			if ( ((layoutFlags & 0x1000)>0 )) {  				 
  				layoutFlags = 0;
  				pageNameA = "";
     		}
  		}
		
  		
	    	try {     		
				postInvalidate();
			} catch (Exception ex){}
		
	}

   public static int getPreviewListViewThumbnailWidth() {
        final int desiredWidth = 200;
        return desiredWidth;
    }

	public void setDestinationCount(DestinationType e, int count) {
	   switch(e){
		// Each destination count goes to its own field. Unlisted destination types are ignored.
		case Smartphone:
		cropTopOffset = count;
		break;
		case GDrive:
		cropInvertOffset = count;
		break;
		case Computer:
		computerCount = count;
		break;
		case Email:
		cropMidOffset2 = count;
		break;
		case SDCard:
		deltaY = count;
		break;
	   }
	}
	
	private int cropInvertOffset;

	
	public void setGuidesVisible( final boolean enabled) {
	 	this.guidesVisible = enabled;
	    try {	   	
	    	postInvalidate();
	    } catch (Exception ex){ }
	}

	public boolean areGuidesVisible() {
		return guidesVisible;
	}
	
	public void flashFeedback( final boolean enabled,  boolean page) {
	if(!enabled ){
		flashActive = false;
		return;
	} else if(!page){
			try
			{
				Thread.sleep(500);
 
	             flashActive = false;
	             postInvalidate();
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
	}	 
	else if(page){
		
		Thread paramBitmap = new Thread(new Runnable() {
	        @Override
	        public void run() {
	        	
				try
				{
					Thread.sleep(500);
	 
		             flashActive = false;
		             postInvalidate();
				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}
	                
	        }
	        
	    });
		paramBitmap.start();
	} 
}

	public void showFlash() {
		 
		flashActive = true;
		postInvalidate();		
	}


	public void startUpload() {
		new SubmitTask(cameraCallback, true, this, null, cameraCallback.getActivity()).execute();  
	}

	 
	
    private void focusAt(float finalX, float finalY, float k) {
		
		try {
			touchX = finalX;
			touchY = finalY;
			setVisible(true);
			CameraPreview.setFocusing(true);

			postInvalidate();

			if (cameraCallback != null) {

				cameraCallback.applyZoom(finalX, finalY, k);
			 
			}
		}
		 

		catch (Exception ex) {

			ex.printStackTrace();
		}

	}
    
    /**
     * Landscape and portrait store the second and fourth points in swapped order.
     */
    private boolean updateCorners( float[] pts,  float rx,  float ry) {
    	 if(viewWidth > viewHeight){
	    	    cornerOne.x = pts[0];
					cornerOne.y = pts[1];
					cornerTwo.x = pts[2];
					cornerTwo.y = pts[3];
					cornerThree.x	= pts[4];
					cornerThree.y	= pts[5];
					cornerFour.x  = pts[6];
					cornerFour.y  = pts[7];
	
    	 } else{
    	    cornerOne.x = pts[0];
				cornerOne.y = pts[1];
				cornerFour.x = pts[2];
				cornerFour.y = pts[3];
				cornerThree.x	= pts[4];
				cornerThree.y	= pts[5];
				cornerTwo.x  = pts[6];
				cornerTwo.y  = pts[7];

    	}
    	    	 
    	
    	if(((cornerOne.x<=rx&&cornerThree.x>=rx) || (cornerTwo.x<=rx&&cornerFour.x>=rx))
    			&& ((cornerOne.y<=ry&&cornerThree.y>=ry) || (cornerTwo.y<=ry&&cornerFour.y>=ry))
    				){
    		return true;
    	}
    	
    	 
    	// Returns true whether or not the point lies inside the corners.
    	return true;
    }
    
    /**
     * Each check expands the handle rectangle by 3 * handleSize before testing.
     */
    private boolean isNearAnyHandle(  float rx,   float ry) {
    	return isInsideRectF(cropTopLeft, rx,ry)  ||  isInsideRectF(cropTopLeft, rx,ry)  ||   isInsideRectF(handleBottom, rx,ry) ||
    			isInsideRectF(handleBottomLeft, rx,ry) ||   isInsideRectF(cropBottomRight, rx,ry) || isInsideRectF(cropRectF, rx,ry) || isInsideRectF(dividerGrip, rx,ry) ||
        		isInsideRectF(cornerTopLeft, rx,ry) || isInsideRectF(cornerBottomRight, rx,ry) ||  isInsideRectF(handleBottom, rx,ry);
    }
    
    /**
     * Bounds are strict. focusSize / 2 is integer division, so focusSize 101 gives a 50 px half
     * window around the zone centre.
     */
    private boolean isInsideCropZone( float rx,  float ry) {
        if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto) {    
     
            int cropCenterX = (cropRect2.left + cropRect2.right)/2;
            int cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
            return (rx>cropRect2.left&&rx<cropRect2.right && ry>cropRect2.top&&ry<cropRect2.bottom) &&
            		(Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2);
          } else if(pageMode == PageModeType.Left){
        	  // The left page zone runs from the crop's left edge to the content's left edge. The
        	  // right zone mirrors it.
        	  if((rx>cropRect2.left&&rx<contentRect2.left && ry>cropRect2.top&&ry<cropRect2.bottom)){
        		   float cropCenterX = (cropRect2.left + contentRect2.left)/2f; 
                   float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                   if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
           			  return true;
        	  }
        	 
        	  
        	  return false;        	          	     
         } else if(pageMode == PageModeType.Right){
       	  if((rx>contentRect2.right&&rx<cropRect2.right && ry>cropRect2.top&&ry<cropRect2.bottom)){
       		   float cropCenterX = (contentRect2.right + cropRect2.right)/2f; 
                  float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                  if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
          			  return true;
       	  }
       	  return false;    
        }
        
       else  {
            // Double crop lines
              if((rx>cropRect2.left&&rx<contentRect2.left && ry>cropRect2.top&&ry<cropRect2.bottom)){
           	   float cropCenterX = (cropRect2.left + contentRect2.left)/2f; 
                      float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                      if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
              			  return true;
              } else  if((rx>contentRect2.right&&rx<cropRect2.right && ry>cropRect2.top&&ry<cropRect2.bottom)){
           		   float cropCenterX = (contentRect2.right + cropRect2.right)/2f; 
                      float cropCenterY = (cropRect2.top + cropRect2.bottom)/2;
                      if((Math.abs(rx-cropCenterX)<focusSize/2)&&(Math.abs(ry-cropCenterY)<focusSize/2))
              			  return true;
           	  } 
                   	 
             return false;        	
           }
           
    }

    private enum TextSizeOrRotate {
        NONE, TEXT_SIZE, ROTATE_CCW
    }

    /**
     * Turning auto off also clears the recording frame.
     */
    private void updateCaptureButton( final boolean autoOn, final boolean showIndicator ) {
    	if (cameraCallback != null) {
        	cameraCallback.showRegionAnimated(micRect, autoOn, showIndicator);   
        } 
    	
    	
    	if(!autoOn){
			setDrawFrameMicIsRecording(false);
		} 
        
    }

  private void updateMicButton( final boolean showIndicator ) {
        if (cameraCallback != null) {
        	cameraCallback.showRegion(autoRect, showIndicator);   	
        } 
        
    }
    
    private void updateSubmitButton( final boolean showIndicator ) {
        if (cameraCallback != null) {
        	cameraCallback.scrollToRect(submitRect, showIndicator);
        }
        
    }
    
    private void updatePageCount( final int page) {
        if (cameraCallback != null) {
        	cameraCallback.setPageIndex(page);
        }
        
    }
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
     
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zoom is cumulative and clamped to 0.1..5.0. Example: 4.0 * 1.5 = 6.0 is stored as
            // 5.0.
            zoomScale *= detector.getScaleFactor();
  
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
     
            invalidate();
            return true;
        }
    }

    
  
	@SuppressWarnings("unused")
	private boolean isGreater(int a, int b) {
		return  a > b;
	}

	private void noOp() {}

	public void onSettingChanged(boolean enabled) {}
}
