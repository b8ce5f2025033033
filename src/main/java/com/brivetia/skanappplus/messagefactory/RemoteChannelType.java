/*
 * Codes the four remote channel roles as 0 to 3; Unknown and None are separate constants, and
 * fromValue returns null, not Unknown, for a code outside that range.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum RemoteChannelType {
    Unknown(0),
    None(1),
    Server(2),
    Client(3);

    private int value;
    private RemoteChannelType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, RemoteChannelType> byValue = new HashMap<Integer, RemoteChannelType>();

    public static RemoteChannelType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        for (RemoteChannelType myType : RemoteChannelType.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
