/*
 * Codes the three folder location kinds as 0 to 2 and turns a stored code back into its constant
 * through a map built once when the enum loads. Any other code gives null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum FolderLocationType {
    Smartphone(0),SAF(1),Computer(2);

    private static final Map<Integer,FolderLocationType> byValue = new HashMap<Integer,FolderLocationType>();

    static {
        for (FolderLocationType type : FolderLocationType.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    FolderLocationType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static FolderLocationType fromValue(int value)
    {
        return byValue.get(value);
    }
}
