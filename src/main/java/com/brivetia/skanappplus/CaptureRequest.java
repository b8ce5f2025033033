package com.brivetia.skanappplus;

import java.util.UUID;

/**
 * One picture asked of the camera: the group it belongs to, where it goes, its rotation, the crop
 * measured on the preview of the given size, the page side, and what follows it.
 */
public interface CaptureRequest {

    PageSingleLeftRightBoth getPageType();

    UUID getFileGroupId();

    void setFileGroupId(UUID fileGroupId);

    boolean isDoSubmitToo();

    boolean isDoGrayCard();

    boolean isLastPage();

    String getPath();

    int getDegrees();

    int getLeft();

    int getTop();

    int getWidth();

    int getHeight();

    int getPreviewWidth();

    int getPreviewHeight();
}
