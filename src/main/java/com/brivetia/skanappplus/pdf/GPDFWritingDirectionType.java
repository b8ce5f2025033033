/*
 * Four writing directions, each with a fixed code from 1 to 4. fromValue looks codes up in a map
 * filled once at class load and returns null for any other code, such as 0.
 */
package com.brivetia.skanappplus.pdf;

import java.util.HashMap;
import java.util.Map;

public enum GPDFWritingDirectionType {
    WRITING_DIRECTION_UNKNOWN(1),
    WRITING_DIRECTION_LEFT_TO_RIGHT(2),
    WRITING_DIRECTION_RIGHT_TO_LEFT(3),
    WRITING_DIRECTION_TOP_TO_BOTTOM(4);

    private int value;

    private GPDFWritingDirectionType(int value) {
        this.value = value;
    }

    private static final Map<Integer, GPDFWritingDirectionType> typesByValue = new HashMap<Integer, GPDFWritingDirectionType>();

    static {
        for (GPDFWritingDirectionType type :values()) {
            typesByValue.put(type.value, type);
        }
    }

    public int getValue() {
        return value;
    }
    public static GPDFWritingDirectionType fromValue(int value) {
        return typesByValue.get(value);
    }
}
