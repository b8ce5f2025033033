package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface DeviceInfo {
    boolean validate(byte[] blob);
    int getKind();
    int getCode();
    int getLevel();
    int getIndex();
    int getSize();
    int getCount();
    long getTimestamp();
    UUID getAppId();
    UUID getInstanceId();
    String getTitle();
    String getNote();
    String getSubtitle();
    String getSource();
    String getTarget();
    void setTarget(String target);
}
