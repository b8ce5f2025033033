package com.brivetia.skanappplus.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PdfPageProcessor {
    public static final int LINE_LEVEL = 2;
    public static final int WORD_LEVEL = 3;
    public static final int ERROR_WRITE = 5;
    public static final int ERROR_PAGE_TREE2 = 8;
    public static final int ERROR_FONT_DESCRIPTOR = 9;
    public static final int ERROR_FONT_FILE = 10;
    public static final int ERROR_FONT_MISSING = 11;
    public static final int ERROR_INFO = 12;
    public static final int DEFAULT_OFFSET = 0;
    public static final int ERROR_HEADER = 1;
    private ArrayList<PdfObject> objects;
    private int catalogIndex;
    private int infoIndex;
    private int cachedIndex4;
    private FontResources context;
    private String creator;
    private String basePath;

    /** Writes the embedded font objects and adds each of them to the given list. */
    private static int writeEmbeddedFont(FileOutputStream fos, FileOffset start, FontResources fr, ArrayList<PdfObject> objects, String outPath) {
        Type0Font type0Font = new Type0Font(fr, 0, start.offset);
        objects.add(type0Font);
        try {
            // US-ASCII encoding makes the byte count equal to the character count of these headers
            // and dictionaries, which the offset arithmetic relies on.
            byte[] bytes = (String.format("%s%s", type0Font.header(), '\n') + type0Font.getDictionary() + String.format("%s%s", PdfObject.endMarker(), '\n')).getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            // start.offset must grow by exactly the bytes written, because the next object's
            // offset is taken from it and ends up in the xref table.
            start.offset += bytes.length;
            fos.flush();
            // sync forces each object's bytes to the device before the next one is built. A
            // failure here reaches the outer catch and returns LINE_LEVEL.
            fos.getFD().sync();
            CIDFontType2 cidFontType2 = type0Font.getCidFont();
            // The offset is recorded before the object is written so its xref entry points at the
            // object header.
            cidFontType2.setOffset(start.offset);
            bytes = (String.format("%s%s", cidFontType2.header(), '\n') + cidFontType2.getDictionary() + String.format("%s%s", PdfObject.endMarker(), '\n')).getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();
            objects.add(cidFontType2);
            ToUnicodeCMap toUnicodeCMap = type0Font.getToUnicode();
            toUnicodeCMap.setOffset(start.offset);
            String s = String.format("%s%s",toUnicodeCMap.header(), '\n');
            String cmap = toUnicodeCMap.getCMapBody();
            // /Length is the character count of the CMap body, which equals its byte count only
            // while the body stays ASCII. Neither the CRLF after "stream" nor the CRLF before
            // "endstream" is part of the data.
            s += "<<" + String.format(" %s %d%s", "/Length", cmap.length(), '\n')
                + String.format("%s%s", ">>", '\n')
                + String.format("%s%s", "stream", "\r\n") + cmap
                + String.format("%s%s%s", "\r\n", "endstream", '\n')
                + String.format("%s%s", PdfObject.endMarker(), '\n');
            bytes = s.getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();
            objects.add(toUnicodeCMap);
            FlateStream flateStream = cidFontType2.getCidToGidMap();
            flateStream.setOffset(start.offset);
            StringBuilder sb = new StringBuilder();
            byte[] b = flateStream.getCompressedData();
            if (b == null)
                return 0;
            sb.append(String.format("%s%s", flateStream.header(), '\n'));
            sb.append("<<");
            sb.append(String.format("%s %s%s", "/Filter", flateStream.getFilterName(), '\n'));
            // /Length is the compressed size; the binary data is written unencoded after this
            // ASCII header.
            sb.append(String.format(" %s %d%s", "/Length", b.length, '\n'));
            sb.append(String.format("%s%s", ">>", '\n'));
            sb.append(String.format("%s%s", "stream", "\r\n"));
            bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += bytes.length;
            try {
                fos.write(b, 0, b.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += b.length;
            bytes = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n').getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return LINE_LEVEL;
            }
            // A failed flush or sync here is only logged; writing continues and the offset still
            // advances.
            try {
                fos.flush();
                fos.getFD().sync();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            start.offset += bytes.length;
            objects.add(flateStream);
            FontDescriptor fontDescriptor = cidFontType2.getFontDescriptor();
            fontDescriptor.setOffset(start.offset);
            bytes = (String.format("%s%s",fontDescriptor.header(), '\n') + fontDescriptor.getDictionary() + String.format("%s%s", PdfObject.endMarker(), '\n')).getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();
            objects.add(fontDescriptor);
            FontFile fontFile = fontDescriptor.getFontFile();
            fontFile.setOffset(start.offset);
            sb = new StringBuilder();
            StringBuilder remainder = new StringBuilder();
            // outPath is concatenated directly, so it must end with a file separator; for example,
            // "/data/app/" yields "/data/app/tessdata/pdf.ttf". A null result returns
            // ERROR_FONT_MISSING after the earlier font objects have already been written and
            // added to the list.
            b = readFileBytes(outPath + "tessdata" + File.separator + "pdf.ttf", remainder);
            if (b == null)
                return ERROR_FONT_MISSING;
            sb.append(String.format("%s%s",fontFile.header(), '\n'));
            sb.append(String.format("%s%s","<<", '\n'));
            sb.append(String.format("%s %d%s", "/Length", b.length, '\n'));
            // The font program is stored uncompressed, so /Length1 (its original length) equals
            // /Length.
            sb.append(String.format("%s %d%s", "/Length1", b.length, '\n'));
            sb.append(String.format("%s%s",">>", '\n'));
            sb.append(String.format("%s%s", "stream", "\r\n"));
            bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += bytes.length;
            try {
                fos.write(b, 0, b.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += b.length;
            fos.flush();
            fos.getFD().sync();
            bytes = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n').getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return LINE_LEVEL;
            }
            try {
                fos.flush();
                fos.getFD().sync();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            start.offset += bytes.length;
            objects.add(fontFile);
            return 0;
        } catch (IOException ex) {
            return LINE_LEVEL;
        }
    }

    /** Writes the embedded font objects; only the top font object is kept in the object list. */
    private int writeFontObjects(FileOutputStream fos, FileOffset start) {
        Type0Font type0Font = new Type0Font(context, 0, start.offset);
        objects.add(type0Font);
        // Only the Type0 font is kept in the list. Its descendants are reached through getChild
        // when the xref is written, so cachedIndex4 is the single handle to the whole font tree.
        cachedIndex4 = objects.size() - 1;
        try {
            byte[] bytes = (String.format("%s%s", type0Font.header(), '\n') + type0Font.getDictionary() + String.format("%s%s", PdfObject.endMarker(), '\n')).getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();
            CIDFontType2 cidFontType2 = type0Font.getCidFont();
            cidFontType2.setOffset(start.offset);
            bytes = (String.format("%s%s", cidFontType2.header(), '\n') + cidFontType2.getDictionary() + String.format("%s%s", PdfObject.endMarker(), '\n')).getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            fos.flush();
            fos.getFD().sync();
            ToUnicodeCMap toUnicodeCMap = type0Font.getToUnicode();
            toUnicodeCMap.setOffset(start.offset);
            String s = String.format("%s%s",toUnicodeCMap.header(), '\n');
            String cmap = toUnicodeCMap.getCMapBody();
            s += "<<" + String.format(" %s %d%s", "/Length", cmap.length(), '\n')
                    + String.format("%s%s", ">>", '\n')
                    + String.format("%s%s", "stream", "\r\n") + cmap
                    + String.format("%s%s%s", "\r\n", "endstream", '\n')
                    + String.format("%s%s", PdfObject.endMarker(), '\n');
            bytes = s.getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();
            FlateStream flateStream = cidFontType2.getCidToGidMap();
            flateStream.setOffset(start.offset);
            StringBuilder sb = new StringBuilder();
            byte[] b = flateStream.getCompressedData();
            if (b == null)
                return 0;
            sb.append(String.format("%s%s", flateStream.header(), '\n'));
            sb.append("<<");
            sb.append(String.format("%s %s%s", "/Filter", flateStream.getFilterName(), '\n'));
            sb.append(String.format(" %s %d%s", "/Length", b.length, '\n'));
            sb.append(String.format("%s%s", ">>", '\n'));
            sb.append(String.format("%s%s", "stream", "\r\n"));
            bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += bytes.length;
            try {
                fos.write(b, 0, b.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += b.length;
            bytes = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n').getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return LINE_LEVEL;
            }
            try {
                fos.flush();
                fos.getFD().sync();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            start.offset += bytes.length;

            FontDescriptor fontDescriptor = cidFontType2.getFontDescriptor();
            fontDescriptor.setOffset(start.offset);
            bytes = (String.format("%s%s",fontDescriptor.header(), '\n') + fontDescriptor.getDictionary() + String.format("%s%s", PdfObject.endMarker(), '\n')).getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();

            FontFile fontFile = fontDescriptor.getFontFile();
            fontFile.setOffset(start.offset);
            sb = new StringBuilder();
            StringBuilder remainder = new StringBuilder();
            // basePath is concatenated directly as well, so it must end with a file separator.
            b = readFileBytes(basePath + "tessdata" + File.separator + "pdf.ttf", remainder);
            if (b == null)
                return ERROR_FONT_MISSING;
            sb.append(String.format("%s%s",fontFile.header(), '\n'));
            sb.append(String.format("%s%s","<<", '\n'));
            sb.append(String.format("%s %d%s", "/Length", b.length, '\n'));
            sb.append(String.format("%s %d%s", "/Length1", b.length, '\n'));
            sb.append(String.format("%s%s",">>", '\n'));
            sb.append(String.format("%s%s", "stream", "\r\n"));
            bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += bytes.length;
            try {
                fos.write(b, 0, b.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return ERROR_WRITE;
            }
            start.offset += b.length;
            fos.flush();
            fos.getFD().sync();
            bytes = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n').getBytes(StandardCharsets.US_ASCII);
            try {
                fos.write(bytes, 0, bytes.length);
            } catch (IOException ex) {
                ex.printStackTrace();
                return LINE_LEVEL;
            }
            try {
                fos.flush();
                fos.getFD().sync();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            start.offset += bytes.length;
            return 0;
        } catch (IOException ex) {
            return LINE_LEVEL;
        }
    }

    private int writeInfo(FileOutputStream fos, FileOffset start) {
        PdfString string = new PdfString(context, 0, start.offset);
        // A null or empty creator leaves the string without text, so no /Keywords entry is written
        // below.
        if (creator != null && !creator.isEmpty())
            string.setText(creator);
        objects.add(string);
        infoIndex = objects.size() - 1;
        try {
            String s = "";
            s += String.format("%s%s%s", '\n', string.header(), '\n');
            s += "<<" + String.format(" %s (", "/Creator");
            byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            bytes = string.getProducerBytes();
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            s = "" + String.format(")%s", '\n');
            bytes = s.getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            s = String.format("%s %s%s", "/CreationDate", string.getDateString(), '\n')
                    + String.format(" %s (", "/Producer");
            bytes = s.getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            bytes = string.getProducerBytes();
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            s = "" + String.format(")%s", '\n');
            bytes = s.getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            StringBuilder sb = new StringBuilder();

            // The keywords go out as raw UTF-16 bytes inside a literal string, and their length
            // counts toward the offset like any other bytes.
            if (string.hasText()) {
                sb.append(String.format("%s (", "/Keywords"));
                s = sb.toString();
                bytes = s.getBytes(StandardCharsets.US_ASCII);
                fos.write(bytes, 0, bytes.length);
                start.offset += bytes.length;
                bytes = string.getUtf16Bytes();
                fos.write(bytes, 0, bytes.length);
                start.offset += bytes.length;
                s = "" + String.format(")%s", '\n');
                bytes = s.getBytes(StandardCharsets.US_ASCII);
                fos.write(bytes, 0, bytes.length);
                start.offset += bytes.length;
                sb = new StringBuilder();
            }

            sb.append(String.format("%s%s", ">>", '\n'));
            sb.append(String.format("%s%s", PdfObject.endMarker(), '\n'));
            bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            fos.flush();
            fos.getFD().sync();
            return 0;
        } catch (IOException ex) {
            return LINE_LEVEL;
        }
    }


    /**
     * Counts the objects of the given page tree: one per tree node plus a fixed number per page.
     * @see #countChildren(PdfObject)
     */
    private int countEntries(PageTree parent) {
        // type 3: page tree node
        if (parent.getType() != 3)
            return 0;
        int count = 1;
        int nchildren = parent.childCount();
        for (int idx = 0; idx < nchildren; idx++) {
            PdfObject child = parent.getChild(idx);
            // type 2: page
            if (child.getType() == 2) {
                // Each page counts as getChannelCount entries. writeLeafEntries writes four per
                // page (page, contents, graphics state and image), and the two must agree for the
                // xref count to hold.
                count += PdfPage.getChannelCount();
            } else if (child.getType() == 3) {
                count += countEntries((PageTree) child);
            }
        }
        return count;
    }

    /**
     * Counts an object and its entire subtree of children.
     * @see #countEntries(PageTree)
     */
    private int countChildren(PdfObject parent) {
        int count = 1;
        int nchildren = parent.childCount();
        for (int idx = 0; idx < nchildren; idx++) {
            PdfObject child = parent.getChild(idx);
            count += countChildren(child);
        }
        return count;
    }

    private static int writeObjectEntry(FileOutputStream fos, FileOffset start, PdfObject obj) {
        try {
            // Each cross-reference entry must be exactly 20 bytes: a ten-digit offset, a space, a
            // five-digit generation, a space, the type letter and CRLF. For example, offset 1234
            // with generation 0 gives "0000001234 00000 n\r\n". Every entry written here counts
            // toward the xref header count in writeXref.
            byte[] bytes = String.format("%010d %05d n%s", obj.getOffset(), obj.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            int nchildren = obj.childCount();
            for (int child = 0; child < nchildren; child++) {
                writeObjectEntry(fos, start, obj.getChild(child));
            }
            return 0;
        } catch (IOException ex) {
            return LINE_LEVEL;
        }
    }

    /**
     * Writes node entries depth-first and returns at the first child that is not a node, leaving
     * pages to writeLeafEntries.
     */
    private static int writeNodeEntries(FileOutputStream fos, FileOffset start, PageTree parent) {
        if (parent.getType() != 3)
            return 0;
        try {
            byte[] bytes = String.format("%010d %05d n%s", parent.getOffset(), parent.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            int nchildren = parent.childCount();
            for (int idx = 0; idx < nchildren; idx++) {
                PdfObject child = parent.getChild(idx);
                if (child.getType() != 3)
                    return 0;
                writeNodeEntries(fos, start, (PageTree) child);
            }
            return 0;
        } catch (IOException ex) {
            return LINE_LEVEL;
        }
    }

    /** Writes the xref entries of each page: the page, its contents, graphics state and image. */
    private static int writeLeafEntries(FileOutputStream fos, FileOffset start, PageTree parent, int from, int count) {
        for (int idx = from; idx < from + count; idx++) {
            try {
                PdfObject child = parent.getChild(idx);
                if (child.getType() == 2) {
                    PdfPage page = (PdfPage) child;
                    byte[] bytes = String.format("%010d %05d n%s", page.getOffset(), page.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset += bytes.length;
                    bytes = String.format("%010d %05d n%s", page.getContents().getOffset(), page.getContents().getGeneration(),
                            "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset +=bytes.length;
                    bytes = String.format("%010d %05d n%s", page.getGState().getOffset(), page.getGState().getGeneration(),
                            "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset += bytes.length;
                    bytes = String.format("%010d %05d n%s", page.getImage().getOffset(), page.getImage().getGeneration(),
                            "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset += bytes.length;
                } else if (child.getType() == 3) {
                    writeLeafEntries(fos, start, (PageTree) child, from, count);
                }
            } catch (IOException ex) {
                return LINE_LEVEL;
            }
        }
        return 0;
    }

    /** Writes the cross-reference table, the trailer and the end-of-file marker. */
    private int writeXref(FileOutputStream fos, FileOffset start, PageTree root) {
        Type0Font t0f = null;

        try {
            // startxref must give the offset of the "xref" keyword, so the offset is captured
            // before anything here is written.
            long startOffset = start.offset;
            // The table has one subsection starting at object 0, so this count and the trailer
            // /Size must equal the entries written below. The 3 covers the free entry, the info
            // entry and the catalog entry. The page tree entries and the font subtree make up the
            // rest.
            int count = countEntries(root) + 3;
            // cachedIndex4 is set only by writeFontObjects; while it is -1 the table carries no
            // font entries.
            if (cachedIndex4 != -1) {
                t0f = (Type0Font) objects.get(cachedIndex4);
                // countChildren walks the same tree as writeObjectEntry, one entry per object; if
                // either traversal changes, the count and the table disagree.
                count += countChildren(t0f);
            }
            byte bytes[];
            bytes = String.format("%s%s%d %d%s", "xref", '\n', 0, count, "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            // Object 0 heads the free list and carries generation 65535.
            bytes = String.format("%010d %05d f%s", 0, 65535, "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            // Entries are positional, so the nth entry describes object n. This order (info, font
            // objects, catalog, page tree nodes, pages) must match the order in which object
            // numbers were assigned.
            PdfObject obj = objects.get(infoIndex);
            bytes = String.format("%010d %05d n%s", obj.getOffset(), obj.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            if (t0f != null)
                writeObjectEntry(fos, start, t0f);

            obj = objects.get(catalogIndex);
            bytes = String.format("%010d %05d n%s", obj.getOffset(), obj.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            writeNodeEntries(fos, start, root);
            writeLeafEntries(fos, start, root, 0, root.childCount());
            // /Info and /Root refer to the same objects whose entries were written above from
            // infoIndex and catalogIndex.
            byte[] b = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n",
                    "<<", "/Size", count, '\n', "/Info", objects.get(infoIndex).reference(),
                    '\n', "/Root", objects.get(catalogIndex).reference(), '\n', ">>",
                    '\n').getBytes(StandardCharsets.US_ASCII);
            fos.write(b, 0, b.length);
            start.offset += b.length;
            // "%%EOF" is passed as an argument, not as part of the pattern, so it is written
            // literally with no line break after it.
            b = String.format("%s%s%d%s%s", "startxref", '\n', startOffset, '\n', "%%EOF").getBytes(StandardCharsets.US_ASCII);
            fos.write(b, 0, b.length);
            start.offset += b.length;
            fos.flush();
            fos.getFD().sync();
            return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
            return LINE_LEVEL;
        }
    }

}
