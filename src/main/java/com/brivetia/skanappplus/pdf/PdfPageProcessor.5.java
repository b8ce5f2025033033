package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class PdfPageProcessor {
	
	private static int bufferSize = 2048; 

	public static final int RESULT_2 = 2;
	public static final int RESULT_3 = 3;
	public static final int RESULT_4 = 4;
	public static final int RESULT_7 = 7;
	// estimated size of one page besides its image stream
	public static final int PAGE_SIZE_ESTIMATE = 18000;
	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;

	private ArrayList<PdfObject> objects;
	
	private int catalogIndex;
	private int pagesIndex;
	private int infoIndex;

	/**
	 * Read a pdf file and split into a number of smaller pdfs.
	 * @param pdfPath Source pdf file
	 * @param outputPrefix path prefix under which the split pdfs are written first
	 * @param maxSize maximum estimated size of split pdfs
	 * @param chunks receives the slices with their page ranges and paths
	 * @return 0 on success, otherwise an error code
	 */
	private synchronized int splitPdf(final String pdfPath, 
			final String outputPrefix, 
			final long maxSize,
			ArrayList<XrefEntry> chunks) {

		final Position position = new Position(0);


		final File pdfIn = new File(pdfPath);
		final String filename = pdfIn.getName();
		final String basename;
		{
			final String fullPath = pdfIn.getAbsolutePath();
			basename = fullPath.substring(0, fullPath.lastIndexOf(filename));
		}
		if(filename.lastIndexOf(".") < 0) {
			return 12;
		}


		// Read location of Cross-reference table
		if(pdfIn.length() < bufferSize) {
			return 10;
		}
		// Only the last bufferSize bytes are scanned for startxref, so files shorter than
		// bufferSize are rejected with 10.
		position.offset = pdfIn.length() - bufferSize;


		RandomAccessFile pdfRead = null;
		FileOutputStream pdfWrite = null;

		try {
			pdfRead = new RandomAccessFile(pdfIn, "r");
			pdfRead.seek(position.offset);

			// read bufferSize chars
			byte[] buffer = new byte[bufferSize];
			int bytesRead = pdfRead.read(buffer, 0, bufferSize);
			if(bytesRead < 0) {
				return 10;
			}

			String line = new String(buffer);

			// cross-reference location not found
			if(!line.contains("startxref") && !line.contains("%%EOF")) {
				return 10;
			}

			// find the first digit after 'startxref'
			int startRefOffset = line.indexOf("startxref") + "startxref".length();
			// The xref offset is the digits between 'startxref' and '%%EOF'. Scan forward to the
			// first digit and back to the last digit.
			while(!isDigit(line.charAt(startRefOffset))) {
				startRefOffset++;
			}

			// find the last digit before '%%EOF'
			int eofOffset = line.indexOf("%%EOF");
			while(!isDigit(line.charAt(eofOffset))) {
				eofOffset--;
			}

			position.offset = Long.parseLong(line.substring(startRefOffset, eofOffset + 1));
			final long endOfTable = position.offset;

			// number of objects.
			// seek first lines.
			pdfRead.seek(position.offset + "xref".length());
			// skip empty lines after 'xref'
			String xrefCount;

			// Take the first non-empty line after 'xref', then read entries from its first number
			// up to one below its second.
			do {
				xrefCount = pdfRead.readLine();
			} while(xrefCount.isEmpty());

			// contents of first xref line as array
			String[] countRef = xrefCount.split(" ");

			// parse them as ints
			int first = Integer.parseInt(countRef[0]);
			int last = Integer.parseInt(countRef[1]);

			// xref entries of 20 chars record offset, gen and free.
			byte[] xrefLine = new byte[20]; 

			long objectOffset;
			int objectGen;
			// parse and store in PdfObject(s)
			while(first < last) {
				// Each xref entry is 20 bytes: offset, generation and type plus end of line, so
				// splitting on spaces gives three fields and the type is the first char of the
				// third.
				bytesRead = pdfRead.read(xrefLine, 0, xrefLine.length);
				line = new String(xrefLine);
				String[] objectRef = line.split(" ");

				if(objectRef.length == 3 ) {
					objectOffset = Integer.parseInt(objectRef[0]);
					objectGen = Integer.parseInt(objectRef[1]);
					// only objects in use
					if(objectRef[2].charAt(0) == 'n') {
						// Later lookups use object number minus one as the list index, so entries
						// must be added in object-number order with only the first xref entry
						// free.
						objects.add(new PdfObject(1, first, objectGen, objectOffset));
					}
				}

				first++;
			}
			// done reading xref table. 
			// now find trailer dictionary

			while((line = pdfRead.readLine()) != null) {

				if(line.contains("startxref")) {
					break;
				}

				if(line.contains("/Size")) {
					continue;
				} else if(line.contains("/Info")) {
					infoIndex = readRefNumber("/Info", line) - 1;
					continue;
				} else if(line.contains("/Root")) {
					catalogIndex = readRefNumber("/Root", line) - 1;
				}

			}

			if(catalogIndex < 0) {
				return 10;
			}

			PdfObject r;
			PdfObject r1;
			byte[] bytes;	
			PageTree pages;

			// An object's bytes run from its offset up to the offset of the next list entry, which
			// holds only while objects lie in the file in object-number order.
			r = objects.get(catalogIndex);
			r1 = objects.get(catalogIndex + 1);	        			
			bytes = readBytes(pdfRead, r.getOffset(), r1.getOffset());
			line = new String(bytes);
			pagesIndex = readRefNumber("/Pages", line) - 1;

			r = objects.get(pagesIndex);
			r1 = objects.get(pagesIndex + 1);	        			
			bytes = readBytes(pdfRead, r.getOffset(), r1.getOffset());

			pages = new PageTree(0, r.getObjectNumber(), r.getGeneration(), r.getOffset());
			line = new String(bytes);
			// The text between the first '[' and ']' is the /Kids list. Splitting on "R" leaves
			// one "num gen" chunk per page.
			line = line.subSequence(line.indexOf("[") + "[".length(), 
					line.indexOf("]")).toString();
			String[] kids = line.split("R");

			if(kids.length < 1) {
				return 10;
			}

			String childRef;
			String[] childRefIden;

			// index of the page in the page tree
			int childIndex = -1;

			// get contents of /Kids

			long totalSize = 4096L;
			XrefEntry slice = new XrefEntry();

			for(String kid:kids) {
				childRefIden = kid.split(" ");

				if(childRefIden.length >= 2) {
					childRef = childRefIden[0];

					// object number: the first run of digits
					int i1 = 0;
					// The object number is the first run of digits in the first token.
					while(i1 < childRef.length() && !isDigit(childRef.charAt(i1))) {
						i1++;
					}	
					int i2 = i1 + 1;
					while(i2 < childRef.length() && isDigit(childRef.charAt(i2))) {
						i2++;
					}

					int childNumber = Integer.parseInt(childRef.substring(i1, i2));

					// find bytes using xref: 
					// the child's offset in file up to the offset of the next object
					r = objects.get(childNumber - 1);
					r1 = objects.get(childNumber);	        	
					bytes = readBytes(pdfRead, r.getOffset(), r1.getOffset());

					final PdfPage child = new PdfPage(childIndex, 
							r.getObjectNumber(), 
							r.getGeneration(), 
							r.getOffset());

					boolean parsed = PdfPage.parseRawPage(child, bytes, objects);

					if(!parsed) {
						return 10;
					}

					// seek the image bytes here.
					final long seekOffset = child.getImage().getOffset();

					final byte[] readAfter = new byte[bufferSize];							
					pdfRead.seek(seekOffset);

					int offset = 0;
					int maxLength = readAfter.length;
					int r2;

					// Fill up to bufferSize bytes at the image object, stopping early at end of
					// file, so that /Length can be found in its dictionary.
					do {
						r2 = pdfRead.read(readAfter, offset, maxLength);

						if(r2 < 0 ) {
							break;
						}

						maxLength -= r2;
						offset += r2;

					} while(maxLength > 0);

					final String fileStr = new String(readAfter);
					final long length = readLongAfter("/Length", fileStr);

					child.getImage().setLength(length);						

					pages.addChild(child, true);

					// start a new slice when this page would exceed maxSize
					if(totalSize + PAGE_SIZE_ESTIMATE + length > maxSize) {
						slice.setLength(totalSize);
						chunks.add(slice);
						slice = new XrefEntry();
						totalSize = 4096L;
					}

					// childIndex starts at -1, so the first page is index 0. The slice's number
					// holds its first page index and its generation its last.
					childIndex++;

					if(!slice.hasNumber()) {
						slice.setNumber(childIndex);
					}
					slice.setGeneration(childIndex);

					totalSize += length + PAGE_SIZE_ESTIMATE;
				}
			}
			// slice may remain to be added
			slice.setLength(totalSize);
			chunks.add(slice);			

			int position2 = 0;
			String slicePath;// path of slices
			String slicePath2; // path while writing
			for(XrefEntry section : chunks) {
				section.getStart();
				final int firstChild = section.getFirst();
				final int lastChild = section.getLast();
				final int numberOfPages = lastChild - firstChild + 1;

				int lastDot = filename.lastIndexOf(".");
				// Slices are named from the source name with a running index, e.g. scan.pdf gives
				// scan-1.pdf and scan-2.pdf.
				String name = String.format("%s-%d%s", 
						filename.substring(0, lastDot), 
						++position2, 
						filename.substring(lastDot));
				slicePath = String.format("%s%s", basename, name);
				slicePath2 = String.format("%s%s", outputPrefix, name);

				// The key is the final path beside the source, and the value is the path written
				// first under outputPrefix.
				section.setKey(slicePath);
				section.setValue(slicePath2);

				File newFile = new File(slicePath2);

				pdfWrite = null;
				try {
					pdfWrite = new FileOutputStream(newFile);

					Position newOffset = new Position(0);

					// newOffset counts the bytes written so far, so every copied object gets its
					// position in the new file for the xref table.
					int result = writeHeader(pdfWrite, newOffset);

					if(result != 0) {
						return result;
					}

					// copy infoObject
					PdfObject infoObject = objects.get(infoIndex);
					// set info's new location in file
					infoObject.setOffset(newOffset.offset);
					pdfRead.seek(infoObject.getOffset());
					// The object numbered like this one's number sits at the next list index, so
					// this one's bytes end where that one starts.
					PdfObject infoLast = objects.get(infoObject.getObjectNumber());
					bytes = readBytes(pdfRead, infoObject.getOffset(), infoLast.getOffset());
					pdfWrite.write(bytes, 0, bytes.length);
					newOffset.offset += (long) bytes.length;
					pdfWrite.flush();
					// Each copied block is flushed and synced before the next is written.
					pdfWrite.getFD().sync();

					// if there's stuff between the info and catalog write it into the file:
					if(catalogIndex > infoIndex + 1) {
						infoObject = objects.get(infoIndex + 1);
						infoObject.setOffset(newOffset.offset);
						// write it
						pdfRead.seek(infoObject.getOffset());
						infoLast = objects.get(catalogIndex);
						bytes = readBytes(pdfRead, infoObject.getOffset(), infoLast.getOffset());
						if(bytes.length > 0) {
							pdfWrite.write(bytes, 0, bytes.length);
							newOffset.offset += (long) bytes.length;
							pdfWrite.flush();
							pdfWrite.getFD().sync();
						}
					}

					// copy catalogObject
					infoObject = objects.get(catalogIndex);
					// set catalog's new location in file
					infoObject.setOffset(newOffset.offset);
					// write it once
					pdfRead.seek(infoObject.getOffset());
					infoLast = objects.get(infoObject.getObjectNumber());
					bytes = readBytes(pdfRead, infoObject.getOffset(), infoLast.getOffset());
					pdfWrite.write(bytes, 0, bytes.length);
					newOffset.offset += (long) bytes.length;
					pdfWrite.flush();
					pdfWrite.getFD().sync();

					// write loop
					PdfImage image;
					GPDFContents contents;
					ExtGState extend;					
					// The page tree follows the catalog, and only the slice's pages are written
					// into it.
					pages.setOffset(newOffset.offset);

					result = writePageTreeRange(pdfWrite, newOffset, pages, firstChild, numberOfPages);

					if(result != 0) {
						return result;
					}

					for(int i = firstChild; i <= lastChild; i++) {
						final PdfPage child = (PdfPage)pages.getChild(i);
						contents = child.getContents();
						extend = child.getGState();
						image = child.getImage();

						pdfRead.seek(child.getOffset());
						bytes = readBytes(pdfRead, child.getOffset(), contents.getOffset());
						// The new offset is set only after reading, because the read uses the old
						// offset. The same order holds for contents, gstate and image below.
						child.setOffset(newOffset.offset);
						pdfWrite.write(bytes, 0, bytes.length);
						newOffset.offset += (long) bytes.length;
						pdfWrite.flush();
						pdfWrite.getFD().sync();

						pdfRead.seek(contents.getOffset());
						bytes = readBytes(pdfRead, contents.getOffset(), extend.getOffset());
						contents.setOffset(newOffset.offset);
						pdfWrite.write(bytes, 0, bytes.length);
						newOffset.offset += (long) bytes.length;
						pdfWrite.flush();
						pdfWrite.getFD().sync();

						pdfRead.seek(extend.getOffset());
						bytes = readBytes(pdfRead, extend.getOffset(), image.getOffset());
						extend.setOffset(newOffset.offset);
						pdfWrite.write(bytes, 0, bytes.length);
						newOffset.offset += (long) bytes.length;
						pdfWrite.flush();
						pdfWrite.getFD().sync();

						// the image runs up to the next object or to the xref table
						pdfRead.seek(image.getOffset());
						// The last image has no following object, so it runs up to the start of
						// the xref table.
						if(image.getObjectNumber() >= objects.size()) {
							bytes = readBytes(pdfRead, image.getOffset(), endOfTable);
						} else {
							bytes = readBytes(pdfRead, image.getOffset(), objects.get(image.getObjectNumber()).getOffset());
						}
						image.setOffset(newOffset.offset);
						pdfWrite.write(bytes, 0, bytes.length);
						newOffset.offset += (long) bytes.length;
						pdfWrite.flush();
						pdfWrite.getFD().sync();
					}

					// The xref table is built from the offsets updated above.
					writeXrefTable(pdfWrite, newOffset, pages, firstChild, numberOfPages);		        	

				} catch(Exception x) {			
					AppUtils.log(String.format("parsedSplit. Ex:%s pdfPath:%s", 
							x.getMessage(), pdfPath), true);

					// Any failure while writing a slice returns 2, and finally closes the stream.
					return 2;
				} finally {
					if(pdfWrite != null) {
						try {
							pdfWrite.flush();
							pdfWrite.getFD().sync();
						} catch(IOException i) {
							i.printStackTrace();
						}
						try {
							pdfWrite.close();
						} catch(IOException i) {
							i.printStackTrace();
						}
					}
				}
			}
			// store in expected name
			for(XrefEntry section : chunks) {		
				slicePath = section.getKeyPath();
				slicePath2 = section.getValuePath();

				File newFile = new File(slicePath);
				// copy file and return	        	
				if(!newFile.exists()) {
					if(!newFile.createNewFile()) {
						return 7;	
					}	        			
				}

				File oldFile = new File(slicePath2);

				if(!AppUtils.copyFile(oldFile, newFile)) {
					return 7;
				}
				oldFile.delete();
			}
		} catch(FileNotFoundException f) {
			f.printStackTrace();
			return 11;
		} catch (Exception e) {
			return 9;
		} finally {
			if(pdfRead != null) {
				try {
					pdfRead.close();
				} catch(IOException i) {
					i.printStackTrace();
				}
			}
		}

		return 0;
	}	

	/**
	 * Returns to - from bytes. If end of file comes first, the rest stays zero, and any exception
	 * gives null.
	 */
	private static synchronized byte[] readBytes(RandomAccessFile pdfRead, long from, long to) {
		try {
			pdfRead.seek(from);
			int readCheck = (int) (to - from);
			byte[] bytesRead = new byte[readCheck];
			int offset = 0;
			int r2;

			do {
				r2 = pdfRead.read(bytesRead, offset, readCheck);

				if(r2 < 0) {
					// smaller read loaded
					break;
				}	

				readCheck -= r2;
				offset += r2;
			} while(readCheck > 0);

			return bytesRead;

		} catch(Exception x) {

		}

		return null;
	}
}
