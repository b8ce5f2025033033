/*
 * Numbers UL, UR, BL and BR 1 to 4 with None as 0, and keeps a static map so a stored code can be
 * turned back into its constant.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum CornerType {
    None ( 0 ),
    UL(1),
    UR(2),
    BL(3),
    BR(4);

    private final int value;

    private static final Map<Integer, CornerType> byValue = new HashMap<Integer, CornerType>();

    static {
        for (CornerType ct : CornerType.values()) {
            byValue.put(ct.value, ct);
        }
    }

    private CornerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CornerType fromValue(int i){
        // Unknown codes give null.
        return byValue.get(i);
    }

}
