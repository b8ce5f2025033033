/*
 * Codes media buttons A to D as 0 to 3 and resolves a code back to its constant through a static
 * map filled once at class load. Other codes give null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum MediaButtonType {

    ButtonA( 0 ),
    ButtonB( 1 ),
    ButtonC( 2 ),
    ButtonD( 3 );

    private static final Map<Integer,MediaButtonType> byValue = new HashMap<Integer,MediaButtonType>();

    static {
        for (MediaButtonType type : MediaButtonType.values()) {
            byValue.put(type.value, type);
        }
    }

    private final int value;
    private MediaButtonType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static MediaButtonType fromValue(int value) {
        return byValue.get(value);
    }

}
