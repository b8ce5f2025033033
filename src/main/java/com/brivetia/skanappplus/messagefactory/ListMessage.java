/*
 * Extends Message2 with listing data: names and file names, a count, a folder mask, a level, the
 * root folder, instruction flags, credentials, the host, the device ids and a raw payload.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.List;

public interface ListMessage extends Message2 {
    String getToDeviceId();
    String getFromDeviceId();
    int getCount();
    List<String> getFileNames();
    String getHostName();
    String getFolderMask();
    byte[] getPayload();
    List<String> getNames();
    String getUserName();
    String getPassword();
    int getLevel();
    long getInstructionsFlag();
    String getRootFolderName();
}
