/*
 * Reads, splits, rewrites and creates PDF files whose pages are scanned images, optionally with an
 * invisible OCR text layer. Every reader starts from the last bufferSize bytes of a file. The
 * number after startxref leads to one xref subsection, its in-use entries become PdfObject records
 * in table order, and the trailer's /Root leads through the catalog's /Pages to the /Kids list.
 * Creation runs createPdf, which saves each page image and appends one record per page to a .dat
 * file through addTempPage. generatePdf then writes header, info, optional font objects, catalog,
 * page tree and each page's four objects while a shared Position counts bytes, so every object's
 * offset is known when writeXref lists them. Page OCR runs Tesseract on a worker thread under a
 * timeout and caches the resulting BT…ET run in a .ocr file beside the page image, and static
 * locks keep rewrites, renders, .dat access and each kind of OCR from overlapping.
 */
package com.brivetia.skanappplus.pdf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.CloudTransfer;
import com.brivetia.skanappplus.ColorModeType;
import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.MessageDisplay;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Builds byte streams for PDF images. The helpers share one ImageCounter as a cursor that each
 * read or write moves forward.
 */
// Writes the cross-reference table and the trailer, deletes the temporary files,
// and holds a few small helper methods.
public class PdfPageProcessor {
    /**
     * The methods below return their result codes as literals rather than through these names: 0
     * success, 1 header write failed, 2 general failure or exception, 3 a page tree node of the
     * wrong type, 4 page tree write failed, 5 page or image write failed, 7 a copy or file
     * creation failed, 8 buildPdf's source is missing, 9 and 11 split failures, 10 invalid input
     * or structure, 12 a split source without an extension, 13 no decodable page in createPdf. The
     * two font writers return 11 when the font file is missing.
     */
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
    /**
     * Tag for the Log.e call in getPageCount(String); other methods log under the same text
     * written as a literal, or under "PDF".
     */
    public static final String LOG_TAG = "GPDFDocument";
    public static final int STATE_1 = 1;
    /**
     * Iterator levels as Tesseract numbers them: 0 is a block, 2 a text line and 3 a word.
     */
    // Result iterator levels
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
    /**
     * Folder prefix for page images and their .ocr files. It is joined to file names by plain
     * concatenation, so it has to end with a separator. The three-argument constructor fills it
     * from its second argument, the eight-argument one from its third.
     */
    private String cacheDir = "";
    /**
     * Document name for the OCR timeout warning. Only the eight-argument constructor sets it, and
     * runPageOcrWithTimeout shows displayName instead while it is empty.
     */
    private String baseName = "";
    /**
     * Path of the PDF being processed. The .dat header stores it under "p", and parseSettings
     * replaces this field with that stored value when the .dat file is read back.
     */
    private String filePath = "";
    private String displayName = "";
    /**
     * Tesseract language list joined with "+", for example "eng+deu". initOcr clears it when init
     * fails, and because isOcrReady tests it, every page written after that failure gets neither
     * OCR text nor the /Font resource.
     */
    private String ocrLanguages = "";
    /**
     * Folder holding the tessdata directory with the .traineddata files and pdf.ttf. It is
     * concatenated directly with "tessdata", so it needs a trailing separator.
     */
    private String ocrBaseDir = "";
    /**
     * cacheDir followed by the PDF's file name. Page images are cachePrefix.N.jpg or
     * cachePrefix.N.png, the page list is cachePrefix.dat and the PDF is first written to
     * cachePrefix.temp before being copied to its final path.
     */
    private String cachePrefix;
    /**
     * The .dat page list: one header line from writeHeader(FileWriter), then one key:value; record
     * per page from addTempPage. generatePdf, getTempPageCount and deleteTempFiles all work on
     * this path.
     */
    private String mSearchFilePath = "";
    /**
     * Lower-left corner of every /MediaBox that getMediaBoxString writes; the upper-right corner
     * is pageWidth and pageHeight.
     */
    private int cropX = 0;
    private int cropY = 0;
    /**
     * Page size in points, 612 by 791 until something changes it. parseSettings loads it from the
     * .dat header, setPageSize and runContentsOcrWithTimeout overwrite it, and it drives the
     * MediaBox, the fit geometry in createPdf and the pixel-to-point scale of both OCR methods.
     */
    private int pageWidth = 612;
    private int pageHeight = 791;
    private int pageDpi = 300;
    /**
     * Number of pages. The eight-argument constructor takes it from the caller, parseSettings and
     * generatePdf replace it with the count read from the .dat file, and writePagesInOrder refuses
     * a page whose 0-based number is not below it.
     */
    private int pageCount = 0;
    /**
     * The .dat record keys. The methods that read and write the .dat file spell the same keys as
     * string literals and do not read these fields, so editing a value here changes nothing in the
     * file format.
     */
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
    /**
     * Objects of the PDF being produced, in write order, with catalogIndex, pagesIndex, infoIndex
     * and ocrFontIndex pointing into it. In a splitting run splitPdf fills the same list with the
     * source file's in-use xref entries instead.
     */
    private ArrayList<PdfObject> objects = new ArrayList<>();
    /**
     * List index of the catalog, -1 until writeCatalog or splitPdf's trailer scan sets it.
     * writeXref and writeXrefTable read the catalog's offset and reference through it.
     */
    private int catalogIndex = -1;
    /**
     * List index of the page tree object, set by writeCatalog or, when splitting, from the
     * catalog's /Pages reference; generatePdf and deleteTempFiles reach the pages through it.
     */
    private int pagesIndex = -1;
    /**
     * List index of the info object, -1 until writeInfo or splitPdf's trailer scan sets it.
     * writeXrefTable treats -1 as a source without /Info and leaves that key out of the trailer.
     */
    private int infoIndex = -1;
    /**
     * List index of the Type0 font that writeFontObjects adds. writePage emits the /Font resource
     * only while OCR is ready and this is 0 or more, and writeXref adds the font's entries only
     * when it is not -1.
     */
    private int ocrFontIndex = -1;
    /**
     * Handed to each object created while a PDF is generated: the info string, the font, the
     * catalog, the page tree and every page that parsePage builds.
     */
    private ImageCounter objectCounter = new ImageCounter(0);
    public static final int BUFFER_PAGE_SIZE = 4096;
    public static final int TIMEOUT_MS = 18000;
    public static final int DEFAULT_OFFSET = 0;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Guards the .dat file and the work built on it: the three-argument constructor, addTempPage,
     * findValue, getTempPageCount, buildPdf, generatePdf and the .dat deletion in deleteTempFiles.
     * Java monitors are reentrant, so generatePdf may call the others while holding it.
     */
    private static Object LOCK = new Object();
    /**
     * Serializes reads and writes of .ocr cache files, so readOcrFile never sees a file that
     * writeOcrFile is in the middle of writing.
     */
    private static Object FILE_LOCK = new Object();
    private static Object LOCK_K = new Object();
    /*
    [Contents Header]
    obj					(0)
    <<
        /Length			(1)
        /Filter			(2)  //FlateDecode
    >>
    [Contents Data stream...]
    [Contents Footer]
    endstream
    endobj
    */
    private static int bufferSize = 2048;
    private static final int HEADER_SIZE = 12;
    /**
     * Held for the whole of renderPage, so only one page image is decoded at a time.
     */
    private static Object RENDER_LOCK = new Object();
    /**
     * Shared by rewritePdfPage and rewriteWithBitmap; both write the same Temp/<name>.x and
     * <path>.temp files, so two rewrites must not interleave.
     */
    private static Object REWRITE_LOCK = new Object();
    private static Object CONTENTS_OCR_LOCK = new Object();
    private static Object PAGE_OCR_LOCK = new Object();
    /**
     * Context for broadcastWarning's local broadcast; it stays null with the short constructor, in
     * which case a warning during a cloud transfer is not sent.
     */
    private MessageDisplay appContext = null;
    /**
     * Live Tesseract engines keyed by the hashCode of the Callable that created them. A timed-out
     * run looks its engine up here to call stop, and every exit of recognizePage and recognizeText
     * removes the key after ending the engine. Hashtable's methods are synchronized, so the worker
     * and the waiting thread can both use it.
     */
    private Hashtable<Integer, TessBaseAPI> tessApis = new Hashtable<>();

    /**
     * Short form used for splitting through buildPdf: cacheDir comes from base and ocrBaseDir from
     * cache, while page count, keywords, languages and context are left unset, so isOcrReady stays
     * false.
     */
    public PdfPageProcessor(String path, String base, String cache) {
        synchronized (LOCK) {
            filePath = path;
            this.cacheDir = base;
            File file = new File(filePath);
            this.displayName = file.getName();
            // With cacheDir "/c/" and path "/d/scan.pdf" this gives cachePrefix "/c/scan.pdf", the
            // page list "/c/scan.pdf.dat" and the working PDF "/c/scan.pdf.temp".
            this.cachePrefix = this.cacheDir + this.displayName;
            this.mSearchFilePath = this.cachePrefix + ".dat";
            this.tempPdfPath = this.cachePrefix + ".temp";
            // The finished PDF replaces the input path; generatePdf copies tempPdfPath there at
            // the end.
            this.mOutputPath = filePath;
            this.ocrBaseDir = cache;
        }
    }

    /**
     * Full form used by createPdf. Here base becomes baseName and cache becomes cacheDir, whereas
     * the short form puts base into cacheDir. ocrDataPath is not set, so the .dat header written
     * for page 1 carries the text null under "ocr", since String.format prints a null argument
     * that way.
     */
    public PdfPageProcessor(String path, String base, String cache, int totalPages, String keywords, String ocrBaseDir, String ocrLangs, MessageDisplay context) {
        this.filePath = path;
        this.cacheDir = cache;
        File file = new File(this.filePath);
        this.displayName = file.getName();
        this.baseName = base;
        this.cachePrefix = this.cacheDir + this.displayName;
        this.mSearchFilePath = this.cachePrefix + ".dat";
        this.tempPdfPath = this.cachePrefix + ".temp";
        this.mOutputPath = this.filePath;
        this.pageCount = totalPages;
        this.keywords = keywords;
        this.ocrBaseDir = ocrBaseDir;
        this.ocrLanguages = ocrLangs;
        this.appContext = context;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    /**
     * Creates a Tesseract engine for ocrLanguages under ocrBaseDir, or returns null. The caller
     * owns a returned engine and has to end it; recognizePage and recognizeText do so on every
     * exit path.
     */
    private TessBaseAPI initOcr() {
        try {
            TessBaseAPI tess = new TessBaseAPI();
            tess.setPageSegMode(3);
            // Checking the files first turns a missing language into a plain null result without
            // calling init. ocrLanguages is kept in that case, so the next page tries again.
            if (!hasTrainedData(this.ocrBaseDir, this.ocrLanguages)) {
                tess.end();
                return null;
            }
            // A failed init clears ocrLanguages, which makes isOcrReady false for the rest of this
            // processor's work, including the /Font resource of later pages.
            if (!tess.init(this.ocrBaseDir, this.ocrLanguages)) {
                this.ocrLanguages = "";
                tess.end();
                return null;
            }
            tess.setPageSegMode(3);
            return tess;
        } catch (Exception ex) {
            // Any exception is logged and reported as no engine, which both OCR runners turn into
            // an empty result.
            com.brivetia.skanappplus.AppLog.appendLog(String.format("initOCR %s", ex.getMessage()), true);
            return null;
        }
    }

    /**
     * True when a .traineddata file exists for every "+"-separated language. With base "/o/" and
     * "eng+deu" it checks /o/tessdata/eng.traineddata and /o/tessdata/deu.traineddata. An empty
     * language string gives false, and base needs its trailing separator because it is
     * concatenated directly.
     */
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

    /**
     * OCR counts as ready when both a language list and a data folder are set; whether the
     * language files exist is checked only in initOcr.
     */
    public boolean isOcrReady() {
        return (this.ocrLanguages.isEmpty() || this.ocrBaseDir.isEmpty()) ? false : true;
    }

    /**
     * Returns the end of the object starting at current: the next value in the sorted offset list,
     * or fileLen for the last object when fileLen lies beyond it, else 0. With offsets [15, 120,
     * 900] and fileLen 2000, 120 gives 900 and 900 gives 2000. An offset not in the list gives 0,
     * and of two objects at one offset the first gets its own offset back, an empty range.
     */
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

    /**
     * Stores an end offset, not a byte count, in each object's length field. readBytes takes it as
     * its exclusive end, so an object at 120 followed by one at 900 is read as the 780 bytes from
     * 120 to 900. Callers pass the xref offset as fileLen, so the last object ends where the table
     * begins.
     */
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

    /**
     * Linear search that returns the first entry with that object number, or null when none has
     * it.
     */
    public static PdfObject findEntryByNumber(List<PdfObject> objects, int objectNumber) {
        for (PdfObject obj : objects) {
            if (obj.getObjectNumber() == objectNumber) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Counts the pages of a PDF by walking trailer, catalog, page tree and each page's image
     * dictionary, the same path renderPage takes. It returns 0 when the name has no dot, the file
     * is shorter than bufferSize, the tail lacks startxref and %%EOF, or no /Root is found. Once
     * counting has started, a page that cannot be parsed, or any exception, returns the pages
     * counted so far.
     */
    public static int getPageCount(String path) {
        // Locks the class object, the same monitor that the static synchronized readBytes, deflate
        // and inflate use; the reentrant monitor lets this method call readBytes while holding it.
        synchronized (PdfPageProcessor.class) {
            Position fileOffset = new Position(0L);
            File file = new File(path);
            String name = file.getName();
            path.lastIndexOf(name);
            if (name.lastIndexOf(".") >= 0) {
                RandomAccessFile raf = null;
                // A file shorter than the tail window cannot hold the trailer where this code
                // looks for it.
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
                    // Either keyword is enough to go on; the two scans below then look for the
                    // digits between them.
                    if (!trailer.contains("startxref") && !trailer.contains("%%EOF")) {
                        return 0;
                    }
                    // The xref offset is the number between "startxref" and "%%EOF"
                    int start;
                    for (start = trailer.indexOf("startxref") + "startxref".length(); !isDigit(trailer.charAt(start)); start++) {
                    }
                    int end;
                    for (end = trailer.indexOf("%%EOF"); !isDigit(trailer.charAt(end)); end--) {
                    }
                    // For a tail ending in "startxref\n9184\n%%EOF" the forward scan stops on 9,
                    // the backward scan on 4, and the substring to end + 1 parses as 9184.
                    fileOffset.offset = Long.parseLong(trailer.substring(start, end + 1));
                    long xrefOffset = fileOffset.offset;
                    // Skips the four letters of "xref"; the loop below then passes over the empty
                    // rest of that line.
                    raf.seek(fileOffset.offset + "xref".length());
                    String line;
                    do {
                        line = raf.readLine();
                    } while (line.isEmpty());
                    // The subsection header is read as a first object number and an exclusive end:
                    // "0 12" reads entries for objects 0 to 11. Only this one subsection is read.
                    String[] range = line.split(" ");
                    int objectNumber = Integer.parseInt(range[0]);
                    int objectCount = Integer.parseInt(range[1]);
                    // Each xref entry is 20 bytes: offset, generation and n/f flag
                    byte[] entry = new byte[20];
                    // Each 20-byte entry such as "0000000015 00000 n\r\n" splits on spaces into
                    // offset, generation and flag. Free entries, including entry 0, are dropped,
                    // so the list holds in-use objects in table order. The lookups below take
                    // object n at index n − 1, which matches only while objects 1 to n are all in
                    // use.
                    for (; objectNumber < objectCount; objectNumber++) {
                        raf.read(entry, 0, entry.length);
                        String[] fields = new String(entry).split(" ");
                        if (fields.length == 3) {
                            // Offsets are parsed as int, so an offset past Integer.MAX_VALUE
                            // throws and the catch returns the count reached.
                            long offset = Integer.parseInt(fields[0]);
                            int generation = Integer.parseInt(fields[1]);
                            if (fields[2].charAt(0) == 'n') {
                                objects.add(new PdfObject(1, objectNumber, generation, offset));
                            }
                        }
                    }
                    int rootIndex = -1;
                    int infoIndex = -1;
                    // Trailer lines are scanned until startxref. Each line is tested for /Size,
                    // /Info and /Root in that order and only the first hit counts, so /Root is
                    // found only on a line holding neither /Size nor /Info.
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
                    // Without a /Root entry there is no catalog to follow and no page to count.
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
                    // The catalog's /Pages reference names the page tree, which is read at list
                    // index number − 1 up to its end offset.
                    PdfObject pagesObject = objects.get(readRefNumber("/Pages", new String(rootData)) - 1);
                    byte[] pagesData = readBytes(raf, pagesObject.getOffset(), pagesObject.getLength());
                    new PageTree(0, pagesObject.getObjectNumber(), pagesObject.getGeneration(), pagesObject.getOffset());
                    String pagesText = new String(pagesData);
                    // The kids are cut from the first [ to the first ] of the tree object and
                    // split on R. With writePageTree's layout "[\n3 0 R\n7 0 R\n]" this gives "\n3
                    // 0 ", "\n7 0 " and "\n"; trimming leaves the last one empty, so the length
                    // check below skips it.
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
                        // The object number is the first run of digits in the piece, so a leading
                        // line break or other non-digit is passed over; "\n12" gives 12.
                        int digitStart = 0;
                        while (digitStart < number.length() && !isDigit(number.charAt(digitStart))) {
                            digitStart++;
                        }
                        int digitEnd = digitStart + 1;
                        while (digitEnd < number.length() && isDigit(number.charAt(digitEnd))) {
                            digitEnd++;
                        }
                        PdfObject pageEntry = objects.get(Integer.parseInt(number.substring(digitStart, digitEnd)) - 1);
                        byte[] pageData = readBytes(raf, pageEntry.getOffset(), pageEntry.getLength());
                        PdfPage page = new PdfPage(-1, pageEntry.getObjectNumber(), pageEntry.getGeneration(), pageEntry.getOffset());
                        // A page that parseRawPage rejects ends counting with the pages found
                        // before it.
                        if (!PdfPage.parseRawPage(page, pageData, objects)) {
                            return pageCount;
                        }
                        // When the page's image still has object number 0 after the page object is
                        // parsed, the resources object is parsed as well to find it.
                        if (page.getImage().getObjectNumber() == 0) {
                            PdfObject resources = page.getResources();
                            if (resources != null
                                    && !PdfPage.parseResources(page, readBytes(raf, resources.getOffset(), resources.getLength()), objects)) {
                                return pageCount;
                            }
                        }
                        // Read the image stream dictionary of the page
                        long imageOffset = page.getImage().getOffset();
                        // Up to bufferSize bytes from the image object's start are read, repeating
                        // reads until the buffer is full or the file ends, so the image dictionary
                        // has to fit in that window.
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
                        long length = readLongAfter("/Length", dictionary);
                        long width = readLongAfter("/Width", dictionary);
                        long height = readLongAfter("/Height", dictionary);
                        readLongAfter("/BitsPerComponent", dictionary);
                        readTokenAfter("/ColorSpace", dictionary);
                        String filter = readTokenAfter("/Filter", dictionary);
                        if (!filter.isEmpty() && filter.equalsIgnoreCase("/FlateDecode")) {
                            readLongAfter("/Predictor", dictionary);
                            readLongAfter("/Columns", dictionary);
                        }
                        page.getImage().setStreamLength(length);
                        page.setSize((int) width, (int) height);
                        if (!filter.isEmpty()) {
                            page.getImage().setFilter(filter);
                        }
                        indexAfterMarker("stream", dictionary);
                        // A page counts once its image dictionary has been read, whatever its
                        // filter.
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

    /**
     * Returns the bytes streamOffset to streamOffset + streamLength of data as US-ASCII text,
     * inflated first when the filter is /FlateDecode. Bounds outside data give "", as does a Flate
     * stream that inflate cannot complete.
     */
    private static String decodeStreamContent(byte[] data, long streamOffset, long streamLength, String filter) {
        if (data == null || streamOffset < 0 || streamLength < 0 || streamOffset > data.length
                || streamLength > data.length - streamOffset) {
            return "";
        }
        int dataLength = (int) streamLength;
        byte[] streamData = new byte[dataLength];
        System.arraycopy(data, (int) streamOffset, streamData, 0, dataLength);
        byte c = (byte) -1;
        // The hash test is paired with equals, so only the exact string "/FlateDecode" selects
        // inflation; any other filter, including "", returns the raw bytes as text.
        if (filter.hashCode() == -944424597 && filter.equals("/FlateDecode")) {
            c = (byte) 0;
        }
        if (c != (byte) 0) {
            return new String(streamData, StandardCharsets.US_ASCII);
        }
        byte[] inflated = inflate(streamData);
        return inflated != null ? new String(inflated, StandardCharsets.US_ASCII) : "";
    }

    public static final int MODE_LAST = 13;

   //copy file from source to destination
    public static boolean copyFile(File source, File destination) {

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
     * Replaces the content stream of page pdfPageNumber (1-based) in the PDF at filePath and makes
     * the page name font /F0. pdfContent has to come from renderPage for the same page, which sets
     * its object number, generation and old offset. The new file is built in Temp/<name>.x, copied
     * to filePath + ".temp" and renamed over filePath. On failure errorMessage gets a localized
     * message and false is returned. Object n must sit at list index n − 1 and not be the last
     * entry, as its bytes are read up to entry n's offset.
     */
    public static boolean rewritePdfPage(final String filePath, final int pdfPageNumber, final StringBuilder updatedPdfContents, final GPDFContents pdfContent, final boolean pdfRaw, final StringBuilder errorMessage) {


        // Shares its lock with rewriteWithBitmap, because both build the same Temp/<name>.x and
        // .temp files.
        synchronized( REWRITE_LOCK ) {


            FileOutputStream outputStream = null;
            RandomAccessFile fileInput = null;

            try {

                Position streamOffset = new Position(DEFAULT_OFFSET);

                File file = new File(filePath);

                File newpdfFile;

                if(file.exists()) {


                    String pdfFile_name = file.getName();

                    // With Temp folder "/t" and file "scan.pdf" the working copy is
                    // "/t/scan.pdf.x".
                    String saveLocPath = String.format("%s%s%s.x", MainActivity.getFolderPath("SkanAppPlus/Temp"), File.separator, pdfFile_name);
                    newpdfFile = new File(saveLocPath);
                    outputStream = new FileOutputStream(newpdfFile);


                    // A file shorter than the tail window is reported as not found.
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
                        // stops on the last digit, and ++offsetEnd makes the end exclusive. For
                        // "startxref\n9184\n%%EOF" this parses 9184.
                        offset = headerContent.indexOf("startxref");

                        offset += "startxref"
                                .length();

                        while (!isDigit(headerContent.charAt(offset))) {
                            ++offset;
                        }

                        int offsetEnd = headerContent.indexOf("%%EOF");

                        while (!isDigit(headerContent.charAt(offsetEnd))) {
                            --offsetEnd;
                        }

                        ++offsetEnd;

                        streamOffset.offset = Long
                                .parseLong(headerContent.substring(offset, offsetEnd));

                        // A startxref value at or past the end of the file is rejected before any
                        // seek.
                        long fileLength = file.length();

                        if (streamOffset.offset < DEFAULT_OFFSET || streamOffset.offset >= fileLength) {
                            throw new IOException("Invalid xref offset");
                        }



                        xrefOffset = streamOffset.offset;

                        fileInput.seek(streamOffset.offset + "xref".length());

                        do {
                            headerContent = fileInput.readLine();
                        } while (headerContent.isEmpty());

                        // The header "0 12" means entries for objects 0 to 11; only this one
                        // subsection is read.
                        String tempString[] = headerContent.split(" ");

                        int startObjNum = Integer.parseInt(tempString[0]);
                        int endObjNum = Integer.parseInt(tempString[1]);

                        long offsetLong = DEFAULT_OFFSET;
                        int generation = DEFAULT_OFFSET;

                        byte[] xrefBuffer = new byte[20];

                        // Rejects a table whose entries cannot fit in the file: "0 100000" needs
                        // 2,000,000 bytes of entries, more than a 1 MB file holds.
                        if (startObjNum < DEFAULT_OFFSET || endObjNum < startObjNum
                                || (long) (endObjNum - startObjNum) * xrefBuffer.length > fileLength) {
                            throw new IOException("Invalid xref table size");
                        }

                        int objNum = startObjNum;

                        // In-use entries become PdfObjects in table order after an offset check
                        // against the file length. Free entries are skipped, so list index n − 1
                        // is object n only while objects 1 to n are all in use.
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

                        // Each trailer line is tested for /Size, /Info and /Root in that order
                        // with the first hit winning; a /Font key is noted only on a line that has
                        // none of them.
                        while ((line = fileInput.readLine()) != null &&
                                !line.contains("startxref")) {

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

                        // With no /Font in the trailer, the first 50 bytes of each object after
                        // list index 0 are searched for /Font, and the first object that has it
                        // becomes the font the page will name as /F0.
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
                                // With ten in-use objects the reference names object 11, and
                                // writeEmbeddedFont appends the font objects later.
                                fontObjectNumber = pdfObjects.size() + 1;
                            }
                        }

                        //pdf object where root is stored
                        PdfObject fileRoot = pdfObjects.get(rootIndex);
                        // The root is read from its offset up to the next list entry's offset, so
                        // the root cannot be the last entry.
                        PdfObject fileRootNext = pdfObjects.get(rootIndex + 1);


                        //then read root file bytes
                        byte[] fileRootContent = readBytes(fileInput, fileRoot.getOffset(),
                                fileRootNext.getOffset());

                        int treeRefNumber = readRefNumber("/Pages", new String(fileRootContent));

                        // Text handed to injectFontRef: a line break, /Font << /F0 N 0 R, a line
                        // break and >>. With fontObjectNumber 11 it names "/F0 11 0 R".
                        String fontRefData = String.format(Locale.US, "%s%s %s /F0 %d 0 R%s%s", '\n', "/Font",
                                "<<", fontObjectNumber, '\n', ">>");

                        //pageIndex is the index of the page tree to be obtained from pdfObjects
                        int pageIndex = treeRefNumber - 1;

                        //page tree object and the object that follows it
                        PdfObject pdfPages = pdfObjects.get(pageIndex);
                        // The page tree object ends where the following list entry begins.
                        PdfObject pageTree = pdfObjects.get(pageIndex + 1);

                        //pdf pages content stored here
                        byte[] pdfPagesBytes = readBytes(fileInput, pdfPages.getOffset(),
                                pageTree.getOffset());

                        PageTree pdfMainPage = new PageTree(0, pdfPages.getObjectNumber(),
                                pdfPages.getGeneration(), pdfPages.getOffset());


                        //load lists of pdf pages from pdf pages tree
                        String data = new String(pdfPagesBytes);

                        // /Kids in writePageTree's layout, "[\n3 0 R\n7 0 R\n]", splits on R into
                        // "\n3 0 ", "\n7 0 " and "\n". The last piece has a single part and is
                        // skipped below, and the digit scan drops the leading line break of the
                        // others.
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

                        // currentPageNumber counts valid kid references from 1, so the n-th one is
                        // page n. pageData keeps the requested page's text with the font reference
                        // injected.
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
                                // The page object's bytes end at the offset of the next list
                                // entry, index pageObjectNumber.
                                PdfObject pagecontObjectNext = pdfObjects.get(pageObjectNumber);
                                ++currentPageNumber;

                                if (currentPageNumber == pdfPageNumber) {

                                    //read the bytes of the requested page object
                                    pageContents = readBytes(fileInput, pdfPageContent.getOffset(),
                                            pagecontObjectNext.getOffset());
                                    pageData = new String(pageContents);

                                    // pageNeedsFontRef is taken before injection; together with
                                    // fontIndex it picks one of the two copy strategies below.
                                    pageNeedsFontRef = !pageData.contains("/Font");
                                    pdfPageIndex = pdfList_index;

                                    pageData = PdfPage.injectFontRef(pageData, fontRefData);

                                    // An empty result from injectFontRef aborts the rewrite; any
                                    // other result ends the search over the kids.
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


                        // Set when the object-by-object copy below reaches the content object; the
                        // content object's offset is then moved to where the new stream begins.
                        boolean rewriteOldObjects = false;

                        int pageContObjectNumber = pdfContent.getObjectNumber();
                        // The content object's old offset, stored by renderPage. In the fast
                        // branch it is also the number of leading bytes copied unchanged, so the
                        // new stream starts at the same offset.
                        long oldLength = pdfContent.getOffset();

                        byte[] fileContent;

                        // Fast path when a font object already exists and the page already names a
                        // font: the file is copied byte for byte up to the content object, so
                        // every earlier object keeps its offset. Otherwise the page object changes
                        // size, so earlier objects are copied one by one and each records its new
                        // offset.
                        if (fontIndex != -1 && !pageNeedsFontRef) {
                            //copy everything before the page content object unchanged
                            streamOffset.offset = DEFAULT_OFFSET;
                            fileInput.seek(DEFAULT_OFFSET);

                            long remaining = oldLength;
                            int bytesToRead;
                            int segment_len;
                            int numRead;
                            int readOffset;

                            // Copies in bufferSize chunks. The inner loop repeats reads until a
                            // chunk is complete, and a chunk that stays short at end of file ends
                            // the rewrite with an error.
                            while (remaining > DEFAULT_OFFSET) {

                                bytesToRead = (int) Math.min(bufferSize, remaining);

                                segment_len = bytesToRead;

                                readOffset = DEFAULT_OFFSET;

                                while (bytesToRead > DEFAULT_OFFSET) {
                                    numRead = fileInput
                                            .read(headerBuffer, readOffset, bytesToRead);
                                    if (numRead < DEFAULT_OFFSET) {
                                        break;
                                    }
                                    bytesToRead -= numRead;
                                    readOffset += numRead;
                                }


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
                                streamOffset.offset += segment_len;
                            }
                        } else {
                            // Walks the list in table order and stops at the content object. Each
                            // object is copied from its offset to the next entry's offset, so the
                            // list has to be in file order up to there.
                            objNum = DEFAULT_OFFSET;
                            streamOffset.offset = DEFAULT_OFFSET;
                            fileInput.seek(DEFAULT_OFFSET);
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

                                long segmentSTart = startOffset;

                                // Before the first listed object, the file's leading bytes, the
                                // header and anything before object 1, are copied unchanged.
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

                                // The new offset is recorded before the bytes go out; the xref
                                // built at the end takes its offsets from these same objects.
                                pdfObject.setOffset(streamOffset.offset);

                                // An object runs to the next entry's old offset, or to the old
                                // xref for the last entry.
                                long segmentEnd = objNum < pdfObjects.size() - 1 ?
                                        pdfObjects
                                                .get(objNum + 1).getOffset() :
                                        xrefOffset;

                                // The requested page object is written from the modified text in
                                // pageData instead of its old bytes, which is how the /Font
                                // reference reaches the file.
                                if (objNum == pdfPageIndex) {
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

                        // The old content object is read from its old offset up to entry
                        // pageContObjectNumber's offset. Neither loop above has changed these two
                        // offsets yet, so both still point into the source file.
                        PdfObject pageObjectOld = pdfObjects.get(pageContObjectNumber - 1);
                        PdfObject pageObjectOldNext = pdfObjects.get(pageContObjectNumber);

                        byte[] oldPageBytes = readBytes(fileInput, pageObjectOld.getOffset(), pageObjectOldNext.getOffset());

                        // Only the object-by-object branch moves the content object; in the fast
                        // branch the copied prefix is exactly as long as the old offset, so the
                        // offset is still correct.
                        if (rewriteOldObjects) {
                            pageObjectOld.setOffset(streamOffset.offset);
                        }
                        String oldPageBytesString = new String(oldPageBytes);

                        // The old stream's /Length and /Filter are read from the object text, and
                        // the stream body starts just after the "stream" keyword and its line
                        // break.
                        long pageLength = readLongAfter(
                                "/Length", oldPageBytesString);
                        String filterType = readTokenAfter(
                                "/Filter", oldPageBytesString);
                        String pageStreamContent = decodeStreamContent(oldPageBytes, indexAfterMarker("stream", oldPageBytesString), pageLength, filterType);
                        StringBuilder pdfPageStream = new StringBuilder();

                        //splice the new text runs into the old page content stream
                        if (!pdfRaw) {
                            int streamIndex = DEFAULT_OFFSET;
                            // Each text run replaces part of the old stream: text up to and
                            // including getRowIndex() is kept, toHexGlyphs() is inserted and
                            // copying resumes at getColumnIndex(). With rowIndex 40 and
                            // columnIndex 55, characters 0 to 40 stay, the glyphs follow and the
                            // copy goes on from 55. When the brackets do not match, streamIndex
                            // stays 0 and the old stream is copied whole.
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
                        // In raw mode the stream is built wholly from pdfContent, and the old
                        // operators are dropped.
                        if(pdfRaw) {
                            compressedPageContent = deflate(pdfContent.buildStream());
                        }
                        else{
                            compressedPageContent = deflate(pdfPageStream.toString().getBytes(StandardCharsets.US_ASCII));
                        }
                        String pageDataWrap = String.format("%s%s", pdfContent.header(), '\n');

                        // The object keeps the header pdfContent gives it; only /Length, the
                        // deflated size, and /Filter /FlateDecode go into its dictionary.
                        String modifiedPageHeader = pageDataWrap
                                + "<<"
                                + String.format(Locale.US, "%s %d%s", "/Length", compressedPageContent.length, '\n')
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

                        // The end markers match writePage: CR LF, endstream, LF, the object end
                        // marker and LF.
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

                            // Entries from list index pageContObjectNumber on, the objects
                            // numbered after the content object, are copied behind the new stream
                            // in order of their old offsets, each up to the next one's old offset
                            // or up to the old xref.
                            ArrayList<PdfObject> sorted = new ArrayList<>();

                            int i_obj = pageContObjectNumber;

                            while (i_obj < pdfObjects.size()) {
                                sorted.add(pdfObjects.get(i_obj));
                                ++i_obj;
                            }

                            // The sorted list holds the same PdfObject instances, so the offsets
                            // set below are seen through pdfObjects when the xref is written.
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

                        // Without a font object in the source, the embedded font is written after
                        // the copied objects and its objects are appended to pdfObjects, using a
                        // counter that starts at the current list size.
                        if (fontIndex == -1) {
                            int fontResult = writeEmbeddedFont(outputStream, streamOffset,
                                    new ImageCounter(pdfObjects.size()), pdfObjects,

                                    MainActivity.getFolderPath("SkanAppPlus/Config") + File.separator);
                            if (fontResult != 0) {
                                errorMessage.append(String.format("%s %s%s %d", MainActivity.getLocalizedString("error_file_save"), System.getProperty("line.separator"), MainActivity.getLocalizedString("error_number"), 10));
                                return false;
                            }
                        }

                        // Table size is the free entry 0 plus every listed object, and
                        // pdfObjects.size() already includes any font objects appended above; 16
                        // listed objects give the header "0 17".
                        objNum = pdfObjects.size() + 1;

                        long newXrefOffset = streamOffset.offset;

                        footerOther = String.format(Locale.US, "%s%s%d %d%s", "xref", '\n',
                                0, objNum, "\r" + "\n")
                                .getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        // Entry 0 heads the free list with generation 65535, as the PDF format
                        // requires.
                        footerOther = String.format(Locale.US, "%010d %05d f%s", 0, 65535,
                                "\r" + "\n").getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        // Entries go out in object-number order so that the n-th entry after entry
                        // 0 describes object n.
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
                            // Each entry is exactly 20 bytes, such as "0000001234 00000 n\r\n",
                            // the same size the 20-byte readers in this class expect.
                            String entry = String.format(Locale.US, "%010d %05d n%s", pdfObject.getOffset(),
                                    pdfObject.getGeneration(), "\r" + "\n");
                            byte[] entryBytes = entry.getBytes(StandardCharsets.US_ASCII);
                            outputStream.write(entryBytes, 0, entryBytes.length);

                            streamOffset.offset += entryBytes.length;

                            ++pdf_index;
                        }

                        // An /Info entry is required: with infoIndex at -1 the get throws and the
                        // catch reports the failure.
                        footerOther = String.format(Locale.US, "%s%s%s %s %d%s%s %s%s%s %s%s%s%s",

                                "trailer", "\r" + "\n",
                                "<<", "/Size",
                                objNum, '\n', "/Info", pdfObjects.get(infoIndex).reference(), '\n', "/Root",
                                pdfObjects.get(rootIndex).reference(), '\n', ">>", '\n')
                                .getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        // startxref points at the new table, whose offset was taken before its
                        // first byte was written.
                        footerOther = String.format(Locale.US, "%s%s%d%s%s", "startxref",
                                '\n', newXrefOffset, '\n', "%%EOF")
                                .getBytes(StandardCharsets.US_ASCII);

                        outputStream.write(footerOther, 0, footerOther.length);

                        streamOffset.offset += footerOther.length;

                        outputStream.flush();
                        // Flushing and syncing make sure the .x file is complete on disk before it
                        // is copied over the original.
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

                // The finished copy is copied to "<filePath>.temp", that file is renamed over the
                // original and the .x file is deleted; when the copy fails the original stays as
                // it was.
                String pdfPageModProcessPath = String.format("%s%s", filePath, ".temp");

                File updatedPdfPath = new File(pdfPageModProcessPath);

                    boolean copy_pdf = copyFile(newpdfFile,updatedPdfPath);

                    if (copy_pdf){

                        //replace the original file with the copy and drop the temporary file
                        updatedPdfPath.renameTo(file);
                        newpdfFile.delete();
                    }

            } catch (Exception e) {
                // Any exception, including an out-of-range list index from malformed input, ends
                // here with the exception message appended.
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

    // Replaces the image XObject of the target page with the bitmap, moves the objects
    // that follow it and writes a new xref table and trailer.
    public static boolean rewriteWithBitmap(String path, int  targetPage, GPDFContents contents, Bitmap bitmap,
                                            StringBuilder errorMessage){
        synchronized (REWRITE_LOCK) {
            final String NEWLINE = System.getProperty("line.separator");

            RandomAccessFile reader  = null;
            FileOutputStream writer = null;
            Position position = new Position(DEFAULT_OFFSET);
            byte[] bytes;


            try {
                File pdfFile = new File(path);
                if (!pdfFile.exists()) {
                    errorMessage.append(MainActivity.getLocalizedString("error_file_not_found"));
                    return false;
                }

                // With Temp folder "/t" and file "scan.pdf" the image rewrite is built in
                // "/t/scan.pdf.x".
                final String destinationFile = String.format("%s%s%s.x",
                        MainActivity.getFolderPath("SkanAppPlus/Temp"),File.separator, pdfFile.getName());
                File spdfFile =new File(destinationFile);
                writer = new FileOutputStream(spdfFile);

                if(pdfFile.length()>=bufferSize) {
                    position.offset = pdfFile.length() - bufferSize;

                    ArrayList<PdfObject> entryList = new ArrayList<>();


                    reader = new RandomAccessFile(pdfFile, "r");

                    reader.seek(position.offset);
                    bytes = new byte[bufferSize];
                    if (reader.read(bytes, 0, bufferSize) >= 0) {
                        String chunk = new String(bytes);
                        if (chunk.contains("startxref") || chunk.contains("%%EOF")) {
                            int xrefOffset = chunk.indexOf("startxref") + "startxref".length();
                            while (!isDigit(chunk.charAt(xrefOffset))) xrefOffset++;
                            int xrefEnd = chunk.indexOf("%%EOF");
                            while (!isDigit(chunk.charAt(xrefEnd))) xrefEnd--;
                            long startxrefOffset = Long.parseLong(chunk.substring(xrefOffset, (xrefEnd + 1)));

                            // xrefStart is the end of the last object while copying and, later,
                            // the start of the new table.
                            long xrefStart = position.offset = startxrefOffset;


                            int startSize =0;
                            int endSize = 0;

                            reader.seek(position.offset+"xref".length());

                            // Blank lines after "xref" are skipped; the first other line is the
                            // subsection header, a first object number and an exclusive end.
                            while(true) {
                                String line = reader.readLine();
                                if(line.isEmpty()) continue;

                                String [] sizeInfo = line.split(" ");
                                startSize = Integer.parseInt(sizeInfo[0]);
                                endSize = Integer.parseInt(sizeInfo[1]);
                                break;
                            }
                            // each xref entry is 20 bytes long
                            byte[] entryBytes = new byte[20];
                            // In-use entries become PdfObjects numbered by table position; free
                            // entries, including entry 0, are dropped.
                            for (int i = startSize; i < endSize; i++) {
                                reader.read(entryBytes, 0, entryBytes.length);
                                String line = new String(entryBytes);
                                String [] items = line.split(" ");
                                if(items.length==3) {
                                    long offset = Integer.parseInt(items[0]);
                                    int generation = Integer.parseInt(items[1]);
                                    if (items[2].charAt(0) == 'n') {
                                        PdfObject entry = new PdfObject(1, i, generation, offset);
                                        entryList.add(entry);
                                    }
                                }
                            }

                            String currentLine = null;

                            int rootEntryIndex  = -1;
                            int infoEntryIndex  = -1;

                            // Each trailer line is matched against one key only, and the first
                            // match wins. /Info and /Root are therefore both read only when they
                            // sit on different lines. infoEntryIndex holds the /Info index and
                            // rootEntryIndex the /Root index.
                            while ((currentLine = reader.readLine()) != null) {
                                if(currentLine.contains("startxref"))
                                    break;

                                if(currentLine.contains("/Size"))
                                    continue;

                                if(currentLine.contains("/Info")) {
                                    int value = readRefNumber("/Info",currentLine)-1;
                                    infoEntryIndex = value;
                                    continue;
                                }
                                if(currentLine.contains("/Root")) {
                                    int value = readRefNumber("/Root",currentLine)-1;
                                    rootEntryIndex = value;
                                    continue;
                                }
                            }

                            // The suffix after the error number shows where the method stopped: .1
                            // the tail could not be read, .2 no startxref or %%EOF, .3 no /Root,
                            // .4 no kids, .5 the page has no /XObject, .6 a malformed image
                            // reference, .7 a short read while copying, .8 the old image
                            // dictionary could not be parsed.
                            if (rootEntryIndex < 0) {
                                errorMessage.append(String.format("%s %s%s %d.3", MainActivity.getLocalizedString("error_file_save"), NEWLINE, MainActivity.getLocalizedString("error_number"), 10));
                                return false;
                            }

                            // Catalog and page tree are each read up to the next list entry's
                            // offset, so neither may be the last entry.
                            PdfObject entry0 = entryList.get(rootEntryIndex );
                            PdfObject entry1 = entryList.get(rootEntryIndex + 1);
                            byte []bC = readBytes(reader,entry0.getOffset(),entry1.getOffset());
                            String firstObj = new String(bC);
                            String find = "/Pages";
                            int pageRefNo = readRefNumber(find,firstObj)-1;
                            entry0 = entryList.get(pageRefNo);
                            PdfObject entryTemp = entryList.get(pageRefNo + 1);

                            bC = readBytes(reader,entry0.getOffset(),entryTemp.getOffset());
                            new PageTree(0, entry0.getObjectNumber(), entry0.getGeneration(), entry0.getOffset());

                            String dictionary = new String(bC);
                            // The kids are cut from the first [ to the first ] of the page tree
                            // and split on R, as in rewritePdfPage.
                            int s0 = dictionary.indexOf("[");
                            int e0 = dictionary.indexOf("]");
                            String pageRef =  dictionary.substring(s0+"[".length(),e0);
                            String ref[] = pageRef.split("R");

                            if(ref.length<1){
                                errorMessage.append(String.format("%s %s%s %d.4",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                                return false;
                            }

                            int objectNumber =-1;
                            long startOffset =-1;
                            long endOffset =-1;
                            int generation =0;
                            int pageCount = 0;
                            int found = -1;


                            // Counts valid kid references from 1 and stops at targetPage; kids
                            // after it are not read.
                            for(int i = 0; i<ref.length;i++) {
                                String target = ref[i];
                                String token[] = target.split(" ");
                                if (token.length < 2) continue;

                                target = token[0];
                                int digit0 = 0;
                                while (digit0 < target.length() && !isDigit(target.charAt(digit0))) {
                                    digit0++;
                                }
                                int digit1 = digit0+1;
                                while (digit1 < target.length() && isDigit(target.charAt(digit1))) {
                                    digit1++;
                                }

                                int nObject = Integer.parseInt(target.substring(digit0, digit1));
                                PdfObject iEntry0 = entryList.get(nObject-1);
                                PdfObject iEntry1 = entryList.get(nObject);

                                pageCount++;
                                if(pageCount==targetPage) {
                                    bC = readBytes(reader, iEntry0.getOffset(), iEntry1.getOffset());
                                    String pageData = new String(bC);
                                    String xSearch = "/XObject";
                                    if (pageData.contains(xSearch)) {
                                        // Parses the first /XObject entry of the page: the text
                                        // from after the key to the first R is split on spaces,
                                        // and its last two tokens are the object number and
                                        // generation. "/XObject << /Im0 9 0 R >>" yields " << /Im0
                                        // 9 0 ", giving object 9 and generation 0.
                                        int r0 = pageData.indexOf(xSearch) + xSearch.length();
                                        int r1 = r0+1;
                                        final char c = "R".charAt(0);
                                        while(pageData.charAt(r1)!=c) r1++;
                                        String refData = pageData.substring(r0,r1);
                                        String tokenStream[]  = refData.split(" ");
                                        if(tokenStream.length<2){
                                            errorMessage.append(String.format("%s %s%s %d.6",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                                            return false;
                                        }

                                        objectNumber = Integer.parseInt(tokenStream[tokenStream.length-2]);
                                        generation = Integer.parseInt(tokenStream[tokenStream.length-1]);

                                        // The image's start offset is found by object number, not
                                        // by list index, so this lookup does not depend on the n −
                                        // 1 numbering rule.
                                        for(int j=0;j<entryList.size();j++){
                                            PdfObject candidate =  entryList.get(j);
                                            if(candidate.getObjectNumber()==objectNumber){
                                                found = j;
                                                startOffset = candidate.getOffset();
                                                break;
                                            }
                                        }
                                        boolean last = true;
                                        // The image ends at the smallest object offset greater
                                        // than its start; the surrounding loop body runs once.
                                        while(true&&last){
                                            // end of the image object: the nearest offset after its start
                                            for(int j=0;j<entryList.size();j++){
                                                PdfObject candidate =  entryList.get(j);
                                                if(candidate.getOffset()>startOffset){
                                                    if(endOffset==-1)
                                                        endOffset = candidate.getOffset();
                                                    else if (candidate.getOffset()<endOffset)
                                                        endOffset = candidate.getOffset();
                                                }
                                            }
                                            last = false;
                                        }
                                    } else {
                                        errorMessage.append(String.format("%s %s%s %d.5",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                                        return false;
                                    }
                                    break;
                                }
                            }

                            // With no object after the image, it ends at the xref table.
                            if(endOffset==-1) endOffset = xrefStart;

                            position.offset = DEFAULT_OFFSET;
                            reader.seek(DEFAULT_OFFSET);

                            // The file is copied unchanged from byte 0 up to the old image, so
                            // every object before it keeps its offset and its xref entry stays
                            // valid.
                            long remain = startOffset;
                            while(remain>0){
                                long dataLen = Math.min(bufferSize,remain);
                                int  len = (int)dataLen;
                                int need = len;
                                int offset = 0;
                                int nBytes;
                                while(need>0 && (nBytes = reader.read(bytes, offset, need)) >= 0)
                                {
                                    offset += nBytes;
                                    need -= nBytes;
                                }

                                // A chunk that could not be read in full stops the rewrite; the
                                // finally block closes both files and the original is untouched.
                                if (need > 0) {
                                    errorMessage.append(String.format("%s %s%s %d.7",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                                    return false;
                                }
                                writer.write(bytes, 0, len);
                                position.offset+=dataLen;
                                remain-=dataLen;
                            }


                            try {
                                // The old image object's whole text, from its start to endOffset,
                                // is read to recover its dictionary.
                                bC = readBytes(reader, startOffset,endOffset);

                                dictionary = new String(bC);

                                readLongAfter("/Length", dictionary);
                                readTokenAfter("/Filter",dictionary);

                                // Only the dictionary before the stream keyword is parsed. The
                                // stream fields are then set for an 8-bit RGB JPEG; an old image
                                // with /DecodeParms is written as Flate PNG rows instead.
                                long streamPos = indexAfterMarker("stream",dictionary);

                                ImageCounter res0 = new ImageCounter(objectNumber-1);
                                PdfImage ps = new PdfImage(res0,generation, startOffset,"");

                                // Only the text before the stream data reaches parseDictionary, so
                                // binary image bytes are never scanned for keys.
                                dictionary = dictionary.substring(0,(int)streamPos);
                                if(ps.parseDictionary(dictionary)==false){
                                    errorMessage.append(String.format("%s %s%s %d.8",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                                    return false;
                                }
                                ps.setColorMode(ColorModeType.Color);
                                ps.setColors(3);
                                ps.setBitsPerComponent(8);
                                ps.setFilter("/DCTDecode");
                                ps.setColorSpace("/DeviceRGB");

                                // writeImage records the image's new offset and advances position
                                // by everything it writes; a non-zero code returns false and
                                // leaves the original file in place.
                                int err = writeImage(writer,position,ps,bitmap,errorMessage);
                                if(err!=0){
                                    return false;
                                }
                                if(found<entryList.size()) {
                                    // objects following the image are copied in file order behind the new image
                                    ArrayList<PdfObject> workList = new ArrayList<>();
                                    // List index objectNumber holds object objectNumber + 1 under
                                    // the numbering rule, so these are the objects numbered after
                                    // the image.
                                    for(int i=objectNumber;i<entryList.size();i++) workList.add(entryList.get(i));
                                    Collections.sort(workList, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return compareByOffset((PdfObject) o1, (PdfObject) o2);
                                        }
                                        public int compareByOffset(PdfObject o1, PdfObject o2) {
                                            if (o1.getOffset() < o2.getOffset()) return -1;
                                            if (o1.getOffset() > o2.getOffset()) return 1;
                                            return 0;
                                        }
                                    });
                                    // Each object is copied from its old offset to the next one's
                                    // old offset, or to the old xref for the last, and its offset
                                    // is updated to where it now starts.
                                    for(int i=0;i<workList.size();i++){
                                        PdfObject iEntry = workList.get(i);
                                        long startObj = iEntry.getOffset();
                                        iEntry.setOffset(position.offset);
                                        long endObj =xrefStart;
                                        if(i<workList.size()-1) endObj = workList.get(i+1).getOffset();

                                        bC = readBytes(reader, startObj,endObj);
                                        writer.write(bC, 0, bC.length);
                                        position.offset+=bC.length;
                                    }
                                }

                                // Size counts the free entry 0 plus every listed object.
                                int size  = entryList.size()+1;
                                xrefStart = position.offset;

                                // The new table is a single subsection starting at 0; its entries
                                // follow in object-number order after the sort below.
                                firstObj  = String.format(Locale.US, "%s%s%d %d%s","xref",'\n',0,size,"\r\n");
                                bC = firstObj.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bC, 0, bC.length);
                                position.offset+=bC.length;

                                firstObj  = String.format(Locale.US, "%010d %05d f%s",0,65535,"\r\n");
                                bC = firstObj.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bC, 0, bC.length);
                                position.offset+=bC.length;


                                Collections.sort(entryList, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareByNumber((PdfObject) o1, (PdfObject) o2);
                                    }
                                    public int compareByNumber(PdfObject o1, PdfObject o2) {
                                        if (o1.getObjectNumber() < o2.getObjectNumber()) return -1;
                                        if (o1.getObjectNumber() > o2.getObjectNumber()) return 1;
                                        return 0;
                                    }
                                });
                                for(int i=0;i<entryList.size();i++){
                                    PdfObject iEntry = entryList.get(i);
                                    firstObj  = String.format(Locale.US, "%010d %05d n%s",iEntry.getOffset(),iEntry.getGeneration(),"\r\n");
                                    bC = firstObj.getBytes(StandardCharsets.US_ASCII);
                                    writer.write(bC, 0, bC.length);
                                    position.offset+= bC.length;
                                }
                                // infoEntryIndex has to be 0 or more; a file without /Info throws
                                // here and the catch reports it.
                                String temp  = String.format(Locale.US, "%s%s%s %s %d%s%s %s%s%s %s%s%s%s",
                                        "trailer","\r\n",
                                        "<<",
                                        "/Size",size,'\n',
                                        "/Info",entryList.get(infoEntryIndex).reference(),'\n',
                                        "/Root",entryList.get(rootEntryIndex).reference(),'\n',
                                        ">>",'\n');

                                bytes = temp.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bytes, 0, bytes.length);
                                position.offset+=bytes.length;

                                temp  = String.format(Locale.US, "%s%s%d%s%s",
                                        "startxref","\n",
                                        xrefStart,'\n',
                                        "%%EOF");
                                bytes = temp.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bytes, 0, bytes.length);
                                position.offset+=bytes.length;

                                writer.flush();

                                FileDescriptor fd = writer.getFD();
                                // Syncing before reader and writer are closed makes the .x file
                                // complete on disk before it is copied over the original.
                                fd.sync();
                                try {
                                    reader.close();
                                }catch (IOException e){e.printStackTrace();}

                                try {
                                    writer.flush();
                                    writer.close();
                                }catch (IOException e){e.printStackTrace();}

                                String stagPath = String.format("%s%s",path,".temp");
                                File stag =new File(stagPath);
                                // The finished .x file is copied to "<path>.temp", which is
                                // renamed over the original; the .x file is deleted only after a
                                // successful copy.
                                if(copyFile(spdfFile,stag)){
                                    stag.renameTo(pdfFile);
                                    spdfFile.delete();
                                }
                                if(reader !=null){
                                    try {
                                        reader.close();
                                    }catch (IOException e){e.printStackTrace();}
                                }

                                if(writer !=null){
                                    try {
                                        writer.flush();
                                        writer.close();
                                    }catch (IOException e){e.printStackTrace();}

                                }

                                return true;
                            }catch (Exception e){

                                errorMessage.append(String.format(
                                        "%s %s%s",MainActivity.getLocalizedString("error_file_save"),NEWLINE, e.getMessage()));


                                if(reader !=null){
                                    try {
                                        reader.close();
                                    }catch (IOException e2){e2.printStackTrace();}
                                }

                                if(writer !=null){
                                    try {
                                        writer.flush();
                                        writer.close();
                                    }catch (IOException e2){e2.printStackTrace();}

                                }
                                return false;
                            }
                        }else{
                            errorMessage.append(String.format("%s %s%s %d.2",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                        }
                    }else{
                        errorMessage.append(String.format("%s %s%s %d.1",MainActivity.getLocalizedString("error_file_save"),NEWLINE,MainActivity.getLocalizedString("error_number"), 10));
                    }
                }else{
                    errorMessage.append(MainActivity.getLocalizedString("error_file_not_found"));
                }
            } catch (Exception e) {

                errorMessage.append(String.format(
                        "%s %s%s",MainActivity.getLocalizedString("error_file_save"),NEWLINE, e.getMessage()));

            }finally {

                if(reader !=null){
                    try {
                        reader.close();
                    }catch (IOException e){e.printStackTrace();}
                }

                if(writer !=null){
                    try {
                        writer.flush();
                        writer.close();
                    }catch (IOException e){e.printStackTrace();}

                }
            }

            return false;
        }
    }

	/**
	 * Decodes the image of page pageNumber (1-based) in the PDF at fileName and returns it as a
	 * mutable Bitmap, or null. /Keywords of the info object are appended to subject, decoded as
	 * UTF-16BE. When resultContents is given it receives the page's content object number,
	 * generation, old offset and parsed operators, which rewritePdfPage needs later. Only
	 * /FlateDecode and /DCTDecode images are decoded; with any other filter the found page gives
	 * null.
	 */
	public static Bitmap renderPage(String fileName, int pageNumber, StringBuilder subject, GPDFContents resultContents) {
		Bitmap image = null;
		
			synchronized (RENDER_LOCK) {

			int currentPage = 0;

			Position fileOffset = new Position(0L);

			File file = new File(fileName);
			String name = file.getName();
			fileName.lastIndexOf(name);
			int lengthExt = name.lastIndexOf(".");
			if (lengthExt < 0) {
				return null; // no extension
			}
			if (file.length() < bufferSize)
				return null;
			fileOffset.offset = file.length() - bufferSize;

			ArrayList<PdfObject> xref = new ArrayList<PdfObject>();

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

	        		// Entries are 20 bytes each: offset, generation and n or f. In-use entries are
	        		// listed in table order, so object n is found at index n − 1 while objects 1
	        		// to n are all in use.
	        		byte[] entry = new byte[20];

	        		for (int i=start;i<end;i++) {
	        			raf.read(entry, 0, entry.length);
	        			String entry1 = new String(entry);
	        			array =  entry1.split(" ");
	        			if (array.length==3) {
	        				long offset = Integer.parseInt(array[0]);
	        				int gen = Integer.parseInt(array[1]);
	        				if (array[2].charAt(0)=='n') {
	        					xref.add(new PdfObject(1, i, gen, offset));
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
	        		
	        		// Each object's length field now holds its end offset, and the last object
	        		// ends at the xref table.
	        		computeEntryLengths(xref, xrefOffset);
	        		
	        		if (infoRef>=0) {
	        			
	        			// get metadata
	        			PdfObject info = xref.get(infoRef);
	        			byte[] object = readBytes(raf, info.getOffset(), info.getLength());
	        			
	        			String objectString = new String(object);
	        			// get keywords
	        			byte[] keywordBytes = extractBytesBetween(object, "/Keywords", objectString, '(', ')');
	        			// The keyword bytes lie between the first ( and the next ) after
	        			// /Keywords; they are located through the string and copied by the same
	        			// indices from the raw bytes.
	        			if (keywordBytes!=null) {
	        				subject.append(new String(keywordBytes, StandardCharsets.UTF_16BE));	// UTF16-BE
	        			}
	        		}
	        		// get root
	        			PdfObject root = xref.get(rootRef);
	        			byte[] object = readBytes(raf, root.getOffset(), root.getLength());
	        			
	        			String block = new String(object);
	        			
	        			int pagesRef = readRefNumber("/Pages", block);
	        			
	        			PdfObject pages = xref.get(pagesRef-1);
	        			byte[] pageBytes = readBytes(raf, pages.getOffset(), pages.getLength());
	        			
	        			PageTree treeBranch = new PageTree(currentPage, pages.getObjectNumber(), pages.getGeneration(), pages.getOffset());

	        				String pagesBlock = new String(pageBytes);
	        				int firstBracket = pagesBlock.indexOf("[");
	        				int secondBracket = pagesBlock.indexOf("]");
	        				// Kids are split as in getPageCount; with one reference per line each
	        				// piece starts with a line break, which trim removes.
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
		        				for (beginIndex = 0; beginIndex < length && !isDigit(ref.charAt(beginIndex)); beginIndex++) {}
		        				int endIndex;
		        				for (endIndex = beginIndex + 1; endIndex < length && isDigit(ref.charAt(endIndex)); endIndex++) {}
		        				pagesRef = Integer.parseInt(ref.substring(beginIndex, endIndex));
		        				// read the ref
		        				PdfObject page = xref.get(pagesRef - 1);
		        				
		        				pageBytes = readBytes(raf, page.getOffset(), page.getLength());
		        				
		        				PdfPage pdfPage = new PdfPage(-1, page.getObjectNumber(), page.getGeneration(), page.getOffset());
		        				// A page that cannot be parsed ends the render with null, even
		        				// when it lies before the requested page.
		        				boolean parsed = PdfPage.parseRawPage(pdfPage, pageBytes, xref);
		        				if (!parsed) {
		        					return null;}
		        				PdfObject resourcesEntry = null;
		        				// An image still numbered 0 after the page is parsed is looked up
		        				// in the page's resources object.
		        				if (pdfPage.getImage().getObjectNumber()==0 && (resourcesEntry = pdfPage.getResources())!=null) {
		        					byte[] resourceBytes = readBytes(raf, resourcesEntry.getOffset(), resourcesEntry.getLength());
		        					parsed = PdfPage.parseResources(pdfPage, resourceBytes, xref);
		        					if (!parsed) {
	        						return null;}
		        				}
	        						long rsrOffset = pdfPage.getImage().getOffset();
							      	byteBuffer = new byte[bufferSize];
								raf.seek(rsrOffset);
		        					// Reads up to bufferSize bytes of the image object; the loop
		        					// stops at end of file or once the buffer is full.
		        					int total = byteBuffer.length;
		        					int read;
		        					int offset0 = 0;
								while ((read = raf.read(byteBuffer, offset0, total)) >=0 && (total -= read) > 0) offset0 += read;
			        				String rsrString = new String(byteBuffer);
								// Width, height and bits per component come from the image
								// dictionary; colorType stays 1 unless the filter is /FlateDecode,
								// where 0 marks the grey PNG rebuilt below.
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
							  
								// Absolute offset of the first stream byte: the object's offset
								// plus the index just past "stream" and its line break.
								long streamOffset = rsrOffset + indexAfterMarker("stream", rsrString);
								// Every parsed page advances currentPage, but the stream is read
								// and decoded only for the requested one.
								if (++currentPage==pageNumber) {	// avoid creating bitmap unless we require it
									// A length that is negative, too large for an array or running
									// past the end of the file returns null before any allocation.
									if (sectionLength < 0 || sectionLength > Integer.MAX_VALUE || sectionLength > raf.length() - streamOffset) {
										return null;	// stream length does not fit the file
									}
									raf.seek(streamOffset);
									byte[] imageBuffer = new byte[(int) sectionLength];	// get the body of the image
			        					total = imageBuffer.length;
			        					offset0 = 0;
									while ((read = raf.read(imageBuffer, offset0, total)) >=0 && (total -= read) > 0) offset0 += read;
									
									switch (filter) {
									case "/FlateDecode": {
										// wrap the zlib stream into PNG chunks so that BitmapFactory can decode it
										byte[] header = createPngHeader(w, h, bpc, colorType, 0, 0, 0);
										byte[] endChunk = createPngFooter();
										// Room for one full IDAT chunk: 4 length bytes, 4 type
										// bytes, 8192 data bytes and 4 CRC bytes, 8204 in total.
										byte[] chunkBytes = new byte[8204];

										int blockSize = 8192;
										// A PNG is rebuilt around the Flate data so BitmapFactory
										// can decode it: header, the data in IDAT chunks of at
										// most 8192 bytes, then IEND. A 20,000-byte stream makes
										// chunks of 8192, 8192 and 3616 bytes, so total is 3 × 12
										// + 20,000 = 20,036. This works for pages written by this
										// class, whose Flate image data is PNG IDAT data under a
										// PNG predictor, so each row already starts with its
										// filter byte.
										int blocks = imageBuffer.length / blockSize;
										// every chunk adds length, type and CRC: 12 bytes
										total = (imageBuffer.length % blockSize > 0 ? blocks + 1 : blocks) * 12 + imageBuffer.length;
										
										byte[] bytes = new byte[header.length + total + endChunk.length];
										System.arraycopy(header, 0, bytes, 0, header.length);
										int imageOffset = 0;
										int bytesOffset = header.length;
										int chunk = 0;
										PngChunkCrc pngOutput = new PngChunkCrc();
										int bytesLeft = imageBuffer.length;
										while (bytesLeft > 0) {
											if (blockSize > bytesLeft) {
												chunk = bytesLeft;
												bytesLeft = 0;
											}
											else {
												chunk = blockSize;
												bytesLeft -= blockSize;
											}
											if (chunk > 0) {
												ImageCounter cursor = new ImageCounter(0);
												// A fresh cursor writes the chunk length and type at
												// the start of chunkBytes for each chunk.
												PngChunkCrc.BigEndianCodec.writeInt(chunk, chunkBytes, cursor);
												PngChunkCrc.BigEndianCodec.writeInt(PngChunkCrc.idatType, chunkBytes, cursor);	// "IDAT"
												System.arraycopy(imageBuffer, imageOffset, chunkBytes, cursor.count, chunk);
												imageOffset += chunk;
												cursor.count += chunk;
												// appendChunkCrc is given the region from offset 4,
												// type then data; the copy below takes chunk + 12
												// bytes, from the length field through the CRC.
												pngOutput.appendChunkCrc(chunkBytes, 4, chunk);
												System.arraycopy(chunkBytes, 0, bytes, bytesOffset, chunk+12);
												bytesOffset += chunk+12;
											}
										}
										
										// copy end and decode the whole thing
										System.arraycopy(endChunk, 0, bytes, bytesOffset, endChunk.length);

										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inMutable = true;
						
										// inMutable asks for a bitmap the caller may draw on.
										image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
										break;
									}
									case "/DCTDecode": {
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inMutable = true;
										// JPEG data is decoded directly as stored.
										image = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, options);
										
										break;
									}
									}
									// The content object is described for rewritePdfPage: number,
									// generation and old offset, then its stream text, inflated
									// when /FlateDecode, is handed to parseContent.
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
			                    		  		byte[] contentsBuffer = inflate(imageBuffer);
			                    		  		if (contentsBuffer!=null) contentsBuilder.append(new String(contentsBuffer, StandardCharsets.US_ASCII));
			                    		  		
			        	                    	} else {
			        	                    		contentsBuilder.append(new String(imageBuffer, StandardCharsets.US_ASCII));
			        				}
			        				resultContents.parseContent(contentsBuilder.toString());
									}
									return image;
								}
						}
				// Reached when the kids run out before pageNumber, for example with pageNumber 0
				// or one past the last page.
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
    * Copies the buffer's remaining bytes through a duplicate, so the caller's position is left
    * where it was, and decodes them with the default charset.
    */
   public static String bufferToString(ByteBuffer byteBuffer) {
	byte[] array = new byte[byteBuffer.remaining()];
    ByteBuffer duplicate = byteBuffer.duplicate();
	duplicate.get(array);
	
    return new String(array);
	}

	public static final int RESULT_2 = 2;
	public static final int RESULT_3 = 3;
	public static final int RESULT_4 = 4;
	public static final int RESULT_7 = 7;
	// estimated size of one page besides its image stream
	public static final int PAGE_SIZE_ESTIMATE = 18000;
	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;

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

		// Works through the instance fields objects, catalogIndex, infoIndex and pagesIndex, which
		// describe the source file once this has run. Each slice is written as header, info, any
		// objects between info and catalog, catalog, a page tree naming only the slice's pages,
		// then each page's page, contents, graphics state and image objects, and last
		// writeXrefTable.
		final Position position = new Position(0);


		final File pdfIn = new File(pdfPath);
		final String filename = pdfIn.getName();
		final String basename;
		{
			final String fullPath = pdfIn.getAbsolutePath();
			// basename is the source's folder including its trailing separator; the finished
			// slices end up there as name-1.pdf, name-2.pdf and so on.
			basename = fullPath.substring(0, fullPath.lastIndexOf(filename));
		}
		// A name without an extension returns 12, a file shorter than the tail window 10.
		if(filename.lastIndexOf(".") < 0) {
			return 12;
		}


		// Read location of Cross-reference table
		if(pdfIn.length() < bufferSize) {
			return 10;
		}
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
				bytesRead = pdfRead.read(xrefLine, 0, xrefLine.length);
				line = new String(xrefLine);
				String[] objectRef = line.split(" ");

				if(objectRef.length == 3 ) {
					objectOffset = Integer.parseInt(objectRef[0]);
					objectGen = Integer.parseInt(objectRef[1]);
					// only objects in use
					if(objectRef[2].charAt(0) == 'n') {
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

			r = objects.get(catalogIndex);
			r1 = objects.get(catalogIndex + 1);	        			
			// The catalog runs to the next list entry, and its /Pages reference gives pagesIndex
			// by the n − 1 rule.
			bytes = readBytes(pdfRead, r.getOffset(), r1.getOffset());
			line = new String(bytes);
			pagesIndex = readRefNumber("/Pages", line) - 1;

			r = objects.get(pagesIndex);
			r1 = objects.get(pagesIndex + 1);	        			
			bytes = readBytes(pdfRead, r.getOffset(), r1.getOffset());

			// pages collects the parsed kids; slices later take their pages from it by index.
			pages = new PageTree(0, r.getObjectNumber(), r.getGeneration(), r.getOffset());
			line = new String(bytes);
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
			// slice records the current run of pages: setNumber holds its first page index,
			// setGeneration its last and setLength its estimated size.
			XrefEntry slice = new XrefEntry();

			for(String kid:kids) {
				childRefIden = kid.split(" ");

				if(childRefIden.length >= 2) {
					childRef = childRefIden[0];

					// object number: the first run of digits
					int i1 = 0;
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
					// The page object is read up to the next list entry's offset, so object
					// childNumber must not be the last entry.
					r1 = objects.get(childNumber);	        	
					bytes = readBytes(pdfRead, r.getOffset(), r1.getOffset());

					final PdfPage child = new PdfPage(childIndex, 
							r.getObjectNumber(), 
							r.getGeneration(), 
							r.getOffset());

					// A page parseRawPage rejects ends the split with 10.
					boolean parsed = PdfPage.parseRawPage(child, bytes, objects);

					if(!parsed) {
						return 10;
					}

					// seek the image bytes here.
					final long seekOffset = child.getImage().getOffset();

					// Only the image's /Length is needed for the size estimate, so just the
					// dictionary window at its start is read.
					final byte[] readAfter = new byte[bufferSize];							
					pdfRead.seek(seekOffset);

					int offset = 0;
					int maxLength = readAfter.length;
					int r2;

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
					if(slice.hasNumber() && totalSize + PAGE_SIZE_ESTIMATE + length > maxSize) {
						slice.setLength(totalSize);
						chunks.add(slice);
						slice = new XrefEntry();
						totalSize = 4096L;
					}

					// childIndex starts at -1, so the first page that passes the check is index 0.
					childIndex++;

					if(!slice.hasNumber()) {
						slice.setNumber(childIndex);
					}
					slice.setGeneration(childIndex);

					// Sizes build up from 4096 plus length + 18000 per page. With maxSize
					// 1,000,000 and 300,000-byte images, pages 0 to 2 reach 958,096 and page 3
					// would reach 1,276,096, so it opens a new slice. A slice always takes its
					// first page, since the check needs hasNumber, so a single oversized page
					// forms its own slice.
					totalSize += length + PAGE_SIZE_ESTIMATE;
				}
			}
			// slice may remain to be added
			slice.setLength(totalSize);
			// The last slice is added after the loop; with no kid parsed it carries no page
			// number.
			chunks.add(slice);			

			int sliceNumber = 0;
			String slicePath;// path of slices
			String tempSlicePath; // path while writing
			for(XrefEntry section : chunks) {
				section.getOffset();
				final int firstChild = section.getNumber();
				final int lastChild = section.getGeneration();
				// Slice pages run from firstChild to lastChild inclusive, so numbers 3 and 5 give
				// 3 pages.
				final int numberOfPages = lastChild - firstChild + 1;

				int lastDot = filename.lastIndexOf(".");
				// scan.pdf as slice 2 becomes scan-2.pdf, written first under outputPrefix and
				// later copied beside the source.
				String name = String.format("%s-%d%s", 
						filename.substring(0, lastDot), 
						++sliceNumber, 
						filename.substring(lastDot));
				slicePath = String.format("%s%s", basename, name);
				tempSlicePath = String.format("%s%s", outputPrefix, name);

				section.setKey(slicePath);
				section.setValue(tempSlicePath);

				File newFile = new File(tempSlicePath);

				pdfWrite = null;
				try {
					pdfWrite = new FileOutputStream(newFile);

					Position newOffset = new Position(0);

					// Each slice gets its own header, and newOffset starts at 0 so the offsets
					// recorded below are positions in the slice file.
					int result = writeHeader(pdfWrite, newOffset);

					if(result != 0) {
						return result;
					}

					// copy infoObject
					PdfObject infoObject = objects.get(infoIndex);
					// set info's new location in file
					infoObject.setOffset(newOffset.offset);
					pdfRead.seek(infoObject.getOffset());
					// The info object runs up to the list entry that follows it, index
					// infoObject.getObjectNumber() under the numbering rule.
					PdfObject infoLast = objects.get(infoObject.getObjectNumber());
					bytes = readBytes(pdfRead, infoObject.getOffset(), infoLast.getOffset());
					pdfWrite.write(bytes, 0, bytes.length);
					newOffset.offset += (long) bytes.length;
					pdfWrite.flush();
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
					pages.setOffset(newOffset.offset);

					// The slice's tree node lists only its own pages and writes /Count
					// numberOfPages; its offset was set just above.
					result = writePageTreeRange(pdfWrite, newOffset, pages, firstChild, numberOfPages);

					if(result != 0) {
						return result;
					}

					// Each page's four objects are copied from old offset to the next one's old
					// offset in the order page, contents, graphics state, image, the order
					// writePage writes them in. Each gets its new offset for writeXrefTable.
					for(int i = firstChild; i <= lastChild; i++) {
						final PdfPage child = (PdfPage)pages.getChild(i);
						contents = child.getContents();
						extend = child.getGState();
						image = child.getImage();

						pdfRead.seek(child.getOffset());
						bytes = readBytes(pdfRead, child.getOffset(), contents.getOffset());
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
						// The image runs to the following list entry, or to the xref when it is
						// the last object.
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

					// The slice's first page index is passed as pageCount and its number of pages
					// as tempCount.
					writeXrefTable(pdfWrite, newOffset, pages, firstChild, numberOfPages);		        	

				} catch(Exception x) {			
					AppLog.appendLog(String.format("parsedSplit. Ex:%s pdfPath:%s", 
							x.getMessage(), pdfPath), true);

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
				// Once all slices are written, each temporary file is copied to its final path
				// beside the source and removed; a failed create or copy returns 7.
				slicePath = section.getKey();
				tempSlicePath = section.getValue();

				File newFile = new File(slicePath);
				// copy file and return	        	
				if(!newFile.exists()) {
					if(!newFile.createNewFile()) {
						return 7;	
					}	        			
				}

				File oldFile = new File(tempSlicePath);

				if(!copyFile(oldFile, newFile)) {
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
	 * Reads the bytes from offset from up to the exclusive to. A short file leaves the rest
	 * zero-filled, and an exception, such as a negative size when to lies below from, returns
	 * null. Static synchronized, so it shares the class monitor with deflate, inflate and
	 * getPageCount(String).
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

    private String keywords, ocrDataPath;

    /**
     * Index of the first character after marker and any CR or LF following it, where stream data
     * begins: "stream\r\nxyz" gives the index of x. An absent marker gives 0.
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
     * Returns the first token after marker, ending at whitespace, which includes the NUL bytes of
     * a zero-filled read window. "/Filter /FlateDecode\n" gives "/FlateDecode", and
     * "/Filter/DCTDecode" gives "/DCTDecode" too. An absent marker gives "".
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
     * Finds the first start character after marker, then the next end character, and copies the
     * bytes between them from wholeContents at the same indices, so string and byte indices have
     * to line up. "/Keywords (ab)" gives the two bytes of ab. Null when the marker is missing,
     * wholeContents is null or the end index is not inside wholeContents.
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
     * Parses the digits right after marker, allowing one character such as a space before them:
     * "/Length 1234\n" gives 1234 and "/Width2480" gives 2480. A missing marker gives 0.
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
     * Returns the object number of the reference after key. The generation is parsed too, so a
     * non-numeric one throws, but it is not returned. "/Root 1 0 R" gives 1 and "/Pages 2 0 R"
     * gives 2; the trailer loops test that the key is present before calling.
     */
    public static int readRefNumber(final String key, String content) {
        int startIdx = content.indexOf(key) + key.length();
        switch (key) {
            case "/Parent"://Go for next char
                break;
            case "/ExtGState":
            case "/XObject":
                // For /ExtGState and /XObject the value is a dictionary, so the scan moves to the
                // resource name and past it: "/XObject << /Im0 9 0 R >>" gives 9.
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
        // The number ends at the next space, so "12 0 R" parses 12.
        while (content.charAt(endIdx) != " ".charAt(0)) {
            endIdx++;
        }
        String objNumStr = content.substring(startIdx, endIdx + 1).trim();
        int objNum = Integer.parseInt(objNumStr);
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

        return objNum;
    }

    /**
     * Splits the PDF at processingPath into slices of about pdfOffset bytes through splitPdf and
     * returns its code, or 8 when the source is missing. filePath is the folder prefix where
     * slices are written first, and xrefEntries receives one entry per slice.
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

    /**
     * Makes the PDF at pdfPath from the page JPEGs, in list order. Each page image is written to
     * pageFileName (PNG for BW, JPEG at quality otherwise) with its record in the .dat file, fitted
     * and centred on the page, and generatePdf then writes the PDF with the OCR text layer when
     * ocrLangs is set. Returns 13 when there is no page or a page JPEG cannot be decoded, 5 when a
     * page image cannot be written, 10 when its record cannot be, otherwise generatePdf's code.
     * No paper size table, contrast or exposure step exists here: paperSizeIdx, increaseContrast
     * and compensateExposure are not applied, and pages keep the default page size.
     */
    public static int createPdf(String cacheFolder, String pdfPath, String renameFile, List<String> jpegs, int paperSizeIdx, int colorModeIdx,
                                boolean increaseContrast, boolean compensateExposure, int quality, String keywords, String ocrBaseDir, String ocrLangs, MessageDisplay host) {
        if (jpegs == null || jpegs.isEmpty()) {
            return 13;
        }
        // An unknown colour mode index falls back to Color.
        ColorModeType mode = ColorModeType.fromValue(colorModeIdx);
        if (mode == null) {
            mode = ColorModeType.Color;
        }
        PdfPageProcessor pdfProcessor = new PdfPageProcessor(pdfPath, renameFile, cacheFolder, jpegs.size(), keywords, ocrBaseDir, ocrLangs, host);
        for (int i = 0; i < jpegs.size(); i++) {
            int page = i + 1;
            // Pages are numbered from 1 in list order; page 1 also truncates the .dat file in
            // addTempPage.
            Bitmap bitmap = BitmapFactory.decodeFile(jpegs.get(i));
            if (bitmap == null) {
                AppLog.appendLog(String.format("createPdf. cannot decode page:%d file:%s", page, jpegs.get(i)), true);
                return 13;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(pdfProcessor.pageFileName(page, mode));
                // BW pages are saved as 8-bit grey PNG, other modes as JPEG at the given quality.
                if (mode == ColorModeType.BW) {
                    stream.write(grayPngBytes(bitmap));
                } else if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
                    return 5;
                }
            } catch (IOException e) {
                AppLog.appendLog(String.format("createPdf. page:%d Ex:%s", page, e.getMessage()), true);
                return 5;
            } finally {
                // The bitmap is recycled in every case, even after a failed write.
                bitmap.recycle();
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The fit geometry uses the processor's page size, 612 by 791 by default. For a 2480 ×
            // 3508 image the scale is min(612/2480, 791/3508) ≈ 0.2255, the left offset (612 −
            // 559.2) / 2 rounds to 26 and the top offset is 0.
            int pw = pdfProcessor.pageWidth;
            int ph = pdfProcessor.pageHeight;
            if (!pdfProcessor.addTempPage(page, mode, quality, pw, ph, fitCenterOffset(pw, ph, width, height),
                    fitCenterOffsetFloat(pw, ph, width, height), fitScaleFactor(pw, ph, width, height), width, height, "")) {
                return 10;
            }
        }
        // The PDF is written only after every page has its image file and its record.
        return pdfProcessor.generatePdf(host);
    }

    /**
     * An 8-bit grey PNG of the bitmap in one IDAT chunk, rows unfiltered, as writePage (Predictor
     * 14) and renderPage (grey PNG rebuilt from the Flate data) expect of a BW page.
     */
    private static byte[] grayPngBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width];
        // Each row starts with PNG filter type 0 (None).
        byte[] rows = new byte[(width + 1) * height];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            // row is the first pixel byte of line y; the byte before it is the row's filter type,
            // left at 0.
            int row = y * (width + 1) + 1;
            for (int x = 0; x < width; x++) {
                int c = pixels[x];
                // Integer luma with weights 299, 587 and 114 per thousand, so white (255, 255,
                // 255) stays 255 and pure red gives 76.
                rows[row + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        // All rows are deflated as one zlib stream, which becomes the single IDAT chunk.
        byte[] data = deflate(rows);
        byte[] header = createPngHeader(width, height, 8, 0, 0, 0, 0);
        byte[] footer = createPngFooter();
        // 33 header bytes, 12 bytes of IDAT length, type and CRC around the data, and 12 footer
        // bytes.
        byte[] png = new byte[header.length + 12 + data.length + footer.length];
        System.arraycopy(header, 0, png, 0, header.length);
        ImageCounter counter = new ImageCounter(header.length);
        PngChunkCrc.BigEndianCodec.writeInt(data.length, png, counter);
        PngChunkCrc.BigEndianCodec.writeInt(PngChunkCrc.idatType, png, counter);	// "IDAT"
        System.arraycopy(data, 0, png, counter.count, data.length);
        // The CRC covers IDAT's type and data, which start 4 bytes after the header.
        new PngChunkCrc().appendChunkCrc(png, header.length + 4, data.length);
        System.arraycopy(footer, 0, png, png.length - footer.length, footer.length);
        return png;
    }

    /**
     * Page image path in the cache: cachePrefix "/c/scan.pdf", page 3 and BW give
     * "/c/scan.pdf.3.png". addTempPage records the same name without cacheDir, and the readers
     * take its third dot-separated part as the page number, so this holds for a file name with one
     * dot, such as scan.pdf.
     */
    public String pageFileName(int pageNum, ColorModeType mode) {
        return String.format("%s.%d.%s", cachePrefix, pageNum, mode == ColorModeType.BW ? "png" : "jpg");
    }

    /**
     * Returns the whole .ocr file as US-ASCII, or "" when it is missing, cannot be read or
     * delivers fewer bytes than its length. Holds FILE_LOCK, the lock writeOcrFile writes under.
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

                // Reads until the buffer is full or the stream ends; rBytes above 0 afterwards
                // means fewer bytes arrived than the length reported.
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
     * Writes the OCR run as US-ASCII, which holds because every character of recognized text is
     * already hex encoded in it. A null or empty run still creates an empty file, and
     * writePagesInOrder treats any existing .ocr file as a cache hit, so a page whose OCR timed
     * out or found nothing is not recognized again until deleteTempFiles removes the file.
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

    public boolean addTempPage(int page, ColorModeType mode, int quality, int pageWidth, int pageHeight, int left, int top, float scale,
    int bmpWidth, int bmpHeight, String params) {
        synchronized (LOCK) {
            String fileName = "";
            FileWriter writer;
            try {
                writer = new FileWriter(mSearchFilePath, page != 1);
                if ((page == 1)) {
                    if (!writeHeader(writer)) {
                        return false;
                    }
                }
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

    private String formatFloatEntry(String field, float reading) {
        return String.format("%s%s%d%s", field, ":", (int) (reading * 1000), ";");
    }

    private boolean writeHeader(FileWriter writer) {
        String header = String.format("%s%s%s%s%s%s",
                formatIntEntry("pw", pageWidth),
                formatIntEntry("ph", pageHeight),
                formatIntEntry("pages", pageCount),
                formatStringEntry("kwd", keywords),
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

    private synchronized boolean parseSettings(String settings) {
        String[] fields = settings.split(";");
        if (fields.length < 4) {
            return false;
        }
        // One bit per required header field; cleared when the field is read
        int valueBits = 63;
        String param = "", value = "";
        for (String field : fields) {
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
                    keywords = (value);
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
        return (bitFlags > 0) ? 0 : pageNumber;
    }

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

        String parts[] = data.split(";");
        if(parts.length < 2) {
            return (null);
        }
        for(String cmd: parts) {
            String keyValue[];

            try {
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
        if(flags > 0) {
            return(null);
        }
        if(currentPageNum + 1 != sourcePage) {
            return(null);
        }
        PdfPage page = new PdfPage(currentPageNum, colorMode, quality, tempPath, objectCounter, 0, 0L);
        page.setTextLayout(textWidth, textHeight, textLeft, textTop, scale, cropWidth, cropHeight);
        page.setSize(cropWidth, cropHeight);
        if(!label.isEmpty()) {
            page.setLabel(label);
        }

        return(page);
    }

    /**
     * Reads the .dat page-list file at invalidPages. The first non-empty line is a header whose "pages" value gives
     * the count, and each later line may name a page. Returns the count only when every page from
     * 1 to that count appears; a missing page, a bad header or any exception gives 0.
     */
    private int getTempPageCount(String invalidPages) {
        int pageCount = 0;

        synchronized(LOCK) {
            FileReader fr = null;
            BufferedReader br = null;
            boolean started = false;
            int page = 0;

            HashSet<Integer> pageSet = new HashSet<Integer>();

            try {
                fr = new FileReader(invalidPages);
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
                        if(page <= 0) {
                            continue;
                        }
                        if(!pageSet.contains(page)) {
                            pageSet.add(page);
                        }
                    }
               }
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

    private int writePageTree(FileOutputStream writer, Position pos, PageTree node) {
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
        for(int i = 0; i < count; i++) {
            child = node.getChild(i);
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
        text.append(String.format(Locale.US, "%s %d%s", WIDTH, image.getWidth(), '\n')); //4 Write Width
        text.append(String.format(Locale.US, "%s %d%s", HEIGHT, image.getHeight(), '\n'));    //4 Write Height
        text.append(String.format("%s %s%s", COLORSPACE, image.getColorSpace(), '\n'));
        text.append(String.format(Locale.US, "%s %d%s", BITSPERCOMPONENT, image.getBitsPerComponent(), '\n'));
        text.append(String.format("%s %s%s", FILTER, image.getFilter(), '\n'));
        text.append(String.format(Locale.US, "%s %d%s", LENGTH, imageBytes.length, '\n'));   //3 Length
        if(image.isDecodeParms()) {
            text.append(String.format("%s%s", "/DecodeParms", '\n'));
            text.append(String.format("%s%s", "<<", '\n'));
            text.append(String.format(Locale.US, "%s %d%s", PREDICTOR, 14, '\n'));
            text.append(String.format(Locale.US, "%s %d%s", COLORS, image.getColors(), '\n'));
            text.append(String.format(Locale.US, "%s %d%s", COLUMNS, image.getWidth(), '\n'));
            text.append(String.format(Locale.US, "%s %d%s", BITSPERCOMPONENT, image.getBitsPerComponent(), '\n'));
            text.append(String.format("%s%s", ">>", '\n'));
        }

        text.append(String.format("%s%s", ">>", '\n'));    //4 Write >>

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

    private String getMediaBoxString() {
        String text = String.format("%s%s", "[", '\n');
        text += String.format(Locale.US, "%d %d %d %d%s", cropX, cropY, pageWidth, pageHeight, '\n');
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
    public static final int PARA_LEVEL                  = 1;
    public static final int SYMBOL_LEVEL = 4;
    public static final int PAGE_SEG_SINGLE_BLOCK_VERT_TEXT = 5;
    public static final int PAGE_SEG_SINGLE_LINE = 7;
    public static final int PAGE_SEG_SINGLE_WORD = 8;
    public static final int MIN_OCR_TIMEOUT_SECONDS = 10;
    public static final int MAX_OCR_TIMEOUT_SECONDS = 18000;
    private int mOriginX = 0;
    private int mOriginY = 0;

    private synchronized int writePagesInOrder(FileOutputStream fs, Position position, PageTree node, MessageDisplay messageDisplay)
    {

        int result;
        int count = node.childCount();

        for (int i = 0; i < count; ++i)
        {

            PdfObject iterateItem = node.getChild(i);
            if (iterateItem.getType() == 3) // page tree node
            {
                writePagesInOrder(fs, position, (PageTree) iterateItem, messageDisplay);
            }
            else
                if (iterateItem.getType() == 2) // page
                {
                    try
                    {
                        int pageNumber = ((PdfPage) iterateItem).getPageNumber();

                        if (pageNumber >= pageCount)
                        {
                            AppLog.appendLog(String.format("writePagesInOrder. node.getPageCount():%d idx:%d >= pageCount:%d", node.getPageCount() ,pageNumber, pageCount ), true);
                            return 2;
                        }

                        int moduleId = 4096;
                        if (isOcrReady())
                            moduleId = 20480;

                        PdfPage pdfPage = (PdfPage) iterateItem;

                        switch (pdfPage.getImage().getColorMode())
                        {
                            case BW:
                                moduleId |= 0x40000;
                                break;

                            case GrayScale:
                                moduleId |= 0x20000;
                                break;

                            case Color:
                                moduleId |= 0x10000;
                                break;
                        }


                        if (messageDisplay != null)
                            messageDisplay.onPdfStatus(moduleId, String.format("%d/%d", pageNumber + 1, pageCount));

                        if (isOcrReady())
                        {
                            try
                            {

                                // cacheDir is concatenated directly, so it must end with a path
                                // separator.
                                String imagePath = cacheDir + pdfPage.getImage().getName();
                                String ocrFileName = imagePath + ".ocr";

                                File fi = new File(ocrFileName);
                                if (fi.exists())
                                {
                                    String text = readOcrFile(fi);
                                    if (text != null && !text.isEmpty())
                                    {
                                        pdfPage.getContents().setExtraContent(text);
                                    }
                                }
                                else
                                {
                                    if (MainActivity.ocrTimeoutSeconds >= 10)
                                    {
                                        String text = runPageOcrWithTimeout(MainActivity.ocrTimeoutSeconds, 10, pdfPage, imagePath);

                                        if (text != null && !text.isEmpty())
                                            pdfPage.getContents().setExtraContent(text);

                                        //Write the OCR file to cache
                                        if(!writeOcrFile(text, fi))
                                        {
                                            if (fi.exists())
                                                fi.delete();
                                        }

                                    }
                                }

                            }
                            catch (OutOfMemoryError err)
                            {
                                String msg = String.format("writePagesInOrder %s", err.getMessage());
                                Log.e("PDF", msg);
                                AppLog.appendLog(msg, true);
                            }
                            catch (Exception ocrEx)
                            {
                                String msg = String.format("writePagesInOrder %s", ocrEx.getMessage());
                                Log.e("PDF", msg);
                                AppLog.appendLog(msg, true);
                            }
                        }

                        result = writePage(fs, position, node, pdfPage);
                        if (result != 0)
                            return result;

                    }
                    catch (Exception e)
                    {
                        String msg = String.format("writePagesInOrder page objNumber:%d ex:%s", iterateItem.getObjectNumber(), e.getMessage());
                        Log.e("GPDFDocument", msg);
                        AppLog.appendLog(msg, true);
                        result = 2;
                        return result;
                    }
                }
        }

        return 0;
    }

    //region Write
    private int writePage(FileOutputStream fs, Position position, PageTree parent, PdfPage page)
    {
        page.setOffset(position.offset);

        //Write page resource
        StringBuilder sb = new StringBuilder();

        String str = String.format("%s%s", page.header(), '\n');
        sb.append(str);

        str = String.format("%s", "<<");
        sb.append(str);

        str = String.format("%s %s%s", "/Type", "/Page", '\n');
        sb.append(str);

        str = String.format("%s %s%s", "/Parent", parent.reference(), '\n');
        sb.append(str);

        str = String.format("%s%s", "/Resources", '\n');
        sb.append(str);

        str = "<<";
        sb.append(str);


        str = String.format(" %s %s", "/ProcSet", PageTree.getProcSet());
        sb.append(str);

        str = String.format("%s %s", "/ExtGState", page.getGState().getResourceEntry());
        sb.append(str);

        str = String.format("%s %s", "/XObject", page.getImage().buildDictionary());
        sb.append(str);

        if (isOcrReady())
        {
            if (ocrFontIndex >= 0)
            {
                Type0Font fontObject = (Type0Font) objects.get(ocrFontIndex);
                str = String.format("%s %s", "/Font", fontObject.getResourceEntry());
                sb.append(str);
            }
        }

        str = String.format("%s%s", ">>", '\n');
        sb.append(str);

        str = String.format("%s %s%s", "/MediaBox", getMediaBoxString(), '\n');
        sb.append(str);

        str = String.format("%s %s%s", "/Contents", formatReference(page.getContents()), '\n');
        sb.append(str);

        str = String.format("%s%s", ">>", '\n');
        sb.append(str);

        str = String.format("%s%s", PdfObject.endMarker(), '\n');
        sb.append(str);

        //Write page resource data
        byte[] pageBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(pageBytes, 0, pageBytes.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }

        position.offset += pageBytes.length;

        //Write page contents

        GPDFContents contents = page.getContents();
        contents.setOffset(position.offset);

        byte[] rawContents = contents.buildStream();

        //Compress content operators
        byte[] btDeflate = deflate(rawContents);

        //Write content header and stream tag
        StringBuilder contentsHeader = new StringBuilder();

        str = String.format("%s%s", contents.header(), '\n');
        contentsHeader.append(str);

        str = "<<";
        contentsHeader.append(str);

        str = String.format(Locale.US, "%s %d%s", "/Length", btDeflate.length, '\n');
        contentsHeader.append(str);

        str = String.format("%s %s%s", "/Filter", "/FlateDecode", '\n');
        contentsHeader.append(str);

        str = String.format("%s%s", ">>", '\n');
        contentsHeader.append(str);

        str = String.format(" %s%s", "stream", "\r\n");
        contentsHeader.append(str);

        //Write page resource data
        byte[] contentsHeaderBytes = contentsHeader.toString().getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(contentsHeaderBytes, 0, contentsHeaderBytes.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += contentsHeaderBytes.length;

        //Write content date (after DEFLATE)
        try
        {
            fs.write(btDeflate, 0, btDeflate.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btDeflate.length;


        //Write content stream suffix
        String suffix = "";


        suffix = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n');
        byte[] btSuffix = suffix.getBytes(StandardCharsets.US_ASCII);

        try
        {
            fs.write(btSuffix, 0, btSuffix.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btSuffix.length;


        ExtGState gState = page.getGState();
        gState.setOffset(position.offset);

        StringBuilder sbGState = new StringBuilder();
        sbGState.append(String.format("%s%s", gState.header(), '\n'));
        sbGState.append(gState.getDictionary());
        sbGState.append(String.format("%s%s", PdfObject.endMarker(), '\n'));

        String sGState = sbGState.toString();
        byte[] btGState = sGState.getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btGState, 0, btGState.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }

        position.offset += btGState.length;

        //Write stream header and tag

        StringBuilder imageHeader = new StringBuilder();

        //Write image as stream
        PdfImage image = page.getImage();
        image.setOffset(position.offset);

        StringBuilder imageLog = new StringBuilder();
        byte[] btData = readImageStreamBytes(image, cacheDir, imageLog);

        if (btData == null)
            return 5;

        str = String.format("%s%s", image.header(), '\n');
        imageHeader.append(str);

        str = "<<";
        imageHeader.append(str);

        str = String.format(" %s %s%s", "/Type", "/XObject", '\n');
        imageHeader.append(str);

        str = String.format("%s %s%s", "/Subtype", "/Image", '\n');
        imageHeader.append(str);

        str = String.format(Locale.US, "%s %d%s", "/Width", image.getWidth(), '\n');
        imageHeader.append(str);

        str = String.format(Locale.US, "%s %d%s", "/Height", image.getHeight(), '\n');
        imageHeader.append(str);

        str = String.format("%s %s%s", "/ColorSpace", image.getColorSpace(), '\n');
        imageHeader.append(str);

        str = String.format(Locale.US, "%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n');
        imageHeader.append(str);

        str = String.format("%s %s%s", "/Filter", image.getFilter(), '\n');
        imageHeader.append(str);

        str = String.format(Locale.US, "%s %d%s", "/Length", btData.length, '\n');
        imageHeader.append(str);

        if (image.getColorMode() == ColorModeType.BW)
        {
            str = String.format("%s%s", "/DecodeParms", '\n');
            imageHeader.append(str);

            str = String.format("%s%s", "<<", '\n');
            imageHeader.append(str);

            // PNG "up" prediction
            str = String.format(Locale.US, "%s %d%s", "/Predictor", 14, '\n');
            imageHeader.append(str);

            str = String.format(Locale.US, "%s %d%s", "/Colors", image.getColors(), '\n');
            imageHeader.append(str);

            str = String.format(Locale.US, "%s %d%s", "/Columns", image.getWidth(), '\n');
            imageHeader.append(str);

            str = String.format(Locale.US, "%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n');
            imageHeader.append(str);

            str = String.format("%s%s", ">>", '\n');
            imageHeader.append(str);
        }

        str = String.format("%s%s", ">>", '\n');
        imageHeader.append(str);

        str = String.format(" %s%s", "stream", "\r\n");
        imageHeader.append(str);

        //Write page resource data
        byte[] imageHeaderBytes = imageHeader.toString().getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(imageHeaderBytes, 0, imageHeaderBytes.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += imageHeaderBytes.length;



        //Write buffer data
        try
        {
            fs.write(btData, 0, btData.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btData.length;


        //Write stream footer: EOL + end tag
        String suffix_back = "";

        suffix_back = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n');

        byte[] btSuffix_back = suffix_back.getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btSuffix_back, 0, btSuffix_back.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 2;
        }

        try
        {
            fs.flush();
            fs.getFD().sync();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        position.offset += btSuffix_back.length;

        return 0;
    }

    //endregion

    //region Utility
    private static synchronized byte[] deflate( byte[] input)
    {
        Deflater compressor = new Deflater(6);
        compressor.setInput(input);
        compressor.finish();

        // Collect all output, which may be longer than the input for small or incompressible data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[bufferSize];
        while (!compressor.finished())
        {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        compressor.end();

        return bos.toByteArray();
    }

    private static byte[] createPngFooter()
    {
        byte[] footer = new byte[12];
        ImageCounter counter = new ImageCounter(0);

        //IEND
        PngChunkCrc.BigEndianCodec.writeInt(0, footer, counter);
        int chunkStart = counter.count;
        PngChunkCrc.BigEndianCodec.writeInt(PngChunkCrc.iendType, footer, counter);
        new PngChunkCrc().appendChunkCrc(footer, chunkStart, 0);
        return footer;
    }

    private static byte[] createPngHeader(int width, int height, int depth, int colorType, int compression, int filter, int interlace)
    {
        byte[] header = new byte[33];
        ImageCounter counter = new ImageCounter(0);

        writeHexBytes(header,PdfTokens.PngSignatureHex, counter);

        //IHDR
        PngChunkCrc.BigEndianCodec.writeInt(PngChunkCrc.ihdrDataSize, header, counter);
        int chunkStart = counter.count;
        PngChunkCrc.BigEndianCodec.writeInt(PngChunkCrc.ihdrType, header, counter);
        PngChunkCrc.BigEndianCodec.writeInt(width, header, counter);
        PngChunkCrc.BigEndianCodec.writeInt(height, header, counter);
        PngChunkCrc.BigEndianCodec.writeByte(depth, header, counter);
        PngChunkCrc.BigEndianCodec.writeByte(colorType, header, counter);
        PngChunkCrc.BigEndianCodec.writeByte(compression, header, counter);
        PngChunkCrc.BigEndianCodec.writeByte(filter, header, counter);
        PngChunkCrc.BigEndianCodec.writeByte(interlace, header, counter);
        new PngChunkCrc().appendChunkCrc(header, chunkStart, PngChunkCrc.ihdrDataSize);
        return header;
    }

    private static synchronized  byte[] inflate( byte[] input)
    {
        try
        {
            Inflater decompressor = new Inflater();
            decompressor.setInput(input);

            // Create an expandable byte array to hold the decompressed data
            ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

            // Decompress the data
            byte[] buf = new byte[bufferSize];
            while (!decompressor.finished())
            {
                int count = decompressor.inflate(buf);
                if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
                {
                    decompressor.end();
                    return null;
                }
                bos.write(buf, 0, count);
            }

            bos.close();

            return bos.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public void broadcastWarning(int statusFlag, String message)
    {
        try
        {
            if (!CloudTransfer.isRunning)
            {
                MainActivity.showOcrWarning(message, statusFlag);
                return;
            }

            if (appContext != null)
            {
                Intent intent = new Intent("SkanApp.FILTER");
                intent.putExtra("COMMAND", 1024);
                intent.putExtra("DATA", message);
                intent.putExtra("OCR_STATUS_FLAG", statusFlag);
                LocalBroadcastManager.getInstance(appContext.getContext()).sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            Log.e("GPDFDocument", String.format("broadcastWarning. %s", e.getMessage()));
        }
    }

    public String runContentsOcrWithTimeout(int timeoutSeconds, int minimumSeconds, final GPDFContents contents, final String imagePath)
    {
        // Only one contents OCR runs at a time. Page OCR uses the separate PAGE_OCR_LOCK, so the two
        // kinds can overlap.
        synchronized (CONTENTS_OCR_LOCK)
        {
            if (timeoutSeconds >= minimumSeconds)
            {
                pageWidth = contents.getMediaWidth();
                pageHeight = contents.getMediaHeight();
                mOriginX = contents.getOriginX();
                mOriginY = contents.getOriginY();

                ExecutorService service = Executors.newSingleThreadExecutor();
                Callable<String> task = new Callable<String>()
                {
                    @Override
                    public String call()
                    {
                        return recognize();
                    }

                    public String recognize()
                    {
                        TessBaseAPI api = PdfPageProcessor.this.initOcr();
                        if (api == null)
                            return "";

                        // Keyed by this task so a timeout can stop its engine
                        PdfPageProcessor.this.tessApis.put(hashCode(), api);
                        return PdfPageProcessor.this.recognizeText(contents, imagePath, api, hashCode());
                    }
                };

                Future<String> future = service.submit(task);
                try
                {
                    return future.get(timeoutSeconds, TimeUnit.SECONDS);
                }
                catch (TimeoutException e)
                {
                    try
                    {
                        if (tessApis.containsKey(task.hashCode()))
                        {
                            TessBaseAPI api = tessApis.get(task.hashCode());
                            if (api != null)
                                api.stop();
                        }
                    }
                    catch (Exception stopEx)
                    {
                        Log.e("PDF", "Timeout. mTessApi.stop() caused exception!!!");
                    }
                    return "";
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                catch (ExecutionException e)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    return "";
                }
                finally
                {
                    try
                    {
                        future.cancel(true);
                        service.shutdownNow();
                    }
                    catch (Exception e)
                    {
                        Log.e("PDF", e.getMessage());
                    }
                }
            }
        }
        return "";
    }

    private String runPageOcrWithTimeout(int timeoutSeconds, int minimumSeconds, final PdfPage page, final String imagePath)
    {
        synchronized (PAGE_OCR_LOCK)
        {
            if (timeoutSeconds >= minimumSeconds)
            {
                ExecutorService service = Executors.newSingleThreadExecutor();
                Callable<String> task = new Callable<String>()
                {
                    @Override
                    public String call()
                    {
                        return recognize();
                    }

                    public String recognize()
                    {
                        TessBaseAPI api = PdfPageProcessor.this.initOcr();
                        if (api == null)
                            return "";

                        // Keyed by this task so a timeout can stop its engine
                        PdfPageProcessor.this.tessApis.put(hashCode(), api);
                        return PdfPageProcessor.this.recognizePage(page, imagePath, api, hashCode());
                    }
                };

                Future<String> future = service.submit(task);
                try
                {
                    return future.get(timeoutSeconds, TimeUnit.SECONDS);
                }
                catch (TimeoutException e)
                {
                    try
                    {
                        // The page number is shown 1-based. The document name gets ".pdf"
                        // appended, or displayName is used when the name is empty.
                        broadcastWarning(2, String.format("%s %d, %s", MainActivity.getLocalizedString("ocr_timeout_warning"),
                                page.getPageNumber() + 1,
                                baseName.isEmpty() ? displayName : String.format("%s%s", baseName, ".pdf")));

                        if (tessApis.containsKey(task.hashCode()))
                        {
                            TessBaseAPI api = tessApis.get(task.hashCode());
                            if (api != null)
                                api.stop();
                        }
                    }
                    catch (Exception stopEx)
                    {
                        Log.e("PDF", "Timeout. mTessApi.stop() caused exception!!!");
                    }
                    return "";
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                catch (ExecutionException e)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    return "";
                }
                finally
                {
                    try
                    {
                        future.cancel(true);
                        service.shutdownNow();
                    }
                    catch (Exception e)
                    {
                        Log.e("PDF", e.getMessage());
                    }
                }
            }
        }
        return "";
    }

    public static String formatMatrix(Rect rect)
    {
        return String.format(Locale.US, "%d %d %d %d %d %d", 1 ,0, 0, 1, rect.left, rect.top);
    }

    public static int toDevicePixels(int dpi, int points)
    {
        return dpi * points / 72;
    }

    //endregion

    void fillTextBounds(int dpi, int x1, int y1, int x2, int y2, TextBounds textBounds)
    {
        textBounds.left = x1;
        textBounds.top = y1;

        textBounds.right = x2;
        textBounds.bottom = y2;

        //Check height
        double h = Math.abs(y2 - y1) * 72 / dpi;
        double w = Math.abs(x2 - x1) * 72 / dpi;

        if (h < 2)
        {
            if (2 < w)
                textBounds.top = textBounds.bottom = (y1 + y2) / 2;
        }
    }

    public static int fitCenterOffset(int cropResultWidth, int cropResultHeight, int imageWidth, int imageHeight)
    {
        float scale = (float) Math.min((double) cropResultWidth / imageWidth, (double) cropResultHeight / imageHeight);
        return (int)((cropResultWidth - imageWidth * scale ) / 2.0f + 0.5f);
    }

    public static int fitCenterOffsetFloat(int cropResultWidth, int cropResultHeight, int imageWidth, int imageHeight)
    {
        float scale = Math.min((float) cropResultWidth / imageWidth, (float) cropResultHeight / imageHeight);
        return (int)((cropResultHeight - imageHeight * scale ) / 2.0f + 0.5f);
    }

    public static float fitScaleFactor(int cropResultWidth, int cropResultHeight, int imageWidth, int imageHeight)
    {
        float scale = (float) Math.min((double) cropResultWidth / imageWidth, (double) cropResultHeight / imageHeight);
        return scale;
    }

    public static double roundTo3Decimals(double val)
    {
        double r = (double)Math.round(val * 1000) / 1000;
        if (r == 0)
            return 0f;

        return r;
    }

    public static void computeRotationMatrix(GPDFWritingDirectionType direction,  int x1, int y1, int x2, int y2, PdfRect matrix)
    {

        double rad = Math.atan2(y1 - y2, x2 - x1);
        matrix.left = Math.cos(rad);
        matrix.bottom = Math.sin(rad);
        matrix.right = -Math.sin(rad);
        matrix.top = Math.cos(rad);

        switch (direction)
        {
            case WRITING_DIRECTION_RIGHT_TO_LEFT:
                matrix.left = -matrix.left;
                matrix.bottom = -matrix.bottom;

                break;
        }
    }

    public static void computeTextTransform(final GPDFWritingDirectionType direction, int manualDpi, int pageHeight, int spotX1, int spotY1, int spotX2, int spotY2, int lineX1, int lineY1, int lineX2, int lineY2, FocusPoint focusPoint)
    {
        int x1 = spotX1;
        int y1 = spotY1;
        int x2 = spotX2;
        int y2 = spotY2;

        if(direction == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT)
        {
            //x1 and y1 represent bottom_right
            x1 = spotX2;
            y1 = spotY2;

            //x2 and y2 represent top_left
            x2 = spotX1;
            y2 = spotY1;
        }

        //Step one project point to line. Find the projection point (x3, y3) on the line defined by (xq, yq) and (xp, yp).
        double x3, y3;
        double l2 = squaredDistance(lineX1, lineY1, lineX2, lineY2);
        if (l2 == 0.0)
        {
            x3 = lineX1;
            y3 = lineY1;
        }
        else
        {
            int dx = lineX2 - lineX1;
            int dy = lineY2 - lineY1;
            double t = ((x1 - lineX2) * dx + (y1 - lineY2) * dy) / l2;
            x3 = (lineX2 + dx * t);
            y3 = (lineY2 + t * dy);
        }

        //Step 2, compute the scale factor
        double textLength = 72 * Math.sqrt(squaredDistance(x1, y1, x2, y2));
        double dpi = manualDpi;
        double pageH = pageHeight;

        x3 *= 72;
        x3 /= dpi;

        y3 *= 72;
        y3 /= dpi;

        focusPoint.offsetX = (x3);
        focusPoint.offsetY = (pageH - y3);
        focusPoint.scale = textLength / dpi;
    }

    private String recognizePage(PdfPage page, String pagePath, TessBaseAPI
            api, int parallelismParam)
    {
        Pix mSrcPix = null, mBinPix = null, mScsPix = null,
                mGrayPix = null, mTophatPix = null, mBkgPix = null;
        try
        {
            File f = new File(pagePath);

            if (f.exists())
            {
                final PdfImage image = page.getImage();

                if (f.exists())
                {
                    // create the mSrcPix image
                    mSrcPix = ReadFile.readFile(f);
                } else
                {
                    if (api != null)
                    {
                        try
                        {
                            api.clear();
                            api.end();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }
                    return "";
                }

                if (mSrcPix == null)
                {
                    if (api != null)
                    {
                        try
                        {
                            api.clear();
                            api.end();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }
                    return "";
                }

                String textResult;

                int width = mSrcPix.getWidth();
                int height = mSrcPix.getHeight();

                // Black and white pages are recognized as they are, all others get binarized first
                if (page.getImage().getColorMode() != ColorModeType.BW)
                {
                    mScsPix = Scale.scaleWithoutSharpening(mSrcPix, 1.0f);
                    mGrayPix = Convert.convertTo8(mScsPix);
                    mBkgPix = AdaptiveMap.backgroundNormMorph(mGrayPix);
                    mTophatPix = AdaptiveMap.pixContrastNorm(mBkgPix, 10, 15, 80, 2, 1);
                    mBinPix = Binarize.sauvolaBinarizeTiled(mTophatPix);
                }

                // now set up the image
                image.setSize(width, height);

                // fit the image onto the pdf page
                float pageSx = PdfPageProcessor.fitScaleFactor(pageWidth,
                        pageHeight, width, height);
                float pageOx =
                        PdfPageProcessor.fitCenterOffset(pageWidth,
                                pageHeight, width, height);
                float pageOy =
                        PdfPageProcessor.fitCenterOffsetFloat(pageWidth,
                                pageHeight, width, height);

                final GPDFContents contentFile = page.getContents();
                contentFile.setPageGeometry(pageWidth, pageHeight,
                        (int) pageOx,
                        (int) pageOy,
                        pageSx, width, height);

                api.setImage(mBinPix == null ? mSrcPix : mBinPix);

                textResult = api.getHOCRText(page.getPageNumber());
                if (textResult == null)
                {
                    if (api != null)
                    {
                        try
                        {
                            api.clear();
                            api.end();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }

                    // destroy images
                    if (mBinPix != null)
                    {
                        mBinPix.recycle();
                    }
                    if (mTophatPix != null)
                    {
                        mTophatPix.recycle();
                    }
                    if (mSrcPix != null)
                    {
                        mSrcPix.recycle();
                    }
                    if (mGrayPix != null)
                    {
                        mGrayPix.recycle();
                    }
                    if (mBkgPix != null)
                    {
                        mBkgPix.recycle();
                    }
                    if (mScsPix != null)
                    {
                        mScsPix.recycle();
                    }
                    return "";
                } else if (!textResult.isEmpty())
                {
                    ResultIterator resultIt = api.getResultIterator();
                    if (resultIt == null)
                    {
                        if (api != null)
                        {
                            try
                            {
                                api.clear();
                                api.end();
                                if (tessApis.containsKey(parallelismParam))
                                {
                                    tessApis.remove(parallelismParam);
                                }
                            } catch (Exception ex)
                            {
                                Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                        ex.getMessage()));
                            }
                        }

                        // destroy images
                        if (mBinPix != null)
                        {
                            mBinPix.recycle();
                        }
                        if (mTophatPix != null)
                        {
                            mTophatPix.recycle();
                        }
                        if (mSrcPix != null)
                        {
                            mSrcPix.recycle();
                        }
                        if (mGrayPix != null)
                        {
                            mGrayPix.recycle();
                        }
                        if (mBkgPix != null)
                        {
                            mBkgPix.recycle();
                        }
                        if (mScsPix != null)
                        {
                            mScsPix.recycle();
                        }
                        return "";
                    }
                    StringBuilder data = new StringBuilder();

                    Rect lineBox, wordBox;
                    String resultWord;
                    GPDFWritingDirectionType wordDirection;
                    FocusPoint fp = new FocusPoint();

                    // number of words written so far
                    int wordCount = 0;
                    // begin an invisible text object
                    data.append(String.format(Locale.US, "%s %d %s%s", "BT",
                            3, "Tr", '\n'));
                    double lastX = 0d, lastY = 0d, fontSize = 0f,
                            lastFontSize = 0d, expectedWidth, fw, fh, x, y;

                    // scale from image pixels to pdf points inside the margins
                    double scaleX = (pageWidth - pageOx * 2.0f) / (double) width;
                    double scaleY = (pageHeight - pageOy * 2.0f) / (double) height;

                    resultIt.begin();
                    wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
                    do
                    {
                        float wordConfidence = resultIt.confidence(0);

                        // skip blocks with a low confidence
                        if (!(wordConfidence < 30.0f))
                        {
                            do
                            {
                                String lineText = resultIt.getUTF8Text(LINE_LEVEL);
                                if (lineText != null && !lineText.isEmpty())
                                {
                                    lineBox = resultIt.getBoundingRect(LINE_LEVEL);
                                    boolean isFirstSymbol = true;
                                    do
                                    {
                                        resultWord = resultIt.getUTF8Text(WORD_LEVEL);
                                        if (resultWord == null || resultWord.isEmpty())
                                        {
                                            resultWord = " ";
                                        }
                                        wordBox = resultIt.getBoundingRect(WORD_LEVEL);
                                        lineBox.contains(wordBox);

                                        // Figure out the WritingDirection if it is unknown by
                                        // examining the position of the first word in its line.
                                        // The first word of a line running down the page (a page
                                        // turned on its side) shares the line's left edge too, so
                                        // only a line wider than tall is read across.
                                        if (isFirstSymbol &&
                                                wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN)
                                        {
                                            if (lineBox.width() > lineBox.height() && wordBox.left == lineBox.left &&
                                                    wordBox.right < lineBox.right)
                                            {
                                                wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT;
                                            }
                                            else if (lineBox.width() > lineBox.height() && wordBox.right == lineBox.right &&
                                                    wordBox.left > lineBox.left)
                                            {
                                                wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT;
                                            }
                                            else if (wordBox.top == lineBox.top &&
                                                    wordBox.bottom < lineBox.bottom)
                                            {
                                                wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM;
                                            }
                                        }

                                        x = scaleX * wordBox.left + pageOx;
                                        fp.x = x;
                                        y = scaleY * wordBox.bottom + pageOy;
                                        fp.y = y;
                                        fw = scaleX * wordBox.width();
                                        fp.width = fw;
                                        fh = scaleY * wordBox.height();
                                        // and set the font size in the pdf
                                        fontSize = fh;
                                        if (fontSize != lastFontSize)
                                        {
                                            if (fontSize == 0d)
                                            {
                                                fontSize = 8.0d;
                                            }
                                            data.append(String.format(Locale.US,
                                                    "/F0 %.1f %s%s", fontSize, "Tf", '\n'));
                                            lastFontSize = fontSize;
                                        }

                                        // width the word would take at the current font size
                                        expectedWidth = fontSize / 2f * resultWord.length();

                                        if (isFirstSymbol)
                                        {
                                            // first word of the line: set the text matrix
                                            data.append(String.format(Locale
                                                            .US, " %d %d %d %d %d %d Tm %d Tz %.2f %.2f Td %s", 1, 0, 0,
                                                    -1, 0, 0, (int)((fw / expectedWidth) * 100f), fp.x, -fp.y, '\n'));
                                            lastX = fp.x;
                                            lastY = fp.y;
                                            isFirstSymbol = false;
                                        } else
                                        {
                                            // move relative to the previous word
                                            double dx = fp.x - lastX;
                                            double dy = fp.y - lastY;
                                            // now the x scale
                                            data.append(String.format(Locale.US, " %d Tz %.2f",
                                                    (int)((fw / expectedWidth) * 100f), dx));
                                            // and the y shift
                                            data.append(String.format(Locale.US, " %.2f", -dy));
                                            data.append(" Td ");
                                            lastX = fp.x;
                                            lastY = fp.y;
                                        }

                                        // Write the word as an array of UTF-16 hex strings
                                        data.append("[ ");
                                        for (int i = 0; i < resultWord.length(); i++)
                                        {
                                            // skip surrogates and invalid code points
                                            int codePoint = resultWord.codePointAt(i);
                                            if ((codePoint > 0xD7FF && codePoint < 0xE000) ||
                                                    codePoint > 0x10FFFF)
                                            {
                                                continue;
                                            }

                                            if (codePoint < 0x10000)
                                            {
                                                data.append(String.format(Locale.US, "<%04X>", codePoint));
                                            } else
                                            {
                                                codePoint -= 0x10000;
                                                data.append(String.format(Locale.US, "<%04X%04X>", 0xd800 + ((codePoint >> 10) & 0x3ff),
                                                        0xdc00 + (codePoint & 0x3ff)));
                                            }
                                        }
                                        wordCount++;

                                        data.append(" ] TJ");

                                        boolean isLastWord = false;
                                        if (wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN ||
                                                wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT)
                                        {
                                            isLastWord = wordBox.right == lineBox.right;
                                        }
                                        // right to left
                                        else if (wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT)
                                        {
                                            isLastWord = wordBox.left == lineBox.left;
                                        } else if (wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM)
                                        {
                                            isLastWord = wordBox.bottom == lineBox.bottom;
                                        }
                                        // the last word of the line ends it
                                        if (isLastWord)
                                        {
                                            break;
                                        }
                                    } while (resultIt.next(WORD_LEVEL));
                                }
                            } while (resultIt.next(LINE_LEVEL));
                        }
                    } while (resultIt.next(0));

                    if (wordCount == 0)
                    {
                        // nothing was written
                        textResult = "";
                    } else
                    {
                        data.append(String.format(" %s", "ET"));

                        // write out the run
                        textResult = data.toString();
                    }
                } else
                {
                    if (api != null)
                    {
                        try
                        {
                            api.clear();
                            api.end();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }

                    // destroy images
                    if (mBinPix != null)
                    {
                        mBinPix.recycle();
                    }
                    if (mTophatPix != null)
                    {
                        mTophatPix.recycle();
                    }
                    if (mSrcPix != null)
                    {
                        mSrcPix.recycle();
                    }
                    if (mGrayPix != null)
                    {
                        mGrayPix.recycle();
                    }
                    if (mBkgPix != null)
                    {
                        mBkgPix.recycle();
                    }
                    if (mScsPix != null)
                    {
                        mScsPix.recycle();
                    }
                    return "";
                }

                if (api != null)
                {
                    try
                    {
                        api.clear();
                        api.end();
                        if (tessApis.containsKey(parallelismParam))
                        {
                            tessApis.remove(parallelismParam);
                        }
                    } catch (Exception ex)
                    {
                        Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                ex.getMessage()));
                    }
                }

                // destroy images
                if (mBinPix != null)
                {
                    mBinPix.recycle();
                }
                if (mTophatPix != null)
                {
                    mTophatPix.recycle();
                }
                if (mSrcPix != null)
                {
                    mSrcPix.recycle();
                }
                if (mGrayPix != null)
                {
                    mGrayPix.recycle();
                }
                if (mBkgPix != null)
                {
                    mBkgPix.recycle();
                }
                if (mScsPix != null)
                {
                    mScsPix.recycle();
                }

                // return the result
                return textResult;
            } else
            {
                if (api != null)
                {
                    try
                    {
                        api.clear();
                        api.end();
                        if (tessApis.containsKey(parallelismParam))
                        {
                            tessApis.remove(parallelismParam);
                        }
                    } catch (Exception ex)
                    {
                        Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                ex.getMessage()));
                    }
                }
                return "";
            }
        } catch (Exception ex)
        {
            if (api != null)
            {
                try
                {
                    api.clear();
                    api.end();
                    if (tessApis.containsKey(parallelismParam))
                    {
                        tessApis.remove(parallelismParam);
                    }
                } catch (Exception exIn)
                {
                    Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                            exIn.getMessage()));
                }
            }

            // destroy images
            if (mBinPix != null)
            {
                mBinPix.recycle();
            }
            if (mTophatPix != null)
            {
                mTophatPix.recycle();
            }
            if (mSrcPix != null)
            {
                mSrcPix.recycle();
            }
            if (mGrayPix != null)
            {
                mGrayPix.recycle();
            }
            if (mBkgPix != null)
            {
                mBkgPix.recycle();
            }
            if (mScsPix != null)
            {
                mScsPix.recycle();
            }
            return "";
        } catch (Error err)
        {
            if (api != null)
            {
                try
                {
                    api.clear();
                    api.end();
                    if (tessApis.containsKey(parallelismParam))
                    {
                        tessApis.remove(parallelismParam);
                    }
                } catch (Exception exIn)
                {
                    Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                            exIn.getMessage()));
                }
            }

            // destroy images
            if (mBinPix != null)
            {
                mBinPix.recycle();
            }
            if (mTophatPix != null)
            {
                mTophatPix.recycle();
            }
            if (mSrcPix != null)
            {
                mSrcPix.recycle();
            }
            if (mGrayPix != null)
            {
                mGrayPix.recycle();
            }
            if (mBkgPix != null)
            {
                mBkgPix.recycle();
            }
            if (mScsPix != null)
            {
                mScsPix.recycle();
            }
            throw err;
        }
    }

    
    private String recognizeText(GPDFContents contents, String text ,TessBaseAPI api,int index) {
        
        // Read the image file and recognize its text
        Pix binaryWorkPix = null;
        Pix workPix = null;
        Pix scaledPix = null;
        Pix grayPix = null;
        Pix contrastPix = null;
        Pix normalizedPix = null;
        try {
            // Create a pix object from image file
            File f = new File(text);
            if (!f.exists()) {
                if(api!=null) {
                    try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }
                return "";
            }
            if (f.exists()){
                workPix = ReadFile.readFile(f);
            }
            if (null == workPix) {
                if(api!=null) {
                    try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }

                if (null != workPix) {
                    workPix.recycle();
                }
                return "";
            }

            // Obtain image attributes
            int imageWidth = workPix.getWidth();
            int imageHeight = workPix.getHeight();

            float scale = 1.0f;
            scaledPix = Scale.scaleWithoutSharpening(workPix, scale);
            grayPix = Convert.convertTo8(scaledPix);
            contrastPix = AdaptiveMap.backgroundNormMorph(grayPix);
            normalizedPix = AdaptiveMap.pixContrastNorm(contrastPix,10,15,80,2,1);
            binaryWorkPix = Binarize.sauvolaBinarizeTiled(normalizedPix);

            // Fit the image onto the page.
            float scaleFactor = fitScaleFactor(contents.getMediaWidth(), contents.getMediaHeight(), imageWidth, imageHeight);
            float centerOffsetX = fitCenterOffset(contents.getMediaWidth(), contents.getMediaHeight(), imageWidth, imageHeight);
            float centerOffsetY = fitCenterOffsetFloat(contents.getMediaWidth(), contents.getMediaHeight(), imageWidth, imageHeight);
            contents.setPageGeometry(contents.getMediaWidth(), contents.getMediaHeight(), (int)centerOffsetX, (int)centerOffsetY, scaleFactor, imageWidth, imageHeight);

            api.setImage(binaryWorkPix != null ? binaryWorkPix : workPix);

            String recognizedText = api.getHOCRText(0);

            if (null == recognizedText || recognizedText.isEmpty()) {
                if(api!=null) {
                    try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }

                if (null != binaryWorkPix) {
                    binaryWorkPix.recycle();
                }
                if (null != normalizedPix) {
                    normalizedPix.recycle();
                }
                if (null != contrastPix) {
                    contrastPix.recycle();
                }
                if (null != workPix) {
                    workPix.recycle();
                }
                if(null != grayPix){
                    grayPix.recycle();
                }
                if (null != scaledPix) {
                    scaledPix.recycle();
                }
                return "";
            }


            ResultIterator iterator = api.getResultIterator();

            if (null == iterator) {
                if(api!=null) {
                    try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }

                if (null != binaryWorkPix) {
                    binaryWorkPix.recycle();
                }
                if (null != normalizedPix) {
                    normalizedPix.recycle();
                }
                if (null != contrastPix) {
                    contrastPix.recycle();
                }
                if (null != workPix) {
                    workPix.recycle();
                }
                if(null != grayPix){
                    grayPix.recycle();
                }
                if (null != scaledPix) {
                    scaledPix.recycle();
                }
                return "";
            }

            // (x, y value of previous word)
            double xPrev, yPrev;
            // font size
            double fontSizePrev = 0.0;
            // number of words written
            int   n = 0;
            StringBuilder sb = new StringBuilder();
            iterator.begin();

            // Iterate over the recognized texts while writing the op
            GPDFWritingDirectionType direction = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
            
            // Pixel-to-point factors come from the pageWidth and pageHeight fields, not from
            // contents. Example: with centerOffsetX 0 and imageWidth 1224, scaleX is 612 / 1224 =
            // 0.5, so a word whose left edge is at pixel 100 lands at x 50.
            double fitWidth = (pageWidth - centerOffsetX * 2.0);
            double scaleX = fitWidth / imageWidth;
            double fitHeight = (pageHeight - centerOffsetY * 2.0);
            double scaleY = fitHeight / imageHeight;
            // Begin text in rendering mode 3 (invisible)
            sb.append(String.format(Locale.US, "%s %d %s%s", "BT", 3, "Tr", '\n'));

            xPrev = yPrev = 0.0;
            FocusPoint fp = new FocusPoint();
            while (null != iterator) {
                // Confidence
                if (iterator.confidence(0) >= 30.0) {
                    String s;
                    while (true) {
                        s = iterator.getUTF8Text(LINE_LEVEL);
                        if (s != null && !s.isEmpty()) {
                            boolean first_char = true;
                            Rect rect = iterator.getBoundingRect(LINE_LEVEL);
                            words:
                            while (true) {
                                s = iterator.getUTF8Text(WORD_LEVEL);
                                if (s == null || s.isEmpty()){
                                    s = " ";
                                }

                                Rect rt = iterator.getBoundingRect(WORD_LEVEL);
                                rect.contains(rt);

                                // The direction is guessed once, from the first word of a line
                                // that touches exactly one edge of its line box. It then holds for
                                // the rest of the page. Only a line wider than tall is read across:
                                // the first word of a line running down shares its left edge too.
                                if (first_char) {
                                    if (direction == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN) {
                                        if (rect.width() > rect.height() && rt.left == rect.left && rt.right < rect.right) {
                                            direction = GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT;
                                        }
                                        else if (rect.width() > rect.height() && rt.right == rect.right && rt.left > rect.left) {
                                            direction = GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT;
                                        }
                                        else if (rt.top == rect.top && rt.bottom < rect.bottom) {
                                            direction = GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM;
                                        }
                                    }
                                }
                                fp.x = rt.left * scaleX + centerOffsetX;
                                fp.y = rt.bottom * scaleY + centerOffsetY;
                                fp.width  = rt.width()  * scaleX;

                                // font size
                                double fontSize = rt.height() * scaleY;
                                // If font size has changed, add Tf
                                if (fontSize != fontSizePrev) {
                                    if (fontSize == 0.0) fontSize = 8.0;
                                    sb.append(String.format(Locale.US, "/F0 %.1f %s%s", fontSize, "Tf", '\n'));
                                    fontSizePrev = fontSize;
                                }

                                // Horizontal Scale
                                double charLen = 0.5 * fontSize * s.length();
                                int horizontalScale = (int)((fp.width / charLen) * 100.0);

                                if (first_char) {
                                    sb.append(String.format(Locale.US, " %d %d %d %d %d %d Tm %d Tz %.2f %.2f Td %s",
                                            1, 0, 0, -1, 0, 0, horizontalScale, fp.x, -fp.y, '\n'));
                                    first_char = false;
                                }
                                else {
                                    double tmpXPrev = fp.x - xPrev;
                                    double tmpYPrev = -(fp.y - yPrev);
                                    sb.append(String.format(Locale.US, " %d Tz %.2f", horizontalScale, tmpXPrev));
                                    sb.append(String.format(Locale.US, " %.2f", tmpYPrev));
                                    sb.append(" Td ");
                                }
                                xPrev = fp.x;
                                yPrev = fp.y;
                                sb.append("[ ");

                                int codePoint = 0;
                                for (int k = 0; k < s.length(); k += Character.charCount(codePoint)) {
                                    codePoint = s.codePointAt(k);
                                    if ((codePoint > 0xD7FF && codePoint < 0xE000) || codePoint > 0x10FFFF) continue;
                                    if (codePoint < 0x10000) {
                                        sb.append(String.format(Locale.US, "<%04X>", codePoint));
                                    } else {
                                        int c = codePoint - 0x10000;
                                        int highSurrogate = (c >> 10 & 0x3ff) + 0xd800;
                                        int lowSurrogate = (c & 0x3ff) + 0xdc00;
                                        sb.append(String.format(Locale.US, "<%04X%04X>", highSurrogate, lowSurrogate));
                                    }
                                }
                                ++n;
                                sb.append(" ] TJ");

                                // Stop at the end of the line in the writing direction
                                switch (direction) {
                                    case WRITING_DIRECTION_UNKNOWN:
                                    case WRITING_DIRECTION_LEFT_TO_RIGHT:
                                        if (rt.right == rect.right) { 
                                            break words;
                                        }
                                        break;
                                    case WRITING_DIRECTION_RIGHT_TO_LEFT:
                                        if (rt.left == rect.left) {
                                            break words;
                                        }
                                        break;
                                    case WRITING_DIRECTION_TOP_TO_BOTTOM:
                                        if (rt.bottom == rect.bottom) {
                                            break words;
                                        }
                                        break;
                                    default:
                                        break;
                                }       // switch(direction)
                                if (iterator.next(WORD_LEVEL)) {
                                    continue;
                                }
                                else break;     // Escape from the word loop
                            }
                        }
                        if (iterator.next(LINE_LEVEL)) {
                            continue;
                        }
                        else {
                            break;      // Escape from the line loop
                        }
                    }       // LINE_LEVEL
                }   // Confidence

                if (iterator.next(0)) {
                    continue;
                }

                if (n == 0) {
                    if(api!=null) {
                        try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                    }

                    if (null != binaryWorkPix) {
                        binaryWorkPix.recycle();
                    }
                    if (null != normalizedPix) {
                        normalizedPix.recycle();
                    }
                    if (null != contrastPix) {
                        contrastPix.recycle();
                    }
                    if (null != workPix) {
                        workPix.recycle();
                    }
                    if(null != grayPix){
                        grayPix.recycle();
                    }
                    if (null != scaledPix) {
                        scaledPix.recycle();
                    }
                    return "";
                }

                sb.append(String.format(" %s", "ET"));
                if(api!=null) {
                    try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}                }

                if (null != binaryWorkPix) {
                    binaryWorkPix.recycle();
                }
                if (null != normalizedPix) {
                    normalizedPix.recycle();
                }
                if (null != contrastPix) {
                    contrastPix.recycle();
                }
                if (null != workPix) {
                    workPix.recycle();
                }
                if(null != grayPix){
                    grayPix.recycle();
                }
                if (null != scaledPix) {
                    scaledPix.recycle();
                }

                return sb.toString();

            }       // while(null != iterator)
        } catch (Exception e) {
            // Recognition failed; resources are released below and an empty result is returned.
        } catch (Throwable t) {
            if(api!=null) {
                try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}        }
            if (null != binaryWorkPix) {
                binaryWorkPix.recycle();
            }
            if (null != normalizedPix) {
                normalizedPix.recycle();
            }
            if (null != contrastPix) {
                contrastPix.recycle();
            }
            if (null != workPix) {
                workPix.recycle();
            }
            if(null != grayPix){
                grayPix.recycle();
            }
            if(null != scaledPix){
                scaledPix.recycle();
            }
            throw t;
        }
        if(api!=null) {
            try{api.clear(); api.end(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}        }
        if (null != binaryWorkPix) {
            binaryWorkPix.recycle();
        }
        if (null != normalizedPix) {
            normalizedPix.recycle();
        }
        if (null != contrastPix) {
            contrastPix.recycle();
        }
        if (null != workPix) {
            workPix.recycle();
        }
        if(null != grayPix){
            grayPix.recycle();
        }
        if(null != scaledPix){
            scaledPix.recycle();
        }

        return "";

    }

    private static byte[] readFileBytes(String path, StringBuilder log) {
        byte[] data = null;
        BufferedInputStream bis = null;
        File file;
        try {
            file = new File(path);
            if (!file.exists()) {
                data = null;
                log.append(String.format("File not found: %s", path));
                return data;
            }
            data = new byte[(int) file.length()];
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(data, 0, data.length);
            bis.close();

        } catch (FileNotFoundException ex) {
            data = null;
            log.append(ex.getMessage());

        } catch (Exception ex) {
            data = null;

        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
            }
        }
        return data;
    }

    public static boolean matchesPngSignature(byte[] bytes, int size, ImageCounter counter) {
        StringBuilder sb = new StringBuilder();
        for (int x=0; x < size; x++) {
            sb.append(String.format(Locale.US, "%02X", bytes[counter.count++]));
        }
        String result = sb.toString();
        boolean found = result.equalsIgnoreCase(PdfTokens.PngSignatureHex);
        return found;
    }

    public static void writeHexBytes(byte[] bytes, String data, ImageCounter counter) {
        for (int x=0;x<data.length();x+=2) {
            char c1 = data.charAt(x);
            char c2 = data.charAt(x+1);
            String s = String.format("%s%s", c1, c2);
            int intVal = Integer.parseInt(s,16);
            bytes[counter.count++] = (byte)(intVal & 0xFF);
        }
    }

    public static int readHexInt(byte[] bytes, int size, ImageCounter counter) {

        StringBuilder sb = new StringBuilder();
        for (int x=0; x < size; x++) {
            sb.append(String.format(Locale.US, "%02X", bytes[counter.count++]));
        }
        String chunkSizeData = sb.toString();
        int chunkSize = Integer.parseInt(chunkSizeData,16);
        return chunkSize;
    }

    public static String readAscii(byte[] bytes, int size, ImageCounter counter) {
        StringBuilder sb = new StringBuilder();
        for (int x=0; x < size; x++) {
            sb.append(String.format("%s", (char)bytes[counter.count++]));
        }
        return sb.toString();
    }

    private static byte[] bitmapToImageBytes(PdfImage pdfImage, Bitmap bitmap, StringBuilder log) {
        int dataOffset;
        byte[] imageBytes;
        try {
            dataOffset = 0;
            imageBytes = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = pdfImage.isDecodeParms() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 100, baos);
            imageBytes = baos.toByteArray();
            int arraySize = imageBytes.length;
            ImageCounter imageCounter = new ImageCounter(dataOffset);
            int newArraySize = imageBytes.length;
            if (pdfImage.isDecodeParms()) {
                if (matchesPngSignature(imageBytes, 8, imageCounter)) {
                    //It is PNG
                    //get the data Start after the Header Length
                    dataOffset = imageCounter.count;
                    //Read the 4 chunk size integer bytes
                    int chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    //Read the 4 chunk type ascii bytes
                    String chunkType = readAscii(imageBytes, 4, imageCounter);

                    if (chunkType.equalsIgnoreCase("IHDR")) {
                        //First chunk must be IHDR
                        //Dimensions
                        int width = readHexInt(imageBytes, 4, imageCounter);
                        int height = readHexInt(imageBytes, 4, imageCounter);
                        pdfImage.setSize(width, height);
                        //Bit depth
                        int bitsPerPixel = readHexInt(imageBytes, 1, imageCounter);
                        pdfImage.setBitsPerComponent(bitsPerPixel);
                        //ColorType
                        int colorType = readHexInt(imageBytes, 1, imageCounter);
                        switch (colorType) {
                            case 0:
                                pdfImage.setColorSpace("/DeviceGray");
                                pdfImage.setColors(1);
                                break;
                            case 2:
                                pdfImage.setColorSpace("/DeviceRGB");
                                pdfImage.setColors(3);
                                break;
                            case 3:
                                pdfImage.setColorSpace("/Indexed");
                                pdfImage.setColors(1);
                                break;
                            default:
                                break;
                        }
                        //Compression
                        int compression = readHexInt(imageBytes, 1, imageCounter);
                        if (compression == 0) {
                            pdfImage.setFilter("/FlateDecode");
                        }
                        //Filter
                        int filter = readHexInt(imageBytes, 1, imageCounter);
                        //Interlace method
                        int interlace = readHexInt(imageBytes, 1, imageCounter);
                        //Only non-interlaced deflate data is extracted
                        if (compression != 0 || interlace != 0) {
                            return imageBytes;
                        }
                    }
                    //Skip the first chunk and look for the first IDAT chunk
                    chunkSize += 12;
                    dataOffset += chunkSize;
                    imageCounter.count = dataOffset;
                    chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    chunkType = readAscii(imageBytes, 4, imageCounter);
                    while (!chunkType.equalsIgnoreCase("IDAT")) {
                        chunkSize += 12;
                        dataOffset += chunkSize;
                        imageCounter.count = dataOffset;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }
                    int firstIDATOffset = dataOffset;
                    int itemIdatNo = 0;

                    imageCounter.count = firstIDATOffset;
                    int bytePointer = firstIDATOffset;
                    int dataSize = 0;

                    while (chunkType.equalsIgnoreCase("IDAT")) {
                        itemIdatNo += 1;
                        dataSize += chunkSize;
                        chunkSize += 12; //Account for before and after and move pointer
                        bytePointer += chunkSize;
                        imageCounter.count = bytePointer;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }

                    if (chunkType.equalsIgnoreCase("IEND")) {
                        //Concatenate the data of all IDAT chunks
                        byte[] newIdatBytes = new byte[dataSize];
                        imageCounter.count = firstIDATOffset;
                        int offset = 0;
                        for (int x = 0; x < itemIdatNo; x += 1) {
                            int idatChunkLength = readHexInt(imageBytes, 4, imageCounter);
                            String idatCode = readAscii(imageBytes, 4, imageCounter);
                            System.arraycopy(imageBytes, imageCounter.count, newIdatBytes, offset, idatChunkLength);
                            imageCounter.count += 4;//4 for CRC
                            imageCounter.count += idatChunkLength;
                            offset += idatChunkLength;
                        }
                        return newIdatBytes;
                    }
                    return null;
                }
            }
            return imageBytes;
        } catch (Exception ex) {
            log.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage() ));
            AppLog.appendLog(String.format("PDF. getXObjectStreamBytes Ex:%s", log.toString()),true);
            return null;
        }
    }

    private static byte[] readImageStreamBytes(PdfImage pdfImage, String folder, StringBuilder log) {
        int dataOffset;
        File file = null;
        byte[] imageBytes;
        BufferedInputStream bis = null;
        String path = folder + pdfImage.getName();
        try {
            file = new File(path);
            dataOffset = 0;
            if (!file.exists()) {
                imageBytes = null;
                log.append(String.format("File not found: %s", path));
                return imageBytes;
            }
            imageBytes = new byte[(int) file.length()];
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(imageBytes, 0, imageBytes.length);
            bis.close();
            ImageCounter imageCounter = new ImageCounter(dataOffset);
            int imageLength = imageBytes.length;
            if (pdfImage.getColorMode()==ColorModeType.BW) {
                if (matchesPngSignature(imageBytes, 8, imageCounter)) {
                    //It is PNG
                    //get the data Start after the Header Length
                    dataOffset = imageCounter.count;
                    //Read the 4 chunk size integer bytes
                    int chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    //Read the 4 chunk type ascii bytes
                    String chunkType = readAscii(imageBytes, 4, imageCounter);

                    if (chunkType.equalsIgnoreCase("IHDR")) {
                        //First chunk must be IHDR
                        //Dimensions
                        int width = readHexInt(imageBytes, 4, imageCounter);
                        int height = readHexInt(imageBytes, 4, imageCounter);
                        pdfImage.setSize(width, height);
                        //Bit depth
                        int bitsPerPixel = readHexInt(imageBytes, 1, imageCounter);
                        pdfImage.setBitsPerComponent(bitsPerPixel);
                        //ColorType
                        int colorType = readHexInt(imageBytes, 1, imageCounter);
                        switch (colorType) {
                            case 0:
                                pdfImage.setColorSpace("/DeviceGray");
                                pdfImage.setColors(1);
                                break;
                            case 2:
                                pdfImage.setColorSpace("/DeviceRGB");
                                pdfImage.setColors(3);
                                break;
                            case 3:
                                pdfImage.setColorSpace("/Indexed");
                                pdfImage.setColors(1);
                                break;
                            default:
                                break;
                        }
                        //Compression
                        int compression = readHexInt(imageBytes, 1, imageCounter);
                        if (compression == 0) {
                            pdfImage.setFilter("/FlateDecode");
                        }
                        //Filter
                        int filter = readHexInt(imageBytes, 1, imageCounter);
                        //Interlace method
                        int interlace = readHexInt(imageBytes, 1, imageCounter);
                        //Only non-interlaced deflate data is extracted
                        if (compression != 0 || interlace != 0) {
                            return imageBytes;
                        }
                    }
                    //Skip the first chunk and look for the first IDAT chunk
                    chunkSize += 12;
                    dataOffset += chunkSize;
                    imageCounter.count = dataOffset;
                    chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    chunkType = readAscii(imageBytes, 4, imageCounter);
                    while (!chunkType.equalsIgnoreCase("IDAT")) {
                        chunkSize += 12;
                        dataOffset += chunkSize;
                        imageCounter.count = dataOffset;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }
                    int firstIDATOffset = dataOffset;
                    int itemIdatNo = 0;

                    imageCounter.count = firstIDATOffset;
                    int bytePointer = firstIDATOffset;
                    int dataSize = 0;

                    while (chunkType.equalsIgnoreCase("IDAT")) {
                        itemIdatNo += 1;
                        dataSize += chunkSize;
                        chunkSize += 12; //Account for before and after and move pointer
                        bytePointer += chunkSize;
                        imageCounter.count = bytePointer;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }

                    if (chunkType.equalsIgnoreCase("IEND")) {
                        //Concatenate the data of all IDAT chunks
                        byte[] newIdatBytes = new byte[dataSize];
                        imageCounter.count = firstIDATOffset;
                        int offset = 0;
                        for (int x = 0; x < itemIdatNo; x += 1) {
                            int idatChunkLength = readHexInt(imageBytes, 4, imageCounter);
                            String idatCode = readAscii(imageBytes, 4, imageCounter);
                            System.arraycopy(imageBytes, imageCounter.count, newIdatBytes, offset, idatChunkLength);
                            imageCounter.count += 4;//4 for CRC
                            imageCounter.count += idatChunkLength;
                            offset += idatChunkLength;
                        }
                        return newIdatBytes;
                    }
                    return null;
                }
            }
            return imageBytes;
        } catch (FileNotFoundException ex) {
            imageBytes = null;
            log.append(ex.getMessage());

        } catch (Exception ex) {
            imageBytes = null;
            log.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage() ));
            try {
                if(file.exists()) {
                    file.delete();
                }
            } catch (Exception ex1) {
                log.append(String.format(" %s", ex1.getMessage()));
            } finally {
                AppLog.appendLog(String.format("PDF. getXObjectStreamBytes Ex:%s", log.toString()),true);
            }

        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
            }
        }
        return imageBytes;
    }

    private String mOutputPath;
    private String tempPdfPath;

    public int generatePdf(MessageDisplay messageDisplay) {
        synchronized (LOCK) {
            pageCount = getTempPageCount(mSearchFilePath);
            if(pageCount<1) {
                AppLog.appendLog(String.format("generatePdf. invalid pageCount:%d in %s",pageCount, mSearchFilePath), true);
                return 10;
            }
            int result;
            FileReader pdfFileReader = null;
            BufferedReader pdfReader = null;
            FileOutputStream stream = null;
            try {
                pdfFileReader = new FileReader(mSearchFilePath);
                pdfReader = new BufferedReader(pdfFileReader);
                File newFile = new File(tempPdfPath);
                stream = new FileOutputStream(newFile);

                if(!parseSettings(pdfReader.readLine())){
                    result = 10;
                    return result;
                }
                Position position = new Position(0L);
                result = writeHeader(stream, position);
                if(result != 0) {
                    return result;
                }
                result = writeInfo(stream, position);
                if(result != 0) {
                    return result;
                }

                if(isOcrReady()) {
                    result = writeFontObjects(stream, position);
                    if (result != 0) {
                        return result;
                    }

                }
                // Catalog
                result = writeCatalog(stream, position);
                if(result != 0) {
                    return result;
                }
                //PageTree
                PageTree pdfTreeRoot = (PageTree) objects.get(pagesIndex);
                pdfTreeRoot.setOffset(position.offset);
                String line;
                int index = 0;
                PdfPage page;
                while ((line = pdfReader.readLine()) != null) {
                    if (line == null || line.isEmpty()) continue;
                    page = parsePage(index, line);
                    if (page != null) {
                        if (pdfTreeRoot.addChild(page, false)) {
                            index++;
                        }
                    }
                }
                if(pdfTreeRoot.getPageCount() != pageCount) {
                    AppLog.appendLog(String.format("generatePdf. pageCount:%d != pdfTreeRoot.getPageCount():%d",pageCount, pdfTreeRoot.getPageCount()), true);
                    result = 10;
                    return result;
                }
                result = writePageTree(stream, position, pdfTreeRoot);
                if(result != 0) {
                    return result;
                }
                //Pages
                result = writePagesInOrder(stream, position, pdfTreeRoot, messageDisplay);
                if(result != 0) {
                    return result;
                }
                result = writeXref(stream, position, pdfTreeRoot);
                if(result != 0) {
                    return result;
                }
                deleteTempFiles();

                File destination = new File(mOutputPath);
                if (!destination.exists() && !destination.createNewFile()) {
                    result = 7;
                    return result;
                }
                File source = new File(tempPdfPath);
                if (!AppLog.copyFile2(source, destination)) {
                    result = 7;
                    return result;
                }
                source.delete(); // delete temp.file
                if (messageDisplay != null)
                    messageDisplay.onPdfStatus(8192, "");
                // finish successfully and set result
                result = 0;
            }
            catch(Exception ex)
            {
                String msg = String.format("generatePdf. Ex:%s",ex.getMessage());
                Log.e("GPDFDocument", msg);
                AppLog.appendLog(msg, true);
                result = 2;
            }
            finally {
                if (pdfReader != null) {
                    try {
                        pdfReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (pdfFileReader != null) {
                    try {
                        pdfFileReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.e("GPDFDocument", String.format("generatePdf. IOEx:%s Path:%s", ex.getMessage(), tempPdfPath));
                    }
                }

                if (stream != null) {
                    try {
                        stream.flush();
                        stream.getFD().sync();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return result;
        }

    }

    public static long getUsedMemory() {
        long used;
        try {
            Runtime runtime = Runtime.getRuntime();
            long freeMem = runtime.freeMemory();
            used = runtime.totalMemory() - freeMem;

        } catch (Exception e) {
            e.printStackTrace();
            used = -1;
        }
        return used;
    }

    private int writeHeader(FileOutputStream stream, Position position) {
        try {
            final String baseHeader = "%PDF-1.4";
            final byte[] secondLine = {(byte)0x80, (byte)0x81, (byte)0x82, (byte)0x83};
            final String header = String.format("%s%c", baseHeader, '\n');

            byte[] bytes = header.getBytes(StandardCharsets.US_ASCII);
            stream.write(bytes, 0, bytes.length);
            stream.write(secondLine, 0, secondLine.length);
            stream.flush();
            stream.getFD().sync();
            position.offset += bytes.length + secondLine.length;
            return 0;

        }catch(IOException ex){
            ex.printStackTrace();
            return 1;
        }
    }

    private int writeCatalog(FileOutputStream stream, Position position) {

        PdfNumberedObject catalog = new PdfNumberedObject(5, objectCounter, 0, position.offset);
        objects.add(catalog);
        catalogIndex = objects.size() - 1;

        PageTree pageTree = new PageTree(0, objectCounter, 0, 0L);
        objects.add(pageTree);
        pagesIndex = objects.size() - 1;

        try {
            String content = String.format("%s%c", catalog.header(), '\n') + "<<"
                    + String.format(" %s %s%c", "/Type", "/Catalog", '\n')
                    + String.format("%s %s%c", "/Pages", pageTree.reference(), '\n')
                    + String.format("%s%c", ">>", '\n')
                    + String.format("%s%c", PdfObject.endMarker(), '\n');

            byte[] bytes = content.getBytes(StandardCharsets.US_ASCII);
            stream.write(bytes, 0, bytes.length);
            position.offset += bytes.length;
            stream.flush();
            stream.getFD().sync();
            return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
            return 2;
        }
    }

    public static final int ERROR_PAGE_TREE2 = 8;
    public static final int ERROR_FONT_DESCRIPTOR = 9;
    public static final int ERROR_FONT_FILE = 10;
    public static final int ERROR_FONT_MISSING = 11;
    public static final int ERROR_INFO = 12;

    /** Writes the embedded font objects and adds each of them to the given list. */
    private static int writeEmbeddedFont(FileOutputStream fos, Position start, ImageCounter counter, ArrayList<PdfObject> objects, String baseDir) {
        Type0Font type0Font = new Type0Font(counter, 0, start.offset);
        objects.add(type0Font);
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
            objects.add(cidFontType2);
            ToUnicodeCMap toUnicodeCMap = type0Font.getToUnicode();
            toUnicodeCMap.setOffset(start.offset);
            String s = String.format("%s%s",toUnicodeCMap.header(), '\n');
            String cmap = toUnicodeCMap.getCMapBody();
            s += "<<" + String.format(Locale.US, " %s %d%s", "/Length", cmap.length(), '\n')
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
            sb.append(String.format(Locale.US, " %s %d%s", "/Length", b.length, '\n'));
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
            // baseDir is concatenated directly, so it must end with a file separator; for example,
            // "/data/app/" yields "/data/app/tessdata/pdf.ttf". A null result returns
            // ERROR_FONT_MISSING after the earlier font objects have already been written and
            // added to the list.
            b = readFileBytes(baseDir + "tessdata" + File.separator + "pdf.ttf", remainder);
            if (b == null)
                return ERROR_FONT_MISSING;
            sb.append(String.format("%s%s",fontFile.header(), '\n'));
            sb.append(String.format("%s%s","<<", '\n'));
            sb.append(String.format(Locale.US, "%s %d%s", "/Length", b.length, '\n'));
            sb.append(String.format(Locale.US, "%s %d%s", "/Length1", b.length, '\n'));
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
    private int writeFontObjects(FileOutputStream fos, Position start) {
        Type0Font type0Font = new Type0Font(objectCounter, 0, start.offset);
        objects.add(type0Font);
        // Only the Type0 font is kept in the list. Its descendants are reached through getChild
        // when the xref is written, so ocrFontIndex is the single handle to the whole font tree.
        ocrFontIndex = objects.size() - 1;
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
            s += "<<" + String.format(Locale.US, " %s %d%s", "/Length", cmap.length(), '\n')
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
            sb.append(String.format(Locale.US, " %s %d%s", "/Length", b.length, '\n'));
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
            // ocrBaseDir is concatenated directly as well, so it must end with a file separator.
            b = readFileBytes(ocrBaseDir + "tessdata" + File.separator + "pdf.ttf", remainder);
            if (b == null)
                return ERROR_FONT_MISSING;
            sb.append(String.format("%s%s",fontFile.header(), '\n'));
            sb.append(String.format("%s%s","<<", '\n'));
            sb.append(String.format(Locale.US, "%s %d%s", "/Length", b.length, '\n'));
            sb.append(String.format(Locale.US, "%s %d%s", "/Length1", b.length, '\n'));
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

    private int writeInfo(FileOutputStream fos, Position start) {
        PdfString string = new PdfString(objectCounter, 0, start.offset);
        // Null or empty keywords leave the string without text, so no /Keywords entry is written
        // below.
        if (keywords != null && !keywords.isEmpty())
            string.setText(keywords);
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

    private static int writeObjectEntry(FileOutputStream fos, Position start, PdfObject obj) {
        try {
            byte[] bytes = String.format(Locale.US, "%010d %05d n%s", obj.getOffset(), obj.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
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

    private static int writeNodeEntries(FileOutputStream fos, Position start, PageTree parent) {
        if (parent.getType() != 3)
            return 0;
        try {
            byte[] bytes = String.format(Locale.US, "%010d %05d n%s", parent.getOffset(), parent.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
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
    private static int writeLeafEntries(FileOutputStream fos, Position start, PageTree parent, int from, int count) {
        for (int idx = from; idx < from + count; idx++) {
            try {
                PdfObject child = parent.getChild(idx);
                if (child.getType() == 2) {
                    PdfPage page = (PdfPage) child;
                    byte[] bytes = String.format(Locale.US, "%010d %05d n%s", page.getOffset(), page.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset += bytes.length;
                    bytes = String.format(Locale.US, "%010d %05d n%s", page.getContents().getOffset(), page.getContents().getGeneration(),
                            "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset +=bytes.length;
                    bytes = String.format(Locale.US, "%010d %05d n%s", page.getGState().getOffset(), page.getGState().getGeneration(),
                            "\r\n").getBytes(StandardCharsets.US_ASCII);
                    fos.write(bytes, 0, bytes.length);
                    start.offset += bytes.length;
                    bytes = String.format(Locale.US, "%010d %05d n%s", page.getImage().getOffset(), page.getImage().getGeneration(),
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
    private int writeXref(FileOutputStream fos, Position start, PageTree root) {
        Type0Font t0f = null;

        try {
            long startOffset = start.offset;
            int count = countEntries(root) + 3;
            // ocrFontIndex is set only by writeFontObjects; while it is -1 the table carries no
            // font entries.
            if (ocrFontIndex != -1) {
                t0f = (Type0Font) objects.get(ocrFontIndex);
                count += countChildren(t0f);
            }
            byte bytes[];
            bytes = String.format(Locale.US, "%s%s%d %d%s", "xref", '\n', 0, count, "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;
            bytes = String.format(Locale.US, "%010d %05d f%s", 0, 65535, "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            PdfObject obj = objects.get(infoIndex);
            bytes = String.format(Locale.US, "%010d %05d n%s", obj.getOffset(), obj.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            if (t0f != null)
                writeObjectEntry(fos, start, t0f);

            obj = objects.get(catalogIndex);
            bytes = String.format(Locale.US, "%010d %05d n%s", obj.getOffset(), obj.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            fos.write(bytes, 0, bytes.length);
            start.offset += bytes.length;

            writeNodeEntries(fos, start, root);
            writeLeafEntries(fos, start, root, 0, root.childCount());
            byte[] b = String.format(Locale.US, "%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n",
                    "<<", "/Size", count, '\n', "/Info", objects.get(infoIndex).reference(),
                    '\n', "/Root", objects.get(catalogIndex).reference(), '\n', ">>",
                    '\n').getBytes(StandardCharsets.US_ASCII);
            fos.write(b, 0, b.length);
            start.offset += b.length;
            b = String.format(Locale.US, "%s%s%d%s%s", "startxref", '\n', startOffset, '\n', "%%EOF").getBytes(StandardCharsets.US_ASCII);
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

    private static Object CACHE_LOCK = new Object();

    private int writeXrefTable(FileOutputStream stream, Position position, PageTree pageTree, int pageCount, int tempCount) {

        try {

            int lastObjectNumber = pageTree.getObjectNumber() + 1;
            boolean isTree = pageTree.getObjectNumber() + 1 != pageTree.getChild(pageCount).getObjectNumber() ? true : false;
            long startXref = position.offset;
            int entryCount = pageTree.getObjectNumber() + 1 + PdfPage.getChannelCount() * tempCount;

            byte[] buffer = String.format(Locale.US, "%s%s%d %d%s", "xref", '\n', 0, isTree ? lastObjectNumber : entryCount, "\r\n").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;

            buffer = String.format(Locale.US, "%010d %05d f%s", 0, 65535, "\r\n").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;

            PdfObject entry;

            if (infoIndex > -1) {
                entry = objects.get(infoIndex);
                buffer = String.format(Locale.US, "%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;
            }

            for (int i = infoIndex > -1 ? infoIndex + 1 : 0; i < catalogIndex; i++) {
                entry = objects.get(i);
                buffer = String.format(Locale.US, "%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;
            }

            entry = objects.get(catalogIndex);
            buffer = String.format(Locale.US, "%010d %05d n%s", entry.getOffset(), entry.getGeneration(), "\r\n").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;

            // here we write entries for the pdf page tree

            writeNodeEntries(stream, position, pageTree);

            if (pageTree.getObjectNumber() + 1 != pageTree.getChild(pageCount).getObjectNumber()) {

                buffer = String.format(Locale.US, "%d %d%s", pageTree.getChild(pageCount).getObjectNumber(), entryCount - lastObjectNumber, "\r\n").getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;
            }


            // here we write entries for pdf pages and images


            writeLeafEntries(stream, position, pageTree, pageCount, tempCount);


            if (infoIndex < 0) {

                buffer = String.format(Locale.US, "%s%s%s %s %d%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", entryCount, '\n', "/Root", objects.get(catalogIndex).reference(), '\n', ">>", '\n').getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;

            } else {

                buffer = String.format(Locale.US, "%s%s%s %s %d%s%s %s%s%s %s%s%s%s", "trailer", "\r\n", "<<", "/Size", entryCount, '\n', "/Info", objects.get(infoIndex).reference(), '\n', "/Root", objects.get(catalogIndex).reference(), '\n', ">>", '\n').getBytes(StandardCharsets.US_ASCII);
                stream.write(buffer, 0, buffer.length);
                position.offset += buffer.length;

            }

            buffer = String.format(Locale.US, "%s%s%d%s%s", "startxref", '\n', startXref, '\n', "%%EOF").getBytes(StandardCharsets.US_ASCII);
            stream.write(buffer, 0, buffer.length);
            position.offset += buffer.length;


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

        synchronized (CACHE_LOCK) {

            result = true;

            try {

                PageTree pagestree = (PageTree) objects.get(pagesIndex);
                int count = pagestree.childCount();

                for (i = 0; i < count; i++) {

                    PdfObject entry = pagestree.getChild(i);

                    if (entry.getType() == LINE_LEVEL) {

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
                    File file = new File(mSearchFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }


            } catch (Exception e) {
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
