/*
 * Contract for a scan session. It covers configuring geometry and output, processing frames with
 * pen strokes and a bitmap, and managing pages by id or index. It also answers bounds and image
 * validation queries and runs a start, pause, resume and reset lifecycle. Most configuration and
 * validation calls carry a ColorModeType together with a float threshold.
 */
package com.brivetia.skanappplus;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;

public interface ScanSession
{
    void start();

    void configureScan(
        int width,
        int height,
        int startX,
        int startY,
        int stepX,
        int stepY,
        String folderPath,
        float scale,
        int maxWidth,
        int minWidth,
        int maxHeight,
        ColorModeType colorMode,
        float threshold
    );

    /**
     * Receives one frame's bitmap together with its bounds, rotation, bit depth, channel selection
     * and the PenStroke list for that frame.
     */
    void processFrame(
        int frameId,
        int totalWidth,
        int left,
        int top,
        int right,
        ArrayList<PenStroke> strokes,
        Bitmap bitmap,
        int rotation,
        int bitDepth,
        int colorComponent,
        int channel,
        int flags,
        int minWidth,
        ColorModeType colorMode,
        float threshold
    );

    void setCropRegion(
        int startX,
        int startY,
        int endX,
        int endY,
        ColorModeType colorMode,
        float threshold
    );

    /**
     * The four corner parameters follow the same order as the array CornerDetector.findCorners
     * returns: top-left, top-right, bottom-right, bottom-left.
     */
    void setCorners(
        int pageId,
        int width,
        int height,
        Point topLeft,
        Point topRight,
        Point bottomRight,
        Point bottomLeft,
        int rotation,
        int strideX,
        ColorModeType colorMode,
        float threshold
    );

    void setRotation(int pageId, int rotation, int width, boolean flipped);

    void setDestination(DestinationType destination);

    boolean isPageCaptured(int pageId);

    boolean checkBounds(int right, int bottom, int region);

    /**
     * The region and threshold are checked against the total width and the left, top, right and
     * bottom bounds.
     */
    boolean checkAllBounds(int region, int threshold, int totalWidth, int left, int top, int right, int bottom);

    boolean validateImage(int width, int height, int bitDepth, Bitmap image, ColorModeType colorMode, float threshold);

    boolean validateSize(int width, int height, int bitDepth, ColorModeType colorMode, float threshold);

    void setOutput(DestinationType destination);

    void setName(String name);

    void removePage(int pageId);

    void setPageOrder(int pageId, int fromIndex, int toIndex);

    void pause();

    void selectPage(int fromIndex);

    void setMargins(int fromIndex, int width, int height);

    void resume();

    void deletePage(int pageId);

    void saveAll();

    void reset();

    void rotateLeft();

    void flipHorizontal();

    void disableFlash();

    void autoCrop();
}
