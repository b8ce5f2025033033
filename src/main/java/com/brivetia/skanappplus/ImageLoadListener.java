/*
 * Receives load start, percent progress, loaded page ids with folder and bitmap, made pages with
 * pages left, cancellation and pending capture counts.
 */
package com.brivetia.skanappplus;

import android.graphics.Bitmap;

public interface ImageLoadListener
{
    void onLoadStart();
    void onLoadProgress(int percent);
    void onImageLoaded(int page1Id, int page2Id, String folderPath, Bitmap pageBitmap);
    void onPageMade(String pagePath, int pagesLeft);
    void onLoadCancelled();
    void onPendingCaptureCount(int count);
}
