/*
 * Codes None, Red, Green and Blue as 0 to 3 and converts a code back to its constant through a
 * static map filled once at class load. Other codes give null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum DominantColor {
    None ( 0 ),
    Red(1),
    Green(2),
    Blue(3);

    private static final Map<Integer,DominantColor> byValue = new HashMap<Integer,DominantColor>();

    static {
        for (DominantColor type : DominantColor.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    DominantColor(int value) {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static DominantColor fromValue(int value)
    {
        return byValue.get(value);
    }
}
