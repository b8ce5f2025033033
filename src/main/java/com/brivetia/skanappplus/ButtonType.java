/*
 * Pairs each button kind with an integer code and builds, once at class load, a map from code back
 * to constant.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum ButtonType {

    PageMode( 0 ),
    Rotate( 1 ),
    Camera( 2 ),
    None ( 3 ),
    Help (4),
    Speaker (5);

    private final int value;

    private static final Map<Integer, ButtonType> byValue = new HashMap<Integer, ButtonType>();

    static {
        for (ButtonType ct : ButtonType.values()) {
            byValue.put(ct.value, ct);
        }
    }

    private ButtonType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ButtonType fromValue(int i){
        // Codes other than 0 to 5 give null.
        return byValue.get(i);
    }

}
