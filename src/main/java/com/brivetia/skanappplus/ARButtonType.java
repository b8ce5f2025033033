/*
 * Gives each AR button kind a fixed integer code and turns a code back into its constant through a
 * table built once when the enum loads.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum ARButtonType {
    Capture(0),
    Submit(1),
    Mic(2),
    None(3);

    private static final Map<Integer,ARButtonType> byValue = new HashMap<Integer,ARButtonType>();

    static {
        for (ARButtonType type : ARButtonType.values()) {
            byValue.put(type.value, type);
        }
    }

    private final int value;
    ARButtonType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static ARButtonType fromValue(int value) {
        // Returns null for any code outside 0 to 3.
        return byValue.get(value);
    }
}
