/*
 * Records one orientation reading, made of a timestamp, an angle and a position, and judges
 * whether another reading is a significant move from it. The constructor builds per-degree and
 * per-position weight tables. isSignificantMove compares the position change against the weight
 * for this sample's position, but only once the two timestamps are at least 900 apart. The angle
 * indexes a 360-entry table and the position a 256-entry table, so values outside 0..359 and
 * 0..255 throw when the weights are read.
 */
package com.brivetia.skanappplus;

import java.util.Arrays;

public class OrientationSample {
    private long timestamp;
    private int angle;
    private int position;
    private int[] angleWeights = new int[360];
    private int[] positionWeights = new int[256];
    private int threshold = 90;

    //---------------------------------------------------------------------
    // public OrientationSample
    //---------------------------------------------------------------------
    public OrientationSample(long time, int ang, int pos) {
        // init weights
        Arrays.fill(angleWeights, 5);
        // Later fills overwrite earlier ones, leaving 5 for 0..14, 8 for 15..44, 50 for 45..269
        // and 5 for 270..359.
        Arrays.fill(angleWeights, 90, 270, 50);
        Arrays.fill(angleWeights, 45, 90, 50);
        Arrays.fill(angleWeights, 15, 45, 8);
        Arrays.fill(positionWeights, 20);
        // init fields
        update(time, ang, pos, true);
    }

    //---------------------------------------------------------------------
    // public void update
    //---------------------------------------------------------------------
    public void update(long time, int ang, int pos, boolean hard) {
        // timestamp
        if (hard)
            timestamp = time;
        // orientation
        angle = ang;
        // When hard is false only angle and position change, so timeSince still measures from the
        // last hard update.
        position = pos;
    }

    //---------------------------------------------------------------------
    // public long timeSince
    //---------------------------------------------------------------------
    public long timeSince(long otherTimestamp) {
        return Math.abs(timestamp - otherTimestamp);
    }

    //---------------------------------------------------------------------
    // public getters
    //---------------------------------------------------------------------
    public int getPosition() {
        return position;
    }

    public int getAngle() {
        return angle;
    }

    //---------------------------------------------------------------------
    // public isSignificantMove
    //---------------------------------------------------------------------
    public boolean isSignificantMove(OrientationSample sample) {
        boolean result = false;
        // ignore samples taken too close together
        long age = timeSince(sample.timestamp);
        if (age < 900)
            return result;
        // check position
        int delta_pos = Math.abs(position - sample.position);
        // Example: this position 100 and the other 125 give a delta of 25, above the weight 20, so
        // the result is true; a delta of exactly 20 gives false.
        int min_weight = positionWeights[position];

        // angle difference and weight (not used in the result)
        Math.abs(angleDifference(sample));
        int min_angle_weight = angleWeights[angle];

        // check if exceeded
        result = (delta_pos > min_weight);

        // done
        return result;
    }

    //---------------------------------------------------------------------
    // public angleDifference
    //---------------------------------------------------------------------
    public int angleDifference(OrientationSample sample) {
        // return difference from sample
        int result = angle - sample.angle;
        // wrap into the range -180..180
        while (result < -180) {
            // Example: angle 10 minus 350 gives -340, wrapped to 20.
            result += 360;
        }

        while (result > 180) {
            result -= 360;
        }

        // done
        return result;
    }
}
