package com.brivetia.skanappplus.messagefactory;

public interface AttachmentMessage extends Message2 {
    int getRetryLimit();
    byte[] getContent();
    byte[] getAttachment();
    int getTtl();
    String getOwnerName();
    String getGroup();
    String getRegion();
    String getLocale();
}
