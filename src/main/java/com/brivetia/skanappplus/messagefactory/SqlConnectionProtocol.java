/*
 * Maps connection protocol names to int codes and back through a static lookup map.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.HashMap;
import java.util.Map;

public enum SqlConnectionProtocol {
    None(0),
    Tcp(1),
    NamedPipes(2),
    /**
     * Code 3 is unused, so fromValue(3) returns null; codes are matched exactly, so a combined
     * value like 5 also gives null.
     */
    VIA(4);
    private final int value;
    private SqlConnectionProtocol(int value) {
        this.value = value;
    }
    public int getValue(){
        return value;
    }
    private static final Map<Integer, SqlConnectionProtocol> byValue = new HashMap<Integer, SqlConnectionProtocol>();

    public static SqlConnectionProtocol fromValue(int value) {
        return byValue.get(value);
    }

    static {
        for (SqlConnectionProtocol myType : SqlConnectionProtocol.values()) {
            byValue.put(myType.value, myType);
        }
    }
}
