/*
 * Holds one device's title, address and code, with commas removed from the address. It also keeps
 * static state shared by all instances, which switches the current text between a primary and a
 * secondary string based on a tick count.
 */
package com.brivetia.skanappplus;

public class DeviceInfo {
    private String title;
    private String address;
    private String code;

    public DeviceInfo(String t, String a, String c) {
        title = t;
        address = a.replace(",", "");
        code = c;
    }

    public String getTitle() { return title; }
    public String getAddress() { return address; }
    public String getCode() { return code; }

    private static String primaryText;
    private static String secondaryText;

    private static boolean useSecondary = false;

    private static int tickCount = 0;
    public static int limit = 10;

    public static void setPrimaryText(String t) {
        primaryText = t;
    }

    public static void reset() { tickCount = 0; useSecondary = false; }

    /**
     * With limit 10, ticks 1 to 9 keep the primary text, tick 10 selects the secondary, and tick
     * 11 resets the count to 0 and returns to the primary.
     */
    public static void tick() {
        tickCount++;

        if (tickCount == limit) useSecondary = true;
        else if (tickCount > limit) { tickCount = 0; useSecondary = false; }
    }

    public static void setSecondaryText(String t) {
        secondaryText = t;
    }

    public static void setUseSecondary(boolean u) {
        useSecondary = u;
    }

    public static String currentText() {
        return useSecondary ? secondaryText : primaryText;
    }

    public static String getSecondaryText() { return secondaryText; }

}
