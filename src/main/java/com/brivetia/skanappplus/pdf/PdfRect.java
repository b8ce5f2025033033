/*
 * A mutable rectangle of four doubles, passed in left, bottom, right, top order; the no-argument
 * constructor sets all four to zero.
 */
package com.brivetia.skanappplus.pdf;

public class PdfRect {
    public double left;
    public double bottom;
    public double right;
    public double top;

    public PdfRect(double left, double bottom, double right, double top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }
    public PdfRect() {
        left = 0.0;
        bottom = 0.0;
        right = 0.0;
        top = 0.0;
    }
}
