package com.brivetia.skanappplus.messagefactory;

public interface FileMessage extends Message2 {
    byte[] getPayload();
    int getCode();
    String getKeyName();
    int getIndex();
    String getServerName();
    String getClientName();
    String getPath();
    String getFileName();
    String getMimeType();
}
