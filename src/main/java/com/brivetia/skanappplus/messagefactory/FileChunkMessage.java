package com.brivetia.skanappplus.messagefactory;

public interface FileChunkMessage extends Message2 {
    byte[] getDbInstanceCode();
    byte[] getChunkData();
    int getUserId();
    long getFileLength();
    long getChunkLength();
    long getChunkIndex();
    long getChunkCount();
    String getSrcHostName();
    String getSrcPath();
    String getTrgHostName();
    String getTrgPath();
    String getFromDeviceId();
    String getToDeviceId();
}
