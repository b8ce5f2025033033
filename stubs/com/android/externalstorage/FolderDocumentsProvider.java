// Stand-in for the system's SD card document provider (not in Robolectric): a plain DocumentsProvider over one local folder.
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Document ids are "sd:" followed by the path below the folder, as the system provider names them
 * ("sd:Scans/page1.pdf"). The host sets the folder before it registers the provider.
 */
public class FolderDocumentsProvider extends DocumentsProvider {

  public static final String AUTHORITY = "com.android.externalstorage.documents";
  public static final String ROOT_ID = "sd";
  public static File folder;

  private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID};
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
  public Cursor queryRoots(String[] projection) {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
    cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT_ID).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE)
        .add(Root.COLUMN_TITLE, "SD card").add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":");
    return cursor;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
    MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
    File file = toFile(documentId);
    if (!file.exists())
      throw new FileNotFoundException(documentId);
    addRow(cursor, file);
    return project(cursor, projection);
  }

  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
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

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
    File file = toFile(documentId);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
    File file = new File(toFile(parentDocumentId), displayName);
    try {
      if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdirs() : !file.createNewFile())
        throw new FileNotFoundException(file.getPath());
    } catch (IOException ex) {
      throw new FileNotFoundException(ex.getMessage());
    }
    return toDocumentId(file);
  }

  @Override
  public void deleteDocument(String documentId) throws FileNotFoundException {
    if (!toFile(documentId).delete())
      throw new FileNotFoundException(documentId);
  }

  @Override
  public boolean isChildDocument(String parentDocumentId, String documentId) {
    return documentId.startsWith(parentDocumentId);
  }
}
