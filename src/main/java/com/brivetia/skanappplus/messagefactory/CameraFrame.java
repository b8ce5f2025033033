/*
 * Describes one captured frame: pixel bytes, size, offset, rotation, pixel format, capture time,
 * duration, index, key-frame status, encoding, source and keywords, plus matchesPixels, which
 * takes a byte buffer and returns a boolean.
 */
package com.brivetia.skanappplus.messagefactory;

import android.graphics.PixelFormat;
import android.graphics.Point;

public interface CameraFrame {
    byte[] getPixels();
    boolean matchesPixels(byte[] pixels);

    Point getSize();
    int getRotation();
    PixelFormat getFormat();
    long getCapturedAt();
    long getDuration();
    boolean isKeyFrame();
    String getEncoding();
    String getSource();
    Point getOffset();
    int getIndex();
    String getKeywords();

}
