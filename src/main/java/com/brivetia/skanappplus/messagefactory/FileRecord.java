package com.brivetia.skanappplus.messagefactory;

/**
 * A user group entry with id, language id, name, description and raw bytes, filled from a message by parseFrom.
 */
public interface FileRecord {
    int getId();
    void setName(String value);
    boolean parseFrom(byte[] data);
    void setId(int value);
    int getLanguageLcid();
    void setDescription(String value);
    void setLanguageLcid(int value);
    String getName();
    String getDescription();
    byte[] getData();
    @Override
    String toString();
}
