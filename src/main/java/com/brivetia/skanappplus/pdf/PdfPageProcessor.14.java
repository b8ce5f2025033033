package com.brivetia.skanappplus.pdf;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// Writes the cross-reference table and the trailer, deletes the temporary files,
// and holds a few small helper methods.
public class PdfPageProcessor {

    public static final int LINE_LEVEL = 2;

    public static final int MODE_FLAG_7 = 7;
    public static final int ERROR_HEADER = 1;
    public static final int MODE_5 = 5;


    private static Object LOCK = new Object();
    private static Object CACHE_LOCK = new Object();

    private ArrayList<XrefEntry> objects;
    private int catalogIndex;
    private int pagesIndex;
    private int infoIndex;
    private String cacheDir;
    private String displayName;
    private String tempPath;


    private int writeXrefTable(FileOutputStream stream, Position position, PageTree pageTree, int pageCount, int tempCount) {

        try {

            int lastObjectNumber = pageTree.getObjectNumber() + 1;
            // Same test as the one before the second subsection header: pages not numbered right
            // after the tree need two subsections.
            boolean isTree = pageTree.getObjectNumber() + 1 != pageTree.getChild(pageCount).getObjectNumber() ? true : false;
            // Captured before anything is written, so startxref points at the "xref" keyword
            // itself.
            long startXref = position.offset;
            int entryCount = pageTree.getObjectNumber() + 1 + PdfPage.getChannelCount() * tempCount;

            // With pageTree number 10 and first page 11 the header is "0 entryCount"; if the first
            // page is any other number, it is "0 11".
            byte[] buffer = String.format("%s%s%d %d%s", "xref", '\n', 0, isTree ? lastObjectNumber : entryCount, "\r\n").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;

            // Every entry is 10+1+5+1+1+2 = 20 bytes. Object 0 is the free head with generation
            // 65535.
            buffer = String.format("%010d %05d f%s", 0, 65535, "\r\n").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;

            XrefEntry entry;

            // Entries must follow object-number order: info, then everything up to catalog, then
            // catalog.
            if (infoIndex > -1) {
                entry = objects.get(infoIndex);
                buffer = String.format("%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;
            }

            for (int i = infoIndex > -1 ? infoIndex + 1 : 0; i < catalogIndex; i++) {
                entry = objects.get(i);
                buffer = String.format("%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;
            }

            entry = objects.get(catalogIndex);
            buffer = String.format("%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;

            // here we write entries for the pdf page tree

            writeNodeEntries(stream, position, pageTree);

            if (pageTree.getObjectNumber() + 1 != pageTree.getChild(pageCount).getObjectNumber()) {

                // Second subsection starts at the first page's number and holds the remaining
                // entryCount - lastObjectNumber entries.
                buffer = String.format("%d %d%s", pageTree.getChild(pageCount).getObjectNumber(), entryCount - lastObjectNumber, "\r\n").getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;
            }


            // here we write entries for pdf pages and images


            writeLeafEntries(stream, position, pageTree, pageCount, tempCount);


            // /Info appears only when an info object exists; /Size is the same count as the xref
            // header.
            if (infoIndex < 0) {

                buffer = String.format("%s%s%s %s %d%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", entryCount, '\n', "/Root", objects.get(catalogIndex).reference(), '\n', ">>", '\n').getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;

            } else {

                buffer = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", entryCount, '\n', "/Info", objects.get(infoIndex).reference(), '\n', "/Root", objects.get(catalogIndex).reference(), '\n', ">>", '\n').getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;

            }

            buffer = String.format("%s%s%d%s%s", "startxref", '\n', startXref, '\n', "%%EOF").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;


            // Synced before returning 0, so success means the bytes reached the device. An
            // IOException returns 2.
            stream.flush();
            stream.getFD().sync();

            return 0;

        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
    }


    private boolean deleteTempFiles() {

        int i;
        boolean result;

        // CACHE_LOCK is taken before LOCK; other code taking both must keep this order.
        synchronized (CACHE_LOCK) {

            result = true;

            try {

                PageTree pagestree = (PageTree) objects.get(pagesIndex);
                int count = pagestree.childCount();

                for (i = 0; i < count; i++) {

                    XrefEntry entry = pagestree.getChild(i);

                    // Only LINE_LEVEL children are cast to PdfPage; others are skipped.
                    if (entry.getType() == LINE_LEVEL) {

                        // cacheDir is joined without a separator, so it must end with one.
                        String ocrTxt = cacheDir + ((PdfPage) entry).getImageName();
                        String overlayTxt = ocrTxt + ".ocr";
                        File file = new File(ocrTxt);
                        if (file.exists()) {
                            file.delete();
                        }

                        file = new File(overlayTxt);
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                }

                synchronized (LOCK) {
                    File file = new File(tempPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }


            } catch (Exception e) {
                // One exception stops the remaining deletions and reports false; failed delete()
                // calls are ignored.
                result = false;
            }

        }

        return result;

    }


    public static long squaredDistance(int x1, int y1, int x2, int y2) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        return deltaX * deltaX + deltaY * deltaY;
    }

    public static boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    public static boolean isWhitespace(char c) {
        // Treats the six PDF whitespace characters as whitespace, including NUL.
        switch (c) {
            case ' ':
            case '\r':
            case '\f':
            case '\n':
            case '\0':
            case '\t':
                return true;
            default:
                return false;
        }
    }

}
