package com.brivetia.skanappplus;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.util.Log;
import androidx.documentfile.provider.DocumentFile;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Watches files and moves cloud requests on: failed requests are copied aside with an error note,
 * and finished files are written into user-picked folders with a thumbnail and keywords beside
 * them. The queues and the parcel map are static, so every instance shares them.
 */
public class AppLog extends FileObserver {

    static class PendingItem {
        /**
         * The isAppTemp argument is stored as flagged.
         */
        public PendingItem(boolean flag, String filepath, boolean isAppTemp){
            this.success = flag;
            this.path = filepath;
            this.flagged = isAppTemp;
        }

        public boolean success;
        public boolean flagged;
        public String path;
    }

    /**
     * Built once when the class loads, so every instance logs under the same tag with that load
     * time in it.
     */
    private static String logTag = "CloudTransferObserver_" +
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new java.util.Date());

    public static final int MOVED_TO_MASK = FileObserver.MOVED_TO;
    public static final int CREATE_MASK = FileObserver.CREATE;
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String TESSDATA_DIR = "tessdata";

    private static LinkedBlockingDeque<String> sdcardQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> pendingQueue = new LinkedBlockingDeque<>();
    private static HashMap<String, CloudParcel> gdriveParcels = new HashMap<>();

    /**
     * The directory fields are joined straight onto file names with no separator added, so each
     * one must end with a separator.
     */
    private String baseDir2;
    private String cloudDir2;
    private String baseDir;
    private String cloudDir;
    private int retryDelayMs;

    private MessageDisplay host;
    private Thread worker;
    public final int eventMask2;

    /**
     * Synchronized so that two failures on the same file cannot copy and append to the .err note
     * at once. Returns the copied path when the copy exists, and filepath when the source is
     * missing or the copy never appears.
     */
    private synchronized String copyCloudFile(String filepath, String addText, String msg) {
        File source = new File(filepath);
        try {
            if (source.exists()) {
                String newPath = baseDir2 + source.getName();
                File newFile = new File(newPath);
                source = new File(filepath);
                //retry 10 times to copy the original file
                int count = 10;
                // Up to 10 attempts, with a sleep only after a failed one. If the copy already
                // exists, no attempt is made, but a new note is still appended below.
                while (count-- > 0 && !newFile.exists()) {
                    boolean flag = copyFile2(source,newFile);

                    if( !flag){
                        Thread.sleep(retryDelayMs);
                    }
                }

                if (newFile.exists()) {
                    //create cloud ERROR file
                    File errFile = new File(newPath  + ".err");
                    if (!errFile.exists()) {
                        try {
                            errFile.createNewFile();
                        } catch (IOException e) {
                            // If the note cannot be created, the copied path is still returned and
                            // nothing is logged.
                            return newPath;
                        }
                    }
                    try {
                        BufferedWriter buf = new BufferedWriter(
                                new FileWriter(errFile, true));
                        SimpleDateFormat prettyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        String validFrom = prettyFormat.format(new java.util.Date());
                        buf.append(newPath).append(" ").append(validFrom);
                        buf.append(System.getProperty("line.separator"));
                        // addText must not be null. A null throws inside this try, and the failure
                        // is only logged.
                        if (!addText.isEmpty()) {
                            buf.append(addText);
                            buf.append(System.getProperty("line.separator"));
                        }
                        buf.append(msg + "# ");
                        buf.close();
                    } catch (Exception e) {
                        appendLog("copyCloud2Failed. " + e.getMessage(), true);
                    }

                    return newPath;
                }
                return filepath;
            }
            return filepath;
        } catch (Exception e) {
            appendLog("copyCloud2Failed " + e.getMessage(), true);
        }
        return filepath;
    }

    /**
     * Returns true only when a PDF was expected, was not found, and its source pages are missing
     * or empty. Every other outcome returns false, including a parcel that cannot be read and a
     * parcel left waiting for conversion.
     */
    private boolean handleGDriveFile(String filepath) {
        appendLog("doGDrive start " + filepath, false);

        File source = new File(filepath);
        StringBuilder errorSb = new StringBuilder();
        CloudParcel parcel = readParcel(source, errorSb);

        if( parcel == null ){
            Log.e(logTag,String.format("doGDrive. getCloudParcel NULL!!! %s Err:%s",filepath,errorSb.toString()));
            String newPath = copyCloudFile(filepath,"", errorSb.toString());
            notifyStatus(newPath, errorSb.toString());
            return false;
        }

        if (parcel != null) {

            // A missing or unrecognised value parses as false, which skips conversion.
            boolean convert2pdf = Boolean.parseBoolean(parcel.getField(FieldType.Convert2Pdf));
            String pdfPath = parcel.getField(FieldType.PDFPath);

            if (convert2pdf) {
                try {
                    if (!new File(pdfPath).exists()) {
                        String timestamp = parcel.getField(FieldType.TimeStamp);
                        List<String> files = parcel.getFiles();
                        // An empty file list counts as all present, so the parcel still waits for
                        // conversion.
                        if (allFilesNonEmpty(files)) {
                            // Keyed by timestamp. The first parcel stored for a timestamp is kept,
                            // and later ones do not replace it.
                            if (!gdriveParcels.containsKey(timestamp)) {
                                gdriveParcels.put(timestamp, parcel);
                            }
                            notifyDestination(DestinationType.GDrive);
                            return false;
                        } else {
                            appendLog("doSmartphone. Expected to find pdf file:" + pdfPath +
                                    " in pdf folder or storage, and no source files found", true);
                            Log.e(logTag, "ERROR!!!! deleting CLOUD file because PDF NOT FOUND!");
                            String msg = String.format("%s %s",MainActivity.getResourceString("error_pdf_not_found"),pdfPath);
                            String newPath = copyCloudFile(filepath,"", msg);
                            notifyStatus(newPath, msg);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    appendLog("doGDrive: " + ex.getMessage(), true);
                }
            }

            //for convert2pdf with existing pdf file and 2storage this comes here
            if (host != null) {
                // The file is queued and hinted only when a host is attached.
                MainActivity.pendingCloudFiles.add(filepath);
                host.showHint(filepath);
            }
        }
        return false;
    }

    private boolean isSavedInFolder(File target,String folder) {
        try {
            String filename = target.getName();
            // folder is placed between cloudDir2 and the name, so it needs its own trailing
            // separator.
            String filePath = cloudDir2 + folder + filename;
            File pdf = new File(filePath);
            return pdf.exists();
        } catch (Exception ex) {
        }
        return false;
    }

    private boolean hasCldFile(File target) {
        try {
            // Every ".pdf" in the name is replaced, and only in lower case. For example,
            // "scan.pdf" maps to "PDF_scan.cld".
            String filename = "PDF_" + target.getName().replace(".pdf", ".cld");
            String cldPath = cloudDir + filename;
            File cld = new File(cldPath);
            return cld.exists();
        }
        catch (Exception ex) {
            return false;
        }
    }


    private boolean allFilesNonEmpty(List<String> files) {
        for (String f : files
                ) {
            File ff = new File(f);
            if (!ff.exists() || ff.length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The UTF-16 big-endian bytes are prefixed with the FE FF byte order mark. For example, "A"
     * becomes FE FF 00 41. A null text is encoded as "null".
     */
    public static byte[] toUtf16Bom(String text){
        byte[] b = String.format("%s", text).getBytes(StandardCharsets.UTF_16BE);
        byte[] finalBuf = new byte[b.length + 2];

        finalBuf[0] = (byte)0xFE;
        finalBuf[1] = (byte)0xFF;
        System.arraycopy(b, 0, finalBuf, 2, b.length);
        return finalBuf;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean copyToSafWithThumb(Context context,String inputPath, String outputPath, String finalFileName, StringBuilder errMessage) {
        InputStream in = null;
        OutputStream out = null;

        try{
            Uri docUri = Uri.parse(outputPath);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, docUri);

            if (!pickedDir.canWrite()) {
                String dirname = docUri.getLastPathSegment();
                String msg = String.format("%s (%s)", MainActivity.getResourceString("error_permission_write"),Uri.decode(dirname));
                errMessage.append(msg);
                return false;
            }
            else {
                File originalFile = new File(inputPath);
                String mimeType = MainActivity.getMimeType(originalFile.getName());
                String fn = originalFile.getName();
                if( !finalFileName.isEmpty()){
                    // finalFileName replaces the base name but keeps the original extension. The
                    // original name must contain a dot, otherwise substring(-1) throws and the
                    // method returns false.
                    fn = String.format("%s%s", finalFileName,fn.substring(fn.lastIndexOf(".")));
                }
                // On a clash, " (n)" is put between the stripped name and the extension, and n
                // counts up from 1 until findFile finds nothing.
                if( pickedDir.findFile(fn) != null ){
                     int count = 0;
                     String candidate;
                     do {
                         count++;
                         candidate = String.format("%s (%d)%s", stripExtension(fn), count, getExtension(fn));
                     } while (pickedDir.findFile(candidate) != null);
                     fn = candidate;
                }
                DocumentFile outDocFile = pickedDir.createFile(mimeType, fn);
                out = context.getContentResolver().openOutputStream(outDocFile.getUri());
                in = new FileInputStream(originalFile);

                byte[] buffer = new byte[4096];
                int len = 0;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();

                if( host != null){

                    // The document id of the new file, with ':' turned into a separator, gives a
                    // local mirror path. For example, "primary:Scans/a.pdf" becomes baseDir +
                    // "primary/Scans/a.pdf.thumb".
                    String thumbFolder = String.format("%s%s%s",baseDir,outDocFile.getUri().getLastPathSegment().replace(":", File.separator),".thumb");
                    String kwdsFolder = null;

                    Bitmap bm = null;
                    StringBuilder kwds = null;

                    if( inputPath.toLowerCase().endsWith(".pdf")) {
                        kwdsFolder = String.format("%s%s%s",baseDir,outDocFile.getUri().getLastPathSegment().replace(":", File.separator),".kwds");
                        kwds = new StringBuilder();
                        // kwds is filled during rendering, and below it is written out only if it
                        // is non-empty.
                        bm = renderPdfBitmap(inputPath, kwds,PreviewOverlay.getPreviewListViewThumbnailWidth());
                    }
                    else if( inputPath.toLowerCase().endsWith(".jpg") ||
                            inputPath.toLowerCase().endsWith(".jpeg") ||
                            inputPath.toLowerCase().endsWith(".bmp")
                    ){
                        bm = renderImageBitmap(inputPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                    }

                    if( bm != null){
                        File outThumbFile = new File(thumbFolder);
                        if(!outThumbFile.getParentFile().exists()){
                            outThumbFile.getParentFile().mkdirs();
                        }
                        // An existing thumbnail is kept and not overwritten.
                        if ( !outThumbFile.exists() && !saveBitmapAsJpeg(bm,outThumbFile) ) {
                            String log = String.format("save2SDCard. File to savie file:%s",outThumbFile.getAbsolutePath());
                            appendLog(log, true);
                        }

                    }
                    //save kwds only if pdf is detected format
                    if( kwdsFolder != null && kwds.length() > 0){

                        FileOutputStream fos = null;
                        File outKwdsFile = new File(kwdsFolder);
                        // An existing keywords file is left unchanged, and errors while writing it
                        // are ignored.
                        if( !outKwdsFile.exists() ) {

                            try {
                                outKwdsFile.createNewFile();
                                fos = new FileOutputStream(outKwdsFile);

                                OutputStreamWriter osw = new OutputStreamWriter(fos);
                                osw.append(kwds.toString());
                                osw.close();

                            } catch (Exception ex) {
                            } finally {
                                if (fos != null) {
                                    fos.flush();
                                    fos.close();
                                }
                            }
                        }
                    }

                }

                return true;
            }
        }
        catch (Exception ex){
            String msg = String.format("%s %s",MainActivity.getResourceString("error_file_save"),ex.getMessage());
            Log.e(logTag,msg);
            errMessage.append(msg);
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean copyToSafStreamed(Context context,String inputPath, String outputPath, StringBuilder target, StringBuilder errMessage) {
        InputStream in = null;
        OutputStream out = null;

        try{
            Uri docUri = Uri.parse(outputPath);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, docUri);

            if (!pickedDir.canWrite()) {
                String dirname = docUri.getLastPathSegment();
                String msg = String.format("%s (%s)", MainActivity.getResourceString("error_permission_write"),Uri.decode(dirname));
                errMessage.append(msg);
                return false;
            }
            else {
                File originalFile = new File(outputPath);
                String mimeType = MainActivity.getMimeType(outputPath);

                DocumentFile outDocFile = pickedDir.createFile(mimeType, originalFile.getName());
                String fn = outDocFile.getName();
                if( !fn.equals(originalFile.getName()) ){
                    String scopedPath = outDocFile.getUri().getPath();
                    target.append(scopedPath);
                }
                // Both streams stay open through thumbnail creation and are closed in the finally
                // block.
                out = context.getContentResolver().openOutputStream(outDocFile.getUri());
                in = new FileInputStream(new File(inputPath));

                byte[] buffer = new byte[8096];
                int len = 0;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }

                if( host != null){

                    String thumbFolder = String.format("%s%s%s",baseDir,outDocFile.getUri().getLastPathSegment().replace(":", File.separator),".thumb");
                    String kwdsFolder = null;

                    Bitmap bm = null;
                    StringBuilder kwds = null;

                    if( inputPath.toLowerCase().endsWith(".pdf")) {
                        kwdsFolder = String.format("%s%s%s",baseDir,outDocFile.getUri().getLastPathSegment().replace(":", File.separator),".kwds");
                        kwds = new StringBuilder();
                        bm = renderPdfBitmap(inputPath, kwds,PreviewOverlay.getPreviewListViewThumbnailWidth());
                    }
                    else if( inputPath.toLowerCase().endsWith(".jpg") ||
                            inputPath.toLowerCase().endsWith(".jpeg") ||
                            inputPath.toLowerCase().endsWith(".bmp") ||
                            inputPath.toLowerCase().endsWith(".png")
                    ){
                        bm = renderImageBitmap(inputPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                    }

                    if( bm != null){
                        File outThumbFile = new File(thumbFolder);
                        if(!outThumbFile.getParentFile().exists()){
                            outThumbFile.getParentFile().mkdirs();
                        }
                        if ( !outThumbFile.exists() && !saveBitmapAsJpeg(bm,outThumbFile) ) {
                            String log = String.format("save2SDCard. File to savie file:%s",outThumbFile.getAbsolutePath());
                            appendLog(log, true);
                        }

                    }
                    //save kwds only if pdf is detected format
                    if( kwdsFolder != null && kwds.length() > 0){

                        FileOutputStream fos = null;
                        File outKwdsFile = new File(kwdsFolder);
                        if( !outKwdsFile.exists() ) {

                            try {
                                outKwdsFile.createNewFile();
                                fos = new FileOutputStream(outKwdsFile);

                                OutputStreamWriter osw = new OutputStreamWriter(fos);
                                osw.append(kwds.toString());
                                osw.close();

                            } catch (Exception ex) {
                            } finally {
                                if (fos != null) {
                                    fos.flush();
                                    fos.close();
                                }
                            }
                        }
                    }

                }

                return true;
            }
        }
        catch (Exception ex){
            String msg = String.format("%s SAF Ex:%s",MainActivity.getResourceString("error_file_save"),ex.getMessage());
            Log.e(logTag,msg);
            errMessage.append(msg);
        }
        finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Save byte array as a new file in the picked folder
     * @param context context used to open the output stream
     * @param outputPath Telling where to write
     * @param data data as byte array
     * @param errMessage StringBuilder where the potential error message will be written
     * @return TRUE success
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean writeBytesToSaf(Context context, String outputPath, byte[] data,  StringBuilder errMessage) {

        OutputStream out = null;

        try{
            Uri docUri = Uri.parse(outputPath);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, docUri);

            if (!pickedDir.canWrite()) {
                String dirname = docUri.getLastPathSegment();
                String msg = String.format("%s (%s)", MainActivity.getResourceString("error_permission_write"),Uri.decode(dirname));
                errMessage.append(msg);
                return false;
            }
            else {
                File originalFile = new File(outputPath);
                // On a clash, "(n)" is added with no space, so "a.pdf" becomes "a(1)", then "a(2)"
                // and so on, before the extension. The empty loop body only advances count until a
                // free name is found.
                if( originalFile.exists() ){
                    int count = 0;
                    String fn = originalFile.getParent() + File.separator + stripExtension(originalFile.getName());
                    while( new File(String.format("%s(%d)%s",fn,++count,getExtension(originalFile.getName()))).exists() );
                    outputPath = String.format("%s(%d)%s",fn,count,getExtension(originalFile.getName()));
                    originalFile = new File(outputPath);
                }
                String mimeType = MainActivity.getMimeType(outputPath);

                DocumentFile outDocFile = pickedDir.createFile(mimeType, originalFile.getName());
                out = context.getContentResolver().openOutputStream(outDocFile.getUri());
                out.write(data, 0, data.length);
                out.close();
                return true;
            }
        }
        catch (Exception ex){
            String msg = String.format("%s SAF Ex:%s",MainActivity.getResourceString("error_file_save"),ex.getMessage());
            Log.e(logTag,msg);
            errMessage.append(msg);
        }
        return false;
    }

    /* Services to keep JPEG thumbnail
    */
    private boolean saveBitmapAsJpeg(Bitmap preview, File outFile) {

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(outFile);
        } catch (FileNotFoundException ex) {
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        boolean comp = preview.compress(Bitmap.CompressFormat.JPEG, 100, bo);

        if (!comp){
            appendLog("doThumbnail. Failed to save as JPEG " + outFile.getAbsolutePath(), true);
            return false;
        }

        try {
            bo.flush();
        } catch (IOException ex) {
        }

        byte[] buffer = bo.toByteArray();

        try {
            fos.write(buffer);
        } catch (IOException ex) {
        }

        try {
            fos.flush();
        } catch (IOException ex) {
        }

        try {
            bo.close();
        } catch (IOException ex) {
        }

        try {
            fos.close();
        } catch (IOException ex) {
        }

        if( preview != null){
            preview.recycle();
        }

        return true;
    }


    /**
     * Lists the root of each secondary storage volume by cutting the app directory at
     * "/Android/data". For example, "/storage/ABCD-1234/Android/data/..." gives
     * "/storage/ABCD-1234". The primary volume is skipped. Returns an empty array without a host
     * and null on an exception.
     */
    private String[] getExtSdCardPaths() {
        try {
            List<String> paths = new ArrayList<String>();
            if (host != null) {
                for (File file : host.getContext().getExternalFilesDirs("external")) {

                    if (file != null && !file.equals(host.getContext().getExternalFilesDir("external"))) {
                        int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                        if (index < 0) {
                            Log.e(logTag, "Unexpected external file dir: " + file.getAbsolutePath());
                        } else {
                            String path = file.getAbsolutePath().substring(0, index);
                            try {
                                path = new File(path).getCanonicalPath();
                            } catch (IOException e) {
                                // Keep non-canonical path.
                                e.printStackTrace();
                                Log.e(logTag, String.format("getExtSdCardPaths. Ex:%s", e.getMessage()));
                            }
                            paths.add(path);
                        }
                    }
                }
            }
            return paths.toArray(new String[paths.size()]);
        }
        catch (Exception ex) {
            appendLog(String.format("getExtSdCardPaths Ex:%s", ex.getMessage()), true);
        }
        return null;
    }

    /**
     * Returns the text before the first ':' of the decoded path, so "primary%3ADocs" gives
     * "primary". A path with no colon is returned whole.
     */
    private String getVolumeId(String filepath) {
        try {
            String xy = Uri.decode(filepath);
            String[] mainArr = xy.split(":");
            String volumeId = new String(mainArr[0]);
            return volumeId;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Only the first volume's last segment is used, so "/storage/ABCD-1234" gives "ABCD-1234".
     * With no volumes, the default id is returned.
     */
    private String getCurrentSdCardId() {
        String[] paths = getExtSdCardPaths();
        if (paths == null || paths.length < 1) {
            return MainActivity.defaultSdCardId;
        }
        for (String file : paths) {
            try {
                String volumeId = Uri.parse(file).getLastPathSegment();
                return volumeId;
            } catch (Exception ex) {
                Log.e(logTag,String.format("getCurrentSDCardId. Ex:%s",ex.getMessage()));
            }
        }
        return "";
    }
}
