package com.brivetia.skanappplus;

import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Watches a directory and keeps one table, shared by the whole process, that maps each absolute
 * ".cld" parcel path to its PendingItem. It copies scans, PDFs and other files into storage, and
 * deletes the sources once no other parcel still refers to them.
 */
public class AppLog extends FileObserver {
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String ERRLOG_DIR = "SkanAppPlus/ErrLog";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String STORAGE_DIR = "SkanAppPlus/Storage";

    /**
     * The tag is fixed once, when the class loads, and carries a 14-digit time stamp from year to
     * second. This keeps messages from separate process runs apart.
     */
    private static String logTag = "CloudTransferObserver_"
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static int timeoutMillis = 20000;
    public static int pollIntervalMs = 1000;

    public static final int FLAG_VALUE_16 = 16;

    private int retryDelayMs;

    private String cloudDir;
    private String baseDir2;

    private Go2GetNetwork
            network;

    public final int eventMask2;

    /**
     * Static and keyed by absolute parcel path. All access goes through sharedPdfsLock rather than
     * the Hashtable's own lock, so each check-then-put or check-then-remove stays atomic.
     */
    private static Hashtable<String, PendingItem> sharedPdfs = new Hashtable<>();

    private static Object sharedPdfsLock = new Object();

    public final int observedMask;

    /**
     * Returns true only when an entry was present. Once an entry is removed, the next registration
     * reads that parcel afresh.
     */
    public static boolean removeSharedPdf(String pdfPath) {
        synchronized (sharedPdfsLock) {
            if (sharedPdfs.containsKey(pdfPath)) {
                sharedPdfs.remove(pdfPath);
                return true;
            }
        }
        return false;
    }

    /**
     * success is the parsed Convert2Pdf value. path holds PDFPath only when success is true and is
     * "" otherwise. flagged records whether the destination type was PDF.
     */
    static class PendingItem
    {
        public boolean success;
        public String
                path;

        public boolean flagged;

        public PendingItem(boolean success, String path, boolean flagged) {
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
    }

    /**
     * Children are deleted before their parent because a non-empty directory cannot be deleted. A
     * null listing, which means an I/O error, is handled like an empty directory. The result
     * reports whether the target is gone, not whether every child was deleted.
     */
    private boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (child.isDirectory())
                        deleteRecursively(child);
                    deleteWithRetry(child);
                }
            }
        }
        deleteWithRetry(fileOrDirectory);
        return (!fileOrDirectory.exists());
    }

    /**
     * Makes at most 10 attempts, sleeping retryDelayMs between them. A file that is already absent
     * counts as success. On interruption the flag is restored and the error is rethrown unchecked,
     * so callers see a RuntimeException.
     */
    private synchronized boolean deleteWithRetry(File file)
    {
        int count = 10;
        while (file.exists() && count-- > 0) {
            try {
                file.delete();
                if (!file.exists())
                    return true;
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException e) {
                Log.e(logTag, String.format("Failed to delete %s %s", file.getAbsolutePath(), e.getMessage()));
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return (!file.exists());
    }

    /**
     * Matches the needle as a case-sensitive substring of each absolute path, but compares
     * skipPath without regard to case. Any exception yields false, which callers read as "not
     * shared".
     */
    private synchronized boolean hasOtherFileContaining(String skipPath, String needle) {

        try {
            File dir = new File(cloudDir);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String path = file.getAbsolutePath();
                        if (!path.equalsIgnoreCase(skipPath) && path.contains(needle)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception nop) {
        }
        return false;
    }

    /**
     * Registers a parcel only the first time it is seen. It returns false for a null container,
     * for a path already present, or after a logged exception.
     */
    public static boolean registerSharedPdf(String cloudPath, CloudParcel container) {
        try {

            synchronized (sharedPdfsLock) {
                if (!sharedPdfs.containsKey(cloudPath)) {
                    if (container == null)
                        return false;
                    String strConvert = container.getField(FieldType.Convert2Pdf);
                    boolean isConvert = false;
                    // A missing or empty Convert2Pdf field means no conversion. parseBoolean gives
                    // true only for "true" in any letter case.
                    if (strConvert != null && !strConvert.isEmpty()) {
                        isConvert = Boolean.parseBoolean(strConvert);
                    }

                    String pdfPath = "";
                    if (isConvert) {
                        pdfPath = container.getField(FieldType.PDFPath);
                    }

                    sharedPdfs.put(cloudPath, new PendingItem(isConvert, pdfPath, container.getType() == DestinationType.PDF));
                    return true;
                }
            }
        } catch (Exception ex) {
            String message = String.format("save4IsStillSharedPdf. %s Path: %s", ex.getMessage(), cloudPath);
            appendLog(message, true);
        }
        return false;
    }

    /**
     * Like registerSharedPdf, but reads the parcel from disk. An existing entry is never re-read,
     * so a parcel rewritten on disk keeps its old entry until removeSharedPdf drops it. The lock
     * order is the instance monitor first, then sharedPdfsLock.
     */
    private synchronized boolean registerSharedFile(final File file) {

        boolean result = false;

        if (!file.exists()) {
            String error = String.format("save4IsStillSharedPdf. CloudFile NOT FOUND !!! %s", file.getAbsolutePath());
            Log.e(logTag, error);
            return result;
        }

        synchronized (sharedPdfsLock) {

            String cloudPath = file.getAbsolutePath();
            if (!sharedPdfs.containsKey(cloudPath)) {
                StringBuilder errorMessage = new StringBuilder();
                CloudParcel container = readParcel(file, errorMessage);
                if (container == null) {
                    String error = String.format("save4IsStillSharedPdf. getCloudParcel NULL!!! %s", cloudPath);
                    Log.e(logTag, error);
                    return result;
                }

                String strConvert = container.getField(FieldType.Convert2Pdf);
                boolean isConvert = false;
                if (strConvert != null && !strConvert.isEmpty()) {
                    isConvert = Boolean.parseBoolean(strConvert);
                }

                String pdfPath = "";
                if (isConvert) {
                    pdfPath = container.getField(FieldType.PDFPath);
                }

                sharedPdfs.put(cloudPath, new PendingItem(isConvert, pdfPath, container.getType() == DestinationType.PDF));
                result = true;
            }
        }

        return result;
    }

    /**
     * As a side effect this registers every ".cld" file in cloudDir, including the skipped one. It
     * returns true if any other parcel converted to the same PDF path, compared without regard to
     * case. A missing directory, an empty listing or any exception yields false, and the caller
     * then deletes the PDF.
     */
    private synchronized boolean isStillSharedPdf(String skipCloudFile, String pdfPath) {

        try {
            File dir = new File(cloudDir);
            if (!dir.exists())
                return false;

            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".cld");
                }
            });

            StringBuilder errorMessage = new StringBuilder();

            if (files == null)
                return false;
            if (files.length <= 0)
                return false;
            for (File file : files) {

                registerSharedFile(file);

                String cloudPath = file.getAbsolutePath();

                if (cloudPath.equalsIgnoreCase(skipCloudFile))
                    continue;

                synchronized (sharedPdfsLock) {
                    if (sharedPdfs.containsKey(cloudPath)) {
                        PendingItem item = sharedPdfs.get(cloudPath);
                        if (item.success && item.path.equalsIgnoreCase(pdfPath))
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, String.format("isStillSharedPdf %s", e.getMessage()));
        }
        return false;
    }

    /**
     * A false result from mkdirs can still leave the directory in place, for example when another
     * thread created it, so existence decides the result. An empty subFolder checks the base
     * directory itself.
     */
    private boolean createSubFolder(String baseDir, String subFolder) {
        try {
            String dirPath = String.format("%s%s", withTrailingSeparator(baseDir), subFolder);
            File directory = new File(dirPath);


            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    return directory.exists();
                }
            }
            return directory.exists();
        } catch (Exception ex) {
            appendLog(String.format("createSubFolder. Ex:%s", ex.getMessage()), true);
        }
        return false;
    }

    /**
     * The source is deleted only when the destination exists after both channels are closed.
     */
    public static void moveFile(File src, File dst) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();

            if (dst.exists()) {
                src.delete();
            }
        }
    }

    /**
     * Static synchronized, so calls are serialized on the class monitor, separate from the
     * instance lock. First it tries up to 10 times, 500 ms apart, to make the destination exist.
     * Then it tries the copy up to 10 times. Opening a FileOutputStream truncates any existing
     * destination content.
     */
    public synchronized static boolean copyFile2(File src, File dst) {
        String error = "";
        FileInputStream srcFile;
        FileOutputStream dstFile;
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        boolean created = false;
        int count = 10;
        while (count-- > 0) {
            try {
                if (!dst.exists())
                    dst.createNewFile();
                if (dst.exists()) {
                    created = true;
                    break;
                }
            } catch (Exception e) {
                error = String.format("copyFile. Ex:%s %s", e.getMessage(), dst.getAbsolutePath());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }

        if (!created) {
            Log.e(logTag, error);
            return false;
        }

        boolean result = false;
        count = 10;
        while (count-- > 0) {
            try {
                srcFile = new FileInputStream(src);
                srcChannel = srcFile.getChannel();
                dstFile = new FileOutputStream(dst);
                dstChannel = dstFile.getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                result = true;
                break;

            } catch (Exception e) {
                error = String.format("copyFile. Ex:%s src:%s dst:%s", e.getMessage(), src.getAbsolutePath(), dst.getAbsolutePath());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            } finally {
                if (srcChannel != null) {
                    try {
                        srcChannel.close();
                        srcChannel = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (dstChannel != null) {
                    try {
                        dstChannel.close();
                        dstChannel = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (!result)
            appendLog(error, true);
        return result;
    }

    /**
     * Flag bit 0x01 set skips the images and bit 0x02 set skips the PDF. The other file is copied
     * only when copyOther is true. Missing sources are skipped silently. The first failure returns
     * false and leaves files already copied in place.
     */
    public synchronized boolean storeOnSmartphone(String cloudPath, String timeStamp, List<String> sourcePaths, String relativeTo,
                                                  String sourcePDFPath, String alternativeName, String sourceOtherPath, boolean copyOther, int flag) {

        String dstBasePath = withTrailingSeparator(baseDir2);
        if (!createSubFolder(dstBasePath, relativeTo)) {
            appendLog(String.format("storeOnSmartphone.createSubFolder failed to create %s", relativeTo), true);
            return false;
        }

        String subFolderName = relativeTo;
        // With an empty relativeTo no separator is added, so files land directly in the base
        // directory.
        if (!relativeTo.isEmpty()) {
            subFolderName = withTrailingSeparator(subFolderName);
        }

        if ((flag & 0x01) == 0)
            for (String srcFile : sourcePaths) {
                File source = new File(srcFile);
                if (!(source.exists()))
                    continue;

                File destination = null;
                // An alternativeName replaces the file name and forces ".jpg". Several images
                // given the same alternativeName therefore receive numbered suffixes.
                String dstPath = String.format("%s%s%s%s",
                        withTrailingSeparator(dstBasePath),
                        subFolderName,
                        alternativeName.isEmpty() ? source.getName() : String.format("%s%s", alternativeName, ".jpg"),
                        "");
                try {
                    destination = new File(dstPath);
                    // On a name clash the suffix (1), (2) and so on is added before the extension.
                    // For example, if scan.jpg and scan(1).jpg both exist, the copy becomes
                    // scan(2).jpg.
                    if (destination.exists()) {
                        int c = 0;
                        do {
                            c++;
                            dstPath = String.format("%s%s%s(%d)%s", destination.getParent(), File.separator, stripExtension(destination.getName()), c, getExtension(destination.getName()));
                        }
                        while (new File(dstPath).exists());
                        destination = new File(dstPath);
                    }

                    boolean moved = false;
                    int count = 10;
                    // Up to 10 copyFile2 calls, pollIntervalMs apart, and each call also retries
                    // internally. Success is judged by whether the destination exists.
                    while (count-- > 0) {

                        moved = copyFile2(source, destination);
                        if (moved)
                            break;
                        Thread.sleep((long) pollIntervalMs);
                    }

                    if (!(destination.exists())) {
                        appendLog(String.format("storeOnSmartphone. Failed to move file to storage %s", dstPath), true);
                        return false;
                    }
                } catch (Exception ex) {
                    appendLog(String.format("storeOnSmartphone. ex:%s", ex.getMessage()), true);
                    return false;
                }
            }

        if ((flag & 0x02) == 0 && !sourcePDFPath.isEmpty()) {
            File source = new File(sourcePDFPath);
            if (source.exists()) {
                File destination = null;
                String dstPath = String.format("%s%s%s%s",
                        withTrailingSeparator(dstBasePath),
                        subFolderName,
                        alternativeName.isEmpty() ? source.getName() : String.format("%s%s", alternativeName, ".pdf"),
                        "");
                try {
                    destination = new File(dstPath);
                    if (destination.exists()) {
                        int c = 0;
                        do {
                            c++;
                            dstPath = String.format("%s%s%s(%d)%s", destination.getParent(), File.separator, stripExtension(destination.getName()), c, getExtension(destination.getName()));
                        }
                        while (new File(dstPath).exists());
                        destination = new File(dstPath);
                    }


                    boolean moved = false;
                    int count = 10;
                    while (count-- > 0) {

                        moved = copyFile2(source, destination);
                        if (moved)
                            break;
                        Thread.sleep((long) pollIntervalMs);
                    }

                    if (!(destination.exists())) {
                        appendLog(String.format("storeOnSmartphone. Failed to move file to storage %s", dstPath), true);
                        return false;
                    }
                } catch (Exception ex) {
                    appendLog(String.format("storeSharedIfReady. ex:%s", ex.getMessage()), true);
                    return false;
                }
            }
        }
        if (copyOther && !sourceOtherPath.isEmpty()) {
            File source = new File(sourceOtherPath);
            if (source.exists()) {
                File destination = null;
                // The other file keeps its original extension, taken from the last "." of
                // sourceOtherPath, even when alternativeName renames it.
                String dstPath = withTrailingSeparator(dstBasePath) + subFolderName + source.getName();
                if (!alternativeName.isEmpty()) {
                    destination = new File(dstPath);
                    dstPath = String.format("%s%s", alternativeName, sourceOtherPath.substring(sourceOtherPath.lastIndexOf(".")));
                    dstPath = withTrailingSeparator(dstBasePath) + subFolderName + dstPath;
                } else
                    dstPath = withTrailingSeparator(dstBasePath) + subFolderName + source.getName();
                try {
                    destination = new File(dstPath);
                    if (destination.exists()) {
                        int c = 0;
                        do {
                            c++;
                            dstPath = String.format("%s%s%s(%d)%s", destination.getParent(), File.separator, stripExtension(destination.getName()), c, getExtension(destination.getName()));
                        }
                        while (new File(dstPath).exists());
                        destination = new File(dstPath);
                    }

                    boolean moved = false;
                    int count = 10;
                    while (count-- > 0) {

                        moved = copyFile2(source, destination);
                        if (moved)
                            break;
                        Thread.sleep((long) pollIntervalMs);
                    }

                    if (!(destination.exists())) {
                        appendLog(String.format("storeOnSmartphone. Failed to move file to storage %s", dstPath), true);
                        return false;
                    }
                } catch (Exception ex) {
                    appendLog(String.format("storeOnSmartphone. ex:%s", ex.getMessage()), true);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Files are deleted only when no other file in cloudDir has the time stamp in its path. An
     * empty timeStamp matches every path, so any other file blocks deletion. Here a set flag bit
     * means delete, the opposite of storeOnSmartphone. Failures on single files are logged and the
     * method still returns true.
     */
    public synchronized boolean deleteSharedIfReady(String cloudPath, String timeStamp, List<String> sourcePaths,
                                                    String sourcePDFPath, String sourceOtherPath, int flag) {
        try {
            if (hasOtherFileContaining(cloudPath, timeStamp)) {
                appendLog(String.format("deleteSharedIfReady failed, the files still shared, timestamp %s", timeStamp), false);
                return false;
            }

            //delete sourceOtherPath
            if (flag > 0 && sourceOtherPath != null && !sourceOtherPath.isEmpty()) {
                try {
                    File file = new File(sourceOtherPath);
                    if (file.exists()) {
                        if (!file.delete())
                            appendLog(String.format("Failed to delete file:%s", sourceOtherPath), false);
                    } else
                        appendLog(String.format("File to delete not found %s", sourceOtherPath), false);
                } catch (Exception ex) {
                    appendLog(String.format("Exception delete file %s ex:%s", sourceOtherPath, (ex.getMessage() == null ? "?" : ex.getMessage())), true);
                }
            }
            if ((flag & 0x01) > 0)
                for (int i = 0; i < sourcePaths.size(); i++) {
                    String file = sourcePaths.get(i);
                    try {
                        File sourceFile = new File(file);
                        if (sourceFile.exists()) {
                            if (!sourceFile.delete())
                                appendLog(String.format("Failed to delete file:%s", file), false);
                        } else
                            appendLog(String.format("File to delete not found %s", file), false);
                    } catch (Exception ex) {
                        appendLog(String.format("Exception delete file %s ex:%s", file, (ex.getMessage() == null ? "?" : ex.getMessage())), true);
                    }
                }
            if ((flag & 0x02) > 0) {
                // An empty PDF path ends the method early, after the images have already been
                // handled.
                if (sourcePDFPath.isEmpty())
                    return true;
                File pdfFile = new File(sourcePDFPath);
                try {
                    // The PDF is kept while any other parcel converted to the same path.
                    if (pdfFile.exists() && !isStillSharedPdf(cloudPath, sourcePDFPath) && !deleteWithRetry(pdfFile)) {
                        appendLog(String.format("Failed to delete PDF file: %s", sourcePDFPath), false);
                    }
                } catch (Exception ex) {
                    appendLog(String.format("Failed to delete PDF file: %s ex:%s", sourcePDFPath, ex.getMessage()), true);
                }
            }
            return true;

        } catch (Exception ex) {
            appendLog(String.format("deleteSharedIfReady_T %s", ex.getMessage()), true);
            Log.e(logTag, String.format("deleteSharedIfReady_T %s", ex.getMessage()));
            return false;
        }

    }

    /**
     * Only two empty parts give "". A single empty part still gets the separator, for example
     * ("a", "") gives "a/".
     */
    private String joinPath(String path1, String path2) {
        if (path1.isEmpty() && path2.isEmpty()) {
            return "";
        } else {
            return String.format("%s/%s", path1, path2);
        }
    }

    /**
     * The Account field is split into user (index 0) and source (index 1). The value stored under
     * the refresh-token key goes into the tag, and the value stored under the access-token key
     * becomes recipientId. Any failure, including an unreadable parcel, returns null.
     */
    private CloudShareInfo<String, String, String> readCloudShareInfo(String cloudPath) {

        try {
            File file = new File(cloudPath);

            StringBuilder err = new StringBuilder();
            CloudParcel container = readParcel(file, err);
            if (container == null)
                return null;

            String sharing = container.getField(FieldType.Account);
            String sharingUser = MainActivity.getAccountField(sharing, 0);
            String sharingFrom = MainActivity.getAccountField(sharing, 1);
            String refreshTokenKey = MainActivity.refreshTokenKey(sharingUser, sharingFrom);
            String receiverToken = network.loadString(refreshTokenKey);

            String accessTokenKey = MainActivity.accessTokenKey(sharingUser, sharingFrom);
            String recipientId = network.loadString(accessTokenKey);
            CloudShareInfo<String, String, String> shareInfo = new CloudShareInfo<>(sharingUser, sharingFrom, recipientId, 0, false);
            shareInfo.setTag(receiverToken);
            return shareInfo;
        } catch (Exception e) {
            return null;
        }
    }
}
