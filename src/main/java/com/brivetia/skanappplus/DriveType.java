/*
 * Numbers drive kinds 0 to 6, with Unknown as 0, and turns a stored code back into its constant
 * through a map built when the enum loads. Codes outside 0 to 6 give null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum DriveType {
    Unknown( 0 ),
    NoRootDirectory( 1 ),
    Removable( 2 ),
    Fixed( 3 ),
    Network( 4 ),
    CDRom(5),
    Ram(6);

    private static final Map<Integer,DriveType> byValue = new HashMap<Integer,DriveType>();

    static {
        for (DriveType type : DriveType.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    DriveType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static DriveType fromValue(int value)
    {
        return byValue.get(value);
    }

}
