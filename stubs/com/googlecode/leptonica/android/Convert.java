// Stand-in replacing tess-two's com.googlecode.leptonica.android.Convert, for running off-device: the depth
// conversion is done in Java.
package com.googlecode.leptonica.android;

public class Convert {
    /** An 8 bpp gray copy: colours by their luminance, 1 bpp as 0 for black and 255 for white. */
    public static Pix convertTo8(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return new Pix(pixs.width, pixs.height, 8, false, gray(pixs));
    }

    /** The gray values 0..255 of any Pix, one per pixel. */
    static int[] gray(Pix pixs) {
        int[] src = pixs.data();
        int[] out = new int[src.length];
        switch (pixs.depth) {
            case 1:
                for (int i = 0; i < src.length; i++)
                    out[i] = src[i] != 0 ? 0 : 255;
                break;
            case 8:
                System.arraycopy(src, 0, out, 0, src.length);
                break;
            default:
                for (int i = 0; i < src.length; i++)
                    out[i] = luminance(src[i]);
                break;
        }
        return out;
    }

    static int luminance(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return (r * 299 + g * 587 + b * 114 + 500) / 1000;
    }
}
