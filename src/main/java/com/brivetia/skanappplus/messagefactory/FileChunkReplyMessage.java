package com.brivetia.skanappplus.messagefactory;

/**
 * A chunk message that also carries ChunkOffset and CRC32.
 */
public interface FileChunkReplyMessage extends FileChunkMessage {
    long getChunkOffset();
    long getCrc32();
}
