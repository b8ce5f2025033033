package com.brivetia.skanappplus.pdf;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PdfPageProcessor {

	/**
	 * The same window size is used for the tail scan and for each dictionary read, so keys past
	 * the first 2048 bytes of an object are never seen.
	 */
	private static int bufferSize = 2048;

		public static final int LINE_LEVEL = 2;
		public static final int WORD_LEVEL = 3;
		public static final int ERROR_PAGE_TREE = 4;
		public static final int ERROR_WRITE = 5;

		public static final int DEFAULT_OFFSET = 0;

		public static final int ERROR_HEADER = 1;

	private static Object LOCK2 = new Object();

	public static Bitmap renderPage(String fileName, int pageNumber, StringBuilder subject, GPDFContents resultContents) {
		Bitmap image = null;
		
			// All renders share one lock, so only one file is parsed at a time in the whole
			// process.
			synchronized (LOCK2) {

			int currentPage = 0;

			FileOffset fileOffset = new FileOffset(0L);

			File file = new File(fileName);
			String name = file.getName();
			fileName.lastIndexOf(name);
			int lengthExt = name.lastIndexOf(".");
			if (lengthExt < 0) {
				return null; // no extension
			}
			// Files shorter than one window are rejected before any seek.
			if (file.length() < bufferSize)
				return null;
			fileOffset.offset = file.length() - bufferSize;

			ArrayList<XrefEntry> xref = new ArrayList<XrefEntry>();

			RandomAccessFile raf = null;

			try {
				raf = new RandomAccessFile(file, "r");

				// the tail of the file holds startxref and %%EOF
				raf.seek(fileOffset.offset);
				byte[] byteBuffer = new byte[bufferSize];
				int bytesRead = raf.read(byteBuffer, 0, bufferSize);

				if (bytesRead < 0) return null;

				String buffer = new String(byteBuffer);

				if (!buffer.contains("startxref") && !buffer.contains("%%EOF")) {
					return null;
				}

				// the cross-reference offset is the number between startxref and %%EOF
				int numberStart = buffer.indexOf("startxref") + "startxref".length();
				while (!isDigit(buffer.charAt(numberStart))) numberStart++;
				int numberEnd = buffer.indexOf("%%EOF");
				while (!isDigit(buffer.charAt(numberEnd))) numberEnd--;
				fileOffset.offset = Long.parseLong(buffer.substring(numberStart, numberEnd + 1));
		
				long xrefOffset = fileOffset.offset;

				raf.seek(fileOffset.offset+"xref".length());

	        		// skip empty lines up to the subsection header
	        		String sub;
	        		do {
	        			sub = raf.readLine();
	        		} while (sub.isEmpty());
	        		
	        		String[] array =  sub.split(" ");
	        		int start = Integer.parseInt(array[0]);
	        		int end = Integer.parseInt(array[1]);

	        		// Cross-reference entries are fixed 20-byte records: 10-digit offset, space,
	        		// 5-digit generation, space, type letter and a two-byte line end.
	        		byte[] entry = new byte[20];

	        		for (int i=start;i<end;i++) {
	        			raf.read(entry, 0, entry.length);
	        			String entry1 = new String(entry);
	        			array =  entry1.split(" ");
	        			if (array.length==3) {
	        				long offset = Integer.parseInt(array[0]);
	        				int gen = Integer.parseInt(array[1]);
	        				if (array[2].charAt(0)=='n') {
	        					// Only in-use entries are kept, so list index equals object number
	        					// minus one only while object 0 is the sole free entry; the "- 1"
	        					// lookups below rely on that.
	        					xref.add(new XrefEntry(1, i, gen, offset));
	        				}
	        			}
	        		}
	        		int rootRef = -1;
	        		int infoRef = -1;
	        		while (true) {
	        			String line = raf.readLine();
	        			if (line == null || line.contains("startxref")) break;	// end of trailer
	        			if (line.contains("/Size")) {
	        				continue;
	        			}
	        			if (line.contains("/Info")) {
	        				int value = readRefNumber("/Info", line);	// object ref
	        				infoRef = value - 1;
	        				continue;
	        			}
	        			if (line.contains("/Root")){
	        				int value = readRefNumber("/Root", line);	// object ref
	        				rootRef = value - 1;
	        			}
	        		}
	        		
	        		if (rootRef < 0) {
	        			return null;}	// no root
	        		
	        		// Lengths must be filled in before the readBytes calls below use getLength().
	        		computeEntryLengths(xref, xrefOffset);
	        		
	        		if (infoRef>=0) {
	        			
	        			// get metadata
	        			XrefEntry info = xref.get(infoRef);
	        			byte[] object = readBytes(raf, info.getOffset(), info.getLength());
	        			
	        			String objectString = new String(object);
	        			// get keywords
	        			byte[] keywordBytes = extractBytesBetween(object, "/Keywords", objectString, '(', ')');
	        			if (keywordBytes!=null) {
	        				// Keywords are decoded as UTF-16BE bytes.
	        				subject.append(new String(keywordBytes, StandardCharsets.UTF_16BE));	// UTF16-BE
	        			}
	        		}
	        		// get root
	        			XrefEntry root = xref.get(rootRef);
	        			byte[] object = readBytes(raf, root.getOffset(), root.getLength());
	        			
	        			String block = new String(object);
	        			
	        			int pagesRef = readRefNumber("/Pages", block);
	        			
	        			XrefEntry pages = xref.get(pagesRef-1);
	        			byte[] pageBytes = readBytes(raf, pages.getOffset(), pages.getLength());
	        			
	        			XrefSlot treeBranch = new XrefSlot(currentPage, pages.getObjectNumber(), pages.getGeneration(), pages.getOffset());

	        				String pagesBlock = new String(pageBytes);
	        				// The first bracketed list in the pages object is taken as the page
	        				// list, e.g. "[3 0 R 7 0 R]" splits on "R" into "3 0 " and " 7 0 ".
	        				int firstBracket = pagesBlock.indexOf("[");
	        				int secondBracket = pagesBlock.indexOf("]");
	        				pagesBlock = (String) pagesBlock.subSequence(firstBracket+"[".length(), secondBracket);
	        				String[] pagesRefs = pagesBlock.split("R");
	        				if (pagesRefs.length<1) {
	        					return null;}
		        			for (int i=0,n=pagesRefs.length;i<n;i++) {
		        				String pageEntry = pagesRefs[i].trim();
		        				String[] refs = pageEntry.split(" ");
		        				if (refs.length<2) {
					        		continue;}	// no valid reference
		        				String ref = refs[0];
		        				int length = ref.length();
		        				int beginIndex;
		        				// Leading non-digits are skipped so a piece like "/Kids[3" still
		        				// yields 3.
		        				for (beginIndex = 0; beginIndex < length && !isDigit(ref.charAt(beginIndex)); beginIndex++) {}
		        				int endIndex;
		        				for (endIndex = beginIndex + 1; endIndex < length && isDigit(ref.charAt(endIndex)); endIndex++) {}
		        				pagesRef = Integer.parseInt(ref.substring(beginIndex, endIndex));
		        				// read the ref
		        				XrefEntry page = xref.get(pagesRef - 1);
		        				
		        				pageBytes = readBytes(raf, page.getOffset(), page.getLength());
		        				
		        				PdfPage pdfPage = new PdfPage(-1, page.getObjectNumber(), page.getGeneration(), page.getOffset());
		        				boolean parsed = PdfPage.parseRawPage(pdfPage, pageBytes, xref);
		        				if (!parsed) {
		        					return null;}
		        				XrefEntry resourcesEntry = null;
		        				// An image object number of 0 means the page itself gave no image,
		        				// so it is looked up through the page's resources.
		        				if (pdfPage.getImage().getObjectNumber()==0 && (resourcesEntry = pdfPage.getResources())!=null) {
		        					byte[] resourceBytes = readBytes(raf, resourcesEntry.getOffset(), resourcesEntry.getLength());
		        					parsed = PdfPage.parseResources(pdfPage, resourceBytes, xref);
		        					if (!parsed) {
	        						return null;}
		        				}
	        						long rsrOffset = pdfPage.getImage().getOffset();
							      	byteBuffer = new byte[bufferSize];
								raf.seek(rsrOffset);
		        					int total = byteBuffer.length;
		        					int read;
		        					int offset0 = 0;
								while ((read = raf.read(byteBuffer, offset0, total)) >=0 && (total -= read) > 0) offset0 += read;
			        				String rsrString = new String(byteBuffer);
								long sectionLength = readLongAfter("/Length", rsrString);
			        				
								String widthString = "/Width";
			        				int w = (int) readLongAfter(widthString, rsrString);
			        				String heightString = "/Height";
			        				int h = (int) readLongAfter(heightString, rsrString);
			        				String bitsString = "/BitsPerComponent";
								int bpc = (int) readLongAfter(bitsString, rsrString);
								readTokenAfter("/ColorSpace", rsrString);
								String filterString = "/Filter";
								String filter = readTokenAfter(filterString, rsrString);
								boolean noFilter = filter.isEmpty();
								// Only the /FlateDecode branch passes colorType to the PNG header,
								// where 0 is grayscale.
								int colorType = 1;
								if (!noFilter) {
									if (filter.equalsIgnoreCase("/FlateDecode")) {
										// filter parameters
										readLongAfter("/Predictor", rsrString);
										readLongAfter("/Columns", rsrString);
										colorType = 0;
									}
								}
					        		pdfPage.getImage().setStreamLength(sectionLength);

								pdfPage.setSize(w, h);
								if (!filter.isEmpty()) pdfPage.getImage().setFilter(filter);
							  
								// The marker index is relative to the window, so it is added to
								// the dictionary's file offset.
								long streamOffset = rsrOffset + indexAfterMarker("stream", rsrString);
								// Page numbers are 1-based; earlier pages are parsed only to be
								// counted.
								if (++currentPage==pageNumber) {	// avoid creating bitmap unless we require it
									// Checked before allocation so a bad /Length can neither
									// overflow the int cast nor read past the file.
									if (sectionLength < 0 || sectionLength > Integer.MAX_VALUE || sectionLength > raf.length() - streamOffset) {
										return null;	// stream length does not fit the file
									}
									raf.seek(streamOffset);
									byte[] imageBuffer = new byte[(int) sectionLength];	// get the body of the image
			        					total = imageBuffer.length;
			        					offset0 = 0;
									while ((read = raf.read(imageBuffer, offset0, total)) >=0 && (total -= read) > 0) offset0 += read;
									
									// Any other filter leaves image null, but the contents below
									// are still filled in.
									switch (filter) {
									case "/FlateDecode": {
										// wrap the zlib stream into PNG chunks so that BitmapFactory can decode it
										byte[] header = createPngHeader(w, h, bpc, colorType, 0, 0, 0);
										byte[] endChunk = createEndChunk();
										// 8192 data bytes plus 12 bytes of length, type and CRC.
										byte[] chunkBytes = new byte[8204];

										int blockSize = 8192;
										int blocks = imageBuffer.length / blockSize;
										// every chunk adds length, type and CRC: 12 bytes
										total = (imageBuffer.length % blockSize > 0 ? blocks + 1 : blocks) * 12 + imageBuffer.length;
										
										byte[] bytes = new byte[header.length + total + endChunk.length];
										System.arraycopy(header, 0, bytes, 0, header.length);
										int offset1 = 0;
										int offset2 = header.length;
										int chunk = 0;
										PngChunkCrc pngOutput = new PngChunkCrc();
										int total1 = imageBuffer.length;
										while (total1 > 0) {
											if (blockSize > total1) {
												chunk = total1;
												total1 = 0;
											}
											else {
												chunk = blockSize;
												total1 -= blockSize;
											}
											if (chunk > 0) {
												// A fresh cursor at position 0 makes every chunk
												// start at the beginning of chunkBytes.
												FontResources fr = new FontResources(0);
												PngChunkCrc.BigEndian.writeInt(chunk, chunkBytes, fr);
												PngChunkCrc.BigEndian.writeInt(1229209940, chunkBytes, fr);	// "IDAT"
												System.arraycopy(imageBuffer, offset1, chunkBytes, fr.position, chunk);
												offset1 += chunk;
												fr.position += chunk;
												pngOutput.appendChunkCrc(chunkBytes, 4, chunk);
												// Copies length, type, data and CRC, chunk + 12
												// bytes in all.
												System.arraycopy(chunkBytes, 0, bytes, offset2, chunk+12);
												offset2 += chunk+12;
											}
										}
										
										// copy end and decode the whole thing
										System.arraycopy(endChunk, 0, bytes, offset2, endChunk.length);

										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inMutable = true;
						
										image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
										break;
									}
									case "/DCTDecode": {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inMutable = true;
										image = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
										
										break;
									}
									}
									if (resultContents!=null) {
										resultContents.setCropOffset(w,h);
										resultContents.setObjectNumber(pdfPage.getContents().getObjectNumber());
										resultContents.setGeneration(pdfPage.getContents().getGeneration());
										StringBuilder contentsBuilder = new StringBuilder();
										long contentsOffset = pdfPage.getContents().getOffset();
										resultContents.setOffset(contentsOffset);
								      	byteBuffer = new byte[bufferSize];
										raf.seek(contentsOffset);
				        					total = byteBuffer.length;
				        					offset0 = 0;
										while ((read = raf.read(byteBuffer, offset0, total)) >=0 && (total -= read) > 0) offset0 += read;
				        				rsrString = new String(byteBuffer);
									sectionLength = readLongAfter("/Length", rsrString);
				        				
									filter = readTokenAfter(filterString, rsrString);
									
									streamOffset = indexAfterMarker("stream", rsrString);
									if (sectionLength < 0 || sectionLength > Integer.MAX_VALUE || sectionLength > raf.length() - (contentsOffset+streamOffset)) {
										return null;	// stream length does not fit the file
									}
									raf.seek(contentsOffset+streamOffset);
									imageBuffer = new byte[(int) sectionLength];
			        					total = imageBuffer.length;
			        					offset0 = 0;
			        					while ((read = raf.read(imageBuffer, offset0, total)) >=0 && (total -= read) > 0) {
			        						offset0 += read;
									}
									// true when the contents stream is deflated
									noFilter = false;
									switch (filter) {
			        					case "/FlateDecode":
			        						noFilter  = true;
			        						break;
			        					}
			                    		  	if (noFilter) {
			                    		  		// A null result from inflate leaves the contents
			                    		  		// text empty.
			                    		  		byte[] contentsBuffer = inflate(imageBuffer);
			                    		  		if (contentsBuffer!=null) contentsBuilder.append(new String(contentsBuffer, StandardCharsets.US_ASCII));
			                    		  		
			        	                    	} else {
			        	                    		contentsBuilder.append(new String(imageBuffer, StandardCharsets.US_ASCII));
			        				}
			        				resultContents.setXObjectName(contentsBuilder.toString());
									}
									return image;
								}
						}
				// Reached when pageNumber is below 1 or beyond the number of listed pages.
				return null;	// page not found
			}
			catch (Exception e4) {
				// unreadable or malformed file: no image
				return null;
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e4) {
							e4.printStackTrace();
						}
					}
				}
		}
	}

	
   /**
    * Works on a duplicate, so the caller's buffer position is unchanged; only the remaining bytes
    * are converted, using the platform default charset.
    */
   public static String bufferToString(ByteBuffer byteBuffer) {
	byte[] array = new byte[byteBuffer.remaining()];
    ByteBuffer duplicate = byteBuffer.duplicate();
	duplicate.get(array);
	
    return new String(array);
	}


}
