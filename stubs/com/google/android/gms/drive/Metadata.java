// Stand-in for Google Play services' Metadata (not served): title, MIME type and size of a file in the Drive stand-in's folder.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {

  private final File file;
  private final String mimeType;

  Metadata(File file, String mimeType) {
    this.file = file;
    this.mimeType = mimeType;
  }

  public String getTitle() {
    return file.getName();
  }

  public String getMimeType() {
    return mimeType;
  }

  public long getFileSize() {
    return file.length();
  }
}
