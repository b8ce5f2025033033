package com.brivetia.skanappplus.messagefactory;

/**
 * A file entry with name, path, type, size and raw bytes, filled from a message by parseFrom.
 */
public interface FileRecord {
    int getType();
    void setName(String value);
    boolean parseFrom(byte[] data);
    void setType(int value);
    int getSize();
    void setPath(String value);
    void setSize(int value);
    String getName();
    String getPath();
    byte[] getData();
    @Override
    String toString();
}
