package com.brivetia.skanappplus.pdf;

/**
 * A mutable point holder. The OCR text writers fill x, y and width in PDF points, and
 * computeTextTransform fills offsetX, offsetY and scale. The camera overlay makes one from a
 * view position and the size of its focus area.
 */
public class FocusPoint {
  public double x = 0;
  public double y = 0;
  public double width = 0;
  public double offsetX = 0;
  public double offsetY = 0;
  public double scale = 1;

  public FocusPoint() {
  }

  public FocusPoint(int x, int y, int size) {
    this.x = x;
    this.y = y;
    this.width = size;
  }
}
