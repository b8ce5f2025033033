package com.brivetia.skanappplus;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLog extends FileObserver {
    /**
     * Static, so both JPEG writers are serialized across every AppLog instance, not just within
     * one observer.
     */
    private static final Object lockGDrive = new Object();
    public volatile int attempts;
    public final int eventMask;
    public final int eventMask2;
    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
   public static int timeoutMillis = 20000;
   public static PageMargins cropHelper = new PageMargins();

    static class StatusItem {
        public boolean active;
        public String value;
        public boolean complete;

        public StatusItem(boolean active, String value, boolean complete) {
            this.active = active;
            this.value = value;
            this.complete = complete;
        }
    }


    public static boolean saveJpegToPath(Bitmap bitmap, String path, int quality) {

        synchronized (AppLog.lockGDrive) {
            boolean imageSaved = false;
            FileOutputStream fos = null;
            // Up to 10 attempts with 500 ms between failures, so a path that never opens blocks
            // the lock about 5 s before returning false.
            int tryCount = 10;
            String errorMsg = "";
            while (!imageSaved && tryCount-- > 0) {
                try {
                    File file = new File(path);
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                    // Forces the bytes to storage before success is reported, so a true result
                    // means the file is complete on disk and not just buffered.
                    fos.getFD().sync();
                    fos.close();
                    imageSaved = true;
                } catch (Exception e) {
                    // Only the last attempt's message survives and is logged once after all
                    // retries fail.
                    errorMsg = String.format("%s %s %s", logTag, e.getMessage(), path);
                    imageSaved = false;
                    try {
                        // The pause also runs after the tenth failure, just before giving up.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        // Set interrupted flag as the current thread has caught an InterruptedException.
                        Thread.currentThread().interrupt();
                        // Throw a generic runtime exception to continue unwinding the stack.
                        throw new RuntimeException(e);
                    }
                }
            }

            if (!imageSaved) {
                appendLog(errorMsg, true);
            }
            return imageSaved;
        }
    }


    private boolean saveJpegToFile(Bitmap bitmap, File file, int quality) {

        synchronized (AppLog.lockGDrive) {
            boolean imageSaved = false;
            FileOutputStream fos = null;
            int tryCount = 10;
            String errorMsg = "";
            while (!imageSaved && tryCount-- > 0) {
                try {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                    fos.getFD().sync();
                    fos.close();
                    imageSaved = true;
                } catch (Exception e) {
                    errorMsg = String.format("%s %s %s", logTag, e.getMessage(), file.getAbsolutePath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();

                        // Set interrupted flag as the current thread has caught an InterruptedException.
                        Thread.currentThread().interrupt();
                        // Throw a generic runtime exception to continue unwinding the stack.
                        throw new RuntimeException(e1);
                    }
                    imageSaved = false;
                }
            }

            if (!imageSaved) {
                appendLog(errorMsg, true);
            }
            return imageSaved;
        }
    }

   /**
    * True only while autoCrop runs, reset in its finally block; static, so it is shared by all
    * instances.
    */
   public static boolean cancelled = false;

    public void autoCrop(Bitmap inputBmp, PageSingleLeftRightBoth pageOrdering) {
        try {
            cancelled = true;
            int redVal = 0;
            int greenVal = 0;
            int blueVal = 0;
            int[] histogramR = new int[256];
            int[] histogramG = new int[256];
            int[] histogramB = new int[256];
            double totalRed = 0;
            double totalGreen = 0;
            double totalBlue = 0;
            int hiRedPeak = 0;
            int hiGreenPeak = 0;
            int hiBluePeak = 0;
            int lowRedPeak = -1;
            int lowGreenPeak = -1;
            int lowBluePeak = -1;
            int minRedPercentile;
            int minGreenPercentile;
            int minBluePercentile;
            int maxRedPercentile = -1;
            int maxGreenPercentile = -1;
            int maxBluePercentile = -1;
            Bitmap image = inputBmp;
            int pixelCount;
            int w = image.getWidth();
            int h = image.getHeight();
            int trimSize = 100;
            int[] pixels;

            // Only images larger than 100 px on both sides are shrunk so the longer side becomes
            // 100; e.g. 2000x1500 gives 100x75. Smaller images are read at full size.
            if (w > trimSize && h > trimSize) {
                int tw, th;
                if (w > h) {
                    float scale = ((float) trimSize) / w;
                    tw = (int) (scale * w);
                    th = (int) (scale * h);
                } else {
                    float scale = ((float) trimSize) / h;
                    th = (int) (scale * h);
                    tw = (int) (scale * w);
                }

                image = Bitmap.createScaledBitmap(inputBmp, tw, th, true);
                w = tw;
                h = th;

                pixelCount = w * h;
                pixels = new int[pixelCount];
                image.getPixels(pixels, 0, w, 0, 0, w, h);

                // Only the scaled copy is recycled; the caller's bitmap stays usable.
                image.recycle();

            } else {

                pixelCount = w * h;
                pixels = new int[pixelCount];
                image.getPixels(pixels, 0, w, 0, 0, w, h);
            }

            int pc = 0;
            ColorMatrixTool colorMatrixTool = new ColorMatrixTool();
            colorMatrixTool.reset();
            for (pc = 0; pc < pixelCount; pc++) {
                int pixel = pixels[pc];
                redVal = Color.red(pixel);
                greenVal = Color.green(pixel);
                blueVal = Color.blue(pixel);
                // Channel values are 0..255, so each level indexes its bin directly.
                histogramR[redVal]++;
                histogramG[greenVal]++;
                histogramB[blueVal]++;
            }

            for (int t = 0; t < histogramR.length; t++) {
                // Strict comparison keeps the lowest level when two levels tie for the peak.
                if (histogramR[t] > histogramR[hiRedPeak])
                    hiRedPeak = t;
                if (histogramG[t] > histogramG[hiGreenPeak])
                    hiGreenPeak = t;
                if (histogramB[t] > histogramB[hiBluePeak])
                    hiBluePeak = t;

                totalRed += histogramR[t];
                totalGreen += histogramG[t];
                totalBlue += histogramB[t];

                if (lowRedPeak == -1)
                    if (histogramR[t] > 0)
                        lowRedPeak = t;

                if (lowGreenPeak == -1)
                    if (histogramG[t] > 0)
                        lowGreenPeak = t;

                if (lowBluePeak == -1)
                    if (histogramB[t] > 0)
                        lowBluePeak = t;
            }

            for (int t = histogramR.length - 1; t >= 0; t--) {
                if (maxRedPercentile == -1)
                    if (histogramR[t] > 0)
                        maxRedPercentile = t;

                if (maxGreenPercentile == -1)
                    if (histogramG[t] > 0)
                        maxGreenPercentile = t;

                if (maxBluePercentile == -1)
                    if (histogramB[t] > 0)
                        maxBluePercentile = t;
            }

            double halfTotalRed = totalRed / 2.0;
            double halfTotalGreen = totalGreen / 2.0;
            double halfTotalBlue = totalBlue / 2.0;

            // level at which the running count passes half of the pixels;
            // the lowest used level when the highest used level is reached first
            int percentile = 0;
            // E.g. levels 10 (30 px), 50 (40 px), 200 (30 px): half is 50, 30 fits, 30+40 does
            // not, so the result is 50. With 10 (40 px) and 200 (60 px) the walk reaches 200 and
            // falls back to 10.
            for (minRedPercentile = lowRedPeak; minRedPercentile < maxRedPercentile; minRedPercentile++) {
                if (percentile + histogramR[minRedPercentile] <= halfTotalRed) {
                    percentile += histogramR[minRedPercentile];
                } else {
                    break;
                }
            }
            // Also covers a single-level channel, where the loop never runs because lowest equals
            // highest.
            if (minRedPercentile >= maxRedPercentile) {
                minRedPercentile = lowRedPeak;
            }

            percentile = 0;
            for (minGreenPercentile = lowGreenPeak; minGreenPercentile < maxGreenPercentile; minGreenPercentile++) {
                if (percentile + histogramG[minGreenPercentile] <= halfTotalGreen) {
                    percentile += histogramG[minGreenPercentile];
                } else {
                    break;
                }
            }
            if (minGreenPercentile >= maxGreenPercentile) {
                minGreenPercentile = lowGreenPeak;
            }

            percentile = 0;
            for (minBluePercentile = lowBluePeak; minBluePercentile < maxBluePercentile; minBluePercentile++) {
                if (percentile + histogramB[minBluePercentile] <= halfTotalBlue) {
                    percentile += histogramB[minBluePercentile];
                } else {
                    break;
                }
            }
            if (minBluePercentile >= maxBluePercentile) {
                minBluePercentile = lowBluePeak;
            }

            // Reached only on success; shared static cropHelper keeps its previous margins
            // otherwise.
            cropHelper.setValues(minRedPercentile, minGreenPercentile, minBluePercentile, pageOrdering);

        } catch (Exception ex) {
            // the margins are left unchanged when the histogram cannot be evaluated
        }finally {
            cancelled = false;
        }
    }

    private boolean isCgFile (String name) {
        // The check is case-sensitive, so ".CG" does not match.
        return  name.endsWith(".cg");
    }

    public static  int extractTotalParcels(String path) {
        int extractedCount = 0;
        BufferedReader br = null;
        try {
            File inputCgFile = new File(path);
            String filename = inputCgFile.getName();
            // rejects files whose name is not numeric
            Integer.parseInt(filename.substring(0, filename.lastIndexOf(".cg")));
            br = new BufferedReader(new FileReader(inputCgFile));

            String line;
            StringBuilder result = new StringBuilder();

            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so line breaks inside the file carry no
                // meaning.
                result.append(line);
            }

            String closedGroup = result.toString();
            String[] segments = closedGroup.split("\\#");
            if (segments != null && segments.length > 0) {
                String highLevelSegment = segments[0];
                // A file with no '#' has one segment and throws here, returning 0; only the second
                // segment is read.
                String lowLevelSegment = segments[1];
                String[] messages = lowLevelSegment.split("\\$");
                if (messages != null && messages.length > 0) {

                    for (String row : messages) {
                        if (!row.isEmpty()) {
                            // Each message is "<type>Z<count>": the type is decimal, the count
                            // hexadecimal, e.g. "3Z1A" gives a count of 26.
                            String[] detail = row.split("Z");
                            if (detail != null && detail.length >= 2) {
                                DestinationType destinationType = DestinationType.fromValue(Integer.parseInt(detail[0]));
                                int parcelCount = Integer.parseInt(detail[1], 16);

                                // The first None message wins; later messages are ignored.
                                if(destinationType == DestinationType.None){
                                    extractedCount = parcelCount;
                                    break;
                                }

                            } else {
                                // Malformed messages are logged and skipped; the scan goes on.
                                String extractError = String.format("extractTotalParcelsFromClosedGroup. Invalid format: %s", path);
                                appendLog( extractError, true);
                            }
                        }
                    }
                }
            }

        }catch (Exception ex){
            // malformed groups count as zero parcels
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 0 both when no None message exists and when parsing failed, so callers cannot tell these
        // apart.
        return extractedCount;
    }
}
