package com.brivetia.skanappplus;

/**
 * Capture request state shared between views. PreviewOverlay's full-screen capture button sets
 * captureRequested right before it requests a capture.
 */
public class CaptureSettings {

    public static volatile boolean captureRequested = false;

}
