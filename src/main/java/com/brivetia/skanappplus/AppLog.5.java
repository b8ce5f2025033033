package com.brivetia.skanappplus;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.FileObserver;
import android.util.Log;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Skew;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FileObserver subclass whose makePictureInternal turns a raw capture file into the cropped,
 * deskewed or perspective-corrected JPEG under the output folder, plus a list thumbnail.
 */
public class AppLog extends FileObserver
{
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    /**
     * The tag carries the time the class was loaded, so log lines from one process run share one
     * tag.
     */
    private static String logTag = "CloudTransferObserver_"
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    private String baseDir;
    private static final Object lock = new Object();
    private Thread workerThread;
    public static BwCalibration cropHelper = new BwCalibration();
    public final int primaryFlags;
    public final int secondaryFlags;

    static class PendingItem {
        public PendingItem(boolean b, String pt, boolean fl){
            this.success = b;
            this.path = pt;
            this.flagged = fl;
        }
        public boolean success;
        public String path;
        public boolean flagged;
    }

    /**
     * Width and height are the preview size that the crop values and corner coordinates were
     * measured against; every crop value is scaled from it to the decoded bitmap. Returns true
     * only when the JPEG was written.
     */
    private boolean makePictureInternal(
            final String rawFilePath,
            final int profileId,
            final int quality,
            final int displayRotation,
            final int width,
            final int height,
            final boolean rotate180,
            final int autoRotate,
            final int rotation,
            final int cropLeft,
            final int cropWidth,
            final int cropTop,
            final int cropHeight,
            final boolean isDual,
            final boolean usePerspective,
            final int sensorTiltVertical,
            final int sensorTiltHorizontal,
            final float[] coordinates,
            final boolean deskew,
            final int offsetX,
            final int offsetY,
            final PageSingleLeftRightBoth pageLeftRightBoth, boolean isSplitted, boolean useDocumentScanner, String saveFileName, StringBuilder fileName)
    {
        // The lock is static, so only one picture is processed at a time across all instances,
        // which bounds how many full-size bitmaps are held at once.
        synchronized (lock) {
            try {
                File saveFile = MainActivity.getOutputMediaFile(1, saveFileName);

                // The output path is handed back before any processing, so the caller gets it even
                // when false is returned.
                fileName.append(saveFile.getAbsolutePath());

                // 1. Process raw file
                FileInputStream inputStream;
                byte[] bitmapData;

                File yourFile = new File(rawFilePath);
                long fileSize = yourFile.length();

                long l = yourFile.length();
                // An empty raw file fails at once; otherwise the buffer is sized to the whole
                // file, which the int cast limits to files under 2 GB.
                if(l  == 0){
                    appendLog(String.format("doMakePictureInternal. Empty raw file:%s", rawFilePath), true);
                    return false;
                } else {
                    bitmapData = new byte[(int) l];
                }

                // Open the file as InputStream
                try {
                    inputStream = new FileInputStream(yourFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendLog(String.format("doMakePictureInternal %s %s",ex.getMessage(), rawFilePath),true);
                    return false;
                }

                int offset = 0;
                int bytesRead = 0;

                try {
                    // Reads until the remaining count hits zero or read returns -1 at end of file;
                    // a short file leaves fileSize above zero.
                    while (fileSize > 0 && (bytesRead = inputStream.read(bitmapData, offset, (int) fileSize)) >= 0) {
                        offset += bytesRead;
                        fileSize -= bytesRead;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendLog(String.format("doMakePictureInternal %s %s",ex.getMessage(), rawFilePath),true);
                    return false;
                }

                if (fileSize > 0) {  // Not entire file was read
                    return false;
                }

                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendLog(String.format("doMakePictureInternal %s %s",ex.getMessage(), rawFilePath),true);
                    return false;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps the decoded size equal to the stored pixel size, so the ratios below are
                // true pixel ratios.
                options.inScaled = false; // To disable scaling
                options.inMutable = true; // PDF
                options.inPreferredConfig = Bitmap.Config.ARGB_8888; // PDF. RGBA

                Bitmap bmpOriginal = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

                if(rotate180){
                    bmpOriginal = rotateBitmap(bmpOriginal, 180);
                }

                // The coordinate values were based on the preview data.
                //    Now we need to adjust crop values because the bitmap has different dimensions
                int widthOriginal = bmpOriginal.getWidth();
                int heightOriginal = bmpOriginal.getHeight();

                double widthOriginalDouble = (double)widthOriginal;
                double widthThumbnailDouble = (double)width;
                // E.g. a 4000x3000 capture against an 800x600 preview gives ratioWidth =
                // ratioHeight = 5.
                float ratioWidth = (float)(widthOriginalDouble/widthThumbnailDouble);

                double heightOriginalDouble = (double)heightOriginal;
                double heightThumbnailDouble = (double)height;
                float ratioHeight = (float)(heightOriginalDouble/heightThumbnailDouble);

                // now select which one is smaller (meaning, that we'll have to try to fit in rather than crop) in SNAPSHOT format
                float factor = Math.min( ratioWidth, ratioHeight );

                // Now factor is what we'll use to scale both height and width
                int thumbnailWidthScaled = (int)((0 + width) * factor);
                int thumbnailHeightScaled = (int)(height * factor);

                // Width
                int x1 = 0;
                if(thumbnailWidthScaled < widthOriginal){
                    x1 = (widthOriginal - thumbnailWidthScaled)/2;
                }

                // Height
                int y1 = 0;
                if(thumbnailHeightScaled < heightOriginal){
                    y1 = (heightOriginal - thumbnailHeightScaled)/2;
                }

                // Perspective correction from the detected document corners
                boolean useCoordinates = isDual && usePerspective && (coordinates != null) && (coordinates.length >= 8);

                int cropWidth1 = 0, cropWidth2 = 0, cropHeight1 =0, cropHeight2 =0;

                if(useCoordinates){
                    // Full picture, the corners define the final area
                    cropWidth1 = 0;
                    cropWidth2 = (int)(width * ratioWidth);
                    cropHeight1 = 0;
                    cropHeight2 = (int)(height * ratioHeight);
                }
                else{
                    // E.g. cropLeft 100 at ratio 5 starts the crop at pixel 500 of the full
                    // bitmap.
                    cropWidth1 = (int)(cropLeft * ratioWidth);
                    cropWidth2 = (int)(cropWidth * ratioWidth);
                    cropHeight1 = (int)(cropTop * ratioHeight);
                    cropHeight2 = (int)(cropHeight * ratioHeight);
                }

                // During taking snapshot, coordinates might have invalid values
                if(cropWidth1 < 0){
                    cropWidth1 = 0;
                }
                if(cropHeight1 < 0){
                    cropHeight1 = 0;
                }

                // We need to avoid an extremely small area
                if(cropHeight2 < 50){
                    cropHeight2 = 50;
                }
                if(cropWidth2 < 50){
                    cropWidth2 = 50;
                }

                // createBitmap throws when the rectangle leaves the source, so the size is cut
                // back to fit the bitmap.
                if(cropWidth1 + cropWidth2 > widthOriginal){
                    cropWidth2 = widthOriginal - cropWidth1;
                }
                if(cropHeight1 + cropHeight2 > heightOriginal){
                    cropHeight2 = heightOriginal - cropHeight1;
                }

                if((cropWidth2 > widthOriginal) || (cropHeight2 > heightOriginal)){
                    appendLog("doMakePictureInternal Error - width and height switched!!!", true);
                    cropWidth2 = widthOriginal;
                    cropHeight2 = heightOriginal;
                }

                Matrix matrix = new Matrix();
                float rotationDegrees = rotation;
                matrix.postRotate(rotationDegrees);

                // Maps -90 to 270 and 450 to 90; angles other than right angles keep
                // orientationValue 0.
                int orientation = (rotation + 360) % 360;

                // Convert the orientation to an integer representation
                int orientationValue = 0; // Default value for 0 degrees
                if (orientation == 90)
                    orientationValue = 1;
                else if (orientation == 180)
                    orientationValue = 2;
                else if (orientation == 270)
                    orientationValue = 3;

                Bitmap bmpFinal;

                try {
                    bmpFinal = Bitmap.createBitmap(bmpOriginal, cropWidth1, cropHeight1, cropWidth2, cropHeight2, matrix, true);
                } catch (Exception ex) {
                    appendLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), rawFilePath), true);
                    return false;
                }

                // The document scanner path gives the bitmap to autoCrop, deletes both the raw
                // file and the output file, and always returns false, so no picture is saved here.
                if (useDocumentScanner) {
                    try {
                        autoCrop(bmpFinal, pageLeftRightBoth);
                        deleteWithRetry(new File(rawFilePath));
                        deleteWithRetry(saveFile);
                    } catch (Exception ex) {
                        appendLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), rawFilePath), true);
                    }
                    return false;
                }

                if(bmpFinal == null){
                    Log.e(logTag, "bmpFinal null");
                    return false;
                }

                if (!useCoordinates) {
                    // DeSkew, retried a few times when the native processing fails
                    int deskewCounter = 10;
                    // Up to 10 attempts: the counter runs 9 down to 0. A pass without an exception
                    // ends the loop; only an exception on the last attempt returns false.
                    while(deskew && ((--deskewCounter) >= 0)){
                        Pix pix = null;
                        Pix pix2 = null;
                        Pix pix3 = null;
                        Pix pix4 = null;
                        Pix pix5 = null;
                        try{
                            pix = ReadFile.readBitmap(bmpFinal);
                            pix2 = AdaptiveMap.a(pix);
                            pix3 = Convert.a(pix2);
                            pix4 = AdaptiveMap.a(pix3, 10, 15, 80, 2, 1);
                            pix5 = Binarize.b(pix4);

                            float angle = Skew.findSkew(pix5);

                            // Each Pix is handed to g() and nulled here, so the finally block
                            // skips it after a normal pass.
                            if(pix5 != null){ pix5.g(); pix5 = null; }
                            if(pix4 != null){ pix4.g(); pix4 = null; }
                            if(pix3 != null){ pix3.g(); pix3 = null; }
                            if(pix2 != null){ pix2.g(); pix2 = null; }
                            if(pix != null){ pix.g(); pix = null; }

                            // Tilt the bitmap keeping the dimensions, if the angle is small
                            if( deskew && ((Math.abs(angle)>0.5f ) && (Math.abs(angle)<20))){

                                matrix.reset();

                                // Centre of the crop rectangle in bmpOriginal coordinates, which
                                // is where the source is drawn from below.
                                int centerX = cropWidth2 / 2 + cropWidth1;

                                float angleToRotate;
                                // A rotation other than 0, 90, 180 or 270 gets no skew correction,
                                // only the rotation itself.
                                switch (rotation){
                                    case 0:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    case 90:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    case 180:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    case 270:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    default:
                                        angleToRotate = rotationDegrees;
                                        break;
                                }

                                int centerY = cropHeight1 + cropHeight2 / 2;

                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                                Matrix rotateMatrix = new Matrix();

                                rotateMatrix.reset();
                                // first translate to 0,0
                                rotateMatrix.postTranslate(-centerX, -centerY);
                                // then rotate around 0,0
                                rotateMatrix.postRotate(angleToRotate);
                                // Then translate back to the center of the cropped area

                                switch (orientationValue) {
                                    case 0:  // 0 degrees
                                    case 2:  // 180 degrees
                                        rotateMatrix.postTranslate(cropWidth2 / 2, cropHeight2 / 2);
                                        break;

                                    case 1:  // 90 degrees
                                    case 3:  // 270 degrees
                                        rotateMatrix.postTranslate(cropHeight2 / 2, cropWidth2 / 2); // The image sizes must be switched
                                        break;

                                    default:
                                        break;
                                }

                                Canvas canvas3 = new Canvas(bmpFinal);
                                // Corners uncovered by the tilted source stay white; redrawing
                                // from bmpOriginal instead of bmpFinal fills them with pixels from
                                // outside the crop where those exist.
                                canvas3.drawColor(Color.WHITE);

                                canvas3.drawBitmap(bmpOriginal, rotateMatrix, paint);
                            }
                            break;
                        } catch (Exception ex){
                            appendLog(String.format("doMakePictureInternal Ex: %s %s", ex.getMessage(), rawFilePath), true);

                            if(deskewCounter <= 0){ // failure
                                return false;
                            }
                        } finally {
                            if(pix5 != null){ pix5.g(); pix5 = null; }
                            if(pix4 != null){ pix4.g(); pix4 = null; }
                            if(pix3 != null){ pix3.g(); pix3 = null; }
                            if(pix2 != null){ pix2.g(); pix2 = null; }
                            if(pix != null){ pix.g(); pix = null; }
                        }
                    }
                } else {
                    // Scale the corner coordinates (x, y pairs) to the bitmap size
                    for (int i = 0; i < coordinates.length; i++) {
                        coordinates[i] *= ratioWidth;
                        i++;
                        coordinates[i] *= ratioHeight;
                    }

                    // Corner order is top-left, top-right, bottom-left, bottom-right, matching the
                    // target array below; positive offsets pull every corner inward.
                    coordinates[0] += offsetX;
                    coordinates[1] += offsetY;
                    coordinates[2] -= offsetX;
                    coordinates[3] += offsetY;
                    coordinates[4] += offsetX;
                    coordinates[5] -= offsetY;
                    coordinates[6] -= offsetX;
                    coordinates[7] -= offsetY;

                    // The output takes the longer of each pair of opposite edges, so no edge of
                    // the quadrilateral is shrunk.
                    float targetWidth = Math.max(Math.abs(coordinates[0] - coordinates[2]), Math.abs(coordinates[4] - coordinates[6]));
                    float targetHeight = Math.max(Math.abs(coordinates[1] - coordinates[5]), Math.abs(coordinates[3] - coordinates[7]));

                    // Compensate the sensor tilt for small angles
                    if (sensorTiltHorizontal != 0 && Math.abs(sensorTiltHorizontal) < 30) {
                        // The constant turns degrees into radians. E.g. a 20 degree tilt gives cos
                        // 0.94, so a 1000 px width grows to about 1064 px; tilts of 30 degrees or
                        // more are not compensated.
                        double cos = Math.abs(Math.cos(sensorTiltHorizontal * 0.017453292519943295));
                        if (cos > 0.0) {
                            targetWidth = (float) (targetWidth / cos);
                        }
                    }
                    if (sensorTiltVertical != 0 && Math.abs(sensorTiltVertical) < 30) {
                        double cos = Math.abs(Math.cos(sensorTiltVertical * 0.017453292519943295));
                        if (cos > 0.0) {
                            targetHeight = (float) (targetHeight / cos);
                        }
                    }

                    // The output is never larger than the decoded picture.
                    if (targetWidth > widthOriginal) {
                        targetWidth = widthOriginal;
                    }
                    if (targetHeight > heightOriginal) {
                        targetHeight = heightOriginal;
                    }

                    int pcW = (int) targetWidth;
                    int pcH;
                    // When either side is not positive, the full rotated bitmap made above is kept
                    // as the result.
                    if (pcW > 0 && (pcH = (int) targetHeight) > 0) {
                        Bitmap bmpPerspective = Bitmap.createBitmap(pcW, pcH, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        Canvas canvas = new Canvas(bmpPerspective);
                        Matrix perspectiveMatrix = new Matrix();
                        perspectiveMatrix.setPolyToPoly(coordinates, 0,
                                new float[]{0.0F, 0.0F, targetWidth, 0.0F, 0.0F, targetHeight, targetWidth, targetHeight}, 0, 4);
                        canvas.drawBitmap(bmpOriginal, perspectiveMatrix, paint);
                        bmpFinal.recycle();

                        int totalRotation = rotation + (rotate180 ? 180 : 0);
                        if (totalRotation != 0) {
                            bmpPerspective = rotateBitmap(bmpPerspective, totalRotation);
                        }
                        // The copy is mutable, matching the mutable bitmap the other paths
                        // produce.
                        bmpFinal = bmpPerspective.copy(bmpPerspective.getConfig(), true);
                        bmpPerspective.recycle();
                    } else {
                        Log.e(logTag, String.format("FAILURE!!! pcW:%d pcH:%d", Integer.valueOf(pcW), Integer.valueOf((int) targetHeight)));
                    }
                }

                if(!useDocumentScanner && MainActivity.isBlackWhiteMode()){ // Color transform to B&W
                    ColorMatrixTool ctm = new ColorMatrixTool();
                    ctm.init();

                    boolean isRight = pageLeftRightBoth == PageSingleLeftRightBoth.Right ? true : false;

                    // The second and third offsets are taken relative to the base offset per page
                    // side; red gets none.
                    int yellowOffset = cropHelper.getBaseOffset(isRight);

                    int g = yellowOffset - cropHelper.getSecondOffset(isRight);

                    int b = yellowOffset - cropHelper.getThirdOffset(isRight);

                    ctm.setOffsets(0.0F, g, b);

                    Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    // This filter clears FILTER_BITMAP_FLAG on every draw, so the copy is drawn
                    // without bitmap filtering despite the flags on paint2.
                    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                    Bitmap bmp2 = Bitmap.createBitmap(bmpFinal.getWidth(), bmpFinal.getHeight(), Bitmap.Config.ARGB_8888); // PDF
                    Canvas canvas2 = new Canvas(bmp2);
                    canvas2.setDrawFilter(pfd);
                    paint2.setColorFilter(ctm.getColorFilter());
                    canvas2.drawBitmap(bmpFinal, new Matrix(), paint2);

                    if(!saveJpegToFile(bmp2, saveFile, 100)){
                        appendLog(String.format("doMakePictureInternal failed to save file:%s", saveFile.getAbsolutePath()), true);
                        return false;
                    }

                    if(bmpOriginal != null){
                        bmpOriginal.recycle();
                    }
                    if(bmp2 != null){
                        bmp2.recycle();
                    }
                }
                else{
                    if(!saveJpegToFile(bmpFinal, saveFile, 100)){
                        String msg = String.format("saveFile_OT. Failed:%s", saveFile.getAbsolutePath());
                        appendLog(msg, true);
                        Log.e(logTag, msg);
                        return false;
                    }
                }

                // Plain concatenation, so baseDir needs a trailing separator: e.g. "/x/" and
                // "a.jpg" give "/x/.thumbnails/a.jpg.thumb".
                String resizedFile = String.format("%s%s%s%s%s", baseDir, ".thumbnails", File.separator, saveFile.getName(), ".thumb");

                createImageThumbnail(saveFile.getAbsolutePath(), resizedFile, PreviewOverlay.getPreviewListViewThumbnailWidth());

                // The thumbnail result is not checked; success depends only on the saved JPEG.
                return true;
            }
            catch(Exception ex){
                ex.printStackTrace();
                appendLog(String.format("doMakePictureInternal. Ex:%s", ex.getMessage()),true);
                return false;
            }
        }
    }

}
