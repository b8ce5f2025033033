/*
 * A PdfObject of a caller-given type whose number is the next value from the shared counter.
 */
package com.brivetia.skanappplus.pdf;

public class PdfNumberedObject extends PdfObject {
    public PdfNumberedObject(int objectType, ImageCounter counter, int generation, long filePosition) {
        super(objectType, ++counter.count, generation, filePosition);
    }
}
