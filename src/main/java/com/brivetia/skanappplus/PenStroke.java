package com.brivetia.skanappplus;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * One pen stroke: its points, colour and width type. Static fields are shared by all strokes; scale
 * starts at 1.
 */
public class PenStroke {

    public static float thinWidth, midWidth, thickWidth, imageLeft;
    public static float imageRight, imageTop, imageBottom, scale = 1;

    public int color;
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public PenWidthType widthType;

    public PenStroke(PenWidthType widthType, int color) {
        this.widthType = widthType;
        this.color = color;
    }

}
