package com.brivetia.skanappplus.messagefactory;

public interface AddressMessage extends Message2 {
    byte[] getPayload();
    long getExpiry();
    String getProtocol();
    String getAddress();
    String getDescription();
    int getRetries();
    String getHostLabel();
    String getVersionName();
}
