/*
 * Numbered UI tasks with a lookup from int back to constant; fromValue returns null for any number
 * not listed, such as 3.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum UITask {

  None(0),
  DoPendingInits(1),
  OnGotExternalStoragePem(2);


  private int value;

  UITask(int value){

    this.value = value;
  }

  public int getValue(){

    return this.value;
  }

  private static final Map<Integer, UITask> valueMap = new HashMap<Integer, UITask>();

  static
  {
    for (UITask type : UITask.values()) {
      valueMap.put(type.value, type);
    }
  }

  public static UITask fromValue(int value)
  {
    return UITask.valueMap.get(value);
  }
}
