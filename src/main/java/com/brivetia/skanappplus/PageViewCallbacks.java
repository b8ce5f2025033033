package com.brivetia.skanappplus;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Operations a page view host offers to the views it drives. getActivity ties every implementer to
 * MainActivity.
 */
public interface PageViewCallbacks
{
    void clearPages();

    void applyZoom(float scale, float focusX, float focusY);

    void setPageIndex(int index);

    /**
     * Pushes the whole page layout state in one call rather than through separate setters.
     */
    void updatePageLayout(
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

    void setLocation(boolean isTop, double x, double y);

    boolean canToggle(boolean direction);

    void hideControls();

    void scrollToRect(Rect region, boolean smooth);

    void setScrolling(boolean scrolling);

    boolean isRunning();

    void setVisible(boolean visible);

    boolean isLocked();

    void setLocked(boolean locked);

    void refresh();

    boolean isReady();

    void startScan();

    boolean hasImage();

    void recycle();

    void pauseView();

    boolean isPaused();

    boolean canSave();

    void rotateView();

    MainActivity getActivity();
}
