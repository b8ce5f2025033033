/*
 * Assigns each channel message kind an int code and resolves codes back to constants with
 * fromValue, which returns null for unlisted codes.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum ChannelMessageType {
    Error(1),
    IsReady(2),
    NewTcpIn(3),
    NewHostChannel(4),
    NewSqlInstance(5),
    Message(6),
    NewContent(7),
    ContentSent(8),
    /**
     * Code 9 is skipped, so fromValue(9) returns null.
     */
    ContentNotSent(10),
    PendingContentCountChanged(11),
    BroadcastReceived(12),
    IsDone(13),
    SqlInstanceIsDown(14),
    ChannelTcpInOut(15),
    HeartBeat(16);

    private final int value;
    private ChannelMessageType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, ChannelMessageType> byValue = new HashMap<Integer, ChannelMessageType>();

    public static ChannelMessageType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        // Runs after all constants and the map are initialized; a duplicated code would keep only
        // the later constant.
        for (ChannelMessageType myType : ChannelMessageType.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
