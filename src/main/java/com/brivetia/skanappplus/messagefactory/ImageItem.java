/*
 * Pairs an Android ImageView with a file path, both fixed at construction, plus a count starting
 * at 0 and a text starting empty that callers can change.
 */
package com.brivetia.skanappplus.messagefactory;

import android.widget.ImageView;

public class ImageItem {
    private ImageView view;
    private String path;
    private int count;
    private String text;

    public ImageItem(ImageView view, String path) {
        this.view = view;
        this.path = path;
        this.count = 0;
        this.text = "";
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }
    public ImageView getView() {
        return view;
    }

    public String getPath() {
        return path;
    }
}
