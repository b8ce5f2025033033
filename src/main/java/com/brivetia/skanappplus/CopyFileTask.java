/*
 * Copies one document, named by a content Uri, into a destination folder on a background thread,
 * reports percent progress to an optional ProgressBar and, on success, adds a FileNode for the new
 * file to the list adapter. doInBackground picks a branch from the destination string. A
 * "content:" tree Uri is written through the Storage Access Framework by saveToSaf, which also
 * makes a temporary local copy to render a thumbnail, and a keyword file for PDFs. Any other
 * destination is a filesystem directory, written with a plain stream after resolveUniquePath picks
 * a free name. Both branches fill errorMessage, fileName and resultNode, which onCopyFinished
 * reads on the UI thread.
 */
package com.brivetia.skanappplus;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * Runs with no input parameters, publishes Integer percentages from 0 to 100 and yields a Boolean
 * success flag to onPostExecute; like any AsyncTask, an instance can be executed only once.
 */
public class CopyFileTask extends AsyncTask<Void, Integer, Boolean> {

	// region Members
	private static final String LOG_TAG = "CopyFileAsync";
	private ProgressBar progressBar = null;
	private CloudTransfer cloudTransfer = null;
	private FileListAdapter adapter = null;
	/**
	 * Set only by a successful copy; when it stays null, onCopyFinished leaves the adapter
	 * untouched.
	 */
	private FileNode resultNode = null;
    private ArrayList<String> pendingPaths = new ArrayList<>();

    private int counter = 0;
	private int index = 0;

	/**
	 * Either a SAF tree Uri string starting with "content:" or a plain directory path;
	 * doInBackground branches on this prefix.
	 */
	private String destDir = null;
	/**
	 * Base folder for the .thumb and .kwds files that saveToSaf writes, ending in a separator so
	 * names can be appended directly.
	 */
	private String thumbDir = null;
	/**
	 * Starts as the requested name; resolveUniquePath replaces it with the collision-free name
	 * actually written, so resultNode shows the real file.
	 */
	private String fileName = null;
	/**
	 * Written on the background thread and read in onCopyFinished; when it stays null, a failed
	 * copy shows no message.
	 */
	private String errorMessage = null;
	private MainActivity activity = null;
	private ContentResolver resolver;

	private boolean overwrite = false;
	/**
	 * The bar spins until the first progress value arrives, because nothing is known about the
	 * copy before then.
	 */
	private boolean indeterminate = true;
	private volatile boolean cancelled = false;
	private boolean done = false;

	private Uri sourceUri = null;
	/**
	 * Expected source size, used as the denominator when converting bytes copied into a
	 * percentage.
	 */
	private long totalBytes = 0;

	// endregion

	// region Constructor
	public CopyFileTask(FileListAdapter aAdapter, ContentResolver contentResolver, Uri source, long sourceSize
			, String destination, String newFileName, boolean isOverwrite, ProgressBar progress, CloudTransfer transfer,
						MainActivity mainActivity) {
		adapter = aAdapter;
		resolver = contentResolver;
		sourceUri = source;
		totalBytes = sourceSize;

		destDir = destination;
		// Thumbnail and keyword files for SAF copies live under the app temp folder rather than
		// next to the document.
		thumbDir = String.format("%s%s", MainActivity.tempDir, File.separator);
		fileName = newFileName;
		overwrite = isOverwrite;

		progressBar = progress;
		// Reset here so that updateProgress switches the bar to determinate mode exactly once, on
		// the first update.
		indeterminate = true;
		if (progressBar != null)
			progressBar.setIndeterminate(indeterminate);

		cloudTransfer = transfer;
		activity = mainActivity;
	}
	// endregion

    public static String stripExtension(String str) {
        // Uses the last dot, so "scan.v2.pdf" gives "scan.v2"; a name with no dot is returned
        // unchanged.
        int pos = str.lastIndexOf('.');
        if (pos == -1) return str;
        return str.substring(0, pos);
    }

    public static String getExtension(String str) {
        int pos = str.lastIndexOf('.');
        // The returned extension keeps its dot (".pdf"), and a name with no dot gives "", so
        // stripExtension plus getExtension rebuilds the original name with no stray dot.
        if (pos == -1) return "";
        return str.substring(pos);
    }

    // region Private Methods
    private String resolveUniquePath() {
        String uniquePath = "";
        File file;
        try {
            File directory = new File(destDir);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            uniquePath = String.format("%s%s%s", destDir, File.separator, fileName);
            file = new File(uniquePath);
            if (file.exists()) {
                int duplicateCount = 0;
                do {
                    // The counter goes between the base name and the extension with no space: with
                    // "scan.pdf" and "scan(1).pdf" both present, the loop settles on
                    // "scan(2).pdf".
                    uniquePath = String.format("%s%s%s(%d)%s", file.getParent(), File.separator, stripExtension(file.getName()), ++duplicateCount, getExtension(file.getName()));
                } while (new File(uniquePath).exists());
                file = new File(uniquePath);
            }
            // Written back so that the node built after the copy carries the suffixed name rather
            // than the requested one.
            fileName = file.getName();
            uniquePath = file.getAbsolutePath();
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            uniquePath = "";
        }
        return uniquePath;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test, so a
     * display name like "../x" cannot land outside the base folder.
     */
    private static boolean isInsideDirectory(File file, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        // The trailing separator stops sibling folders from matching: "/data/Temp2/x" does not
        // start with "/data/Temp/".
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private boolean isPreviewable(String fName) {
        // The match ignores case, so "SCAN.JPG" counts as previewable; only jpeg, jpg, bmp and pdf
        // names qualify.
        String lowerFileName = fName.toLowerCase();
        return (lowerFileName.toLowerCase().endsWith(".jpeg")
                || lowerFileName.toLowerCase().endsWith(".jpg")
                || lowerFileName.toLowerCase().endsWith(".bmp"))
                || (lowerFileName.toLowerCase().endsWith(".pdf"));
    }

    /**
     * Compresses the bitmap to JPEG at full quality in memory, then writes those bytes to
     * thumbFile. On success the bitmap is recycled, so callers must not draw it afterwards.
     * Returns false if the file cannot be opened, compression fails or the write throws.
     */
    private boolean saveThumbnail(Bitmap bitmap, File thumbFile) {
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(thumbFile);
        } catch (FileNotFoundException exp) {
            Log.e(LOG_TAG, String.format("doSaveThumbnail. Ex:%s", exp.getMessage()));
            return false;
        } catch (Exception exp) {
            Log.e(LOG_TAG, String.format("doSaveThumbnail. Ex:%s", exp.getMessage()));
            return false;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) == false) {
            AppLog.appendLog(String.format("doThumbnail. Failed to save as JPEG %s", thumbFile.getAbsolutePath()), true);
            return false;
        }
        try {
            stream.flush();
        } catch (IOException exp) {
        }
        byte[] byteOut = stream.toByteArray();
        try {
            outStream.write(byteOut);
            outStream.flush();
        } catch (IOException exp) {
            // A failed write leaves a partial file, so it is closed and deleted to keep a broken
            // thumbnail from being reused later.
            try {
                outStream.close();
            } catch (IOException e) {
            }
            thumbFile.delete();
            return false;
        }
        try {
            stream.close();
        } catch (IOException exp) {
        }
        try {
            outStream.close();
        } catch (IOException exp) {
        }

        if (bitmap != null)
            bitmap.recycle();

        return true;
    }

    /**
     * Renders page 1 of the PDF and fits it into a square thumbWidth by thumbWidth bitmap on a
     * light grey background. Returns null for a missing file, a failed render or any exception.
     * The keywords builder is handed to renderPage, and saveToSaf writes whatever it holds to the
     * .kwds file.
     */
    private Bitmap loadPdfThumbnail(String filePath, StringBuilder keywords, int thumbWidth) {
        try {
            File file = new File(filePath);
            if (!file.exists())
                return null;

            Bitmap bitmap = PdfPageProcessor.renderPage(filePath, 1, keywords, null);
            if (bitmap == null)
                return null;

            float externalScale = 1.0f;
            // The smaller of the two ratios fits the whole page inside the square: with thumbWidth
            // 200 and a 1000x1400 page, density is min(0.2, 0.143) = 0.143, giving a page about
            // 143x200.
            float density = Math.min(externalScale * (float) thumbWidth / (float) bitmap.getWidth(), externalScale * (float) thumbWidth / (float) bitmap.getHeight());

            Bitmap thumbnail = Bitmap.createBitmap((int) thumbWidth, (int) thumbWidth, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG
                    | Paint.DITHER_FLAG);
            Canvas canvas = new Canvas(thumbnail);
            Matrix matrix = new Matrix();
            matrix.setScale(density, density);
            // This centres the scaled page; in the example above it shifts right by (200 - 143) /
            // 2, about 28 pixels, with no vertical shift.
            matrix.postTranslate((thumbWidth - density * bitmap.getWidth()) / 2, (thumbWidth - density * bitmap.getHeight()) / 2);
            canvas.drawColor(Color.argb(0xFF, 0xd2, 0xd2, 0xd2));
            canvas.drawBitmap(bitmap, matrix, paint);
            // The full-size render is freed once it has been drawn, leaving only the small
            // thumbnail in memory.
            bitmap.recycle();
            return thumbnail;
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * Same fit-and-centre layout as loadPdfThumbnail, applied to a decoded JPEG or BMP file. If
     * decodeFile cannot decode the file it returns null, and the NullPointerException from
     * getWidth is caught and turned into a null result.
     */
    private Bitmap loadImageThumbnail(String filePath, int thumbWidth) {
        try {
            File file = new File(filePath);
            if (!file.exists())
                return null;

            Bitmap bitmap = BitmapFactory.decodeFile(filePath);

            float externalScale = 1.0f;
            float density = Math.min(externalScale * (float) thumbWidth / (float) bitmap.getWidth(), externalScale * (float) thumbWidth / (float) bitmap.getHeight());

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG
                    | Paint.DITHER_FLAG);

            // Clearing no flags and adding FILTER_BITMAP_FLAG makes every draw on this canvas use
            // bitmap filtering, which smooths the downscaled image.
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

            Bitmap thumbnail = Bitmap.createBitmap((int) thumbWidth, (int) thumbWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbnail);
            canvas.setDrawFilter(pfd);

            Matrix matrix = new Matrix();
            matrix.setScale(density, density);
            matrix.postTranslate((thumbWidth - density * bitmap.getWidth()) / 2, (thumbWidth - density * bitmap.getHeight()) / 2);
            canvas.drawColor(Color.argb(0xFF, 0xd2, 0xd2, 0xd2));
            canvas.drawBitmap(bitmap, matrix, paint);

            return thumbnail;
        } catch (Exception exp) {
            return null;
        }
    }

    /**
     * Copies a readable document into the app's Temp folder under its display name and returns the
     * local path. It returns "" when the Uri does not exist, is not a file, is unreadable,
     * resolves outside Temp or fails to copy. Callers delete the copy after rendering a thumbnail.
     */
    private String copyToTemp(Uri uri) {
        String path = "";
        try {
            path = "";
            // A Uri with no path segment throws here, and the outer catch turns that into "".
            if (uri.getLastPathSegment().endsWith(".pdf")) {
                DocumentFile fileInfo = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
                if (fileInfo.exists()) {
                    if (fileInfo.isFile()) {
                        if (fileInfo.canRead()) {
                            ReadableByteChannel src = null;
                            FileChannel dest = null;
                            String tempDir = String.valueOf(MainActivity.getFolderPath("SkanAppPlus/Temp"));
                            path = String.format("%s%s%s", tempDir, File.separator, fileInfo.getName());
                            File tempFile = new File(path);
                            // Display names come from the document provider, so the resolved path
                            // is checked to stay inside Temp before anything is written.
                            if (!isInsideDirectory(tempFile, tempDir))
                                return "";
                            InputStream in = resolver.openInputStream(uri);
                            try {
                                src = Channels.newChannel(in);
                                dest = new FileOutputStream(tempFile).getChannel();
                                long read = 0;
                                long offset = 0;
                                long size = 65536; // 64K
                                // transferFrom moves at most 64K per call and returns 0 once the
                                // input stream is exhausted, which ends the loop; offset advances
                                // so that each chunk lands after the last.
                                while ((read = dest.transferFrom(src, offset, size)) > 0) {
                                    offset += read;
                                }
                            } catch (Exception exp) {
                                // A failed copy clears path, so callers see "" even though a
                                // partial file may remain on disk.
                                errorMessage = exp.getMessage();
                                path = "";
                            } finally {
                                if (src != null)
                                    src.close();
                                if (dest != null)
                                    dest.close();
                                if (in != null)
                                    in.close();
                            }
                        } else
                            path = "";
                    } else
                        path = "";
                } else
                    path = "";
            } else {
                // Same checked copy into Temp for documents whose last path segment does not end
                // in ".pdf".
                DocumentFile fileInfo = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
                if (fileInfo.exists()) {
                    if (fileInfo.isFile()) {
                        if (fileInfo.canRead()) {
                            ReadableByteChannel src = null;
                            FileChannel dest = null;
                            String tempDir = String.valueOf(MainActivity.getFolderPath("SkanAppPlus/Temp"));
                            path = String.format("%s%s%s", tempDir, File.separator, fileInfo.getName());
                            File tempFile = new File(path);
                            if (!isInsideDirectory(tempFile, tempDir))
                                return "";
                            InputStream in = resolver.openInputStream(uri);
                            try {
                                src = Channels.newChannel(in);
                                dest = new FileOutputStream(tempFile).getChannel();
                                long read = 0;
                                long offset = 0;
                                long size = 65536; // 64K
                                while ((read = dest.transferFrom(src, offset, size)) > 0) {
                                    offset += read;
                                }
                            } catch (Exception exp) {
                                errorMessage = exp.getMessage();
                                path = "";
                            } finally {
                                if (src != null)
                                    src.close();
                                if (dest != null)
                                    dest.close();
                                if (in != null)
                                    in.close();
                            }
                        } else
                            path = "";
                    } else
                        path = "";
                } else
                    path = "";
            }
        } catch (Exception exp) {
            path = "";
        }
        return path;
    }

    @TargetApi(21)
    private boolean saveToSaf(Context context, String root, String source, boolean isNamed, String fileName) {
        File file;
        String bm2SavePath;
        Bitmap thumbNail = null;
        StringBuilder text = null;
        try {
            Uri rootUri = Uri.parse(root);

            DocumentFile rootInfo = DocumentFile.fromTreeUri(context, rootUri);
            // Checking write access first gives a localized permission message naming the folder,
            // instead of a generic exception later.
            if (rootInfo.canWrite() == false) {
                String uriPath = rootUri.getLastPathSegment();
                errorMessage = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"), Uri.decode(uriPath));
                return false;
            }

            String localPath = "";

            DocumentFile fileInfo = DocumentFile.fromSingleUri(context, sourceUri);
            // The MIME type passed to createFile is derived from the source display name, not from
            // the destination name.
            String docType = MainActivity.getMimeType(fileInfo.getName());

            String documentName = fileInfo.getName();
            if (isNamed) {
                if (fileName.isEmpty() == false) {
                    // A supplied name keeps its own base but takes the source's extension:
                    // fileName "invoice.jpg" with source "IMG_1.pdf" gives "invoice.pdf".
                    documentName = String.format("%s%s", fileName.substring(0, fileName.lastIndexOf(".")), documentName.substring(documentName.lastIndexOf(".")));
                }
            }

            DocumentFile targetFileInfo = rootInfo.findFile(documentName);
            if (targetFileInfo != null) {
                int duplicateCounter = 0;
                do {
                    // The SAF variant adds a space: "scan.pdf" becomes "scan (1).pdf". The loop
                    // stops at the first suffix for which rootInfo.findFile returns null.
                    String newTag = String.format("%s (%d)%s", stripExtension(documentName), ++duplicateCounter, getExtension(documentName));
                    targetFileInfo = rootInfo.findFile(newTag);
                    if (targetFileInfo == null) {
                        documentName = newTag;
                        break;
                    }
                } while (targetFileInfo != null);
            }

            // createFile makes the new document in the tree, and its Uri becomes the write target
            // and the key for the thumbnail paths.
            fileInfo = rootInfo.createFile(docType, documentName);

            OutputStream out = context.getContentResolver().openOutputStream(fileInfo.getUri());
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(sourceUri);

                byte[] buffer = new byte[4096];
                int read;
                long pending = totalBytes;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    pending -= read;
                    // Percent comes from bytes written over totalBytes: with totalBytes 10000,
                    // after the first 4096-byte chunk the value is 40.96, cast to 40.
                    publishProgress((int) ((float) (((float) (totalBytes - pending) / (float) totalBytes) * 100.0f)));
                }
            } finally {
                // The nested finally closes the output stream even if closing the input stream
                // throws.
                try {
                    if (in != null)
                        in.close();
                } finally {
                    if (out != null)
                        out.close();
                }
            }

            // Local copy of the source, used to build the thumbnail and keywords
            if (source.toLowerCase().endsWith(".pdf") ||
                    source.toLowerCase().endsWith(".jpg") ||
                    source.toLowerCase().endsWith(".jpeg") ||
                    source.toLowerCase().endsWith(".bmp") ||
                    fileName.toLowerCase().endsWith(".pdf") ||
                    fileName.toLowerCase().endsWith(".jpg") ||
                    fileName.toLowerCase().endsWith(".jpeg") ||
                    fileName.toLowerCase().endsWith(".bmp")) {
                // Either the source path or the requested name having a previewable extension is
                // enough to make the temporary copy.
                localPath = copyToTemp(sourceUri);
            }

            file = new File(localPath);
            // With no local copy, localPath becomes "" and both thumbnail loaders return null,
            // because a File for "" does not exist.
            if (!file.exists()) {
                localPath = "";
            }

            // The document id in the last path segment, such as "primary:Scans/a.pdf", becomes a
            // nested path under thumbDir ("primary/Scans/a.pdf.thumb") once ":" is replaced by a
            // separator.
            bm2SavePath = String.format("%s%s%s", thumbDir, fileInfo.getUri().getLastPathSegment().replace(":", File.separator), ".thumb");
            File thumbFile;
            if (source.toLowerCase().endsWith(".pdf") || fileName.toLowerCase().endsWith(".pdf")) {
                String thumbTextPath = String.format("%s%s%s", thumbDir, fileInfo.getUri().getLastPathSegment().replace(":", File.separator), ".kwds");

                text = new StringBuilder();
                thumbNail = loadPdfThumbnail(localPath, text, PreviewOverlay.getPreviewListViewThumbnailWidth());
                // The temporary copy is deleted as soon as the thumbnail has been rendered, before
                // it is saved.
                if (file.exists())
                    file.delete();
                if (thumbNail != null) {
                    thumbFile = new File(bm2SavePath);
                    // Replacing ":" can introduce subfolders, so the parent folders are created
                    // before writing.
                    if (thumbFile.getParentFile().exists() == false) {
                        thumbFile.getParentFile().mkdirs();
                    }
                    // An existing thumbnail for the same document id is kept; a new one is written
                    // only when none exists.
                    if (!thumbFile.exists() && !saveThumbnail(thumbNail, thumbFile))
                        AppLog.appendLog(String.format("save2SDCard. File to save file:%s", thumbFile.getAbsolutePath()), true);
                }

                if (thumbTextPath != null) {
                    File textFile = new File(thumbTextPath);
                    // Keywords are written only when rendering produced some text and no .kwds
                    // file exists yet; a failed write deletes the partial file.
                    if (text.length() > 0) {
                        if (!textFile.exists()) {
                            FileOutputStream fOut = null;
                            try {
                                textFile.createNewFile();
                                fOut = new FileOutputStream(textFile);
                                OutputStreamWriter osWriter = new OutputStreamWriter(fOut);
                                osWriter.append(text.toString());
                                osWriter.close();
                            } catch (Exception exp) {
                                textFile.delete();
                            } finally {
                                if (fOut != null) {
                                    fOut.flush();
                                    fOut.close();
                                }
                            }
                        }
                    }
                }
            } else if (source.toLowerCase().endsWith(".jpg") || source.toLowerCase().endsWith(".jpeg") || source.toLowerCase().endsWith(".bmp") ||
                    fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".bmp")) {
                thumbNail = loadImageThumbnail(localPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                if (file.exists())
                    file.delete();
                if (thumbNail != null) {
                    thumbFile = new File(bm2SavePath);
                    if (thumbFile.getParentFile().exists() == false) {
                        thumbFile.getParentFile().mkdirs();
                    }
                    if (!thumbFile.exists() && !saveThumbnail(thumbNail, thumbFile))
                        AppLog.appendLog(String.format("save2SDCard. File to save file:%s", thumbFile.getAbsolutePath()), true);
                }
            }

            File targetFile = new File(destDir);
            FileNode pathNode = new FileNode(targetFile.getName(), targetFile.getAbsolutePath(), FileNodeType.Folder,
                    null);
            String resultFile = String.format("%s://%s%s", fileInfo.getUri().getScheme(), fileInfo.getUri().getAuthority(),
                    fileInfo.getUri().getEncodedPath());

            resultNode = new FileNode(fileInfo.getName(), resultFile, FileNodeType.File,
                    pathNode);
            // Marking the node makes isDeleted true, so code such as the branches in
            // doInBackground takes the Temp-folder path form instead of a .thumbnails folder next
            // to the file.
            resultNode.markDeleted();
        }catch (Exception exp) {
            // Every exception in the SAF path ends here as a localized save error that includes
            // the exception text, and is logged.
            errorMessage = String.format("%s SAF Ex:%s", MainActivity.getLocalizedString("error_file_save"), exp.getMessage());
            Log.e(LOG_TAG, errorMessage);
            return false;
        }
        return true;
    }

    // endregion

    // region AsyncTask Methods
    @Override
    protected Boolean doInBackground(Void... v) {
        // A destination beginning with "content:" is a SAF tree Uri; anything else is written as
        // an ordinary file path.
        if (destDir.startsWith("content:")) {
            resolveUniquePath();
            MainActivity.prepareSourceUri(activity.getApplicationContext(), sourceUri);

            // isNamed is false here, so the new document keeps the source's display name plus any
            // " (n)" suffix that saveToSaf adds.
            return saveToSaf(activity.getApplicationContext(), destDir, sourceUri.getEncodedPath(), false, fileName);
        }else {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                // When resolveUniquePath fails it returns "", and creating a FileOutputStream for
                // an empty path throws FileNotFoundException, which the IOException handler turns
                // into errorMessage.
                inputStream = resolver.openInputStream(sourceUri);

                String path = resolveUniquePath();
                outputStream = new FileOutputStream(new File(path));
                byte[] buffer = new byte[4096];
                int read;
                long pending = totalBytes;
                // Progress is computed the same way as in saveToSaf, as bytes written over
                // totalBytes times 100.
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                    pending -= read;
                    publishProgress((int) ((float) (((float) (totalBytes - pending) / (float) totalBytes) * 100.0f)));
                }

                // The node is built only when an adapter exists; without one, a successful copy
                // leaves resultNode null and nothing is added.
                if (adapter != null) {
                    File targetFile = new File(destDir);
                    FileNode pathNode = new FileNode(targetFile.getName(), targetFile.getAbsolutePath(), FileNodeType.Folder,
                            null);
                    // fileName and path both come from resolveUniquePath, so the node shows the
                    // suffixed name that was actually created.
                    resultNode = new FileNode(fileName, path, FileNodeType.File,
                            pathNode);

                    // Thumbnail and keyword paths of the new node
                    if (resultNode.isDeleted()) {
                        FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), resultNode.getRelativePath(), ".thumb");
                    } else {
                        FileNode.buildThumbnailPath(resultNode.getPath(), resultNode.getLabel(), ".thumbnails", ".thumb");
                    }

                    if (resultNode.isDeleted()) {
                        FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), resultNode.getRelativePath(), ".kwds");
                    } else {
                        FileNode.buildThumbnailPath(resultNode.getPath(), resultNode.getLabel(), ".thumbnails", ".kwds");
                    }

                    // The flag is posted only for jpeg, jpg, bmp and pdf names.
                    if (isPreviewable(fileName)) {
                        AppLog.postFlag(1);
                    }
                }

                return true;
            } catch (IOException e) {
                errorMessage = e.getMessage();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // A failure while closing records its message but does not change the value
                // already returned.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCopyFinished(result);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The first update switches the bar from spinning to determinate; later updates only set the
     * value in progress[0].
     */
    protected void updateProgress(Integer... progress) {
        if (progressBar != null) {
            if (indeterminate) {
                indeterminate = false;
                progressBar.setIndeterminate(indeterminate);
            }
            progressBar.setProgress(progress[0]);
        }
    }

    /**
     * Resets and hides the bar, then either adds resultNode to the adapter and refreshes it, or
     * shows errorMessage placed below the toolbar. Any exception raised while doing this is shown
     * as an error instead.
     */
    protected void onCopyFinished(Boolean result) {
        try {
            if(progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            if(result) {
                if(adapter != null && resultNode != null) {
                    // The refresh must follow addItem, or the list keeps showing the old contents.
                    adapter.addItem(resultNode);
                    adapter.notifyDataSetChanged();
                }
            }else {
                if(errorMessage != null)
                    activity.showMessage(errorMessage, activity.previewView.getToolbarHeight());
            }
        } catch (Exception exp) {
            activity.showError(exp.getMessage());
        }
    }

    // endregion

}
