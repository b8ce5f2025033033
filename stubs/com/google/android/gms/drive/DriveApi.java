// Stand-in for Google Play services' DriveApi (not served): new contents are kept in memory until a folder creates the file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

  public static class DriveContentsResult implements Result {

    private final Status status;
    private final DriveContents contents;

    DriveContentsResult(Status status, DriveContents contents) {
      this.status = status;
      this.contents = contents;
    }

    @Override
    public Status getStatus() {
      return status;
    }

    public DriveContents getDriveContents() {
      return contents;
    }
  }

  public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
    if (!client.isConnected())
      return new PendingResult<DriveContentsResult>(new DriveContentsResult(Status.RESULT_INTERNAL_ERROR, null));
    return new PendingResult<DriveContentsResult>(new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents()));
  }

  public DriveFolder getRootFolder(GoogleApiClient client) {
    return new DriveFolder(Drive.getFolder(client.getContext()));
  }
}
