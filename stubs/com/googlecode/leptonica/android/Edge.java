// Stand-in replacing tess-two's com.googlecode.leptonica.android.Edge, for running off-device: the edge filter,
// the page corner finder and the background removal (the last two were the app's own additions to its build)
// are done in Java on the Pix's pixels.
package com.googlecode.leptonica.android;

import java.util.Arrays;

public class Edge {
    // Edge orientation flags
    private static final int L_HORIZONTAL_EDGES = 0;
    private static final int L_VERTICAL_EDGES = 1;
    private static final int L_ALL_EDGES = 2;

    /** The colour mode value (the app's ColorModeType.RemoveBackground) for which removeBackground works. */
    private static final int REMOVE_BACKGROUND = 5;

    /** Longest side of the reduced frame the page is looked for in. */
    private static final int PAGE_WORK_SIDE = 200;
    /** Smallest share of the frame a page must cover. */
    private static final float PAGE_MIN_AREA = 0.1f;
    /** Inset, as a share of the short side, of the corners reported when no page is found. */
    private static final float DEFAULT_MARGIN = 0.05f;

    /**
     * Sobel edge strength of the image (any depth, taken as gray), as 8 bpp where brighter means a
     * stronger edge. orientFlag picks L_HORIZONTAL_EDGES, L_VERTICAL_EDGES or L_ALL_EDGES.
     */
    public static Pix pixSobelEdgeFilter(Pix pixs, int orientFlag) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (orientFlag < L_HORIZONTAL_EDGES || orientFlag > L_ALL_EDGES)
            throw new IllegalArgumentException("Invalid orientation flag");
        int w = pixs.width;
        int h = pixs.height;
        int[] g = Convert.gray(pixs);
        int[] out = new int[w * h];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int a = g[i - w - 1], b = g[i - w], c = g[i - w + 1];
                int d = g[i - 1], f = g[i + 1];
                int p = g[i + w - 1], q = g[i + w], r = g[i + w + 1];
                // horizontal edges change from row to row, vertical edges from column to column
                int gy = Math.abs((p + 2 * q + r) - (a + 2 * b + c));
                int gx = Math.abs((c + 2 * f + r) - (a + 2 * d + p));
                int v;
                if (orientFlag == L_HORIZONTAL_EDGES)
                    v = gy;
                else if (orientFlag == L_VERTICAL_EDGES)
                    v = gx;
                else
                    v = (gx + gy) / 2;
                out[i] = Math.min(255, v);
            }
        }
        return new Pix(w, h, 8, false, out);
    }

    /**
     * Finds the page in a camera preview frame (not in tess-two: the app's own addition). The frame is
     * reduced, thresholded (Otsu) and the largest bright region taken as the page; its corners are the
     * region's extreme points towards each corner of the frame. When no region covers PAGE_MIN_AREA of
     * the frame, a rectangle inset by DEFAULT_MARGIN of the short side is reported.
     *
     * The four corners are written to points as x,y pairs in view pixels, in the order top-left,
     * top-right, bottom-left, bottom-right as seen on the display (the order the engine's perspective
     * crop reads them in), so pairs 0/3 and 1/2 are diagonals.
     * Frame pixels are multiplied by scaleX and scaleY (the view's long and short side over the frame's
     * width and height), un-mirrored when mirrored is set, and turned for the display rotation (0..3,
     * as Display.getRotation; 1 is the frame's own landscape orientation, 0 upright portrait).
     *
     * Returns the Sobel edge image of the frame for orientFlag, with the found page outline drawn on it.
     */
    public static Pix findPageCorners(Pix pixs, int orientFlag, float scaleX, float scaleY, int rotation,
            boolean mirrored, float[] points) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (points == null || points.length < 8)
            throw new IllegalArgumentException("Points must hold 8 values");
        Pix edges = pixSobelEdgeFilter(pixs, orientFlag);
        int w = pixs.width;
        int h = pixs.height;

        float[] corners = findPageQuad(Convert.gray(pixs), w, h);
        if (corners == null) {
            float m = DEFAULT_MARGIN * Math.min(w, h);
            corners = new float[] {m, m, w - m, m, w - m, h - m, m, h - m};
        }
        drawOutline(edges, corners);

        float longSide = w * scaleX;
        float shortSide = h * scaleY;
        float[] view = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = corners[2 * i] * scaleX;
            float y = corners[2 * i + 1] * scaleY;
            if (mirrored) {
                x = longSide - x;
                y = shortSide - y;
            }
            float vx;
            float vy;
            switch (rotation) {
                case 0:
                    vx = shortSide - y;
                    vy = x;
                    break;
                case 2:
                    vx = y;
                    vy = longSide - x;
                    break;
                case 3:
                    vx = longSide - x;
                    vy = shortSide - y;
                    break;
                default:
                    vx = x;
                    vy = y;
                    break;
            }
            view[2 * i] = vx;
            view[2 * i + 1] = vy;
        }
        orderCorners(view, points);
        return edges;
    }

    /**
     * Takes the paper out from behind a signature or other ink (not in tess-two: the app's own addition).
     * Each pixel's darkness against the local background (see AdaptiveMap) sets its opacity: under
     * 0.15 * strength of the background it becomes transparent, from 0.45 * strength fully opaque. The ink
     * keeps its colour, lifted by the background level so a tinted paper does not tint the ink. Returns a
     * 32 bpp Pix with alpha, or null when the mode is not REMOVE_BACKGROUND or no ink is found.
     */
    public static Pix removeBackground(Pix pixs, float strength, int mode) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        if (mode != REMOVE_BACKGROUND || !(strength > 0f))
            return null;
        int w = pixs.width;
        int h = pixs.height;
        int[] src = pixs.data();
        int[] colors = new int[src.length];
        int[] lum = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int c;
            if (pixs.depth == 32) {
                c = src[i];
                if (!pixs.hasAlpha)
                    c |= 0xff000000;
            } else if (pixs.depth == 8) {
                c = 0xff000000 | (src[i] << 16) | (src[i] << 8) | src[i];
            } else {
                c = src[i] != 0 ? 0xff000000 : 0xffffffff;
            }
            colors[i] = c;
            // a pixel that is already transparent counts as paper
            int a = c >>> 24;
            lum[i] = 255 - (a * (255 - Convert.luminance(c)) + 127) / 255;
        }
        int[] background = AdaptiveMap.backgroundMap(lum, w, h);
        float low = 0.15f * strength;
        float high = 0.45f * strength;
        int[] out = new int[src.length];
        boolean any = false;
        for (int i = 0; i < src.length; i++) {
            int bg = Math.max(1, background[i]);
            float dark = (bg - lum[i]) / (float) bg;
            float t = (dark - low) / (high - low);
            if (t <= 0f)
                continue;
            int alpha = Math.round(Math.min(1f, t) * (colors[i] >>> 24));
            if (alpha == 0)
                continue;
            int c = colors[i];
            int r = Math.min(255, ((c >> 16) & 0xff) * 255 / bg);
            int g = Math.min(255, ((c >> 8) & 0xff) * 255 / bg);
            int b = Math.min(255, (c & 0xff) * 255 / bg);
            out[i] = (alpha << 24) | (r << 16) | (g << 8) | b;
            any = true;
        }
        return any ? new Pix(w, h, 32, true, out) : null;
    }

    /** Corners tl, tr, br, bl (x,y pairs, frame pixels) of the largest bright region, or null. */
    private static float[] findPageQuad(int[] gray, int w, int h) {
        int f = Math.max(1, (Math.max(w, h) + PAGE_WORK_SIDE - 1) / PAGE_WORK_SIDE);
        int sw = Math.max(1, w / f);
        int sh = Math.max(1, h / f);
        int[] small = Scale.resample(gray, w, h, sw, sh);
        int[] smooth = new int[small.length];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int sum = 0;
                int n = 0;
                for (int j = Math.max(0, y - 1); j <= Math.min(sh - 1, y + 1); j++) {
                    for (int k = Math.max(0, x - 1); k <= Math.min(sw - 1, x + 1); k++) {
                        sum += small[j * sw + k];
                        n++;
                    }
                }
                smooth[y * sw + x] = sum / n;
            }
        }
        int threshold = otsu(smooth);
        if (threshold < 0)
            return null;

        // labels: 0 unvisited bright, -1 dark or visited
        int[] label = new int[smooth.length];
        for (int i = 0; i < smooth.length; i++)
            label[i] = smooth[i] > threshold ? 0 : -1;
        int[] queue = new int[smooth.length];
        int bestStart = -1;
        int bestSize = 0;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != 0)
                continue;
            int size = flood(label, queue, sw, sh, i, 1);
            if (size > bestSize) {
                bestSize = size;
                bestStart = i;
            }
        }
        if (bestStart < 0 || bestSize < PAGE_MIN_AREA * sw * sh)
            return null;
        for (int i = 0; i < label.length; i++)
            if (label[i] == 1) label[i] = 0;
        flood(label, queue, sw, sh, bestStart, 2);

        int tl = -1, tr = -1, br = -1, bl = -1;
        for (int i = 0; i < label.length; i++) {
            if (label[i] != 2)
                continue;
            int x = i % sw;
            int y = i / sw;
            if (tl < 0 || x + y < tl % sw + tl / sw) tl = i;
            if (br < 0 || x + y > br % sw + br / sw) br = i;
            if (tr < 0 || x - y > tr % sw - tr / sw) tr = i;
            if (bl < 0 || x - y < bl % sw - bl / sw) bl = i;
        }
        float fx = (float) w / sw;
        float fy = (float) h / sh;
        int[] idx = {tl, tr, br, bl};
        float[] quad = new float[8];
        for (int c = 0; c < 4; c++) {
            // the outer edge of the corner pixel, towards the corner it stands for
            int x = idx[c] % sw + (c == 1 || c == 2 ? 1 : 0);
            int y = idx[c] / sw + (c >= 2 ? 1 : 0);
            quad[2 * c] = x * fx;
            quad[2 * c + 1] = y * fy;
        }
        return quad;
    }

    /** Marks the 4-connected region of label 0 around start with mark; returns its size. */
    private static int flood(int[] label, int[] queue, int w, int h, int start, int mark) {
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        label[start] = mark;
        while (head < tail) {
            int i = queue[head++];
            int x = i % w;
            int y = i / w;
            if (x > 0 && label[i - 1] == 0) { label[i - 1] = mark; queue[tail++] = i - 1; }
            if (x < w - 1 && label[i + 1] == 0) { label[i + 1] = mark; queue[tail++] = i + 1; }
            if (y > 0 && label[i - w] == 0) { label[i - w] = mark; queue[tail++] = i - w; }
            if (y < h - 1 && label[i + w] == 0) { label[i + w] = mark; queue[tail++] = i + w; }
        }
        return tail;
    }

    /** Otsu's threshold of values 0..255 (bright is above it), or -1 for an image of one value. */
    private static int otsu(int[] values) {
        long[] hist = new long[256];
        for (int v : values)
            hist[v]++;
        long total = values.length;
        double sumAll = 0;
        for (int i = 0; i < 256; i++)
            sumAll += (double) i * hist[i];
        double sumBelow = 0;
        long below = 0;
        double bestVar = -1;
        int best = -1;
        for (int t = 0; t < 255; t++) {
            below += hist[t];
            sumBelow += (double) t * hist[t];
            long above = total - below;
            if (below == 0 || above == 0)
                continue;
            double m0 = sumBelow / below;
            double m1 = (sumAll - sumBelow) / above;
            double var = (double) below * above * (m0 - m1) * (m0 - m1);
            if (var > bestVar) {
                bestVar = var;
                best = t;
            }
        }
        return best;
    }

    /** Puts the four points in the order top-left, top-right, bottom-left, bottom-right (y grows down). */
    private static void orderCorners(float[] in, float[] out) {
        float cx = (in[0] + in[2] + in[4] + in[6]) / 4f;
        float cy = (in[1] + in[3] + in[5] + in[7]) / 4f;
        Integer[] order = {0, 1, 2, 3};
        double[] angle = new double[4];
        for (int i = 0; i < 4; i++)
            angle[i] = Math.atan2(in[2 * i + 1] - cy, in[2 * i] - cx);
        // ascending angle with y down runs top-left, top-right, bottom-right, bottom-left
        Arrays.sort(order, (a, b) -> Double.compare(angle[a], angle[b]));
        int first = 0;
        for (int i = 1; i < 4; i++) {
            int p = order[i];
            int q = order[first];
            if (in[2 * p] + in[2 * p + 1] < in[2 * q] + in[2 * q + 1])
                first = i;
        }
        int[] cyclic = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            int p = order[(first + cyclic[i]) % 4];
            out[2 * i] = in[2 * p];
            out[2 * i + 1] = in[2 * p + 1];
        }
    }

    /** Draws the closed outline through the corner points (frame pixels) at full strength. */
    private static void drawOutline(Pix edges, float[] corners) {
        int[] data = edges.data();
        int w = edges.width;
        int h = edges.height;
        for (int c = 0; c < 4; c++) {
            float x0 = corners[2 * c];
            float y0 = corners[2 * c + 1];
            float x1 = corners[(2 * c + 2) % 8];
            float y1 = corners[(2 * c + 3) % 8];
            int steps = (int) Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)));
            for (int s = 0; s <= steps; s++) {
                int x = Math.round(x0 + (x1 - x0) * s / steps);
                int y = Math.round(y0 + (y1 - y0) * s / steps);
                if (x >= 0 && x < w && y >= 0 && y < h)
                    data[y * w + x] = 255;
            }
        }
    }
}
