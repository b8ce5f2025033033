// Stand-in replacing tess-two's com.googlecode.leptonica.android.Pix, for running off-device: the image is held
// in Java arrays instead of a native leptonica PIX.
package com.googlecode.leptonica.android;

/**
 * An image of depth 1, 8 or 32 bits per pixel. Each pixel takes one int of the data array, row by row:
 * 1 bpp holds 1 for a black (foreground) pixel and 0 for white, 8 bpp a gray value 0..255, 32 bpp an ARGB
 * colour. A 32 bpp image read without alpha holds opaque colours.
 */
public class Pix {
    final int width;
    final int height;
    final int depth;
    /** True when the alpha of a 32 bpp image is meant, as after ReadFile.readBitmapWithAlpha. */
    final boolean hasAlpha;
    private int[] data;

    Pix(int width, int height, int depth, boolean hasAlpha, int[] data) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("Pix size must be positive");
        if (depth != 1 && depth != 8 && depth != 32)
            throw new IllegalArgumentException("Pix depth must be 1, 8 or 32");
        if (data.length != width * height)
            throw new IllegalArgumentException("Pix data does not match its size");
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.hasAlpha = hasAlpha;
        this.data = data;
    }

    Pix(int width, int height, int depth) {
        this(width, height, depth, false, new int[width * height]);
    }

    /** The pixel array; throws once the image is recycled. */
    int[] data() {
        if (data == null)
            throw new IllegalStateException("Pix has been recycled");
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Bits per pixel: 1, 8 or 32. */
    public int getDepth() {
        return depth;
    }

    /** Frees the pixels; the Pix must not be used afterwards. */
    public void recycle() {
        data = null;
    }
}
