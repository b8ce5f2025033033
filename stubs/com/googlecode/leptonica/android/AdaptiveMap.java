// Stand-in replacing tess-two's com.googlecode.leptonica.android.AdaptiveMap, for running off-device: the
// background and contrast normalisation are done in Java on the Pix's pixels.
package com.googlecode.leptonica.android;

public class AdaptiveMap {
    /** Side of the square tiles in which the background is sampled. */
    private static final int BACKGROUND_TILE = 16;
    /** Radius, in tiles, of the closing that takes dark marks (text, lines) out of the background map. */
    private static final int BACKGROUND_CLOSE = 3;
    /** The value the background is brought to. */
    private static final int BACKGROUND_VALUE = 200;
    /** Darkest background the normalisation divides by, so dark surroundings are not blown up. */
    private static final int BACKGROUND_FLOOR = 32;

    /**
     * Evens out uneven lighting: estimates the background of each region from its brightest pixels,
     * removes dark marks from that estimate by a closing, and scales every pixel so that the background
     * becomes BACKGROUND_VALUE. Takes 8 bpp (gray) or 32 bpp (each colour channel on its own) and returns
     * the same depth.
     */
    public static Pix backgroundNormMorph(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (pixs.depth != 8 && pixs.depth != 32)
            throw new IllegalArgumentException("Source pix depth must be 8 or 32 bpp");
        int w = pixs.width;
        int h = pixs.height;
        int[] src = pixs.data();
        if (pixs.depth == 8)
            return new Pix(w, h, 8, false, normalize(src, backgroundMap(src, w, h)));

        int[] out = new int[src.length];
        int[] channel = new int[src.length];
        for (int shift = 0; shift < 24; shift += 8) {
            for (int i = 0; i < src.length; i++)
                channel[i] = (src[i] >> shift) & 0xff;
            int[] norm = normalize(channel, backgroundMap(channel, w, h));
            for (int i = 0; i < out.length; i++)
                out[i] |= norm[i] << shift;
        }
        for (int i = 0; i < out.length; i++)
            out[i] |= src[i] & 0xff000000;
        return new Pix(w, h, 32, pixs.hasAlpha, out);
    }

    /**
     * Local contrast normalisation of an 8 bpp image: the range between the darkest and brightest value
     * of each sizeX x sizeY tile is stretched to 0..255. Tiles whose range is below minDiff (plain paper)
     * take the range of their neighbours. The tile ranges are smoothed over (2 * smoothX + 1) x
     * (2 * smoothY + 1) tiles and interpolated between tile centres. Returns null for a Pix that is not
     * 8 bpp.
     */
    public static Pix pixContrastNorm(Pix pixs, int sizeX, int sizeY, int minDiff, int smoothX, int smoothY) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (pixs.depth != 8 || sizeX < 1 || sizeY < 1)
            return null;
        int w = pixs.width;
        int h = pixs.height;
        int[] src = pixs.data();
        int nx = Math.max(1, w / sizeX);
        int ny = Math.max(1, h / sizeY);
        float[] minMap = new float[nx * ny];
        float[] maxMap = new float[nx * ny];
        boolean[] valid = new boolean[nx * ny];
        int validCount = 0;
        for (int ty = 0; ty < ny; ty++) {
            int y0 = ty * h / ny;
            int y1 = (ty + 1) * h / ny;
            for (int tx = 0; tx < nx; tx++) {
                int x0 = tx * w / nx;
                int x1 = (tx + 1) * w / nx;
                int mn = 255;
                int mx = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int v = src[y * w + x];
                        if (v < mn) mn = v;
                        if (v > mx) mx = v;
                    }
                }
                int t = ty * nx + tx;
                minMap[t] = mn;
                maxMap[t] = mx;
                if (mx - mn >= minDiff) {
                    valid[t] = true;
                    validCount++;
                }
            }
        }
        if (validCount == 0)
            return new Pix(w, h, 8, false, src.clone());

        fillFromNeighbours(minMap, maxMap, valid, nx, ny);
        minMap = boxSmooth(minMap, nx, ny, smoothX, smoothY);
        maxMap = boxSmooth(maxMap, nx, ny, smoothX, smoothY);

        float[] mnRow = new float[w];
        float[] mxRow = new float[w];
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            interpolateRow(minMap, nx, ny, w, h, y, mnRow);
            interpolateRow(maxMap, nx, ny, w, h, y, mxRow);
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float range = mxRow[x] - mnRow[x];
                if (range < 1f) {
                    out[i] = src[i];
                    continue;
                }
                int v = Math.round(255f * (src[i] - mnRow[x]) / range);
                out[i] = v < 0 ? 0 : (v > 255 ? 255 : v);
            }
        }
        return new Pix(w, h, 8, false, out);
    }

    /** Scales each value so that its background maps to BACKGROUND_VALUE. */
    private static int[] normalize(int[] values, int[] background) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            int bg = Math.max(BACKGROUND_FLOOR, background[i]);
            int v = (values[i] * BACKGROUND_VALUE + bg / 2) / bg;
            out[i] = v > 255 ? 255 : v;
        }
        return out;
    }

    /**
     * The background level at each pixel of one channel (values 0..255): per tile the value that 10% of
     * its pixels exceed, closed over BACKGROUND_CLOSE tiles, smoothed and interpolated to full size.
     */
    static int[] backgroundMap(int[] values, int w, int h) {
        int tile = Math.max(1, Math.min(BACKGROUND_TILE, Math.min(w, h) / 4));
        int nx = (w + tile - 1) / tile;
        int ny = (h + tile - 1) / tile;
        float[] map = new float[nx * ny];
        int[] hist = new int[256];
        for (int ty = 0; ty < ny; ty++) {
            int y1 = Math.min(h, (ty + 1) * tile);
            for (int tx = 0; tx < nx; tx++) {
                int x1 = Math.min(w, (tx + 1) * tile);
                java.util.Arrays.fill(hist, 0);
                int n = 0;
                for (int y = ty * tile; y < y1; y++) {
                    for (int x = tx * tile; x < x1; x++) {
                        hist[values[y * w + x]]++;
                        n++;
                    }
                }
                int rest = n / 10;
                int v = 255;
                while (v > 0 && rest >= hist[v]) {
                    rest -= hist[v];
                    v--;
                }
                map[ty * nx + tx] = v;
            }
        }
        // closing: the brightest neighbour first, then the darkest, fills dark areas narrower than the window
        map = rankFilter(map, nx, ny, BACKGROUND_CLOSE, true);
        map = rankFilter(map, nx, ny, BACKGROUND_CLOSE, false);
        map = boxSmooth(map, nx, ny, 1, 1);

        int[] out = new int[w * h];
        float[] row = new float[w];
        for (int y = 0; y < h; y++) {
            interpolateRow(map, nx, ny, w, h, y, row);
            for (int x = 0; x < w; x++)
                out[y * w + x] = Math.round(row[x]);
        }
        return out;
    }

    private static float[] rankFilter(float[] map, int nx, int ny, int radius, boolean max) {
        float[] tmp = new float[map.length];
        float[] out = new float[map.length];
        for (int y = 0; y < ny; y++) {
            for (int x = 0; x < nx; x++) {
                float v = map[y * nx + x];
                for (int k = Math.max(0, x - radius); k <= Math.min(nx - 1, x + radius); k++)
                    v = max ? Math.max(v, map[y * nx + k]) : Math.min(v, map[y * nx + k]);
                tmp[y * nx + x] = v;
            }
        }
        for (int y = 0; y < ny; y++) {
            for (int x = 0; x < nx; x++) {
                float v = tmp[y * nx + x];
                for (int k = Math.max(0, y - radius); k <= Math.min(ny - 1, y + radius); k++)
                    v = max ? Math.max(v, tmp[k * nx + x]) : Math.min(v, tmp[k * nx + x]);
                out[y * nx + x] = v;
            }
        }
        return out;
    }

    private static float[] boxSmooth(float[] map, int nx, int ny, int rx, int ry) {
        if (rx <= 0 && ry <= 0)
            return map;
        float[] out = new float[map.length];
        for (int y = 0; y < ny; y++) {
            for (int x = 0; x < nx; x++) {
                float sum = 0f;
                int n = 0;
                for (int j = Math.max(0, y - ry); j <= Math.min(ny - 1, y + ry); j++) {
                    for (int k = Math.max(0, x - rx); k <= Math.min(nx - 1, x + rx); k++) {
                        sum += map[j * nx + k];
                        n++;
                    }
                }
                out[y * nx + x] = sum / n;
            }
        }
        return out;
    }

    /** Gives each invalid tile the mean of its valid neighbours, spreading outwards until all are set. */
    private static void fillFromNeighbours(float[] a, float[] b, boolean[] valid, int nx, int ny) {
        boolean changed = true;
        while (changed) {
            changed = false;
            boolean[] next = valid.clone();
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    int t = y * nx + x;
                    if (valid[t])
                        continue;
                    float sa = 0f;
                    float sb = 0f;
                    int n = 0;
                    for (int j = Math.max(0, y - 1); j <= Math.min(ny - 1, y + 1); j++) {
                        for (int k = Math.max(0, x - 1); k <= Math.min(nx - 1, x + 1); k++) {
                            if (valid[j * nx + k]) {
                                sa += a[j * nx + k];
                                sb += b[j * nx + k];
                                n++;
                            }
                        }
                    }
                    if (n > 0) {
                        a[t] = sa / n;
                        b[t] = sb / n;
                        next[t] = true;
                        changed = true;
                    }
                }
            }
            System.arraycopy(next, 0, valid, 0, valid.length);
        }
    }

    /** Bilinear values along image row y of a map of nx x ny tiles spread evenly over w x h. */
    static void interpolateRow(float[] map, int nx, int ny, int w, int h, int y, float[] row) {
        float fy = Math.max(0f, Math.min(ny - 1f, (y + 0.5f) * ny / h - 0.5f));
        int y0 = (int) fy;
        int y1 = Math.min(ny - 1, y0 + 1);
        float ty = fy - y0;
        for (int x = 0; x < w; x++) {
            float fx = Math.max(0f, Math.min(nx - 1f, (x + 0.5f) * nx / w - 0.5f));
            int x0 = (int) fx;
            int x1 = Math.min(nx - 1, x0 + 1);
            float tx = fx - x0;
            float top = map[y0 * nx + x0] * (1 - tx) + map[y0 * nx + x1] * tx;
            float bottom = map[y1 * nx + x0] * (1 - tx) + map[y1 * nx + x1] * tx;
            row[x] = top * (1 - ty) + bottom * ty;
        }
    }
}
