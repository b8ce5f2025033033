/*
 * White balance modes numbered 0 to 7, with a map built once from each constant's number.
 * fromValue(4) gives Incandescent, and any number outside 0 to 7 gives null.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum WhiteBalanceType {


  Auto(0),
  DaylightCloudy(1),
  Daylight(2),
  Fluorescent(3),
  Incandescent(4),
  Shade(5),
  Twilight(6),
  WarmFluorescent(7);

  private int value;


  WhiteBalanceType(int value){

    this.value = value;
  }

  public int getValue(){

    return this.value;
  }

  private static final Map<Integer, WhiteBalanceType> valueMap = new HashMap<Integer, WhiteBalanceType>();

  static
  {
    for (WhiteBalanceType type : WhiteBalanceType.values()) {
      valueMap.put(type.value, type);
    }
  }

  public static WhiteBalanceType fromValue(int value)
  {
    return WhiteBalanceType.valueMap.get(value);
  }
}
