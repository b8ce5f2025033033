/*
 * Holds one selected DestinationType, which is None until set and again after clear.
 */
package com.brivetia.skanappplus;

public class DestinationSelection {

  private DestinationType destination = DestinationType.None;

  public void setDestination(DestinationType destination){

    this.destination = destination;
  }

  public DestinationType getDestination(){

    return this.destination;
  }

  public void clear(){

    this.destination = DestinationType.None;
  }
}
