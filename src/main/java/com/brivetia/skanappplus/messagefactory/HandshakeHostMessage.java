package com.brivetia.skanappplus.messagefactory;

/**
 * One frame of a file and its rotation in degrees, as {@link FileRecord2} keeps them and writes
 * them in FramesAnglesCSV ("frame.angle,").
 */
public class HandshakeHostMessage {
    private int frameNumber;
    private int angleDegrees;

    public HandshakeHostMessage(int frameNumber, int angleDegrees) {
        this.frameNumber = frameNumber;
        this.angleDegrees = angleDegrees;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public int getAngleDegrees() {
        return angleDegrees;
    }

    public void setAngleDegrees(int value) {
        this.angleDegrees = value;
    }
}
