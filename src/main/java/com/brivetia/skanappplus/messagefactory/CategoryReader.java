package com.brivetia.skanappplus.messagefactory;

public interface CategoryReader {

    byte[] buildPayload() throws Exception;
    boolean accept(byte[] data);
    CategoryType getType();

    Object getContext();
    void setContext(Object context);

    int getStatus();
    int getLength();
    String getTitle();
    String getName();
}
