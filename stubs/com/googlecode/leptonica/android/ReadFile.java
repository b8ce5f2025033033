// Stand-in replacing tess-two's com.googlecode.leptonica.android.ReadFile, for running off-device: reads the
// pixels of an android.graphics.Bitmap in Java.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadFile {
    /** A 32 bpp Pix of the bitmap's colours, made opaque. */
    public static Pix readBitmap(Bitmap bmp) {
        return read(bmp, false);
    }

    /**
     * A 32 bpp Pix of the bitmap's colours that keeps their alpha (not in tess-two: the app's own build
     * added it for the signature and the preview frames).
     */
    public static Pix readBitmapWithAlpha(Bitmap bmp) {
        return read(bmp, true);
    }

    /** Decodes a JPEG, PNG or other image file the platform reads; null when it cannot be decoded. */
    public static Pix readFile(File file) {
        if (file == null)
            throw new IllegalArgumentException("File must be non-null");
        if (!file.exists())
            throw new IllegalArgumentException("File does not exist");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp;
        try (InputStream in = new FileInputStream(file)) {
            bmp = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException ex) {
            return null;
        }
        if (bmp == null)
            return null;
        try {
            return readBitmap(bmp);
        } finally {
            bmp.recycle();
        }
    }

    private static Pix read(Bitmap bmp, boolean keepAlpha) {
        if (bmp == null)
            throw new IllegalArgumentException("Bitmap must be non-null");
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        if (!keepAlpha) {
            for (int i = 0; i < pixels.length; i++)
                pixels[i] |= 0xff000000;
        }
        return new Pix(w, h, 32, keepAlpha, pixels);
    }
}
