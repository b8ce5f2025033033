package com.brivetia.skanappplus;
import android.content.Context;
import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

// Moves the content described by cloud parcel files to the smartphone or the SD card.
public class AppLog extends FileObserver {

    public static final int MOVED_FROM_MASK = FileObserver.MOVED_FROM;
    public static final int CREATE_MASK = FileObserver.CREATE;
    public static final int DELETE_MASK = FileObserver.DELETE;

    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String TESSDATA_DIR = "tessdata";

    /**
     * The tag carries a 14-digit launch timestamp, fixed once when the class loads, so log lines
     * from different runs can be told apart.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static int timeoutMillis = 20000;

    /**
     * These queues hold parcel file paths. Every add below is guarded by contains(), so a path is
     * queued at most once per queue.
     */
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> sdcardQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> pendingQueue = new LinkedBlockingDeque<>();
    /**
     * Keyed by the parcel's TimeStamp field. The first parcel stored for a timestamp is kept and
     * later ones are ignored.
     */
    private static HashMap<String, CloudParcel> smartphoneParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> pendingReplyParcels = new HashMap<>();
    private static int contentEventCount = 0;
    private static int cloudEventCount = 0;
    private static volatile int eventMask = 0;
    private static final Object lockStorage = new Object();
    private static final Object lockRaw = new Object();

    public final int watchMask;
    private int retryDelayMs;

    /**
     * Handles one parcel for SD card storage under lockRaw. Returns true only when the parcel is
     * finished: either copied, or reported as failed because its PDF and all its sources are
     * missing. On every other outcome it returns false. err receives the destination folder before
     * any copy starts, even if that copy then fails.
     */
    private boolean processSdCard(Context cxt, String cldPath, StringBuilder err) {
        synchronized (lockRaw) {
            // Only errors that set hasException are reported as final. Any other exception sends
            // the path to the retry queue.
            appendLog("doSDCard start " + cldPath, false);
            // Set right before the errors raised here; any other exception leads to a retry
            boolean hasException = false;
            File cldFile = new File(cldPath);
            if (cldFile.exists()) {
                File pdfFile = null;
                File voiceFile = null;
                File file2Copy;
                String saveLog = "";
                StringBuilder readErr = new StringBuilder();
                CloudParcel cp = readParcel(cldFile, readErr);
                if (cp == null) {
                    saveLog = String.format("doSDCard. getCloudParcel NULL!!! %s", cldPath);
                    Log.e(logTag, saveLog);
                    String strReason = readErr.toString();
                    String status = copyCloudFile(cldPath, "", strReason);
                    notifyStatus(status, strReason);
                    return false;
                }

                if (cp != null) {
                    // parseBoolean gives true only for "true", ignoring case. A missing or other
                    // value counts as false.
                    boolean convert2PDF = Boolean.parseBoolean(cp.getField(FieldType.Convert2Pdf));
                    String strDestFolder = "";
                    String strVoiceFile = cp.getField(FieldType.VoiceMailPath);
                    boolean includeVoice = Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
                    String strPdfFile = cp.getField(FieldType.PDFPath);
                    String strStageAs = cp.getField(FieldType.RenameFile);

                    if (includeVoice && !strVoiceFile.isEmpty()) {
                        voiceFile = new File(strVoiceFile);
                    }

                    if (convert2PDF) {
                        strPdfFile = cp.getField(FieldType.PDFPath);
                        try {
                            pdfFile = new File(strPdfFile);
                            if (!pdfFile.exists()) {
                                // check if there are any source files
                                String timestamp = cp.getField(FieldType.TimeStamp);
                                if (!allFilesNonEmpty(cp.getFiles())) {
                                    saveLog = "doSDCard. Expected to find pdf file:" +
                                            strPdfFile + " in pdf folder or storage, " +
                                            "and no source files found";
                                    appendLog(saveLog, true);
                                    // For example, "Scan1" becomes "(Scan1.pdf)". An empty rename
                                    // gives an empty string.
                                    String stage = strStageAs.isEmpty() ? "" : String.format("(%s", strStageAs) + ".pdf)";
                                    String strReason = String.format("%s %s %s", MainActivity.getResString("error_pdf_not_found"), stage, strPdfFile);
                                    String status = copyCloudFile(cldPath, "", strReason);
                                    notifyStatus(status, strReason);
                                    return true;
                                }
                                // The PDF is not ready yet, so the parcel waits here, keyed by
                                // timestamp. Returning false leaves the cloud file in place.
                                if (!pendingReplyParcels.containsKey(timestamp))
                                    pendingReplyParcels.put(timestamp, cp);
                                notifyDestination(DestinationType.SDCard);
                                return false;
                            }
                        } catch (Exception e) {
                            appendLog("doSDCard " + e.getMessage(), true);
                            return false;
                        }
                    }
                    try {
                        strDestFolder = cp.getField(FieldType.Account);
                        if (strDestFolder != null && !strDestFolder.equals("")) {
                            // We have to test for the SD card bug
                            Uri uriAccount = Uri.parse(strDestFolder);
                            List<String> upath = uriAccount.getPathSegments();
                            String strId = uriAccount.getLastPathSegment();
                            // get the correct Sd Card ID
                            String[] arrStorages = getExtSdCardPaths();
                            boolean hasAny = false;
                            if (arrStorages != null) {
                                hasAny = arrStorages.length > 0;
                            }
                            boolean hasMatching = false;
                            for (String path : arrStorages) {
                                Uri uriSpath = Uri.parse(path);
                                List<String> pl = uriSpath.getPathSegments();
                                // Volume IDs are compared ignoring case. One matching storage is
                                // enough.
                                if (getVolumeId(uriSpath.getLastPathSegment()).equalsIgnoreCase(getVolumeId(strId)))
                                    hasMatching = true;
                            }
                            // A mismatch is final only when at least one storage is listed. With
                            // none listed, the copy still goes ahead.
                            if (!hasMatching && hasAny) {
                                hasException = true;
                                String strEx = String.format("%s %s%s%s %s%s%s %s",
                                        MainActivity.getResString("error_expected_sdcard"),
                                        getVolumeId(strId),
                                        System.getProperty("line.separator"),
                                        MainActivity.getResString("error_current_sdcard"),
                                        getCurrentSdCardId(),
                                        System.getProperty("line.separator"),
                                        MainActivity.getResString("target_folder"),
                                        Uri.decode(strId));
                                throw new Exception(strEx);
                            }
                            List<String> lstFiles = cp.getFiles();

                            // The voice file is copied first. If it fails, nothing else is copied.
                            if (includeVoice && voiceFile != null && voiceFile.exists()) {
                                StringBuilder saveVoiceErr = new StringBuilder();
                                if (!copyToSafWithThumb(cxt, strDestFolder, voiceFile.getAbsolutePath(), strStageAs, saveVoiceErr)) {
                                    appendLog(saveVoiceErr.toString(), true);
                                    hasException = true;
                                    throw new Exception(String.format("%s %s", saveVoiceErr.toString(), voiceFile.getName()));
                                }
                            }
                            // The busy flag is set before copying. The finally block clears it
                            // again on every exit path, including a throw.
                            MainActivity.setBusy(CREATE_MASK, true);
                            notifyFinished(true);
                            err.append(strDestFolder);
                            // When the PDF exists, only the PDF is copied. The individual source
                            // files are skipped.
                            if (convert2PDF && pdfFile != null && pdfFile.exists()) {
                                // Only the PDF is uploaded when it exists
                                saveLog = "SDCard. Start uploading " + pdfFile.getName();
                                appendLog(saveLog, false);
                                StringBuilder errSavePdf = new StringBuilder();
                                if (!copyToSafWithThumb(cxt, strDestFolder, pdfFile.getAbsolutePath(), strStageAs, errSavePdf)) {
                                    appendLog(errSavePdf.toString(), true);
                                    hasException = true;
                                    saveLog = errSavePdf.toString();
                                    appendLog("SDCard Exception file:" + pdfFile.getName(), false);
                                    String stage = strStageAs.isEmpty() ? "" : String.format("(%s", strStageAs) + ".pdf)";
                                    throw new Exception(String.format("%s %s %s", saveLog, pdfFile.getName(), stage));
                                }
                            } else {
                                for (int i = 0; i < lstFiles.size(); i++) {
                                    file2Copy = new File(lstFiles.get(i));
                                    saveLog = "SDCard. Start uploading " + file2Copy.getName();
                                    appendLog(saveLog, false);
                                    if (file2Copy.exists()) {
                                        StringBuilder saveErr = new StringBuilder();
                                        if (!copyToSafWithThumb(cxt, strDestFolder, file2Copy.getAbsolutePath(), strStageAs, saveErr)) {
                                            appendLog(saveErr.toString(), true);
                                            hasException = true;
                                            saveLog = saveErr.toString();
                                            appendLog("SDCard Exception file:" + file2Copy.getName(), true);
                                            throw new Exception(String.format("%s %s", saveLog, file2Copy.getName()));
                                        }
                                    } else {
                                        // A missing source file is only logged. The remaining
                                        // files are still copied.
                                        appendLog("SDCard file to upload not found: " + file2Copy.getAbsolutePath(), true);
                                    }
                                }
                                notifyDestination(DestinationType.SDCard);
                            }
                            MainActivity.setBusy(CREATE_MASK, false);
                            notifyFinished(false);
                            // A failure to delete the cloud file is logged only. The parcel still
                            // counts as done.
                            if (cldFile.exists()) {
                                try {
                                    deleteWithRetry(cldFile);
                                    removeSharedPdf(cldPath);
                                } catch (Exception e) {
                                    appendLog("doSDCard. " + e.getMessage(), true);
                                }

                            }
                            String id = cp.getField(FieldType.TimeStamp);
                            if (deleteSharedIfReady(cldPath, id, lstFiles, strPdfFile, strVoiceFile, 3))
                                appendLog("SDCard. Deleted content files", false);
                            else
                                appendLog("SDCard. Did NOT delete content files", false);
                            return true;
                        } else {
                            appendLog("SDCard ERROR empty folder ID!", false);
                            hasException = true;
                            // For example, "Scan1" becomes "(Scan1)".
                            String tmpAccountId = strStageAs.isEmpty() ? "" : String.format("(%s)", strStageAs);
                            throw new Exception(String.format("%s: %s %s", MainActivity.getResString("error_invalid_dest_folder"), strDestFolder, tmpAccountId));
                        }

                    } catch (Exception e) {
                        // Final errors copy the cloud file together with its reason and report the
                        // status. They do not retry.
                        if (hasException) {
                            // A null message is reported as the text "null".
                            String saveAs = e.getMessage() != null ? e.getMessage() : "null";
                            String status = copyCloudFile(cldPath, "", saveAs);
                            notifyStatus(status, saveAs);
                            appendLog(saveAs, true);
                        } else {
                            try {
                                // Waits ten times the retry delay, for example 200 ms becomes 2 s,
                                // before re-queuing. lockRaw stays held during the wait.
                                Thread.sleep(retryDelayMs * 10);
                            } catch (InterruptedException ie) {
                                // The interrupt flag is restored and the wait is rethrown, so this
                                // path is not re-queued.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(ie);
                            }
                            if (!sdcardQueue.contains(cldPath))
                                sdcardQueue.add(cldPath);
                        }
                    } finally {
                        MainActivity.setBusy(CREATE_MASK, false);
                        notifyFinished(false);
                    }
                    return false;
                }
                return false;
            } else {
                // A missing cloud file is only logged. It is neither queued nor reported.
                Log.e(logTag, String.format("doSDCard. getCloudParcel NULL!!! %s C:%d", cldPath, cloudEventCount));
            }
        }
        return false;
    }

    /**
     * Handles one parcel for phone storage under lockStorage. Returns true only when the content
     * was processed, or when the parcel was reported as failed because its PDF and sources are
     * missing.
     */
    private boolean processSmartphone(String cldPath) {
        synchronized (lockStorage) {
            File cldFile = new File(cldPath);
            if (cldFile.exists()) {
                StringBuilder readErr = new StringBuilder();
                CloudParcel cp = readParcel(cldFile, readErr);
                if (cp == null) {
                    String err = String.format("doSmartphone. getCloudParcel NULL!!! %s C:%d", cldPath, contentEventCount);
                    Log.e(logTag, err);
                    String strReason = readErr.toString();
                    String status = copyCloudFile(cldPath, "", strReason);
                    notifyStatus(status, strReason);
                    return false;
                }
                if (cp != null) {
                    boolean convert2PDF = Boolean.parseBoolean(cp.getField(FieldType.Convert2Pdf));
                    File pdfFile;
                    String strVoiceFile = cp.getField(FieldType.VoiceMailPath);
                    boolean includeVoice = Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
                    boolean deleteJPEG = Boolean.parseBoolean(cp.getField(FieldType.DeleteJPEGsUponConvert2PDF));
                    String strPdfFile = "";
                    String strStageAs = cp.getField(FieldType.RenameFile);
                    if (convert2PDF) {
                        strPdfFile = cp.getField(FieldType.PDFPath);
                        try {
                            pdfFile = new File(strPdfFile);
                            // The PDF counts as present if it exists at its own path or has
                            // already been saved in the target folder.
                            if (!pdfFile.exists() && !isSavedInFolder(pdfFile, withTrailingSeparator(cp.getField(FieldType.Folder)))) {
                                // check if there are any source files
                                String timestamp = cp.getField(FieldType.TimeStamp);
                                // The parcel fails only if, beyond the above, the PDF has no cloud
                                // file of its own and not every source file is non-empty.
                                if (!hasCldFile(pdfFile) && !allFilesNonEmpty(cp.getFiles())) {
                                    String saveLog = "doSmartphone. Expected to find pdf file:" +
                                            strPdfFile + " in pdf folder or storage, " +
                                            "and no source files found";
                                    appendLog(saveLog, true);
                                    // Unlike the SD card branch, ".pdf" is not added here. For
                                    // example, "Scan1" becomes "(Scan1)".
                                    String stage = strStageAs.isEmpty() ? "" : String.format("(%s)", strStageAs);
                                    String strReason = String.format("%s %s %s", MainActivity.getResString("error_pdf_not_found"), stage, strPdfFile);
                                    String status = copyCloudFile(cldPath, "", strReason);
                                    notifyStatus(status, strReason);
                                    return true;
                                }
                                if (!smartphoneParcels.containsKey(timestamp))
                                    smartphoneParcels.put(timestamp, cp);
                                notifyDestination(DestinationType.Smartphone);
                                return false;
                            }
                        } catch (Exception e) {

                            // Errors while checking the PDF re-queue the path instead of failing
                            // the parcel.
                            appendLog("doSmartphone. " + e.getMessage(), true);
                            if (!smartphoneQueue.contains(cldPath))
                                smartphoneQueue.add(cldPath);
                            return false;
                        }

                    }

                    // JPEGs are deleted only when both the PDF conversion and the delete option
                    // are set.
                    boolean autoDelete = convert2PDF & deleteJPEG;
                    try {
                        // The wait happens while lockStorage is held, so it delays any other phone
                        // parcel for the same time.
                        Thread.sleep(retryDelayMs);
                        List<String> lstFiles = cp.getFiles();
                        MainActivity.setBusy(1, true);
                        notifyFinished(true);
                        if (storeOnSmartphone(cldPath, cp.getField(FieldType.TimeStamp), lstFiles, withTrailingSeparator(cp.getField(FieldType.Folder)), strPdfFile, strStageAs, strVoiceFile, includeVoice, autoDelete ? 1 : 0)) {
                            // Bit 1 is set and never cleared in this method. The whole mask is
                            // posted each time.
                            eventMask |= 1;
                            appendLog("Smartphone. Stored content files", false);
                            postFlag(eventMask);
                        } else
                            appendLog("Smartphone. Did NOT Store content files", false);
                        MainActivity.setBusy(1, false);
                        notifyFinished(false);
                        // From here on, any exception, including one from deleting the cloud file,
                        // sends control to the catch block and re-queues the path.
                        deleteWithRetry(cldFile);
                        removeSharedPdf(cldPath);
                        String id = cp.getField(FieldType.TimeStamp);
                        if (deleteSharedIfReady(cldPath, id, lstFiles, strPdfFile, strVoiceFile, 3))
                            appendLog("Smartphone. Deleted content files", false);
                        else
                            appendLog("Smartphone. Did NOT delete content files", false);
                        return true;
                    } catch (Exception e) {
                        appendLog("doSmartphone.. " + e.getMessage(), true);
                        if (!smartphoneQueue.contains(cldPath))
                            smartphoneQueue.add(cldPath);
                    } finally {
                        MainActivity.setBusy(1, false);
                        notifyFinished(false);
                    }
                }
                // Reached only after the catch above, because a null parcel returns earlier. The
                // contains() check stops the path being queued twice.
                appendLog("doSmartphone. cp == null", false);
                if (!smartphoneQueue.contains(cldPath))
                    smartphoneQueue.add(cldPath);

            } else {
                Log.e(logTag, String.format("doSmartphone. file not found NULL!!! %s C:%d", cldPath, contentEventCount));
            }
        }
        return false;
    }

    // Convert degrees to radians
    private double toRadians(double degrees) {
        // For example, 180 degrees gives π.
        return degrees * Math.PI / 180.0;
    }

    // Always reports the URIs as different
    private boolean checkUris(Uri uriA, Uri uriB, int tolerance) {
        return false;
    }

    // Scales by one million in int arithmetic, then widens to long
    private long toMicros(int value) {
        return value * 1000000;
    }

    /**
     * Mutable holder whose public fields are set once by the constructor.
     */
    static class Item {
        public boolean enabled;
        public String text;
        public boolean flagged;

        public Item(boolean enabled, String text, boolean flagged) {
            this.enabled = enabled;
            this.text = text;
            this.flagged = flagged;
        }
    }
}
