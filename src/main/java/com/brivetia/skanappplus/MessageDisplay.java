package com.brivetia.skanappplus;

import android.content.Context;

/**
 * Callbacks through which AppLog reports work, network and transfer events; CloudTransfer forwards
 * each to a broadcast or helper. getContext exposes an Android Context for resource and UI access.
 */
public interface MessageDisplay
{
    void onPendingCaptureCount(int count);

    void onOcrStatus(int status, String ocrPath);

    void onDestinationPendingCount(DestinationType destination, int pendingCount);

    void onThumbnail(String msg);

    void onWarning(String errorFile, String message);

    void onWifiStatus(String status, int level);

    void onDestinationStatus(boolean visible);

    void onResult(boolean result, String fileName);

    void onNetworkInfo(boolean isConnected, String hierachy, String ssid, int msgCode, Object obj);

    boolean isWifiConnectedOrConnecting();

    Context getContext();

    void onPendingCount(int pendingCount);

    void onPushStatus(int status, String errorMsg);

    void onInternetDown(String msg);

    void onPageMade(String pagePath, int pagesLeft);

    void onOcrPending(boolean enabled, String pdfFilePath);

    void onInvalidate();

    void onGDriveFile(String filePath);

    void onAbandoned(int leftCount, String ocrPath);

    void onWorkStateChanged();

    void onQAssign(int leftCount, String msg);

    void onIdle();

    void onPdfStatus(int status, String msg);

    void onWorkFinished();
}
