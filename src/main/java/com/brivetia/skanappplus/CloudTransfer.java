/*
 * Runs as a Service that owns one AppLog engine and exposes it to clients in the same process
 * through LocalBinder. Nearly every public method forwards to the engine and returns a default
 * value, or appends an error text, while the engine is null. onStartCommand reads storage paths
 * from the intent, then a worker thread creates the engine, wires a MessageDisplay whose callbacks
 * become LocalBroadcastManager intents on the "SkanApp.FILTER" action, and starts the engine's
 * threads and a connectivity receiver. Broadcasts go out only while the static bound flag is set.
 * A pinger thread probes internet reachability to drive the engine's observing flag, while a
 * partial wake lock and an ongoing notification follow the pending-work state.
 */
package com.brivetia.skanappplus;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.network.ItemInfo;
import com.brivetia.skanappplus.pdf.Position;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;

//**********************************************************************************************
// CClass Cloud Transfer Object
//**********************************************************************************************
public class CloudTransfer extends Service {
    /**
     * Static, so one flag covers the class; every broadcast method checks it and drops its intent
     * while it is false. onBind and onRebind set it, and onUnbind clears it.
     */
    public static boolean bound = false;
    /**
     * isRunning is static too. It is true from onCreate until onDestroy, so PdfPageProcessor can
     * tell whether the service is there to carry its broadcasts.
     */
    public static boolean isRunning = false;
    /**
     * Used both to post the ongoing notification and to cancel it, so posting and cancelling stay
     * paired on this one id.
     */
    public int notificationId = 7888;
    /**
     * Also the notification channel id: createChannel creates the channel under it, the builder
     * posts to it, and shutdownService and onDestroy delete it.
     */
    public static String appPackage = "com.brivetia.skanapp";
    private static String logTag = "CLOUD_TRANSFER";
    /**
     * Static lock around the engine null check and creation in the launch thread, so two
     * onStartCommand calls that race each other build only one engine.
     */
    private static Object staticLock = new Object();
    /**
     * Held while wakeLock is released and cleared in stopWorker, onWorkFinished and onDestroy, so
     * those three release paths do not run at the same time.
     */
    private static Object workLock = new Object();
    /**
     * Filled by onStartCommand from intent extras, or from MainActivity's static folders when the
     * intent is null. The launch thread passes them to the AppLog constructor in this order.
     */
    private String pdfPath, tempPath, errLogPath, failedPath, cloudPath, storagePath, contentPath, configPath, pendingRawPath, extraValue;
    private String wakeLockTag = "SKANAPP_WAKE_LOCK";
    private int orangeColor = Color.argb(255, 242, 85, 18);
    private int blueColor = Color.argb(255, 0, 187, 255);
    /**
     * onBind returns this same binder to every client; its getService hands back this instance.
     */
    private IBinder binder = new CloudTransfer.LocalBinder();
    /**
     * Pause between failed reachability checks in startPinger. With 20000 ms, a down connection is
     * probed again about every 20 s, plus the check's own time of up to a 15 s connect timeout.
     */
    private int pingIntervalMs = 20000;

    /**
     * Null whenever no wake lock is held. Each release path sets it back to null, and
     * acquireWakeLock creates a lock only when it is null, so repeated acquire calls reuse the
     * lock already held.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * The current pinger. startPinger replaces it only when it is null or its thread has ended.
     */
    private Thread pingThread = null;
    /**
     * Receives onPageMade and onPendingCaptureCount from the engine callbacks. While it is null,
     * those two events are dropped.
     */
    ImageLoadListener listener = null;
    /**
     * Created once by the launch thread started in onStartCommand and null until then, which is
     * why every forwarding method checks it first.
     */
    private AppLog engine;
    /**
     * Last work state shown on the notification. Callers compare it with hasWork() and rebuild the
     * notification only when the two differ. It is volatile because engine callbacks and client
     * calls update it from different threads.
     */
    private volatile boolean hasWork = false;

    /**
     * Each broadcast family has its own lock, so sends of one kind are serialized without blocking
     * other kinds. commandLock is shared by broadcastCommand, broadcastDestination and
     * broadcastResult, and it also guards lastCommand.
     */
    private Object commandLock = new Object(), invalidateLock = new Object();
    /**
     * ocrLock is shared by broadcastOcrStatus and broadcastPushStatus. invalidateLock covers the
     * invalidate, thumbnail and low-memory broadcasts.
     */
    private Object warningLock = new Object(), ocrLock = new Object();
    private Object ocrPendingLock = new Object(), pdfLock = new Object();
    private Object abandonedLock = new Object(), qAssignLock = new Object();
    private Object destinationLock = new Object(), internetLock = new Object();
    private Object gdriveLock = new Object(), pingLock = new Object();
    private Object wifiInfoLock = new Object();

    /**
     * Last status sent by broadcastCommand. Starting at -1 means the first status is always sent
     * unless it is itself -1.
     */
    private int lastCommand = -1;
    /**
     * Registered once by startConnectivityMonitor and unregistered in onDestroy. A non-null value
     * is what prevents a second registration.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Network and state from the last connectivity event that was processed. They let the receiver
     * skip repeated events that report the same network in the same state.
     */
    private NetworkInfo lastNetworkInfo = null;
    private NetworkInfo.State lastNetworkState = null;

    /**
     * Binder for clients in the same process: getService returns the running instance itself, so
     * callers invoke its methods directly.
     */
    public class LocalBinder extends Binder {
        CloudTransfer getService() {
            return CloudTransfer.this;
        }
    }

    /**
     * Takes the engine out of suspended mode before stopping it, then drops any held wake lock.
     * Without an engine, only the wake lock and flag steps run.
     */
    public void stopWorker() {
        if (engine != null) {
            engine.setSuspended(false);
            engine.stop();
        }
        synchronized (workLock) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
                if (MainActivity.verboseLogging)
                    Log.e(logTag, "WakeLock RELEASED!");
                // The notification is refreshed only inside the release branch, and only when the
                // cached flag disagrees with the engine, so no rebuild happens when nothing
                // changed.
                if (hasWork != hasWork()) {
                    hasWork = hasWork();
                    updateNotification(hasWork);
                }
            }
        }
        // Runs whether or not a wake lock was held or an engine exists.
        AppLog.postFlag(0);
    }

    /**
     * Replaces the single listener; passing null stops page and capture-count events from being
     * forwarded.
     */
    public void setListener(ImageLoadListener l) {
        listener = l;
    }

    /**
     * Without an engine there is never work, and isNetworkDown reports true.
     */
    public boolean hasWork() {
        if (engine != null)
            return engine.hasPendingWork();
        return false;
    }

    public String getStatusMessage() {
        if (engine != null)
            return engine.getNetworkInfo();
        return "";
    }

    /**
     * The engine fills status[0] with a code beside the returned text, so callers pass an array of
     * at least one element, as notifyLicensedAsync does with int[1] before reading status[0].
     * Without an engine the array is left as it was and "" is returned.
     */
    public String getStatusDetail(int[] status) {
        if (engine != null)
            return engine.getNetworkStatus(status);
        return "";
    }

    public boolean isNetworkDown() {
        if (engine != null)
            return engine.isGNetworkDown();
        return true;
    }

    /**
     * Returns false without touching error when there is no engine, unlike the upload methods,
     * which append a localized message in that case.
     */
    public boolean submitRequest(String path, String operation, String parent, StringBuilder error) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.sendToGNetwork(path, operation, parent, error);
        return returnValue;
    }

    /**
     * With an engine, the change is applied by notifyLicensedAsync on its own thread after a 2 s
     * pause, so this call returns at once. Without one, enabling only posts flag 256 to AppLog,
     * and disabling does nothing.
     */
    public void setCloudEnabled(boolean enable) {
        if (engine != null)
            notifyLicensedAsync(enable);
        else {
            if (enable)
                AppLog.postFlag(256);
        }
    }

    /**
     * False when no engine exists; otherwise the engine's answer for this address and name pair.
     */
    public boolean isChannelConnected(String address, String name) {
        boolean connected = false;
        if (engine != null)
            connected = engine.checkNetworkPair(address, name);
        return connected;
    }

    public int getConnectionState() {
        if (engine != null)
            return engine.getConnectionState();
        return 0;
    }

    public boolean requestConnection(String address, String alias) {
        boolean connected = false;
        if (engine != null)
            connected = engine.requestConnection(address, alias);
        return connected;
    }

    /**
     * Returns the engine's transfer UUID, or null. When no engine exists, the localized
     * "background service down" text is appended to error instead of calling anything.
     */
    public UUID uploadNode(FileNode node, FileNodeType fileExtension, String parentDir, boolean isLocal, FlagHolder isBusy, Position position,
                           StringBuilder error) {
        UUID returnValue = null;
        if (engine != null)
            returnValue = engine.startNetworkTransfer(node, fileExtension, parentDir, isLocal, isBusy, position, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return returnValue;
    }

    /**
     * Forwards the page together with its sequence number, total page count and an existing uid to
     * the engine. With no engine it returns null and appends the same localized error as
     * uploadNode.
     */
    public UUID uploadPage(int destination, String docName, String pageName, String fullName, String parent, String thumb, int sequence, int pages,
                           UUID uid, Position rectInfo, StringBuilder error) {

        UUID id = null;
        if (engine != null)
            id = engine.sendPartWithUuid(destination, docName, pageName, fullName, parent, thumb, sequence, pages, uid, rectInfo, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return id;
    }

    /**
     * Same as uploadPage without sequence, page count or uid, using the engine's
     * startNetworkUpload path.
     */
    public UUID uploadPageSimple(int destination, String docName, String pageName, String fullName, String parent, String thumb, Position rectInfo,
                                 StringBuilder error) {
        UUID id = null;
        if (engine != null)
            id = engine.startNetworkUpload(destination, docName, pageName, fullName, parent, thumb, rectInfo, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return id;
    }

    public boolean uploadBytes(byte[] data, String remotePath, StringBuilder error) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.writeBytes(data, remotePath, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return returnValue;
    }

    public void updateItem(String destination, String fileName) {
        if (engine != null)
            engine.checkRemote(destination, fileName);
    }

    public String getItemInfo(String remotePath) {
        String info = "";
        if (engine != null)
            info = engine.fetchRemote(remotePath);
        return info;
    }

    public void setItemFlag(String name, Boolean isInUse) {
        if (engine != null)
            engine.updateRemote(name, isInUse);
    }

    /**
     * newPath is an output buffer the engine may fill. ParallelTag and offset are passed through
     * unchanged. error gets the localized message when no engine exists.
     */
    public boolean uploadChunk(byte[] mBuffer, String remotePath, long ParallelTag, long offset, StringBuilder newPath, StringBuilder error) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.writeChunk(mBuffer, remotePath, ParallelTag, offset, newPath, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return returnValue;
    }

    public boolean uploadStream(byte[] mBuffer, String remotePath, StringBuilder error) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.writeBytesToFolder(mBuffer, remotePath, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return returnValue;
    }

    public boolean fetchItem(String remotePath, String localPath, StringBuilder newPath, StringBuilder error) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.writeFileToFolder(remotePath, localPath, newPath, error);
        else
            error.append(MainActivity.getLocalizedString("error_background_service_down"));
        return returnValue;
    }

    /**
     * This lookup and getSemaphore return null when no engine exists, so callers must check for
     * null before reading a message or waiting on a semaphore.
     */
    public Message2 getTransferItem(UUID signature) {
        Message2 item = null;
        if (engine != null)
            item = engine.getMessageForId(signature);
        return item;
    }

    public Semaphore getSemaphore(UUID signature) {
        Semaphore sp = null;
        if (engine != null)
            sp = engine.getSemaphoreFor(signature);
        return sp;
    }

    /**
     * Forwards to engine.cancelTransfer, whereas cancelTransfer below forwards to
     * engine.finishTransfer; the two wrappers reach different engine calls.
     */
    public void releaseSemaphore(UUID signature) {
        if (engine != null)
            engine.cancelTransfer(signature);
    }

    public void cancelTransfer(UUID u) {
        if (engine != null)
            engine.finishTransfer(u);
    }

    /**
     * Returns null, not an empty list, when no engine exists; errorFlag is not set in that case.
     */
    public ArrayList<TripleItem<String, String, String>> listFolder(String folderPath, FlagHolder errorFlag) {
        ArrayList<TripleItem<String, String, String>> fileList = null;
        if (engine != null)
            fileList = engine.fetchPendingItems(folderPath, errorFlag);
        return fileList;
    }

    public boolean enqueueItem(String text) {
        boolean enqueued = false;
        if (engine != null)
            enqueued = engine.addGDriveItem(text);
        return enqueued;
    }

    // wakeLock procedure here
    public boolean acquireWakeLock(boolean checkPending) {
        boolean returnValue = false;
        if (engine != null && (engine.hasPendingWork() || checkPending)) {
            try {
                // A partial wake lock keeps the CPU running with the screen off. Reusing an
                // existing lock keeps repeated calls from stacking acquisitions that would each
                // need their own release.
                if (wakeLock == null) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                    wakeLock.acquire();
                    if (MainActivity.verboseLogging)
                        Log.e(logTag, "onMainActivityPaused WAKELOCK ACQUIRED!");
                }
                // Stays suspended until stopWorker or onWorkFinished calls setSuspended(false).
                engine.setSuspended(true);
                hasWork = hasWork();
                updateNotification(hasWork);
                returnValue = true;
            } catch (Exception ex) {
                AppLog.appendLog(String.format("%s.onMainActivityPaused. %s", logTag, ex.getMessage()), true);
            }
        }
        return returnValue;
    }

    public boolean uploadFile(File fl) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.addPendingFile(fl);
        return returnValue;
    }

    /**
     * Any exception from the engine call is caught, its message appended to error, and false
     * returned; true means the call returned without throwing.
     */
    public boolean sendEmail(String smtpServer, String smtpPort, final SecurityType security, String user, String password, String from,
                                   String subject, String body, StringBuilder error) {
        boolean returnValue = false;
        try {
            engine.sendEmail(smtpServer, smtpPort, security, user, password, from, subject, body);
            returnValue = true;
        } catch (Exception ex) {
            error.append(ex.getMessage());
        }
        return returnValue;
    }

    public boolean enqueueOcrLanguage(String langKey, boolean flag) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.enqueueOcrLanguage(langKey, flag);
        return returnValue;
    }

    /**
     * Returns the engine's hasPendingOcrWork result, or false without an engine.
     */
    public boolean isSynced() {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.hasPendingOcrWork();
        return returnValue;
    }

    /**
     * True once the launch thread has created the engine. This differs from the static isRunning
     * field, which turns true in onCreate before any engine exists.
     */
    public boolean isRunning() {
        boolean returnValue = false;
        if (engine != null)
            returnValue = true;
        return returnValue;
    }

    public boolean removeItem(String remotePath) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.removeVerified(remotePath);
        return returnValue;
    }

    public void flushPending() {
        if (engine != null)
            engine.processSplFiles();
    }

    public boolean queueRequest(String filePath, boolean front) {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.queueRequest(filePath, front);
        return returnValue;
    }

    /**
     * These counts and paths come from static AppLog state, so they answer even before the engine
     * is created.
     */
    public int getPendingCaptureCount() {
        return AppLog.getPendingCaptureCount();
    }

    public String getPendingCapturePath(int flags) {
        return AppLog.getPendingCapturePath(flags);
    }

    public int getPendingCloudCount() {
        return AppLog.getPendingCloudCount();
    }

    public int getPendingCloudCountFor(DestinationType type) {
        return AppLog.getPendingCloudCountFor(type);
    }

    /**
     * Removes the notification channel on API 26 and later, or cancels the single notification on
     * older versions, then shuts the engine down. Exceptions are only logged.
     */
    public void shutdownService() {
        try {
            Log.e(logTag, "doShutdown");
            if (Build.VERSION.SDK_INT >= 26)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel(appPackage);
            else
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
            if (engine != null)
                engine.shutdown();
        } catch (Exception ex) {
            Log.e(logTag, String.format("doShutdown. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Matches services by fully qualified class name in ActivityManager.getRunningServices. On API
     * 26 and later that list only covers the caller's own services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // The cloud service is done!
    @Override
    public void onDestroy() {
        // Cleared first, so PdfPageProcessor sees the service as gone even if a later step throws.
        isRunning = false;
        try {
            Log.e(logTag, String.format("onDestroy. hasWord2Do:%b", hasWork()));
            // API 26 and later deletes the channel; older versions cancel all of the app's
            // notifications. Both paths then cancel notificationId.
            if (Build.VERSION.SDK_INT >= 26)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel(appPackage);
            else
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);

            AppLog.appendLog("Quit", false);
            // One unregister removes the receiver from both filters registered in
            // startConnectivityMonitor. Clearing the field lets a later monitor register again.
            if (connectivityReceiver != null)
                unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
            // Released under workLock, the same lock stopWorker and onWorkFinished hold, so this
            // release does not overlap theirs.
            synchronized (workLock) {
                if (wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
            // The engine is shut down after the receiver is unregistered, so no new connectivity
            // events are delivered toward it.
            if (engine != null)
                engine.shutdown();
            super.onDestroy();
        } catch (Exception ex) {
            Log.e(logTag, String.format("onDestroy. Ex:%s", ex.getMessage()));
        }
    }

    @Override
    public void onLowMemory() {
        // Passes the system's low-memory signal to bound clients as COMMAND 32.
        broadcastLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only records the exit through the engine when one exists; nothing else is torn down
        // here.
        if (engine != null)
            engine.logExit();
        Log.e(logTag, "onTaskRemoved CALLED");
    }

    /**
     * Returns right after starting launchCTOThread, which builds the engine away from the calling
     * thread. If a non-null intent has no extras bundle, the exception is logged and the method
     * returns without launching anything. START_REDELIVER_INTENT asks the system to restart the
     * service with the last intent if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Each path comes from its own named extra; with a null intent all of them fall back
            // to MainActivity's static folders, and extraValue falls back to "".
            cloudPath = intent == null ? MainActivity.cloudDir : intent.getExtras().getString("SkanAppPlus/Cloud");
            pdfPath = intent == null ? MainActivity.pdfDir : intent.getExtras().getString("SkanAppPlus/PDF");
            errLogPath = intent == null ? MainActivity.errLogDir : intent.getExtras().getString("SkanAppPlus/ErrLog");
            failedPath = intent == null ? MainActivity.failedDir : intent.getExtras().getString("SkanAppPlus/Failed");
            tempPath = intent == null ? MainActivity.tempDir : intent.getExtras().getString("SkanAppPlus/Temp");
            storagePath = intent == null ? MainActivity.storageDir : intent.getExtras().getString("SkanAppPlus/Storage");
            contentPath = intent == null ? MainActivity.contentDir : intent.getExtras().getString("SkanAppPlus/Content");
            configPath = intent == null ? MainActivity.configDir : intent.getExtras().getString("SkanAppPlus/Config");
            pendingRawPath = intent == null ? MainActivity.pendingRawDir : intent.getExtras().getString("SkanAppPlus/PendingRaw");
            extraValue = intent == null ? "" : intent.getExtras().getString("");
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage());
            return Service.START_REDELIVER_INTENT;
        }

        Looper.getMainLooper().getThread();
        Thread.currentThread();

        // this thread doesn't run on main thread, it allows this method to return on time.
        Thread launchCTOThread;
        // A second onStartCommand finds the engine non-null under staticLock and returns early, so
        // the listener, watchers, transfer thread and monitor are set up only once.
        launchCTOThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (staticLock) {
                        if (engine != null)
                            return;
                        engine = new AppLog(cloudPath, pdfPath, errLogPath, failedPath, tempPath, storagePath,
                                contentPath, configPath, pendingRawPath, extraValue, "");
                    }
                    // Each callback forwards to the broadcast or helper it calls.
                    final MessageDisplay disp = new MessageDisplay() {
                        @Override
                        public void onWifiStatus(String hierachyName, int errorcode) {
                            broadcastWifi(hierachyName, errorcode);
                        }

                        // Asks ConnectivityManager for the Wi-Fi network directly; true only when
                        // it exists, is available, and is connected or connecting.
                        @Override
                        public boolean isWifiConnectedOrConnecting() {
                            boolean returnValue = false;
                            ConnectivityManager cm =  (ConnectivityManager) CloudTransfer.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnectedOrConnecting())
                                returnValue = true;
                            return returnValue;
                        }

                        @Override
                        public void onNetworkInfo(boolean isOn, String hierachy, String ssid, int msgCode, Object obj) {
                            broadcastNetworkInfo(isOn, hierachy, ssid, msgCode, obj);
                        }

                        @Override
                        public Context getContext() {
                            return getApplicationContext();
                        }

                        @Override
                        public void onPageMade(String pagePath, int pagesLeft) {
                            if (listener != null) {
                                listener.onPageMade(pagePath, pagesLeft);
                            }
                        }

                        @Override
                        public void onPendingCaptureCount(int count) {
                            if (listener != null)
                                listener.onPendingCaptureCount(count);
                        }

                        @Override
                        public void onInvalidate() {
                            broadcastInvalidate();
                        }

                        @Override
                        public void onThumbnail(String destination) {
                            broadcastThumbnail(destination);
                        }

                        // Refreshes the notification only when the engine's state differs from the
                        // cached flag. For example, a cached false with the engine now reporting
                        // pending work switches the notification to the active icon.
                        @Override
                        public void onWorkStateChanged() {
                            boolean shouldWork = hasWork();
                            if  (hasWork != shouldWork) {
                                hasWork = shouldWork;
                                updateNotification(hasWork);
                            }
                        }

                        @Override
                        public void onIdle() {
                            onSyncIdle();
                        }

                        // Runs under workLock, like stopWorker and onDestroy. Whether or not a
                        // wake lock was held, the finally block resumes the engine and calls
                        // MainActivity.workMonitor.notifyWorkFinished.
                        @Override
                        public void onWorkFinished() {
                            synchronized (workLock) {
                                try {
                                    if (MainActivity.verboseLogging)
                                        Log.e(logTag, "onWorkFinished synchronized");
                                    if (wakeLock != null) {
                                        wakeLock.release();
                                        wakeLock = null;
                                        if (MainActivity.verboseLogging)
                                            Log.e(logTag, "onWorkFinished synchronized WakeLock RELEASED!");
                                        boolean shouldWork = hasWork();
                                        if  (hasWork != shouldWork) {
                                            hasWork = shouldWork;
                                            updateNotification(hasWork);
                                        }
                                    }
                                } catch (Exception ex) {
                                    if (engine != null)
                                        AppLog.appendLog(String.format("%s.onWorkFinished. %s", wakeLockTag, logTag), true);
                                } finally {
                                    // After a successful release wakeLock is already null here, so
                                    // this branch only acts when the try block threw before
                                    // clearing it.
                                    if (wakeLock != null) {
                                        wakeLock.release();
                                        wakeLock = null;
                                        if (MainActivity.verboseLogging)
                                            Log.e(logTag, "onWorkFinished synchronized WakeLock RELEASED!!");
                                        boolean shouldWork = hasWork();
                                        if  (hasWork != shouldWork) {
                                            hasWork = shouldWork;
                                            updateNotification(hasWork);
                                        }
                                    }
                                    if (engine != null)
                                        engine.setSuspended(false);
                                    MainActivity.workMonitor.notifyWorkFinished();
                                }
                            }
                        }

                        // The message text is not used; clients receive a ping with DATA 2,
                        // meaning down, no broadcast bit and no forced update.
                        @Override
                        public void onInternetDown(String msg) {
                            pingClients(false, false, false);
                        }

                        @Override
                        public void onPendingCount(int status) {
                            broadcastCommand(status);
                        }

                        @Override
                        public void onDestinationPendingCount(DestinationType dType, int errorcode) {
                            broadcastDestination(dType, errorcode);
                        }

                        @Override
                        public void onWarning(String failedPath, String remoteFile) {
                            broadcastWarning(failedPath, remoteFile);
                        }

                        @Override
                        public void onResult(boolean result, String remoteFile) {
                            broadcastResult(result, remoteFile);
                        }

                        @Override
                        public void onGDriveFile(String thumbPath) {
                            broadcastGDrive(thumbPath);
                        }

                        @Override
                        public void onOcrStatus(int status, String msg) {
                            broadcastOcrStatus(status, msg);
                        }

                        @Override
                        public void onPushStatus(int lblStatus, String msg) {
                            broadcastPushStatus(lblStatus, msg);
                        }

                        @Override
                        public void onOcrPending(boolean enabled, String pdfFilePath) {
                            broadcastOcrPending(enabled, pdfFilePath);
                        }

                        @Override
                        public void onAbandoned(int leftCount, String ocrPath) {
                            broadcastAbandoned(leftCount, ocrPath);
                        }

                        @Override
                        public void onQAssign(int leftCount, String msg) {
                            broadcastQAssign(leftCount, msg);
                        }

                        @Override
                        public void onPdfStatus(int status, String msg) {
                            broadcastPdfStatus(status, msg);
                        }

                        @Override
                        public void onDestinationStatus(boolean visibility) {
                            broadcastDestinationStatus(visibility);
                        }
                    };
                    // The listener is set before the watcher and transfer threads start, so events
                    // from those threads have a MessageDisplay from the start.
                    engine.setListener(disp);
                    engine.startWatching();
                    engine.startTransferThread();
                    // Registered after the engine is running, though the receiver's handlers still
                    // check the engine for null.
                    startConnectivityMonitor();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        launchCTOThread.setName("launchCTOThread");
        launchCTOThread.start();
        // Returned while the engine may still be starting on launchCTOThread.
        return Service.START_REDELIVER_INTENT;
    }

    public void logMessage(String msg, boolean error) {
        AppLog.appendLog(msg, error);
    }

    public void notifyDestination(DestinationType dType) {
        if (engine != null)
            engine.notifyDestination(dType);
    }

    /**
     * Returns false without an engine; otherwise it returns the engine's deleteSharedIfReady
     * result for the folder and destination.
     */
    public boolean enqueueUpload(String localFolderName, String inEffect, List<String> missing, String destination, String errorLog, int tabIndex) {
        if (engine == null)
            return false;
        else
            return engine.deleteSharedIfReady(localFolderName, inEffect, missing, destination, errorLog, tabIndex);
    }

    /**
     * Sends COMMAND 1 with the status as DATA, but only when the status differs from the last one
     * sent: statuses 3, 3, 4 produce two broadcasts, for 3 and for 4. lastCommand changes only
     * while bound, so a status produced while unbound is neither sent nor remembered.
     */
    private void broadcastCommand(int status) {
        synchronized (commandLock) {
            if (bound) {
                try {
                    if (status != lastCommand) {
                        lastCommand = status;
                        Intent bcIntent = new Intent("SkanApp.FILTER");
                        bcIntent.putExtra("COMMAND", 1);
                        bcIntent.putExtra("DATA", status);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                    }
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClient ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * COMMAND 128 carries errorcode in DATA and the destination type's numeric value in DTYPE.
     * Unlike broadcastCommand, it sends every call.
     */
    private void broadcastDestination(DestinationType dType, int errorcode) {
        synchronized (commandLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 128);
                    bcIntent.putExtra("DATA", errorcode);
                    bcIntent.putExtra("DTYPE", dType.getValue());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClient ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * COMMAND 524288 with no DATA. broadcastThumbnail sends the same code with a destination
     * string in DATA, so the two intents differ only in whether DATA is present.
     */
    private void broadcastInvalidate() {
        synchronized (invalidateLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 524288);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s invalidateClient ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    private void broadcastThumbnail(String destination) {
        synchronized (invalidateLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 524288);
                    bcIntent.putExtra("DATA", destination);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s invalidateClientThumbnail ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    public void broadcastLowMemory() {
        Log.e(logTag, "LOW MEMORY!!!");
        synchronized (invalidateLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 32);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s invalidateClient ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * COMMAND 64, with the error message in DATA and the folder in FAILED_PATH.
     */
    public void broadcastWarning(String failedFolder, String errorMessage) {
        synchronized (warningLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 64);
                    bcIntent.putExtra("DATA", errorMessage);
                    bcIntent.putExtra("FAILED_PATH", failedFolder);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClientWarning ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * COMMAND 1024, with the path in DATA and the status in OCR_STATUS_FLAG. broadcastPdfStatus
     * uses the same extras under COMMAND 2048.
     */
    public void broadcastOcrStatus(int status, String ocrPath) {
        synchronized (ocrLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 1024);
                    bcIntent.putExtra("DATA", ocrPath);
                    bcIntent.putExtra("OCR_STATUS_FLAG", status);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClientOCRStatus ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * COMMAND 33554432, with the text in DATA and the status in PUSH_MESSAGE_FLAG; it shares
     * ocrLock with broadcastOcrStatus.
     */
    public void broadcastPushStatus(int status, String errorMsg) {
        synchronized (ocrLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 33554432);
                    bcIntent.putExtra("DATA", errorMsg);
                    bcIntent.putExtra("PUSH_MESSAGE_FLAG", status);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClientPushMessageStatus ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * DATA holds a boolean here rather than a string or an int, and the path goes in MSG.
     */
    public void broadcastOcrPending(boolean enabled, String pdfFilePath) {
        synchronized (ocrPendingLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 2097152);
                    bcIntent.putExtra("DATA", enabled);
                    bcIntent.putExtra("MSG", pdfFilePath);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClientOCRPendingStatus ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    public void broadcastPdfStatus(int status, String ocrFolder) {
        // The status is stored in AppLog.pdfErrorStatus before the bound check, so it is kept even
        // when no client is bound to receive the intent. Send failures go only to logcat.
        AppLog.pdfErrorStatus.setStatus(status, ocrFolder);
        synchronized (pdfLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 2048);
                    bcIntent.putExtra("DATA", ocrFolder);
                    bcIntent.putExtra("OCR_STATUS_FLAG", status);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    Log.e(logTag, String.format("updateClientPDFStatus. %s", ex.getMessage()));
                }
            }
        }
    }

    /**
     * COMMAND 8388608 reuses OCR_STATUS_FLAG for the remaining count; broadcastQAssign uses the
     * same layout under 16777216.
     */
    public void broadcastAbandoned(int leftCount, String ocrPath) {
        synchronized (abandonedLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 8388608);
                    bcIntent.putExtra("DATA", ocrPath);
                    bcIntent.putExtra("OCR_STATUS_FLAG", leftCount);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    Log.e(logTag, String.format("updateClientAbandonedStatus. %s", ex.getMessage()));
                }
            }
        }
    }

    public void broadcastQAssign(int leftCount, String msg) {
        synchronized (qAssignLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 16777216);
                    bcIntent.putExtra("DATA", msg);
                    bcIntent.putExtra("OCR_STATUS_FLAG", leftCount);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    Log.e(logTag, String.format("updateClientQAssignStatus. %s", ex.getMessage()));
                }
            }
        }
    }

    public void broadcastDestinationStatus(boolean visibility) {
        synchronized (destinationLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 32768);
                    // true is sent as 4096 and false as 8192.
                    bcIntent.putExtra("DATA", visibility ? 4096 : 8192);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateDestinationStatus ex:%s", logTag, ex.getMessage()), true);
                    Log.e(logTag, String.format("%s updateDestinationStatus ex:%s", logTag, ex.getMessage()));
                }
            }
        }
    }

    public void broadcastResult(boolean result, String fileName) {
        synchronized (commandLock) {
            if (bound) {
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 512);
                    bcIntent.putExtra("DATA", fileName);
                    // RESULT is sent as the string "true" or "false" through String.valueOf, not
                    // as a boolean extra.
                    bcIntent.putExtra("RESULT", String.valueOf(result));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception ex) {
                    logMessage(String.format("%s updateClient ex:%s", logTag, ex.getMessage()), true);
                }
            }
        }
    }

    /**
     * Produces "ssid,code," with a trailing comma; for example, ("Home", 3) gives "Home,3,". A
     * null ssid is written as "null".
     */
    private String formatWifiPayload(String ssid, int errorcode) {
        return String.format("%s%s%d%s", ssid, ",", errorcode, ",");
    }

    /**
     * Unlike the other broadcasts it takes no lock, so Wi-Fi broadcasts from different threads are
     * not serialized against each other.
     */
    public void broadcastWifi(String ssid, int errorcode) {
        if (bound) {
            try {
                String combined = formatWifiPayload(ssid, errorcode);
                Intent bcIntent = new Intent("SkanApp.FILTER");
                bcIntent.putExtra("COMMAND", 1048576);
                bcIntent.putExtra("DATA", combined);
                LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
            } catch (Exception ex) {
                logMessage(String.format("%s updateClientWifi ex:%s", logTag, ex.getMessage()), true);
                Log.e(logTag, String.format("updateClientWifi. Ex:%s wifi:%s, level:%d", ex.getMessage(), ssid, errorcode));
            }
        }
    }

    /**
     * Returns the engine's observing flag, which the pinger and the connectivity worker set from
     * isInternetReachable; false without an engine.
     */
    public boolean isInternetUp() {
        boolean returnValue = false;
        if (engine != null)
            returnValue = engine.isObserving();
        return returnValue;
    }

    public void broadcastInternetState(boolean isUp) {
        synchronized (internetLock) {
            // Up becomes DATA 10 and down becomes 2, under COMMAND 2, the same command pingClients
            // uses.
            int code = isUp ? 10 : 2;
            if (bound == true)
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 2);
                    bcIntent.putExtra("DATA", code);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bcIntent);
                } catch (Exception e) {
                    logMessage(String.format("%s updateClientInternetIsUp ex:%s", logTag, e.getMessage()), true);
                }
        }
    }

    private void broadcastGDrive(String request) {
        synchronized (gdriveLock) {
            if (bound == true)
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 16);
                    bcIntent.putExtra("DATA", request);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bcIntent);
                } catch (Exception e) {
                    logMessage(String.format("%s passGDriveRequest ex:%s", logTag, e.getMessage()), true);
                }
        }
    }

    private void pingClients(boolean isUp, boolean isBroadcast, boolean forceUpdate) {
        synchronized (pingLock) {
            // DATA is a sum: 2 when down, plus 4 for a broadcast, plus 8 for a forced update,
            // which counts only when an engine exists. For example, (false, true, true) with an
            // engine gives 2+4+8 = 14, and (true, false, false) gives 0.
            int msg = isUp ? 0 : 2;
            msg += isBroadcast ? 4 : 0;
            msg += engine != null && forceUpdate ? 8 : 0;
            if (bound == true)
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 2);
                    bcIntent.putExtra("DATA", msg);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bcIntent);
                } catch (Exception e) {
                    logMessage(String.format("%s pingClient ex:%s", logTag, e.getMessage()), true);
                }
        }
    }

    /**
     * Joins the fields with commas, adding a trailing comma; obj is ignored. For example, (true,
     * "a", "Net", 5, x) gives "true,a,Net,5,".
     */
    public static String formatNetworkInfo(boolean isConnected, String hierachy, String ssid, int msgCode, Object obj) {
        return String.format("%b%s%s%s%s%s%d%s", isConnected, ",", hierachy, ",", ssid, ",", msgCode, ",");
    }

    private void broadcastNetworkInfo(boolean isConnected, String hierachy, String ssid, int msgCode, Object obj) {
        synchronized (wifiInfoLock) {
            if (bound == true)
                try {
                    Intent bcIntent = new Intent("SkanApp.FILTER");
                    bcIntent.putExtra("COMMAND", 4194304);
                    bcIntent.putExtra("DATA", formatNetworkInfo(isConnected, hierachy, ssid, msgCode, obj));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
                } catch (Exception e) {
                    logMessage(String.format("%s updateClientWifi ex:%s", logTag, e.getMessage()), true);
                }
        }
    }

    /**
     * type is ignored: it always plays the default notification sound, and it returns quietly when
     * no default is set.
     */
    public void playRingtone(int type) {
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null)
                return;
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), uri);
            r.play();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Bind callback on main activity
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind marks the service bound, which enables broadcasts.
        bound = true;
        return binder;
    }

    /**
     * synchronized, so the receiver and its worker thread cannot both start a pinger at once.
     */
    private synchronized void startPinger() {
        if (pingThread == null || !pingThread.isAlive()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String timeStamp = df.format(new Date());

            pingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops until the internet is reachable. Each pass broadcasts the result and
                    // updates the engine's observing flag, sleeping pingIntervalMs after each
                    // failure. Once a check succeeds the thread ends, and the next startPinger
                    // call starts a fresh one.
                    while (true) {
                        try {
                            boolean isUp = isInternetReachable();
                            CloudTransfer.this.broadcastInternetState(isUp);
                            if (engine != null)
                                engine.setObserving(isUp);
                            if (!isUp)
                                Thread.sleep(pingIntervalMs);
                            else
                                break;
                        } catch (InterruptedException intrEx) {
                            Log.e(logTag, String.format("startPinger.%s Intr Ex:%s", timeStamp, intrEx.getMessage()));
                            // An interrupt restores the interrupt flag and ends the thread by
                            // throwing. Other exceptions are logged, and the loop goes on to its
                            // next check.
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(intrEx);
                        } catch (Exception ex) {
                            Log.e(logTag, String.format("startPinger.%s Ex:%s", timeStamp, ex.getMessage()));
                        }
                    }
                }
            });
            pingThread.setName("ThreadPing");
            pingThread.start();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        if (MainActivity.verboseLogging)
            Log.e(logTag, "onRebind");
        super.onRebind(intent);
        bound = true;
    }

    // Disconnect callback on main activity.
    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(logTag, "onUnbind");
        bound = false;
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again, and onRebind sets bound back to true.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Posted while hasWork is still false, so the notification starts with the inactive icon
        // until a work-state change refreshes it.
        startForegroundNotification(hasWork);
    }

    @RequiresApi(api = 26)
    private void createChannel() {
        try {
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel;
            // IMPORTANCE_LOW and the null sound set just below keep the ongoing notification
            // silent.
            channel = new NotificationChannel(appPackage, MainActivity.getLocalizedString("tap2open"), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(MainActivity.getLocalizedString("tap2quit"));
            channel.setSound(null, null);
            if (nManager != null) {
                nManager.createNotificationChannel(channel);
            }
        } catch (Exception ex) {
            String errMsg = ex.getMessage() == null ? "notificationChannel Exception" : ex.getMessage();
            Log.e(logTag, String.format("createChannel. Ex:%s", errMsg));
        }
    }

    /**
     * Rebuilds the whole notification and posts it under notificationId, replacing the one already
     * shown; the icon is the only part that depends on hasWork. On API 26 and later the channel is
     * created first, because posting needs the channel to exist.
     */
    private void startForegroundNotification(boolean hasWork) {
        Notification notification;
        try {
            // Tapping the notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                createChannel();
            }
            // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it does
            // not remove it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), appPackage)
                    .setAutoCancel(false)
                    .setOngoing(true).setSmallIcon(hasWork ? R.drawable.ic_skanapp : R.drawable.ic_skanapp_off)
                    .setContentIntent(pendingIntent)
                    .setColor(Color.WHITE)
                    .setContentTitle((CharSequence) MainActivity.getLocalizedString("tap2open"))
                    .setContentText((CharSequence) MainActivity.getLocalizedString("tap2quit"));
            notification = builder.build();
            notifier.notify(notificationId, notification);
        } catch (Exception ex) {
            String errMsg = ex.getMessage() == null ? "null" : ex.getMessage();
            Log.e(logTag, String.format("startForeground. %s", errMsg));
        }
    }

    /**
     * updateNotification shows the state it is given; refreshNotification reuses the cached
     * hasWork.
     */
    public void updateNotification(boolean active) {
        startForegroundNotification(active);
    }

    public void refreshNotification() {
        startForegroundNotification(hasWork);
    }

    /**
     * Does nothing when a receiver already exists. One receiver object is registered under two
     * filters, one for connectivity changes and one for media mount and unmount.
     */
    private void startConnectivityMonitor() {
        try {
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, Intent intent) {
                        try {
                            String action = intent.getAction();

                            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                                // Mount and unmount events are only logged with the URI scheme.
                                try {
                                    Uri uri = intent.getData();
                                    String scheme = uri.getScheme();
                                    Log.e(logTag, String.format("Mounted: %s Scheme:%s", MainActivity.externalStoragePath, scheme));
                                } catch (Exception ex) {
                                    Log.e(logTag, String.format("onReceive. Ex:%s", ex.getMessage()));
                                }
                            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                                try {
                                    Uri uri = intent.getData();
                                    String scheme = uri.getScheme();
                                    Log.e(logTag, String.format("Unmounted: %s Scheme:%s", MainActivity.externalStoragePath, scheme));
                                } catch (Exception ex) {
                                    Log.e(logTag, String.format("onReceive. Ex:%s", ex.getMessage()));
                                }
                            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                // Called before the duplicate checks, so every connectivity event
                                // triggers a reachability probe, even one later skipped as
                                // unchanged. startPinger ignores the call while a pinger thread is
                                // still alive.
                                startPinger();
                                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                                final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                // With no active network, the event is dropped.
                                if (activeNetwork == null)
                                    return;

                                if (lastNetworkInfo == null) {
                                    lastNetworkInfo = activeNetwork;
                                }

                                final NetworkInfo.State state = activeNetwork.getState();
                                if (state == null)
                                    return;

                                // Both stored values start null, so the first event with a state
                                // seeds them and is processed. Later events return here when both
                                // the network and the state match the stored ones.
                                if (lastNetworkState == null)
                                    lastNetworkState = state;
                                else {
                                    if (sameNetwork(activeNetwork, lastNetworkInfo)
                                            && sameState(state, lastNetworkState))
                                        return;
                                }
                                // Stored before the worker starts, so the next event compares
                                // against this one.
                                lastNetworkInfo = activeNetwork;
                                lastNetworkState = state;

                                // The reachability check does network I/O, which Android forbids
                                // on the main thread where onReceive runs, so the rest of the work
                                // runs on a new thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // For CONNECTED or CONNECTING, the actual reachability
                                            // result decides. Unreachable marks the engine as not
                                            // observing and starts the pinger to keep retrying;
                                            // reachable marks it as observing.
                                            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                                                if (engine != null) {
                                                    engine.setObserving(engine.isObserving());
                                                    broadcastInternetState(engine.isObserving());
                                                    if (!isInternetReachable()) {
                                                        broadcastInternetState(false);
                                                        engine.setObserving(false);
                                                        startPinger();
                                                    } else {
                                                        broadcastInternetState(true);
                                                        engine.setObserving(true);
                                                    }
                                                    // The SSID comes from the network's extra info with
                                                    // quotes removed. When that is empty and the network
                                                    // is connected or connecting, it falls back to
                                                    // WifiManager's current SSID, also unquoted; for
                                                    // example "\"Home\"" becomes Home.
                                                    final String newSsid = activeNetwork.getExtraInfo() == null
                                                            ? "" : activeNetwork.getExtraInfo().replace("\"", "");
                                                    String ssid = newSsid;
                                                    if (ssid.isEmpty() && activeNetwork.isConnectedOrConnecting()) {
                                                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                                        ssid = wifiManager.getConnectionInfo().getSSID();
                                                        ssid = ssid.replace("\"", "");
                                                    }
                                                    ItemInfo item = new ItemInfo(ssid, activeNetwork.getType(), activeNetwork.getSubtype(), true);
                                                    engine.setNetListener(item);
                                                }
                                            } else {
                                                // Any other state counts as down: clients are told
                                                // at once, the engine stops observing, and the
                                                // pinger keeps probing until the internet returns.
                                                broadcastInternetState(false);
                                                if (engine != null) {
                                                    engine.setObserving(false);
                                                    final String newSsid = activeNetwork.getExtraInfo() == null
                                                            ? "" : activeNetwork.getExtraInfo().replace("\"", "");
                                                    String ssid = newSsid;
                                                    if (ssid.isEmpty() && activeNetwork.isConnectedOrConnecting()) {
                                                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                                        ssid = wifiManager.getConnectionInfo().getSSID();
                                                        ssid = ssid.replace("\"", "");
                                                    }
                                                    ItemInfo item = new ItemInfo(ssid, activeNetwork.getType(), activeNetwork.getSubtype(), true);
                                                    engine.setNetListener(item);
                                                }
                                                startPinger();
                                            }
                                            // After either branch, the engine's current status
                                            // text and code are sent to clients as a Wi-Fi
                                            // broadcast.
                                            if (engine != null) {
                                                int[] status = new int[1];
                                                String msg = engine.getNetworkStatus(status);
                                                broadcastWifi(msg, status[0]);
                                            }
                                        } catch (Exception ex) {
                                             ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception ex) {
                            Log.e(logTag, String.format("onReceive. Ex: %s", ex.getMessage()));
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, filter);

                // Mount and unmount intents carry a file URI, so this filter needs the file data
                // scheme for them to match.
                IntentFilter sdCardReceiverFilter = new IntentFilter();
                sdCardReceiverFilter.addDataScheme("file");
                sdCardReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                sdCardReceiverFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                registerReceiver(connectivityReceiver, sdCardReceiverFilter);
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("startMonitorConnectivity. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Two snapshots count as the same network when extra info (compared null-safe),
     * connected-or-connecting, type, subtype and availability all match.
     */
    private boolean sameNetwork(NetworkInfo n1, NetworkInfo n2) {
        // extra info may be null, e.g. for networks without an SSID
        boolean returnValue = Objects.equals(n1.getExtraInfo(), n2.getExtraInfo())
                && n1.isConnectedOrConnecting() == n2.isConnectedOrConnecting()
                && n1.getType() == n2.getType()
                && n1.getSubtype() == n2.getSubtype()
                && n1.isAvailable() == n2.isAvailable();
        return returnValue;
    }

    private boolean sameState(NetworkInfo.State s1, NetworkInfo.State s2) {
        // Comparing enum names gives the same answer as comparing the constants.
        return s1.name().equals(s2.name());
    }

    //**********************************************************************************************
    // Notify engine asynchronously
    //**********************************************************************************************
    private void notifyLicensedAsync(boolean isEnabled) {
        // Runs on its own thread after a fixed 2 s pause, so the caller returns at once. The
        // engine is read again after the pause and skipped if it is null then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // step records how far the work got, from 1 after the pause up to 6 just before
                // queueStart, and the log line includes it if an exception occurs.
                int step;
                try {
                    Thread.sleep(2000);
                    step = 1;
                } catch (InterruptedException intrEx) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(intrEx);
                }
                try {
                    if (engine != null) {
                        step = 2;
                        // When enabling, clients first receive the current network status;
                        // queueStart is called for both enabling and disabling.
                        if (isEnabled) {
                            step = 3;
                            int[] status = new int[1];
                            String msg = engine.getNetworkStatus(status);
                            step = 4;
                            broadcastWifi(msg, status[0]);
                        }
                        step = 6;
                        engine.queueStart(isEnabled);
                    }
                } catch (Exception ex) {
                    Log.e(logTag, String.format("onComputerLicensedAsync. Ex:%s step:%d", ex.getMessage(), step));
                }
            }
        }).start();
    }

    /**
     * Without an engine the file is not queued: an error goes to logcat and the method returns
     * false.
     */
    public boolean addCloudToQueue(String localPath) {
        if (engine != null)
            return engine.classifyAndQueueFile(localPath);
        else {
            Log.e(logTag, "ATTN:!!! addCloud2Queue NOT CALLED BECAUSE mCTO is NULL!");
            return false;
        }
    }

    /**
     * Runs the system ping binary for one packet with a 5 s wait and treats exit code 0 as online,
     * blocking the calling thread meanwhile. An interrupt restores the flag and is rethrown inside
     * a RuntimeException; other failures return false.
     */
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 -W 5 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception ex) {
            Log.e(logTag, "isOnline ex:" + ex.getMessage());
        }
        return false;
    }

    /**
     * Static, so it can run without a service instance; it blocks, and the callers here run it off
     * the main thread. It opens an HTTPS connection to a fixed public site with a 15 s connect
     * timeout and returns true only for response code 200. Any IOException, such as a timeout or
     * an error status when the stream is opened, gives false.
     */
    public static boolean isInternetReachable() {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://www.google.com");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(15000);
            urlc.connect();
            int returnCode = urlc.getResponseCode();
            boolean ok = (returnCode == 200);
            urlc.getResponseMessage();
            InputStream is = urlc.getInputStream();
            if (is != null)
                is.close();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception ex) {

        } finally {
            // The finally block disconnects on every path, including after an early return.
            if (urlc != null) {
                try {
                    urlc.disconnect();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Receives the engine's onIdle callback through the MessageDisplay wired in onStartCommand.
     */
    public void onSyncIdle() {
    }
}
