package com.brivetia.skanappplus;

/**
 * Lets a host take over PreviewOverlay's toolbar buttons. Without one, the overlay rotates and
 * steps the page mode itself and passes speaker and help presses to nobody.
 */
public interface OverlayButtonHandler
{
    void onRotate();

    void onPageMode();

    void onSpeaker();

    void onHelp();

    /** The help button held: a bug report by e-mail. */
    void onBugReport();

    /**
     * Shows page pageIndex fitted into width x height. False means it cannot, and the overlay then
     * drops its preview bitmap.
     */
    boolean showPage(int pageIndex, int width, int height);
}
