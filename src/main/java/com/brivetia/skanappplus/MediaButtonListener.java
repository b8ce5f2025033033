/*
 * Receives resets, per-button enabled states and visibility changes for media buttons.
 */
package com.brivetia.skanappplus;

public interface MediaButtonListener
{
    void reset();

    void setButtonState(MediaButtonType buttonType, boolean enabled);

    void setButtonVisible(boolean visible);
}
