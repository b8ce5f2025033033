/*
 * Assigns each color mode an integer code, leaving 3 unused, and resolves a code back to its
 * constant through a map filled once when the enum loads.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum ColorModeType {
    Color(0),
    GrayScale(1),
    BW(2),
    ColorPlus( 4 ),
    RemoveBackground ( 5 );

    private static final Map<Integer,ColorModeType> byValue = new HashMap<Integer,ColorModeType>();

    static {
            for (ColorModeType type : ColorModeType.values()) {
                    byValue.put(type.value, type);
                }
        }

    private final int value;
    ColorModeType(int value) {
            this.value = value;
        }

    public int getValue(){
            return value;
        }

    public static ColorModeType fromValue(int value) {
            // Returns null for 3 or for any code past 5.
            return byValue.get(value);
        }
}
