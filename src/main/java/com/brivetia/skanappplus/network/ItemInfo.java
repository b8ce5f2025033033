package com.brivetia.skanappplus.network;

public class ItemInfo {
    private String name = "";
    private boolean connected = false;
    private int type;
    private int subtype;

    /**
     * A null name becomes empty, and double quotes are stripped from any other name.
     */
    public ItemInfo(String name, int type, int subtype, boolean connected) {
        this.name = (name == null) ? "" : name.replace("\"", "");
        this.type = type;
        this.subtype = subtype;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSubtype() {
        return subtype;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean value) {
        this.connected = value;
    }

    /**
     * True only for an empty name with both numbers at -1, e.g. (null, -1, -1, false).
     */
    public boolean isEmpty() {
        return ((name.isEmpty()) && (type == -1) && (subtype == -1));
    }
}
