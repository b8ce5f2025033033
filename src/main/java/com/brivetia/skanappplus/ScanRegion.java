/*
 * Holds a labelled region with horizontal and vertical scale factors and a bounds rectangle. The
 * constructor keeps the given Rect itself, while setBounds copies the four edges into that stored
 * Rect. A Rect returned earlier by getBounds therefore sees the change, and a null bounds from the
 * constructor makes setBounds throw.
 */
package com.brivetia.skanappplus;

import android.graphics.Rect;

public class ScanRegion {
    private String label;
    private float scaleX;
    private float scaleY;
    private Rect bounds;

    public ScanRegion(String label, float scaleX, float scaleY, Rect bounds) {
        this.label = label;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.bounds = bounds;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public void setBounds(Rect bounds) {
        this.bounds.left = bounds.left;
        this.bounds.top = bounds.top;
        this.bounds.right = bounds.right;
        this.bounds.bottom = bounds.bottom;
    }
}
