/*
 * Saves an edited PDF page in the background, then hands the re-rendered page back to the activity
 * on the UI thread. processFile chooses one of three routes: a content: URI ending in ".pdf" is
 * copied into the Temp folder, edited there and copied back; a plain file path is edited in place
 * after a free-space check, in content mode and otherwise. Each route either rewrites the page
 * (with OCR text injected when enabled) and re-renders it into bitmap, or draws pen strokes and an
 * overlay into bitmap through processStrokes. The fields set in the constructor carry the page,
 * bitmap and flags between these steps, and showResult reads the final bitmap and errorMessage to
 * resume editing or report the failure.
 */
package com.brivetia.skanappplus;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanappplus.pdf.GPDFContents;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Background task whose Boolean result is true when the page was saved; doInBackground runs
 * processFile on a worker thread and onPostExecute passes the result to showResult on the UI
 * thread.
 */
public class OcrFileUpdateTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG="EditOCRFileUpdateAsync";

	private ProgressBar progressBar = null;
	/**
	 * Stays null until a failure sets it; showResult only shows an error when it is non-null, so a
	 * failure that returns false without setting it shows nothing.
	 */
	private String errorMessage = null;
	private MainActivity activity = null;
	/**
	 * Input for processStrokes, which draws into it in place; the render calls later replace it,
	 * and its final value is what showResult passes to startOcrEditing.
	 */
	private Bitmap bitmap = null;
	/**
	 * Zero-based page index; every PdfPageProcessor call here passes pageIndex+1, and the
	 * thumbnail refresh happens only when it is 0.
	 */
	private int pageIndex =0;
	/**
	 * Not used in processing; it is only passed on to startOcrEditing.
	 */
	private int sourceType = 1;
	/**
	 * True selects the branch that accepts a content: URI in processFile; it is also passed on to
	 * startOcrEditing.
	 */
	private boolean contentMode=false;
	/**
	 * True selects the rewritePdfPage route; false selects the stroke-drawing route through
	 * processStrokes.
	 */
	private boolean ocrEnabled=true;
	private GPDFContents contents=null;
	/**
	 * OCR runs only when this is set and the OCR timeout is at least 10 seconds; when it is clear
	 * the page mode is set to -1 before the final render.
	 */
	private boolean highResolution=false;
	/**
	 * When non-null it is drawn into overlayRect on bitmap, triggers a re-render in processStrokes
	 * and makes showResult clear the signature view.
	 */
	private Bitmap overlayBitmap = null;
	private Rect overlayRect = null;
	private ContentResolver resolver;
	private ArrayList<PenStroke> strokes;
	
    public OcrFileUpdateTask(GPDFContents contents, int sourceType, 
    		ContentResolver resolver, 
    		boolean contentMode,
    		boolean ocrEnabled, 
		Bitmap bitmap, 
    		ArrayList<PenStroke> strokes,
    		Bitmap overlayBitmap,
    		Rect overlayRect,
    		boolean highResolution,
    		ProgressBar progressBar, 
    		MainActivity activity) {
    	this.contents=contents;
    	this.sourceType=sourceType;
    	// Converts the one-based page number of contents into pageIndex, so page 1 gives 0.
    	this.pageIndex=contents.getPageNumber()-1;
    	this.highResolution=highResolution;
    	this.resolver=resolver;
    	this.progressBar=progressBar;
    	this.contentMode=contentMode;
    	this.bitmap=bitmap;
    	this.ocrEnabled=ocrEnabled;
    	this.strokes=strokes;
    	this.overlayBitmap=overlayBitmap;
    	this.overlayRect=overlayRect;
        this.activity = activity;
    }

	@Override
	protected Boolean doInBackground(Void... params) {
		return processFile(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
	}
	
	@SuppressWarnings("unused")
	protected Boolean processFile(Void... params) {
	try	{
		if(contentMode) {
	    	String name=contents.getFilePath();
	    	if(name.startsWith("content:")) {
	    		ReadableByteChannel inputChannel = null;
	    		FileChannel channel = null;
	    		InputStream input = null;
		 		Uri uri = Uri.parse(name);
	    		// Only URIs whose text ends in ".pdf" are handled; any other content: URI returns
	    		// false without setting errorMessage.
	    		if(name.endsWith(".pdf")) {
					DocumentFile pdfRenderer = DocumentFile.fromSingleUri(activity.getApplicationContext(), uri);
					// The document must exist, be a file and be both readable and writable,
					// because it is read into a temp copy and written back; otherwise
					// error_file_save is reported.
					if(pdfRenderer.exists() && pdfRenderer.isFile() && pdfRenderer.canRead() && pdfRenderer.canWrite()) {
							input=resolver.openInputStream(uri);
							// The temp copy sits in the Temp folder under the document's display
							// name, so "scan.pdf" gives "<Temp>/scan.pdf"; all editing on this
							// route works on that copy.
							String path=String.format("%s%s%s", MainActivity.getFolderPath("SkanAppPlus/Temp"),
																File.separator,
																pdfRenderer.getName());
									File file=new File(path);
									try {
										inputChannel=Channels.newChannel(input);
									    channel = new FileOutputStream(file).getChannel();
									    long position=0;
									    long chunkSize=65536;
									    long count=chunkSize;
									    // transferFrom returns the bytes it copied, which advance
									    // position; the loop stops at the first call that copies
									    // nothing. If each call fills its chunk, a 150000-byte
									    // stream goes 65536, 65536, 18928, then 0.
									    do {
									    	count=channel.transferFrom(inputChannel, 
											    				position, 
											    				chunkSize);
									    	if(count > 0) 
									    		position+=count;
									    }
									    while(count > 0);
									} catch (Exception ex) {
										errorMessage=ex.getMessage();
										return false;
									} finally {
										if(inputChannel != null)
											inputChannel.close();
										if(channel != null)
											channel.close();
										if(input != null)
											input.close();
									}									
									if(ocrEnabled) {
										boolean ocrInjected=false;
										if(highResolution && MainActivity.ocrTimeoutSeconds >= 10) {
											// The page is rendered to a JPEG in Temp, named from
											// the file name plus the page number. For example,
											// "scan.pdf" page 3 gives "scan.pdf3.jpg". The JPEG is
											// only input for runContentsOcrWithTimeout.
											String imagePath=String.format("%s%s%s%s%s",
													MainActivity.getFolderPath("SkanAppPlus/Temp"),
													File.separator,
													file.getName(),
													contents.getPageNumber(),
													".jpg");
											// Collects messages from renderPage on this route
											// only.
											StringBuilder ocrMessage=new StringBuilder();
											contents.resetPage();
											bitmap = PdfPageProcessor.renderPage(path, 
																				 pageIndex+1, 
																			 	 ocrMessage,
																			 	 contents);
											if(bitmap == null) {
												this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
												return false;
											}
											File imageFile=new File(imagePath);
											// The rendered page is saved as a JPEG at quality 100
											// because OCR reads from a file; a failed save is
											// reported as error_file_not_found.
											if(!AppLog.saveJpegToPath(bitmap, imageFile.getAbsolutePath(), 100)) {
												this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
												return false;
											}
											// OCR languages come from the CSV field of the PDF
											// destination settings, converted by toOcrLanguages;
											// the config folder path ends with a separator.
											String ocrLanguages=MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV);
											String config=String.format("%s%s",MainActivity.getFolderPath("SkanAppPlus/Config"),
													File.separator);
											PdfPageProcessor pdfProcessor=new PdfPageProcessor("",
													   									   "", 
													   									   "", 
													   									   0, 
													   									   "",
													   									   config, 
													   									   MainActivity.toOcrLanguages(ocrLanguages),
																						   null);
											String ocrText=pdfProcessor.runContentsOcrWithTimeout(MainActivity.ocrTimeoutSeconds, 
                                                                                    			10, 
                                                                                    			contents, 
                                                                                    			imagePath);
											// ocrInjected tells rewritePdfPage whether text was set,
											// and it becomes true only for non-empty OCR output.
											if(!ocrText.isEmpty()) {
												contents.setExtraContent(ocrText);
												ocrInjected=true;
											}
											// The JPEG is removed once OCR is done; a failed or
											// throwing delete is ignored, so a leftover file never
											// fails the save.
											try {
												if(imageFile.exists())
												    if(!imageFile.delete()) {}
											} catch (Exception ex) {}
										}
										
										StringBuilder renderMessage=new StringBuilder();
										StringBuilder pdfProcessMessage=new StringBuilder();
										// Writes the edited page back into the temp copy; on
										// failure the processor's message becomes errorMessage.
										if(!PdfPageProcessor.rewritePdfPage(path, 
	                 													    pageIndex + 1, 
	                 													    renderMessage, 
	                 													    contents,
											   							    ocrInjected,
	                 													    pdfProcessMessage)) {
											errorMessage = pdfProcessMessage.toString();
											return false;
										}
										// The page is rendered again from the rewritten copy so
										// bitmap shows what was saved; a null render is reported
										// as error_file_save.
										contents.resetPage();
										if(!highResolution)
                                    		contents.setPageMode(-1);
										bitmap = PdfPageProcessor.renderPage(path, 
                                                     				 		 pageIndex + 1, 
                                                     				 		 renderMessage, 
                                                                     		 contents);
										if(bitmap == null) {
                                    		errorMessage = MainActivity.getLocalizedString("error_file_save");
                                    		return false;
										}
									}
									else { // process strokes layer only
									    StringBuilder builder=new StringBuilder();
										// Strokes are written into the temp copy; thumbnailEnabled
										// is false because this route refreshes the thumbnail
										// itself after copying back.
										boolean saved=processStrokes(path, 
                                    			pageIndex+1,
                                    			contents,
                                    			false,
                                    			builder);
										if(!saved)
											return false;
									}

									// copy the edited file back to the document
									FileInputStream fileInput = null;
									OutputStream documentOutput = null;
									try {
										fileInput = new FileInputStream(file);
										// Mode "wt" opens the document for writing with
										// truncation, so a shorter edited file leaves no old bytes
										// at its end.
										documentOutput = resolver.openOutputStream(uri, "wt");
										byte[] buffer = new byte[65536];
										int read;
										while((read = fileInput.read(buffer)) != -1)
											documentOutput.write(buffer, 0, read);
									} catch (Exception ex) {
										errorMessage=ex.getMessage();
										return false;
									} finally {
										if(fileInput != null)
											fileInput.close();
										if(documentOutput != null)
											documentOutput.close();
									}
									// The temp copy is removed after the copy back; the delete
									// result is not checked.
									file.delete();
									// Only the stroke route on the first page refreshes a
									// thumbnail. The name is the URI's last segment with ':'
									// turned into a separator, so "primary:Docs/scan.pdf" gives
									// "primary/Docs/scan.pdf"; the JPEG is written only over an
									// existing thumbnail.
									if(!ocrEnabled && pageIndex == 0) {
										String thumbName=uri.getLastPathSegment().replace(":", File.separator);
										String thumbnailPath=FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"),
												thumbName,
												".thumb");
										Bitmap thumbnail=AppLog.scaleBitmap(bitmap, PreviewOverlay.getPreviewListViewThumbnailWidth());
										if(new File(thumbnailPath).exists())
											AppLog.saveJpegToPath(thumbnail, thumbnailPath, 100);
									}
									// The page is committed only when a bitmap is held after the
									// edit.
									if(bitmap != null) {
										contents.setPageMode(0);
										contents.commitPage();
									}
									return true;
					}
					errorMessage = MainActivity.getLocalizedString("error_file_save");
					return false;
				}
	    		return false;
			}
			else {
					// A plain file path is edited in place, without a temp copy.
					File source=new File(contents.getFilePath());
					if(!source.exists()) {
						errorMessage = MainActivity.getLocalizedString("error_file_not_found");
						return false;
					}
					long fileSize=source.length();

					StringBuilder renderMessage=new StringBuilder();
					StringBuilder pdfProcessMessage=new StringBuilder();
                    
                    File tempDir = new File(MainActivity.getFolderPath("SkanAppPlus/Temp"));
    				// Requires usable space in the Temp folder of at least the file size; a
    				// 5000000-byte file with 4000000 bytes free fails with low_disk_space.
    				long availableDiskSpace = tempDir.getUsableSpace();
    				if(availableDiskSpace < fileSize) {
    					long fileSize_mb = fileSize / 1000000;
    					long availableDiskSpace_mb = availableDiskSpace / 1000000;
    					errorMessage = String.format("%s",
    							MainActivity.getLocalizedString("low_disk_space"));
						return false;
					}
	
					if(ocrEnabled) {
						boolean ocrInjected=false;
						if(highResolution && MainActivity.ocrTimeoutSeconds >= 10) { // run OCR on the rendered page and inject the text
							// Same JPEG naming as the content route, so "scan.pdf" page 3 gives
							// "<Temp>/scan.pdf3.jpg".
							String imagePath=String.format("%s%s%s%s%s",
									MainActivity.getFolderPath("SkanAppPlus/Temp"),
									File.separator,
									source.getName(),
									contents.getPageNumber(),
									".jpg");
									contents.resetPage();
									bitmap = PdfPageProcessor.renderPage(contents.getFilePath(),
																	pageIndex+1, 
																 	renderMessage,
																 	contents);
									if(bitmap == null) {
										this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
										return false;
									}
									File imageFile=new File(imagePath);
									if(!AppLog.saveJpegToPath(bitmap, imageFile.getAbsolutePath(), 100)) {
										this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
										return false;
									}
									String ocrLanguages=MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV);
									String config=String.format("%s%s",MainActivity.getFolderPath("SkanAppPlus/Config"),
											File.separator);
									PdfPageProcessor pdfProcessor=new PdfPageProcessor("",
											   "", 
											   "", 
											   0, 
											   "",
											   config, 
											   MainActivity.toOcrLanguages(ocrLanguages),
											   null);
									String ocrText=pdfProcessor.runContentsOcrWithTimeout(MainActivity.ocrTimeoutSeconds, 
												    				   10, 
				    				   								   contents, 
				    				   								   imagePath);
									if(!ocrText.isEmpty()) {
									    contents.setExtraContent(ocrText);
										ocrInjected=true;
									}
									try {
										if(imageFile.exists())
									        if(!imageFile.delete()) {}
									} catch (Exception ex) {}
								}
								
								// Rewrites the page directly in the source file, with ocrInjected
								// telling it whether OCR text was set.
								if(!PdfPageProcessor.rewritePdfPage(contents.getFilePath(), 
        													   	pageIndex + 1, 
        													   	renderMessage, 
        													   	contents,
										   						ocrInjected,
							   								    pdfProcessMessage)) {
									errorMessage = pdfProcessMessage.toString();
									return false;
								}
								contents.resetPage();
								if(!highResolution)
                                    contents.setPageMode(-1);
								bitmap = PdfPageProcessor.renderPage(contents.getFilePath(), 
             							 			 				 pageIndex + 1, 
                                                     		         renderMessage, 
                                                                     contents);
								// A null render returns false without an errorMessage, so
								// showResult shows no error.
								if(bitmap == null)
                                    return false;
								contents.setPageMode(0);
								contents.commitPage();
								return true;
							}
							else { // process strokes layer only
							    // The stroke route on a plain file may refresh the first-page
							    // thumbnail itself, so thumbnailEnabled is true.
							    return processStrokes(contents.getFilePath(),
            							    		  pageIndex+1,
                                                      contents,
            							    		  true,
            							    		  pdfProcessMessage);
							}
	    		}
			}
			else {
				// Save edited pdf page - specified in contents
				File source=new File(contents.getFilePath());
				// Same existence and free-space checks as the content-mode file branch.
				if(!source.exists()) {
					errorMessage = MainActivity.getLocalizedString("error_file_not_found");
					return false;
				}
				long fileSize=source.length();

				StringBuilder renderMessage=new StringBuilder();
				StringBuilder pdfProcessMessage=new StringBuilder();
                
                File tempDir = new File(MainActivity.getFolderPath("SkanAppPlus/Temp"));
				long availableDiskSpace = tempDir.getUsableSpace();
				if(availableDiskSpace < fileSize) {
					long fileSize_mb = fileSize / 1000000;
					long availableDiskSpace_mb = availableDiskSpace / 1000000;
					errorMessage = String.format("%s",
							MainActivity.getLocalizedString("low_disk_space"));
					return false;
				}

				if(ocrEnabled) {
					boolean ocrInjected=false;
					if(highResolution && MainActivity.ocrTimeoutSeconds >= 10) { // run OCR on the rendered page and inject the text
						String imagePath=String.format("%s%s%s%s%s",
								MainActivity.getFolderPath("SkanAppPlus/Temp"),
								File.separator,
								source.getName(),
								contents.getPageNumber(),
								".jpg");
								contents.resetPage();
								bitmap = PdfPageProcessor.renderPage(contents.getFilePath(),
																pageIndex+1, 
															 	renderMessage,
															 	contents);
								if(bitmap == null) {
									this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
									return false;
								}
								File imageFile=new File(imagePath);
								if(!AppLog.saveJpegToPath(bitmap, imageFile.getAbsolutePath(), 100)) {
									this.errorMessage = MainActivity.getLocalizedString("error_file_not_found");
									return false;
								}
								String ocrLanguages=MainActivity.getCloudParcel(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV);
								String config=String.format("%s%s",MainActivity.getFolderPath("SkanAppPlus/Config"),
										File.separator);
								PdfPageProcessor pdfProcessor=new PdfPageProcessor("",
										   "", 
										   "", 
										   0, 
										   "",
										   config, 
										   MainActivity.toOcrLanguages(ocrLanguages),
										   null);
								String ocrText=pdfProcessor.runContentsOcrWithTimeout(MainActivity.ocrTimeoutSeconds,
											    				   10, 
			    				   								   contents, 
			    				   								   imagePath);
								if(!ocrText.isEmpty()) {
								    contents.setExtraContent(ocrText);
									ocrInjected=true;
								}
								try {
									if(imageFile.exists())
								        if(!imageFile.delete()) {}
								} catch (Exception ex) {}
							}
							
							if(!PdfPageProcessor.rewritePdfPage(contents.getFilePath(), 
    													   	pageIndex + 1, 
    													   	renderMessage, 
    													   	contents,
									   						ocrInjected,
						   								    pdfProcessMessage)) {
								errorMessage = pdfProcessMessage.toString();
								return false;
							}
							contents.resetPage();
							if(!highResolution)
                                contents.setPageMode(-1);
							bitmap = PdfPageProcessor.renderPage(contents.getFilePath(), 
         							 			 				 pageIndex + 1, 
                                                 		         renderMessage, 
                                                                 contents);
							if(bitmap == null)
                                return false;
							// Unlike the content-mode branches, this route never calls commitPage,
							// and it resets the page mode to 0 only when the mode is not locked.
							if(!contents.isPageModeLocked())
                                contents.setPageMode(0);
							return true;
						}
						else {
							// process strokes layer only
							return processStrokes(contents.getFilePath(),
								    			  pageIndex+1, 
								    			  contents,
								    		      true,
								    		      pdfProcessMessage);
						}
			}
		}
		catch (Exception ex) {
			// The message may be null, in which case showResult reports nothing.
			errorMessage = ex.getMessage();
			return false;
		}
	}
	
	/**
	 * Draws the strokes and the overlay onto bitmap, then writes the bitmap into the PDF page. For
	 * the first page it can refresh an existing thumbnail. It returns false only when rewriteWithBitmap
	 * fails.
	 */
	private boolean processStrokes(String filename,
            int pageNumber,
            GPDFContents cts,
            boolean thumbnailEnabled,
            StringBuilder message) {
		// The canvas draws straight into the bitmap field, so the strokes change the caller's
		// bitmap; Canvas requires it to be mutable.
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		paint.setColor(Color.WHITE);
		
		Iterator<PenStroke> iterator = strokes.iterator();
		while(iterator.hasNext()) {
    		PenStroke stroke = iterator.next();
    		// A stroke with fewer than two points cannot form a path and is skipped.
    		if (stroke.points.size() > 1) {
    			paint.setStyle(Paint.Style.STROKE);					
    			paint.setColor(stroke.color);
    			// Any width type other than the three listed keeps whatever width the paint
    			// already has, from an earlier stroke or the Paint default.
    			switch(stroke.widthType) {
    				case THIN: {
						paint.setStrokeWidth(PenStroke.thinWidth);
					}
    				break;
						
    				case MID: {
						paint.setStrokeWidth(PenStroke.midWidth);						
					}
    				break;
						
    				case THICK: {
						paint.setStrokeWidth(PenStroke.thickWidth);						
					}
    				break;

    				default:
    				break;
    			}
					
				Path drawPath = new Path();
				
				PointF prevPoint = stroke.points.get(0); // first point
				// Each point is shifted by PenStroke.imageLeft and PenStroke.imageTop, then multiplied by
				// PenStroke.scale, before it is drawn on the bitmap. For example, x=110, imageLeft=10
				// and scale=2 give 200.
				drawPath.moveTo((prevPoint.x - PenStroke.imageLeft) * PenStroke.scale, 
						(prevPoint.y - PenStroke.imageTop) * PenStroke.scale);
				// Points are taken in pairs after the first: the first of a pair is the control
				// point and the second the end of a quadratic curve, and a single point left at
				// the end gets a straight line.
				int size = stroke.points.size();
				int i = 1; // skip first
				int curr = i;
				int next = curr;
				// With 4 points: moveTo p0, then curr=1 gives quadTo(p1,p2) and curr=3; next=4
				// equals size, so lineTo p3 ends the path. With 5 points the second step is
				// quadTo(p3,p4) and no line is added.
				while (curr < size) {
	    			PointF stopPoint = stroke.points.get(curr) ;
	    		    next = curr+1;
	    		    if(next == size) {
	    		    	drawPath.lineTo((stopPoint.x - PenStroke.imageLeft) * PenStroke.scale, 
	    		    			(stopPoint.y - PenStroke.imageTop) * PenStroke.scale);
	    		    }
	    		    else {
			    	    PointF endPoint = stroke.points.get(next);
			    	    drawPath.quadTo((stopPoint.x - PenStroke.imageLeft) * PenStroke.scale, 
			    	    		(stopPoint.y - PenStroke.imageTop) * PenStroke.scale, 
			    	    		(endPoint.x - PenStroke.imageLeft) * PenStroke.scale, 
			    	    		(endPoint.y - PenStroke.imageTop) * PenStroke.scale);
			    	    stopPoint = endPoint;
	    		    }
	    		    prevPoint = stopPoint;
	    		    curr = next+1; // skip every second point
				}
				canvas.drawPath(drawPath, paint);
    		}
		}
		// The overlay is scaled to fill overlayRect; the null source rectangle means the whole
		// overlay bitmap is used.
		if(overlayBitmap != null) {
			paint.setColor(Color.WHITE);
			canvas.drawBitmap(overlayBitmap, null, overlayRect, paint);
		}
		// Embeds the drawn bitmap as the page; this is the only failure that returns false, and
		// its message becomes errorMessage.
		if(!PdfPageProcessor.rewriteWithBitmap(filename,
					 					  pageIndex+1,
					 					  contents,
					 					  bitmap,
					 					  message)) {
				errorMessage = message.toString();
				return false;
		}
		
		// The thumbnail path is derived from the file's path and name with a ".thumbnails" folder
		// and ".thumb" suffix; only an existing thumbnail is overwritten.
		if(pageIndex == 0 && thumbnailEnabled) {
			File sourceFile=new File(filename);
			Bitmap thumbnail=AppLog.scaleBitmap(bitmap, PreviewOverlay.getPreviewListViewThumbnailWidth());
			String thumbnailPath=FileNode.buildThumbnailPath(filename,
											        sourceFile.getName(), 
				    						        ".thumbnails", 
				    						        ".thumb");
			File thumbnailFile=new File(thumbnailPath);
			if(thumbnailFile.exists())
				AppLog.saveJpegToPath(thumbnail,
					            		    thumbnailPath,
							    		    100);
		}
		if(overlayBitmap != null) { // re-render the updated page
			// A fresh builder keeps render messages apart from the rewrite message.
			message=new StringBuilder();
			bitmap = PdfPageProcessor.renderPage(filename, 
					 				 	  pageIndex+1, 
				 					 	  message,
				 					 	  contents);
		}
		// The page is already written, so a null render still counts as success; only the page
		// mode update is skipped.
		if(bitmap == null)
			return true;
        
        if(!contents.isPageModeLocked())
		    contents.setPageMode(0);
		return true;
	}
	 
    @Override
    protected void onPreExecute() {
    	// The bar is indeterminate while the task runs, since no percentage is known.
    	if(progressBar != null) {
    		progressBar.setIndeterminate(true);
    		progressBar.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Only the first published value is used as the progress.
     */
    protected void updateProgress(Integer... values) {
		if(progressBar != null)
    		progressBar.setProgress(values[0]);
    }
    
    /**
     * Runs on the UI thread: hides the progress bar, then on success reopens OCR editing with the
     * new bitmap, or on failure shows errorMessage if one was set.
     */
    protected void showResult(Boolean success) {
    	if(progressBar != null) {
    		progressBar.setProgress(0);
    		progressBar.setVisibility(View.GONE);
    	}
		if(success) {
			// With no preview view, a success does nothing more than hide the progress bar.
			if(activity.previewView != null) {
			    FrameLayout previewLayout=(FrameLayout)activity.findViewById(R.id.camera_preview);
                View overlay=previewLayout.findViewById(MainActivity.overlayViewId);
                if(overlay != null)
                    overlay.setVisibility(View.GONE);
                // The signature image was drawn into the page by processStrokes, so it is removed
                // from the drawing view to avoid showing it twice.
                if(overlayBitmap != null) {
                    View imageView = previewLayout.findViewById(MainActivity.signLayoutId);
                    if(imageView != null) {
                        View editView = ((View)imageView).findViewById(MainActivity.drawImageViewId);
                        if(editView != null) {
                            DrawImageView drawImageView=(DrawImageView)editView;
                            drawImageView.deleteSign();
                            drawImageView.setImageDrawable(null);
                            drawImageView.setImageBitmap(null);
                            drawImageView.refreshDrawableState();
                            // Asks for a redraw 500 ms later, after the view's image has been
                            // cleared.
                            drawImageView.postInvalidateDelayed(500);
                        }
                    }
                }
				activity.startOcrEditing(pageIndex,
										sourceType,
										contents.getFilePath(),
										contentMode,
						                true,
						                bitmap,
						                contents);
				activity.previewView.setOCREditing(true);
			
            }
			// Returning here means a success never reaches the error display below.
			return;
		}
		if(errorMessage != null) 
			activity.showError(errorMessage);
    }
}
