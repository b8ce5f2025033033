package com.brivetia.skanappplus;

/**
 * A fixed test location. While hasLocation is set, PreviewOverlay's timer and CameraPreview's
 * overlay callbacks hand latitude and longitude to PageViewCallbacks.setLocation instead of
 * capturing, recording or submitting. It is off until something sets it.
 */
public class LocationInfo {

    public static volatile boolean hasLocation = false;
    public static volatile double latitude = 0;
    public static volatile double longitude = 0;

}
