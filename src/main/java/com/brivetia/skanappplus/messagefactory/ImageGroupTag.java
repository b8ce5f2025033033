package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

/**
 * Tag of a page view in an image group: what the computer holds of the page (file guid, partition
 * guid, file number, image id) and whether the page is new or changed since it was sent.
 * MessageCodec.encodeSaveClassifyContent copies it onto the page's {@link FileRecord2}.
 */
public class ImageGroupTag {
    private UUID fileGuid;
    private UUID partitionGuid;
    private long fileNumber;
    private int imageId;
    private boolean isNew;
    private boolean changed;

    public ImageGroupTag(UUID fileGuid, UUID partitionGuid, long fileNumber, int imageId, boolean isNew, boolean changed) {
        this.fileGuid = fileGuid;
        this.partitionGuid = partitionGuid;
        this.fileNumber = fileNumber;
        this.imageId = imageId;
        this.isNew = isNew;
        this.changed = changed;
    }

    public UUID getFileGuid() {
        return fileGuid;
    }

    public UUID getPartitionGuid() {
        return partitionGuid;
    }

    public long getFileNumber() {
        return fileNumber;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean hasChanged() {
        return changed;
    }
}
