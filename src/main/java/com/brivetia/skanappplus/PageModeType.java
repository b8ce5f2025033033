/*
 * Codes page modes 0 to 4 and resolves a code back to its constant through a map filled at class
 * load. Its Left and Right codes, 2 and 3, differ from PageSingleLeftRightBoth's 1 and 2.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum PageModeType {

    Single( 0 ),
    Double( 1 ),
    Left( 2 ),
    Right( 3 ),
    Auto( 4 );

    private static final Map<Integer,PageModeType> byValue = new HashMap<Integer,PageModeType>();

    static {
        for (PageModeType type : PageModeType.values()) {
            byValue.put(type.value, type);
        }
    }

    private final int value;
    private PageModeType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static PageModeType fromValue(int value) {
        return byValue.get(value);
    }
}
