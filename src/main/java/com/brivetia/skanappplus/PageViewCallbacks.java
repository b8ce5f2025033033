/*
 * Callbacks a page view uses to reach its host. They cover clearing pages, zooming around a focus
 * point, changing the page index, capturing with the full layout state, and showing regions or
 * timed messages. There are also state queries such as running, capturing, ready, paused and
 * has-image. Lifecycle actions include recycle, pause, rotate, upload and settings. getActivity
 * hands back the concrete MainActivity.
 */
package com.brivetia.skanappplus;

import android.graphics.Rect;
import android.graphics.RectF;

public interface PageViewCallbacks
{
    void clearPages();

    void applyZoom(float scale, float focusX, float focusY);

    void setPageIndex(int index);

    /**
     * Takes a picture; the whole page layout state comes in this one call.
     */
    void takePicture(
        Rect displayRect,
        PageModeType pageMode,
        RectF cropRect,
        RectF sourceRect,
        int rotation,
        int flags,
        boolean hasImage,
        boolean enabled,
        float[] cornerCoords,
        boolean showGrid,
        boolean snapToEdges,
        boolean animated
    );

    void showRegion(Rect region, boolean scale);

    void showRegionAnimated(Rect region, boolean scale, boolean flip);

    void showMessage(String message, int duration);

    /**
     * isTop selects which location is set from the x and y coordinates given as doubles.
     */
    void setLocation(boolean isTop, double x, double y);

    boolean canToggle(boolean direction);

    void hideControls();

    void setArSubmit(Rect rect, boolean enabled);

    void setScrolling(boolean scrolling);

    boolean isRunning();

    void setVisible(boolean visible);

    boolean isCapturing();

    void setRecording(boolean recording);

    void startUpload();

    boolean isReady();

    void openSettings();

    boolean hasImage();

    void recycle();

    void pauseView();

    boolean isPaused();

    boolean canSave();

    void rotateView();

    /**
     * Returns the concrete activity type, so implementers are tied to MainActivity rather than a
     * generic Context.
     */
    MainActivity getActivity();
}
