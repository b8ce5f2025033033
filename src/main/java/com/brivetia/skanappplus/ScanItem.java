package com.brivetia.skanappplus;

import android.graphics.Bitmap;

/**
 * One page of the thumbnail strip: the page file, its thumbnail file (swapped with it when pages
 * are reordered), its name, its 1-based position and the rendered strip bitmap once drawn.
 */
public class ScanItem {

    private Bitmap bitmap;
    private final String path;
    private final String alternatePath;
    private final String name;
    private int position;

    public ScanItem(Bitmap bitmap, String path, String alternatePath, String name, int position) {
        this.bitmap = bitmap;
        this.path = path;
        this.alternatePath = alternatePath;
        this.name = name;
        this.position = position;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public String getAlternatePath() {
        return alternatePath;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public void setIndex(int position) {
        this.position = position;
    }
}
