package com.brivetia.skanappplus.pdf;

/**
 * A mutable box in image pixels, filled by PdfPageProcessor.fillTextBounds.
 */
public class TextBounds {
  public int left = 0;
  public int top = 0;
  public int right = 0;
  public int bottom = 0;
}
