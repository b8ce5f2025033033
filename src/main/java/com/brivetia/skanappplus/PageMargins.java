/*
 * Caches three margin values for a left page and a right page, stored in the order top, right,
 * left as passed to setValues. Single, Left and Both overwrite both sets. Right overwrites the
 * right set and copies into the left set only when any left value is still zero. Zero means unset:
 * clear zeroes both sets, isComplete looks only at the left set, and the getters pick the right
 * set when passed true.
 */
package com.brivetia.skanappplus;

//---------------------------------------------------------------------
// Margin class caches margins for one or two pages
//---------------------------------------------------------------------
public class PageMargins {
    // margin values
    private int[] leftValues = new int[3];
    /**
     * Index 0 holds top, 1 right and 2 left, matching getFirst, getSecond and getThird.
     */
    private int[] rightValues = new int[3];

    //---------------------------------------------------------------------
    // public PageMargins - ctor
    //---------------------------------------------------------------------
    public PageMargins() {
        clear();
    }

    //---------------------------------------------------------------------
    // public setValues - save margins
    //---------------------------------------------------------------------
    public void setValues(int top, int right, int left, PageSingleLeftRightBoth page) {
        switch (page) {
            case Single:
            case Left:
                leftValues[0] = top;
                leftValues[1] = right;
                leftValues[2] = left;
                // need to save right one initially
                rightValues[0] = top;
                rightValues[1] = right;
                rightValues[2] = left;
                break;
            case Right:
                rightValues[0] = top;
                rightValues[1] = right;
                rightValues[2] = left;
                // but also the left one if empty
                if (leftValues[0] == 0 || leftValues[1] == 0 || leftValues[2] == 0) {
                    leftValues[0] = top;
                    leftValues[1] = right;
                    leftValues[2] = left;
                }
                break;
            case Both:
                leftValues[0] = top;
                leftValues[1] = right;
                leftValues[2] = left;
                rightValues[0] = top;
                rightValues[1] = right;
                rightValues[2] = left;
                break;
        }
    }

    //---------------------------------------------------------------------
    // public isComplete - returns true if have margins for one page
    //---------------------------------------------------------------------
    public boolean isComplete() {
        // Negative values also count as incomplete; the right set is not checked.
        return leftValues[0] > 0 && leftValues[1] > 0 && leftValues[2] > 0;
    }

    //---------------------------------------------------------------------
    // public clear - zero values
    //---------------------------------------------------------------------
    public void clear() {
        // need to save defaults
        leftValues[0] = 0;
        leftValues[1] = 0;
        leftValues[2] = 0;
        rightValues[0] = 0;
        rightValues[1] = 0;
        rightValues[2] = 0;
    }

    //---------------------------------------------------------------------
    // public getters
    //---------------------------------------------------------------------
    public int getFirst(boolean right) {
        // For example, getFirst(true) returns the right page's top.
        return right ?  rightValues[0] : leftValues[0];
    }

    public int getSecond(boolean right) {
        return right ?  rightValues[1] : leftValues[1];
    }

    public int getThird(boolean right) {
        return right ?  rightValues[2] : leftValues[2];
    }
}
