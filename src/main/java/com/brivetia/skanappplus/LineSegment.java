package com.brivetia.skanappplus;

/**
 * A line found in an image, from (x1, y1) to (x2, y2), for CornerDetector: its angle in degrees
 * and its index in the sorted list it belongs to; strength and length are what the line finder
 * measured (the strongest line wins an edge).
 */
public class LineSegment {

    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int angle;
    public int index;
    public int strength;
    public int length;

    public LineSegment(int x1, int y1, int x2, int y2, int angle, int index, int strength, int length) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.angle = angle;
        this.index = index;
        this.strength = strength;
        this.length = length;
    }
}
