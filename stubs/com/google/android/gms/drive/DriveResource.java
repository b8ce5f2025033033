// Stand-in for Google Play services' DriveResource (not served): a file or folder in the Drive stand-in's folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveResource {

  public static class MetadataResult implements Result {

    private final Status status;
    private final Metadata metadata;

    MetadataResult(Status status, Metadata metadata) {
      this.status = status;
      this.metadata = metadata;
    }

    @Override
    public Status getStatus() {
      return status;
    }

    public Metadata getMetadata() {
      return metadata;
    }
  }

  private final File file;
  private final String mimeType;

  DriveResource(File file, String mimeType) {
    this.file = file;
    this.mimeType = mimeType;
  }

  public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
    if (!file.exists())
      return new PendingResult<MetadataResult>(new MetadataResult(Status.RESULT_INTERNAL_ERROR, null));
    return new PendingResult<MetadataResult>(new MetadataResult(Status.RESULT_SUCCESS, new Metadata(file, mimeType)));
  }
}
