/*
 * Each analyze call averages the reference pixels and a sparse grid of region pixels, converts
 * both averages to a hue angle and a rounded brightness, and passes these to the two
 * OrientationSample trackers. A flush or dirty frame reseeds the trackers and decides whether the
 * scene is stable by comparing the two brightnesses. Ordinary frames update the trackers in place.
 * Pausing freezes all of this, and unpausing realigns both trackers on slowStats' current values.
 */
package com.brivetia.skanappplus;

import android.graphics.Color;

/**
 * Averages the colour of two pixel sources each frame and feeds hue angle and brightness into
 * fastStats and slowStats. regionPixels is read as a square frame of width × width pixels.
 */
public class MeanVarianceDetector {
    private static String tag = "MeanVariance";

    private int[] pixels = null;
    private String name = "";
    private int width;
    private int low = 0;
    private int high = 0;
    private int stdDev = 0;
    private int border = 4;
    private int bitCount = 64;
    public OrientationSample fastStats = new OrientationSample(0,0,0);
    public OrientationSample slowStats = new OrientationSample(0,0,0);

    private boolean stable = true;
    private boolean paused = false;

    /**
     * This is volatile so that a markDirty call on any thread is seen by the next analyzeFrame,
     * which then takes the reseeding branch. It starts true, so the first frame reseeds.
     */
    private volatile boolean dirty = true;

    public void setPaused(boolean p) {
        // Pausing only sets the flag. Unpausing passes slowStats' own angle and position, with the
        // current time, to both trackers, so fastStats restarts from the slow values.
        if (p) {
            paused = true;
        } else {
            paused = false;
            long time = System.currentTimeMillis();

            int angle = slowStats.getAngle();
            int mean = slowStats.getPosition();

            slowStats.update(time,angle,mean,true);
            fastStats.update(time,angle,mean,true);
        }
    }

    public void markDirty() { dirty = true; }

    private boolean analyzeFrame(int[] regionPixels,
                                int[] referencePixels, int count,
                                boolean flush) {
        // While paused, the stats are left untouched and the last stability verdict is returned.
        if (paused) return stable;

        try {
            long time = System.currentTimeMillis();

            float r, g, b;
            float rFast = 0.0f;
            float gFast = 0.0f;
            float bFast = 0.0f;
            float angleFast = 0.0f;
            float angleSlow = 0.0f;

            float[] hsv = new float[3];
            float[] hsvSlow = new float[3];

            // referencePixels is averaged only when flushing, dirty or stable. Otherwise the fast averages
            // stay 0. A count of 0 gives NaN averages, which the int casts turn into 0.
            if (flush || dirty || stable) {
                for (int i = 0; i < count; i++) {
                    int value = referencePixels[i];
                    rFast += Color.red(value);
                    gFast += Color.green(value);
                    bFast += Color.blue(value);
                }

                rFast /= count;
                gFast /= count;
                bFast /= count;

                Color.RGBToHSV((int) rFast, (int) gFast, (int) bFast, hsv);

                angleFast = hsv[0];
            }

            int pxlCount = 0;

            r = g = b = 0.0f;
            // Every second pixel in each direction is sampled inside a border of 4. With width 24,
            // x and y each take 4, 6, ..., 18, giving 8 × 8 = 64 samples.
            for (int y=border; y < width-border; y+=2) {
                int oy = y*width;
                for (int x=border;x <width-border; x+=2) {
                    int value = regionPixels[oy+x];
                    r += Color.red(value);
                    g += Color.green(value);
                    b += Color.blue(value);

                    pxlCount++;
                }
            }

            // A width of 8 or less gives no samples; forcing the divisor to 1 yields a black
            // average instead of NaN.
            if (pxlCount == 0) pxlCount = 1;

            r/=pxlCount;
            g/=pxlCount;
            b/=pxlCount;

            Color.RGBToHSV((int)r,(int)g,(int)b,hsvSlow);

            angleSlow = hsvSlow[0];

            if (!flush && !dirty) {
                // Brightness is the mean of the three channels rounded half up. For example, 100,
                // 110 and 121 give 331/3 = 110.33, plus 0.5, cast to 110.
                int s1 = (int)((r + g + b)/3.0f + 0.5f);
                int s2 = (int)((rFast + gFast + bFast)/3.0f + 0.5f);

                // On ordinary frames fastStats changes only while the scene is stable, which is
                // also the only case in which the reference average was computed.
                if (stable) {
                    fastStats.update(time,(int)angleFast, s2, false);
                }

                slowStats.update(time,(int)angleSlow, s1, true);
            }
            else {
                int s1 = (int)((r + g + b)/3.0f + 0.5f);
                int s2 = (int)((rFast + gFast + bFast)/3.0f + 0.5f);

                stable = true;
                // The scene is unstable when the brightnesses differ by more than 40% of the
                // smaller one, rounded. For example, s1 100 and s2 130 differ by 30, which is
                // within 40, so stable; s2 145 differs by 45, so unstable; s1 0 makes any
                // difference unstable.
                if (s1 < s2) {
                    int d1 = (s2-s1);
                    double d2 = 0.4 * s1;
                    if (d1 > (int) (d2 + 0.5))
                        stable = false;
                }
                else {
                    int d1 = (s1-s2);
                    double d2 = 0.4 * s2;
                    if (d1 > (int) (d2 + 0.5))
                        stable = false;
                }

                // When unstable, fastStats is seeded from the grid values instead of referencePixels.
                if (stable) fastStats.update(time,(int)angleFast, s2, true);
                else fastStats.update(time, (int)angleSlow, s1, true);

                slowStats.update(time, (int)angleSlow, s1, true);

                // This is cleared only after both trackers have been reseeded, so a frame that
                // throws earlier leaves dirty set and the next frame reseeds again.
                dirty = false;
            }
        }
        catch(Exception ex) {
            // keep the previous result
        }
        return stable;
    }

    public MeanVarianceDetector(String name, int w) {
        this.name = name;
        width = w;
        border = 4;
    }

    public String getName() { return name; }

    public boolean analyze(int[] regionPixels, int[] referencePixels, int count, boolean flush) {
        return analyzeFrame(regionPixels, referencePixels,count, flush);
    }

    public int[] getPixels() { return pixels; }
    public int getLow() { return low; }
    public int getHigh() { return high; }
    public int getStdDev() { return stdDev; }

    /**
     * Counts the bit positions among the lowest bitCount bits where a and b differ. For 0b1011 and
     * 0b0110, bits 0, 2 and 3 differ, giving 3.
     */
    public int countDifferentBits(long a, long b) {
        int count = 0;
        long mask = 0x0L;
        boolean ba, bb;

        for (int i=0; i < bitCount; i++) {
            mask = 0x1L << i;
            ba = (a & mask) != 0x0L;
            bb = (b & mask) != 0x0L;

            if (ba != bb) count++;
        }

        return count;
    }

    public boolean hasSignificantChange() {
        return fastStats.isSignificantMove(slowStats);
    }

    public static boolean hasSignificantChangeOf(MeanVarianceDetector detector) {
        return detector.hasSignificantChange();
    }

}
