/*
 * Mutable holder for one cross-reference entry: object number, generation, offset, length and a
 * key and value string, each read and written through its own accessor.
 */
package com.brivetia.skanappplus.pdf;

public class XrefEntry {
  
  /**
   * Number and generation start at -1 as not-set markers; hasNumber treats 0 and above as set, so
   * 0 is a valid number.
   */
  private int number = -1;
  private int generation = -1;
  private long offset = 0;
  private long length = 0;
  private String key;
  private String value;

  public XrefEntry() {
    this.number = -1;
    this.generation = -1;
  }

  public boolean hasNumber() {
    return number > -1;
  }
  
  public void setNumber(int number) {
    this.number = number;
  }
  
  public void setGeneration(int generation) {
    this.generation = generation;
  }
  
  public int getNumber() {
    return number;
  }
  
  public int getGeneration() {
    return generation;
  }
  
  public void setOffset(long offset) {
    this.offset = offset;
  }
  
  public long getOffset() {
    return offset;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public long getLength() {
    return length;
  }

  public void setKey(String key) {
    this.key = key;
  }
  
  public String getKey() {
    return key;
  }
  
  public void setValue(String value) {
    this.value = value;
  }
  
  public String getValue() {
    return value;
  }
  
}
