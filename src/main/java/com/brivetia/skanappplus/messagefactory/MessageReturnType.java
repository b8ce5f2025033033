/*
 * Names four return kinds with codes 0 to 3, which here equal their ordinals; fromValue maps a
 * code back through a static map and gives null for any other number.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum MessageReturnType {
    Unknown(0),
    Single(1),
    Multiple(2),
    Broadcast(3);

    private int value;
    private MessageReturnType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, MessageReturnType> byValue = new HashMap<Integer, MessageReturnType>();

    public static MessageReturnType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        for (MessageReturnType myType : MessageReturnType.values()) {
            byValue.put(myType.value, myType);
        }
    }

}
