/*
 * Reports the start, percentage progress and success or failure of a task.
 */
package com.brivetia.skanappplus;

public interface ProgressListener
{
    void onStarted();
    void onProgress(int percent);
    void onFinished(boolean success);
}
