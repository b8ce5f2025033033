/*
 * Codes a feature's status as 0, 1, 2 or 4, skipping 3, and maps a code back to its constant
 * through a static table built once. fromValue returns null for 3, for anything above 4 and for
 * negatives.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum FeatureStatusType {
    FEATURE_UNINITIALIZED(0),
    FEATURE_UNAVAILABLE(1),
    FEATURE_AVAILABLE(2),
    FEATURE_SUBSCRIBED(4);

    private static final Map<Integer,FeatureStatusType> byValue = new HashMap<Integer,FeatureStatusType>();

    static {
            for (FeatureStatusType type : FeatureStatusType.values()) {
                    byValue.put(type.value, type);
                }
        }

    private final int value;
    FeatureStatusType(int value) {
            this.value = value;
        }

    public int getValue(){
            return value;
        }

    public static FeatureStatusType fromValue(int value) {
            return byValue.get(value);
        }
}
