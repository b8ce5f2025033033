/*
 * Gives each file node kind a code from 0 to 7, with Root as 0, and looks a constant up again from
 * its code through a map built once when the enum loads. Other codes give null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum FileNodeType {
    Root( 0 ),
    Drive( 1 ),
    Folder( 2 ),
    File( 3 ),
    Computer(4),
    Phone(5),
    Archive(6),
    Network(7);

    private static final Map<Integer,FileNodeType> byValue = new HashMap<Integer,FileNodeType>();

    static {
        for (FileNodeType type : FileNodeType.values()) {
            byValue.put(type.value, type);
        }
    }

    private int value;
    FileNodeType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static FileNodeType fromValue(int value)
    {
        return byValue.get(value);
    }
}
