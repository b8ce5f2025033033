/*
 * Lists three pen widths, with no integer codes and no lookup table.
 */
package com.brivetia.skanappplus;

public enum PenWidthType {
    THIN, MID, THICK
}
