// Stand-in for Google Play services' DriveFolder (not served): a local folder; createFile writes the contents into it
// under the title, adding " (n)" before the extension when the title is taken (Drive itself keeps both).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveFolder {

  public static class DriveFileResult implements Result {

    private final Status status;
    private final DriveFile file;

    DriveFileResult(Status status, DriveFile file) {
      this.status = status;
      this.file = file;
    }

    @Override
    public Status getStatus() {
      return status;
    }

    public DriveFile getDriveFile() {
      return file;
    }
  }

  private final File folder;

  DriveFolder(File folder) {
    this.folder = folder;
  }

  public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
    if (!client.isConnected() || changeSet.getTitle() == null || (!folder.isDirectory() && !folder.mkdirs()))
      return new PendingResult<DriveFileResult>(new DriveFileResult(Status.RESULT_INTERNAL_ERROR, null));
    String title = changeSet.getTitle();
    int dot = title.lastIndexOf('.');
    String base = dot > 0 ? title.substring(0, dot) : title;
    String extension = dot > 0 ? title.substring(dot) : "";
    File file = new File(folder, title);
    for (int i = 1; file.exists(); i++)
      file = new File(folder, base + " (" + i + ")" + extension);
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(contents.toByteArray());
    } catch (IOException ex) {
      return new PendingResult<DriveFileResult>(new DriveFileResult(Status.RESULT_INTERNAL_ERROR, null));
    }
    return new PendingResult<DriveFileResult>(new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(file, changeSet.getMimeType())));
  }
}
