package com.brivetia.skanappplus;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.network.ItemInfo;
import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.pdf.Position;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

// Watches the cloud folder and queues new files for transfer to their destinations.
public class AppLog extends FileObserver {

    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<Boolean> flagQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> gdriveQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> sdcardQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> pendingQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> errorQueue = new LinkedBlockingDeque<>();

    private static volatile boolean isScanning = true;

    public static final String CONTENT_DIR = "SkanAppPlus/Content";

    public static final String CONFIG_DIR = "SkanAppPlus/Config";

    public static final String PDF_DIR = "SkanAppPlus/PDF";

    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";

    public static final String TEMP_DIR = "SkanAppPlus/Temp";

    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    private static File logFile = null;

    private static boolean initialized = false;

    private Go2GetNetwork network;

    private ItemInfo networkListener;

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

    private String cloudDir;

    private String audioDir;

    private String errLogDir;

    private Thread workerThread;

    private int retryDelayMs;

    public static int pollIntervalMs = 1000;

    public static volatile boolean cancelRequested = false;

    private synchronized void recoverAbandonedJpgs() {
        HashSet<String> jpgs = new HashSet<>();
        try {
            File dir = new File(audioDir);
            if (!dir.exists()) return;
            File[] jpgFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jpg") || name.endsWith(".jpeg");
                }
            });
            if (jpgFiles != null && jpgFiles.length > 0) {
                for (int i = 0; i < jpgFiles.length; i++) {
                    if (!jpgs.contains(jpgFiles[i].getAbsolutePath()))
                        jpgs.add(jpgFiles[i].getAbsolutePath());
                }
            }
            if (jpgs.size() == 0) return;
            dir = new File(cloudDir);
            if (dir.exists()) {
                File[] cloudFiles = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".cld");
                    }
                });
                int pictureCount = cloudFiles.length;
                if (cloudFiles != null && cloudFiles.length > 0) {
                    if(m_NotifyHost != null) {
                        String temp = String.format("%d/%d", 0, pictureCount);
                        m_NotifyHost.showPrompt(4096, temp);
                    }
                    int ndx = 0;
                    for (File cloudFile : cloudFiles) {
                        if (jpgs.size() == 0)
                            break;
                        StringBuilder sb = new StringBuilder();
                        CloudParcel cloudParcel = readParcel(cloudFile, sb);
                        if (cloudParcel != null) {
                            ArrayList<String> files = cloudParcel.getFiles();
                            for(String file: files) {
                                if(jpgs.contains(file)) {
                                    jpgs.remove(file);
                                }
                                if(jpgs.size()==0) break;
                            }
                            if(m_NotifyHost != null) {
                                String temp = String.format("%d/%d", ++ndx, pictureCount);
                                m_NotifyHost.showPrompt(4096, temp);
                            }
                        } else {
                            String emessage = String.format("getAbandonedJpgPictures4CurrentGroupId. Failed to open CloudParcel: %s Error:%s", cloudFile.getAbsolutePath(), sb.toString());
                            appendLog(emessage, true);
                            Log.e(logTag, emessage);
                        }
                    }
                }
            }
            if (jpgs.size() > 0) {
                for (String jpg : jpgs) {
                    String toPicture = String.format("%s.%d", jpg, MainActivity.getCurrentGroupId());
                    File jpgFile = new File(jpg);
                    jpgFile.renameTo(new File(toPicture));
                }
            }
        } catch (Exception e) {
            Log.e(logTag, String.format("getJpgPictures4CurrentGroupId. Ex:%s", e.getMessage()));
            appendLog(String.format("getJpgPictures4CurrentGroupId. Ex:%s", e.getMessage()), true);
        } finally {
            if (m_NotifyHost != null) {
                    m_NotifyHost.showPrompt(8192, "");
            }
        }
    }

    private void recoverRawClosedGroups() {
        try {
            File dir = new File(errLogDir);
            if (!dir.exists()) return;
            File[] errorList = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains(".raw");
                }
            });
            File[] compressedList = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".cg");
                }
            });
            HashSet<String> lookup = new HashSet<>();
            if (compressedList != null && compressedList.length > 0) {
                for (int i = 0; i < compressedList.length; i++) {
                   lookup.add(compressedList[i].getAbsolutePath());
                }
            }
            if (errorList != null && errorList.length > 0) {
                if (errorList.length > 1) {
                    Arrays.sort(errorList);
                }
                int currGroupId = 0;
                for (File eFile : errorList) {
                    String temp = eFile.getName().substring(19);
                    temp = temp.substring(0, temp.indexOf("Z"));
                    int gpId = Integer.parseInt(temp, 16);
                    if (gpId != currGroupId) {
                        if (currGroupId > 0) {
                            String cgFile = String.format("%s%d%s", errLogDir, currGroupId, ".cg");
                            if (lookup.contains(cgFile)) {
                                lookup.remove(cgFile);
                                queueRequest(cgFile, false);
                            }
                        }
                        currGroupId = gpId;
                    }
                    queueRequest(eFile.getAbsolutePath(), false);
                }
            }
            if(!lookup.isEmpty()) {
                for(String cgFile: lookup) {
                    queueRequest(cgFile, false);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, String.format("getRawPicturesClosedGroups. Ex:%s", e.getMessage()));
            appendLog(String.format("getRawPicturesClosedGroups. Ex:%s", e.getMessage()), true);
        }
    }

    public boolean queueRequest(String filePath, boolean front) {
        if (front) {
            pendingQueue.addFirst(filePath);
        } else {
            pendingQueue.addLast(filePath);
        }
        return true;
    }

    private static final Object lockCloud = new Object();

    private static final Object lockThumb = new Object();

    public final int FLAG_VALUE_8;

    public final int eventMask2;

    public final int FLAG_VALUE_64;

    public void setObserving(boolean enabled) {
        observing = enabled;
    }

    //region Network related calls

    public void setNetListener(ItemInfo listener) {
        if (network != null)
            network.dispatchCommand(listener);
        else {
            networkListener = listener;
        }
    }

    public boolean checkNetworkPair(String folderName, String activateCode) {
        boolean result = false;
        if (network != null) {
            result = network.isChannelConnected(folderName, activateCode);
        }
        return result;
    }

    public UUID startNetworkTransfer(FileNode item, FileNodeType command, String parentDir, boolean isValid, FlagHolder flag, Position targetPosition, StringBuilder errorMessage) {
        UUID result = null;
        if (network != null) {
            result = network.getNetworkItems(item, command, parentDir, isValid, flag, targetPosition, errorMessage);
        }
        return result;
    }

    public UUID sendPartWithUuid(int progress, String folderName, String parentDir, String sourceDir, String fileName, String fileExt, int part, int parts, UUID uuid, Position targetPosition, StringBuilder errorMessage) {
        UUID result = null;
        if (network != null) {
            result = network.getFolderFileChunk(progress, folderName, parentDir, sourceDir, fileName, fileExt, part, parts, uuid, targetPosition, errorMessage);
        }
        return result;
    }

    public UUID startNetworkUpload(int progress, String folderName, String parentDir, String sourceDir, String fileName, String fileExt, Position targetPosition, StringBuilder errorMessage) {
        UUID result = null;
        if (network != null) {
            result = network.createFolder(progress, folderName, parentDir, sourceDir, fileName, fileExt, targetPosition, errorMessage);
        }
        return result;
    }

    public static String stripExtension (String str) {
        int pos = str.lastIndexOf(".");
        if (pos == -1) return str;
        return str.substring(0, pos);
    }

    public static String getExtension(String str) {
        int pos = str.lastIndexOf(".");
        if (pos == -1) return "";
        return str.substring(pos);
    }

    public boolean writeBytes(byte[] content, String fullPath, StringBuilder sb) {
        FileOutputStream out;
        try {
            File outFile = new File(fullPath);
            File outDir = outFile.getParentFile();
            if (!outDir.exists()) {
                outDir.mkdirs();
                String dirPath = String.format("%s%s%s", outDir.getAbsolutePath(), File.separator, ".thumbnails");
                File thumbsDir = new File(dirPath);
                if (!thumbsDir.exists()) {
                    thumbsDir.mkdirs();
                    createNoMedia(dirPath);
                }
            }
            if (outFile.exists()) {
                int count = 0;
                String gotName;
                do
                {
                    gotName = String.format("%s%s%s(%d)%s", outFile.getParent(),
                            File.separator, stripExtension(outFile.getName()),++count, getExtension(outFile.getName()));
                } while(new File(gotName).exists());
                File newFile = new File(gotName);
                fullPath = gotName;
            }
            out = new FileOutputStream(fullPath);
            out.write(content);
            out.close();
            postFlag(1);
            return true;
        } catch (Exception io) {
            sb.append(io.getMessage());
            return false;
        }
    }

    public boolean writeChunk(byte[] content, String fullPath, long total, long index, StringBuilder retPath, StringBuilder sb) {
        FileOutputStream out;
        try {
            String gotName = fullPath;
            File outFile = new File(gotName);
            File outDir = outFile.getParentFile();
            if (!outDir.exists()) {
                outDir.mkdirs();
                String dirPath = String.format("%s%s%s", outDir.getAbsolutePath(), File.separator, ".thumbnails");
                File thumbsDir = new File(dirPath);
                if (!thumbsDir.exists()) {
                    thumbsDir.mkdirs();
                    createNoMedia(dirPath);
                }
            }
            if (outFile.exists() && index == 0) {
                int count = 0;
                do
                {
                    gotName = String.format("%s%s%s(%d)%s", outFile.getParent(),
                            File.separator, stripExtension(outFile.getName()),++count, getExtension(outFile.getName()));
                } while(new File(gotName).exists());
                File newFile = new File(gotName);
                retPath.append(gotName);
            }
            out = new FileOutputStream(gotName, (index!=0));
            out.write(content);
            out.close();
            if (index+1 == total)
                postFlag(1);
            return true;
        } catch (Exception io) {
            sb.append(io.getMessage());
            return false;
        }
    }

    public boolean writeBytesToFolder(byte[] content, String fileName, StringBuilder sb) {
        try {
            return writeBytesToSaf(m_NotifyHost.getContext(), fileName, content, sb);
        } catch (Exception io) {
            sb.append(io.getMessage());
            return false;
        }
    }

    public boolean writeFileToFolder(String fullPath, String fileName, StringBuilder sb, StringBuilder retPath) {
        try {
            return copyToSafStreamed(m_NotifyHost.getContext(), fullPath, fileName, sb, retPath);
        } catch (Exception io) {
            retPath.append(io.getMessage());
            return false;
        }
    }

    public Message2 getMessageForId(UUID uuid) {
        Message2 result = null;
        if (network != null) {
            result = network.takeReply(uuid);
        }
        return result;
    }

    public Semaphore getSemaphoreFor(UUID uuid) {
        Semaphore result = null;
        if (network != null) {
            result = network.getSemaphore(uuid);
        }
        return result;
    }

    public void cancelTransfer(UUID uuid) {
        if (network != null) {
            network.removeSemaphore(uuid);
        }
    }

    public void finishTransfer(UUID uuid) {
        if (network != null) {
            network.discardReply(uuid);
        }
    }

    public ArrayList<CloudShareInfo<String, String, String>> fetchPendingItems(String host, FlagHolder flagHolder) {
        ArrayList<CloudShareInfo<String, String, String>> result = null;
        if (network != null) {
            result = network.getNetworkComputers();
            if (result.size() == 0) {
                if (host.equalsIgnoreCase(network.getProtocolName())) {
                    network.announceHostIsUp();
                    flagHolder.value = true;
                }
                else {
                    String channelKey = network.formatAnyChannelKey(host);
                    String channelHost = network.loadString(channelKey);
                    if (!channelHost.isEmpty()) {
                        if (network.getNetworkType() == Go2GetNetwork.NetworkType.MOBILE) {
                            if (network.loadBoolean("UseMobile")) {
                                flagHolder.value = true;
                                network.ensureMainChannel(host, channelHost);
                            }
                        } else {
                            flagHolder.value = true;
                            network.ensureMainChannel(host, channelHost);
                        }
                    }
                }
            }
        }
        else {
            flagHolder.value = true;
            startGNetwork(true);
        }
        return result;
    }

    public boolean hasNetworkUpdate(String filename) {
        boolean result = false;
        if (network != null) {
            result = network.isWifiHost(filename);
        }
        return result;
    }

    //endregion

    public boolean isObserving() {
        return observing;
    }

    private volatile boolean observing;

    public volatile int attempts;

    private void logThreadStart(String threadName, int f, int id) {
        attempts = attempts | f;
        if (MainActivity.debugLogging) Log.e(logTag, String.format("thread %s STARTED FLAG_THREAD_ID %d C:%d", threadName, attempts, id));
    }
    private void logThreadDone(String threadName, int f, int id) {
        synchronized (lockThumb) {
            attempts = attempts & ~(f);
            if (MainActivity.debugLogging) Log.e(logTag, String.format("thread %s DONE FLAG_THREAD_ID %d C:%d", threadName, attempts, id));
        }
    }

    private MessageDisplay m_NotifyHost;

    public void notifyDestination(DestinationType destinationType) {
        if (m_NotifyHost != null) {
            m_NotifyHost.setTitleRes(getPendingCloudCount());
            if (destinationType != DestinationType.None) {
                m_NotifyHost.openDestination(destinationType, getPendingCloudCountFor(destinationType));
            }
        }
    }

    public void notifyTextProgress(String text, int attempt) {
        if (m_NotifyHost != null) {
            m_NotifyHost.logEvent(text, attempt);
        }
    }

    public void notifyProgressCode(int code) {
        if (m_NotifyHost != null) {
            m_NotifyHost.showStatus(code);
        }
    }

    public void notifyComplete() {
        if (m_NotifyHost != null) {
            m_NotifyHost.clearScreen();
        }
    }

    public void notifyMessage(String msg) {
        if (m_NotifyHost != null) {
            m_NotifyHost.showError(msg);
        }
    }

    public void setListener(MessageDisplay host) {
        m_NotifyHost = host;
    }

    public static void appendLog(String text, boolean error) {
        if(errorQueue != null)
            if(error) errorQueue.add(text);
    }

    public static void writeLogFile(String text, boolean force) {
        synchronized (lockCloud) {
            if (!initialized) {
                if (!force) {
                    return;
                }
            }
            try {
                String msg = (text == null) ? "?" : text;
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                String tag = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                buf.append(logTag + ": ");
                buf.append(tag + " ");
                buf.append(msg + "# ");
                buf.append('\r');
                buf.newLine();
                buf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEvent(int event, String fileShortName) {
        if (fileShortName == null) return;
        try {
            String path = cloudDir + fileShortName;
            // 0x100 is FileObserver.CREATE
            if ((event & 0x100) != 0) {
                if (fileShortName.contains("Email_")) {
                    if (!emailQueue.contains(path)) {
                        emailQueue.add(path);
                        if (!isScanning)
                            notifyDestination(DestinationType.Email);
                    }
                } else if(fileShortName.contains("Computer_")) {
                    if (!computerQueue.contains(path)) {
                        this.queueUpload(path, false);
                        if (!isScanning)
                            notifyDestination(DestinationType.Computer);
                    }
                } else if(fileShortName.contains("GDrive_")) {
                    if (!gdriveQueue.contains(path)) {
                        gdriveQueue.add(path);
                        if (!isScanning)
                            notifyDestination(DestinationType.GDrive);
                    }
                } else if (fileShortName.contains("Smartphone_")) {
                    if (!smartphoneQueue.contains(path)) {
                        smartphoneQueue.add(path);
                        if (!isScanning)
                            notifyDestination(DestinationType.Smartphone);
                    }
                } else if (fileShortName.contains("SDCard_")) {
                    if (!sdcardQueue.contains(path)) {
                        sdcardQueue.add(path);
                        if (!isScanning)
                            notifyDestination(DestinationType.SDCard);
                    }
                } else if (fileShortName.contains("PDF_")) {
                    if (!fileShortName.endsWith(".spl") && !pdfQueue.contains(path)) {
                        pdfQueue.add(path);
                    }
                }
            }
        } catch (Exception e) {
            appendLog("FileObserver.onEvent ex:" + e.getMessage(), true);
        }
    }

    public boolean addGDriveItem(String file) {
        if (!gdriveQueue.contains(file)) {
            gdriveQueue.add(file);
            return true;
        }
        return false;
    }

    public static String readStream(InputStream is) throws IOException {
        final int BUFSIZ = 4096;
        final char[] buffer = new char[BUFSIZ];
        InputStreamReader instream = new InputStreamReader(is, "UTF8");
        StringWriter outbuf = new StringWriter();
        int n = 0;
        while (-1 != (n = instream.read(buffer))) {
            outbuf.write(buffer, 0, n);
        }
        return outbuf.toString();
    }

    private synchronized ParsedEntry readConfigFile(File file) {
        ParsedEntry config = null;
        if(file.exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                final String content = readStream(fin);
                int pos = content.indexOf(' ', 0);
                String mac = content.substring(0, pos);
                String clientDir = content.substring(pos + 1);
                config = new ParsedEntry(false, mac, clientDir);
            } catch (IOException e) {
            } catch (Exception e) {
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return config;
    }

    private synchronized CloudParcel readParcel(File file, StringBuilder emsg) {
        CloudParcel cp = null;
        if (file.exists()) {
            int count = 10;
            ObjectInputStream inputStream = null;
            try {
                while(count-- > 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); // Restore interrupt status
                        throw new RuntimeException(e);
                    }
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                            try {
                                Thread.sleep(pollIntervalMs);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt(); // Restore interrupt status
                                throw new RuntimeException(e);
                            }
                        }
                        inputStream = new ObjectInputStream(new FileInputStream(file));
                    } catch (StreamCorruptedException e) {
                        String message = "CTO.getCloudParcel. CloudParcel " + file.getName() + " " + e.getMessage();
                        appendLog(message, true);
                        if (emsg.length() == 0) {
                            emsg.append(message);
                        }
                        try {
                            Thread.sleep(retryDelayMs);
                        } catch (InterruptedException e2) {
                            Thread.currentThread().interrupt(); // Restore interrupt status
                            throw new RuntimeException(e2);
                        }
                        continue;
                    } catch (IOException e) {
                        String message = "CTO.getCloudParcel. CloudParcel ioe: " + file.getName() + " " + ((e.getMessage() == null) ? "null" : e.getMessage());
                        appendLog(message, true);
                        if (emsg.length() == 0) {
                            emsg.append(message);
                        }
                        continue;
                    }
                    try {
                        cp = (CloudParcel) inputStream.readObject();
                        if (cp != null) {
                            inputStream.close();
                            inputStream = null;
                            return cp;
                        }
                    } catch (Exception e) {
                        String message = "CTO.getCloudParcel. CloudParcel ex: " + file.getName() + " " + ((e.getMessage() == null) ? "null" : e.getMessage());
                        appendLog(message, true);
                        if (emsg.length() == 0) {
                            emsg.append(message);
                        }
                        try {
                            Thread.sleep(pollIntervalMs);
                        } catch (InterruptedException e2) {
                            Thread.currentThread().interrupt(); // Restore interrupt status
                            throw new RuntimeException(e2);
                        }
                    }
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        else {
            String message = "File not found: " + file.getAbsolutePath();
            appendLog(message, false);
            if(emsg.length() == 0)
                emsg.append(message);
        }
        return cp;
    }
}
