/*
 * Codes the four flash modes Off, On, Auto and Torch as 0 to 3 and resolves a code back to its
 * constant with a map filled once at class load. Codes outside 0 to 3 give null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum FlashModeType
    {
        Off( 0),
        On( 1),
        Auto( 2),
        Torch( 3);

        private static final Map<Integer,FlashModeType> byValue = new HashMap<Integer,FlashModeType>();

        static {
            for (FlashModeType type : FlashModeType.values()) {
                byValue.put(type.value, type);
            }
        }

        private int value;
        FlashModeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static FlashModeType fromValue(int value) {
            return byValue.get(value);
        }
    }
