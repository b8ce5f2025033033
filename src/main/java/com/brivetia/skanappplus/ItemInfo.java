/*
 * Holds one list entry's index, label and enabled flag, all set only in the constructor, plus a
 * selected flag, which is the only value that changes afterwards.
 */
package com.brivetia.skanappplus;

public class ItemInfo {
    private boolean selected = false;
    private int index = -1;
    private String label = "";
    private boolean enabled = false;

    public ItemInfo(int i, String s, boolean e) {
        index = i;
        label = s;
        enabled = e;
    }

    public void setSelected(boolean s) { selected = s; }

    public boolean isSelected() { return selected; }
    public String getLabel() { return label; }
    public int getIndex() { return index; }

    public boolean isEnabled() { return enabled; }
}
