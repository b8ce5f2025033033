/*
 * Extends Message2 with image transfer data: file bytes or a CameraFrame, file name and timestamp,
 * size and DPI, instruction flags, credentials, a token, the root folder, the host and the device
 * ids.
 */
package com.brivetia.skanappplus.messagefactory;

public interface ImageMessage extends Message2 {
    byte[] getDbInstanceCode();
    int getUserId();
    String getUserName();
    String getHostName();
    byte[] getFileData();
    CameraFrame getFrame();
    long getInstructionsFlag();
    long getFileTimeStamp();
    String getToDeviceId();
    int getToken();
    String getFromDeviceId();
    String getFileName();
    String getPassword();
    String getRootFolderName();
    int getWidth();
    int getHeight();
    int getDpiX();
    int getDpiY();
}
