package com.brivetia.skanappplus.messagefactory;

/**
 * One chunk of a file read from the computer: which chunk it is, of how many, and its bytes.
 */
public interface FileChunkInfo extends Message2 {
    long getChunkCount();
    long getChunkIndex();
    byte[] getPayload();
}
