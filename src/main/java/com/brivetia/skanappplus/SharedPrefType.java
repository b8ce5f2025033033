/*
 * Tags a stored preference's value kind as string, int or boolean with codes 0 to 2, and resolves
 * a code back through a static map built at class load. Other codes give null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum SharedPrefType {
        STRING(0), INT(1), BOOL(2);

        private static final Map<Integer,SharedPrefType> byValue = new HashMap<Integer,SharedPrefType>();
        static {
            for (SharedPrefType type : SharedPrefType.values()) {
                byValue.put(type.value, type);
            }
        }
        private final int value;
        SharedPrefType(int value) { this.value = value; }
        public int getValue(){
            return value;
        }
        public static SharedPrefType fromValue(int value) {
            return byValue.get(value);
        }
}
