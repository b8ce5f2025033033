/*
 * Codes None, SSL and TLS as 0 to 2 and turns a stored code back into its constant through a map
 * filled once when the enum loads. Any other code gives null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum SecurityType
    {
        None(0),
        SSL(1),
        TLS(2);

        private static final Map<Integer,SecurityType> byValue = new HashMap<Integer,SecurityType>();

        static {
            for (SecurityType type : SecurityType.values()) {
                byValue.put(type.value, type);
                }
            }

        private final int value;
        SecurityType(int value) {
                this.value = value;
            }

        public int getValue(){
                return value;
            }

        public static SecurityType fromValue(int value) {
                return byValue.get(value);
            }

    }
