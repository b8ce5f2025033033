// Stand-in for Google Play services' DriveFile (not served): a file created in the Drive stand-in's folder.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile extends DriveResource {

  DriveFile(File file, String mimeType) {
    super(file, mimeType);
  }
}
