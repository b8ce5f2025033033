/*
 * Receives a chosen folder path and file name with a directory flag, and busy-state changes.
 */
package com.brivetia.skanappplus;

public interface SelectionListener
{
    void onResult(String folderPath, String fileName, boolean isDirectory);

    void setBusy(boolean busy);
}
