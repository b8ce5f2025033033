/*
 * Extends Message2 with getters for file bytes, a target path, an overwrite flag, the user, the
 * host and the device ids.
 */
package com.brivetia.skanappplus.messagefactory;

public interface AttachmentMessage extends Message2 {
    int getOverwriteFlag();
    byte[] getDbInstanceCode();
    byte[] getFileData();
    int getUserId();
    String getHostName();
    String getPath();
    String getFromDeviceId();
    String getToDeviceId();
}
