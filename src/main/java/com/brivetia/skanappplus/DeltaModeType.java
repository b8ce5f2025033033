/*
 * Codes each delta mode as 0 to 3 and keeps a static code-to-constant map. Unlike ARButtonType,
 * None here is 0 and Capture is 1, so codes from the two enums must not be mixed.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum DeltaModeType {
    None ( 0 ),
    Capture(1),
    Submit(2),
    Mic(3);

    private final int value;

    private static final Map<Integer, DeltaModeType> byValue = new HashMap<Integer, DeltaModeType>();

    static {
        for (DeltaModeType dmt : DeltaModeType.values()) {
            byValue.put(dmt.value, dmt);
        }
    }

    private DeltaModeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeltaModeType fromValue(int i){
        return byValue.get(i);
    }

}
