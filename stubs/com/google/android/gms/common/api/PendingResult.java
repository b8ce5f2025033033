// Stand-in for Google Play services' PendingResult (not served): the Drive stand-in works synchronously, so await hands back the result it was made with.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

  private final R result;

  public PendingResult(R result) {
    this.result = result;
  }

  public R await() {
    return result;
  }
}
