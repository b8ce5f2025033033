package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.MainActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Rewrites one page of a PDF with a classic xref table. It writes a new copy with that page's
 * content stream replaced and a font reference added if needed, rebuilds the xref and trailer,
 * then puts the copy in place of the original.
 */
public class PdfPageProcessor {

    /**
     * This is the size of the tail window searched for the trailer and of each copy chunk.
     * headerBuffer is reused as the copy buffer, so the two must stay equal.
     */
    private static int bufferSize = 2048;
    public final static int LINE_LEVEL = 2;
    public final static int WORD_LEVEL = 3;
    public static final int ERROR_PAGE_TREE = 4;
    public static final int MODE_LAST = 13;
    public static final int DEFAULT_OFFSET = 0;
    public static final int ERROR_HEADER = 1;
    private static Object LOCK_M = new Object();



   //copy file from source to destination
    public static boolean copyFile(File source, File destination) {

        // Returns false on any exception. The channels are closed in the catch and again in the
        // finally, and a second close of a channel has no effect.
        FileChannel src = null, dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            dst.transferFrom(src, 0, src.size());
        } catch ( Exception e) {
            if(src != null) {
                try {
                    src.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if(dst != null) {
                try {
                    dst.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }finally {
            if(src != null) {
                try {
                    src.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if(dst != null) {
                try {
                    dst.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns false and appends a localized message to errorMessage when reading or writing fails.
     * The original file is replaced only after the new file is complete.
     */
    public static boolean rewritePdfPage(final String filePath, final int pdfPageNumber, final StringBuilder updatedPdfContents, final GPDFContents pdfContent, final boolean pdfRaw, final StringBuilder errorMessage) {


        // Only one rewrite runs at a time across all threads, because the temporary name depends
        // only on the source file's name.
        synchronized( LOCK_M ) {


            FileOutputStream outputStream = null;
            RandomAccessFile fileInput = null;

            try {

                Position streamOffset = new Position(DEFAULT_OFFSET);

                File file = new File(filePath);

                File newpdfFile;

                if(file.exists()) {


                    String pdfFile_name = file.getName();

                    // For example, "scan.pdf" becomes "scan.pdf.x" in the Temp folder.
                    String saveLocPath = String.format("%s%s%s.x", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, pdfFile_name);
                    newpdfFile = new File(saveLocPath);
                    // Opening the stream creates or truncates the temporary file before any check
                    // runs.
                    outputStream = new FileOutputStream(newpdfFile);


                    // Only the last 2048 bytes are searched for the trailer; a 10000-byte file is
                    // read from 7952. Files shorter than bufferSize are refused outright.
                    if (file.length() >= bufferSize) {
                        streamOffset.offset = file.length() - bufferSize;
                    } else {
                        errorMessage.append(MainActivity.getLocalizedString("error_file_not_found"));
                        return false;
                    }

                    int offset = DEFAULT_OFFSET;

                    byte[] headerBuffer = null;

                    String headerContent = null;

                    long xrefOffset = DEFAULT_OFFSET;

                    ArrayList<PdfObject> pdfObjects = new ArrayList<>();

                    int fontObjectNumber = -1;

                    fileInput = new RandomAccessFile(file, "r");


                    fileInput.seek(streamOffset.offset);

                    headerBuffer = new byte[bufferSize];

                    int headerBytesRead = 0;

                    headerBytesRead = fileInput.read(headerBuffer, 0, headerBuffer.length);

                    // A partial read is accepted, and the unread tail of headerBuffer stays zero.
                    // A result of -1 goes to the else branch near the end.
                    if (headerBytesRead >= 0) {



                        headerContent = new String(headerBuffer);

                        if (!headerContent.contains("startxref") &&
                                !headerContent.contains("%%EOF")) {
                            errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                            try {
                                fileInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return false;
                        }

                        // The xref offset is the digits between "startxref" and "%%EOF". The
                        // forward scan skips the line break after the keyword, the backward scan
                        // stops on the last digit, and ++temp makes the end exclusive. For
                        // "startxref\n9184\n%%EOF" this parses 9184.
                        offset = headerContent.indexOf("startxref");

                        offset += "startxref"
                                .length();

                        while (!isDigit(headerContent.charAt(offset))) {
                            ++offset;
                        }

                        int temp = headerContent.indexOf("%%EOF");

                        while (!isDigit(headerContent.charAt(temp))) {
                            --temp;
                        }

                        ++temp;

                        streamOffset.offset = Long
                                .parseLong(headerContent.substring(offset, temp));

                        long fileLength = file.length();

                        if (streamOffset.offset < DEFAULT_OFFSET || streamOffset.offset >= fileLength) {
                            throw new IOException("Invalid xref offset");
                        }



                        xrefOffset = streamOffset.offset;

                        // Skips the four bytes of "xref". The rest of that line reads as empty, so
                        // the loop lands on the subsection header "start count".
                        fileInput.seek(streamOffset.offset + "xref".length());

                        do {
                            headerContent = fileInput.readLine();
                        } while (headerContent.isEmpty());

                        String tempString[] = headerContent.split(" ");

                        int startObjNum = Integer.parseInt(tempString[0]);
                        int endObjNum = Integer.parseInt(tempString[1]);

                        long offsetLong = DEFAULT_OFFSET;
                        int generation = DEFAULT_OFFSET;

                        // Each classic xref entry is exactly 20 bytes: a 10-digit offset, a space,
                        // a 5-digit generation, a space, n or f, and a two-byte end of line. For
                        // example "0000000017 00000 n\r\n" splits on spaces into three parts.
                        byte[] xrefBuffer = new byte[20];

                        if (startObjNum < DEFAULT_OFFSET || endObjNum < startObjNum
                                || (long) (endObjNum - startObjNum) * xrefBuffer.length > fileLength) {
                            throw new IOException("Invalid xref table size");
                        }

                        int objNum = startObjNum;

                        // Reads endObjNum - startObjNum entries, from the first subsection only.
                        // For the usual header "0 12" that is 12 entries, object 0 included.
                        while (objNum < endObjNum) {
                            fileInput.read(xrefBuffer, 0, xrefBuffer.length);

                            String[] array = new String(xrefBuffer).split(" ");

                            if (array.length == 3) {
                                offsetLong = Integer.parseInt(array[0]);
                                generation = Integer.parseInt(array[1]);
                                char inUse = array[2].charAt(0);

                                if (inUse == 'n' && (offsetLong < DEFAULT_OFFSET || offsetLong > fileLength)) {
                                    throw new IOException("Invalid object offset");
                                }

                                // Only in-use entries are kept, in xref order, and free object 0
                                // is left out. Later code finds object k at list index k - 1 and
                                // ends each object's bytes at the next list entry's offset. The
                                // file must therefore number its objects 1..N without gaps and in
                                // file order.
                                if (inUse == 'n') {
                                    pdfObjects.add(new PdfObject(1, objNum, generation, offsetLong));
                                }
                            }
                            ++objNum;
                        }

                        String line;

                        int infoIndex = -1;
                        int rootIndex = -1;
                        int fontIndex = -1;

                        while ((line = fileInput.readLine()) != null &&
                                !line.contains("startxref")) {

                            // A line holding /Size is skipped whole, so /Info and /Root are found
                            // only on lines without /Size. Each reference number minus one becomes
                            // a list index.
                            if (line.contains("/Size")) {
                                continue;
                            } else if (line.contains("/Info")) {
                                infoIndex = readRefNumber("/Info", line) - 1;
                                continue;
                            } else if (line.contains("/Root")) {
                                rootIndex = readRefNumber("/Root", line) - 1;
                                continue;
                            }
                            if (line.contains("/Font")) {
                                fontIndex = readRefNumber("/Font", line) - 1;
                            }
                        }

                        if (rootIndex < DEFAULT_OFFSET) {
                            errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                            try {
                                fileInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            return false;
                        }

                        // The trailer has no /Font, so look at the first 50 bytes of each object
                        // from list index 1 on and take the first one mentioning /Font.
                        if (fontIndex == -1) {
                            byte[] fontObjectNumberBytes = new byte[50];

                            int index = DEFAULT_OFFSET;

                            PdfObject pdfObject = null;

                            for (index = 1; index < pdfObjects.size(); ++index) {

                                pdfObject = pdfObjects.get(index);

                                fileInput.seek(pdfObject.getOffset());

                                fileInput.read(fontObjectNumberBytes, DEFAULT_OFFSET, fontObjectNumberBytes.length);

                                String streamText = new String(fontObjectNumberBytes);
                                if (streamText.contains("/Font")) {

                                    fontObjectNumber = pdfObject
                                            .getObjectNumber();

                                    fontIndex = index;

                                    break;
                                }
                            }

                            // no font object yet: one is appended after the existing objects
                            if (fontIndex == -1) {
                                // With objects 1..N listed, the new font gets number N + 1; 12
                                // objects give 13.
                                fontObjectNumber = pdfObjects.size() + 1;
                            }
                        }

                        //pdf object where root is stored
                        PdfObject fileRoot = pdfObjects.get(rootIndex);
                        // An object's bytes run from its offset to the next list entry's offset,
                        // so the root cannot be the last listed object.
                        PdfObject fileRootNext = pdfObjects.get(rootIndex + 1);


                        //then read root file bytes
                        byte[] fileRootContent = readBytes(fileInput, fileRoot.getOffset(),
                                fileRootNext.getOffset());

                        int treeRefNumber = readRefNumber("/Pages", new String(fileRootContent));

                        // This entry is injected into the page; with font object 13 it reads
                        // "\n/Font << /F0 13 0 R\n>>".
                        String fontRefData = String.format("%s%s %s /F0 %d 0 R%s%s", '\n', "/Font",
                                "<<", fontObjectNumber, '\n', ">>");

                        //pageIndex is the index of the page tree to be obtained from pdfObjects
                        int pageIndex = treeRefNumber - 1;

                        //page tree object and the object that follows it
                        PdfObject pdfPages = pdfObjects.get(pageIndex);
                        PdfObject pageTree = pdfObjects.get(pageIndex + 1);

                        //pdf pages content stored here
                        byte[] pdfPagesBytes = readBytes(fileInput, pdfPages.getOffset(),
                                pageTree.getOffset());

                        PageTree pdfMainPage = new PageTree(0, pdfPages.getObjectNumber(),
                                pdfPages.getGeneration(), pdfPages.getOffset());


                        //load lists of pdf pages from pdf pages tree
                        String data = new String(pdfPagesBytes);

                        // Only the first [...] of the page tree object is taken as the page list,
                        // so the tree must list its pages directly as kids.
                        data = (String) data.subSequence(data.indexOf("[") + "[".length(), data.indexOf("]"));

                        //HOLD ALL PDF PAGES OBJECTS IN A LIST
                        String[] pdfPageList = data.split("R");

                        if (pdfPageList.length < 1) {
                            errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                            try {
                                fileInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        int currentPageNumber = DEFAULT_OFFSET;
                        int pdfList_index = DEFAULT_OFFSET;

                        // true when the requested page has no /Font entry yet
                        boolean pageNeedsFontRef = false;
                        int pdfPageIndex = -1;

                        byte[] pageContents;
                        String pageData = "";

                        for (String pdfPageString : pdfPageList) {

                            String[] pageRefParts = pdfPageString.split(" ");
                            if (pageRefParts.length >= 2) {
                                String stringData = pageRefParts[0];
                                int digitStart = DEFAULT_OFFSET;
                                // Skips leading non-digits, such as a newline left in front of the
                                // number.
                                while (digitStart < stringData.length() && !isDigit(stringData.charAt(digitStart))) {
                                    ++digitStart;
                                }

                                int digitEnd = digitStart + 1;
                                while (digitEnd < stringData.length() && isDigit(stringData.charAt(digitEnd))) {
                                    ++digitEnd;
                                }

                                int pageObjectNumber = Integer.parseInt(stringData.substring(digitStart, digitEnd));

                                pdfList_index = pageObjectNumber - 1;

                                PdfObject pdfPageContent = pdfObjects.get(pdfList_index);
                                PdfObject pagecontObjectNext = pdfObjects.get(pageObjectNumber);
                                // Pages are counted from 1 in kids order, so pdfPageNumber 1 is
                                // the first kid. A number of 0, or one past the last kid, leaves
                                // pdfPageIndex at -1 and no page object is replaced.
                                ++currentPageNumber;

                                if (currentPageNumber == pdfPageNumber) {

                                    //read the bytes of the requested page object
                                    pageContents = readBytes(fileInput, pdfPageContent.getOffset(),
                                            pagecontObjectNext.getOffset());
                                    pageData = new String(pageContents);

                                    // Taken before injectFontRef changes pageData. The flag picks
                                    // the copy path below.
                                    pageNeedsFontRef = !pageData.contains("/Font");
                                    pdfPageIndex = pdfList_index;

                                    pageData = PdfPage.injectFontRef(pageData, fontRefData);

                                    // An empty result from injectFontRef is treated as failure.
                                    if (!pageData.isEmpty()) {
                                        break;
                                    }
                                    errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                                    try {
                                        fileInput.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }

                                    try {
                                        outputStream.flush();
                                        outputStream.close();
                                    } catch (IOException e2) {
                                        e2.printStackTrace();
                                    }
                                    return false;
                                }
                            }
                        }


                        boolean rewriteOldObjects = false;

                        int pageContObjectNumber = pdfContent.getContentObjectNumber();
                        long oldLength = pdfContent.getContentOffset();

                        byte[] fileContent;

                        // Verbatim path: the font object exists and the page already had /Font.
                        // The first oldLength bytes are copied unchanged and no earlier offset
                        // moves.
                        if (fontIndex != -1 && !pageNeedsFontRef) {
                            //copy everything before the page content object unchanged
                            streamOffset.offset = DEFAULT_OFFSET;
                            fileInput.seek(DEFAULT_OFFSET);

                            long remaining = oldLength;
                            int bytesToRead;
                            int segment_len;
                            int numRead;
                            int readOffset;

                            while (remaining > DEFAULT_OFFSET) {

                                bytesToRead = (int) Math.min(bufferSize, remaining);

                                segment_len = bytesToRead;

                                readOffset = DEFAULT_OFFSET;

                                // read may return fewer bytes than asked, so keep reading until
                                // the chunk is full or read returns -1.
                                while (bytesToRead > DEFAULT_OFFSET) {
                                    numRead = fileInput
                                            .read(headerBuffer, readOffset, bytesToRead);
                                    if (numRead < DEFAULT_OFFSET) {
                                        break;
                                    }
                                    bytesToRead -= numRead;
                                    readOffset += numRead;
                                }


                                // The file ended before oldLength bytes were copied.
                                if (bytesToRead > DEFAULT_OFFSET) {
                                    errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                                    try {
                                        fileInput.close();
                                    } catch (IOException e3) {
                                        e3.printStackTrace();
                                    }

                                    try {
                                        outputStream.flush();
                                        outputStream.close();
                                    } catch (IOException e3) {
                                        e3.printStackTrace();
                                    }

                                    return false;
                                }

                                outputStream.write(headerBuffer, 0, segment_len);

                                remaining -= segment_len;
                                // streamOffset counts the bytes written to the new file, and every
                                // new object offset is taken from it.
                                streamOffset.offset += segment_len;
                            }
                        } else {
                            objNum = DEFAULT_OFFSET;
                            streamOffset.offset = DEFAULT_OFFSET;
                            fileInput.seek(DEFAULT_OFFSET);
                            // Rebuild path: objects are written in list order, each at its new
                            // offset, until the page content object is reached. That object and
                            // the rest are written below.
                            while (objNum < pdfObjects.size()) {
                                PdfObject pdfObject = pdfObjects
                                        .get(objNum);

                                if (pdfObject
                                        .getObjectNumber() == pageContObjectNumber) {
                                    rewriteOldObjects = true;
                                    break;
                                }

                                long startOffset = pdfObject
                                        .getOffset();

                                // Keep the old offset, because setOffset overwrites it below.
                                long segmentSTart = startOffset;

                                // Before the first object, copy the file header from byte 0 up to
                                // that object's offset.
                                if (objNum == 0) {
                                    long remaining = startOffset;

                                    while (remaining > DEFAULT_OFFSET) {

                                        int bytesToRead = (int) Math.min(bufferSize, remaining);

                                        int i = bytesToRead;

                                        int j = DEFAULT_OFFSET;
                                        while (i > DEFAULT_OFFSET) {
                                            int numRead = fileInput
                                                    .read(headerBuffer, j, i);
                                            if (numRead < DEFAULT_OFFSET) {
                                                break;
                                            }
                                            i -= numRead;
                                            j += numRead;
                                        }

                                        if (i > DEFAULT_OFFSET) {
                                            errorMessage.append(String
                                                    .format(
                                                            "%s %s%s %d",
                                                            MainActivity.getLocalizedString("error_file_save"),
                                                            System.getProperty("line.separator"),
                                                            MainActivity.getLocalizedString("error_number"),
                                                            10));

                                            try {
                                                fileInput.close();
                                            } catch (IOException e3) {
                                                e3.printStackTrace();
                                            }

                                            try {
                                                outputStream.flush();
                                                outputStream.close();
                                            } catch (IOException e3) {
                                                e3.printStackTrace();
                                            }

                                            return false;
                                        }

                                        outputStream.write(headerBuffer, 0, bytesToRead);

                                        remaining -= bytesToRead;
                                        streamOffset.offset += bytesToRead;
                                    }
                                }

                                pdfObject.setOffset(streamOffset.offset);

                                // The next entry's offset is still the old one here, because it is
                                // reset only on its own turn. The last object runs up to the old
                                // xref.
                                long segmentEnd = objNum < pdfObjects.size() - 1 ?
                                        pdfObjects
                                                .get(objNum + 1).getOffset() :
                                        xrefOffset;

                                if (objNum == pdfPageIndex) {
                                    // The page object is replaced by its text with the font
                                    // reference injected.
                                    fileContent = pageData.getBytes(StandardCharsets.US_ASCII);
                                } else {
                                    fileContent = readBytes(fileInput, segmentSTart,
                                            segmentEnd);
                                }

                                outputStream.write(fileContent, 0, fileContent.length);

                                streamOffset.offset += fileContent.length;
                                ++objNum;
                            }
                        }

                        // Read the old content object before its offset changes; both offsets used
                        // here are still the old ones.
                        PdfObject pageObjectOld = pdfObjects.get(pageContObjectNumber - 1);
                        PdfObject pageObjectOldNext = pdfObjects.get(pageContObjectNumber);

                        byte[] oldPageBytes = readBytes(fileInput, pageObjectOld.getOffset(), pageObjectOldNext.getOffset());

                        if (rewriteOldObjects) {
                            // In the verbatim path this offset stays as it is. oldLength must then
                            // equal the old offset of this object for the xref to point at the new
                            // stream.
                            pageObjectOld.setOffset(streamOffset.offset);
                        }
                        String oldPageBytesString = new String(oldPageBytes);

                        long pageLength = readLongAfter(
                                "/Length", oldPageBytesString);
                        String filterType = readTokenAfter(
                                "/Filter", oldPageBytesString);
                        String pageStreamContent = decodeStreamContent(oldPageBytes, indexAfterMarker("stream", oldPageBytesString), pageLength, filterType);
                        StringBuilder pdfPageStream = new StringBuilder();

                        //splice the new text runs into the old page content stream
                        if (!pdfRaw) {
                            int streamIndex = DEFAULT_OFFSET;
                            // Each run keeps the old stream up to and including getRowIndex(),
                            // inserts its hex glyphs, and resumes at getColumnIndex(), so runs
                            // must be in ascending order. For example, row 10 and column 25 keep
                            // chars 0 to 10, drop 11 to 24 and go on from 25. If the brackets
                            // don't match, the old stream is copied unchanged.
                            if (pdfContent.matchSegmentBrackets(pageStreamContent)) {
                                for (TextRun run : pdfContent.getSegments()) {
                                    pdfPageStream.append(pageStreamContent
                                            .substring(streamIndex, run.getRowIndex() + 1));
                                    pdfPageStream.append(run.toHexGlyphs());
                                    streamIndex = run.getColumnIndex();
                                }

                            }

                            if (streamIndex < pageStreamContent.length()) {
                                pdfPageStream.append(pageStreamContent.substring(streamIndex));
                            }
                        }

                        //deflate stream using flatedecode
                        byte[] compressedPageContent = null;
                        // Raw mode builds the whole stream from pdfContent.buildStream() and
                        // ignores the old content.
                        if(pdfRaw) {
                            compressedPageContent = deflate(pdfContent.buildStream());
                        }
                        else{
                            compressedPageContent = deflate(pdfPageStream.toString().getBytes(StandardCharsets.US_ASCII));
                        }
                        String pageDataWrap = String.format("%s%s", pdfContent.getObjectHeader(), '\n');

                        // The new dictionary holds only /Length and /Filter. /Length is the
                        // compressed byte count, so 812 deflated bytes give "/Length 812". The
                        // CRLF after "stream" is not counted.
                        String modifiedPageHeader = pageDataWrap
                                + "<<"
                                + String.format("%s %d%s", "/Length", compressedPageContent.length, '\n')
                                + String.format("%s %s%s", "/Filter", "/FlateDecode", '\n')
                                + String.format("%s%s", ">>", '\n')
                                + String.format(" %s%s", "stream", '\r' + "\n");

                        byte[] modifiedPageHeaderBytes = modifiedPageHeader
                                .getBytes(StandardCharsets.US_ASCII);

                        try {
                            outputStream.write(modifiedPageHeaderBytes, 0, modifiedPageHeaderBytes.length);
                        } catch (IOException e_2) {
                            e_2.printStackTrace();
                            errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                            try {
                                fileInput.close();
                            } catch (IOException e_3) {
                                e_3.printStackTrace();
                            }

                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e_3) {
                                e_3.printStackTrace();
                            }

                            return false;
                        }
                        streamOffset.offset += modifiedPageHeaderBytes.length;

                        try {
                            outputStream.write(compressedPageContent, 0, compressedPageContent.length);
                        } catch (IOException e_2) {
                            e_2.printStackTrace();
                            errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                            try {
                                fileInput.close();
                            } catch (IOException e_3) {
                                e_3.printStackTrace();
                            }

                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e_3) {
                                e_3.printStackTrace();
                            }

                            return false;
                        }

                        streamOffset.offset += compressedPageContent.length;

                        // The CRLF before "endstream" is likewise outside /Length.
                        String ascendingObjTrailer = ""
                                + String.format("%s%s%s%s%s", '\r' + "\n", "endstream", '\n',
                                PdfObject.endMarker(), '\n');

                        byte[] footerOther = ascendingObjTrailer
                                .getBytes(StandardCharsets.US_ASCII);

                        try {
                            outputStream.write(footerOther, 0, footerOther.length);
                        } catch (IOException e_2) {
                            e_2.printStackTrace();
                            errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                            try {
                                fileInput.close();
                            } catch (IOException e_3) {
                                e_3.printStackTrace();
                            }

                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e_3) {
                                e_3.printStackTrace();
                            }

                            return false;
                        }

                        streamOffset.offset += footerOther.length;

                        //write out the objects that follow the page content object, in file order

                        if (pageContObjectNumber - 1 < pdfObjects.size()) {

                            // The objects after the content object are copied in old file order,
                            // hence the sort by old offset. Each span runs to the next one's old
                            // offset, and the last one to the old xref.
                            ArrayList<PdfObject> sorted = new ArrayList<>();

                            int i_obj = pageContObjectNumber;

                            while (i_obj < pdfObjects.size()) {
                                sorted.add(pdfObjects.get(i_obj));
                                ++i_obj;
                            }

                            Collections.sort(sorted, new Comparator<PdfObject>() {
                                @Override
                                public int compare(PdfObject a, PdfObject b) {
                                    if (a.getOffset() < b.getOffset()) {
                                        return -1;
                                    } else if (a.getOffset() > b.getOffset()) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            });

                            for (objNum = 0; objNum < sorted.size(); ++objNum) {
                                PdfObject pdfObject = sorted.get(objNum);
                                // Capture the old offset before setOffset. The next object's
                                // offset is still old when segmentEnd reads it.
                                long oldObjectOffset = pdfObject.getOffset();
                                pdfObject.setOffset(streamOffset.offset);

                                long segmentEnd = objNum < sorted.size() - 1 ?
                                        sorted
                                                .get(objNum + 1).getOffset() :
                                        xrefOffset;

                                fileContent = readBytes(fileInput, oldObjectOffset,
                                        segmentEnd);

                                outputStream.write(fileContent, 0, fileContent.length);

                                streamOffset.offset += fileContent.length;
                            }
                        }

                        if (fontIndex == -1) {
                            writeEmbeddedFont(outputStream, streamOffset,
                                    new ImageCounter(pdfObjects.size()), pdfObjects,

                                    MainActivity.getFolderPath("SkanAppPlus/Config") + File.separator);
                        }

                        // /Size and the subsection count are one more than the listed objects, to
                        // include free object 0; 13 objects give "0 14".
                        objNum = pdfObjects.size() + 1;

                        // startxref must point here, at the first byte of the new xref.
                        long newXrefOffset = streamOffset.offset;

                        footerOther = String.format("%s%s%d %d%s", "xref", '\n',
                                0, objNum, "\r" + "\n")
                                .getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        // Object 0 heads the free list with generation 65535. Its entry is 20
                        // bytes like the others.
                        footerOther = String.format("%010d %05d f%s", 0, 65535,
                                "\r" + "\n").getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        // Xref entries are positional, so entry k is object k and they are written
                        // in object-number order. The list position must also equal number - 1.
                        Collections.sort(pdfObjects, new Comparator<PdfObject>() {
                            @Override
                            public int compare(PdfObject a, PdfObject b) {
                                if (a.getObjectNumber() < b.getObjectNumber()) {
                                    return -1;
                                } else if (a.getObjectNumber() > b.getObjectNumber()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        });

                        int pdf_index = 0;

                        while (pdf_index < pdfObjects.size()) {
                            PdfObject pdfObject = pdfObjects.get(pdf_index);
                            // Offset 1234 with generation 0 gives "0000001234 00000 n\r\n".
                            String entry = String.format("%010d %05d n%s", pdfObject.getOffset(),
                                    pdfObject.getGeneration(), "\r" + "\n");
                            byte[] entryBytes = entry.getBytes(StandardCharsets.US_ASCII);
                            outputStream.write(entryBytes, 0, entryBytes.length);

                            streamOffset.offset += entryBytes.length;

                            ++pdf_index;
                        }

                        // infoIndex and rootIndex were taken before the sort and still hold only
                        // while position equals number - 1. If the old trailer had no /Info,
                        // infoIndex is -1, get throws, and the outer catch reports it.
                        footerOther = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s",

                                "trailer", "\r" + "\n",
                                "<<", "/Size",
                                objNum, '\n', "/Info", pdfObjects.get(infoIndex).reference(), '\n', "/Root",
                                pdfObjects.get(rootIndex).reference(), '\n', ">>", '\n')
                                .getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        footerOther = String.format("%s%s%d%s%s", "startxref",
                                '\n', newXrefOffset, '\n', "%%EOF")
                                .getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        outputStream.flush();
                        // Push the new file to storage before it is copied over the original.
                        outputStream.getFD().sync();
                    } else {
                        errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));

                        try {
                            fileInput.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        return false;
                    }
                }else{
                    errorMessage.append(MainActivity.getLocalizedString("error_file_not_found"));
                    return false;
                }

                // The output must be closed before it is copied. The finally below closes both
                // again, which has no effect.
                try {
                    fileInput.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // The new file is copied next to the original as "<filePath>.temp" and then
                // renamed over it. If the copy fails, the original and the .x file are left as
                // they are.
                String pdfPageModProcessPath = String.format("%s%s", filePath, ".temp");

                File updatedPdfPath = new File(pdfPageModProcessPath);

                    boolean copy_pdf = copyFile(newpdfFile,updatedPdfPath);

                    if (copy_pdf){

                        //replace the original file with the copy and drop the temporary file
                        updatedPdfPath.renameTo(file);
                        newpdfFile.delete();
                    }

            } catch (Exception e) {
                try {
                    errorMessage.append(String.format("%s %s%s", MainActivity.getLocalizedString("error_file_save"),
                            System.getProperty("line.separator"), e.getMessage()));
                } finally {


                    if (fileInput != null) {
                        try {
                            fileInput.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    }
                }
                return false;
            } finally {
                if (fileInput != null) {
                    try {
                        fileInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }
    }
}
