/*
 * Contract for items that can be duplicated, prioritised, counted, validated and labelled.
 */
package com.brivetia.skanappplus;

public interface LabeledItem
{
    LabeledItem duplicate();

    void setPriority(int priority);

    int getCount();

    boolean isValid();

    String getLabel();
}
