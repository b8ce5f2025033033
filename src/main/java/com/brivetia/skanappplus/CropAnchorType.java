/*
 * Gives each crop anchor a unique code from 0 to 13 with no gaps, and resolves a code back to its
 * constant through a map built once at class load.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum CropAnchorType {
    None ( 0 ),
    UpLeft(1),
    UpMid(2),
    UpRight(3),
    LeftMid(4),
    RightMid(5),
    BottomLeft(6),
    BottomMid(7),
    BottomRight(8),

    LeftMidCrop(9),
    RightMidCrop(10),
    Center(11),
    CenterLeft(12),
    CenterRight(13);

    private final int value;

    private static final Map<Integer, CropAnchorType> byValue = new HashMap<Integer, CropAnchorType>();

    static {
        for (CropAnchorType cat : CropAnchorType.values()) {
            byValue.put(cat.value, cat);
        }
    }

    private CropAnchorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CropAnchorType fromValue(int i){
        // Any code outside 0 to 13 returns null rather than throwing.
        return byValue.get(i);
    }

}
