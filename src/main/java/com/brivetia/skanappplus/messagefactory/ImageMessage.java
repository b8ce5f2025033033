package com.brivetia.skanappplus.messagefactory;

public interface ImageMessage extends Message2 {
    byte[] getPayload();
    int getIdentifier();
    String getModel();
    String getTag();
    byte[] getBlob();
    CameraFrame getFrame();
    long getStartTime();
    long getEndTime();
    String getDeviceName();
    int getMode();
    String getSourceName();
    String getSubject();
    String getLocation();
    String getUrl();
    int getWidth();
    int getHeight();
    int getQuality();
    int getRotationDegrees();
}
