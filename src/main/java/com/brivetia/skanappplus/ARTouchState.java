/*
 * Holds one touch: the ARButtonType hit, whether it is pressed, and the point truncated to whole
 * pixels by setTouch; reset returns all four fields to their starting values.
 */
package com.brivetia.skanappplus;

import android.graphics.Rect;

public class ARTouchState {

  private boolean pressed = false;
  private int touchX = 0;
  private int touchY = 0;
  private ARButtonType buttonType = ARButtonType.None;

  //region ## public methods ##

  public void setButton(ARButtonType buttonType, boolean pressed){

    this.buttonType = buttonType;
    this.pressed = pressed;
  }

  public ARButtonType getButton(){

    return buttonType;
  }

  public boolean isPressed(){

    return pressed;
  }

  public void setTouch(float x, float y){

    touchX = (int)x;
    touchY = (int)y;
  }

  /**
   * Rect.contains excludes the right and bottom edges and treats an empty rect as containing
   * nothing, so such points count as outside.
   */
  public boolean isOutside(Rect rect){

    return !rect.contains(touchX, touchY);
  }

  public boolean isButtonPressed(ARButtonType buttonType){

    return this.buttonType == buttonType && pressed;
  }


  public void reset(){

    buttonType = ARButtonType.None;
    pressed = false;

    touchX = 0;
    touchY = 0;
  }

  public void press(){

    this.pressed = true;
  }

  //endregion
}
