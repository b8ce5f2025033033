package com.brivetia.skanappplus;

import android.graphics.Bitmap;

/**
 * onImageLoaded carries two page ids, the folder path and the decoded bitmap.
 */
public interface ImageLoadListener
{
    void onLoadStart();
    void onLoadProgress(int percent);
    void onImageLoaded(int page1Id, int page2Id, String folderPath, Bitmap pageBitmap);
    void onLoadError(String errorMessage, int errorCode);
    void onLoadCancelled();
    void onLoadRetry(int attemptCount);
}
