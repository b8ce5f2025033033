/*
 * Copies the checked entries of a FileListAdapter into the app's capture output as preview pages,
 * on a background thread. doInBackground first filters the list into pendingPaths, counting every
 * checked entry in selectedCount, and then handles each path in turn. Images are byte-copied into
 * a new output file, PDFs are rendered page by page into JPEG files, and in contentMode the
 * sources are content URIs read through the ContentResolver. Each new file gets a thumbnail and is
 * handed to MainActivity's preview list, and progress is published once per path. onPostExecute
 * hides the bar and shows a copied/selected message or the stored error, while cancel() is polled
 * only between paths.
 */
package com.brivetia.skanappplus;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * The Boolean result is true when every pending path was handled, and false on cancel or on the
 * first exception, in which case errorMessage holds that exception's message.
 */
public class CopyFilesTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "CopyFilesAsync";

    private ProgressBar progressBar = null;
    private CloudTransfer transfer = null;
	private FileListAdapter nodeList = null;
	/**
	 * Paths of checked nodes that passed the filter, kept in list order; the list is filled
	 * completely before any copying starts.
	 */
	private ArrayList<String> pendingPaths = new ArrayList<String>();
	/**
	 * Counts every checked node, including those rejected as unsupported, so it is the denominator
	 * of both the progress percentage and the final "copied / selected" message.
	 */
	private int selectedCount = 0;
	/**
	 * Rises by one per copied image and by one per PDF with at least one page, not by one per
	 * rendered page.
	 */
	private int copiedCount = 0;
    private String targetDir = null;
    /**
     * Holds the message of the exception that ended the run; it stays null when the run was
     * cancelled, so onPostExecute shows nothing in that case.
     */
    private String errorMessage = null;
	private MainActivity activity = null;
    /**
     * When true, pending paths are treated as content URIs read through resolver; when false, as
     * file-system paths opened directly.
     */
    private boolean contentMode = false;
    /**
     * Starts true and is switched off at most once, in doInBackground, when more than one node is
     * checked.
     */
    private boolean indeterminate = true;
    /**
     * Volatile because cancel() is called from another thread while doInBackground reads the flag.
     */
    private volatile boolean cancelled = false;
    /**
     * Set when any checked node fails the filter; onPostExecute then appends the supported-formats
     * hint.
     */
    private boolean unsupportedFound = false;
    private ContentResolver resolver;

    /**
     * The constructor touches the progress bar directly, so it belongs on the thread that owns
     * that view.
     */
    public CopyFilesTask(FileListAdapter nodeList, ContentResolver resolver, String targetDir, boolean contentMode,
                         ProgressBar progressBar, CloudTransfer transfer, MainActivity activity) {
        this.nodeList = nodeList;
        this.resolver = resolver;
		this.targetDir = targetDir;
        this.contentMode = contentMode;
		this.progressBar = progressBar;
        this.indeterminate = true;

        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(indeterminate);
        }

        this.transfer = transfer;
        this.activity = activity;
    }
    /**
     * Only sets a flag and does not call AsyncTask.cancel, so the task still ends through
     * onPostExecute with false, and a file or PDF already in progress finishes first.
     */
    public void cancel(){
        cancelled = true;
    }
    /**
     * Case-insensitive extension test: it is true for names ending in .jpeg, .jpg, .bmp or .pdf,
     * so "SCAN.PDF" passes.
     */
    private boolean isSupportedFile(String path)
    {
        path = path.toLowerCase();
        return (path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".pdf"));
    }
	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
			copiedCount = 0;

			for(int i = 0; i < this.nodeList.getCount(); i++) {

				FileNode fNode = nodeList.getItemAt(i);

				if(fNode.isChecked()) {
					selectedCount++;

                    // A checked node is rejected, and flagged for the formats hint, unless it is a
                    // plain file of type JPEG or PDF whose isDeleted() value equals contentMode;
                    // rejected nodes still count in selectedCount.
                    if (fNode.getNodeType() != FileNodeType.File || (fNode.getFileType() != FileType.JPEG && fNode.getFileType() != FileType.PDF) ||  (fNode.isDeleted() != this.contentMode)) {
                        unsupportedFound = true;
                        continue;
                    }

                    pendingPaths.add(fNode.getPath());
				}
			}

            if (progressBar != null) {
                // With one selected node the bar stays a spinner, and with more it becomes a
                // percentage bar. The switch goes through runOnUiThread because this code runs on
                // a worker thread, and any exception from the view is swallowed.
                if (indeterminate && selectedCount > 1) {
                    indeterminate = false;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressBar.setIndeterminate(indeterminate);
                            }
                            catch (Exception ex) {

                            }
                        }
                    });
                }
            }

            for(String path : pendingPaths) {
                // The open group's id is read for every pending path, even one that is about to be
                // cancelled or skipped; the pages take it as their suffix and so join the open group.
                int pageNo = MainActivity.getCurrentGroupId();

                // Checked only before each path, so files already produced stay in the preview and
                // the task returns false without an error message.
                if (cancelled == true) {
                    return false;
                }

                if (this.contentMode) {

                    // In contentMode a path that is not a content: URI is skipped without
                    // counting, yet progress is still published for it below.
                    if (path.startsWith("content:")) {

                        Uri treeUri = Uri.parse(path);

                        // The PDF is first streamed into a file under SkanAppPlus/Temp, named by
                        // pickedDir.getName(), because PdfPageProcessor is given a file path, not a
                        // stream.
                        if (path.toLowerCase().endsWith(".pdf") == true) {
                            DocumentFile pickedDir = DocumentFile.fromSingleUri(this.activity.getApplicationContext(), treeUri);

                            // The URI must resolve to an existing, readable single document;
                            // otherwise the PDF is skipped without an error.
                            if (pickedDir.exists() && pickedDir.isFile() && pickedDir.canRead()) {
                                InputStream is = this.resolver.openInputStream(treeUri);

                                String tmpPath;
                                File tmpFile;

                                // The document's display name becomes the temp file name, with
                                // separators and ".." replaced by "_" so it is a single path
                                // component; a null name becomes the text "null".
                                tmpPath = String.format("%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, String.valueOf(pickedDir.getName()).replace(File.separator, "_").replace("..", "_"));
                                tmpFile = new File(tmpPath);

                                ReadableByteChannel source = null;
                                FileChannel destination = null;

                                try {
                                    source = Channels.newChannel(is);
                                    destination = new FileOutputStream(tmpFile).getChannel();

                                    long waterMark = 0l;
                                    long transfered = 0l;
                                    final long rangeSize = 65536l;

                                    // Each transferFrom writes up to 64 KiB at the watermark, and
                                    // 0 comes back once the stream is exhausted. For example, a
                                    // 150000-byte PDF moves as 65536, 65536 and 18928 bytes, then
                                    // stops on 0.
                                    while (true) {
                                        transfered = destination.transferFrom(source, waterMark, rangeSize);

                                        if (transfered <= 0l)
                                            break;
                                        else
                                            waterMark += transfered;
                                    }

                                }
                                catch (Exception ex) {
                                    errorMessage = ex.getMessage();
                                    return false;
                                }
                                finally {

                                    // Closing in finally releases the channels even after a failed
                                    // copy; an IOException from close escapes to the outer catch
                                    // and ends the task with false.
                                    if (source != null) {
                                        source.close();
                                    }

                                    if (destination != null) {
                                        destination.close();
                                    }

                                    if (is != null) {
                                        is.close();
                                    }
                                }

                                StringBuilder builder = new StringBuilder();
                                int pageCount = 0;

                                // A page count of 0 renders nothing and leaves copiedCount
                                // unchanged.
                                pageCount = PdfPageProcessor.getPageCount(tmpPath);

                                for (int pn = 1; pn <= pageCount; pn++) {
                                    File pageFile = null;
                                    FileOutputStream stream = null;

                                    try {
                                        Bitmap bm = PdfPageProcessor.renderPage(tmpPath, pn, builder, null);

                                        // Each page gets its own output file, written as JPEG at
                                        // quality 100; flush and sync push the bytes to storage
                                        // before the thumbnail is made from that file.
                                        pageFile = MainActivity.getOutputMediaFile(1, String.format(".%d", pageNo));

                                        stream = new FileOutputStream(pageFile);
                                        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        stream.flush();
                                        stream.getFD().sync();
                                        stream.close();
                                    }
                                    catch (Exception ex) {
                                        this.errorMessage = ex.getMessage();
                                        tmpFile.delete();
                                        return false;
                                    }
                                    finally {
                                        if (stream != null) {
                                            stream.close();
                                        }
                                    }

                                    if (pageFile != null && pageFile.exists()) {
                                        // The pending capture count gives both the insert position
                                        // (count minus one, e.g. 4 when it is 5) and the new
                                        // preview count.
                                        int progessNo = AppLog.getPendingCaptureCount();
                                        // Thumbnails go to Temp/.thumbnails, named after the page
                                        // file with ".thumb" appended.
                                        String thumbPath = String.format("%s%s%s%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, ".thumbnails", File.separator, pageFile.getName(), ".thumb");

                                        AppLog.createImageThumbnail(pageFile.getAbsolutePath(), thumbPath, PreviewOverlay.getPreviewListViewThumbnailWidth());

                                        this.activity.addPreviewFile(pageFile.getAbsolutePath(), progessNo - 1);
                                        this.activity.updatePreviewCount(progessNo);
                                    }
                                }

                                // A PDF counts once toward copiedCount however many pages it
                                // produced.
                                if (pageCount > 0)
                                    copiedCount++;

                                // The temp copy is removed here after every page has rendered, or
                                // when a page fails.
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            }
                        }
                        else {
                            // Any other content URI is copied byte for byte into a new output
                            // file, without decoding, after the same existence and readability
                            // checks.
                            DocumentFile pickedDir = DocumentFile.fromSingleUri(this.activity.getApplicationContext(), treeUri);

                            if (pickedDir.exists() && pickedDir.isFile() && pickedDir.canRead()) {
                                InputStream is = this.resolver.openInputStream(treeUri);
                                File dest = MainActivity.getOutputMediaFile(1, String.format(".%d", pageNo));

                                ReadableByteChannel source = null;
                                FileChannel destination = null;

                                try {
                                    source = Channels.newChannel(is);
                                    destination = new FileOutputStream(dest).getChannel();

                                    long waterMark = 0l;
                                    long transfered = 0l;
                                    final long rangeSize = 65536l;

                                    while (true) {
                                        transfered = destination.transferFrom(source, waterMark, rangeSize);

                                        if (transfered <= 0l)
                                            break;
                                        else
                                            waterMark += transfered;
                                    }

                                }
                                catch (Exception ex) {
                                    errorMessage = ex.getMessage();
                                    return false;
                                }
                                finally {

                                    if (source != null) {
                                        source.close();
                                    }

                                    if (destination != null) {
                                        destination.close();
                                    }

                                    if (is != null) {
                                        is.close();
                                    }
                                }

                                // The copy counts only if the destination file exists afterwards;
                                // only then are its thumbnail and preview entry created.
                                if (dest.exists()) {
                                    copiedCount++;

                                    int progessNo = AppLog.getPendingCaptureCount();
                                    String thumbPath = String.format("%s%s%s%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, ".thumbnails", File.separator, dest.getName(), ".thumb");

                                    AppLog.createImageThumbnail(dest.getAbsolutePath(), thumbPath, PreviewOverlay.getPreviewListViewThumbnailWidth());

                                    this.activity.addPreviewFile(dest.getAbsolutePath(), progessNo - 1);
                                    this.activity.updatePreviewCount(progessNo);
                                }
                            }
                        }
                    }
                }
                else {
                    File srcFile = new File(path);

                    // In file mode, anything not ending in .pdf is copied as-is.
                    if (path.toLowerCase().endsWith(".pdf") == false) {
                        File dstFile = MainActivity.getOutputMediaFile(1, String.format(".%d", pageNo));

                        FileChannel source = null;
                        FileChannel destination = null;

                        try {
                            source = new FileInputStream(srcFile).getChannel();
                            destination = new FileOutputStream(dstFile).getChannel();

                            long srcLength = srcFile.length();
                            long waterMark = 0l;
                            long transfered = 0l;
                            // The loop counts srcLength down and stops once it is 0 or a transfer
                            // is negative. A 100000-byte file moves as 64896 then 35104 bytes, and
                            // the third pass exits because srcLength is 0; an empty file exits on
                            // the first pass.
                            final long rangeSize = 64896l;

                            while (true) {
                                transfered = destination.transferFrom(source, waterMark, rangeSize);

                                if (transfered < 0l || srcLength <= 0l)
                                    break;

                                waterMark += transfered;
                                srcLength -= transfered;
                            }
                        }
                        catch (Exception ex) {
                            errorMessage = ex.getMessage();
                            return false;
                        }
                        finally {
                            if(source != null)
                                source.close();

                            if(destination != null)
                                destination.close();
                        }

                        if(dstFile.exists()) {
                            copiedCount++;

                            int progessNo = AppLog.getPendingCaptureCount();
                            String thumbPath = String.format("%s%s%s%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, ".thumbnails", File.separator, dstFile.getName(), ".thumb");

                            AppLog.createImageThumbnail(dstFile.getAbsolutePath(), thumbPath, PreviewOverlay.getPreviewListViewThumbnailWidth());

                            this.activity.addPreviewFile(dstFile.getAbsolutePath(), progessNo - 1);
                            this.activity.updatePreviewCount(progessNo);
                        }
                    }
                    else {
                        StringBuilder builder = new StringBuilder();
                        int pageCount = 0;

                        // Local PDFs are rendered straight from their path, so no temp copy is
                        // made, and a failing page leaves nothing to delete.
                        pageCount = PdfPageProcessor.getPageCount(path);

                        for(int pn = 1; pn <= pageCount; pn++) {
                            File pageFile = null;
                            FileOutputStream stream = null;

                            try {
                                Bitmap bm = PdfPageProcessor.renderPage(path, pn, builder, null);
                                pageFile = MainActivity.getOutputMediaFile(1, String.format(".%d", pageNo));

                                stream = new FileOutputStream(pageFile);
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                stream.flush();
                                stream.getFD().sync();
                                stream.close();
                            }
                            catch (Exception ex) {
                                errorMessage = ex.getMessage();
                                return false;
                            }
                            finally {
                                if (stream != null) {
                                    stream.close();
                                }
                            }

                            if(pageFile != null && pageFile.exists()){
                                int progessNo = AppLog.getPendingCaptureCount();
                                String thumbPath = String.format("%s%s%s%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, ".thumbnails", File.separator, pageFile.getName(), ".thumb");

                                AppLog.createImageThumbnail(pageFile.getAbsolutePath(), thumbPath, PreviewOverlay.getPreviewListViewThumbnailWidth());

                                this.activity.addPreviewFile(pageFile.getAbsolutePath(), progessNo - 1);
                                this.activity.updatePreviewCount(progessNo);
                            }
                        }

                        if(pageCount > 0)
                            copiedCount++;

                    }
                }

                // The percentage is copied over selected, rejected nodes included: 2 copied of 3
                // selected gives 66.67, truncated to 66. selectedCount is at least 1 here because
                // each pending path came from a checked node.
                publishProgress(
                        (int) (((float) copiedCount / (float) selectedCount) * 100),
                        copiedCount
                );
            }

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
            return false;
        }
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {

		if(this.progressBar != null)
			this.progressBar.setProgress(progress[0]);
	}
	@Override
	protected void onPreExecute() {
		if(this.progressBar != null)
			this.progressBar.setVisibility(View.VISIBLE);

	}
	
	@Override
	protected void onPostExecute(Boolean result) {

        try {
            if(this.progressBar != null) {
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }

            if(result == true) {
                String msg = String.format(MainActivity.getLocalizedString("file_copied2preview"), String.format("%d / %d", copiedCount, selectedCount), MainActivity.getLocalizedString("title_unsaved"));
                String msgHit = "";

                if(unsupportedFound == true)
                    msgHit = String.format("%s %s", MainActivity.getLocalizedString("supported_formats"), String.format("%s, %s", ".jpg", ".pdf"));

                // The line separator is appended even when the hint is empty.
                msg = String.format("%s%s%s", msg, System.getProperty("line.separator"), msgHit);

                this.activity.showMessage(msg, this.activity.previewView.getToolbarHeight());
            }
            else if(errorMessage != null)
                this.activity.showMessage(errorMessage, this.activity.previewView.getToolbarHeight());
        }
        catch(Exception ex)
        {
            // A failure while building or showing the message falls back to showError.
            this.activity.showError(ex.getMessage());
        }
	}
}
