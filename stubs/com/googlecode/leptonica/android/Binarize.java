// Stand-in replacing tess-two's com.googlecode.leptonica.android.Binarize, for running off-device: the
// thresholding is done in Java on the Pix's pixels.
package com.googlecode.leptonica.android;

public class Binarize {
    /** Half width of the square window over which the local mean and deviation are taken. */
    private static final int WINDOW_HALF_WIDTH = 15;
    /** Weight of the local deviation in the threshold. */
    private static final float FACTOR = 0.35f;
    /** The deviation at which the threshold equals the local mean. */
    private static final float DYNAMIC_RANGE = 128f;

    /**
     * Sauvola binarisation of an 8 bpp image: a pixel is black (1) when it is at or below
     * mean * (1 + FACTOR * (deviation / DYNAMIC_RANGE - 1)) of the window around it. The image is
     * worked through in bands of rows, so only a few rows of sums are held at a time. Returns a 1 bpp
     * Pix.
     */
    public static Pix sauvolaBinarizeTiled(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (pixs.depth != 8)
            throw new IllegalArgumentException("Source pix depth must be 8bpp");
        int w = pixs.width;
        int h = pixs.height;
        int[] src = pixs.data();
        int r = WINDOW_HALF_WIDTH;
        // column sums over the rows of the current window
        long[] colSum = new long[w];
        long[] colSq = new long[w];
        int top = 0;
        int bottom = -1;
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            int wantTop = Math.max(0, y - r);
            int wantBottom = Math.min(h - 1, y + r);
            while (bottom < wantBottom) {
                bottom++;
                for (int x = 0; x < w; x++) {
                    int v = src[bottom * w + x];
                    colSum[x] += v;
                    colSq[x] += v * v;
                }
            }
            while (top < wantTop) {
                for (int x = 0; x < w; x++) {
                    int v = src[top * w + x];
                    colSum[x] -= v;
                    colSq[x] -= v * v;
                }
                top++;
            }
            int rows = bottom - top + 1;
            long sum = 0;
            long sq = 0;
            int left = 0;
            int right = -1;
            for (int x = 0; x < w; x++) {
                int wantLeft = Math.max(0, x - r);
                int wantRight = Math.min(w - 1, x + r);
                while (right < wantRight) {
                    right++;
                    sum += colSum[right];
                    sq += colSq[right];
                }
                while (left < wantLeft) {
                    sum -= colSum[left];
                    sq -= colSq[left];
                    left++;
                }
                double n = (double) rows * (right - left + 1);
                double mean = sum / n;
                double dev = Math.sqrt(Math.max(0.0, sq / n - mean * mean));
                double threshold = mean * (1.0 + FACTOR * (dev / DYNAMIC_RANGE - 1.0));
                out[y * w + x] = src[y * w + x] <= threshold ? 1 : 0;
            }
        }
        return new Pix(w, h, 1, false, out);
    }
}
