package com.brivetia.skanappplus;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.FileObserver;
import com.brivetia.skanappplus.messagefactory.ImageMessage;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AppLog extends FileObserver {
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String PDF_DIR = "SkanAppPlus/PDF";

    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";
    private static final String GDRIVE_CONFIG_FILE = "GDrive.cfg";

    private static final String COMPUTER_CONFIG_FILE = "Computer.cfg";

    private static final String SMARTPHONE_CONFIG_FILE = "Smartphone.cfg";
    private static final String PDF_CONFIG_FILE = "PDF.cfg";
    public static int shortDelayMs = 5000;
    public static int RETRY_DELAY_MS = 10000;

    public static int pollIntervalMs = 1000;
    private static List<String> pendingNames = new ArrayList<>();
    private static List<ThumbnailRequest> pendingComputerFiles = new ArrayList<>();
    private static List<UUID> pendingComputerUuids = new ArrayList<>();

    public static PageMargins cropHelper = new PageMargins();
    private static final Object stateLock = new Object();
    private static final Object dispatchLock = new Object();

    public static boolean cancelled = false;
    public final int firstMask;
    public final int secondMask;
    public final int thirdMask;
    private Go2GetNetwork network;
    private String baseDir2;
    private String audioDir;

    static class PendingItem {
        public String path;
        public boolean flagged;
        public boolean success;

        public PendingItem(boolean suc, String filePath, boolean pass) {
            success = suc;
            path = filePath;
            flagged = pass;
        }


    }

    /**
     * Builds one parcel per requested destination from its saved config plus the PDF and
     * Smartphone configs, then persists them. The static dispatchLock serializes calls across all
     * instances. Returns how many destination parcels were saved; the PDF parcel is never counted.
     * Returns 0 when the tag has no images or any image file is missing.
     */
    public int dispatchToDestinations(int tag, String saveName, String audioFileName, String tokenCSV, String saveFolder, String folder, String extra, HashMap<DestinationType, Integer> destinations) {
        //create:
        //1. PDF Cloud Parcel. Will access PDF.cfg for more info
        //2. Smartphone Cloud Parcel. Will access Smartphone.cfg for more info
        //3. For each destination in Map<DestinationType, Integer>
        //      3.1 build the Cloud Parcel with data from 1. and 2.
        //      3.2 append the filePath(name) to 3
        //4 persist the parcels

        synchronized (dispatchLock) {
            String paperSizeIndex = "0";
            String ColorModeIdx = "0";
            String IncreaseContrast = "false";
            String CompensateExposure = "false";
            String PictureQuality = "100";
            String keywords = "";
            String langCSV = "";
            String DoOCR = "false";
            String Right2Left = "false";

            String audioPath = "";

            String SmartphoneFolder = "";
            String AdjustWhiteBalance = "false";


            String pdfPath;

            String smartphoneConvert2Pdf = "";
            String sdCardConvert2Pdf = "";
            String emailConvert2Pdf = "";
            String computerConvert2Pdf = "";
            String gDriveConvert2Pdf = "";


            List<String> fileList;
            CloudParcel pdfParcel;
            CloudParcel smartphoneConfig;
            CloudParcel pdfConfig;
            CloudParcel smartphoneParcel = null;
            CloudParcel sdCardParcel = null;
            CloudParcel emailParcel = null;
            CloudParcel computerParcel = null;
            CloudParcel gDriveParcel = null;
            ScanSettings settings = null;
            int ret = 0;

            // An extra that fails to parse is logged and ignored, so the config values below are
            // used unchanged.
            if (extra != null && !extra.isEmpty()) {
                settings = new ScanSettings();
                if (!settings.parse(extra)) {
                    appendLog("createDestinationCloudParcels. invalid extra: " + extra, true);
                    settings = null;
                }
            }

            if (audioFileName != null && !audioFileName.isEmpty()) {
                try {
                    File audioFile = new File(audioFileName);
                    if (audioFile.exists()) {

                        // Renames the recording to saveName with a .3gp extension in the same
                        // folder, e.g. "/x/rec.3gp" with saveName "Scan1" becomes "/x/Scan1.3gp".
                        String newPath = audioFileName.replace(audioFile.getName(), String.format("%s%s%s", saveName, ".3gp", ""));

                        File audioFile2 = new File(newPath);
                        int i = 10;

                        // Makes at most 10 attempts and stops as soon as the target exists,
                        // sleeping MainActivity.retryDelayMs after each failed rename.
                        while (i-- > 0 && !audioFile2.exists()) {
                            if (!audioFile.renameTo(audioFile2)) {
                                try {
                                    Thread.sleep(MainActivity.retryDelayMs);
                                } catch (InterruptedException e) {
                                    // Keeps the interrupt flag set. The RuntimeException is caught
                                    // by the outer catch, which logs it and leaves audioPath
                                    // empty.
                                    Thread.currentThread().interrupt();
                                    throw new RuntimeException(e);
                                }
                            }
                        }

                        if (audioFile2.exists()) {
                            audioPath = newPath;
                        }

                    }
                } catch (Exception ex) {
                    appendLog(String.format("createDestinationCloudParcels. Ex:%s audioPath:%s", ex.getMessage(), audioFileName), true);
                }

            }
            boolean saved;


            // Falls back to a recording already stored as audioDir + saveName + ".3gp". There is
            // no separator in the format, so audioDir must end with one. For example "/a/" and
            // "Scan1" give "/a/Scan1.3gp". If no file is there, audioPath stays empty.
            if (audioPath.isEmpty()) {
                audioPath = String.format("%s%s%s", audioDir, saveName, ".3gp");

                File audioFile = new File(audioPath);
                if (!audioFile.exists()) {
                    audioPath = "";
                }
            }


            fileList = getGroupJpegPaths(tag, true);

            // With no images for the tag, nothing is written and no destination is counted.
            if (fileList.size() == 0) {
                return 0;
            }

            //PDF
            pdfParcel = new CloudParcel(DestinationType.PDF);
            pdfPath = getPdfFile(saveName).getAbsolutePath();
            pdfParcel.addField(FieldType.PDFPath, pdfPath);

            // Read before any destination parcel is built, because SmartphoneFolder and
            // AdjustWhiteBalance are copied into every other destination.
            smartphoneConfig = readCloudParcel(DestinationType.Smartphone);
            if (smartphoneConfig != null) {
                SmartphoneFolder = smartphoneConfig.getField(FieldType.Folder);
                AdjustWhiteBalance = smartphoneConfig.getField(FieldType.AdjustWhiteBalance);
            }
            pdfConfig = readCloudParcel(DestinationType.PDF);
            if (pdfConfig != null) {
                paperSizeIndex = pdfConfig.getField(FieldType.PaperSizeIdx);
                // Each empty config field falls back to its default. A parsed ScanSettings then
                // replaces the value for every field except PictureQuality and Right2Left, which
                // always come from the config.
                if (paperSizeIndex.isEmpty()) {
                    paperSizeIndex = "0";
                }
                paperSizeIndex = settings == null ? paperSizeIndex : String.valueOf(settings.pageIndex);
                ColorModeIdx = pdfConfig.getField(FieldType.ColorModeIdx);
                ColorModeIdx = ColorModeIdx.isEmpty() ? "0" : ColorModeIdx;
                ColorModeIdx = settings == null ? ColorModeIdx : String.valueOf(settings.copies);

                IncreaseContrast = pdfConfig.getField(FieldType.IncreaseContrast);
                IncreaseContrast = IncreaseContrast.isEmpty() ? "false" : IncreaseContrast;
                IncreaseContrast = settings == null ? IncreaseContrast : String.valueOf(settings.duplex);

                CompensateExposure = pdfConfig.getField(FieldType.CompensateExposure);
                CompensateExposure = CompensateExposure.isEmpty() ? "false" : CompensateExposure;
                CompensateExposure = settings == null ? CompensateExposure : String.valueOf(settings.grayscale);

                PictureQuality = pdfConfig.getField(FieldType.PictureQuality);
                PictureQuality = PictureQuality.isEmpty() ? "100" : PictureQuality;
                keywords = pdfConfig.getField(FieldType.Keywords);
                keywords = keywords.isEmpty() ? "" : keywords;
                keywords = settings == null ? keywords : settings.notes;

                langCSV = pdfConfig.getField(FieldType.OCRLanguagesCSV);
                langCSV = langCSV.isEmpty() ? "" : langCSV;
                langCSV = settings == null ? langCSV : settings.folder;

                DoOCR = pdfConfig.getField(FieldType.DoOCR);
                DoOCR = DoOCR.isEmpty() ? "false" : DoOCR;
                DoOCR = settings == null ? DoOCR : String.valueOf(settings.sortDesc);

                Right2Left = pdfConfig.getField(FieldType.Right2Left);
                Right2Left = Right2Left.isEmpty() ? "false" : Right2Left;

            }

            pdfParcel.addField(FieldType.PaperSizeIdx, paperSizeIndex);
            pdfParcel.addField(FieldType.ColorModeIdx, ColorModeIdx);
            pdfParcel.addField(FieldType.IncreaseContrast, IncreaseContrast);
            pdfParcel.addField(FieldType.CompensateExposure, CompensateExposure);
            pdfParcel.addField(FieldType.PictureQuality, PictureQuality);
            pdfParcel.addField(FieldType.Keywords, keywords);
            pdfParcel.addField(FieldType.OCRLanguagesCSV, langCSV);
            pdfParcel.addField(FieldType.DoOCR, DoOCR);
            pdfParcel.addField(FieldType.Right2Left, Right2Left);
            // RenameFile is empty unless a ScanSettings was parsed, and the same rule applies to
            // every destination below.
            pdfParcel.setField(FieldType.RenameFile, settings == null ? "" : settings.title);


            //Smartphone
            if (destinations.containsKey(DestinationType.Smartphone) && smartphoneConfig != null) {
                smartphoneParcel = new CloudParcel(DestinationType.Smartphone);
                smartphoneConfig.copyTo(smartphoneParcel);
                smartphoneParcel.setField(FieldType.VoiceMailPath, audioPath);
                smartphoneParcel.setField(FieldType.PDFPath, pdfParcel.getField(FieldType.PDFPath));
                smartphoneParcel.setField(FieldType.RenameFile, settings == null ? "" : settings.title);

                // PDF options are copied into a destination only when its own config has
                // Convert2Pdf set to true. The flag set here later decides whether the PDF parcel
                // is saved at all.
                if (Boolean.parseBoolean(smartphoneConfig.getField(FieldType.Convert2Pdf))) {
                    smartphoneParcel.setField(FieldType.PaperSizeIdx, paperSizeIndex);
                    smartphoneParcel.setField(FieldType.ColorModeIdx, ColorModeIdx);
                    smartphoneParcel.setField(FieldType.IncreaseContrast, IncreaseContrast);
                    smartphoneParcel.setField(FieldType.CompensateExposure, CompensateExposure);
                    smartphoneParcel.setField(FieldType.PictureQuality, PictureQuality);
                    smartphoneParcel.setField(FieldType.Right2Left, Right2Left);

                    smartphoneConvert2Pdf = "true";
                }

                // Every image is checked before any parcel is saved, so a missing file here leaves
                // nothing persisted.
                for (int i = 0; i < fileList.size(); i++) {
                    String filePath = fileList.get(i);
                    if (!new File(filePath).exists()) {
                        appendLog("createDestinationCloudParcels. File not found: " + filePath, true);
                        return 0;
                    }
                    smartphoneParcel.addFile(filePath);
                }
            }

            if (destinations.containsKey(DestinationType.SDCard)) {
                CloudParcel sdCardConfig = readCloudParcel(DestinationType.SDCard);
                if (sdCardConfig != null) {
                    sdCardParcel = new CloudParcel(sdCardConfig.getType());
                    sdCardConfig.copyTo(sdCardParcel);
                    sdCardParcel.setField(FieldType.VoiceMailPath, audioPath);
                    sdCardParcel.addField(FieldType.SmartphoneFolder, SmartphoneFolder);
                    sdCardParcel.addField(FieldType.AdjustWhiteBalance, AdjustWhiteBalance);
                    sdCardParcel.setField(FieldType.PDFPath, pdfParcel.getField(FieldType.PDFPath));
                    sdCardParcel.setField(FieldType.RenameFile, settings == null ? "" : settings.title);

                    if (Boolean.parseBoolean(sdCardConfig.getField(FieldType.Convert2Pdf))) {
                        sdCardParcel.setField(FieldType.PaperSizeIdx, paperSizeIndex);
                        sdCardParcel.setField(FieldType.ColorModeIdx, ColorModeIdx);
                        sdCardParcel.setField(FieldType.IncreaseContrast, IncreaseContrast);
                        sdCardParcel.setField(FieldType.CompensateExposure, CompensateExposure);
                        sdCardParcel.setField(FieldType.PictureQuality, PictureQuality);
                        sdCardParcel.setField(FieldType.Right2Left, Right2Left);

                        sdCardConvert2Pdf = "true";
                    }

                    for (int i = 0; i < fileList.size(); i++) {
                        String filePath = fileList.get(i);
                        if (!new File(filePath).exists()) {
                            appendLog("createDestinationCloudParcels. File not found: " + filePath, true);
                            return 0;
                        }
                        sdCardParcel.addFile(filePath);
                    }
                }
            }

            if (destinations.containsKey(DestinationType.Email)) {
                CloudParcel emailConfig = readCloudParcel(DestinationType.Email);
                if (emailConfig != null) {
                    emailParcel = new CloudParcel(emailConfig.getType());
                    emailConfig.copyTo(emailParcel);

                    emailParcel.setField(FieldType.VoiceMailPath, audioPath);
                    emailParcel.addField(FieldType.SmartphoneFolder, SmartphoneFolder);
                    emailParcel.addField(FieldType.AdjustWhiteBalance, AdjustWhiteBalance);
                    emailParcel.setField(FieldType.PDFPath, pdfParcel.getField(FieldType.PDFPath));
                    emailParcel.setField(FieldType.RenameFile, settings == null ? "" : settings.title);

                    if (Boolean.parseBoolean(emailConfig.getField(FieldType.Convert2Pdf))) {
                        emailParcel.setField(FieldType.PaperSizeIdx, paperSizeIndex);
                        emailParcel.setField(FieldType.ColorModeIdx, ColorModeIdx);
                        emailParcel.setField(FieldType.IncreaseContrast, IncreaseContrast);
                        emailParcel.setField(FieldType.CompensateExposure, CompensateExposure);
                        emailParcel.setField(FieldType.PictureQuality, PictureQuality);
                        emailParcel.setField(FieldType.Right2Left, Right2Left);

                        emailConvert2Pdf = "true";
                    }

                    for (int i = 0; i < fileList.size(); i++) {
                        String filePath = fileList.get(i);
                        if (!new File(filePath).exists()) {
                            appendLog("createDestinationCloudParcels. File not found: " + filePath, true);
                            return 0;
                        }
                        emailParcel.addFile(filePath);
                    }
                }
            }

            if (destinations.containsKey(DestinationType.Computer)) {
                CloudParcel computerConfig = readCloudParcel(DestinationType.Computer);

                // Computer and GDrive destinations also need isParcelValid. An invalid Computer
                // config is logged only while the observer is running.
                boolean bgood = computerConfig != null && isParcelValid(computerConfig);
                if (bgood) {
                    computerParcel = new CloudParcel(computerConfig.getType());
                    computerConfig.copyTo(computerParcel);

                    // Account holds the token CSV followed by the save folder, e.g. "t1,t2" and
                    // "Docs" give "t1,t2,Docs".
                    String accDom = String.format("%s%s%s", tokenCSV, ",", saveFolder);
                    computerParcel.setField(FieldType.Account, accDom);
                    computerParcel.setField(FieldType.Folder, folder);
                    computerParcel.setField(FieldType.VoiceMailPath, audioPath);
                    computerParcel.addField(FieldType.SmartphoneFolder, SmartphoneFolder);
                    computerParcel.addField(FieldType.AdjustWhiteBalance, AdjustWhiteBalance);
                    computerParcel.setField(FieldType.PDFPath, pdfParcel.getField(FieldType.PDFPath));
                    computerParcel.setField(FieldType.RenameFile, settings == null ? "" : settings.title);

                    if (Boolean.parseBoolean(computerConfig.getField(FieldType.Convert2Pdf))) {
                        computerParcel.setField(FieldType.PaperSizeIdx, paperSizeIndex);
                        computerParcel.setField(FieldType.ColorModeIdx, ColorModeIdx);
                        computerParcel.setField(FieldType.IncreaseContrast, IncreaseContrast);
                        computerParcel.setField(FieldType.CompensateExposure, CompensateExposure);
                        computerParcel.setField(FieldType.PictureQuality, PictureQuality);
                        computerParcel.setField(FieldType.Right2Left, Right2Left);

                        computerConvert2Pdf = "true";
                    }

                    for (int i = 0; i < fileList.size(); i++) {
                        String filePath = fileList.get(i);
                        if (!new File(filePath).exists()) {
                            appendLog("createDestinationCloudParcels. File not found: " + filePath, true);
                            return 0;
                        }
                        computerParcel.addFile(filePath);
                    }
                } else {
                    if (isObserving()) {
                        appendLog("Invalid Computer token", true);
                    }
                }
            }


            if (destinations.containsKey(DestinationType.GDrive)) {
                CloudParcel gDriveConfig = readCloudParcel(DestinationType.GDrive);
                if (gDriveConfig != null && isParcelValid(gDriveConfig)) {
                    gDriveParcel = new CloudParcel(gDriveConfig.getType());
                    gDriveConfig.copyTo(gDriveParcel);

                    gDriveParcel.setField(FieldType.VoiceMailPath, audioPath);
                    gDriveParcel.addField(FieldType.SmartphoneFolder, SmartphoneFolder);
                    gDriveParcel.addField(FieldType.AdjustWhiteBalance, AdjustWhiteBalance);
                    gDriveParcel.setField(FieldType.PDFPath, pdfParcel.getField(FieldType.PDFPath));
                    gDriveParcel.setField(FieldType.RenameFile, settings == null ? "" : settings.title);

                    if (Boolean.parseBoolean(gDriveConfig.getField(FieldType.Convert2Pdf))) {
                        gDriveParcel.setField(FieldType.PaperSizeIdx, paperSizeIndex);
                        gDriveParcel.setField(FieldType.ColorModeIdx, ColorModeIdx);
                        gDriveParcel.setField(FieldType.IncreaseContrast, IncreaseContrast);
                        gDriveParcel.setField(FieldType.CompensateExposure, CompensateExposure);
                        gDriveParcel.setField(FieldType.PictureQuality, PictureQuality);
                        gDriveParcel.setField(FieldType.Right2Left, Right2Left);

                        gDriveConvert2Pdf = "true";
                    }

                    for (int i = 0; i < fileList.size(); i++) {
                        String filePath = fileList.get(i);
                        if (!new File(filePath).exists()) {
                            appendLog("createDestinationCloudParcels. File not found: " + filePath, true);
                            return 0;
                        }
                        gDriveParcel.addFile(filePath);
                    }
                }
            }


            // Short-circuits, so saveCloudParcel is never called for a null parcel.
            saved = smartphoneParcel != null && saveCloudParcel(smartphoneParcel, saveName);
            ret += saved ? 1 : 0;

            if (sdCardParcel != null) {
                saved = saveCloudParcel(sdCardParcel, saveName);
                ret += saved ? 1 : 0;
            }

            if (emailParcel != null) {
                saved = saveCloudParcel(emailParcel, saveName);
                ret += saved ? 1 : 0;
            }

            if (computerParcel != null) {
                saved = saveCloudParcel(computerParcel, saveName);
                ret += saved ? 1 : 0;
            }

            if (gDriveParcel != null) {
                saved = saveCloudParcel(gDriveParcel, saveName);
                ret += saved ? 1 : 0;
            }

            // The PDF parcel gets its files and is persisted only when at least one destination
            // asked for PDF conversion.
            if (!smartphoneConvert2Pdf.isEmpty() || !sdCardConvert2Pdf.isEmpty() ||
                    !emailConvert2Pdf.isEmpty() || !computerConvert2Pdf.isEmpty() ||
                    !gDriveConvert2Pdf.isEmpty()) {

                for (int i = 0; i < fileList.size(); i++) {
                    String filePath = fileList.get(i);
                    // The destination parcels are already saved at this point, so a 0 returned
                    // here does not mean nothing was persisted.
                    if (!new File(filePath).exists()) {
                        appendLog("createDestinationCloudParcels. File not found: " + filePath, true);
                        return 0;
                    }
                    pdfParcel.addFile(filePath);
                }


                saved = saveCloudParcel(pdfParcel, saveName);
                if (!saved) {
                    return ret;
                }
            }
            return ret;
        }
    }


    /**
     * Creates baseDir2 first if it is missing, then writes thumbnails sized to the preview list
     * width into its ".thumbnails" subfolder. Any failure is only logged.
     */
    private void generateThumbnails() {
        try {
            File thumbnailsDir = new File(baseDir2);
            if (!thumbnailsDir.exists()) {
                thumbnailsDir.mkdirs();
            }

            String targetDirectory = getSubfolderPath(".thumbnails");
            int width = PreviewOverlay.getPreviewListViewThumbnailWidth();
            createThumbnails(baseDir2, targetDirectory, width);
        } catch (Exception ex) {
            appendLog(String.format("generateThumbnails.%s", ex.getLocalizedMessage()), true);
        }
    }

    /**
     * importDocumentTree is called only on API 21 and above. An exception ends the loop for the
     * remaining names without logging.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void processPendingThumbnails() {
        try {
            for (String str : pendingNames) {
                if (Build.VERSION.SDK_INT >= 21) {
                    importDocumentTree(str);
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Handles one queued request per call. A failed request goes to the tail so the others are
     * tried first. When network is null the removed request is not put back.
     */
    private void generateComputerThumbnail() {

        try {
            if (pendingComputerFiles.size() == 0) {
                return;
            }
            ThumbnailRequest obj = pendingComputerFiles.remove(0);
            if (network != null) {
                StringBuilder sb = new StringBuilder();
                // put the request back at the end of the queue when it fails
                if (!network.requestThumbnail(obj, sb)) {
                    pendingComputerFiles.add(obj);
                }
            }
        } catch (Exception ex) {
            appendLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
        }
    }

    /**
     * Drains the whole UUID queue in one call. A UUID whose reply has not arrived yet is removed
     * and not queued again.
     */
    private void generateComputerThumbnails() {
        try {
            if (pendingComputerUuids.size() == 0) {
                return;
            }
            while (pendingComputerUuids.size() > 0) {
                UUID uuid = pendingComputerUuids.remove(0);
                if (network != null && Go2GetNetwork.replies.containsKey(uuid)) {
                    ImageMessage adapterQ = MessageCodec.createAdapterQ(Go2GetNetwork.replies.get(uuid));

                    String thumbsDirectory = FileNode.thumbnailsDirFor(adapterQ.getTag());

                    // The thumbnail path is thumbsDirectory + url + subject + ".thumb".
                    String path2 = String.format("%s%s", adapterQ.getUrl(), adapterQ.getSubject());
                    String path3 = String.format("%s%s", FileNode.buildPath(thumbsDirectory, path2), ".thumb");
                    // Rejects a path that resolves outside the thumbnails folder, e.g. a subject
                    // containing "..". Nothing is written in that case.
                    if (!isInsideDirectory(thumbsDirectory, path3)) {
                        appendLog(String.format("generateThumbnailsComputer invalid path %s", path2), true);
                        continue;
                    }

                    StringBuilder builder = new StringBuilder();
                    // A failed blob write is only logged, and notifyMessage below still runs for
                    // path3.
                    if (!writeBytes(adapterQ.getBlob(), path3, builder)) {
                        appendLog(builder.toString(), true);
                    }

                    String kwds = adapterQ.getFrame() == null ? "" : adapterQ.getFrame().getKeywords();

                    // write keywords
                    if (kwds != null && !kwds.isEmpty()) {
                        String path4 = String.format("%s%s", FileNode.buildPath(thumbsDirectory, path2), ".kwds");
                        if (kwds.length() > 0) {
                            File keywordsFile = new File(path4);
                            // A keywords file that already exists is kept as is and never
                            // overwritten.
                            if (!keywordsFile.exists()) {

                                FileOutputStream fos = null;
                                try {
                                    keywordsFile.createNewFile();
                                    fos = new FileOutputStream(keywordsFile);
                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                                    outputStreamWriter.append(kwds.toString());
                                    outputStreamWriter.flush();
                                    outputStreamWriter.close();
                                } catch (Exception e) {
                                    // a failed keywords write is skipped; the stream is still closed below
                                } finally {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                    }
                                }
                            }
                        }
                    }

                    notifyMessage(path3);

                }
            }
        } catch (Exception ex) {
            appendLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
        }
    }


    /**
     * Matches the extension case-insensitively. PDF counts as an image here.
     */
    private boolean isImageFile(String fileName) {
        String filePath = fileName.toLowerCase();

        String toLowerCase = filePath.toLowerCase();
        if (!toLowerCase.endsWith(".jpeg") && !filePath.toLowerCase().endsWith(".jpg") && !filePath.toLowerCase().endsWith(".bmp") && !filePath.toLowerCase().endsWith(".pdf") && !filePath.toLowerCase().endsWith(".png")) {
            return false;
        }
        return true;
    }


    /**
     * Canonical paths resolve ".." and symlinks before the comparison. Adding the separator stops
     * a sibling such as "/a/thumbs2/x" from passing for base "/a/thumbs". The base itself is not
     * counted as inside. An IOException gives false.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Appends the 36-character random UUID text directly, with no separator, e.g. "scan" becomes
     * "scan" followed by the UUID.
     */
    private String makeUniqueName(String str) {
        return String.format("%s%s", str, UUID.randomUUID());
    }

    private boolean fileExists(String fileName) {
        if (!new File(fileName).exists()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true even when mkdirs fails. Only an exception gives false, including a path with no
     * parent, where getParentFile is null.
     */
    private boolean ensureParentDirectory(String filePath) {
        try {
            File file = new File(filePath);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
