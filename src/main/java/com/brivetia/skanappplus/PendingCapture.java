/*
 * Carries one capture request: a path, a degree value, a left, top, width and height rectangle, a
 * preview size, three flags and a page type, tied to a file group by UUID. The constructor fixes
 * most values. Preview size stays 0 until setPreviewSize, page type stays Single until
 * setPageType, and setFileGroupId can replace the group id.
 */
package com.brivetia.skanappplus;

import java.io.Serializable;
import java.util.UUID;

public class PendingCapture implements CaptureRequest, Serializable {
    private static final long serialVersionUID = 1201581901L;

    private UUID mFileGroupId;

    private String mPath;
    private int mDegrees;
    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mDoSubmitToo;
    private boolean mDoGrayCard;
    private boolean mIsLastPage;
    private PageSingleLeftRightBoth mPageType = PageSingleLeftRightBoth.Single;

    /**
     * The parameter order is left, width, top, height, not left, top, width, height, so positional
     * callers must pass width second. Preview size starts at 0 by 0.
     */
    public PendingCapture(UUID fileGroupId, String path, int degrees, int left, int width, int top, int height,
             boolean doSubmitToo, boolean doGrayCard, boolean isLastPage )
    {
        mFileGroupId = fileGroupId;

        mPath = path;
        mDegrees = degrees;
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        mDoSubmitToo = doSubmitToo;
        mDoGrayCard = doGrayCard;
        mIsLastPage = isLastPage;
    }

    /**
     * Replaces the default Single page type, storing the argument as given, null included.
     */
    public void setPageType( PageSingleLeftRightBoth pageType )
    {
        mPageType = pageType;
    }

    @Override
    public PageSingleLeftRightBoth getPageType()
    {
        return mPageType;
    }

    @Override
    public UUID getFileGroupId() {
        return mFileGroupId;
    }

    @Override
    public void setFileGroupId( UUID fileGroupId ) {
        mFileGroupId = fileGroupId;
    }

    @Override
    public boolean isDoSubmitToo()
    {
        return mDoSubmitToo;
    }

    @Override
    public boolean isDoGrayCard() { return mDoGrayCard; }

    @Override
    public boolean isLastPage()
    {
        return mIsLastPage;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public int getDegrees() {
        return mDegrees;
    }

    @Override
    public int getLeft() {
        return mLeft;
    }

    @Override
    public int getTop() {
        return mTop;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    /**
     * Overwrites both preview dimensions together. Until it is called, getPreviewWidth and
     * getPreviewHeight both return 0.
     */
    public void setPreviewSize(int decodeWidth, int decodeHeight) {
        mPreviewWidth = decodeWidth;
        mPreviewHeight = decodeHeight;
    }

}
