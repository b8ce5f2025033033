package com.brivetia.skanappplus;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.provider.DocumentsContract;
import android.util.Log;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class CloudTransferObserver extends FileObserver {
    private static final String SDCARD_CONFIG_FILE = "SDCard.cfg";
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String TESSDATA_DIR = "tessdata";
    /**
     * Fixed at class load with a yyyyMMddHHmmss stamp, which also prefixes the transfer thread's
     * name.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    public static int shortDelayMs = 5000;
    public static int RETRY_DELAY_MS = 10000;
    public static int pollIntervalMs = 1000;
    public static PageMargins cropHelper = new PageMargins();
    public static boolean cancelled = false;
    private MessageDisplay host;
    private String baseDir;
    private String cloudDir2;
    private Thread workerThread;
    private Thread cloudThread;
    private static String currentFolder = null;
    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();
    /**
     * Set by checkDiskSpace when the estimated need exceeds free space; volatile because other
     * threads read it.
     */
    public static volatile boolean cancelRequested = false;
    public static volatile double progressValue = 0.0d;
    public static volatile double progressMax = 0.0d;
    private static int emailEventCount = 0;
    private static volatile int eventMask = 0;
    public final int FLAG_VALUE_8;
    public final int FLAG_VALUE_4;
    public final int FLAG_VALUE_64;
    private String audioDir;
    final int maxAttachments;
    private static final Object bitmapLock = new Object();
    private static final Object lockComputer = new Object();

    static class PendingItem {
        public boolean flagged;
        public String path;
        public boolean success;

        public PendingItem(boolean flagged, String path, boolean success) {
            this.flagged = flagged;
            this.path = path;
            this.success = success;
        }
    }

    /**
     * Needs API 21 for the DocumentsContract tree calls. Lists the direct children of a granted
     * document tree and builds thumbnails for image and PDF children. Subfolders get nodes but are
     * not descended into.
     */
    @TargetApi(21)
    private void importDocumentTree(String str) {
        try {
            if (str.isEmpty()) {
                return;
            }
            ContentResolver contentResolver = this.host.getContext().getContentResolver();
            Uri parse = Uri.parse(str);
            // Child document URIs are this prefix plus the raw display name: tree URI,
            // "/document/", the encoded tree id and an encoded separator.
            String format = String.format("%s%s%s%s%s%s", parse.toString(), File.separator, "document", File.separator, Uri.encode(parse.getLastPathSegment()), Uri.encode(File.separator));
            // Relative paths use the tree's last segment with ':' turned into a separator.
            String replace = parse.getLastPathSegment().replace(":", File.separator);
            Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(parse, DocumentsContract.getTreeDocumentId(parse));
            Uri buildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(parse, DocumentsContract.getTreeDocumentId(parse));
            Cursor query = contentResolver.query(buildDocumentUriUsingTree, new String[]{"_display_name", "mime_type", "document_id"}, null, null, null);
            FileNode fileNode = null;
            try {
                // If the root query returns several rows, the last one becomes the parent node.
                while (query != null && query.moveToNext()) {
                    fileNode = new FileNode(query.getString(0), parse.toString(), FileNodeType.Folder, null);
                    fileNode.markDeleted();
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
            Cursor childQuery = contentResolver.query(buildChildDocumentsUriUsingTree, new String[]{"_display_name", "mime_type", "document_id"}, null, null, null);
            try {
                // A null cursor counts as empty, so the loop below never sees null.
                int count = childQuery == null ? 0 : childQuery.getCount();
                if (count > 0) {
                    while (childQuery.moveToNext()) {
                        String string = childQuery.getString(0);
                        // Dot-named entries are skipped.
                        if (string.startsWith(".")) {
                            continue;
                        }
                        childQuery.getString(2);
                        String format2 = String.format("%s%s", format, string);
                        if (childQuery.getString(1).equals("vnd.android.document/directory")) {
                            new FileNode(string, format2, FileNodeType.Folder, fileNode).markDeleted();
                            continue;
                        }
                        FileNode fileNode4 = new FileNode(string, format2, FileNodeType.File, fileNode);
                        String format3 = String.format("%s%s%s", replace, File.separator, string);
                        fileNode4.setRelativePath(format3);
                        fileNode4.markDeleted();
                        if (!isImageFile(string)) {
                            continue;
                        }
                        String buildTempPath = fileNode4.isDeleted() ? FileNode.buildTempPath(MainActivity.getStoragePath("SkanAppPlus/Temp"), fileNode4.getRelativePath(), ".thumb") : FileNode.buildThumbnailPath(fileNode4.getPath(), fileNode4.getLabel(), ".thumbnails", ".thumb");
                        String kwdsPath = fileNode4.isDeleted() ? FileNode.buildTempPath(MainActivity.getStoragePath("SkanAppPlus/Temp"), fileNode4.getRelativePath(), ".kwds") : FileNode.buildThumbnailPath(fileNode4.getPath(), fileNode4.getLabel(), ".thumbnails", ".kwds");
                        // Skipped when the thumbnail already exists or its parent folder cannot be
                        // prepared, so reruns only fill gaps.
                        if (fileExists(buildTempPath) || !ensureParentDirectory(buildTempPath)) {
                            continue;
                        }
                        String string3 = childQuery.getString(1);
                        // The document is copied to a unique local name under baseDir, because the
                        // renderers take file paths. PDFs get a ".pdf" suffix on the copy.
                        String makeUniqueName = makeUniqueName(this.baseDir);
                        if (string3.equals("application/pdf")) {
                            makeUniqueName = makeUniqueName + ".pdf";
                        }
                        // Copy the document to a temporary local file to build its thumbnail
                        try {
                            InputStream openInputStream = contentResolver.openInputStream(Uri.parse(format2));
                            OutputStream fileOutputStream = new FileOutputStream(new File(makeUniqueName));
                            byte[] bArr = new byte[4096];
                            while (true) {
                                int read = openInputStream.read(bArr);
                                // read returns -1 at end of stream; 0 also ends the copy.
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            // Only these MIME types get a bitmap thumbnail; any other type is
                            // copied and then discarded.
                            if (string3.equals("image/jpeg") || string3.equals("image/jpg") || string3.equals("image/bmp") || string3.equals("image/gif") || string3.equals("image/png")) {
                                Bitmap renderImageBitmap = renderImageBitmap(makeUniqueName, PreviewOverlay.getPreviewListViewThumbnailWidth());
                                if (renderImageBitmap != null) {
                                    File file = new File(buildTempPath);
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    // An existing thumbnail file is never overwritten.
                                    if (!file.exists() && !saveBitmapAsJpeg(renderImageBitmap, file)) {
                                        appendLog(String.format("save2SDCard. File to savie file:%s", file.getAbsolutePath()), true);
                                    }
                                    renderImageBitmap.recycle();
                                }
                            } else if (string3.equals("application/pdf")) {
                                createPdfThumbnail(makeUniqueName, buildTempPath, kwdsPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                            }
                        } catch (Exception unused) {
                            File file2 = new File(makeUniqueName);
                            if (file2.exists()) {
                                file2.delete();
                            }
                            continue;
                        } catch (Throwable th2) {
                            File file3 = new File(makeUniqueName);
                            if (file3.exists()) {
                                file3.delete();
                            }
                            throw th2;
                        }
                        // The temporary copy is no longer needed once the thumbnail exists
                        File tempFile = new File(makeUniqueName);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                }
            } finally {
                if (childQuery != null) {
                    childQuery.close();
                }
            }
        } catch (SecurityException unused2) {
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    private boolean createPdfThumbnail(String str, String str2, String str3, int i) {
        try {
            File file = new File(str);
            if (!file.exists()) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            // Only page 1 is rendered; the builder passed in is what later goes to the keywords
            // file.
            Bitmap renderPage = PdfPageProcessor.renderPage(str, 1, sb, null);
            if (renderPage == null) {
                return false;
            }
            float f = i;
            // Fit-inside scale for an i×i square, centred, with light grey filling the rest.
            // Example: a 1000×500 page with i=200 gives scale min(0.2, 0.4)=0.2, a 200×100 image
            // and an offset of (0, 50).
            float min = Math.min(f / renderPage.getWidth(), f / renderPage.getHeight());
            Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
            // 7 is ANTI_ALIAS | FILTER_BITMAP | DITHER.
            Paint paint = new Paint(7);
            Canvas canvas = new Canvas(createBitmap);
            Matrix matrix = new Matrix();
            matrix.setScale(min, min);
            matrix.postTranslate((f - (renderPage.getWidth() * min)) / 2.0f, (f - (renderPage.getHeight() * min)) / 2.0f);
            canvas.drawColor(Color.argb(255, 210, 210, 210));
            canvas.drawBitmap(renderPage, matrix, paint);
            if (!saveJpegToPath(createBitmap, str2, 100)) {
                String format = String.format("doThumbnailKeywordsPDF. Failed to save as JPEG %s", str2);
                appendLog(format, true);
                Log.e(logTag, format);
                return false;
            }
            renderPage.recycle();
            createBitmap.recycle();
            // A keywords file is written only when text was collected and no such file exists yet.
            // A failed write makes the whole call return false even though the thumbnail was
            // saved.
            if (sb.length() > 0) {
                File file2 = new File(str3);
                if (!file2.exists()) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        try {
                            file2.createNewFile();
                            fileOutputStream = new FileOutputStream(file2);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                            outputStreamWriter.append(sb.toString());
                            outputStreamWriter.close();
                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();
                            fileOutputStream.close();
                        } catch (Exception unused) {
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                                fileOutputStream.close();
                            }
                        } catch (Throwable th) {
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                                fileOutputStream.close();
                            }
                            throw th;
                        }
                    } catch (Exception unused2) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception unused3) {
            return false;
        }
    }

    /**
     * Same centred square rendering as createPdfThumbnail, returned instead of saved. The caller
     * owns the result and must recycle it. A missing file gives null.
     */
    private Bitmap renderPdfBitmap(String str, StringBuilder sb, int i) {
        // bitmapLock serialises all thumbnail decoding and rendering, capping how many large
        // bitmaps are in memory at once.
        synchronized (bitmapLock) {
            try {
                if (new File(str).exists()) {
                    Bitmap renderPage = PdfPageProcessor.renderPage(str, 1, sb, null);
                    if (renderPage == null) {
                        return null;
                    }
                    float f = i;
                    float min = Math.min(f / renderPage.getWidth(), f / renderPage.getHeight());
                    Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint(7);
                    Canvas canvas = new Canvas(createBitmap);
                    Matrix matrix = new Matrix();
                    matrix.setScale(min, min);
                    matrix.postTranslate((f - (renderPage.getWidth() * min)) / 2.0f, (f - (renderPage.getHeight() * min)) / 2.0f);
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(renderPage, matrix, paint);
                    renderPage.recycle();
                    return createBitmap;
                }
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Saves a centred, grey-padded JPEG thumbnail at quality 100, creating parent folders as
     * needed. Returns false if the source is missing or saving fails.
     */
    public static boolean createImageThumbnail(String str, String str2, int i) {
        synchronized (bitmapLock) {
            try {
                if (new File(str).exists()) {
                    File parentFile = new File(str2).getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    Bitmap decodeFile = BitmapFactory.decodeFile(str);
                    float f = i;
                    float min = Math.min(f / decodeFile.getWidth(), f / decodeFile.getHeight());
                    Paint paint = new Paint(7);
                    // Turns on bitmap filtering for every draw on this canvas.
                    PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 2);
                    Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    canvas.setDrawFilter(paintFlagsDrawFilter);
                    Matrix matrix = new Matrix();
                    matrix.setScale(min, min);
                    matrix.postTranslate((f - (decodeFile.getWidth() * min)) / 2.0f, (f - (decodeFile.getHeight() * min)) / 2.0f);
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(decodeFile, matrix, paint);
                    if (saveJpegToPath(createBitmap, str2, 100)) {
                        if (decodeFile != null) {
                            decodeFile.recycle();
                        }
                        if (createBitmap != null) {
                            createBitmap.recycle();
                        }
                        return true;
                    }
                    appendLog(String.format("doThumbnail. Failed to save as JPEG %s", str2), true);
                    return false;
                }
            } catch (Exception unused) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns an i×i centred thumbnail owned by the caller, or null if the file is missing or
     * decoding fails.
     */
    private Bitmap renderImageBitmap(String str, int i) {
        synchronized (bitmapLock) {
            try {
                if (new File(str).exists()) {
                    Bitmap decodeFile = BitmapFactory.decodeFile(str);
                    float f = i;
                    float min = Math.min(f / decodeFile.getWidth(), f / decodeFile.getHeight());
                    Paint paint = new Paint(7);
                    PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 2);
                    Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    canvas.setDrawFilter(paintFlagsDrawFilter);
                    Matrix matrix = new Matrix();
                    matrix.setScale(min, min);
                    matrix.postTranslate((f - (decodeFile.getWidth() * min)) / 2.0f, (f - (decodeFile.getHeight() * min)) / 2.0f);
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(decodeFile, matrix, paint);
                    return createBitmap;
                }
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses lockComputer rather than bitmapLock, so scaling never waits on thumbnail work. The
     * input bitmap stays the caller's and is not recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int i) {
        Bitmap createBitmap;
        synchronized (lockComputer) {
            float f = i;
            try {
                float min = Math.min(f / bitmap.getWidth(), f / bitmap.getHeight());
                Paint paint = new Paint(7);
                PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 2);
                createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(createBitmap);
                canvas.setDrawFilter(paintFlagsDrawFilter);
                Matrix matrix = new Matrix();
                matrix.setScale(min, min);
                matrix.postTranslate((f - (bitmap.getWidth() * min)) / 2.0f, (f - (bitmap.getHeight() * min)) / 2.0f);
                canvas.drawColor(Color.argb(255, 210, 210, 210));
                canvas.drawBitmap(bitmap, matrix, paint);
            } catch (Exception unused) {
                return null;
            }
        }
        return createBitmap;
    }

    /**
     * Walks a tree and creates missing thumbnails in a str2 subfolder of each visible folder. In
     * hidden folders it deletes orphaned thumbnails instead. str must end with a separator, and
     * str2 must too, or thumbnail names are glued onto the folder name.
     */
    private void generateThumbnails(String str, String str2, int i) {
        try {
            File file = new File(str);
            boolean z;
            if (!file.isHidden()) {
                File file2 = new File(String.format("%s%s", withTrailingSeparator(str), str2));
                if (!file2.exists()) {
                    file2.mkdir();
                }
                z = false;
            } else {
                z = true;
            }
            ArrayList<String> arrayList = new ArrayList<>();
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file3 : listFiles) {
                    // Hidden directories, such as a dot-named thumbnail folder, fall to the
                    // branches below. They are still queued for recursion, which is how orphan
                    // cleanup reaches them.
                    if (!file3.isHidden() && !z) {
                        if (file3.isDirectory()) {
                            arrayList.add(file3.getAbsolutePath());
                        } else {
                            String absolutePath = file3.getAbsolutePath();
                            String format2 = String.format("%s%s%s%s", str, str2, file3.getName(), ".thumb");
                            if (!new File(format2).exists()) {
                                if (absolutePath.toLowerCase().endsWith(".pdf")) {
                                    createPdfThumbnail(absolutePath, format2, String.format("%s%s%s%s", str, str2, file3.getName(), ".kwds"), i);
                                } else if (absolutePath.toLowerCase().endsWith(".jpg") || absolutePath.toLowerCase().endsWith(".jpeg") || absolutePath.toLowerCase().endsWith(".bmp") || absolutePath.toLowerCase().endsWith(".png")) {
                                    createImageThumbnail(absolutePath, format2, i);
                                }
                            }
                        }
                    } else if (file3.isFile()) {
                        // Remove thumbnails (and keyword files) whose source file is gone
                        if (file3.getName().endsWith(".thumb")) {
                            String parent = file3.getParent();
                            String parent2 = new File(parent).getParent();
                            String name = file3.getName();
                            // Strips the name at the first ".thumb". The source is then looked up
                            // in the thumbnail folder's parent. A name starting with ".thumb" is
                            // left alone.
                            int indexOf = name.indexOf(".thumb");
                            if (indexOf > 0) {
                                File file4 = new File(String.format("%s%s%s", new File(parent2).getAbsolutePath(), File.separator, name.substring(0, indexOf)));
                                if (!file4.exists()) {
                                    String format = String.format("%s%s%s%s", file3.getParent(), File.separator, file4.getName(), ".kwds");
                                    file3.delete();
                                    File file5 = new File(format);
                                    if (file5.exists()) {
                                        file5.delete();
                                    }
                                }
                            }
                        }
                    } else if (file3.isDirectory()) {
                        arrayList.add(file3.getAbsolutePath());
                    }
                }
            }
            // Recursion runs after the listing loop, so a folder's own files are handled before
            // its subfolders.
            for (String subDir : arrayList) {
                generateThumbnails(withTrailingSeparator(subDir), str2, i);
            }
        } catch (Exception e) {
            appendLog(String.format("doThumbnails.%s", e.getLocalizedMessage()), true);
        }
    }

    /**
     * Returns 0 when the destination has no parcel. Bit 32 is set only for Smartphone when
     * DeleteJPEGsUponConvert2PDF does not parse as true. Bit 8 needs both Enabled and Convert2Pdf
     * to parse as true; a null field parses as false.
     */
    private int getPdfOnDeleteJpegFlag(DestinationType destinationType) {
        int i = 0;
        try {
            CloudParcel readCloudParcel = readCloudParcel(destinationType);
            if (readCloudParcel == null) {
                return i;
            }
            if (destinationType == DestinationType.Smartphone && !Boolean.parseBoolean(readCloudParcel.getField(FieldType.DeleteJPEGsUponConvert2PDF))) {
                i = 32;
            } else {
                i = 0;
            }
            if (Boolean.parseBoolean(readCloudParcel.getField(FieldType.Enabled)) && Boolean.parseBoolean(readCloudParcel.getField(FieldType.Convert2Pdf))) {
                i |= 8;
            }
            return i;
        } catch (Exception e) {
            Log.e(logTag, String.format("getIsPdfOnDeleteJpegFlag. Ex:%s", e.getMessage()));
        } catch (Throwable unused) {
        }
        return i;
    }

    /**
     * ORs each destination's flags in a fixed order: Smartphone, then SDCard (only below API 21),
     * then Email, Computer and GDrive. It stops at the first destination that sets bit 8, so later
     * destinations are never read once conversion is on. Bit 32 can only come from Smartphone.
     */
    private int computeConversionFlags() {
        int pdfOnDeleteJpegFlag = 0;
        try {
            pdfOnDeleteJpegFlag = getPdfOnDeleteJpegFlag(DestinationType.Smartphone);
            if ((pdfOnDeleteJpegFlag & 8) > 0) {
                return pdfOnDeleteJpegFlag;
            }
            if (Build.VERSION.SDK_INT < 21) {
                pdfOnDeleteJpegFlag = getPdfOnDeleteJpegFlag(DestinationType.SDCard) | pdfOnDeleteJpegFlag;
                if ((pdfOnDeleteJpegFlag & 8) > 0) {
                    return pdfOnDeleteJpegFlag;
                }
            }
            pdfOnDeleteJpegFlag |= getPdfOnDeleteJpegFlag(DestinationType.Email);
            if ((pdfOnDeleteJpegFlag & 8) > 0) {
                return pdfOnDeleteJpegFlag;
            }
            pdfOnDeleteJpegFlag |= getPdfOnDeleteJpegFlag(DestinationType.Computer);
            if ((pdfOnDeleteJpegFlag & 8) > 0) {
                return pdfOnDeleteJpegFlag;
            }
            return pdfOnDeleteJpegFlag | getPdfOnDeleteJpegFlag(DestinationType.GDrive);
        } catch (Throwable unused) {
            return pdfOnDeleteJpegFlag;
        }
    }

    /**
     * Estimates the bytes a run needs from the total size of the files in audioDir. With bit 8 of
     * eventMask set, the estimate is 2.5 times that total with no margin. Otherwise it is the
     * total plus a 10,000,000-byte margin. Bit 32 adds one more copy of the total. Example:
     * 4,000,000 bytes with bit 8 set gives 10,000,000; with bit 8 clear, 14,000,000; with bit 32
     * also set, 4,000,000 more.
     */
    private boolean checkDiskSpace() {
        File file = new File(this.audioDir);
        long usableSpace = file.getUsableSpace();
        File[] listFiles = file.listFiles();
        long j = 0;
        if (listFiles != null && listFiles.length > 0) {
            long j2 = 0;
            for (File file2 : listFiles) {
                j2 += file2.length();
            }
            j = j2;
        }
        int i = (eventMask & 8) > 0 ? 1 : 0;
        double d = j;
        double d2 = i != 0 ? 2.5d : 1.0d;
        // The isNaN results are discarded and do not change the estimate.
        Double.isNaN(d);
        double d3 = d * d2;
        double d4 = i != 0 ? 0 : 10000000;
        Double.isNaN(d4);
        long j3 = (long) (d3 + d4);
        if ((eventMask & 32) > 0) {
            j3 += j;
        }
        // Both progress values are whole megabytes, because the long division truncates before
        // widening to double.
        progressValue = j3 / 1000000;
        progressMax = usableSpace / 1000000;
        // cancelRequested is true only when the estimate exceeds usable space; the return value is
        // the same flag.
        cancelRequested = j3 > usableSpace;
        return cancelRequested;
    }

    private boolean canSplitPdf(String str) {
        boolean z = false;
        try {
            File file = new File(str);
            if (!file.exists()) {
                return false;
            }
            long length = file.length();
            File file2 = new File(this.audioDir);
            long usableSpace = file2.getUsableSpace();
            // Splitting is allowed only if free space exceeds the file size by more than
            // 10,000,000 bytes. A 3,000,000-byte PDF needs over 13,000,000 bytes free. A missing
            // file gives false.
            if (usableSpace > length + 10000000) {
                z = true;
            }
            return z;
        } catch (Exception e) {
            appendLog(String.format("canSplitPdf4DiskSpace. Exp: %s", e.getMessage()), true);
            return false;
        }
    }

    public void startTransferThread() {
        Thread thread = this.cloudThread;
        // At most one transfer thread runs; a new one starts only if none exists or the previous
        // one has ended.
        if (thread == null || !thread.isAlive()) {
            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    CloudTransferObserver.emailEventCount++;
                    CloudTransferObserver.this.startObserving();
                }
            });
            this.cloudThread = thread2;
            thread2.setName(String.format("%s.CTO", logTag));
            this.cloudThread.start();
        }
    }

    /**
     * Reports every .cld file in cloudDir2. The status is the value read from its ".cld.err"
     * sibling, or "?" when that file is absent or unreadable.
     */
    private void markFailedTransfers() {
        try {
            File file = new File(this.cloudDir2);
            if (file.exists()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    for (File file2 : listFiles) {
                        String absolutePath = file2.getAbsolutePath();
                        if (absolutePath.endsWith(".cld")) {
                            File file3 = new File(absolutePath + ".err");
                            if (file3.exists()) {
                                ParsedEntry readConfigFile = readConfigFile(file3);
                                if (readConfigFile != null) {
                                    notifyStatus(absolutePath, readConfigFile.getValue());
                                    continue;
                                }
                            }
                            notifyStatus(absolutePath, "?");
                        }
                    }
                }
            }
        } catch (Exception e) {
            appendLog(String.format("getCloudFailed. Ex:%s", e.getMessage()), true);
        }
    }
}
