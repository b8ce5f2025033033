/*
 * Uploads one local file, whose path is the first argument, to the root folder of the user's
 * Google Drive through the client returned by getClient(). runWithClient creates empty Drive
 * contents and streams the file into them. It then creates the Drive file with a title and MIME
 * type and fetches its metadata, blocking on each await. A failed status or a read error at any
 * step returns null instead of metadata.
 */
package com.brivetia.skanappplus;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveUploadTask extends DriveTask<String, Void, Metadata> {
	
	public DriveUploadTask(Context context) {
		super(context);
	}
	
	@Override
    protected Metadata runWithClient(String... args) {
		// await blocks until the Drive call finishes, so this method has to run off the main
		// thread.
		DriveApi.DriveContentsResult contentsResult = Drive.DriveApi.newDriveContents(getClient()).await();
		
		if (!contentsResult.getStatus().isSuccess())
			return null;
		
		File file = new File(args[0]);
		DriveContents contents = contentsResult.getDriveContents();
		OutputStream outputStream = contents.getOutputStream();
		InputStream fileInputStream = null;
	    
		try {  
			    fileInputStream = new FileInputStream(file);
		        byte[] buffer = new byte[1024];
		        
		        int size;
		        // Data moves in 1 KiB chunks, and read returns -1 at end of file, which ends the
		        // copy.
		        while ((size = fileInputStream.read(buffer)) > 0) {
		        	outputStream.write(buffer, 0, size);
		        }
		        
		        fileInputStream.close();
		        outputStream.flush();
		        outputStream.close();
		        
		} catch (IOException e) {
			e.printStackTrace();
			// Both streams are closed quietly, so a second failure while closing cannot replace
			// the null result with an exception.
			closeQuietly(fileInputStream);
			closeQuietly(outputStream);
			return null;
		}
		
		// The title is the local file name, and the MIME type follows its extension.
		MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
		        .setTitle(file.getName())
		        .setMimeType(MainActivity.getMimeType(file.getName()))
		        .build();
		
		DriveFolder.DriveFileResult fileResult = Drive.DriveApi.getRootFolder(getClient()).createFile(getClient(), changeSet, contents).await();
		
		if (!fileResult.getStatus().isSuccess())
		    return null;
		
		// Metadata is fetched in a separate blocking call after creation; a failure there also
		// yields null even though the file was already created.
		DriveResource.MetadataResult metadataResult = fileResult.getDriveFile().getMetadata(getClient()).await();
		
		if (!metadataResult.getStatus().isSuccess())
			return null;
		
		Metadata metadata = metadataResult.getMetadata();
		
		return metadata;
	}
	
	/**
	 * Does nothing for null and discards any IOException thrown by close.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}
	
	@Override
    protected void onPostExecute(Metadata metadata) {
		super.onPostExecute(metadata);
		// A null result returns here, and a successful one adds nothing beyond the base class's
		// handling.
		if (metadata == null) return;
	}
}
