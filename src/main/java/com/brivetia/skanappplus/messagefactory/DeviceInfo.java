/*
 * Describes one captured file: image, group and page numbers, getBwThreshold and getBwManual
 * values, GUIDs, paths, type and names. loadFromBytes fills it, and only the target can be set
 * afterwards.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface DeviceInfo {
    boolean loadFromBytes(byte[] blob);
    int getImageId();
    int getInputGroupId();
    int getBwThreshold();
    int getPageCount();
    int getGroupOrder();
    int getBwManual();
    long getFileNumber();
    UUID getPartitionGuid();
    UUID getFileGuid();
    String getFramesAnglesCsv();
    String getOrgFilePath();
    String getFileType();
    String getFileName();
    String getTarget();
    void setTarget(String target);
}
