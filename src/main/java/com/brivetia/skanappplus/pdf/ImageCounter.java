/*
 * Mutable counter; PdfImage pre-increments count to take each new object id.
 */
package com.brivetia.skanappplus.pdf;

public class ImageCounter {

  public int count = 0;

  public ImageCounter(int count) {
    this.count = count;
  }
}
