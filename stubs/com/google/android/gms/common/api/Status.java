// Stand-in for Google Play services' Status (not served): success or failure of one Drive call.
package com.google.android.gms.common.api;

public final class Status {

  public static final Status RESULT_SUCCESS = new Status(0);
  public static final Status RESULT_INTERNAL_ERROR = new Status(8);

  private final int statusCode;

  public Status(int statusCode) {
    this.statusCode = statusCode;
  }

  public boolean isSuccess() {
    return statusCode <= 0;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
