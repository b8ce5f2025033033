/*
 * Gives each category type a fixed int code from -1 to 10; fromValue turns a code back into its
 * constant and returns null outside that range.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum CategoryType {
    Prompt(-1),
    Unknown(0),
    Text(1),
    Check(2),
    Number(3),
    Date(4),
    Enum(5),
    OCR(6),
    Counter(7),
    TextSingle(8),
    OCRX(9),
    Currency(10);

    private int value;
    private CategoryType(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, CategoryType> byValue = new HashMap<Integer, CategoryType>();

    public static CategoryType fromValue(int value) {
        return byValue.get(value);
    }

    static {
        // Filled here rather than in the constructor because enum constants are built before this
        // static map exists.
        for (CategoryType myType : CategoryType.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
