package com.brivetia.skanappplus.pdf;
import android.graphics.Bitmap;
import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.ColorModeType;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public class PdfPageProcessor {

    private static Object LOCK = new Object();
    public static final int TIMEOUT_MS = 18000;

    public static final int ERROR_HEADER = 1;
    public static final int LINE_LEVEL = 2;
    public static final int WORD_LEVEL = 3;
    public static final int ERROR_PAGE_TREE = 4;

    private String filePath;
    private ImageCounter context;

    private int cropX = 0;
    private int cropY = 0;
    private int pageWidth = 612;   //8.5" * 72
    private int pageHeight = 791;

    /**
     * Builds a page from a "key:value;key:value" record. Returns null when a required key is
     * missing or the record belongs to another page.
     */
    private synchronized PdfPage parsePage(int currentPageNum, String data) {
        int sourcePage = 0;
        ColorModeType colorMode = ColorModeType.Color;
        int quality = 100;
        float scale = 1f;
        String tempPath = "";
        String label = "";
        int textLeft = 0;
        int textTop = 0;
        int textWidth = 0;
        int textHeight = 792;
        int cropWidth = 0;
        int cropHeight = 0;
        // Each bit stands for a required key that has not been read yet
        int flags = 0x3FF;

        // Fewer than two ';'-separated entries cannot hold the required keys.
        String parts[] = data.split(";");
        if(parts.length < 2) {
            return (null);
        }
        for(String cmd: parts) {
            String keyValue[];

            try {
                // Only the text between the first and second colon is kept as the value, so a
                // value containing ':' is cut short. A repeated key overwrites the earlier value.
                keyValue = cmd.split(":");
                if (keyValue.length < 2) {
                    continue;
                }
                String key = keyValue[0];
                String value = keyValue[1];
                switch (key) {
                    case "m":
                        colorMode = ColorModeType.fromValue(Integer.parseInt(value));
                        flags &= ~1;
                        break;
                    case "pq":
                        quality = Integer.parseInt(value);
                        flags &= ~2;
                        break;
                    case "f":
                        tempPath = value;
                        // The third dot-separated part of the file name is the source page number
                        String sp[] = value.split("\\.");
                        // More than three parts are needed. For example "a.b.3.c" yields source
                        // page 3, while a name with fewer dots leaves bit 4 set.
                        if(sp != null && sp.length > 3) {
                            try {
                                sourcePage = Integer.parseInt(sp[2]);
                                flags &= ~4;
                            }
                            catch(Exception e) {
                                AppLog.appendLog(String.format ("parsePage. Ex:%s", e.getMessage()), true);
                            }
                        }
                        break;
                    case "prms":
                        label = value;
                        break;
                    case "pw":
                        textWidth = Integer.parseInt(value);
                        flags &= ~8;
                        break;
                    case "ph":
                        textHeight = Integer.parseInt(value);
                        flags &= ~0x10;
                        break;
                    case "pl":
                        textLeft = Integer.parseInt(value);
                        flags &= ~0x20;
                        break;
                    case "pt":
                        textTop = Integer.parseInt(value);
                        flags &= ~0x40;
                        break;
                    case "ps":
                        double dscale = Integer.parseInt(value);
                        // The scale arrives in thousandths, so "ps:1500" gives 1.5.
                        scale = (float)(dscale / 1000.0);
                        flags &= ~0x80;
                        break;
                    case "bw":
                        cropWidth = Integer.parseInt(value);
                        flags &= ~0x100;
                        break;
                    case "bh":
                        cropHeight = Integer.parseInt(value);
                        flags &= ~0x200;
                        break;
                }
            }
            catch(Exception e) {
                AppLog.appendLog(String.format ("parsePage. Ex:%s", e.getMessage()), true);
            }
        }
        // Any bit still set means a required key was missing or failed to parse, so the page is
        // rejected. "prms" has no bit and is optional.
        if(flags > 0) {
            return(null);
        }
        // currentPageNum is zero-based while the file name carries a one-based page, so page index
        // 2 needs source page 3.
        if(currentPageNum + 1 != sourcePage) {
            return(null);
        }
        PdfPage page = new PdfPage(currentPageNum, colorMode, quality, tempPath, context, 0, 0L);
        page.setTextLayout(textWidth, textHeight, textLeft, textTop, scale, cropWidth, cropHeight);
        page.setSize(cropWidth, cropHeight);
        if(!label.isEmpty()) {
            page.setLabel(label);
        }

        return(page);
    }


    /**
     * Reads the file at filePath. The first non-empty line is a header whose "pages" value gives
     * the count, and each later line may name a page. Returns the count only when every page from
     * 1 to that count appears; a missing page, a bad header or any exception gives 0. invalidPages
     * is used only in log text.
     */
    private int getPageCount(String invalidPages) {
        int pageCount = 0;

        // The lock is static, so reads are serialised across all instances.
        synchronized(LOCK) {
            FileReader fr = null;
            BufferedReader br = null;
            boolean started = false;
            int page = 0;

            HashSet<Integer> pageSet = new HashSet<Integer>();

            try {
                fr = new FileReader(filePath);
                br = new BufferedReader(fr);

                String line = null;
                while((line = br.readLine()) != null) {
                    if(!started) {
                        if (line == null || line.isEmpty()) {
                            continue;
                        }
                        if (!parseSettings(line)) {
                            AppLog.appendLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", line == null ? "null" : line, invalidPages), true);
                            return (0);
                        }
                        String val = findValue(line, "pages");
                        if(val.isEmpty()) {
                            AppLog.appendLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", line == null ? "null" : line, invalidPages), true);
                            return (0);
                        }
                        pageCount = Integer.parseInt(val);
                        if(pageCount < 1) {
                            AppLog.appendLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid header:%s in file:%s", line == null ? "null" : line, invalidPages), true);
                            return (0);
                        }
                        started = true;
                    }
                    else {
                        page = parseValidPageNumber(line);
                        // Lines that do not name a valid page are skipped rather than failing the
                        // whole file, and a repeated page is counted once.
                        if(page <= 0) {
                            continue;
                        }
                        if(!pageSet.contains(page)) {
                            pageSet.add(page);
                        }
                    }
               }
                // Page numbers above pageCount are accepted; only gaps in 1..pageCount fail. An
                // empty file never sets pageCount and so returns 0 here.
                for(int i = 1; i <= pageCount; i++) {
                    if(!pageSet.contains(i)) {
                        AppLog.appendLog(String.format("getPageCountValidateFormatFromTempPathData. Invalid file:%s, page:%d is missing pageCount:%d", invalidPages, i, pageCount), true);
                        return(0);
                    }
                }
                return(pageCount);
            }
            catch (Exception e) {
                return (0);
            }
            finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                }catch (IOException e) { e.printStackTrace();}
                try {
                    if (fr != null) {
                        fr.close();
                    }
                }catch (IOException e) { e.printStackTrace();}
            }
        }
    }

    /**
     * Writes this page tree node and then, depth first, its child page tree nodes. Returns 0 on
     * success, 3 if node is not a page tree node, 4 if writing or syncing fails.
     */
    private int writePageTree(FileOutputStream writer, Position pos, PageTree node) {
        // 3 is the type of a page tree node
        if(node.getType() != 3) {
            return(3);
        }
        // The offset is taken before any byte is written so it points at the object header.
        node.setOffset(pos.offset);

        StringBuilder text = new StringBuilder();
        byte[] buffer;

        //0 Write obj <<
        text.append(String.format("%s%s", node.header(), '\n'));

        //1 Write the getType
        text.append("<<");
        text.append(String.format(" %s %s%s", TYPE, PAGES, '\n'));

       //1.5 write the count
        int count = node.childCount();
        text.append(String.format("%s %s%s", COUNT, count, '\n'));
        text.append(String.format("%s %s%s", KIDS, "[", '\n'));
        //Write all the pages
        PdfObject child;
        for(int i = 0; i < count; i++) {
            child = node.getChild(i);
            text.append(String.format("%s%s", child.reference(), '\n'));
        }
        //write the final ]
        text.append(String.format("%s%s", "]", '\n'));

        //2 Write the parent
        if(node.hasParent()) {
            text.append(String.format("%s %s%s", PARENT, node.getParent().reference(), '\n'));
        }
        //4 Write >>
        text.append(String.format("%s%s", ">>", '\n'));

        //5 Write endobj
        text.append(String.format("%s%s", PdfObject.endMarker(), '\n'));
        // US-ASCII gives one byte per character, so buffer.length is the exact advance for
        // pos.offset.
        buffer = text.toString().getBytes(StandardCharsets.US_ASCII);

        try {
            writer.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
            return(4);
        }
        try {
            writer.flush();
            writer.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return(4);
        }
        // pos.offset only advances after both the write and the sync succeed.
        pos.offset += buffer.length;
        int result = 0;
        for(int i = 0; i < count; i++) {
            child = node.getChild(i);
            // Children after the first one that is not a page tree node are not visited, and the
            // walk ends with success.
            if(child.getType() != 3) {
                return (0);
            }
            result = writePageTree(writer, pos, (PageTree)child);

            if(result != 0) {
                break;
            }
        }

        return(result);
    }

    /**
     * Like writePageTree, but lists only children index..index+count-1 and writes count as /Count.
     * index+count must not exceed the node's child count. Deeper levels are written in full by
     * writePageTree.
     */
    private int writePageTreeRange(FileOutputStream writer, Position pos, PageTree node, int index, int count) {
        // 3 is the type of a page tree node
        if(node.getType() != 3) {
            return(3);
        }
        node.setOffset(pos.offset);

        StringBuilder text = new StringBuilder();
        byte[] buffer;

        //0 Write obj <<
        text.append(String.format("%s%s", node.header(), '\n'));

        //1 Write the getType
        text.append("<<");
        text.append(String.format(" %s %s%s", TYPE, PAGES, '\n'));

        //1.5 write the count
        text.append(String.format("%s %s%s", COUNT, count, '\n'));

        text.append(String.format("%s %s%s", KIDS, "[", '\n'));
        //Write all the pages
        PdfObject child;
        for(int j = index; j < index + count; j++) {
            child = node.getChild(j);
            text.append(String.format("%s%s", child.reference(), '\n'));
        }
        //write the final ]
        text.append(String.format("%s%s", "]", '\n'));

        //2 Write the parent
        if(node.hasParent()) {
            text.append(String.format("%s %s%s", PARENT, node.getParent().reference(), '\n'));
        }

        //4 Write >>
        text.append(String.format("%s%s", ">>", '\n'));

        //5 Write endobj
        text.append(String.format("%s%s", PdfObject.endMarker(), '\n'));
        buffer = text.toString().getBytes(StandardCharsets.US_ASCII);

        try {
            writer.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
            return(4);
        }
        try {
            writer.flush();
            writer.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            return(4);
        }
        pos.offset += buffer.length;
        int result = 0;
        for(int i = index; i < index + count; i++) {
            child = node.getChild(i);
            if(child.getType() != 3) {
                return (0);
            }
            result = writePageTree(writer, pos, (PageTree) child);

            if(result != 0) {
                break;
            }
        }

        return(result);
    }


    /**
     * Writes one image XObject: the dictionary, the encoded image bytes, then endstream and
     * endobj. Returns 5 if conversion or the header or data write fails, and 2 if the trailer
     * write fails. A failed flush or sync is only printed and still returns 0.
     */
    private static int writeImage(FileOutputStream writer, Position pos, PdfImage image, Bitmap bitmap, StringBuilder errMsg) {
        StringBuilder text = new StringBuilder();
        image.setOffset(pos.offset);
        byte[] buffer;
        byte[] imageBytes = bitmapToImageBytes(image, bitmap, errMsg);
        if(imageBytes == null) {
            return(5);
        }
        text.append(String.format("%s%s", image.header(), '\n'));

        //1 Write the dictionary
        text.append("<<");

        text.append(String.format(" %s %s%s", TYPE, XOBJECT, '\n'));
        text.append(String.format("%s %s%s", SUBTYPE, IMAGE, '\n'));
        text.append(String.format("%s %d%s", WIDTH, image.getWidth(), '\n')); //4 Write Width
        text.append(String.format("%s %d%s", HEIGHT, image.getHeight(), '\n'));    //4 Write Height
        text.append(String.format("%s %s%s", COLORSPACE, image.getColorSpace(), '\n'));
        text.append(String.format("%s %d%s", BITSPERCOMPONENT, image.getBitsPerComponent(), '\n'));
        text.append(String.format("%s %s%s", FILTER, image.getFilter(), '\n'));
        // /Length is the byte count of the encoded image data only; the CRLF before and after the
        // data is not counted.
        text.append(String.format("%s %d%s", LENGTH, imageBytes.length, '\n'));   //3 Length
        if(image.isDecodeParms()) {
            text.append(String.format("%s%s", "/DecodeParms", '\n'));
            text.append(String.format("%s%s", "<<", '\n'));
            // Predictor 14 is the PNG Paeth predictor. Colors, Columns and BitsPerComponent must
            // match the encoded rows for a reader to undo it.
            text.append(String.format("%s %d%s", PREDICTOR, 14, '\n'));
            text.append(String.format("%s %d%s", COLORS, image.getColors(), '\n'));
            text.append(String.format("%s %d%s", COLUMNS, image.getWidth(), '\n'));
            text.append(String.format("%s %d%s", BITSPERCOMPONENT, image.getBitsPerComponent(), '\n'));
            text.append(String.format("%s%s", ">>", '\n'));
        }

        text.append(String.format("%s%s", ">>", '\n'));    //4 Write >>

        // The stream keyword must be followed by an end-of-line before the data; CRLF is used
        // here.
        text.append(String.format(" %s%s", STREAM, "\r\n"));
        buffer = text.toString().getBytes(StandardCharsets.US_ASCII);

        try {
            writer.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
            return(5);
        }
        pos.offset += buffer.length;

        try {
            writer.write(imageBytes, 0, imageBytes.length);
        } catch (IOException e) {
            e.printStackTrace();
            return(5);
        }
        pos.offset += imageBytes.length;


        buffer = String.format("%s%s%s%s%s", "\r\n", ENDSTREAM, '\n', PdfObject.endMarker(), '\n').getBytes(StandardCharsets.US_ASCII);

        //2 Write endobj
        try {
            writer.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            e.printStackTrace();
            return(2);
        }

        try {
            writer.flush();
            writer.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pos.offset += buffer.length;

        return(0);
    }

    /**
     * With the default fields this gives "[\n0 0 612 791\n]\n".
     */
    private String getMediaBoxString() {
        String text = String.format("%s%s", "[", '\n');
        text += String.format("%d %d %d %d%s", cropX, cropY, pageWidth, pageHeight, '\n');
        text += String.format("%s%s", "]", '\n');
        return(text);
    }

    private String formatReference(GPDFContents gPart) {
        String text = "";

        text += String.format("%s%s", gPart.reference(), '\n');
        return(text);
    }

    private static final String ENDSTREAM = "endstream";
    private static final String STREAM = "stream";

    private static final String COLORSPACE = "/ColorSpace";
    private static final String FILTER = "/Filter";

    private static final String KIDS = "/Kids";
    private static final String COUNT = "/Count";
    private static final String PARENT = "/Parent";
    private static final String TYPE = "/Type";
    private static final String SUBTYPE = "/Subtype";
    private static final String XOBJECT = "/XObject";
    private static final String IMAGE = "/Image";
    private static final String WIDTH = "/Width";
    private static final String HEIGHT = "/Height";
    private static final String LENGTH = "/Length";
    private static final String BITSPERCOMPONENT = "/BitsPerComponent";
    private static final String COLORS = "/Colors";
    private static final String PREDICTOR = "/Predictor";
    private static final String COLUMNS = "/Columns";

    private static final String PAGES  = "/Pages";
}
