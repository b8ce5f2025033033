/*
 * Codes None, PDF, JPEG and Audio as 0 to 3 and converts a code back into its constant through a
 * static map. Any other code yields null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum FileType {
    None ( 0 ),
    PDF( 1 ),
    JPEG(2),
    Audio(3);

    private static final Map<Integer,FileType> byValue = new HashMap<Integer,FileType>();

    static {
        for (FileType type : FileType.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    FileType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static FileType fromValue(int value)
    {
        return byValue.get(value);
    }
}
