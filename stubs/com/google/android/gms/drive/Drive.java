// Stand-in for Google Play services' Drive API (not served): "My Drive" is a local folder, getFolder(Context): the
// system property gdrive.folder when set, else GoogleDrive under the app's files folder; an uploaded file lands there.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

  public static final Api API = new Api("Drive.API");
  public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
  public static final DriveApi DriveApi = new DriveApi();

  private Drive() {
  }

  /** The folder that stands for the Drive's root. */
  public static File getFolder(Context context) {
    String folder = System.getProperty("gdrive.folder");
    if (folder != null && !folder.isEmpty())
      return new File(folder);
    return new File(context.getFilesDir(), "GoogleDrive");
  }
}
