/*
 * Pairs an ImageView with a file path, adding a mutable integer status that starts at 0 and a
 * label that starts empty.
 */
package com.brivetia.skanappplus;

import android.widget.ImageView;

public class ThumbnailItem
{
    private int status;
    private String label;
    private ImageView imageView;
    private String path;

    /**
     * The view and path are fixed at construction; only status and label can change afterwards.
     */
    public ThumbnailItem(ImageView imageView_pView, String path_pPath)
    {
        imageView = imageView_pView;
        path = path_pPath;
        status = 0;
        label = "";
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status_pValue)
    {
        status = status_pValue;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label_pLabel)
    {
        label = label_pLabel;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public String getPath()
    {
        return path;
    }
}
