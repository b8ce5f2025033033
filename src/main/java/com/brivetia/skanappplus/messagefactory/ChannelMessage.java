package com.brivetia.skanappplus.messagefactory;

public interface ChannelMessage extends Message2 {
    byte[] getBytes();
    String getChannelName();
    long getOffset();
    RemoteChannelType getChannelType();
    void setState(int state);
    DbInstance getDbInstance();
    int getPriority();
}
