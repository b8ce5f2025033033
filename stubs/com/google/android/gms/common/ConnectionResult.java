// Stand-in for Google Play services' ConnectionResult (not served): the outcome of a failed GoogleApiClient.connect.
package com.google.android.gms.common;

public class ConnectionResult {

  public static final int SIGN_IN_REQUIRED = 4;

  private final int errorCode;

  public ConnectionResult(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
