package com.brivetia.skanappplus;

import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppLog extends FileObserver {

    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final String CONTENT_FOLDER = "SkanAppPlus/Content";
    public static final String CONFIG_FOLDER = "SkanAppPlus/Config";
    public static final String PDF_FOLDER = "SkanAppPlus/PDF";
    public static final String ERR_LOG_FOLDER = "SkanAppPlus/ErrLog";
    public static final String TEMP_FOLDER = "SkanAppPlus/Temp";
    public static final String STORAGE_FOLDER = "SkanAppPlus/Storage";
    public static final String TESSDATA_FOLDER = "tessdata";

    /**
     * The start time in the tag gives each process run a distinct log tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static int timeoutMillis = 20 * 1000;

    /**
     * This queue is static, so all instances share it. The contains checks before queueUpload rely
     * on it holding each path at most once.
     */
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<>();

    /**
     * Keyed by the parcel time stamp and shared by all instances.
     */
    private static HashMap<String, CloudParcel> cloudParcels = new HashMap<>();

    private static final Object lock4 = new Object();

    private MessageDisplay host;
    private Go2GetNetwork network;

    private HashMap<String, Integer> idMap;
    private int maxRetries;
    private int retryDelayMs;

    static class PendingItem {
        public boolean success;
        public String path;
        public boolean flagged;

        public PendingItem(boolean success, String path, boolean flagged) {
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
    }

    /**
     * Sends one queued bin file's content to a computer share. True means the bin file is finished
     * with: either uploaded, or its PDF is missing and the error has been reported. False means it
     * was reported as failed, queued again, or kept for later.
     */
    private boolean uploadToComputer(String binPath)
    {
        appendLog("doComputer start " + binPath, false);

        // The lock is static, so uploads from every instance run one at a time. The retry sleep
        // below also holds it, which stalls all other uploads meanwhile.
        synchronized (lock4) {
            File file = new File(binPath);
            StringBuilder sbErr = new StringBuilder();
            CloudParcel part = readParcel(file, sbErr);

            if (part == null) {
                Log.e(logTag, String.format("doComputer. getCloudParcel NULL!!! %s", binPath));
                // the parcel could not be read: report the bin file as failed
                String errMessage = sbErr.toString();
                String dest = copyCloudFile(binPath, "", errMessage);
                notifyStatus(dest, errMessage);
                return false;
            }

            boolean includePdf = false;
            String pdfPath = "";
            String voicePath = "";
            boolean includeVoiceMail = false;
            String fileName = "";
            File filePdf = null;
            File voiceMail = null;
            String fileContentTimeStamp;

            if (part != null) {
                includePdf = Boolean.parseBoolean(part.getField(FieldType.Convert2Pdf));
                voicePath = part.getField(FieldType.VoiceMailPath);
                includeVoiceMail = Boolean.parseBoolean(part.getField(FieldType.IncludeVoiceMail));
                pdfPath = part.getField(FieldType.PDFPath);
                fileName = part.getField(FieldType.RenameFile);

                if (includeVoiceMail && !voicePath.isEmpty()) {
                    voiceMail = new File(voicePath);
                }

                if (includePdf) {
                    try {
                        pdfPath = part.getField(FieldType.PDFPath);
                        filePdf = new File(pdfPath);
                        if (!filePdf.exists()) {
                            fileContentTimeStamp = part.getField(FieldType.TimeStamp);
                            // the PDF is missing but its source files are there: keep the parcel by its time stamp
                            List<String> files = part.getFiles();
                            // Only the first parcel seen for a time stamp is kept. This returns
                            // false without queueing the bin file again.
                            if (allFilesNonEmpty(files)) {
                                if (!cloudParcels.containsKey(fileContentTimeStamp)) {
                                    cloudParcels.put(fileContentTimeStamp, part);
                                }
                                notifyDestination(DestinationType.Computer);
                                return false;
                            }

                            appendLog("doComputer. Expected to find pdf file:" + pdfPath + " in pdf folder or storage, and no source files found", true);
                            String message = String.format("%s %s", MainActivity.getLocalizedString("error_pdf_not_found"), pdfPath);
                            notifyStatus(copyCloudFile(binPath, "", message), message);
                            // True even though nothing was sent, because the bin file was already
                            // copied to the error log.
                            return true;
                        }
                    } catch (Exception ex) {
                        appendLog("doComputer " + ex.getMessage(), true);
                        return false;
                    }
                }
            }

            String host = "";
            String share = "";
            try {
                // server account details
                String server = part.getField(FieldType.Account);
                String pdfLocation = pdfPath;
                host = MainActivity.getAccountField(server, 0);
                share = MainActivity.getAccountField(server, 1);

                String folderName = part.getField(FieldType.Folder);

                // the passkey on this device to the server details on the computer
                String key = MainActivity.getAccountKey(host, share);
                String passKey = network.loadString(key);

                // An account without host or share can never succeed, so it goes to the error log
                // instead of being retried.
                if (host.isEmpty() || share.isEmpty()) {
                    String message = MainActivity.getLocalizedString("error_invalid_wifi_computer_names");
                    String dest = copyCloudFile(binPath, joinPath(host, share), message);
                    notifyStatus(dest, message);
                    appendLog(message, true);
                    return false;
                }

                // an open channel that is not on a mobile network is used as it is
                boolean channelReady = network != null && network.isChannelAlive(host, share)
                        && network.getNetworkType() != Go2GetNetwork.NetworkType.MOBILE;
                if (!channelReady) {
                    // Reconnects only on Wi-Fi, when the host matches the protocol name and is not
                    // connected yet.
                    if (network != null && network.getNetworkType() == Go2GetNetwork.NetworkType.WIFI && host.equalsIgnoreCase(network.getProtocolName()) && !network.isHostConnected(host)) {
                        network.reconnect(host, share, passKey);
                    }

                    if (network == null || passKey.isEmpty()) {
                        // we cannot contact the host without a passkey
                        // keep the bin file in the queue
                        if (!computerQueue.contains(binPath)) {
                            queueUpload(binPath, false);
                        }
                        return false;
                    }
                }

                StringBuilder error;

                String separator = File.separator;
                // The separator follows the folder's own style, so "Scans\\Jan" becomes
                // "Scans\\Jan\\" and not a mixed path.
                if (folderName.contains("\\")) {
                    separator = new String("\\");
                }
                if (!folderName.endsWith(separator)) {
                    folderName = String.format("%s%s", folderName, separator);
                }
                List<String> files = part.getFiles();

                // upload the attachment voice file
                String logMessage;
                if (includeVoiceMail && voiceMail != null && voiceMail.exists()) {
                    String attachmentName = voiceMail.getName();
                    String shareFileName = String.format("%s%s", folderName, attachmentName);
                    if (!fileName.isEmpty()) {
                        new File(shareFileName);
                        // The extension keeps its dot. For example, voice path "/a/note.m4a" with
                        // rename "Invoice" gives "<folder>Invoice.m4a". A path with no dot makes
                        // substring throw, and the catch below handles it like any other
                        // exception.
                        String ext = voicePath.substring(voicePath.lastIndexOf("."));
                        shareFileName = String.format("%s%s", folderName, String.format("%s%s", fileName, ext));
                    }
                    logMessage = "Computer. Start uploading voice file " + attachmentName;
                    appendLog(logMessage, false);

                    error = new StringBuilder();
                    // Any null result stops the whole parcel, even after earlier files were sent.
                    String result = network.sendFile(host, share, passKey, shareFileName, voiceMail.getAbsolutePath(), error);
                    if (result == null) {
                        // Nothing was stored. copy the bin file to errorlog
                        String destination = joinPath(host, share);
                        String message = error.toString();
                        String dest = copyCloudFile(binPath, destination, message);
                        notifyStatus(dest, message);
                        appendLog(error.toString(), true);
                        return false;
                    }
                }

                // upload the converted PDF file, or else the content files one by one
                MainActivity.setBusy(4, true);
                notifyFinished(true);
                // The PDF replaces the content files. Content files are sent one by one only when
                // there is no PDF to send.
                if (includePdf && filePdf != null && filePdf.exists()) {
                    String attachmentName = filePdf.getName();
                    String shareFileName = String.format("%s%s", folderName, attachmentName);
                    if (!fileName.isEmpty()) {
                        new File(shareFileName);
                        String ext = shareFileName.substring(shareFileName.lastIndexOf("."));
                        shareFileName = String.format("%s%s", folderName, String.format("%s%s", fileName, ext));
                    }
                    logMessage = "Computer. Start uploading " + attachmentName;
                    appendLog(logMessage, false);
                    error = new StringBuilder();
                    String error_message = network.sendFile(host, share, passKey, shareFileName, filePdf.getAbsolutePath(), error);
                    if (error_message == null) {
                        // Nothing was stored. copy the bin file to errorlog
                        String destination = joinPath(host, share);
                        String message = error.toString();
                        String dest = copyCloudFile(binPath, destination, message);
                        notifyStatus(dest, message);
                        appendLog(error.toString(), true);
                        return false;
                    }
                } else {
                    for (int ii = 0; ii < files.size(); ii++) {
                        File file1 = new File(files.get(ii));
                        String attachmentName = file1.getName();
                        logMessage = "Computer. Start uploading " + attachmentName;
                        appendLog(logMessage, false);
                        // A missing content file is logged and skipped, and does not fail the
                        // parcel.
                        if (!file1.exists()) {
                            logMessage = "Computer file to upload not found: " + file1.getAbsolutePath();
                            appendLog(logMessage, true);

                        } else {
                            String shareFileName = String.format("%s%s", folderName, attachmentName);
                            // With a rename, every content file gets the same base name and keeps
                            // only its own extension.
                            if (!fileName.isEmpty()) {
                                new File(shareFileName);
                                String ext = shareFileName.substring(shareFileName.lastIndexOf("."));
                                shareFileName = String.format("%s%s", folderName, String.format("%s%s", fileName, ext));
                            }
                            error = new StringBuilder();
                            String result = network.sendFile(host, share, passKey, shareFileName, file1.getAbsolutePath(), error);
                            if (result == null) {
                                // Nothing was stored. copy the bin file to errorlog
                                String destination = joinPath(host, share);
                                String message = error.toString();
                                String dest = copyCloudFile(binPath, destination, message);
                                notifyStatus(dest, message);
                                appendLog(error.toString(), true);
                                return false;
                            }
                        }
                    }
                }
                notifyDestination(DestinationType.Computer);

                MainActivity.setBusy(4, false);
                notifyFinished(false);

                // The bin file is deleted only after every upload returned a result. A failed
                // delete is logged but still counts as success.
                if (file.exists()) {
                    try {
                        deleteWithRetry(file);
                        removeSharedPdf(binPath);
                    } catch (Exception ex) {
                        appendLog("doComputer.. " + ex.getMessage(), true);
                    }
                }
                String contentTimeStamp = part.getField(FieldType.TimeStamp);
                // The content files are checked for deletion only after the upload and the bin
                // file cleanup.
                if (checkDeleteFiles(binPath, contentTimeStamp, files, pdfLocation, voicePath, 3)) {
                    appendLog("Computer. Deleted content files", false);
                } else {
                    appendLog("Computer. Did NOT delete content files", false);
                }
                return true;

            } catch (Exception ex) {
                // Once the retry limit is reached, the bin file goes to the error log and is not
                // queued again.
                if (checkRetryLimit(binPath)) {
                    String message = "Computer ex: " + (ex.getMessage() == null ? "null" : ex.getMessage());
                    String dest = copyCloudFile(binPath, joinPath(host, share), message);
                    notifyStatus(dest, message);
                    appendLog(message, true);
                    return false;
                }
                try {
                    // The pause is ten times the retry delay, so a delay of 500 ms waits 5 s.
                    Thread.sleep(retryDelayMs * 10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing, so callers can still see the
                    // interrupt. The finally block still runs.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                if (!computerQueue.contains(binPath)) {
                    queueUpload(binPath, false);
                }
                return false;
            } finally {
                MainActivity.setBusy(4, false);
                notifyFinished(false);
            }
        }
    }

    /**
     * Counts attempts per bin file and returns true once the stored count has reached maxRetries.
     * With maxRetries 3, the first three calls store 1, 2 and 3 and return false, and the fourth
     * returns true. Counts are never reset here.
     */
    private boolean checkRetryLimit(String binFilePath) {
        boolean hitLimit = false;
        if (idMap.containsKey(binFilePath)) {
            int retries = idMap.get(binFilePath);
            if (retries >= maxRetries) {
                hitLimit = true;
            } else {
                idMap.put(binFilePath, ++retries);
            }
        } else {
            // The first failure is recorded as attempt 1 and is always allowed to retry.
            idMap.put(binFilePath, 1);
        }
        return hitLimit;
    }

    // DIRECT PARENT COMMUNICATE METHODS
    private void notifyStatus(String errorFile, String message) {
        if (host != null) {
            host.onUploadFailed(errorFile, message);
        }
    }

    private void notifyEvent(boolean checked, String webIp, String folder, int count, Object obj) {
        if (host != null) {
            host.onEvent(checked, webIp, folder, count, obj);
        }
    }

    private void notifyProgress(int errCount, String folder) {
        if (host != null) {
            host.onProgress(errCount, folder);
        }
    }

    private void notifyStateChanged(int state, String message) {
        if (host != null) {
            host.onStateChanged(state, message);
        }
    }

    private void notifyAlert(boolean visible, String message) {
        if (host != null) {
            host.onAlert(visible, message);
        }
    }

    private void notifyFinished(boolean disable) {
        if (host != null) {
            host.onBusyChanged(disable);
        }
    }

    private void notifyResult(boolean enable, String message) {
        if (host != null) {
            host.onResult(enable, message);
        }
    }
}
