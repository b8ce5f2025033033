/*
 * Tracks one file within a session: GUIDs, file number, order number, image id, name, path,
 * extension, length, modified time, data and payload. Frame angles can be set as CSV or one index
 * at a time. Delete and finished marks are set by the argument-less setDeleteFile and finish, and
 * loadFromBytes fills the state from bytes.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface SessionState {
    UUID getPartitionGuid();
    String getFileExtension();
    byte[] getFileData();
    int getFrameCount();
    UUID getFileGuid();
    long getFileLength();
    byte[] getPayload();
    long getModifiedTimestamp();
    long getFileNumber();
    int getImageId();
    String getFileName();
    String getPath();
    boolean isDeleteFile();
    boolean isFinished();
    String getFramesAnglesCsv();
    int getFileOrderNumber();
    void setFileOrderNumber(int fileOrderNumber);

    void setFrameAngle(int index, int angleDegrees);
    void setFramesAnglesCsv(String framesAnglesCsv);

    boolean loadFromBytes(byte[] data);
    void setFileGuid(UUID fileGuid);
    void setFileNumber(long fileNumber);
    void setDeleteFile();
    void finish();
    void setPartitionGuid(UUID partitionGuid);
    void setImageId(int imageId);

}
