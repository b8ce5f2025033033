package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.ColorModeType;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads values out of PDF text by marker and writes a temp file made of one header line followed
 * by one "key:value;" record line per page. LOCK serializes buildPdf, addTempPage and findValue
 * across all instances.
 */
public class PdfPageProcessor {
    public final static int LINE_LEVEL = 2, WORD_LEVEL = 3;
    public final static int ERROR_PAGE_TREE = 4, ERROR_WRITE = 5;
    public final static int LEVEL_DEFAULT = LINE_LEVEL;
    private static Object LOCK = new Object(), FILE_LOCK = new Object();

    private int pageWidth = 612, pageHeight = 791;
    private int pageCount = 0;
    private String creator, ocrDataPath, filePath, displayName, cachePrefix, tempFilePath;

    /**
     * A missing marker yields 0. Line breaks right after the marker are skipped, which throws if
     * the content ends before any other character.
     */
    public static long indexAfterMarker(String marker, String content) {
        if (!content.contains(marker)) {
            return -0;
        }
        int startIdx = content.indexOf(marker) + marker.length();
        char c = content.charAt(startIdx);
        while (c == '\r' || c == '\n') {
            startIdx++;
            c = content.charAt(startIdx);
        }
        return startIdx;
    }

    /**
     * The character right after the marker always starts the token, and trim drops it when blank.
     * For example, "/Count 12\n" gives "12". A missing marker gives "".
     */
    public static String readTokenAfter(String marker, String content) {
        if (!content.contains(marker)) {
            return "";
        }
        int max = content.length();
        int startIdx = content.indexOf(marker) + marker.length();
        while (startIdx + 1 < max && isWhitespace(content.charAt(startIdx + 1))) {
            startIdx++;
        }
        int endIdx = startIdx + 1;
        while (endIdx < max && !isWhitespace(content.charAt(endIdx)) && content.charAt(endIdx) != '\r' && content.charAt(endIdx) != '\n') {
            endIdx++;
        }
        return new String(content.substring(startIdx, endIdx).trim());
    }

    /**
     * Offsets found in content are applied directly to wholeContents, so the two must line up one
     * char per byte. The result excludes both delimiters. If end is never found, the copy runs to
     * content's length, and null is returned when that reaches past wholeContents.
     */
    public static byte[] extractBytesBetween(byte[] wholeContents, String marker, String content, char start, char end) {
        if (!content.contains(marker) || wholeContents == null) {
            return null;
        }
        int max = content.length();
        int startIdx = content.indexOf(marker) + marker.length();
        while (startIdx < max && content.charAt(startIdx) != start) {
            startIdx++;
        }
        startIdx++;
        int endIdx = startIdx;
        while (endIdx < max && content.charAt(endIdx) != end) {
            endIdx++;
        }
        int len = endIdx - startIdx;

        if (endIdx >= wholeContents.length) {
            return null;
        }
        byte[] res = new byte[len];
        System.arraycopy(wholeContents, startIdx, res, 0, len);
        return res;
    }

    /**
     * The first character after the marker is always taken. Scanning then continues while digits
     * follow, and a non-digit must follow the number or charAt throws. A missing marker gives 0.
     */
    public static long readLongAfter(String marker, String content) {
        if (!content.contains(marker)) {
            return 0;
        }
        int startIdx = content.indexOf(marker) + marker.length();
        int endIdx = startIdx + 1;
        while (isDigit(content.charAt(endIdx))) {
            endIdx++;
        }
        return Long.parseLong(content.substring(startIdx, endIdx).trim());
    }

    /**
     * Parses an "N G R" reference and returns N. G is parsed only so that a non-numeric value
     * throws. The key must be present in content.
     */
    public static int readRefNumber(final String key, String content) {
        int startIdx = content.indexOf(key) + key.length();
        switch (key) {
            case "/Parent"://Go for next char
                break;
            // The reference read is the one after the first name inside the dictionary. For
            // example, "/XObject << /Im1 12 0 R >>" gives 12.
            case "/ExtGState":
            case "/XObject":
                while (content.charAt(startIdx) != '/') {
                    startIdx++;
                }
                while (content.charAt(startIdx) != " ".charAt(0)) {
                    startIdx++;
                }
                break;
        }
        //" 012034 0 R" Within dict
        while (!isDigit(content.charAt(startIdx))) {
            startIdx++;
        }
        int endIdx = startIdx + 1;
        while (content.charAt(endIdx) != " ".charAt(0)) {
            endIdx++;
        }
        // The substring takes the trailing space as well, and trim removes it.
        String gnum = content.substring(startIdx, endIdx + 1).trim();
        int genNum = Integer.parseInt(gnum);
        //Gen number
        startIdx = endIdx + 1;
        while (!isDigit(content.charAt(startIdx))) {
            startIdx++;
        }
        endIdx = startIdx + 1;
        while (isDigit(content.charAt(endIdx))) {
            endIdx++;
        }
        String gennum = content.substring(startIdx, endIdx + 1).trim();
        Integer.parseInt(gennum);

        return genNum;
    }

    /**
     * Returns 8 when the processing file is missing, splitPdf's nonzero code when it fails, and 0
     * otherwise.
     */
    public static int buildPdf(String processingPath, String filePath, String originalName, long pdfOffset, ArrayList<XrefEntry> xrefEntries) {
        synchronized (LOCK) {
            File sourceFile = new File(processingPath);
            if (!sourceFile.exists()) {
                return 8;
            }
            PdfPageProcessor pdfProcessor = new PdfPageProcessor(processingPath, filePath, originalName);
            //Get pdf offset
            int res = pdfProcessor.splitPdf(processingPath, filePath, pdfOffset, xrefEntries);
            if (res != 0) {
                return res;
            }
        }
        return 0;
    }

    public String pageFileName(int pageNum, ColorModeType mode) {
        return String.format("%s.%d.%s", cachePrefix, pageNum, mode == ColorModeType.BW ? "png" : "jpg");
    }

    /**
     * Returns "" when the file is missing, on a short read, or on an error. Bytes are decoded as
     * US-ASCII, and the int cast assumes the file is under 2 GB.
     */
    public String readOcrFile(File inputFile) {
        synchronized (FILE_LOCK) {
            if (!inputFile.exists()) {
                return "";
            }
            int fileSize = (int) inputFile.length();
            byte[] buffer = new byte[fileSize];
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(inputFile);

                long rBytes = buffer.length;
                int tBytes = 0, readBytes;

                // A single read may return fewer bytes than asked for, so the loop runs until the
                // buffer is full or end of stream.
                while (rBytes > 0) {
                    readBytes = stream.read(buffer, tBytes, (int) rBytes);
                    if (readBytes < 0) {
                        break;
                    } else {
                        tBytes += readBytes;
                        rBytes -= readBytes;
                    }
                }
                if (rBytes > 0) {
                    AppLog.appendLog(String.format("readOCR failed to read all data Read:%d Expected:%d path: %s", rBytes, buffer.length, inputFile.getAbsolutePath()), true);
                } else {
                    return new String(buffer, StandardCharsets.US_ASCII);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.appendLog(String.format("readOCR. Ex:%s path:%s", e.getMessage(), inputFile.getAbsolutePath()), true);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        AppLog.appendLog(String.format("readOCR. Ex:%s path:%s", e.getMessage(), inputFile.getAbsolutePath()), true);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Null or empty data only creates the file. An existing file is left unchanged, and true is
     * returned.
     */
    public boolean writeOcrFile(String ocrData, File outputFile) {
        synchronized (FILE_LOCK) {
            if (ocrData == null || ocrData.isEmpty()) {
                try {
                    outputFile.createNewFile();
                } catch (Exception e) {
                    AppLog.appendLog(String.format("writeOCR. Ex:%s path:%s", e.getMessage(), outputFile.getAbsolutePath()), true);
                    return false;
                }
                return true;
            }
            FileOutputStream stream = null;
            BufferedOutputStream bStream = null;
            try {
                stream = new FileOutputStream(outputFile);
                // Characters outside US-ASCII are written as '?', matching the US-ASCII decoding
                // in readOcrFile.
                byte[] bytes = ocrData.getBytes(StandardCharsets.US_ASCII);
                bStream = new BufferedOutputStream(stream);
                bStream.write(bytes);
                bStream.flush();
                stream.flush();
                return true;
            } catch (Exception e) {
                AppLog.appendLog(String.format("writeOCR. Ex:%s path:%s", e.getMessage(), outputFile.getAbsolutePath()), true);
            } finally {
                if (bStream != null) {
                    try {
                        bStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Page 1 truncates the temp file and writes the header, and every other page appends. Page 1
     * must therefore come first. The record's pw/ph come from the parameters, but the header uses
     * the fields.
     */
    public boolean addTempPage(int page, ColorModeType mode, int quality, int pageWidth, int pageHeight, int left, int top, float scale,
    int bmpWidth, int bmpHeight, String params) {
        synchronized (LOCK) {
            String fileName = "";
            FileWriter writer;
            try {
                writer = new FileWriter(tempFilePath, page != 1);
                if ((page == 1)) {
                    if (!writeHeader(writer)) {
                        return false;
                    }
                }
                // This name must have enough dots for parseValidPageNumber to find the page:
                // displayName, page and extension are joined by '.'.
                fileName = String.format("%s%s%d%s%s", this.displayName, ".", page, ".", mode == ColorModeType.BW ? "png" : "jpg");
            } catch (Exception e) {
                AppLog.appendLog(String.format("addTempPage. Ex:%s tempFileName:%s", e.getMessage(), fileName), true);
                return false;
            }
            try {
                writer.append(String.format("%s%s%s%s%s%s%s%s%s%s%s",
                        formatIntEntry("m", mode.getValue()),
                        formatIntEntry("pq", quality),
                        formatIntEntry("pw", pageWidth),
                        formatIntEntry("ph", pageHeight),
                        formatIntEntry("pl", left),
                        formatIntEntry("pt", top),
                        formatFloatEntry("ps", scale),
                        formatIntEntry("bw", bmpWidth),
                        formatIntEntry("bh", bmpHeight),
                        formatStringEntry("prms", params),
                        formatStringEntry("f", fileName)));
                writer.append(System.lineSeparator());
                writer.flush();
                writer.close();
                return true;
            } catch (Exception e) {
                AppLog.appendLog(String.format("addTempPage. Ex:%s tempFileName:%s", e.getMessage(), fileName), true);
            }
            return false;
        }
    }

    private String formatStringEntry(String field, String string) {
        return String.format("%s%s%s%s", field, ":", string, ";");
    }

    private String formatIntEntry(String field, int reading) {
        return String.format("%s%s%d%s", field, ":", reading, ";");
    }

    /**
     * Stored as thousandths, truncated. For example, 1.2345 is written as "ps:1234;".
     */
    private String formatFloatEntry(String field, float reading) {
        return String.format("%s%s%d%s", field, ":", (int) (reading * 1000), ";");
    }

    private boolean writeHeader(FileWriter writer) {
        String header = String.format("%s%s%s%s%s%s",
                formatIntEntry("pw", pageWidth),
                formatIntEntry("ph", pageHeight),
                formatIntEntry("pages", pageCount),
                formatStringEntry("kwd", creator),
                formatStringEntry("p", filePath),
                formatStringEntry("ocr", ocrDataPath));
        try {
            writer.append(header);
            writer.append(System.lineSeparator());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    /**
     * Keys match case-insensitively, and a chunk without ':' matches with an empty value. A
     * missing key also returns "", so absent and empty cannot be told apart.
     */
    private String findValue(String allString, String key) {
        synchronized (LOCK) {
            String[] chunks = allString.split(";");
            String field = "";
            for (String chunk : chunks) {
                String[] pair = chunk.split(":");
                String value = "";
                if (pair.length > 1) {
                    field = pair[0];
                    value = pair[1];
                } else if (pair.length == 1) {
                    field = pair[0];
                } else {
                    continue;
                }
                if (field.equalsIgnoreCase(key)) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Returns true only if all six header keys (bits 1..32) were seen, and false if fewer than
     * four ";" chunks exist. A number that fails to parse throws out of this method.
     */
    private synchronized boolean parseSettings(String settings) {
        String[] fields = settings.split(";");
        if (fields.length < 4) {
            return false;
        }
        // One bit per required header field; cleared when the field is read
        int valueBits = 63;
        String param = "", value = "";
        for (String field : fields) {
            // Only the text between the first and second ':' is kept, so a value such as a path
            // containing ':' is cut short.
            String[] keyValue = field.split(":");
            value = "";
            if (keyValue.length > 1) {
                param = keyValue[0];
                value = keyValue[1];
            } else if (keyValue.length == 1) {
                param = keyValue[0];
            } else {
                continue;
            }
            switch (param) {
                case "pw":
                    pageWidth = Integer.parseInt(value);
                    valueBits &= (~1);
                    break;
                case "ph":
                    pageHeight = Integer.parseInt(value);
                    valueBits &= (~2);
                    break;
                case "p":
                    filePath = value;
                    valueBits &= (~4);
                    break;
                case "pages":
                    pageCount = Integer.parseInt(value);
                    valueBits &= (~8);
                    break;
                case "kwd":
                    creator = (value);
                    valueBits &= (~16);
                    break;
                case "ocr":
                    ocrDataPath = (value);
                    valueBits &= (~32);
                    break;
                default:
                    break;
            }
        }
        return (valueBits == 0);
    }

    /**
     * Returns the page number only when all ten required keys (bits 1..512, 1023 in all) appear.
     * Otherwise it returns 0. "prms" is not required.
     */
    private synchronized int parseValidPageNumber(String content) {
        String[] entries = content.split(";");
        // One bit per required page field; cleared when the field is read
        int bitFlags = 1023;
        String key, value;
        int pageNumber = 0;
        for (String entry : entries) {
            try {
                String[] attribute = entry.split(":");
                if (attribute.length >= 2) {
                    key = attribute[0];
                    value = attribute[1];
                    switch (key) {
                        case "m":
                            bitFlags &= ~1;
                            break;
                        case "pq":
                            bitFlags &= ~2;
                            break;
                        // The page number is the third dot-separated part of "f", and the name
                        // needs at least four parts. For example, "scan.pdf.3.jpg" gives 3, while
                        // "scan.3.jpg" has only three parts and leaves the bit set.
                        case "f":
                            String[] nameParts = value.split("\\.");
                            if (nameParts != null && nameParts.length > 3) {
                                pageNumber = Integer.parseInt(nameParts[2]);
                                bitFlags &= ~4;
                            }
                            break;
                        case "pw":
                            bitFlags &= ~8;
                            break;
                        case "ph":
                            bitFlags &= ~16;
                            break;
                        case "pl":
                            bitFlags &= ~32;
                            break;
                        case "pt":
                            bitFlags &= ~64;
                            break;
                        case "ps":
                            bitFlags &= ~128;
                            break;
                        case "bw":
                            bitFlags &= ~256;
                            break;
                        case "bh":
                            bitFlags &= ~512;
                            break;
                    }
                }
            } catch (Exception e) {
                AppLog.appendLog(String.format("getValidPageNumber. Ex:%s line:%s", e.getMessage(), content), true);
            }

        }
        // A parse error in one entry is logged and skipped. The bit for that entry stays set, so
        // the result is 0.
        return (bitFlags > 0) ? 0 : pageNumber;
    }

}
