/*
 * Holds a list of TripleItem entries with per-set state: an enabled flag fixed at construction, a
 * position, an arbitrary payload, an optional start and end, and checked and locked flags. The
 * constructor starts position at -1, the payload, start and end at null, and both flags at false.
 * Every field except enabled can be changed later through setters.
 */
package com.brivetia.skanappplus;

import java.util.ArrayList;
import java.util.List;

public class ItemSet<T1, T2, T3> {
    /**
     * Public and mutable, so callers can change entries directly; addItem just appends, keeping
     * duplicates.
     */
    public List<TripleItem<T1, T2, T3>> items = new ArrayList<TripleItem<T1, T2, T3>>();
    private Boolean enabled;
    private int position;
    private Object payload;
    private Integer start, end;
    private Boolean checked, locked;

    // ctor
    public ItemSet(Boolean ensable) {
        enabled = ensable;
        payload = null;
        position = -1;
        checked = false;
        locked = false;
        // Both stay null until set, so unboxing them before a setter call throws.
        start = end = null;
    }

    // add item
    public void addItem(TripleItem<T1, T2, T3> item) {
        items.add(item);
    }

    // get enabled
    public Boolean getEnabled() {
        return enabled;
    }

    // set position
    public void setPosition(int pos) {
        position = pos;
    }

    // get position
    public int getPosition() {
        return position;
    }

    // set payload
    public void setPayload(Object object) {
        payload = object;
    }

    // get payload
    public Object getPayload() {
        return payload;
    }

    // set start
    public void setStart(Integer value) {
        start = value;
    }

    // get start
    public Integer getStart() {
        return start;
    }

    // set end
    public void setEnd(Integer value) {
        end = value;
    }

    // get end
    public Integer getEnd() {
        return end;
    }

    // set checked
    public void setChecked(Boolean value) {
        checked = value;
    }

    // get checked
    public Boolean getChecked() {
        return checked;
    }

    // get locked
    public Boolean getLocked() {
        return locked;
    }

    // set locked
    public void setLocked(Boolean value) {
        locked = value;
    }
}
