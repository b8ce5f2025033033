// Stand-in replacing tess-two's com.googlecode.leptonica.android.WriteFile, for running off-device: builds an
// android.graphics.Bitmap from the Pix in Java and writes it with Bitmap.compress.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class WriteFile {
    /** An ARGB_8888 bitmap of the Pix: 1 bpp as black on white, 8 bpp as gray, 32 bpp as its colours. */
    public static Bitmap writeBitmap(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        int[] src = pixs.data();
        int[] colors = new int[src.length];
        switch (pixs.depth) {
            case 1:
                for (int i = 0; i < src.length; i++)
                    colors[i] = src[i] != 0 ? 0xff000000 : 0xffffffff;
                break;
            case 8:
                for (int i = 0; i < src.length; i++) {
                    int g = src[i];
                    colors[i] = 0xff000000 | (g << 16) | (g << 8) | g;
                }
                break;
            default:
                for (int i = 0; i < src.length; i++)
                    colors[i] = pixs.hasAlpha ? src[i] : src[i] | 0xff000000;
                break;
        }
        Bitmap bmp = Bitmap.createBitmap(pixs.width, pixs.height, Bitmap.Config.ARGB_8888);
        bmp.setHasAlpha(pixs.hasAlpha);
        bmp.setPixels(colors, 0, pixs.width, 0, 0, pixs.width, pixs.height);
        return bmp;
    }

    /**
     * Writes the Pix in the format its file name implies: JPEG for .jpg and .jpeg, PNG otherwise (PNG
     * keeps the alpha of a 32 bpp Pix). Returns whether the file was written.
     */
    public static boolean writeImpliedFormat(Pix pixs, File file) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (file == null)
            throw new IllegalArgumentException("Destination file must be non-null");
        String name = file.getName().toLowerCase(Locale.US);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
            format = Bitmap.CompressFormat.JPEG;
        Bitmap bmp = writeBitmap(pixs);
        boolean written = false;
        try (OutputStream out = new FileOutputStream(file)) {
            written = bmp.compress(format, 95, out);
        } catch (IOException ex) {
            written = false;
        } finally {
            bmp.recycle();
        }
        if (!written)
            file.delete();
        return written;
    }
}
