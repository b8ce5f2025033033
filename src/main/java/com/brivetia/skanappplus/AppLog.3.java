package com.brivetia.skanappplus;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanappplus.network.ChannelListener;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.network.ItemInfo;
import com.brivetia.skanappplus.network.LogSink;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppLog extends FileObserver {
    private volatile boolean stopped;
    private volatile boolean canceled;

    public final static String CONTENT_DIR = "SkanAppPlus/Content";
    public final static String CONFIG_DIR = "SkanAppPlus/Config";
    public final static String PDF_DIR = "SkanAppPlus/PDF";
    public final static String TEMP_DIR = "SkanAppPlus/Temp";
    public final static String STORAGE_DIR = "SkanAppPlus/Storage";

    public final static String TESSDATA_DIR = "tessdata";
    public final static String THUMBNAILS_DIR = ".thumbnails";
    public final static String DOWNLOADS_DIR = "Downloads";

    public final int maxRetries2;
    public static int timeoutMillis = 20000;

    /**
     * Built once at class load, so every log line of a process run shares one timestamped tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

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

    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<Boolean> flagQueue = new LinkedBlockingDeque<Boolean>();
    private static LinkedBlockingDeque<String> gdriveQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> sdcardQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> pendingQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> ocrLanguageQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> cleanupQueue = new LinkedBlockingDeque<String>();

    private static LinkedBlockingDeque<String> errorQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<Integer>();

    /**
     * Shared by every instance and keyed by full path. Entries are removed only after the third
     * failed load.
     */
    private static Hashtable<String, Integer> retryCounts = new Hashtable<>();

    private static volatile int activeWorkers = 0;

    private static final Object lockFailed = new Object();

    public final int FLAG_VALUE_2;
    public final int FLAG_VALUE_8;

    public final int eventMask2;

    public final int FLAG_VALUE_256;
    public final int FLAG_VALUE_512;
    public final int FLAG_VALUE_1024;

    public volatile int attempts;

    private MessageDisplay host;

    private Go2GetNetwork network;
    private ItemInfo networkListener;

    private final ChannelListener channelListener;

    private String homeFolderPath;
    private String deviceName;
    private String deviceAlias;
    private String accountName;
    private String destinationName;

    private boolean isMobileDataAllowed() {
        if (network != null) {
            return network.getBooleanOption("UseMobile");
        }

        return false;
    }

    /**
     * The destination is taken from the file name prefix, matched in case. Any other name, or a
     * failure reading the name, gives None.
     */
    private DestinationType getDestinationType(String file)
    {
        try {
            String name = (new File(file)).getName();
            if (name.startsWith("Smartphone_"))
                return DestinationType.Smartphone;
            else if (name.startsWith("SDCard_"))
                return DestinationType.SDCard;
            else if (name.startsWith("Email_"))
                return DestinationType.Email;
            else if (name.startsWith("Computer_"))
                return DestinationType.Computer;
            else if (name.startsWith("GDrive_"))
                return DestinationType.GDrive;
            else
                return DestinationType.None;
        }
        catch (Exception ex)
        {
            return DestinationType.None;
        }
    }

    private void processPendingRawFiles() throws InterruptedException {
        // Runs until the queue is empty, including files requeued for retry during this pass.
        while (pendingQueue.size() > 0) {
            String pathName = pendingQueue.take();

            if (isRawFile(pathName)) {
                StringBuilder error1 = new StringBuilder();
                StringBuilder error2 = new StringBuilder();

                MainActivity.pendingFileCount = getPendingRawCount();
                MainActivity.postMessage(32, true);

                notifyComplete();

                int result = processRawPicture(pathName, error1, error2);
                if (result > 0) {
                    int fp = getPendingCaptureCount();
                    notifyTextProgress(error1.toString(), fp - result);
                    notifyProgressCode(fp);
                    postFlag(activeWorkers);
                }
            } else if (isCgFile(pathName)) {
                boolean result = false;

                result = loadClosedGroup(pathName);
                if (!result) {
                    // Each failed load of a closed-group file bumps its count: 1, then 2 with a
                    // requeue each time, and on the third failure the file is deleted and
                    // forgotten. A file gets three load attempts in all.
                    if (!retryCounts.containsKey(pathName)) {
                        retryCounts.put(pathName, 1);
                    } else {
                        int count = retryCounts.get(pathName);
                        count++;
                        retryCounts.put(pathName, count);

                        if (count >= 3) {
                            File file = new File(pathName);
                            if (file.exists())
                                deleteWithRetry(file);

                            retryCounts.remove(pathName);
                            continue;
                        }
                    }

                    // Requeued at the tail so other pending files are tried before this one comes
                    // round again.
                    pendingQueue.addLast(pathName);
                    appendLog(String.format("Failed to create parse RawClosedGroup. " +
                            "Will retry later. Path:%s", pathName), true);
                }
            }
        }
    }

    public void stop(){
        // Both flags are volatile and set before the queues are woken, so a thread woken by the
        // empty entries already sees them as set.
        this.stopped = true;
        this.canceled = true;
        clearQueues();
    }

    /**
     * Puts an empty entry (false, 0) at the head of each queue so any thread blocked in take() on
     * it returns at once instead of waiting for real work.
     */
    private void clearQueues() {
        try {
            if(emailQueue != null)
                emailQueue.addFirst("");

            if(computerQueue != null) {
                queueUpload("", false);
            }

            if(flagQueue != null)
                flagQueue.addFirst(false);

            if(gdriveQueue != null)
                gdriveQueue.addFirst("");

            if(smartphoneQueue != null)
                smartphoneQueue.addFirst("");

            if(sdcardQueue != null)
                sdcardQueue.addFirst("");

            if(pendingQueue != null)
                pendingQueue.addFirst("");

            if(pdfQueue != null)
                pdfQueue.addFirst("");

            if(ocrLanguageQueue != null)
                ocrLanguageQueue.addFirst("");

            // The cleanup queue is emptied first, so the wake-up entry is the only thing a cleanup
            // worker takes from it.
            if(cleanupQueue != null) {
                cleanupQueue.clear();
                cleanupQueue.addFirst("");
            }

            if(errorQueue != null)
                errorQueue.addFirst("");

            if(eventQueue != null)
                eventQueue.addFirst(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isGNetworkDown() {
        return network == null;
    }

    public void shutdown() {
        try {
            if (network != null) {
                network.dispose();
            }
            stop();
        } catch (Exception ex) {
            Log.e(logTag, String.format("doShutdown. Ex:%s", ex.getMessage()));
        }
    }

    public void requestStatus() {
        if( network == null)
            return;

        postFlag(512);
    }

    private void refreshGNetwork() {
        try {
            if(network == null) {
                return;
            }

            if(host != null) {
                int[] level = new int[1];
                String ssid = getWifiSsid(host.getContext(), level);

                network.post(ssid, "", "");
            }
        }
        catch(Exception ex) {
            Log.e(logTag, String.format("refreshGNetworkInternal. Ex:%s", ex.getMessage()));
        }
    }

    private void startGNetwork(boolean active){
        try {
            // With neither Wi-Fi nor mobile data on, this returns before anything is started or
            // any start flag is queued.
            if(!Go2GetNetwork.isWifiEnabled(host.getContext()) && !Go2GetNetwork.isMobileEnabled(host.getContext()))
                return;

            if(active) {
                if (network == null) {
                    // The network object is built once and reused, and start() runs on every call.
                    // A listener set before it existed is handed over here once and then dropped.
                    network = new Go2GetNetwork(host.getContext(), channelListener);
                    if (networkListener != null) {
                        network.setListener(networkListener);
                        networkListener = null;
                    }

                    network.setLogSink(new LogSink() {
                        @Override
                        public void onInfo(String source, String message, int code, Object detail) {
                            notifyEvent(true, source, message, code, detail);
                        }

                        @Override
                        public void onError(String source, String message, int code, Object detail) {
                            notifyEvent(false, source, message, code, detail);
                        }
                    });
                }

                ItemInfo item = NetworkReceiver.createNetworkItem(host.getContext());

                if (!network.start(item)) {
                    Log.e(logTag, "Failed to start GNetwork!!!");
                }
            }

            if(!active)
                return;

            // Only an active start posts a flag here, since inactive requests return above.
            flagQueue.add(active);

            int[] level = new int[1];
            String status = getNetworkStatus(level);

            if(host != null) {
                host.showNetworkStatus(status, level[0]);
            }
        }
        catch (Exception ex) {
            Log.e(logTag, String.format("startGNetwork. Ex:%s", ex.getMessage()));
        }
    }

    public boolean queueStart(boolean active) {
        // When the network is down, startGNetwork posts the start flag itself, so it is not posted
        // again here.
        if (active && isGNetworkDown()) {
            startGNetwork(active);
        } else {
            flagQueue.add(active);
        }

        return true;
    }

    public boolean sendToGNetwork(String name, String subject, String text, StringBuilder error) {
        if(network != null) {
            network.post(name, subject, text);
        } else {
            error.append(MainActivity.getStringResource("error_g2gnetwork_down"));
            return false;
        }

        return true;
    }

    public boolean requestConnection(String address, String alias) {
        if(network != null) {
            return network.connect(address, alias);
        }
        else {
            return false;
        }
    }

    public int getConnectionState() {
        if(network != null) {
            return network.getConnectionState();
        }
        else {
            // 0 stands for "no connection state" while there is no network.
            return 0;
        }
    }

    public String getNetworkInfo() {
        if(network != null) {
            return network.getNetworkInfo();
        }
        else {
            return "";
        }
    }

    /**
     * Without a network the status falls back to the current Wi-Fi SSID, and level comes from its
     * signal.
     */
    public String getNetworkStatus(int[] level) {
        if(network != null) {
            return network.getStatus(level);
        }
        else {
            if(host != null) {
                return getWifiSsid(host.getContext(), level);
            }
            else {
                return "";
            }
        }
    }

    public String getWifiSsid(Context context, int[] level) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Signal is bucketed into 5 levels, 0 to 4, and returned through level[0]. On an
            // exception level[0] is left untouched and "" is returned.
            int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            level[0] = strength;

            // getSSID returns the name wrapped in double quotes when it is valid UTF-8, so quotes
            // are stripped before comparing with stored SSIDs.
            return wifiInfo.getSSID().replace("SSID: ", "").replaceAll("\"", "");
        }
        catch (Exception ex) {
            Log.e(logTag, String.format("getWifiLevel. Ex:%s", ex.getMessage()));
            return "";
        }
    }

    private boolean isSameDestinationWifi(String file, String ssid, StringBuilder alias) {
        try {
            CloudParcel p = readParcel(new File(file), new StringBuilder());
            if(p != null) {
                // The Account field holds the destination SSID as token 0, matched without regard
                // to case, and the alias as token 1.
                String info = p.getField(FieldType.Account);
                String name = MainActivity.getToken(info, 0);
                String value = MainActivity.getToken(info, 1);
                if(ssid.equalsIgnoreCase(name)) {
                    alias.append(value);
                    return true;
                }
            }

            return false;
        }
        catch (Exception ex) {
            Log.e(logTag, String.format("isSameDestinationWifi. Ex:%s", ex.getMessage()));
            return false;
        }
    }

    /**
     * Only the first and last queued computer files are checked, not those between. On a match the
     * peer alias is appended to alias.
     */
    private boolean isWifiFileTransferPending(String ssid, StringBuilder alias) {
        try {
            //check First and Last filename for common peer info
            String file = computerQueue.peekFirst();
            // An empty entry, such as the wake-up entry from clearQueues, counts as nothing
            // pending.
            if (file == null || file.isEmpty())
                return false;

            //check first
            if (isSameDestinationWifi(file, ssid, alias)) {
                return true;
            }
            else if (computerQueue.size() > 1) {
                //check last

                String file2 = computerQueue.peekLast();
                if (file2 == null || file2.isEmpty())
                    return false;

                if (isSameDestinationWifi(file2, ssid, alias))
                    return true;
            }

            return false;
        }
        catch (Exception ex) {
            Log.e(logTag, String.format("isWifiFileTransferPending. Ex:%s", ex.getMessage()));
            return false;
        }
    }

    private boolean isNetworkReady() {
        try {
            if( network != null){
                return Go2GetNetwork.isWifiEnabled(network.getContext());
            }
        }
        catch(Exception ex){
            //ignore
        }

        return false;
    }

    public boolean isOnMobileNetwork() {
        try {
            if (network != null) {
                Go2GetNetwork.NetworkType networkType = network.getNetworkType();
                if (networkType == Go2GetNetwork.NetworkType.MOBILE)
                    return true;
            }
        } catch (Exception ex) {
            //ignore
        }

        return false;
    }

    private static double calculateFolderSize(String dir, StringBuilder diagnostics, int[] fileCount, int depth) {
        double dirSize = 0;

        String dir2 = "";
        StringBuilder dirInfo = new StringBuilder();
        File directory = new File(dir);

        int[] myFileCount = new int[1];
        myFileCount[0] = 0;

        try {
            if(!directory.exists()) {
                dirInfo.append(String.format("%s not found.", directory.getName()));
                dirInfo.append(System.getProperty( "line.separator" ));
            }
            else {
                File[] files = directory.listFiles();
                if(files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // The child adds its own files into myFileCount and writes its lines
                            // into dirInfo. So a folder's count includes its subfolders, and its
                            // lines print under this folder's summary.
                            dirSize += calculateFolderSize(file.getAbsolutePath(), dirInfo, myFileCount, depth + 1);
                        } else {
                            dirSize += file.length();

                            // These two names count toward size but not toward the file count.
                            if(!(file.getName().equals(".nomedia") || file.getName().equals("barcode.jpg")))
                                myFileCount[0]++;
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            dirInfo.append(String.format(" Ex:%s", ex.getMessage()));
            dirInfo.append(System.getProperty( "line.separator" ));
        }
        finally {
            // the folder's summary line is written on every path, followed by the lines of its subfolders
            if(depth > 0)
                diagnostics.append(new String(new char[depth * 2]).replace("\0", ".."));

            fileCount[0] += myFileCount[0];

            dir2 = directory.getName();

            // folder names below the top level are masked, except the well-known ones
            if(depth > 1 && !dir2.equals(THUMBNAILS_DIR) && !dir2.equals(TESSDATA_DIR)){
                if(dir2.length() > 1 ) {
                    dir2 = String.format("%s%s", dir2.charAt(0), new String(new char[dir2.length() - 1]).replace("\0", "?"));
                }
            }

            // MB here is decimal: bytes / 1e6.
            diagnostics.append(String.format("Folder: %s (files: %,d, used: %.2f MB) %s", dir2, myFileCount[0], dirSize / 1e6, System.getProperty("line.separator")));
            diagnostics.append(dirInfo.toString());
        }

        return dirSize;
    }

    public static String getDiskUsageReport() {
        int[] fileCount = new int[1];

        double used;
        double totalUsed = 0;

        StringBuilder diagnostics = new StringBuilder();

        diagnostics.append("SkanApp disk space footprint");
        diagnostics.append( System.getProperty( "line.separator" ) );

        used = calculateFolderSize(MainActivity.getAppFolder(CONTENT_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder(CONFIG_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder("SkanAppPlus/Cloud"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder(AppLog.PDF_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder("SkanAppPlus/ErrLog"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder("SkanAppPlus/PendingRaw"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder("SkanAppPlus/Failed"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder(AppLog.TEMP_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getAppFolder(AppLog.STORAGE_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        File root = new File(MainActivity.getAppFolder(AppLog.STORAGE_DIR));
        // Free space is that of the volume holding the storage folder.
        double freeBytes2 = (double) root.getUsableSpace() / 1e6;

        diagnostics.append(String.format("Total files: %,d, used: %.2f MB, free: %.2f MB %s", fileCount[0], totalUsed / 1e6, freeBytes2, System.getProperty("line.separator")));

        return diagnostics.toString();
    }

    private boolean isRawFile(String name) {
        // Matches ".raw" anywhere in the name, not only as the extension.
        return name.contains(".raw");
    }

    private int getPendingRawCount() {
        return pendingQueue.size();
    }

    /**
     * Returns how many pictures were made from the raw file: 0, 1 or 2. The file is locked on
     * lockFailed for the whole run.
     */
    private int processRawPicture(String file, StringBuilder error1, StringBuilder error2) {
        synchronized(lockFailed) {
            try {
                int count = 0;
                File sourceFile = new File(file);
                String targetFileName = sourceFile.getName();

                // The specs follow the last ".raw" in the name and are split on "$". For
                // "p.rawA$B", A makes the first picture and B the second; for "p.rawA" only one is
                // made.
                int index = targetFileName.lastIndexOf(".raw");
                if (index >= 0) {
                    String data = targetFileName.substring(index + ".raw".length());

                    String[] sFlags = data.split("\\$");
                    if (sFlags != null && sFlags.length > 0) {
                        if (!makePictureFromSpec(file, sFlags[0], error1))
                            return 0;

                        count++;

                        if(sFlags.length > 1) {
                            // When the second picture fails, 1 is returned and the raw file stays
                            // on disk.
                            if(!makePictureFromSpec(file, sFlags[1], error2))
                                return 1;

                            count++;
                        }

                        // the raw file goes only after every picture was made from it
                        deleteWithRetry(sourceFile);
                        return count;
                    }
                }
            } catch (Exception ex) {
                String fx = String.format("doRawPicture. Ex:%s Path:%s", ex.getMessage(), file);

                appendLog(fx, true);
            }
        }

        return 0;
    }

    /**
     * Tokens are separated by "Y" and each is a hex integer turned to float. "AY1F" gives [10.0,
     * 31.0]. Empty tokens, as from a leading or doubled "Y", are skipped. A token that is not hex
     * or is above 7FFFFFFF makes parseInt throw NumberFormatException.
     */
    private static float[] parseHexFloats(String compressedValue) {
        String[] items = compressedValue.split("Y");
        int i = 0;
        if(items != null && items.length != 0) {
            ArrayList<Float> floatList = new ArrayList<Float>();

            for (String item : items) {
                if(!item.isEmpty()) {
                    floatList.add((float)Integer.parseInt(item, 16));
                }
            }

            float[] result = new float[floatList.size()];

            for(Float f : floatList)
            {
                result[i++] = f;
            }

            return result;
        }
        else {
            return new float[0];
        }
    }

}
