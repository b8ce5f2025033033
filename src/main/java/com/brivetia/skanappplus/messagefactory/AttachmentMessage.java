package com.brivetia.skanappplus.messagefactory;

public interface AttachmentMessage extends Message2 {
    int getRetryLimit();
    byte[] getContent();
    byte[] getFileData();
    int getTtl();
    String getHostName();
    String getGroup();
    String getFromDeviceId();
    String getToDeviceId();
}
