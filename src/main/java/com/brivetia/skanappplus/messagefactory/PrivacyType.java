/*
 * Encodes the three privacy levels as 0, 1 and 2, matching declaration order; fromValue turns a
 * code back into the level through a static map and returns null for other codes.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum PrivacyType {

    Private(0),
    Custom(1),
    Public(2);

    private int value;
    private PrivacyType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, PrivacyType> byValue = new HashMap<Integer, PrivacyType>();

    public static PrivacyType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        for (PrivacyType myType : PrivacyType.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
