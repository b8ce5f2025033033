/*
 * Extends Message2 with icon and thumbnail bytes plus a title, path, extension, keyword, color and
 * count.
 */
package com.brivetia.skanappplus.messagefactory;

public interface ThumbnailMessage extends Message2 {
    int getColor();
    String getKeyword();
    String getTitle();
    int getCount();
    String getPath();
    byte[] getIcon();
    byte[] getThumbnail();
    String getExtension();
}
