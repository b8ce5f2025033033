package com.brivetia.skanappplus.pdf;

import android.util.Log;
import com.brivetia.skanappplus.MessageDisplay;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class PdfPageProcessor {
    public static final int ERROR_HEADER = 1;
    public static final int LEVEL_DEFAULT = 2;
    public static final int WORD_LEVEL = 3;
    public static final int ERROR_PAGE_TREE = 4;
    public static final int ERROR_WRITE = 5;
    public static final int MODE_6 = 6;
    public static final int MODE_FLAG_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final float DEFAULT_FONT_SIZE = 20.0f;
    public static final float HALF_SCALE = 0.5f;
    public static final String LOG_TAG = "GPDFDocument";
    public static final int STATE_1 = 1;
    public static final int LINE_LEVEL = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int STATE_6 = 6;

    public static final int TOKEN_A = 7;
    public static final int TOKEN_B = 8;
    public static final int TOKEN_C = 9;
    public static final int TOKEN_D = 10;
    public static final int TOKEN_E = 11;
    public static final int TOKEN_F = 12;
    public static final int TOKEN_G = 13;
    public static final int TOKEN_H = 14;
    public static final int TOKEN_I = 15;
    public static final int TOKEN_J = 16;
    public static final int TOKEN_K = 32;
    public static final int TOKEN_L = 6;

    private static final float SCALE_FACTOR = 0.5f;

    private String cacheDir = "";
    private String baseName = "";
    private String filePath = "";
    private String displayName = "";
    private String OCR_DATA = "";
    private String BASE_PATH = "";
    private String cachePrefix;
    private String CACHE_DATA_FILE = "";
    private int cropX = 0;
    private int cropY = 0;
    private int pageWidth = 612;
    private int pageHeight = 791;
    private int pageDpi = 300;
    private int pageCount = 0;
    private String bitmapTopCount = "";
    private final String fieldSeparator = ";";
    private final String inputPath = ":";
    private final String documentPath = "pw";
    private final String pageHeightKey = "ph";
    private final String pageLeftKey = "pl";
    private final String pageTopKey = "pt";
    private final String pageSizeKey = "ps";
    private final String bitmapWidthKey = "bw";
    private final String bitmapHeightKey = "bh";
    private final String paramsKey = "prms";
    private final String pageKey = "p";
    private final String pagesKey = "pages";
    private final String mediaKey = "m";
    private final String pageQueueKey = "pq";
    private final String fileKey = "f";
    private final String dotSeparator = ".";
    private final String dotRegex = "\\.";
    private final String keywordKey = "kwd";
    private final String ocrKey = "ocr";
    private ArrayList<PdfObject> objects = new ArrayList<>();
    private int catalogIndex = -1;
    private int pagesIndex = -1;
    private int infoIndex = -1;
    private int cachedIndex4 = -1;
    private FontResources context = new FontResources(0);

    public static final int BUFFER_PAGE_SIZE = 4096;
    public static final int TIMEOUT_MS = 18000;
    public static final int DEFAULT_OFFSET = 0;
    private static final int BUFFER_SIZE = 8192;
    private static Object LOCK = new Object();
    private static Object FILE_LOCK = new Object();
    private static Object LOCK_K = new Object();
    private static int bufferSize = 2048;
    private static final int HEADER_SIZE = 12;
    private static Object LOCK2 = new Object();
    private static Object LOCK_M = new Object();
    private static Object LOCK_N = new Object();
    private static Object LOCK_O = new Object();
    private MessageDisplay appContext = null;
    private Hashtable<Integer, TessBaseAPI> tessApis = new Hashtable<>();

    public PdfPageProcessor(String path, String base, String cache) {
        synchronized (LOCK) {
            filePath = path;
            this.cacheDir = base;
            File file = new File(filePath);
            this.displayName = file.getName();
            this.cachePrefix = this.cacheDir + this.displayName;
            this.CACHE_DATA_FILE = this.cachePrefix + ".dat";
            this.BASE_PATH = cache;
        }
    }

    public PdfPageProcessor(String path, String base, String cache, int totalPages, String ocrPlus, String ocrData, String baseData, MessageDisplay context) {
        this.filePath = path;
        this.cacheDir = cache;
        File file = new File(this.filePath);
        this.displayName = file.getName();
        this.baseName = base;
        this.cachePrefix = this.cacheDir + this.displayName;
        this.CACHE_DATA_FILE = this.cachePrefix + ".dat";
        this.pageCount = totalPages;
        this.bitmapTopCount = ocrPlus;
        this.BASE_PATH = ocrData;
        this.OCR_DATA = baseData;
        this.appContext = context;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    private TessBaseAPI initOcr() {
        try {
            TessBaseAPI tess = new TessBaseAPI();
            tess.a(3);
            if (!hasTrainedData(this.BASE_PATH, this.OCR_DATA)) {
                return null;
            }
            if (!tess.init(this.BASE_PATH, this.OCR_DATA)) {
                this.OCR_DATA = "";
                tess.c();
                return null;
            }
            tess.a(3);
            return tess;
        } catch (Exception ex) {
            com.brivetia.skanappplus.AppLog.appendLog(String.format("initOCR %s", ex.getMessage()), true);
            return null;
        }
    }

    public static boolean hasTrainedData(String base, String langPlus) {
        if (langPlus.isEmpty()) {
            return false;
        }
        String[] langs = langPlus.split("\\+");
        String folder = base + "tessdata" + File.separator;
        for (String lang : langs) {
            String file = String.format("%s%s%s", new Object[]{folder, lang, ".traineddata"});
            if (!new File(file).exists()) {
                return false;
            }
        }
        return true;
    }

    public boolean isOcrReady() {
        return (this.OCR_DATA.isEmpty() || this.BASE_PATH.isEmpty()) ? false : true;
    }

    private static long findNextOffset(List<Long> offsets, long current, long fileLen) {
        for (int i = 0; i < offsets.size(); i++) {
            if (offsets.get(i).longValue() == current) {
                if (i < offsets.size() - 1) {
                    return offsets.get(i + 1).longValue();
                }
                return fileLen > current ? fileLen : 0;
            }
        }
        return 0;
    }

    private static void computeEntryLengths(ArrayList<PdfObject> objects, long fileLen) {
        List<Long> offsets = new ArrayList<>();
        for (PdfObject obj : objects) {
            offsets.add(Long.valueOf(obj.getOffset()));
        }
        Collections.sort(offsets);
        for (PdfObject obj : objects) {
            obj.setLength(findNextOffset(offsets, obj.getOffset(), fileLen));
        }
    }

    public static PdfObject findEntryByNumber(List<PdfObject> objects, int objectNumber) {
        for (PdfObject obj : objects) {
            if (obj.getObjectNumber() == objectNumber) {
                return obj;
            }
        }
        return null;
    }

    public static int extractPageCount(String path) {
        synchronized (PdfPageProcessor.class) {
            FileOffset fileOffset = new FileOffset(0L);
            File file = new File(path);
            String name = file.getName();
            path.lastIndexOf(name);
            if (name.lastIndexOf(".") >= 0) {
                RandomAccessFile raf = null;
                if (file.length() < bufferSize) {
                    return 0;
                }
                fileOffset.offset = file.length() - bufferSize;
                ArrayList<PdfObject> objects = new ArrayList<>();
                int pageCount = 0;
                try {
                    raf = new RandomAccessFile(file, "r");
                    raf.seek(fileOffset.offset);
                    byte[] tail = new byte[bufferSize];
                    if (raf.read(tail, 0, bufferSize) < 0) {
                        return 0;
                    }
                    String trailer = new String(tail);
                    if (!trailer.contains("startxref") && !trailer.contains("%%EOF")) {
                        return 0;
                    }
                    // The xref offset is the number between "startxref" and "%%EOF"
                    int start;
                    for (start = trailer.indexOf("startxref") + "startxref".length(); !isDigitChar(trailer.charAt(start)); start++) {
                    }
                    int end;
                    for (end = trailer.indexOf("%%EOF"); !isDigitChar(trailer.charAt(end)); end--) {
                    }
                    fileOffset.offset = Long.parseLong(trailer.substring(start, end + 1));
                    long xrefOffset = fileOffset.offset;
                    raf.seek(fileOffset.offset + "xref".length());
                    String line;
                    do {
                        line = raf.readLine();
                    } while (line.isEmpty());
                    String[] range = line.split(" ");
                    int objectNumber = Integer.parseInt(range[0]);
                    int objectCount = Integer.parseInt(range[1]);
                    // Each xref entry is 20 bytes: offset, generation and n/f flag
                    byte[] entry = new byte[20];
                    for (; objectNumber < objectCount; objectNumber++) {
                        raf.read(entry, 0, entry.length);
                        String[] fields = new String(entry).split(" ");
                        if (fields.length == 3) {
                            long offset = Integer.parseInt(fields[0]);
                            int generation = Integer.parseInt(fields[1]);
                            if (fields[2].charAt(0) == 'n') {
                                objects.add(new PdfObject(1, objectNumber, generation, offset));
                            }
                        }
                    }
                    int rootIndex = -1;
                    int infoIndex = -1;
                    while (true) {
                        line = raf.readLine();
                        if (line == null || line.contains("startxref")) {
                            break;
                        }
                        if (line.contains("/Size")) {
                            continue;
                        }
                        if (line.contains("/Info")) {
                            infoIndex = readRefNumber("/Info", line) - 1;
                            continue;
                        }
                        if (line.contains("/Root")) {
                            rootIndex = readRefNumber("/Root", line) - 1;
                        }
                    }
                    if (rootIndex < 0) {
                        return 0;
                    }
                    computeEntryLengths(objects, xrefOffset);
                    if (infoIndex >= 0) {
                        PdfObject info = objects.get(infoIndex);
                        readBytes(raf, info.getOffset(), info.getLength());
                    }
                    PdfObject root = objects.get(rootIndex);
                    byte[] rootData = readBytes(raf, root.getOffset(), root.getLength());
                    PdfObject pagesObject = objects.get(readRefNumber("/Pages", new String(rootData)) - 1);
                    byte[] pagesData = readBytes(raf, pagesObject.getOffset(), pagesObject.getLength());
                    new PageTree(0, pagesObject.getObjectNumber(), pagesObject.getGeneration(), pagesObject.getOffset());
                    String pagesText = new String(pagesData);
                    String[] kids = ((String) pagesText.subSequence(pagesText.indexOf("[") + "[".length(),
                            pagesText.indexOf("]"))).split("R");
                    if (kids.length < 1) {
                        return 0;
                    }
                    for (String kid : kids) {
                        String[] parts = kid.trim().split(" ");
                        if (parts.length < 2) {
                            continue;
                        }
                        String number = parts[0];
                        int digitStart = 0;
                        while (digitStart < number.length() && !isDigitChar(number.charAt(digitStart))) {
                            digitStart++;
                        }
                        int digitEnd = digitStart + 1;
                        while (digitEnd < number.length() && isDigitChar(number.charAt(digitEnd))) {
                            digitEnd++;
                        }
                        PdfObject pageEntry = objects.get(Integer.parseInt(number.substring(digitStart, digitEnd)) - 1);
                        byte[] pageData = readBytes(raf, pageEntry.getOffset(), pageEntry.getLength());
                        PdfPage page = new PdfPage(-1, pageEntry.getObjectNumber(), pageEntry.getGeneration(), pageEntry.getOffset());
                        if (!PdfPage.parsePageObject(page, pageData, objects)) {
                            return pageCount;
                        }
                        if (page.getImageObject().getObjectNumber() == 0) {
                            PdfObject resources = page.getResourcesObject();
                            if (resources != null
                                    && !PdfPage.parseResources(page, readBytes(raf, resources.getOffset(), resources.getLength()), objects)) {
                                return pageCount;
                            }
                        }
                        // Read the image stream dictionary of the page
                        long imageOffset = page.getImageObject().getOffset();
                        byte[] header = new byte[bufferSize];
                        raf.seek(imageOffset);
                        int remaining = header.length;
                        int position = 0;
                        do {
                            int read = raf.read(header, position, remaining);
                            if (read < 0) {
                                break;
                            }
                            remaining -= read;
                            position += read;
                        } while (remaining > 0);
                        String dictionary = new String(header);
                        long length = readLongValue("/Length", dictionary);
                        long width = readLongValue("/Width", dictionary);
                        long height = readLongValue("/Height", dictionary);
                        readLongValue("/BitsPerComponent", dictionary);
                        readNameValue("/ColorSpace", dictionary);
                        String filter = readNameValue("/Filter", dictionary);
                        if (!filter.isEmpty() && filter.equalsIgnoreCase("/FlateDecode")) {
                            readLongValue("/Predictor", dictionary);
                            readLongValue("/Columns", dictionary);
                        }
                        page.getImageObject().setStreamLength(length);
                        page.setImageSize((int) width, (int) height);
                        if (!filter.isEmpty()) {
                            page.getImageObject().setFilter(filter);
                        }
                        findMarkerPosition("stream", dictionary);
                        pageCount++;
                    }
                    return pageCount;
                } catch (Exception e) {
                    Log.e(LOG_TAG, String.format("extractPageCount. Ex:%s", e.getMessage()));
                    return pageCount;
                } finally {
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return 0;
        }
    }

    private static String decodeStreamContent(byte[] data, long streamOffset, long streamLength, String filter) {
        if (data == null || streamOffset < 0 || streamLength < 0 || streamOffset > data.length
                || streamLength > data.length - streamOffset) {
            return "";
        }
        int dataLength = (int) streamLength;
        byte[] streamData = new byte[dataLength];
        System.arraycopy(data, (int) streamOffset, streamData, 0, dataLength);
        byte c = (byte) -1;
        if (filter.hashCode() == -944424597 && filter.equals("/FlateDecode")) {
            c = (byte) 0;
        }
        if (c != (byte) 0) {
            return new String(streamData, StandardCharsets.US_ASCII);
        }
        byte[] inflated = inflate(streamData);
        return inflated != null ? new String(inflated, StandardCharsets.US_ASCII) : "";
    }

}
