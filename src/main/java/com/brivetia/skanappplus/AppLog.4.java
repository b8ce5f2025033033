package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.FileObserver;

public class AppLog extends FileObserver
{
    private volatile boolean observing;

    public final int flagValue;

    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String CONTENT_DIR = "SkanAppPlus/Content";

    static class PendingItem {
        public String path;
        public boolean success;
        public boolean flagged;
        public PendingItem(boolean success, String path, boolean flagged){
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
    }

    private boolean makePictureFromSpec(String sourcePath, String spec, StringBuilder destMatPath) {
        try {
            // Fields 0 to 11 are hex and "Z" is not a hex digit, so it cannot appear inside them.
            String[] arr = spec.split("Z");
            if (arr != null && arr.length >= 2)
            {
                int pictureID = Integer.parseInt(arr[0], 16);
                // spec version; newer specs than the app supports are rejected
                int bg1 = Integer.parseInt(arr[1], 16);
                if (bg1 > MainActivity.maxSpecVersion) return false;
                int bg2 = Integer.valueOf(arr[2], 16);
                int bg3 = Integer.parseInt(arr[3], 16);
                int bg4 = Integer.valueOf(arr[4], 16);
                int bg5 = Integer.parseInt(arr[5], 16);
                int bg6 = Integer.parseInt(arr[6], 16);
                int bg7 = Integer.parseInt(arr[7], 16);
                int bg8 = Integer.parseInt(arr[8], 16);
                int bg9 = Integer.parseInt(arr[9], 16);
                int bg10 = Integer.parseInt(arr[10], 16);
                int bg11 = Integer.parseInt(arr[11], 16);
                // Fields 12 and 13 are decimal, unlike the hex fields before them.
                int accent = Integer.parseInt(arr[12]);
                int hotspot = Integer.parseInt(arr[13]);
                String picOrientation = arr[14];
                boolean bViewUIOn = arr[15].equalsIgnoreCase("T");
                boolean bKeepInternal = arr[16].equalsIgnoreCase("T");
                int index = 17;
                boolean bGenerateCropped = false;
                if (index < arr.length){
                    bGenerateCropped = arr[index++].equalsIgnoreCase("T");
                }
                boolean isOffset = false;
                boolean isRotated = false;
                float[] matrices = null;
                int angle = 0;
                int redEye = 0;
                int extraFlags = 0;
                // An unknown orientation letter leaves the page as Single.
                PageSingleLeftRightBoth pageSingleLeftRightBoth = PageSingleLeftRightBoth.Single;
                switch (picOrientation) {
                    case "S": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Single; break;
                    case "L": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Left; break;
                    case "R": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Right; break;
                    case "B": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Both; break;
                    default:
                        break;
                }
                // version 2 specs carry extra fields
                if (bg1 == 2) {
                    // Version-2 fields are read from the running index, so they always sit after
                    // field 17, the cropped flag.
                    isOffset = arr[index++].equalsIgnoreCase("T");
                    isRotated = arr[index++].equalsIgnoreCase("T");
                    angle = Integer.parseInt(arr[index++]);
                    redEye = Integer.parseInt(arr[index++]);
                    extraFlags = Integer.parseInt(arr[index++], 16);
                    if (isOffset && isRotated) {
                        // The float matrix is present only when the picture is both offset and
                        // rotated.
                        matrices = parseHexFloats(arr[index]);
                    }
                }
                // pictureID is parsed as hex but the suffix prints it in decimal, so a first field
                // of "1A" gives ".26".
                boolean r = makePictureInternal(sourcePath, pictureID, bg2, bg3, bg4, bg5, bGenerateCropped, extraFlags, bg6, bg7, bg8, bg9, bg10, isOffset, isRotated, angle, redEye, matrices, bg11 == 1, accent, hotspot, pageSingleLeftRightBoth, bViewUIOn, bKeepInternal, String.format(".%d", Integer.valueOf(pictureID)), destMatPath);
                return r;
            }
        } catch (Exception ex) {
            // Any bad hex or decimal field, or a spec with too few fields, ends here and the
            // method returns false.
            appendLog(String.format("doMakePicture. Ex:%s Path:%s", ex.getMessage(), sourcePath), true);
        }
        return false;
    }

    private long getAvailableMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates each figure to whole megabytes before subtracting.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        return maxMemory - usedMemory;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Adding 360 maps negative angles into range, e.g. -90 becomes 270; this holds only for
        // degree >= -360.
        int normalized = (degree + 360) % 360;
        if (normalized == 90 || normalized == 270) {
            bitmap.getWidth();
            bitmap.getHeight();
            bitmap.getHeight();
            bitmap.getWidth();
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
