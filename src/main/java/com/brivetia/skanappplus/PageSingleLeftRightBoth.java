/*
 * Codes Single, Left, Right and Both as 0 to 3 and resolves codes back through a static map built
 * once. PendingCapture uses Single as its default page type.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum PageSingleLeftRightBoth {
    Single(0),
    Left( 1 ),
    Right( 2 ),
    Both ( 3 );

    private static final Map<Integer,PageSingleLeftRightBoth> byValue =
            new HashMap<Integer, PageSingleLeftRightBoth>();

    static {
        for (PageSingleLeftRightBoth type : PageSingleLeftRightBoth.values()) {
            byValue.put(type.value, type);
        }
    }

    private final int value;
    PageSingleLeftRightBoth(int value)
    {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static PageSingleLeftRightBoth fromValue(int value) {
        // Returns null for codes outside 0 to 3.
        return byValue.get(value);
    }

}
