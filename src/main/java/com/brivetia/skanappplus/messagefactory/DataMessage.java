/*
 * Extends Message2 with payload and extra bytes plus an offset and a limit.
 */
package com.brivetia.skanappplus.messagefactory;

public interface DataMessage extends Message2 {
    byte[] getPayload();
    byte[] getExtra();
    int getOffset();
    int getLimit();
}
