/*
 * Maps the two category kinds to int codes 1 and 2; fromValue looks a code up in a map filled once
 * by the static block and returns null for any other code, such as 0.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum CategoryBuiltInType {
    BuiltIn(1),
    Custom(2);

    private int value;
    private CategoryBuiltInType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, CategoryBuiltInType> byValue = new HashMap<Integer, CategoryBuiltInType>();

    public static CategoryBuiltInType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        for (CategoryBuiltInType myType : CategoryBuiltInType.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
