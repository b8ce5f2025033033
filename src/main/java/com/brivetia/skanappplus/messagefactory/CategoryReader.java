package com.brivetia.skanappplus.messagefactory;

public interface CategoryReader {

    byte[] buildPayload() throws Exception;
    boolean loadFromBytes(byte[] data);
    CategoryType getType();

    Object getContext();
    void setContext(Object context);

    int getLanguageLcid();
    int getCategoryId();
    String getTitle();
    String getName();
}
