/*
 * Codes the mid-crop side as 0 for NotSet, 1 for Left and 2 for Right, and maps a code back
 * through a static table. Other codes return null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum MidCropType {
    NotSet ( 0 ),
    Left( 1 ),
    Right( 2 );

    private final int value;

    private static final Map<Integer, MidCropType> byValue= new HashMap<Integer, MidCropType>();

    static {
        for (MidCropType mct : MidCropType.values()) {
            byValue.put(mct.value, mct);
        }
    }

    private MidCropType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MidCropType fromValue(int i){
        return byValue.get(i);
    }
}
