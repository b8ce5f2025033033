// Stand-in for Google Play services' DriveContents (not served): the bytes of a file not yet created, held in memory.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class DriveContents {

  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  DriveContents() {
  }

  public OutputStream getOutputStream() {
    return bytes;
  }

  byte[] toByteArray() {
    return bytes.toByteArray();
  }
}
