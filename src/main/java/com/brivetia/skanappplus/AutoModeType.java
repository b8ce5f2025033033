/*
 * Gives each auto mode a fixed integer code, 0 to 2, and looks a constant up again from its code
 * through a static table.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum AutoModeType {
    Disabled(0),
    Movable(1),
    Enabled(2);

    private static final Map<Integer, AutoModeType> byValue = new HashMap<Integer, AutoModeType>();

    static {
        for (AutoModeType type : AutoModeType.values()) {
            byValue.put(type.value, type);
        }
    }

    private final int value;
    AutoModeType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static AutoModeType fromValue(int value) {
        // Any other code yields null.
        return byValue.get(value);
    }
}
