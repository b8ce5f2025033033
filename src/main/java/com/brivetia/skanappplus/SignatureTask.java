/*
 * Turns a captured image into a signature bitmap on a background thread and hands the result to
 * the UI. The constructor stores the image bytes, a packed parameter string and the output
 * options. doInBackground decodes the bytes, and parseParameters unpacks the string and passes its
 * values to makeBitmapInternal, which crops, rotates and either deskews or perspective-corrects
 * the image into the shared bitmap field. That field then gets an optional gray or black-and-white
 * conversion, or background removal with a save to disk, and onPostExecute passes the final bitmap
 * to the camera-preview overlay or to the editor view.
 */
package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Edge;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.leptonica.android.Skew;
import com.googlecode.leptonica.android.WriteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs with no input, reports Integer progress and returns whether the signature was produced;
 * every processing step reads and replaces the bitmap field, so the steps must run in the order
 * doInBackground calls them.
 */
public class SignatureTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String LOG_TAG = "PPicture2AddImageAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * Tracks the progress bar's current mode so that onProgressUpdate switches it to determinate
     * only once.
     */
    private boolean indeterminate = true;
    private boolean removeBackground = true;
    private boolean inCameraPreview = false;
    /**
     * Working image: it is set by decoding, then replaced by each processing stage, and it is the
     * value handed to the views in onPostExecute.
     */
    private Bitmap bitmap = null;
    private byte[] imageData = null;
    private String parameterString = "";

    /**
     * Joined with fileName and File.separator to build the output path when the background is
     * removed.
     */
    private String directory = "";
    private String fileName= "signature.png";
    private ColorModeType colorMode = ColorModeType.Color;

    /**
     * Called on the UI thread before execution, so the progress bar is touched here directly.
     */
    public SignatureTask(byte[] data, String parameters, String dir, boolean rmBackgroundBmp, boolean inCameraPreview, ColorModeType colorMode, ProgressBar pb, MainActivity activity) {
        this.imageData = data;
        this.parameterString = parameters;
        this.directory = dir;
        this.removeBackground = rmBackgroundBmp;
        // Removing the background forces Color mode, so the grayscale and black-and-white
        // conversions never run together with background removal.
        this.colorMode = rmBackgroundBmp ? ColorModeType.Color : colorMode;
        this.inCameraPreview = inCameraPreview;
        this.indeterminate = true;
        this.progressBar = pb;
        if (progressBar != null) progressBar.setIndeterminate(indeterminate);
        this.activity = activity;
    }

    private boolean saveBitmap(Bitmap bmp, File f) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException fx) {
            Log.e(LOG_TAG, String.format("doSaveSignature. Ex:%s", fx.getMessage()));
            return false;
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("doSaveSignature. Ex:%s", ex.getMessage()));
            return false;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
            AppLog.appendLog("doSaveSignature. Failed to save as JPEG " + f.getAbsolutePath(), true);
            return false;
        }

        try {
            bos.flush();
        } catch (IOException iox) {
        }

        byte[] bitmapdata = bos.toByteArray();
        try {
            fos.write(bitmapdata);
        } catch(IOException iox) {
        }
        try {
            fos.flush();
        } catch(IOException iox) {
        }
        try {
            bos.close();
        } catch(IOException iox) {
        }
        try {
            fos.close();
        } catch(IOException iox) {
        }

        return true;
    }

    /**
     * Cuts at the last dot only, so "a.b.png" gives "a.b", and a string without a dot comes back
     * unchanged.
     */
    public static String stripExtension(final String s) {
        int pos = s.lastIndexOf(".");
        if (pos == -1) return s;
        else return s.substring(0, pos);
    }

    /**
     * Parses each Y-separated piece as a base-16 integer and stores it as a float, so "1AY2BY"
     * gives {26, 43}.
     */
    private static float[] parsePoints(String allPoints) {
        // Expected format: hexX0 Y hexY0 Y hexX1 .... Y hexYn
        String[] sa = allPoints.split("Y");
        if (sa == null || sa.length == 0) return new float[0];

        List<Float> result = new ArrayList<Float>();
        for (String point : sa) {
            // Empty pieces, such as those left by a leading "Y" or by two Ys in a row, are skipped
            // instead of failing the parse.
            if (!point.isEmpty()) result.add((float) Integer.parseInt(point, 16));
        }

        float[] floatArray = new float[result.size()];
        int i = 0;

        for (Float f : result) {
            floatArray[i++] = f;
        }

        return floatArray;
    }

    /**
     * Returns false without setting errorMessage when there are fewer than two fields; any other
     * bad input throws (missing index, bad number) and is caught below, which stores its message
     * and returns false.
     */
    private boolean parseParameters(String parameters) {
        float[] points = null;
        try {
            // Fields are separated by 'Z', numbers are mostly hexadecimal.
            String[] sa = parameters.split("Z");
            if (sa == null || sa.length < 2) return false;
            int ND = Integer.parseInt(sa[0], 16);
            int NW = Integer.parseInt(sa[1], 16);
            // The second field is a format version; values above MainActivity.maxSpecVersion are
            // rejected before anything else is parsed.
            if (NW > MainActivity.maxSpecVersion) return false;
            // Fields 2 to 16 must all be present: a string with fewer fields throws
            // ArrayIndexOutOfBoundsException, which the catch turns into false.
            int pcW = Integer.valueOf(sa[2], 16);
            int pcH = Integer.parseInt(sa[3], 16);
            int crW = Integer.valueOf(sa[4], 16);
            int crH = Integer.parseInt(sa[5], 16);
            int NR = Integer.parseInt(sa[6], 16);
            int cropLeft = Integer.parseInt(sa[7], 16);
            int cropWidth = Integer.parseInt(sa[8], 16);
            int cropTop = Integer.parseInt(sa[9], 16);
            int cropHeight = Integer.parseInt(sa[10], 16);
            int NX = Integer.parseInt(sa[11], 16);
            // Unlike the fields before it, fields 12 and 13 are parsed as decimal, as are the two
            // crop-bounds angles further down.
            int NY = Integer.parseInt(sa[12]);
            int NeX = Integer.parseInt(sa[13]);
            String Side = sa[14];
            boolean isJPEG = sa[15].equalsIgnoreCase("T");
            boolean isHighQ = sa[16].equalsIgnoreCase("T");
            boolean isMirrorBmp = false;
            int i = 17;
            // The mirror flag is optional for version 1, but version 2 reads its extra fields
            // starting at the index after it, so a version-2 string must include it.
            if (i < sa.length) {
                isMirrorBmp = sa[i++].equalsIgnoreCase("T");
            }

            PageSingleLeftRightBoth pageOrientation = PageSingleLeftRightBoth.Single;
            // The default label sits with "S", so any unknown side code gives a Single page.
            switch (Side) {
                default:
                case "S":
                    pageOrientation = PageSingleLeftRightBoth.Single;
                    break;
                case "L":
                    pageOrientation = PageSingleLeftRightBoth.Left;
                    break;
                case "R":
                    pageOrientation = PageSingleLeftRightBoth.Right;
                    break;
                case "B":
                    pageOrientation = PageSingleLeftRightBoth.Both;
                    break;
            }

            boolean isPolygon = false;
            boolean hasCropBounds = false;
            int cropBoundsLength = 0;
            int cropBoundsSceneAspectRatio = 0;
            int numPoints = 0;
            // Version 2 adds, in order, the polygon flag, the crop-bounds flag, two decimal angles
            // and a hex point count, followed by the point list only when both flags are "T".
            if (NW == 2) {
                isPolygon = sa[i++].equalsIgnoreCase("T");
                hasCropBounds = sa[i++].equalsIgnoreCase("T");
                cropBoundsLength = Integer.parseInt(sa[i++]);
                cropBoundsSceneAspectRatio = Integer.parseInt(sa[i++]);
                numPoints = Integer.parseInt(sa[i++], 16);
                if (isPolygon && hasCropBounds) {
                    points = parsePoints(sa[i++]);
                }
            }

            // Values are passed by position, so they land in differently named parameters: NR
            // becomes pcR, the crop left/width/top/height become pcL/pcI/pcT/pcB, NX == 1 becomes
            // the deskew switch fNX, and NY/NeX become the corner offsets NX/NY.
            return makeBitmapInternal(pcW, pcH, crW, crH, isMirrorBmp, numPoints, NR, cropLeft, cropWidth, cropTop, cropHeight, isPolygon, hasCropBounds, cropBoundsLength, cropBoundsSceneAspectRatio, points, NX == 1, NY, NeX, pageOrientation, isHighQ);
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    /**
     * Maps crop values given in a crW x crH reference frame onto the real bitmap, cuts and rotates
     * that region, then either deskews it or warps the paper polygon to a rectangle, optionally
     * color-corrects it, and stores the result in bitmap; returns false with errorMessage set on
     * failure.
     */
    private boolean makeBitmapInternal(final int pcW, final int pcH, final int crW,
                                       final int crH, final boolean isMirrorBmp, int numPoints,
                                       final int pcR, final int pcL, final int pcI, final int pcT,
                                       final int pcB, final boolean isPolygon, final boolean isSetCropBoundsUsed,
                                       final int cropBoundsLength, final int cropBoundsSceneAspectRatio,
                                       float[] CircumferencePolygonOfPaper, final boolean fNX, final int NX, final int NY,
                                       final PageSingleLeftRightBoth pageOrientation, final boolean isHighQ) {
        try {
            // Mirroring rotates the source itself by 180 degrees, so every later crop and the
            // perspective draw read the rotated image.
            if (isMirrorBmp) {
                bitmap = MainActivity.rotateBitmap(bitmap, 180);
            }
            int realWidth = bitmap.getWidth();
            int realHeight = bitmap.getHeight();

            // Scale factors from the reference frame to real pixels: a 4000x3000 bitmap with
            // crW=1000 and crH=750 gives ratioX=ratioY=4, so a crop left of 100 maps to pixel 400.
            float ratioX = (float)realWidth/(float)crW;
            float ratioY = (float)realHeight/(float)crH;

            float ratio = Math.min(ratioX, ratioY);

            int w2 = (int) (crW * ratio);
            int h2 = (int) (crH * ratio);
            int l2 = 0;
            int t2 = 0;
            if (w2 < realWidth) l2 = (realWidth - w2) / 2;
            if (h2 < realHeight) t2 = (realHeight - h2) / 2;
            int pcL2 = 0;
            int pcW2 = 0;
            int pcT2 = 0;
            int pcH2 = 0;

            // Perspective mode needs both flags and at least four x,y pairs; it first takes the
            // whole frame, and the polygon picks the paper later.
            boolean isPerspective = (isPolygon && isSetCropBoundsUsed && (CircumferencePolygonOfPaper != null) && (CircumferencePolygonOfPaper.length >= 8));
            if (isPerspective) {
                pcW2 = (int) (crW * ratioX);
                pcH2 = (int) (crH * ratioY);
                pcL2 = 0;
                pcT2 = 0;
            } else {
                pcL2 = (int) (pcL * ratioX);
                pcT2 = (int) (pcT * ratioY);
                pcW2 = (int) (pcI * ratioX);
                pcH2 = (int) (pcB * ratioY);
            }
            // Clamps the crop rectangle: the origin is kept at or above 0, the size at least 50,
            // and then the size is cut to fit, e.g. a real width of 4000, a left of 3900 and a
            // width of 2000 give a width of 100.
            pcL2 = (pcL2 >= 0) ? pcL2 : 0;
            pcT2 = (pcT2 >= 0) ? pcT2 : 0;
            pcH2 = (pcH2 >= 50) ? pcH2 : 50;
            pcW2 = (pcW2 >= 50) ? pcW2 : 50;
            pcW2 = (pcL2 + pcW2 <= realWidth) ? pcW2 : (realWidth - pcL2);
            pcH2 = (pcT2 + pcH2 <= realHeight) ? pcH2 : (realHeight - pcT2);

            // This can only trigger when the bitmap itself is smaller than the 50-pixel minimum;
            // the crop then falls back to the full bitmap.
            if (pcW2 > realWidth || pcH2 > realHeight) {
                String msg = String.format("doMakePictureInternal Error - width and height switched!!!");
                errorMessage = msg;
                pcW2 = realWidth;
                pcH2 = realHeight;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(pcR);
            // Normalises the angle into 0..359 before classifying it, so -90 becomes 270 and gives
            // rotation index 3; angles that are not multiples of 90 give index 0.
            int pcRwrapped = (pcR + 360) % 360;
            int rotation = (pcRwrapped == 0 ? 0 : (pcRwrapped == 90 ? 1 : (pcRwrapped == 180 ? 2 : (pcRwrapped == 270 ? 3 : 0))));
            Bitmap bmpFinal = null;
            try {
                // Cuts the crop rectangle and applies the rotation in one step; for 90 and 270
                // degrees the result is pcH2 wide and pcW2 tall.
                bmpFinal = Bitmap.createBitmap(bitmap, pcL2, pcT2, pcW2, pcH2, matrix, true);
            } catch (Exception ix) {
                errorMessage = ix.getMessage();
                return false;
            }

            if (bmpFinal == null) {
                Log.e(LOG_TAG, "bmpFinal null");
                return false;
            }

            // The deskew loop runs only when fNX is set, and at most 10 times: each successful
            // pass breaks after one try, and each exception is retried until the count reaches 0,
            // then the method returns false.
            if (!isPerspective) {
                int skewNTryMax = 10;
                while (fNX) {
                    skewNTryMax--;
                    if (skewNTryMax < 0) break;

                    Pix pixToDeskew = null;
                    Pix pix = null;
                    Pix pixGray = null;
                    Pix pixScaledForSkew = null;
                    Pix pixBinarized = null;
                    try {
                        // The skew pipeline works on the cropped result: it normalises the
                        // background, converts to 8 bits per pixel, normalises contrast, applies
                        // Sauvola binarisation, then asks Leptonica for the skew angle in degrees.
                        pixToDeskew = ReadFile.readBitmap(bmpFinal);
                        pixGray = AdaptiveMap.backgroundNormMorph(pixToDeskew);
                        pix = Convert.convertTo8(pixGray);
                        pixScaledForSkew = AdaptiveMap.pixContrastNorm(pix, 10, 15, 80, 2, 1);
                        pixBinarized = Binarize.sauvolaBinarizeTiled(pixScaledForSkew);
                        float skewAngleXY = Skew.findSkew(pixBinarized);

                        // Each Pix is set to null after recycle() so the finally block does not call recycle()
                        // on it a second time.
                        if (pixBinarized != null) {
                            pixBinarized.recycle();
                            pixBinarized = null;
                        }
                        if (pixScaledForSkew != null) {
                            pixScaledForSkew.recycle();
                            pixScaledForSkew = null;
                        }
                        if (pix != null) {
                            pix.recycle();
                            pix = null;
                        }
                        if (pixGray != null) {
                            pixGray.recycle();
                            pixGray = null;
                        }
                        if (pixToDeskew != null) {
                            pixToDeskew.recycle();
                            pixToDeskew = null;
                        }

                        // Only deskew when the detected angle is within a plausible range.
                        if (fNX && Math.abs(skewAngleXY) > 0.5f && Math.abs(skewAngleXY) < 20.0f) {
                            // The skew is added only for the four right angles; any other pcR
                            // keeps its plain value as the draw angle.
                            matrix.reset();
                            int centerCropX = pcL2 + (pcW2 / 2);
                            int centerCropY = pcT2 + (pcH2 / 2);
                            float angle = pcR;
                            switch (pcR) {
                                case 0:
                                    centerCropX += 0;
                                    angle = pcR + skewAngleXY;
                                    break;

                                case 90:
                                    centerCropX += 0;
                                    angle = pcR + skewAngleXY;
                                    break;

                                case 180:
                                    centerCropX += 0;
                                    angle = pcR + skewAngleXY;
                                    break;

                                case 270:
                                    centerCropX += 0;
                                    angle = pcR + skewAngleXY;
                                    break;
                            }

                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                            Matrix clonedMatrix = new Matrix();
                            clonedMatrix.reset();
                            // Moves the crop centre in the full source to the origin, rotates it
                            // by the base rotation plus the skew, then moves it to the centre of
                            // the output, whose sides are swapped for quarter turns.
                            clonedMatrix.postTranslate(-centerCropX, -centerCropY);
                            clonedMatrix.postRotate(angle);
                            switch (rotation) {
                                case 0:
                                case 2:
                                    clonedMatrix.postTranslate(pcW2 / 2, pcH2 / 2);
                                    break;

                                case 1:
                                case 3:
                                    clonedMatrix.postTranslate(pcH2 / 2, pcW2 / 2);
                                    break;

                                default:
                                    break;
                            }

                            // Repaints bmpFinal in place from the uncropped source, so corners
                            // uncovered by the rotation are left white instead of transparent.
                            Canvas canvas = new Canvas(bmpFinal);
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(bitmap, clonedMatrix, paint);
                        }
                        break;
                    } catch (Exception ex) {
                        // Retry until the attempts are used up.
                        errorMessage = ex.getMessage();
                        // With the counter decremented before each try, the tenth consecutive
                        // exception is the one that returns false.
                        if (skewNTryMax <= 0) {
                            return false;
                        }
                    } finally {
                        if (pixBinarized != null) pixBinarized.recycle();
                        if (pixScaledForSkew != null) pixScaledForSkew.recycle();
                        if (pix != null) pix.recycle();
                        if (pixGray != null) pixGray.recycle();
                        if (pixToDeskew != null) pixToDeskew.recycle();
                    }
                }
            } else {
                // The index advances twice per pass, so even entries (x) are scaled by ratioX and
                // odd entries (y) by ratioY.
                for (int i = 0; i < CircumferencePolygonOfPaper.length; i++) {
                    CircumferencePolygonOfPaper[i++] *= ratioX;
                    CircumferencePolygonOfPaper[i] *= ratioY;
                }

                // Shift the corners by NX and NY.
                CircumferencePolygonOfPaper[0] += ((float)NX);
                // The corner order follows srcPoint below (top-left, top-right, bottom-left,
                // bottom-right), so positive offsets move every corner inward.
                CircumferencePolygonOfPaper[1] += ((float)NY);

                CircumferencePolygonOfPaper[2] -= ((float)NX);
                CircumferencePolygonOfPaper[3] += ((float)NY);

                CircumferencePolygonOfPaper[4] += ((float)NX);
                CircumferencePolygonOfPaper[5] -= ((float)NY);

                CircumferencePolygonOfPaper[6] -= ((float)NX);
                CircumferencePolygonOfPaper[7] -= ((float)NY);

                // The output size is the longer of each pair of opposite edges: corners (100,100),
                // (900,120), (110,700) and (880,690) give a width of max(800,770)=800 and a height
                // of max(600,570)=600.
                float a1 = Math.abs(CircumferencePolygonOfPaper[0] - CircumferencePolygonOfPaper[2]);
                float a2 = Math.abs(CircumferencePolygonOfPaper[4] - CircumferencePolygonOfPaper[6]);
                float pcW_ = Math.max(a1, a2);
                float b1 = Math.abs(CircumferencePolygonOfPaper[1] - CircumferencePolygonOfPaper[5]);
                float b2 = Math.abs(CircumferencePolygonOfPaper[3] - CircumferencePolygonOfPaper[7]);
                float pcH_ = Math.max(b1, b2);

                // adjust for tilt.
                if ((cropBoundsSceneAspectRatio != 0) && (Math.abs(cropBoundsSceneAspectRatio) < 30)) {
                    double theta = cropBoundsSceneAspectRatio;
                    double d0 = Math.abs(Math.cos(theta* (Math.PI/180)));
                    if (d0 > 0) pcW_ = (float)(pcW_ / d0);
                }
                if ((cropBoundsLength != 0) && (Math.abs(cropBoundsLength) < 30)) {
                    double theta = cropBoundsLength;
                    double d0 = Math.abs(Math.cos(theta* (Math.PI/180)));
                    if (d0 > 0) pcH_ = (float)(pcH_ / d0);
                }

                // Caps the size at the bitmap's size; a non-positive size is only logged, and the
                // plain cropped bmpFinal is kept.
                pcW_ = (pcW_ > realWidth) ? realWidth : pcW_;
                pcH_ = (pcH_ > realHeight) ? realHeight : pcH_;
                int pcW2_ = (int) pcW_;
                int pcH2_ = (int) pcH_;
                if ((pcW2_ <= 0) || (pcH2_ <= 0)) {
                    Log.e(LOG_TAG, String.format("FAILURE!!! pcW:%d pcH:%d", pcW2_, pcH2_));
                } else {
                    Bitmap bmpTemp = Bitmap.createBitmap((int) pcW2_, (int) pcH2_, Bitmap.Config.ARGB_8888);
                    Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Canvas sceneCanvas = new Canvas(bmpTemp);
                    Matrix perspectiveMatrix = new Matrix();

                    float[] srcPoint = new float[] { 0, 0, pcW_, 0, 0, pcH_, pcW_, pcH_ };
                    // Builds the transform that sends the four polygon corners to the corners of a
                    // pcW_ x pcH_ rectangle, so drawing the full source through it yields the
                    // flattened paper.
                    perspectiveMatrix.setPolyToPoly(CircumferencePolygonOfPaper, 0, srcPoint, 0, srcPoint.length >> 1);

                    sceneCanvas.drawBitmap(bitmap, perspectiveMatrix, paint1);

                    bmpFinal.recycle();

                    // The output is turned by the base rotation plus 180 when mirrored, e.g.
                    // mirrored with pcR 90 gives 270; zero skips the rotation.
                    int rot = isMirrorBmp ? 180 : 0;
                    rot += pcR;
                    if (rot != 0) {
                        bmpTemp = MainActivity.rotateBitmap(bmpTemp, rot);
                    }

                    // Copies into a new mutable bitmap of the same config and frees the temporary
                    // one, so bmpFinal always ends up as a bitmap this method owns.
                    Bitmap bmp = bmpTemp.copy(bmpTemp.getConfig(), true);
                    bmpTemp.recycle();
                    bmpFinal = bmp;
                }
            }

            // Apply a color correction matrix to the bitmap.
            if (!isHighQ && MainActivity.isBlackWhiteMode()) {
                // Only low-quality output in the app's black-and-white mode is corrected; the
                // offsets come from differences of three crop-helper values, picked by whether the
                // page is the right one.
                ColorMatrixTool colorMatrix = new ColorMatrixTool();
                colorMatrix.reset();

                boolean fL = (pageOrientation == PageSingleLeftRightBoth.Right);
                int bF = AppLog.cropHelper.getThird(fL);
                int gF = AppLog.cropHelper.getSecond(fL);
                int rF = AppLog.cropHelper.getFirst(fL);
                colorMatrix.setTranslate(0, (bF - gF), (bF - rF));

                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                // The draw filter adds bitmap filtering to every draw on this canvas, and the
                // matrix is identity, so the image is redrawn 1:1 with only the color filter
                // applied.
                PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                Matrix matrix1 = new Matrix();
                Bitmap bmpF2 = Bitmap.createBitmap(bmpFinal.getWidth(), bmpFinal.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmpF2);
                canvas.setDrawFilter(pfd);
                paint.setColorFilter(colorMatrix.getColorFilter());
                canvas.drawBitmap(bmpFinal, matrix1, paint);

                // Both branches leave the processed image in bitmap, which is what doInBackground
                // works on next.
                bitmap = bmpF2;
            } else {
                bitmap = bmpFinal;
            }
        } catch (Exception ix) {
            ix.printStackTrace();
            errorMessage = ix.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Copies the image at scale 1.0, then converts it to 8 bits per pixel; each Pix is recycled
     * once the next exists, and on exception bitmap is left unchanged and only a log entry is
     * written.
     */
    private void convertToGrayscale() {
        try {
            Pix p = ReadFile.readBitmap(bitmap);
            Pix px = Scale.scaleWithoutSharpening(p, 1.0f);
            p.recycle();

            Pix pxfinal = Convert.convertTo8(px);
            px.recycle();

            Bitmap bmpSave = WriteFile.writeBitmap(pxfinal);
            pxfinal.recycle();

            bitmap = bmpSave;
        } catch (Exception ex) {
            AppLog.appendLog(String.format("%s convert2Grayscale Ex:%s", LOG_TAG, ex.getMessage()), true);
        }
    }

    /**
     * Runs the same chain as the deskew step (8-bit, background normalisation, contrast
     * normalisation, Sauvola) and replaces bitmap with the binarised image; any failure is only
     * logged, so the task still reports success.
     */
    private void convertToBlackAndWhite() {
        try {
            Pix p = ReadFile.readBitmap(bitmap);
            Pix px = Scale.scaleWithoutSharpening(p, 1.0f);
            p.recycle();

            Pix pGray = Convert.convertTo8(px);
            px.recycle();

            Pix pNorm = AdaptiveMap.backgroundNormMorph(pGray);
            pGray.recycle();

            Pix pContrast = AdaptiveMap.pixContrastNorm(pNorm, 10, 15, 80, 2, 1);

            // If contrast normalisation gives null, the background-normalised image is binarised
            // instead.
            Pix pBW = Binarize.sauvolaBinarizeTiled(pContrast == null ? pNorm : pContrast);
            // A null binarisation result leaves the original bitmap in place and not recycled.
            if (pBW != null) {
                bitmap.recycle();
                bitmap = WriteFile.writeBitmap(pBW);
                pBW.recycle();
            }

            if (pContrast != null) pContrast.recycle();
            pNorm.recycle();
        } catch (Exception ex) {
            AppLog.appendLog(String.format("%s convert2BW Ex:%s", LOG_TAG, ex.getMessage()), true);
        }
    }

    /**
     * Returns false on any failure, with errorMessage set by whichever step failed; onPostExecute
     * receives the value on the UI thread.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        String finalPath = null;

        try {
            // Requests full-size ARGB_8888 pixels with no density scaling, so the pixel size
            // matches what the crop ratios are computed against.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A failed decode leaves bitmap null; makeBitmapInternal then throws on its first use
            // and the task returns false.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // Cropping and rotation must run first, because every later step works on the cropped
            // image in bitmap.
            if (!parseParameters(parameterString)) {
                return false;
            }

            if (!removeBackground) {
                if (colorMode == ColorModeType.GrayScale) {
                    convertToGrayscale();
                } else if (colorMode == ColorModeType.BW) {
                    convertToBlackAndWhite();
                }
            }

            // Background removal needs an alpha channel, so alpha is turned on and the image is
            // read with it before Leptonica processes it.
            if (removeBackground) {
                bitmap.setHasAlpha(true);
                Pix pixIn = ReadFile.readBitmapWithAlpha(bitmap);
                Pix pixOut = Edge.removeBackground(pixIn, 1.0f, ColorModeType.RemoveBackground.getValue());
                pixIn.recycle();

                if (pixOut == null) {
                    return false;
                }

                // The output always goes to the same name in the given directory, and the existing
                // file is deleted first.
                finalPath = String.format("%s%s%s", directory, File.separator, fileName);
                File f = new File(finalPath);
                // An existing file is replaced by the new signature.
                if (f.exists()) {
                    f.delete();
                }

                // Writes the Pix in the format implied by the file's .png name; a failed write
                // reports a localised save error.
                boolean written = WriteFile.writeImpliedFormat(pixOut, f);
                pixOut.recycle();
                if (!written) {
                    errorMessage = MainActivity.getLocalizedString("error_file_save");
                    return false;
                }

                bitmap.recycle();
                // Reloads the saved file so the bitmap shown matches what was written, then
                // records the path both in the static field and in preferences.
                bitmap = BitmapFactory.decodeFile(finalPath);
                MainActivity.signaturePath = finalPath;
                activity.savePreference("PathSignature", MainActivity.signaturePath);
            }
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Called on the UI thread for each progress value; only the first value in values is used.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressBar != null) {
            // The bar starts indeterminate, and the first real value switches it to a determinate
            // bar.
            if (indeterminate) {
                indeterminate = false;
                progressBar.setIndeterminate(indeterminate);
            }

            progressBar.setProgress(values[0].intValue());
        }
    }

    /**
     * Runs on the UI thread before doInBackground, so the bar is visible while the work runs.
     */
    @Override
    protected void onPreExecute() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread with doInBackground's result; any exception from the view code is
     * caught and shown as an error.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            // In camera-preview mode the sign layout is shown and the current bitmap goes to its
            // DrawImageView; result is not consulted in this branch.
            if (inCameraPreview) {
                activity.showCameraPreview(true);

                FrameLayout previewFrame = activity.findViewById(R.id.camera_preview);
                View cameraLayout = previewFrame.findViewById(MainActivity.signLayoutId);
                if (cameraLayout != null) {
                    cameraLayout.setVisibility(View.VISIBLE);
                    View drawImageViewV = cameraLayout.findViewById(MainActivity.drawImageViewId);
                    if (drawImageViewV != null) {
                        DrawImageView imageView = (DrawImageView) drawImageViewV;
                        imageView.setSignBitmap(bitmap, removeBackground);
                    }
                }
            } else {
                // The editor view is re-enabled whether or not the task succeeded.
                if (activity.editorView != null) activity.editorView.setEnabled(true);

                if (result) {
                    if (activity.editorView != null) activity.editorView.setSignBitmap(bitmap, removeBackground);
                } else {
                    // A failure is shown only when errorMessage was set, placed using the preview
                    // toolbar's height.
                    if (errorMessage != null) activity.showMessage(errorMessage, activity.previewView.getToolbarHeight());
                }
            }
        } catch (Exception ex) {
            activity.showError(ex.getMessage());
        }
    }
}
