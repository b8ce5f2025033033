/*
 * Groups three values of independent types with an index, a selection flag and a text tag; only
 * the flag and the tag can change after construction.
 */
package com.brivetia.skanappplus;

public class TripleItem<T1, T2, T3> {
    private T1 first;
    private T2 second;
    private T3 third;
    private Integer index;
    private Boolean selected;
    private String tag;

    // ctor
    public TripleItem(T1 t1, T2 t2, T3 t3, Integer index, boolean sel) {
        first = t1;
        second = t2;
        third = t3;
        this.index = index;
        selected = sel;
        // The tag starts empty rather than null, so getTag can be used without a null check until
        // setTag(null).
        tag = "";
    }

    // getters
    public T1 getFirst() {
        return first;
    }

    public T2 getSecond() {
        return second;
    }

    public T3 getThird() {
        return third;
    }

    public Integer getIndex() {
        return index;
    }

    public Boolean getSelected() {
        return selected;
    }

    // setter
    public void setSelected(Boolean sel) {
        selected = sel;
    }

    public void setTag(String value) {
        tag = value;
    }

    public String getTag() {
        return tag;
    }
}
