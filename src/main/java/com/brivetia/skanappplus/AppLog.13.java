package com.brivetia.skanappplus;
import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class AppLog extends FileObserver {
    public static final int BUFFER_SIZE = 64;
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String DOWNLOADS_DIR = "Downloads";
    public static String OCR_VERIFIED_FILE = "ocr.verified";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String STORAGE_DIR = "SkanAppPlus/Storage";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String TESSDATA_DIR = "tessdata";
    /**
     * Built once at class load, so each process logs under its own start time.
     */
    private static String logTag = "CloudTransferObserver_"
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    /**
     * Static, so shared by every instance. The deques are thread-safe. The maps are plain
     * HashMaps, and processPdf changes them only while holding PDF_LOCK.
     */
    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> gdriveQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> sdcardQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> ocrLanguageQueue = new LinkedBlockingDeque<>();
    private static HashMap<String, CloudParcel> pendingParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> cloudParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> gdriveParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> smartphoneParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> pendingReplyParcels = new HashMap<>();
    private static final Object PDF_LOCK = new Object();
    public final int FLAG_VALUE_8;
    public final int FLAG_VALUE_256;
    public final int FLAG_VALUE_512;
    public final int FLAG_VALUE_1024;
    public final int FLAG_VALUE_EXTRA;
    private MessageDisplay host;
    private String baseDir;
    private String baseDir3;
    final int maxAttachments;
    private String currentFile;
    private int retryDelayMs;
    private Thread workerThread;
    private volatile boolean cancelled2;

    static class PendingItem {
        public boolean flagged;
        public String path;
        public boolean success;

        public PendingItem(boolean success, String path, boolean flagged) {
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
    }

    /**
     * Adds langKey only if it is not already queued (exact match) and differs from currentFile,
     * ignoring case. currentFile must be non-null. Always returns true.
     */
    public boolean enqueueOcrLanguage(String langKey, boolean flag) {
        if (!ocrLanguageQueue.contains(langKey) && !currentFile.equalsIgnoreCase(langKey)) {
            ocrLanguageQueue.add(langKey);
        }
        // Code 16 with the "internet required" text is posted only for calls with flag false while
        // not observing.
        if (!flag && !isObserving()) {
            String msg = MainActivity.getLocalizedString("ocr_internet_required");
            notifyProgress(16, String.format("%s (%s)", msg, langKey));
        }
        // Alert state matches hasPendingWork2: something queued or a file in progress.
        notifyAlert(ocrLanguageQueue.size() > 0 || !currentFile.isEmpty(), "");
        return true;
    }

    public boolean hasPendingWork2() {
        return ocrLanguageQueue.size() > 0 || !currentFile.isEmpty();
    }

    /**
     * Static PDF_LOCK lets one PDF request run at a time across all instances. Returns true when
     * the request is finished with: PDF ready, or the parcel was unreadable and passed to
     * checkRetryLimit. Returns false when it is deferred or failed, or when the file does not
     * exist.
     */
    private boolean processPdf(String cloudPath) {
        synchronized (PDF_LOCK) {
            appendLog("doPDF start " + cloudPath, false);
            File fileCloudPath = new File(cloudPath);
            if (!fileCloudPath.exists()) {
                appendLog(String.format("doPDF. cloudPath: %s not found", cloudPath), true);
                return false;
            }
            try {
                StringBuilder errMsg = new StringBuilder();
                CloudParcel cloudParcel = readParcel(fileCloudPath, errMsg);
                if (cloudParcel == null) {
                    checkRetryLimit(cloudPath);
                    return true;
                }
                if (cloudParcel.getFiles().size() == 0) {
                    appendLog("The PDF request has zero JPEG files " + cloudParcel.getField(FieldType.PDFPath), true);
                    String msg = copyCloudFile(cloudPath, "", errMsg.toString());
                    notifyStatus(msg, errMsg.toString());
                    return false;
                }
                String timeStamp = cloudParcel.getField(FieldType.TimeStamp);
                String pdfPath = cloudParcel.getField(FieldType.PDFPath);
                File fPDF = new File(pdfPath);
                // Non-numeric or missing index fields throw NumberFormatException. The outer catch
                // then reports the request through copyCloudFile.
                int paperSizeIdx = Integer.parseInt(cloudParcel.getField(FieldType.PaperSizeIdx));
                int colorModeIdx = Integer.parseInt(cloudParcel.getField(FieldType.ColorModeIdx));
                boolean increaseContrast = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncreaseContrast));
                boolean compensateExposure = Boolean.parseBoolean(cloudParcel.getField(FieldType.CompensateExposure));
                boolean doOCR = Boolean.parseBoolean(cloudParcel.getField(FieldType.DoOCR));
                int pictureQuality = Integer.parseInt(cloudParcel.getField(FieldType.PictureQuality));
                String keywords = cloudParcel.getField(FieldType.Keywords);
                String ocrLangCSV = cloudParcel.getField(FieldType.OCRLanguagesCSV);
                String right2LeftText = cloudParcel.getField(FieldType.Right2Left);
                Boolean.parseBoolean(right2LeftText);
                // With OCR off the language list is emptied, so both OCR checks are skipped and
                // createPdf gets the languages for an empty CSV.
                if (!doOCR) {
                    ocrLangCSV = "";
                }
                // An already existing PDF counts as successfully generated
                boolean pdfReady = fPDF.exists();
                int result = 0;
                if (!pdfReady) {
                    boolean canOCR = true;
                    if (!ocrLangCSV.isEmpty() && !com.brivetia.skanappplus.pdf.PdfPageProcessor.hasTrainedData(baseDir3, MainActivity.toOcrLanguages(ocrLangCSV))) {
                        canOCR = false;
                    }
                    // Missing trained data parks the request back in pdfQueue and returns false.
                    // Languages are enqueued only when no download is already queued.
                    if (!canOCR) {
                        if (ocrLanguageQueue.size() == 0) {
                            // The stored CSV is comma separated, while toOcrLanguages output is
                            // split on '+' below.
                            for (String langKey : ocrLangCSV.split(",")) {
                                enqueueOcrLanguage(langKey, true);
                            }
                        }
                        pdfQueue.add(cloudPath);
                        return false;
                    }
                    if (!ocrLangCSV.isEmpty()) {
                        boolean download = false;
                        String tmpLangs = MainActivity.toOcrLanguages(ocrLangCSV);
                        for (String tmpLang : tmpLangs.split("\\+")) {
                            // An unverified language file is deleted even if present and queued
                            // again. Any such language defers the whole request.
                            if (!isOcrVerified(tmpLang)) {
                                String path = String.format("%s%s%s", getTessDataDir(), tmpLang, ".traineddata");
                                File fPath = new File(path);
                                if (fPath.exists()) {
                                    deleteWithRetry(fPath);
                                }
                                enqueueOcrLanguage(keyToValue(tmpLang), true);
                                download = true;
                            }
                        }
                        if (download) {
                            pdfQueue.add(cloudPath);
                            return false;
                        }
                    }
                    com.brivetia.skanappplus.pdf.PdfCreator pdfCreator = new com.brivetia.skanappplus.pdf.PdfCreator();
                    result = pdfCreator.createPdf(baseDir, pdfPath, cloudParcel.getField(FieldType.RenameFile), cloudParcel.getFiles(), paperSizeIdx, colorModeIdx, increaseContrast, compensateExposure, pictureQuality, keywords, baseDir3, MainActivity.toOcrLanguages(ocrLangCSV), this.host);
                    // createPdf returns 0 on success. Any other value is a failure code, with 13
                    // handled separately below.
                    pdfReady = result == 0;
                }
                // On success, every destination parcel waiting on this timestamp leaves its map
                // and goes to the head of its queue (computer through queueUpload). The request
                // file and its shared PDF are removed, and true is returned.
                if (pdfReady) {
                    if (pendingParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp = pendingParcels.remove(timeStamp);
                        if (!emailQueue.contains(timeStamp)) {
                            emailQueue.addFirst(cloudParcelTmp.getField(FieldType.FilePath));
                        }
                    }
                    if (cloudParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp2 = cloudParcels.remove(timeStamp);
                        if (!computerQueue.contains(timeStamp)) {
                            queueUpload(cloudParcelTmp2.getField(FieldType.FilePath), false);
                        }
                    }
                    if (gdriveParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp3 = gdriveParcels.remove(timeStamp);
                        if (!gdriveQueue.contains(cloudParcelTmp3.getField(FieldType.FilePath))) {
                            gdriveQueue.addFirst(cloudParcelTmp3.getField(FieldType.FilePath));
                        }
                    }
                    if (smartphoneParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp4 = smartphoneParcels.remove(timeStamp);
                        if (!smartphoneQueue.contains(timeStamp)) {
                            smartphoneQueue.addFirst(cloudParcelTmp4.getField(FieldType.FilePath));
                        }
                    }
                    if (pendingReplyParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp5 = pendingReplyParcels.remove(timeStamp);
                        if (!sdcardQueue.contains(timeStamp)) {
                            sdcardQueue.addFirst(cloudParcelTmp5.getField(FieldType.FilePath));
                        }
                    }
                    deleteWithRetry(fileCloudPath);
                    removeSharedPdf(cloudPath);
                    return true;
                }
                // Only for result 13 do the waiting destination parcels stay in their maps. Every
                // other failure drains them back into the queues below.
                if (result == 13) {
                    appendLog("No jpeg files - failed to generate PDF file " + pdfPath, false);
                    Log.e(logTag, String.format("No jpeg files - failed to generate PDF Error: %d, file %s", Integer.valueOf(result), pdfPath));
                    String msg2 = MainActivity.getLocalizedString("error_pdf_src_file_corrupted");
                    String msg3 = copyCloudFile(cloudPath, "", msg2);
                    notifyStatus(msg3, msg2);
                } else {
                    appendLog("Failed to generate PDF file " + pdfPath, false);
                    Log.e(logTag, String.format("Failed to generate PDF file Error: %d %s", Integer.valueOf(result), pdfPath));
                    // Failure path: waiting parcels are removed from their maps in all cases but
                    // are only re-appended to the tail of their queues while not cancelled. After
                    // a cancel they are dropped.
                    if (pendingParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp6 = pendingParcels.remove(timeStamp);
                        if (!this.cancelled2 && !emailQueue.contains(timeStamp)) {
                            emailQueue.add(cloudParcelTmp6.getField(FieldType.FilePath));
                        }
                    }
                    if (cloudParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp7 = cloudParcels.remove(timeStamp);
                        if (!this.cancelled2 && !computerQueue.contains(timeStamp)) {
                            queueUpload(cloudParcelTmp7.getField(FieldType.FilePath), false);
                        }
                    }
                    if (gdriveParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp8 = gdriveParcels.remove(timeStamp);
                        if (!this.cancelled2 && !gdriveQueue.contains(cloudParcelTmp8.getField(FieldType.FilePath))) {
                            gdriveQueue.add(cloudParcelTmp8.getField(FieldType.FilePath));
                        }
                    }
                    if (smartphoneParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp9 = smartphoneParcels.remove(timeStamp);
                        if (!this.cancelled2 && !smartphoneQueue.contains(timeStamp)) {
                            smartphoneQueue.add(cloudParcelTmp9.getField(FieldType.FilePath));
                        }
                    }
                    if (pendingReplyParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp10 = pendingReplyParcels.remove(timeStamp);
                        if (!this.cancelled2 && !sdcardQueue.contains(timeStamp)) {
                            sdcardQueue.add(cloudParcelTmp10.getField(FieldType.FilePath));
                        }
                    }
                }
            } catch (Exception ex) {
                String msg4 = ex.getMessage();
                appendLog("doPDF " + msg4, true);
                String msg5 = copyCloudFile(cloudPath, "", msg4);
                notifyStatus(msg5, msg4);
            }
            return false;
        }
    }

    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // 524288 bytes is a 512 KiB buffer.
        byte[] buf = new byte[524288];
        while (true) {
            // The loop ends on -1 at end of file, or on a read returning 0.
            int len = in.read(buf);
            if (len > 0) {
                out.write(buf, 0, len);
            } else {
                in.close();
                out.close();
                return;
            }
        }
    }

    /**
     * The chunk gets a new timestamp with one-second resolution, so two calls in the same second
     * produce the same value.
     */
    private boolean createChunk(CloudParcel originalParcel, String pdf, int attachIndex) {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            CloudParcel cloneParcel = new CloudParcel(originalParcel.getType());
            originalParcel.copyTo(cloneParcel);
            cloneParcel.setField(FieldType.PDFPath, pdf);
            boolean voiceMail = Boolean.parseBoolean(originalParcel.getField(FieldType.IncludeVoiceMail));
            String voiceMailFilePath = originalParcel.getField(FieldType.VoiceMailPath);
            if (voiceMail && !voiceMailFilePath.isEmpty()) {
                File voiceMailFile = new File(voiceMailFilePath);
                if (voiceMailFile.exists()) {
                    String oldTS = originalParcel.getField(FieldType.TimeStamp);
                    // The voice mail copy is named by swapping the old timestamp for the new one
                    // in its path, so each chunk refers to its own copy.
                    String newVoiceFilePath = voiceMailFile.getAbsolutePath().replace(oldTS, timeStamp);
                    copyFile2(voiceMailFile, new File(newVoiceFilePath));
                    cloneParcel.setField(FieldType.VoiceMailPath, newVoiceFilePath);
                }
            }
            // Overrides whatever delete flag the original parcel carried.
            cloneParcel.setField(FieldType.DeleteFilesFlag, String.valueOf(3));
            String subject = cloneParcel.getField(FieldType.EmailSubject);
            // The chunk number is appended to the subject: "Scan" becomes "Scan - 2", and an empty
            // subject becomes just "2".
            subject = subject.isEmpty() ? String.format("%d", Integer.valueOf(attachIndex)) : String.format("%s - %d", subject, Integer.valueOf(attachIndex));
            cloneParcel.setField(FieldType.EmailSubject, subject);
            saveCloudParcel(cloneParcel, timeStamp);
            return true;
        } catch (Exception ex) {
            appendLog("createChunk: " + ex.getMessage(), true);
            return false;
        }
    }

    /**
     * Consumes the caller's list: files is empty on return if the loop completes.
     */
    private boolean createChunkFromFiles(CloudParcel originalParcel, ArrayList<String> files, int attachIndex) {
        try {
            boolean convertToPdf = Boolean.parseBoolean(originalParcel.getField(FieldType.Convert2Pdf));
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            CloudParcel cloneParcel = new CloudParcel(originalParcel.getType());
            originalParcel.copyTo(cloneParcel);
            boolean voiceMail = Boolean.parseBoolean(originalParcel.getField(FieldType.IncludeVoiceMail));
            String voiceMailFilePath = originalParcel.getField(FieldType.VoiceMailPath);
            if (voiceMail && !voiceMailFilePath.isEmpty()) {
                File voiceMailFile = new File(voiceMailFilePath);
                if (voiceMailFile.exists()) {
                    String oldTS = originalParcel.getField(FieldType.TimeStamp);
                    String newVoiceFilePath = voiceMailFile.getAbsolutePath().replace(oldTS, timeStamp);
                    copyFile2(voiceMailFile, new File(newVoiceFilePath));
                    cloneParcel.setField(FieldType.VoiceMailPath, newVoiceFilePath);
                }
            }
            // With PDF conversion on, a separate PDF-type parcel with the same timestamp is
            // written. The chunk points at its PDF only if that save succeeds; otherwise it keeps
            // the PDFPath copied from the original.
            if (convertToPdf) {
                CloudParcel newParcel = new CloudParcel(DestinationType.PDF);
                newParcel.setField(FieldType.PaperSizeIdx, originalParcel.getField(FieldType.PaperSizeIdx));
                newParcel.setField(FieldType.ColorModeIdx, originalParcel.getField(FieldType.ColorModeIdx));
                File file = MainActivity.getPdfFile(timeStamp);
                newParcel.setField(FieldType.PDFPath, file.getAbsolutePath());
                if (saveCloudParcel(newParcel, timeStamp)) {
                    cloneParcel.setField(FieldType.PDFPath, newParcel.getField(FieldType.PDFPath));
                } else {
                    appendLog("createChunk: failed to create PDF for chunk", false);
                }
            }
            while (files.size() > 0) {
                String fName = files.remove(0);
                cloneParcel.addFile(fName);
            }
            cloneParcel.setField(FieldType.DeleteFilesFlag, String.valueOf(3));
            String subject = cloneParcel.getField(FieldType.EmailSubject);
            subject = subject.isEmpty() ? String.format("%d", Integer.valueOf(attachIndex)) : String.format("%s - %d", subject, Integer.valueOf(attachIndex));
            cloneParcel.setField(FieldType.EmailSubject, subject);
            saveCloudParcel(cloneParcel, timeStamp);
            return true;
        } catch (Exception ex) {
            appendLog("createChunk: " + ex.getMessage(), true);
            return false;
        }
    }

    // Splits a parcel whose attachments exceed maxEmailSize into several smaller parcels
    private void splitAttachmentsByLength(CloudParcel originalParcel, long totalAttachmentsLength, long maxEmailSize, int cutIdx) {
        String filePath = originalParcel.getField(FieldType.FilePath);
        List<String> files2 = originalParcel.getFiles();
        boolean convert2Pdf = Boolean.parseBoolean(originalParcel.getField(FieldType.Convert2Pdf));
        boolean includeVoiceMail = Boolean.parseBoolean(originalParcel.getField(FieldType.IncludeVoiceMail));
        String voiceMailFilePath = originalParcel.getField(FieldType.VoiceMailPath);
        String pdfFilePath = originalParcel.getField(FieldType.PDFPath);
        long voiceMailFileSize;
        File voiceMailFile;
        if (includeVoiceMail && !voiceMailFilePath.isEmpty() && (voiceMailFile = new File(voiceMailFilePath)).exists()) {
            voiceMailFileSize = voiceMailFile.length();
        } else {
            voiceMailFileSize = 0L;
        }
        if (convert2Pdf) {
            // Returning here, or after a failed split, leaves the original parcel file and its
            // content untouched, because deletion happens only at the end of this method.
            if (!canSplitPdf(pdfFilePath)) {
                return;
            }
            ArrayList<com.brivetia.skanappplus.pdf.XrefEntry> pdfPageNumsList = new ArrayList<>();
            String baseDir = this.baseDir;
            String baseDir2 = this.baseDir3;
            int cnt = 1;
            // Each PDF piece may use the mail limit minus the voice mail size, since every chunk
            // carries the voice mail too. For example, a limit of 10,000,000 bytes with a
            // 1,000,000-byte voice mail gives pieces of up to 9,000,000 bytes.
            int result = com.brivetia.skanappplus.pdf.PdfPageProcessor.splitPdf(pdfFilePath, baseDir, baseDir2, maxEmailSize - voiceMailFileSize, pdfPageNumsList);
            if (result != 0) {
                appendLog(String.format("Failed to splitPdf file:%s error:%d", pdfFilePath, Integer.valueOf(result)), true);
                return;
            }
            // Pieces whose file does not exist are skipped without using up a chunk number. The
            // pause follows every entry either way.
            for (com.brivetia.skanappplus.pdf.XrefEntry entry : pdfPageNumsList) {
                if (new File(entry.getKey()).exists()) {
                    this.createChunk(originalParcel, entry.getKey(), cnt);
                    cnt++;
                }
                try {
                    Thread.sleep(this.retryDelayMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and rethrows unchecked. Remaining chunks are
                    // abandoned and the original is not deleted.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        } else {
            ArrayList<String> chunkFiles = new ArrayList<>();
            int cnt2 = 1;
            long emailFileSize = 0L;
            for (int idx = 0; idx < files2.size(); idx++) {
                String sourceFile = files2.get(idx);
                File file = new File(sourceFile);
                if (!file.exists()) {
                    appendLog("file not found " + sourceFile, false);
                } else {
                    // Greedy packing: a file that would push the running total plus voice mail
                    // over the limit first closes the current chunk, then starts the next one.
                    // With a 10 MB limit, 1 MB voice mail and files of 4, 4 and 3 MB: 1+4+4=9
                    // fits, 1+8+3=12 does not, so the chunks are {4,4} and {3}.
                    if (emailFileSize + voiceMailFileSize + file.length() > maxEmailSize) {
                        ArrayList<String> files3 = new ArrayList<>();
                        for (String tFile : chunkFiles) {
                            File tmp = new File(tFile);
                            String tmpName = tmp.getName();
                            // Chunks get their own copies: "page1.jpg" becomes "page1_e.jpg" in
                            // the same directory.
                            String tmpName2 = tmpName.replace(".jpg", "_e.jpg");
                            String tmpFile2 = tmp.getAbsolutePath().replace(tmpName, tmpName2);
                            copyFile2(tmp, new File(tmpFile2));
                            files3.add(tmpFile2);
                        }
                        // The counter advances only after the pause completes. An interrupt aborts
                        // before it.
                        int cnt3 = cnt2 + 1;
                        this.createChunkFromFiles(originalParcel, files3, cnt2);
                        chunkFiles.clear();
                        try {
                            Thread.sleep(this.retryDelayMs);
                            cnt2 = cnt3;
                            emailFileSize = 0L;
                        } catch (InterruptedException e2) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e2);
                        }
                    }
                    chunkFiles.add(sourceFile);
                    emailFileSize += file.length();
                }
            }
            try {
                Thread.sleep(this.retryDelayMs);
            } catch (InterruptedException e3) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e3);
            }
            if (chunkFiles.size() > 0) {
                ArrayList<String> files5 = new ArrayList<>();
                for (String tFile2 : chunkFiles) {
                    File tmp2 = new File(tFile2);
                    String tmpName3 = tmp2.getName();
                    String tmpName4 = tmpName3.replace(".jpg", "_e.jpg");
                    String tmpFile22 = tmp2.getAbsolutePath().replace(tmpName3, tmpName4);
                    copyFile2(tmp2, new File(tmpFile22));
                    files5.add(tmpFile22);
                }
                createChunkFromFiles(originalParcel, files5, cnt2);
                try {
                    Thread.sleep(this.retryDelayMs);
                } catch (InterruptedException e4) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e4);
                }
            }
        }
        // Reached after all chunks are written, in both branches. Content files are removed only
        // when cutIdx > 0 and deleteSharedIfReady agrees.
        deleteWithRetry(new File(filePath));
        removeSharedPdf(filePath);
        if (cutIdx > 0 && !deleteSharedIfReady(filePath, originalParcel.getField(FieldType.TimeStamp), files2, pdfFilePath, voiceMailFilePath, cutIdx)) {
            appendLog("Email. splitAttachments4Length Did not Delete content files", false);
        }
    }

    /**
     * Each call starts its own thread and returns at once. The outcome arrives only through
     * notifyResult.
     */
    public void sendEmail(final String mSMTPServer, final String mSMTPPort, final SecurityType enSecurity, final String mUserID, final String mPwd2Svr, final String frmHeader, final String mSubject, final String mEmailBody) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean useSsl = true;
                try {
                    Properties props = new Properties();
                    boolean useTls = true;
                    if (enSecurity != SecurityType.SSL) {
                        useSsl = false;
                    }
                    if (enSecurity != SecurityType.TLS) {
                        useTls = false;
                    }
                    boolean nosec = enSecurity == SecurityType.None;
                    if (enSecurity == SecurityType.None) {
                        props.put("mail.smtp.host", mSMTPServer);
                        // Both connect and read timeouts are 16000 ms.
                        props.put("mail.smtp.connectiontimeout", "16000");
                        props.put("mail.smtp.timeout", "16000");
                        props.put("mail.smtp.auth", "true");
                        props.put("mail.smtp.port", mSMTPPort);
                        props.put("mail.smtp.ssl.enable", "false");
                    } else {
                        props.put("mail.smtp.host", mSMTPServer);
                        props.put("mail.smtp.socketFactory.port", mSMTPPort);
                        props.put("mail.smtp.connectiontimeout", "16000");
                        props.put("mail.smtp.timeout", "16000");
                        props.put("mail.smtp.auth", "true");
                        props.put("mail.smtp.port", mSMTPPort);
                        // SSL wraps the socket from the start, while TLS upgrades a plain
                        // connection with STARTTLS.
                        if (useSsl) {
                            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                            props.put("mail.smtp.ssl.enable", "true");
                        } else if (useTls) {
                            props.put("mail.smtp.starttls.enable", "true");
                        }
                    }
                    Authenticator auth = new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(mUserID, mPwd2Svr);
                        }
                    };
                    Session session = Session.getDefaultInstance(props, auth);
                    Message msg = new MimeMessage(session);
                    msg.setFrom(new InternetAddress(mUserID, frmHeader));
                    msg.setRecipients(Message.RecipientType.TO,
                            InternetAddress.parse(frmHeader));
                    msg.setSubject(mSubject);
                    msg.setContent(mEmailBody, "text/html; charset=utf-8");

                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setText(mEmailBody);
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(messageBodyPart);
                    // The final body is this multipart with a single text part. It replaces the
                    // HTML content set above.
                    msg.setContent(multipart);
                    // "smtp" only for SecurityType.None; both SSL and TLS use "smtps".
                    String smtpType = nosec ? "smtp" : "smtps";

                    Transport transport = session.getTransport(smtpType);
                    // Non-numeric port text throws NumberFormatException, which the final catch
                    // reports as a connection failure.
                    transport.connect(mSMTPServer, Integer.parseInt(mSMTPPort), mUserID, mPwd2Svr);
                    transport.sendMessage(msg, msg.getAllRecipients());
                    transport.close();

                    notifyResult(true, "");
                } catch (AddressException ex) {
                    String exMsg = ex.getNextException() != null ? ex.getNextException().getMessage() : "";
                    String errMsg = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), ex.getMessage() + " " + exMsg);
                    notifyResult(false, errMsg);
                } catch (AuthenticationFailedException ex) {
                    String errMsg = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), MainActivity.getLocalizedString("smtp_invalid_creds"));
                    notifyResult(false, errMsg);
                } catch (MessagingException e) {
                    String errMsg = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), e.getMessage());
                    notifyResult(false, errMsg);
                } catch (Exception e2) {
                    String errMsg = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), e2.getMessage());
                    notifyResult(false, errMsg);
                }
            }
        }).start();
    }

}
