// Stand-in replacing tess-two's com.googlecode.leptonica.android.Skew, for running off-device: the skew is
// found in Java on the Pix's pixels.
package com.googlecode.leptonica.android;

public class Skew {
    /** Largest skew, in degrees either way, that is searched. */
    private static final float SWEEP_RANGE = 20f;
    private static final float SWEEP_STEP = 0.25f;
    private static final float FINE_STEP = 0.05f;
    /** Longest side of the reduced image the search runs on. */
    private static final int WORK_SIDE = 1000;
    /** Fewer black pixels than this give no skew. */
    private static final int MIN_PIXELS = 200;

    /**
     * The skew of the text lines of a 1 bpp image, in degrees: the rotation, clockwise as shown, that
     * makes them level (lines rising to the right give a positive angle). The angle is the one at which
     * the black pixels, summed along slanted rows, give the sharpest row profile. Returns 0 when the image
     * holds too little to measure or no slant beats level.
     */
    public static float findSkew(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        int w = pixs.width;
        int h = pixs.height;
        int[] src = pixs.data();
        int reduce = Math.max(1, (Math.max(w, h) + WORK_SIDE - 1) / WORK_SIDE);
        int rw = (w + reduce - 1) / reduce;
        int rh = (h + reduce - 1) / reduce;
        boolean[] black = new boolean[rw * rh];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = src[y * w + x];
                boolean on = pixs.depth == 1 ? v != 0 : (pixs.depth == 8 ? v < 128 : Convert.luminance(v) < 128);
                if (on)
                    black[(y / reduce) * rw + x / reduce] = true;
            }
        }
        int count = 0;
        for (boolean b : black)
            if (b) count++;
        if (count < MIN_PIXELS)
            return 0f;
        int[] xs = new int[count];
        int[] ys = new int[count];
        int k = 0;
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                if (black[y * rw + x]) {
                    xs[k] = x - rw / 2;
                    ys[k] = y;
                    k++;
                }
            }
        }
        int margin = (int) Math.ceil(rw / 2.0 * Math.tan(Math.toRadians(SWEEP_RANGE + 1f))) + 1;
        int[] profile = new int[rh + 2 * margin];

        double levelScore = score(xs, ys, 0f, margin, profile);
        float best = 0f;
        double bestScore = levelScore;
        for (float a = -SWEEP_RANGE; a <= SWEEP_RANGE + 1e-4f; a += SWEEP_STEP) {
            double s = score(xs, ys, a, margin, profile);
            if (s > bestScore) {
                bestScore = s;
                best = a;
            }
        }
        float coarse = best;
        for (float a = coarse - SWEEP_STEP; a <= coarse + SWEEP_STEP + 1e-4f; a += FINE_STEP) {
            double s = score(xs, ys, a, margin, profile);
            if (s > bestScore) {
                bestScore = s;
                best = a;
            }
        }
        // a line y = y0 + x * tan(best) in image rows (downwards) is made level by turning it back
        return Math.abs(best) < 1e-4f ? 0f : -best;
    }

    /** Sum of squared differences between neighbouring rows once each pixel is moved along the slant. */
    private static double score(int[] xs, int[] ys, float degrees, int margin, int[] profile) {
        java.util.Arrays.fill(profile, 0);
        double t = Math.tan(Math.toRadians(degrees));
        for (int i = 0; i < xs.length; i++) {
            int row = (int) Math.round(ys[i] - xs[i] * t) + margin;
            if (row >= 0 && row < profile.length)
                profile[row]++;
        }
        double sum = 0;
        for (int i = 1; i < profile.length; i++) {
            double d = profile[i] - profile[i - 1];
            sum += d * d;
        }
        return sum;
    }
}
