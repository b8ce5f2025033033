/*
 * Declares a scan result. It holds counts and text filled by parseFrom, and pages as DeviceInfo
 * found by index or by file GUID. It also holds groups, privacy type, revision and index set by
 * callers, and filesExist checks each page's file on disk under a path.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.List;
import java.util.UUID;

public interface ScanResult {
    List<CategoryReader> getGroups();
    void setGroups(List<CategoryReader> value);
    void setPrivacyType(PrivacyType value);
    PrivacyType getPrivacyType();
    int getRevision();
    int getIndex();
    void setRevision(int value);
    boolean filesExist(String value);
    void setIndex(int value);
    boolean containsPage(UUID value);
    UUID getUuid();
    int getInputGroupId();
    int getResultNumber();
    int getResultCount();
    int getFileCount();
    int getPageCount();
    String getTextValue();
    DeviceInfo getPage(int index);
    DeviceInfo findPage(UUID fileGuid);
    boolean parseFrom(byte[] data);
    @Override
    String toString();
}
