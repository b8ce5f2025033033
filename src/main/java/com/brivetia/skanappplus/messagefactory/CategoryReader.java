/*
 * Holds one category value with its type, text form, category id, name and language; loadFromBytes
 * reads it and buildPayload encodes it.
 */
package com.brivetia.skanappplus.messagefactory;

public interface CategoryReader {

    byte[] buildPayload() throws Exception;
    boolean loadFromBytes(byte[] data);
    CategoryType getType();

    Object getValue();
    void setValue(Object value);

    int getLanguageLcid();
    int getCategoryId();
    String getValueText();
    String getName();
}
