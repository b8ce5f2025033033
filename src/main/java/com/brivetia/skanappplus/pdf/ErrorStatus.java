/*
 * Holds an error flag plus a numeric code and message; setError and clearError flip the flag and
 * overwrite both, while setStatus changes code and message without touching the flag.
 */
package com.brivetia.skanappplus.pdf;

public class ErrorStatus {
  
  private boolean error = false;
  private int code = 0;
  private String message = "";

  public void setError() {
    this.error = true;
    setStatus(4096, "?");
  }
  
  public boolean isError() {
    return error;
  }

  public void clearError() {
    this.error = false;
    setStatus(8192, "");
  }

  public void setStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
  
}
