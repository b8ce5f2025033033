// Stand-in for the system's SD card document provider (not in Robolectric): a plain ContentProvider over one local folder that answers the document contract.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Document ids are "sd:" followed by the path below the folder, as the system provider names them
 * ("sd:Scans/page1.pdf"). The host sets the folder before it registers the provider.
 */
public class FolderDocumentsProvider extends ContentProvider {

  public static final String AUTHORITY = "com.android.externalstorage.documents";
  public static final String ROOT_ID = "sd";
  public static File folder;

  private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

  @Override
  public boolean onCreate() {
    return true;
  }

  private static File toFile(String documentId) throws FileNotFoundException {
    if (!documentId.startsWith(ROOT_ID + ":"))
      throw new FileNotFoundException(documentId);
    return new File(folder, documentId.substring(ROOT_ID.length() + 1));
  }

  private static String toDocumentId(File file) {
    String relative = folder.toURI().relativize(file.toURI()).getPath();
    if (relative.endsWith("/"))
      relative = relative.substring(0, relative.length() - 1);
    return ROOT_ID + ":" + relative;
  }

  private static String mimeType(File file) {
    if (file.isDirectory())
      return Document.MIME_TYPE_DIR;
    String name = file.getName();
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    if (type == null && name.toLowerCase().endsWith(".pdf"))
      type = "application/pdf";
    return type == null ? "application/octet-stream" : type;
  }

  private static void addRow(MatrixCursor cursor, File file) {
    int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE
        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
    cursor.newRow().add(toDocumentId(file)).add(file.getName()).add(mimeType(file)).add(flags)
        .add(file.length()).add(file.lastModified());
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      if (uri.getPath().endsWith("/children"))
        return queryChildDocuments(DocumentsContract.getDocumentId(uri), projection, sortOrder);
      return queryDocument(DocumentsContract.getDocumentId(uri), projection);
    } catch (FileNotFoundException ex) {
      return null;
    }
  }

  @Override
  public String getType(Uri uri) {
    try {
      return mimeType(toFile(DocumentsContract.getDocumentId(uri)));
    } catch (FileNotFoundException ex) {
      return null;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(toFile(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
  }

  /** createDocument and deleteDocument, as DocumentsContract calls them. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    try {
      Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
      Bundle out = new Bundle();
      if ("android:createDocument".equals(method)) {
        String id = createDocument(DocumentsContract.getDocumentId(uri), extras.getString(Document.COLUMN_MIME_TYPE),
            extras.getString(Document.COLUMN_DISPLAY_NAME));
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
            ? DocumentsContract.buildDocumentUriUsingTree(uri, id) : DocumentsContract.buildDocumentUri(AUTHORITY, id));
      } else if ("android:deleteDocument".equals(method)) {
        deleteDocument(DocumentsContract.getDocumentId(uri));
      } else {
        return super.call(method, arg, extras);
      }
      return out;
    } catch (FileNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  private Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
    File file = toFile(documentId);
    if (!file.exists())
      throw new FileNotFoundException(documentId);
    addRow(cursor, file);
    return project(cursor, projection);
  }

  private Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
    File[] children = toFile(parentDocumentId).listFiles();
    if (children != null) {
      for (File child : children)
        addRow(cursor, child);
    }
    return project(cursor, projection);
  }

  /** The rows with only the asked columns, in the asked order. */
  private static Cursor project(MatrixCursor all, String[] projection) {
    if (projection == null)
      return all;
    MatrixCursor cursor = new MatrixCursor(projection);
    while (all.moveToNext()) {
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        int column = all.getColumnIndex(projection[i]);
        row[i] = column < 0 ? null : (all.getType(column) == Cursor.FIELD_TYPE_INTEGER ? (Object) all.getLong(column) : all.getString(column));
      }
      cursor.addRow(row);
    }
    all.close();
    return cursor;
  }

  private String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
    File file = new File(toFile(parentDocumentId), displayName);
    try {
      if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdirs() : !file.createNewFile())
        throw new FileNotFoundException(file.getPath());
    } catch (IOException ex) {
      throw new FileNotFoundException(ex.getMessage());
    }
    return toDocumentId(file);
  }

  private void deleteDocument(String documentId) throws FileNotFoundException {
    if (!toFile(documentId).delete())
      throw new FileNotFoundException(documentId);
  }
}
