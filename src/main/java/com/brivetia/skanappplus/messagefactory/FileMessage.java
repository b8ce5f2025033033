/*
 * Extends Message2 with folder data: root and folder names, getDesktopIni text, a token, the user,
 * the host and the device ids.
 */
package com.brivetia.skanappplus.messagefactory;

public interface FileMessage extends Message2 {
    byte[] getDbInstanceCode();
    int getUserId();
    String getToDeviceId();
    int getToken();
    String getHostName();
    String getFromDeviceId();
    String getRootFolderName();
    String getFolderName();
    String getDesktopIni();
}
