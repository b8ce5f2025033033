package com.brivetia.skanappplus;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.pdf.PdfLimits;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppLog extends FileObserver {
    public static final int FLAG_ONE_MILLION = 1000000;

    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";

    public static final String STORAGE_DIR = "SkanAppPlus/Storage";
    public static final String TESSDATA_DIR = "tessdata";
    public static final String THUMBNAILS_DIR = ".thumbnails";
    public static final String DOWNLOADS_DIR = "Downloads";

    /**
     * The tag carries the class-load time, so each process run logs under its own tag.
     */
    private static String logTag = String.format("CloudTransferObserver_%s",new SimpleDateFormat("yyyyMMddHHmmss",Locale.US).format(new Date()));
    public static int timeoutMillis = 20000;

    /**
     * These are static and shared by every instance and thread.
     */
    private static LinkedBlockingDeque<String> gdriveQueue = new LinkedBlockingDeque<>();
    private static Hashtable<String, Integer> cloudCountCache = new Hashtable<String, Integer>();

    public static volatile boolean cancelRequested=false;
    public static volatile double progressValue=0d;
    public static volatile double progressMax=0d;
    public static long bytesCopied=0L;

    public static String OCR_VERIFIED_FILE = "ocr.verified";

    public final int firstSetting;
    public final int secondSetting;
    public final int thirdSetting;
    public final int fourthSetting;
    public final int fifthSetting;
    public final int sixthSetting;
    public final int seventhSetting;
    public final int eighthSetting;
    public final int ninthSetting;

    private Thread workerThread;
    private Go2GetNetwork network;
    private String cloudDir;
    private String configDir;
    private String pdfPath;
    private String baseDir;
    private String baseDir2;
    private String audioDir;
    private String baseDir3;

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

    public static String getPendingCapturePath(int index){
        String path = "";
        try{
            // Pending pages end with ".jpg." plus the current capture id. For example, id 7
            // matches names ending in ".jpg.7".
            final String pageToken = String.format("%s.%d",".jpg",MainActivity.getCaptureId());
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(pageToken);
                }
            };
            File pendingPath = new File(MainActivity.getStoragePath(CONTENT_DIR));
            File[] pendingFiles = pendingPath.listFiles(filter);
            if (pendingFiles != null) {
                if (pendingFiles.length > 1) {
                    // listFiles gives no fixed order. Sorting by pathname makes an index point at
                    // the same file across calls while the folder is unchanged.
                    Arrays.sort(pendingFiles);
                }
                // An index outside 0..getPendingCaptureCount()-1 returns an empty string.
                if (index >= 0 && index < pendingFiles.length) {
                    path = pendingFiles[index].getAbsolutePath();
                }
            }
        }catch (Exception ex){
            Log.e(logTag,String.format("getPendingCapturePathByIndex. Ex:%s",ex.getMessage()));
        }
        return path;
    }

    public static int getPendingCaptureCount(){
        int fileCount=0;
        try{
            // Uses the same suffix as getPendingCapturePath, so this count bounds the valid
            // indices there.
            final String pageToken = String.format("%s.%d",".jpg",MainActivity.getCaptureId());
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(pageToken);
                }
            };
            File pendingPath = new File(MainActivity.getStoragePath(CONTENT_DIR));
            File[] pendingFiles = pendingPath.listFiles(filter);
            if (pendingFiles != null) {fileCount=pendingFiles.length;}
        }catch (Exception ex){
            Log.e(logTag,String.format("getPendingCaptureCount. Ex:%s",ex.getMessage()));
        }
        return fileCount;
    }

    public static void cachePendingCount(String cgPath, int count){
        // Only the first count for a path is kept, and later calls for the same path are ignored.
        // The check and the put are two separate Hashtable calls, so they are not one atomic step.
        if(!cloudCountCache.containsKey(cgPath)){
            cloudCountCache.put(cgPath,count);
        }
    }

    public static synchronized int getPendingCloudCount() {
        int fileCount=0;
        int pageCount=0;
        try{
            FilenameFilter cloudFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.startsWith("Smartphone_")||name.startsWith("SDCard_")||name.startsWith("Email_")||name.startsWith("Computer_")||name.startsWith("GDrive_"));
                }
            };
            File cloudPath = new File(MainActivity.getStoragePath("SkanAppPlus/Cloud"));
            File[] cloudFiles = cloudPath.listFiles(cloudFilter);
            if(cloudFiles!=null){
                fileCount = cloudFiles.length;
            }
            FilenameFilter pendingFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.endsWith(".cg"));
                }
            };
            File pendingPath = new File(MainActivity.getStoragePath("SkanAppPlus/PendingRaw"));
            File[] pendingFiles = pendingPath.listFiles(pendingFilter);
            if(pendingFiles!=null && pendingFiles.length>0){
                for(File file:pendingFiles){
                    String filePath = file.getAbsolutePath();
                    // Keyed by absolute path, so each .cg file is parsed only once while its entry
                    // stays in the cache. A changed file keeps its first count.
                    if(cloudCountCache.containsKey(filePath)){
                        pageCount+=cloudCountCache.get(filePath);
                    }else{
                        int extraCount = extractTotalParcels(filePath);
                        cloudCountCache.put(filePath,extraCount);
                        pageCount+=extraCount;
                    }
                }
            }
        }catch (Exception ex){
            Log.e(logTag,String.format("getPendingCloudCount. Ex:%s",ex.getMessage()));
        }
        // The total counts whole files in Cloud with a known prefix plus the parcels inside each
        // pending .cg file. For example, 3 cloud files and two .cg files holding 4 and 5 parcels
        // give 12.
        return fileCount+pageCount;
    }

    /**
     * Types without a prefix count as 0. The prefixes match the filter in getPendingCloudCount.
     */
    public static synchronized int getPendingCloudCountFor(DestinationType type){
        try{
            String prefix;
            switch(type){
                case Smartphone: prefix = "Smartphone_"; break;
                case SDCard: prefix = "SDCard_"; break;
                case Computer: prefix = "Computer_"; break;
                case GDrive: prefix = "GDrive_"; break;
                case Email: prefix = "Email_"; break;
                default: return 0;
            }
            // The anonymous filter needs a final copy of the prefix.
            final String p = prefix;
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.startsWith(p));
                }
            };
            File cloudPath = new File(MainActivity.getStoragePath("SkanAppPlus/Cloud"));
            File[] cloudFiles = cloudPath.listFiles(filter);
            if(cloudFiles!=null){return cloudFiles.length;}
        }catch (Exception ex){
            Log.e(logTag,String.format("getPendingCloudCount. DestinationType:%d Ex:%s",type.getValue(),ex.getMessage()));
        }
        return 0;
    }

    private String nomediaPath(String dir) {
        // The separator is added first so that "dir" and ".nomedia" do not run together.
        return String.format("%s.nomedia",withTrailingSeparator(dir));
    }

    private void createNoMedia(String dir) {
        try{
            File file = new File(nomediaPath(dir));
            if(!file.exists()){file.createNewFile();}
        }
        catch (Exception ignore){}
    }

    private void deleteNoMedia(String dir) {
        try{
            File file = new File(nomediaPath(dir));
            if(file.exists()){file.delete();}
        }
        catch (Exception ignore) {}
    }

    private void createNoMediaRecursive(String path) {
        File folder = new File(path);
        if(folder.exists()){
            File[] subfolders = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // .thumbnails is skipped, so its .nomedia is left alone; otherwise the walk
                    // recurses into every subfolder.
                    return (!name.equalsIgnoreCase(THUMBNAILS_DIR)) && (new File(String.format("%s%s",withTrailingSeparator(path),name)).isDirectory());
                }
            });
            if(subfolders!=null){
                for(File subfolder:subfolders){
                    String p = subfolder.getAbsolutePath();
                    createNoMedia(p);
                    createNoMediaRecursive(p);
                }
            }
        }
    }

    private void deleteNoMediaRecursive(String path) {
        File folder = new File(path);
        if(folder.exists()){
            File[] subfolders = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (!name.equalsIgnoreCase(THUMBNAILS_DIR)) && (new File(String.format("%s%s",withTrailingSeparator(path),name)).isDirectory());
                }
            });
            if(subfolders!=null){
                for(File subfolder:subfolders){
                    String p = subfolder.getAbsolutePath();
                    deleteNoMedia(p);
                    deleteNoMediaRecursive(p);
                }
            }
        }
    }

    /**
     * A .nomedia file tells the Android media scanner to skip a folder. Every folder here gets one
     * except baseDir2, which has it removed from itself and every subfolder so its media stays
     * visible.
     */
    private void createNoMediaFolders() {
        try{
            createNoMedia(cloudDir);
            createNoMedia(configDir);
            //create .nomedia in SkanApp+/ErrLog folder
            createNoMedia(MainActivity.getStoragePath("SkanAppPlus/ErrLog"));
            createNoMedia(pdfPath);
            createNoMedia(baseDir);
            //no media in its .thumbnails folder
            createNoMedia(String.format("%s%s",baseDir,THUMBNAILS_DIR));
            deleteNoMedia(baseDir2);
            createNoMedia(audioDir);
            createNoMedia(baseDir3);
            //create .nomedia in SkanApp+/PendingRaw
            createNoMedia(MainActivity.getStoragePath("SkanAppPlus/PendingRaw"));
            //create .nomedia in the tessdata folder
            createNoMedia(String.format("%s%s",baseDir3, TESSDATA_DIR));
            //delete .nomedia from the subfolders too
            deleteNoMediaRecursive(baseDir2);
        }
        catch (Exception ex) {
            appendLog(String.format("createNoMedia. Ex: %s", ex.getMessage()), true);
        }
    }

    public void processSplFiles() {
        File cloudPath = new File(cloudDir);
        if (cloudPath.exists()) {
            File[] splFiles = cloudPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // The extension is matched in lower case, so ".SPL" is picked up too.
                    return (name.toLowerCase().endsWith(".spl"));
                }
            });
            if (splFiles != null && splFiles.length > 0) {
                for (File spl : splFiles) {addPendingFile(spl);}
            }
        }
    }

    /**
     * The title match ignores case. An unknown title is returned unchanged, so the result may
     * still be a title.
     */
    public String keyToValue(String key){
        for(DeviceInfo device:MainActivity.deviceList){
            if(device.getTitle().equalsIgnoreCase(key)){
                return device.getAddress();
            }
        }
        return key;
    }

    /**
     * The reverse lookup also returns its input unchanged when no address matches.
     */
    public String valueToKey(String value){
        for(DeviceInfo device:MainActivity.deviceList){
            if(device.getAddress().equalsIgnoreCase(value)){
                return device.getTitle();
            }
        }
        return value;
    }

    /**
     * Returns false when the file is missing, unreadable or lacks the language.
     */
    public static synchronized boolean isVerified(String lang,String configDir) {
        BufferedReader reader = null;
        // configDir is joined directly to the file name, so it must end with a separator.
        String verifiedPath = String.format("%s%s",configDir,OCR_VERIFIED_FILE);
        final File verifiedFile = new File(verifiedPath);
        if(!verifiedFile.exists()){return false;}
        StringBuilder hints = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(verifiedFile));
            String line;
            while ((line = reader.readLine()) != null){ hints.append(line); }
            // Lines are joined without a separator and then split on '+', so entries must be
            // '+'-separated, not newline-separated. For example, "eng+deu" matches "DEU", because
            // the comparison ignores case.
            String[] lines = hints.toString().split("\\+");
            for(String hint:lines){
                if(hint.equalsIgnoreCase(lang)){return true;}
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (reader != null){reader.close();}
            }
            catch (IOException ignore) {}
        }
        return false;
    }

    public boolean checkRemote(String lang, String verifiedFile){
        // Without a network object, the remote calls return false or an empty string and do
        // nothing.
        if(this.network!=null){
            return this.network.saveString(lang,verifiedFile);
        }
        return false;
    }

    public String fetchRemote(String verifiedFile){
        if(this.network!=null){
            return this.network.loadString(verifiedFile);
        }
        return "";
    }

    public boolean updateRemote(String value, Boolean isVerified){
        if(this.network!=null){
            return this.network.saveBoolean(value,isVerified);
        }
        return false;
    }

    public boolean isOcrVerified(String lang) {
        BufferedReader reader = null;
        // getTessDataDir already ends with a separator, so the file name can be appended directly.
        String verifiedPath = String.format("%s%s",getTessDataDir(),OCR_VERIFIED_FILE);
        final File file = new File(verifiedPath);
        if(!file.exists()){return false;}
        try {
            StringBuilder hints = new StringBuilder();
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null){ hints.append(line); }
            String[] lines = hints.toString().split("\\+");
            for(String hint:lines){
                if(hint.equalsIgnoreCase(lang)){return true;}
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (reader != null){reader.close();}
            }
            catch (IOException ignore) {}
        }
        return false;
    }

    public synchronized String readVerifiedList() {
        String data = "";
        BufferedReader reader = null;
        String verifiedPath = String.format("%s%s",getTessDataDir(),OCR_VERIFIED_FILE);
        final File file = new File(verifiedPath);
        if(!file.exists()){return data;}
        StringBuilder list = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null){ list.append(line); }
            data = list.toString();
        } catch (Exception ex) {
            data="";
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ignore) {}
        }
        return data;
    }

    public synchronized boolean removeVerified(String lang) {
        BufferedWriter writer = null;
        FileWriter fileWriter = null;
        String verifiedPath = String.format("%s%s",getTessDataDir(),OCR_VERIFIED_FILE);
        try {
            String data = readVerifiedList();
            // A missing or empty list means nothing to remove; it counts as success and nothing is
            // written.
            if(data.isEmpty()){return true;}
            StringBuilder list = new StringBuilder();
            String[] hints = data.split("\\+");
            for(String hint:hints){
                if(!hint.equalsIgnoreCase(lang)){
                    // '+' goes only between entries, so removing the last language writes an empty
                    // file.
                    if(list.length()>0){list.append("+");}
                    list.append(hint);
                }
            }
            data = list.toString();
            final File file = new File(verifiedPath);
            // append is false, so the whole list is rewritten each time.
            fileWriter = new FileWriter(file,false);
            writer = new BufferedWriter(fileWriter);
            writer.write(data);
            writer.flush();
        } catch (Exception ignore) {
            return false;
        } finally {
            try {if (writer != null) {writer.close();}}
            catch (IOException ex){ex.printStackTrace();}
            try {if (fileWriter != null) {fileWriter.close();}}
            catch (IOException ex){ex.printStackTrace();}
        }
        return true;
    }

    public synchronized boolean addVerified(String lang) {
        BufferedWriter writer = null;
        FileWriter fileWriter = null;
        String verifiedPath = String.format("%s%s",getTessDataDir(),OCR_VERIFIED_FILE);
        try {
            String data = readVerifiedList();
            if(!data.isEmpty()){
                StringBuilder list = new StringBuilder();
                Boolean found = false;
                String[] hints = data.split("\\+");
                for(String hint:hints){
                    // A language already present, in any case, is not added again. Existing
                    // entries keep their order, and a new one goes at the end. For example,
                    // "eng+deu" plus "fra" gives "eng+deu+fra".
                    if(hint.equalsIgnoreCase(lang)){found=true;}
                    if(list.length()>0){list.append("+");}
                    list.append(hint);
                }
                if(!found){
                    if(list.length()>0){list.append("+");}
                    list.append(lang);
                }
                data = list.toString();
            } else {data=lang;}
            final File file = new File(verifiedPath);
            fileWriter = new FileWriter(file,false);
            writer = new BufferedWriter(fileWriter);
            writer.write(data);
            writer.flush();
        } catch (Exception ex) {
            return false;
        } finally {
            try {if (writer != null) {writer.close();}}
            catch (IOException ex){ex.printStackTrace();}
            try {if (fileWriter != null) {fileWriter.close();}}
            catch (IOException ex){ex.printStackTrace();}
        }
        return true;
    }

    public String getTessDataDir(){
        return String.format("%s%s%s",baseDir3,TESSDATA_DIR,File.separator);
    }

    public static synchronized boolean isPdfComplete(String filePath){
        RandomAccessFile raf = null;
        try {
            String marker = "%%EOF";
            File file = new File(filePath);
            if (!file.exists()) {return false;}
            // Only the tail of the file is searched for the %%EOF marker. A file shorter than
            // PdfLimits.bufferSize gives a negative position, which is clamped to 0 so the whole
            // file is read.
            long position = file.length() - PdfLimits.bufferSize;
            if (position < 0) {position = 0;}
            raf = new RandomAccessFile(file, "r");
            raf.seek(position);
            byte[] buffer = new byte[PdfLimits.bufferSize];
            int read = raf.read(buffer, 0, buffer.length);
            // A read of -1 means nothing was left to read, as with an empty file, and the result
            // is false.
            if (read >= 0) {
                // Bytes past the number actually read stay zero in the new array, so they cannot
                // form the marker.
                String eof = new String(buffer);
                return eof.contains(marker);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static String joinPath(String folder, String separator, String fileName){
        return String.format("%s%s%s",folder,separator,fileName);
    }

    private static boolean fetchPmPage(String pageName, final StringBuilder output){
        try{
            String pageURL = String.format("%s%s","https://www.vendor.example/wp-content/pm/",pageName);
            // A page that fails the HEAD check returns true with the output left empty. False
            // comes only from an exception, so callers cannot tell a missing page from an empty
            // one.
            if(checkUrlExists(pageURL)){
                return readUrlContent(pageURL,output);
            }
            return true;
        }
        catch(Exception ex){
            return false;
        }
    }

    public static boolean checkUrlExists(String address){
        HttpURLConnection icon = null;
        try {
            // setFollowRedirects is static, so it turns off redirects for every HttpURLConnection
            // the process opens afterwards, not just this one. A 3xx reply therefore counts as
            // "does not exist".
            HttpURLConnection.setFollowRedirects(false);
            URL web = new URL(address);
            icon = (HttpURLConnection) web.openConnection();
            icon.setRequestMethod("HEAD");
            return (icon.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception ignore){
            ignore.printStackTrace();
        }
        finally {
            if(icon != null){icon.disconnect();}
        }
        return false;
    }

    private static boolean readUrlContent(String address, final StringBuilder html) {
        BufferedReader reader = null;
        try {
            String htmlLine;
            URL web = new URL(address);
            Charset charset = Charset.forName("UTF-8");
            reader = new BufferedReader(new InputStreamReader(web.openStream(), charset));
            while ((htmlLine = reader.readLine()) != null) {
                // A byte-order mark is stripped from the start of any line. Lines are appended
                // without newlines.
                if (htmlLine.startsWith("\uFEFF") || htmlLine.startsWith("\uFFFE")) {htmlLine = htmlLine.substring(1);}
                html.append(htmlLine);
            }
            // The finally block closes the reader again; a second close does no harm.
            reader.close();
            return true;
        }
        catch (Exception ignore){ } finally {try {if(reader != null){reader.close();}} catch (Exception ignore) {}}
        return false;
    }

}
