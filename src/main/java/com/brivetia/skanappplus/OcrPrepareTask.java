/*
 * Prepares one PDF page for OCR editing. In the background it checks the file, counts the pages
 * and renders the requested page to a bitmap along with its GPDFContents. On the UI thread it
 * hands both to the activity to start editing. Plain file paths are rendered in place, while
 * content URIs are copied into the temp folder, rendered from the copy, and the copy is then
 * deleted. A failure usually leaves text in errorMessage for handleResult to show.
 */
package com.brivetia.skanappplus;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class OcrPrepareTask extends AsyncTask
{
	private static final String TAG = "EditOCRFilePrepareAsync";

	private ProgressBar progressBar = null;
	private String errorMessage = null;

	private MainActivity activity = null;
	private ContentResolver contentResolver;
	private String filePath = "";
	private Bitmap pageBitmap = null;
	private int pageIndex = 0;
	private int pageCount = 1;
	private boolean isContentUri = false;
	private GPDFContents contents = null;
	private boolean isEditable = true;

	public OcrPrepareTask(String filePath, int pageIndex, ContentResolver contentResolver,
						  boolean isContentUri, boolean isEditable, ProgressBar progressBar, MainActivity activity)
	{
		this.filePath = filePath;
		this.pageIndex = pageIndex;
		this.contentResolver = contentResolver;
		this.progressBar = progressBar;
		this.isContentUri = isContentUri;
		this.isEditable = isEditable;
		this.activity = activity;
	}

	/**
	 * The first extension check is case-insensitive and covers both kinds of source. A non-PDF
	 * name fails with a message that lists .pdf as the supported format.
	 */
	protected Boolean doInBackground(Void... voids)
	{
		try
		{
			String path = this.filePath.toLowerCase();
			if (!path.endsWith(".pdf"))
			{
				this.errorMessage = String.format("%s%s%s %s",
						MainActivity.getLocalizedString("select_single_file"),
						System.getProperty("line.separator"),
						MainActivity.getLocalizedString("supported_formats"),
						String.format(" %s", ".pdf"));
				return false;
			}
			if (!this.isContentUri)
			{
				File file = new File(this.filePath);
				if (!file.exists())
				{
					this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
					return false;
				}
				StringBuilder message = new StringBuilder();
				this.pageCount = PdfPageProcessor.getPageCount(this.filePath);
				String path0 = this.filePath;
				String output = MainActivity.getFolderPath("SkanAppPlus/Temp");
				this.contents = new GPDFContents(0, 0, 0L);
				// pageIndex is zero-based while page numbers start at 1, so index 0 renders page
				// 1.
				this.contents.setPageNumber(this.pageIndex + 1);
				this.contents.setSource(path0, file.getName());
				this.pageBitmap = PdfPageProcessor.renderPage(path0, this.pageIndex + 1, message, this.contents);
				if (this.pageBitmap == null)
				{
					this.errorMessage = MainActivity.getLocalizedString("error_pdf_src_file_corrupted");
					return false;
				}
				// Edit mode 0 is set only when the rendered contents carry none.
				if (!this.contents.hasEditMode()) this.contents.setEditMode(0);
				return true;
			}
			// These two checks fail without setting errorMessage, so nothing is shown. Unlike the
			// first check, the .pdf test here is case-sensitive.
			if (!this.filePath.startsWith("content:")) return false;
			Uri uri = Uri.parse(this.filePath);
			if (!this.filePath.endsWith(".pdf")) return false;
			DocumentFile docFile = DocumentFile.fromSingleUri(this.activity.getApplicationContext(), uri);
			if (!docFile.exists() || !docFile.isFile() || !docFile.canRead())
			{
				errorMessage = MainActivity.getLocalizedString("error_file_not_found");
				return false;
			}
			// Copy the document into the temp folder so the PDF can be opened by path
			String tempFolder = MainActivity.getFolderPath("SkanAppPlus/Temp");
			// Only the last path element of docFile.getName() is kept, so the copy is meant to land
			// directly in the temp folder.
			String output = String.format("%s%s%s", tempFolder, File.separator, new File(String.valueOf(docFile.getName())).getName());
			File file = new File(output);
			// Rejects a copy target whose canonical path falls outside the temp folder.
			if (!isInsideFolder(file, tempFolder))
			{
				errorMessage = MainActivity.getLocalizedString("error_file_not_found");
				return false;
			}
			InputStream input = contentResolver.openInputStream(uri);
			ReadableByteChannel inputChannel = null;
			FileChannel outputChannel = null;
			try
			{
				inputChannel = Channels.newChannel(input);
				outputChannel = new FileOutputStream(file).getChannel();
				// Copies in 64 KiB chunks at increasing positions and stops at the first transfer
				// that moves zero bytes.
				int buffer = 1024 * 64;
				long position = 0;
				while (true)
				{
					long transferred = outputChannel.transferFrom(inputChannel, position, buffer);
					if (transferred <= 0) break;
					position += transferred;
				}
			}
			catch( Exception ex)
			{
				errorMessage = ex.getMessage();
				return false;
			}
			finally
			{
				// Channels and the stream are closed on both success and failure.
				if( inputChannel != null) inputChannel.close();
				if( outputChannel != null) outputChannel.close();
				if( input != null) input.close();
			}
			StringBuilder message = new StringBuilder();
			this.pageCount = PdfPageProcessor.getPageCount(output);
			this.contents = new GPDFContents(0, 0, 0L);
			this.contents.setPageNumber(this.pageIndex + 1);
			// The temp copy serves as the render source. Afterwards the source is set back to the
			// original URI and document name, so later code refers to the URI and not to the
			// deleted copy.
			this.contents.setSource(output, "");
			this.pageBitmap = PdfPageProcessor.renderPage(output, this.pageIndex + 1, message, this.contents);
			this.contents.setSource(this.filePath, docFile.getName());
			file.delete();
			if (this.pageBitmap == null)
			{
				this.errorMessage = MainActivity.getLocalizedString("error_pdf_src_file_corrupted");
				return false;
			}
			// Content URIs always get edit mode -1, followed by updateState on the contents.
			this.contents.setEditMode(-1);
			this.contents.updateState();
			return true;
		}
		catch (Exception ex)
		{
			this.errorMessage = ex.getMessage();
			return false;
		}
	}

	/**
	 * Compares canonical paths, which resolve .. elements and symbolic links. The trailing
	 * separator on the prefix stops a sibling such as Temp2 from matching Temp.
	 */
	private static boolean isInsideFolder(File file, String folder) throws IOException
	{
		String base = new File(folder).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	protected void updateProgress(Integer... values)
	{
		if (this.progressBar != null) this.progressBar.setProgress(values[0]);
	}

	@Override
	protected void onPreExecute()
	{
		if (this.progressBar != null)
		{
			this.progressBar.setIndeterminate(true);
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Editing starts only when the activity has a preview view. The OCR overlay inside
	 * camera_preview is hidden first, then startOcrEditing receives the page index and count,
	 * source, flags, bitmap and contents prepared in the background.
	 */
	protected void handleResult(Boolean result)
	{
		if (this.progressBar != null)
		{
			this.progressBar.setProgress(0);
			this.progressBar.setVisibility(View.GONE);
		}
		if (result.booleanValue())
		{
			if (activity.previewView != null)
			{
				View layout = ((FrameLayout) activity.findViewById(R.id.camera_preview)).findViewById(MainActivity.ocrViewId);
				if (layout != null) layout.setVisibility(View.GONE);
				activity.startOcrEditing(pageIndex, pageCount, filePath, isContentUri, isEditable, pageBitmap, contents);
				activity.previewView.setOCREditing(true);
			}
		}
		else if (this.errorMessage != null) activity.showMessage(this.errorMessage);
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// The raw task is started with an Object[], which cannot be cast to Void[]; no parameter is used.
		return doInBackground(new Void[params.length]);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		handleResult((Boolean) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values)
	{
		updateProgress((Integer[]) values);
	}
}
