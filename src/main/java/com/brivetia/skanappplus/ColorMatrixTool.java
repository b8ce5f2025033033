/*
 * Builds a 4×5 Android color matrix for an image filter by multiplying adjustment matrices onto an
 * editable one. Each setter and buildChannelMatrix hands one adjustment to concat, which applies
 * it after what is already there, so effects stack in call order until reset. getColorFilter wraps
 * the result, while the grayscale getters build separate matrices and leave it alone.
 */
package com.brivetia.skanappplus;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorMatrixTool {
    /**
     * reset reuses this array; concat swaps in a new array instead of writing into the current
     * one.
     */
    private static float[] identityMatrix = {1,0,0,0,0,  0,1,0,0,0,  0,0,1,0,0,  0,0,0,1,0};
    /**
     * Rows are output R, G, B, A; the first four columns weight input R, G, B, A and the fifth
     * adds a constant.
     */
    public float[] matrix = {1,0,0,0,0,  0,1,0,0,0,  0,0,1,0,0,  0,0,0,1,0}; //our editable matrix

    //Changes one color into one or more colors to help extract information
    public float[] buildChannelMatrix(int fromChannels, int toChannels1, int toChannels2, int toChannels3) {
        //processes how many of each input channel is in each output channel

        int f1 = fromChannels & 1;
        // Bits 1, 2, 4 and 8 pick input R, G, B and A; the four masks fill output rows red, green,
        // blue and alpha in that order.
        int f2 = fromChannels & 2;
        int f3 = fromChannels & 4;
        int f4 = fromChannels & 8;
        int numFrom1 = 0;
        if (f1 == 1) numFrom1 += 1;
        if (f2 == 2) numFrom1 += 1;
        if (f3 == 4) numFrom1 += 1;
        if (f4 == 8) numFrom1 += 1;

        int f5 = toChannels1 & 1;
        int f6 = toChannels1 & 2;
        int f7 = toChannels1 & 4;
        int f8 = toChannels1 & 8;
        int numFrom2 = 0;
        if (f5 == 1) numFrom2 += 1;
        if (f6 == 2) numFrom2 += 1;
        if (f7 == 4) numFrom2 += 1;
        if (f8 == 8) numFrom2 += 1;

        int f9 = toChannels2 & 1;
        int f10 = toChannels2 & 2;
        int f11 = toChannels2 & 4;
        int f12 = toChannels2 & 8;
        int numFrom3 = 0;
        if (f9 == 1) numFrom3 += 1;
        if (f10 == 2) numFrom3 += 1;
        if (f11 == 4) numFrom3 += 1;
        if (f12 == 8) numFrom3 += 1;

        // Picked inputs share weight 1/count: mask 7 gives count 3, so output red becomes
        // (R+G+B)/3, while mask 0 keeps weight 0 and leaves an all-zero row.
        float div1 = (float)numFrom1;
        if (numFrom1 > 0) div1 = 1 / (float)numFrom1;

        int f13 = toChannels3 & 1;
        int f14 = toChannels3 & 2;
        int f15 = toChannels3 & 4;
        int f16 = toChannels3 & 8;
        int numFrom4 = 0;
        if (f13 == 1) numFrom4 += 1;
        if (f14 == 2) numFrom4 += 1;
        if (f15 == 4) numFrom4 += 1;
        if (f16 == 8) numFrom4 += 1;

        float div3 = (float)numFrom3;
        if (numFrom3 > 0) div3 = 1 / (float)numFrom3;

        float div2 = (float)numFrom2;
        if (numFrom2 > 0) div2 = 1 / (float)numFrom2;

        float div4 = (float)numFrom4;
        if (numFrom4 > 0) div4 = 1 / (float)numFrom4;

        float[] matrixShuffle = {
                f1 == 1 ? div1 : 0, f2 == 2 ? div1 : 0, f3 == 4 ? div1 : 0, f4 == 8 ? div1 : 0, 0,
                f5 == 1 ? div2 : 0, f6 == 2 ? div2 : 0, f7 == 4 ? div2 : 0, f8 == 8 ? div2 : 0, 0,
                f9 == 1 ? div3 : 0, f10 == 2 ? div3 : 0, f11 == 4 ? div3 : 0, f12 == 8 ? div3 : 0, 0,
                f13 == 1 ? div4 : 0, f14 == 2 ? div4 : 0, f15 == 4 ? div4 : 0, f16 == 8 ? div4 : 0, 0
        };
        concat(matrixShuffle);
        return matrixShuffle;
    }

    public void concat(float[] n) {
        float[] q = new float[20];
        int i1 = 0;
        for (int y = 0; y < 4; y++) {
            // Computes n × matrix with an implied last row (0,0,0,0,1), so only the offset column
            // also adds n's own constant and the old matrix acts first, n second.
            for (int x = 0; x < 5; x++) q[i1+x] =  n[i1] * matrix[x] + n[i1+1] * matrix[x+5] + n[i1+2] * matrix[x+10] + n[i1+3] * matrix[x+15] + (x == 4 ? n[i1+4] : 0);
            i1 += 5;
        }
        matrix = q;
    }

    public void reset() { matrix = identityMatrix; }
    public void setContrast(float value) {
        // Contrast pivots on 128: value 50 gives scale 1.5 and offset −64, keeping 128 fixed and
        // sending 200 to 236.
        float scale = 1+value/100;
        float midInput = 128 * (1 - scale);
        concat(new float[] {scale,0,0,0,midInput, 0,scale,0,0,midInput, 0,0,scale,0,midInput, 0,0,0,1,0});
    }
    public void setScale(float rScale, float gScale, float bScale) {
        concat(new float[] {rScale,0,0,0,0,  0,gScale,0,0,0,  0,0,bScale,0,0,  0,0,0,1,0});
    }
    public void setTranslate(float rMove, float gMove, float bMove) {
        concat(new float[] {1,0,0,0,rMove,  0,1,0,0,gMove,  0,0,1,0,bMove,  0,0,0,1,0});
    }
    public void setAlpha(int alpha) {
        concat(new float[] {1,0,0,0,0,  0,1,0,0,0,  0,0,1,0,0,  0,0,0,alpha,0});
    }
    public void setChannelScale(float cScale1, float cScale2, float cScale3) {
        concat(new float[] {cScale1,0,0,0,0,  0,cScale2,0,0,0,  0,0,cScale3,0,0,  0,0,0,1,0});
    }
    public void setThreshold(float threshold1, float threshold2, float threshold3) {
        float shiftAmt = threshold2;

        float multFactor = ((shiftAmt + 255f) / threshold2);
        float neededOffset = (multFactor * (threshold2 - 1)) - shiftAmt;

        int loopAmt = 1;
        while (neededOffset > 1) {
            loopAmt++;
            shiftAmt = threshold2 * loopAmt;
            multFactor = ((shiftAmt + 255f) / threshold2);
            neededOffset = (multFactor * (threshold2 - 1)) - shiftAmt;
            if (!(neededOffset > 1)) break;
        }

        // Only green survives as 255×G + A − 32640, where 32640 is 128×255, so with alpha 255
        // green up to 127 clamps to 0 and 128 or more to 255; red and blue become 0.
        float[] mangle = {0,0,0,0,0,  0,255,0,1,-32640.0f,  0,0,0,0,0,  0,0,0,1,0};
        concat(mangle);
    }
    public void setBinarize(float threshhold) {
        // Each color channel gets the same cut at 128 as the green row above.
        concat(new float[] {255,0,0,1,-32640.0f,  0,255,0,1,-32640.00f,  0,0,255,1,-32640.00f,  0,0,0,1,0});
    }
    public void setThresholdOffset(float offset1, float offset2, float offset3) {
        // Offset 1 with alpha 255 gives 255×R, so any nonzero red turns 255 and only 0 stays
        // black.
        concat(new float[] {255,0,0,1,offset1 * -255f,  0,255,0,1,offset2 * -255f,  0,0,255,1,offset3 * -255f,  0,0,0,1,0});
    }

    public float[] getGrayscaleArray() {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        ColorMatrix offsetMatrix = new ColorMatrix(new float[] {255,0,0,1,-32640.0f,  0,255,0,1,-32640.00f,  0,0,255,1,-32640.00f,  0,0,0,1,0});
        // postConcat runs the cut after desaturation, so gray luminance, not raw red, decides
        // black or white.
        cm.postConcat(offsetMatrix);
        return cm.getArray();
    }
    public ColorMatrixColorFilter getGrayscaleFilter() {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0f);
        // Gray with no black/white cut.
        return new ColorMatrixColorFilter(cm.getArray());
    }
    public ColorMatrixColorFilter getColorFilter() {
        // Reflects everything concat has stacked since the last reset.
        return new ColorMatrixColorFilter(matrix);
    }

}
