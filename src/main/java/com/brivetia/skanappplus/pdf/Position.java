/*
 * Mutable holder for a long offset that callers can update in place.
 */
package com.brivetia.skanappplus.pdf;

public class Position {
  public long offset = 0;
  public Position(long offset) {
    this.offset = offset;
  }
}
