/*
 * Holds which button type is current; it starts as ButtonType.None and reset returns it to that
 * value.
 */
package com.brivetia.skanappplus;

public class ButtonState {
    private ButtonType           buttonType = ButtonType.None;

    public ButtonState() {
    }

    public void setButtonType(ButtonType buttonType) {
    	this.buttonType = buttonType;
    }

    public ButtonType getButtonType() {
    	return this.buttonType;
    }

    public void reset() {
    	this.buttonType = ButtonType.None;
    }
}
