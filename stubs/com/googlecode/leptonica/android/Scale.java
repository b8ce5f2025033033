// Stand-in replacing tess-two's com.googlecode.leptonica.android.Scale, for running off-device: the scaling is
// done in Java on the Pix's pixels.
package com.googlecode.leptonica.android;

public class Scale {
    /**
     * A copy scaled by the factor, without a sharpening pass: area averaging when shrinking, bilinear
     * interpolation when enlarging, nearest pixel for 1 bpp. The depth is kept.
     */
    public static Pix scaleWithoutSharpening(Pix pixs, float scale) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (!(scale > 0.0f))
            throw new IllegalArgumentException("Scale must be positive");
        int[] src = pixs.data();
        int w = pixs.width;
        int h = pixs.height;
        if (scale == 1.0f)
            return new Pix(w, h, pixs.depth, pixs.hasAlpha, src.clone());

        int dw = Math.max(1, Math.round(w * scale));
        int dh = Math.max(1, Math.round(h * scale));
        if (pixs.depth == 1) {
            int[] out = new int[dw * dh];
            for (int y = 0; y < dh; y++) {
                int sy = Math.min(h - 1, (int) ((y + 0.5f) * h / dh));
                for (int x = 0; x < dw; x++)
                    out[y * dw + x] = src[sy * w + Math.min(w - 1, (int) ((x + 0.5f) * w / dw))];
            }
            return new Pix(dw, dh, 1, false, out);
        }
        if (pixs.depth == 8)
            return new Pix(dw, dh, 8, false, resample(src, w, h, dw, dh));

        int[] out = new int[dw * dh];
        int[] channel = new int[src.length];
        for (int shift = 0; shift < 32; shift += 8) {
            for (int i = 0; i < src.length; i++)
                channel[i] = (src[i] >>> shift) & 0xff;
            int[] scaled = resample(channel, w, h, dw, dh);
            for (int i = 0; i < out.length; i++)
                out[i] |= scaled[i] << shift;
        }
        return new Pix(dw, dh, 32, pixs.hasAlpha, out);
    }

    /** One channel of values 0..255 brought to dw x dh. */
    static int[] resample(int[] src, int w, int h, int dw, int dh) {
        int[] out = new int[dw * dh];
        if (dw <= w && dh <= h) {
            // each target pixel averages the block of source pixels it covers
            for (int y = 0; y < dh; y++) {
                int y0 = (int) ((long) y * h / dh);
                int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * h / dh));
                for (int x = 0; x < dw; x++) {
                    int x0 = (int) ((long) x * w / dw);
                    int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * w / dw));
                    long sum = 0;
                    for (int sy = y0; sy < y1; sy++)
                        for (int sx = x0; sx < x1; sx++)
                            sum += src[sy * w + sx];
                    int n = (y1 - y0) * (x1 - x0);
                    out[y * dw + x] = (int) ((sum + n / 2) / n);
                }
            }
            return out;
        }
        for (int y = 0; y < dh; y++) {
            float fy = Math.max(0f, Math.min(h - 1f, (y + 0.5f) * h / dh - 0.5f));
            int y0 = (int) fy;
            int y1 = Math.min(h - 1, y0 + 1);
            float ty = fy - y0;
            for (int x = 0; x < dw; x++) {
                float fx = Math.max(0f, Math.min(w - 1f, (x + 0.5f) * w / dw - 0.5f));
                int x0 = (int) fx;
                int x1 = Math.min(w - 1, x0 + 1);
                float tx = fx - x0;
                float top = src[y0 * w + x0] * (1 - tx) + src[y0 * w + x1] * tx;
                float bottom = src[y1 * w + x0] * (1 - tx) + src[y1 * w + x1] * tx;
                out[y * dw + x] = Math.min(255, Math.round(top * (1 - ty) + bottom * ty));
            }
        }
        return out;
    }
}
