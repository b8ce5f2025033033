/*
 * Extends Message2 with only a heart-beat period in seconds.
 */
package com.brivetia.skanappplus.messagefactory;

public interface ErrorMessage extends Message2 {
    int getHeartBeatPeriodSec();
}
