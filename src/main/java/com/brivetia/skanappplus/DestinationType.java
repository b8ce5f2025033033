/*
 * Each destination code except None is a distinct power of two, 1 through 128, so each occupies
 * its own bit. fromValue resolves only single codes: a combined value such as 6, Email plus
 * Computer, returns null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum DestinationType {
    None(0),
    Smartphone( 1 ),
    Email( 2 ),
    Computer( 4 ),
    GDrive( 8 ),
    PDF( 16 ),
    Timestamp( 32 ),
    SDCard( 64 ),
    Extra( 128 );

    private static final Map<Integer,DestinationType> byValue = new HashMap<Integer,DestinationType>();

    static {
        for (DestinationType type : DestinationType.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    DestinationType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static DestinationType fromValue(int value)
    {
        return byValue.get(value);
    }

}
