package com.brivetia.skanappplus;

import android.os.Build;
import android.os.FileObserver;
import android.util.Log;
import android.util.Pair;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.pdf.PdfProcessor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

// Watches the transfer folders and runs one worker thread per queue.
public class AppLog extends FileObserver {

    // ── Constants ────────────────────────────────────────────────────────────────

    public static final int WATCH_STATUS = 1;
    /**
     * The WATCH_ values are bits of the watchdog event mask and can be OR-ed into one queued
     * value. The watchdog also acts on 0x100, 0x400, 0x800, 0x1000 and 0x2000, which have no
     * constant here.
     */
    public static final int WATCH_NETWORK = 2;
    public static final int WATCH_FAILED_TRANSFERS = 4;
    public static final int WATCH_PDF_STATUS = 16;
    public static final int WATCH_CONVERSION = 32;
    public static final int WATCH_RECOMPUTE = 128;
    public static final int WATCH_CONFIG = 512;

    private static final String COMPUTER_CFG = "Computer.cfg";
    private static final String GDRIVE_CFG = "GDrive.cfg";
    private static final String PDF_CFG = "PDF.cfg";
    private static final String SMARTPHONE_CFG = "Smartphone.cfg";
    private static final String SDCARD_CFG = "SDCard.cfg";

    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";

    public static String OCR_VERIFIED_FILE = "ocr.verified";

    static class PendingItem {
        public boolean success;
        public String path;
        public boolean flagged;

        public PendingItem(boolean success, String path, boolean flagged)
        {
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
    }

    // ── Static state ─────────────────────────────────────────────────────────────

    private static File logFile;
    /**
     * The tag is fixed at class load with a 14-digit start stamp. Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    private static String logTag = "CloudTransferObserver_"
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    /**
     * These delays are in milliseconds and are read at each sleep, so a change takes effect at the
     * next sleep.
     */
    public static int timeoutMillis = 20000;
    public static int shortDelayMs = 5000;
    public static int watchdogDelayMs = 10000;
    public static int rawPollDelayMs = 1000;

    private static String configName = null;

    /**
     * The queues are unbounded. Each one is drained by its own worker thread, which blocks in
     * take() while the queue is empty.
     */
    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<Boolean> flagQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> gdriveQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> sdCardQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> pendingQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> ocrLanguageQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> cleanupQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> logQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<Integer> watchdogQueue = new LinkedBlockingDeque<>();

    private static List<TransferTask> transferTasks = new ArrayList<>();
    private static List<UUID> pendingUuids = new ArrayList<>();
    private static String ocrLanguageFile = "english.txt";
    private static volatile boolean isScanning = true;
    private static Hashtable<String, Integer> rawRetryCounts = new Hashtable<>();
    private static volatile int activeWorkers = 0;

    // Start counters of the worker threads
    private static int computerEventCount = 0;
    private static int computerRunCount = 0;
    private static int gdriveRunCount = 0;
    private static int emailRunCount = 0;
    private static int pdfEventCount = 0;
    private static int smartphoneRunCount = 0;
    private static int sdCardRunCount = 0;
    private static int watchdogRunCount = 0;
    private static int cleanupRunCount = 0;
    private static int logRunCount = 0;
    private static int rawRunCount = 0;

    /**
     * Unhandled bits are carried from one watchdog pass to the next.
     */
    private static volatile int eventMask = 0;
    public static volatile PdfProcessor pdfProcessor = new PdfProcessor();
    private static ArrayList<Pair<String, String>> pendingPairs = new ArrayList<>();

    // ── Fields ───────────────────────────────────────────────────────────────────

    private MessageDisplay host;

    public final int contentEvents;
    public final int configEvents;
    public final int pdfEvents;
    public final int tempEvents;
    public final int errLogEvents;
    public final int smartphoneEvents;
    public final int sdCardEvents;

    /**
     * One bit per worker thread. A set bit keeps a live thread from being replaced on the next
     * start.
     */
    public volatile int attempts;
    private int retryDelayMs;
    private volatile int lastNetworkType;
    private int batchSize;
    private String currentFile;

    private Thread computerThread;
    private Thread computerThread2;
    private Thread gdriveThread;
    private Thread workerThread;
    private Thread contentThread;
    private Thread smartphoneThread;
    private Thread sdCardThread;
    private Thread watchdogThread;
    private Thread cleanupThread;
    private Thread logThread;
    private Thread rawThread;

    /**
     * canceled stops only the Computer thread, while stopped stops every worker.
     */
    private volatile boolean canceled;
    private volatile boolean stopped;
    private String instanceTag;
    private volatile boolean emailBusy;
    private volatile boolean smartphoneBusy;
    private volatile boolean sdCardBusy;
    private volatile boolean computerBusy;

    private Go2GetNetwork network;

    private String cloudDir;
    private String cacheDir;
    private String baseDir;
    private String baseDir2;
    private String audioDir;
    private String cloudDir2;
    private String errLogDir;
    private String gNetworkKey;

    private void startObserving()
    {
        Log.e(logTag, "CloudTransferObserver started");

        // The log file path is cacheDir itself. If it cannot be created, the error is logged and
        // start-up goes on.
        logFile = new File(cacheDir);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(logTag, String.format("CloudTransferObserver. Ex:%s", e.getMessage()));
            }
        }

        appendLog("Started", false);

        activeWorkers = computeConversionFlags();
        postFlag(activeWorkers);
        checkDiskSpace();

        // Truncate the log once it grows beyond the size limit
        if (logFile.exists() && logFile.length() > batchSize * 1000000) {
            try {
                FileChannel channel = new FileOutputStream(logFile, true).getChannel();
                channel.truncate(0L);
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(logTag, String.format("onCloudTransferObserverStart_OT  Ex:%s", e.getMessage()));

            }
        }

        markFailedTransfers();
        recoverRawClosedGroups();
        // Pending raw files are handled here, on the calling thread, before the Raw thread starts.
        // An interrupt aborts the whole start, and no workers are started.
        if (pendingQueue.size() > 0) {
            try {
                processPendingRawFiles();
            } catch (InterruptedException e) {
                Log.e(logTag, String.format("Interrupted ex:%s", e.getMessage()));
                // The interrupt flag is restored before the abort so that callers can still see
                // it.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }

        // Queue the files still sitting in the cloud share
        File cloudScanDir = new File(cloudDir);
        // The worker threads and startGNetwork are all inside this block, so none of them start
        // when cloudDir does not exist.
        if (cloudScanDir.exists()) {
            File[] cloudSurvivors = cloudScanDir.listFiles();
            if (cloudSurvivors != null && cloudSurvivors.length > 0) {
                int total = cloudSurvivors.length;
                int count = 0;
                if (host != null) {
                    // The count rises only for files not already copied, so the final figure can
                    // be below the total. For example, it ends at 3/10 when seven files were
                    // already copied.
                    host.showWarning(0x00001000, String.format("%d/%d", 0, total));
                }
                // isScanning is true only while the survivor files are being queued.
                isScanning = true;

                for (File f : cloudSurvivors) {
                    String sPath = f.getAbsolutePath();
                    if (!isAlreadyCopied(sPath)) {
                        if (host != null) {
                            host.showWarning(0x00001000, String.format("%d/%d", ++count, total));
                        }
                        classifyAndQueueFile(sPath);
                    }
                }
                isScanning = false;

                if (host != null) {
                    host.showWarning(0x00002000, "");
                }


            }
            // This runs whenever the folder exists, even when it is empty.
            recoverAbandonedJpgs();
            notifyDestination(DestinationType.None);

            // ── Start the worker threads that are not running ───────────────────────
             if (computerThread == null || !computerThread.isAlive() || (attempts & 1) == 0) {
                 computerThread = new Thread( new Runnable() {
                     @Override
                     public void run() {
                         ++computerEventCount;
                         logThreadStart("OCR", 1, computerEventCount);
                         while (!stopped) {
                             try {
                                 // OCR waits while observing is off or OCR is paused, checking
                                 // every timeoutMillis. It reports on each check whether languages
                                 // are still queued.
                                 while (!stopped && (!isObserving() || MainActivity.ocrPaused)) {
                                     Thread.sleep(timeoutMillis);

                                     notifyAlert((ocrLanguageQueue.size() > 0), "");
                                 }

                                 if (stopped) break; // finally block will clean up
                                 
                                 if (host != null) {
                                     host.hideKeyboard();
                                 }

                                 // The idle state is reported before blocking, because take()
                                 // gives no chance to report it while it waits.
                                 if (ocrLanguageQueue.size() == 0) {
                                     notifyProgress(20, "");
                                     notifyAlert(false, "");
                                 }
                                 // take() blocks until a language is queued. stopped is checked
                                 // again afterwards, so an entry that arrives only after a stop
                                 // does no work.
                                 currentFile = ocrLanguageQueue.take();

                                 if (stopped) break; // finally block will clean up
                                 if (currentFile.isEmpty()) continue;

                                 notifyProgress(132, "");
                                 notifyAlert(true, currentFile);

                                 StringBuilder ocrErrorOutput = new StringBuilder();
                                 // The one-element array carries the exit code back from the call.
                                 int[] ocrExitCode = {0};
                                 if (!stopped && downloadOcrTrainingDataIfMissing(currentFile, ocrExitCode, ocrErrorOutput)) {
                                     notifyProgress(4, currentFile);
                                 } else {
                                     if (ocrExitCode[0] != 0) {
                                         int code = ocrExitCode[0];
                                     }
                                     // Requeue for a later attempt
                                     if (!ocrLanguageQueue.contains(currentFile)) {
                                         // A failed language is added at the tail only once, so it
                                         // is retried after the others and never duplicated. The
                                         // retries have no limit.
                                         ocrLanguageQueue.add(currentFile);
                                     }
                                 }

                                 notifyAlert((ocrLanguageQueue.size() > 0), "");

                                 currentFile = "";
                                 if (isSuspended() && ocrLanguageQueue.size() == 0) {
                                     notifyWorkFinished();
                                 }
                                 // There is a pause of timeoutMillis (20 s by default) between
                                 // languages, including after a failure.
                                 Thread.sleep(timeoutMillis);
                             } catch (InterruptedException e) {
                                 // An interrupt ends the thread because the exception escapes
                                 // run(). The finally block still runs, but the code after the
                                 // loop does not, so logThreadDone is called here. The other
                                 // workers follow the same pattern.
                                 appendLog("interrupted, ending OCR queue:" + ocrLanguageQueue.size(), false);
                                 Log.e(logTag, "interrupted, ending OCR queue:" + ocrLanguageQueue.size());
                                 logThreadDone("OCR", 1, computerEventCount);
                                 Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                 throw new RuntimeException(e);
                             } catch (Exception e) {
                                 appendLog("doOCR. " + e.getMessage(), true);
                                 Log.e(logTag, "doOCR ex:" + e.getMessage());

                                 // loop continues
                             }
                             finally
                             {
                                 MainActivity.setBusy(16, false);
                                 notifyFinished(false);
                                 notifyAlert((ocrLanguageQueue.size() > 0), "");
                             }
                         }


                         // This reads the field, so it interrupts whichever thread the field holds
                         // when this loop ends after a stop.
                         computerThread.interrupt();
                         logThreadDone("OCR", 1, computerEventCount);
                     }
                 }
             );

                computerThread.setName( String.format("%s.OCR", logTag) );
                computerThread.start();
            }

            if (contentThread == null || !contentThread.isAlive() || (attempts & 2) == 0) {
                contentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++pdfEventCount;
                        logThreadStart("PDF", 2, pdfEventCount);

                        while (!stopped) {
                            try {
                                // Only the pause is checked here. Unlike OCR, PDF work does not
                                // wait for observing.
                                if (stopped || (MainActivity.isPdfPaused())) {
                                    Thread.sleep(timeoutMillis);
                                    continue;
                                }

                                if (stopped) break;
                                if (host != null) {
                                    host.hideKeyboard();
                                }
                                String filename = pdfQueue.take();

                                if (stopped) break;
                                if (filename.isEmpty()) continue;

                                // If processPdf throws, clearError is skipped, and the error mark
                                // stays until the next file clears it.
                                pdfProcessor.setError();

                                if (processPdf(filename)) {
                                    appendLog("doPDF done " + filename, false);
                                }

                                pdfProcessor.clearError();

                                if (isSuspended() && pdfQueue.size() == 0) {
                                    notifyWorkFinished();
                                }
                                Thread.sleep(shortDelayMs);

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending PDF queue:" + pdfQueue.size(), false);
                                logThreadDone("PDF", 2, pdfEventCount);

                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doPDF. " + e.getMessage(), true);

                                // loop continues
                            }
                        }

                        contentThread.interrupt();
                        logThreadDone("PDF", 2, pdfEventCount);
                    }
                });
                contentThread.setName(String.format("%s.PDF", logTag));
                contentThread.start();
            }

            if (workerThread == null || !workerThread.isAlive() || (attempts & 4) == 0) {
                workerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++emailRunCount;
                        logThreadStart("Email", 4, emailRunCount);

                        while (!stopped) {
                            try {
                                // Email waits until observing is on and feature 4 is enabled.
                                while (!stopped && (!isObserving() || !MainActivity.isFeatureEnabled(4))) {
                                    Thread.sleep(timeoutMillis);
                                }

                                if (stopped) break; // finally block will clean up

                                if (host != null) {
                                    host.hideKeyboard();
                                }
                                String path = emailQueue.take();

                                if (stopped) break; // finally block will clean up
                                if (path.isEmpty()) continue;

                                // emailBusy is set before the extension check, so the check below
                                // has to reset it.
                                emailBusy = true;

                                // Only .cld paths are sent. Any other path is dropped from the
                                // queue.
                                if (!path.endsWith(".cld")) {
                                    emailBusy = false;
                                    continue;
                                }

                                // A failed send is not requeued.
                                if (sendEmailFile(path)) {
                                    notifyDestination(DestinationType.Email);
                                }

                                emailBusy = false;
                                if (isSuspended() && emailQueue.size() == 0) {
                                    notifyWorkFinished();
                                }

                                Thread.sleep(shortDelayMs);

                            } catch (InterruptedException e) {
                                appendLog("doEmail InterruptedException" + (e.getMessage() == null ? " null" : e.getMessage()), true);
                                logThreadDone("Email", 4, emailRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doEmail. " + e.getMessage(), true);

                                // loop continues
                            }
                            finally
                            {
                                MainActivity.setBusy(2, false);
                                notifyFinished(false);
                            }
                        }

                        workerThread.interrupt();
                        logThreadDone("Email", 4, emailRunCount);
                    }
                });

                workerThread.setName(String.format("%s.Email", logTag));
                workerThread.start();
            }

            if (computerThread2 == null || !computerThread2.isAlive() || (attempts & 8) == 0) {
                computerThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ++computerRunCount;
                        logThreadStart("Computer", 8, computerRunCount);
                        // ── Wait for first network enable signal ─────────────────────────
                        try {
                            // The Computer thread blocks until the watchdog handles bit 0x100. The
                            // value taken is ignored, and the queue is read only this once.
                            boolean first = flagQueue.take();
                        } catch( InterruptedException e)
                        {
                            logThreadDone("Computer", 8, computerRunCount);
                            // canceled is set so that an interrupt during the first wait also ends
                            // the thread's loop.
                            canceled = true;
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }

                        // This loop is controlled by canceled, not by stopped. stopped is checked
                        // only after the wait below ends, so a stop while the queue is empty is
                        // not noticed here.
                        while (!canceled) {
                            try {
                                // The thread waits while the queue is empty or the network type is
                                // UKNOWN. A null network does not hold the wait.
                                while (!canceled && (( network != null && network.getNetworkType() == Go2GetNetwork.NetworkType.UKNOWN) || computerQueue.size() == 0)) {
                                    Thread.sleep(timeoutMillis);
                                }

                                if (canceled || stopped) break; // finally block will clean up
                                if (host != null) {
                                    host.hideKeyboard();
                                }

                                if ( computerQueue.size() > 0 && network == null && MainActivity.computerEnabled ) {
                                    startGNetwork(true);    // restart if stopped
                                }

                                String currentProtocol = network.getProtocolName();

                                String filename = "";

                                // The deque's iterator is weakly consistent, so files added during
                                // the scan do not break it. Files are tried in queue order, and
                                // the first one whose channel opens is taken.
                                Iterator<String> iterator = computerQueue.iterator();

                                while (iterator.hasNext()) {
                                    String pdfFile = iterator.next();
                                    CloudShareInfo channel = getShareInfo(pdfFile);

                                    if (channel == null) continue;

                                    // With a protocol active, a file of a different protocol is
                                    // skipped unless it has an address and observing is on.
                                    if( currentProtocol != null && !currentProtocol.isEmpty() ) {

                                        // Another protocol is only tried when an address is configured
                                        if (!currentProtocol.equalsIgnoreCase(channel.getFirst())
                                                && (channel.getThird().isEmpty() || !isObserving())) {
                                            continue;
                                        }

                                        FlagHolder shouldRetry = new FlagHolder(false);

                                        // A null channel with shouldRetry false skips the file.
                                        // With shouldRetry true, the thread waits 10 s and tries
                                        // exactly once more. Each retried file adds those 10 s to
                                        // the scan.
                                        if (network.getChannel(channel.getFirst(), channel.getSecond(), channel.getTag(), channel.getThird(), shouldRetry) == null) {
                                            if( !shouldRetry.value) {
                                                continue;
                                            }

                                            // Wait once and try again
                                            Thread.sleep(10000L);
                                            if (network.getChannel(channel.getFirst(), channel.getSecond(), channel.getTag(), channel.getThird(), shouldRetry) == null)
                                            {
                                                // retry also didn't work
                                                continue;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // With no current protocol, a file is tried only on a
                                        // mobile network, only when mobile use is enabled, and
                                        // only when it has an address.
                                        if( network.getNetworkType() != Go2GetNetwork.NetworkType.MOBILE )
                                        {
                                            continue;
                                        }

                                        // mobile network
                                        if( !isUseMobileEnabled() )
                                        {
                                            continue;
                                        }

                                        if( channel.getThird().isEmpty()) {
                                            continue;
                                        }

                                        FlagHolder shouldRetry = new FlagHolder(false);

                                        if (network.getChannel(channel.getFirst(), channel.getSecond(), channel.getTag(), channel.getThird(), shouldRetry) == null) {
                                            if (!shouldRetry.value) {
                                                continue;
                                            }

                                            // Wait once and try again
                                            Thread.sleep(10000L);
                                            if (network.getChannel(channel.getFirst(), channel.getSecond(), channel.getTag(), channel.getThird(), shouldRetry) == null) {
                                                // retry also didn't work
                                                continue;
                                            }
                                        }
                                    }

                                    // everything good, so do rest of processing
                                    filename = pdfFile;
                                    break;
                                }

                                // remove(Object) drops only the first matching entry, so a
                                // duplicate path stays queued. The path leaves the queue before
                                // the upload, and a failed upload does not put it back.
                                if (!filename.isEmpty()) {
                                    // got an item, so remove from queue
                                    computerQueue.remove(filename);

                                    if (stopped || canceled) break; // finally block will clean up
                                    if (filename.isEmpty()) continue;

                                    computerBusy = true;
                                    boolean success = uploadToComputer(filename);
                                    if (success) {
                                        notifyDestination(DestinationType.Computer);
                                    }
                                    computerBusy = false;
                                    if (isSuspended() && computerQueue.size() == 0) {
                                        notifyWorkFinished();
                                    }
                                    // The thread waits shortShort 5 s after a success and 20 s
                                    // after a failure, using the default delays.
                                    Thread.sleep(success ? shortDelayMs : timeoutMillis);
                                    continue;
                                }

                                // When no queued file had a usable channel, the thread rescans
                                // after timeoutMillis.
                                Thread.sleep(timeoutMillis);

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending computer queue:" + computerQueue.size(), false);
                                logThreadDone("Computer", 8, computerRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doComputer. " + e.getMessage(), true);

                                // loop continues
                            }
                            finally
                            {
                                MainActivity.setBusy(4, false);
                                notifyFinished(false);
                            }
                        }

                        computerThread2.interrupt();
                        logThreadDone("Computer", 8, computerRunCount);
                    }
                });
                computerThread2.setName(String.format("%s.Computer", logTag));
                computerThread2.start();
            }

            if (gdriveThread == null || !gdriveThread.isAlive() || (attempts & 0x10) == 0) {
                gdriveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++gdriveRunCount;
                        logThreadStart("GDrive", 16, gdriveRunCount);
                        while (!stopped) {
                            try {
                                // The observing check runs only before take(). Once blocked in
                                // take(), a file is handled even if observing has turned off.
                                if (stopped || !isObserving()) {
                                    Thread.sleep(timeoutMillis);
                                    continue;
                                }

                                if (stopped) break;

                                String filename = gdriveQueue.take();

                                if (stopped) break;
                                if (filename.isEmpty()) continue;



                                handleGDriveFile(filename);

                                if (isSuspended() && gdriveQueue.size() == 0) {
                                    notifyWorkFinished();
                                }

                                // The destination is notified after every file. Any result of
                                // handleGDriveFile is not used.
                                notifyDestination(DestinationType.GDrive);

                                Thread.sleep(shortDelayMs);

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending gdrive queue:" + gdriveQueue.size(), false);
                                logThreadDone("GDrive", 16, gdriveRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doGDrive. " + e.getMessage(), true);

                                // loop continues
                            }
                        }

                        gdriveThread.interrupt();
                        logThreadDone("GDrive", 16, gdriveRunCount);
                    }
                });

                gdriveThread.setName(String.format("%s.GDrive", logTag));
                gdriveThread.start();
            }

            if (smartphoneThread == null || !smartphoneThread.isAlive() || (attempts & 0x20) == 0) {
                smartphoneThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++smartphoneRunCount;
                        logThreadStart("Smartphone", 32, smartphoneRunCount);
                        // Smartphone and SDCard have no observing wait and no pause between items.
                        while (!stopped) {
                            try {
                                if (host != null) {
                                    host.hideKeyboard();
                                }
                                String path = smartphoneQueue.take();

                                if (stopped) break; // finally block will clean up
                                if (path.isEmpty()) continue;

                                smartphoneBusy = true;
                                if (copyToSmartphone(path)) {
                                    notifyDestination(DestinationType.Smartphone);
                                }
                                smartphoneBusy = false;
                                if (isSuspended() && smartphoneQueue.size() == 0) {
                                    notifyWorkFinished();
                                }

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending smartphone queue:" + smartphoneQueue.size(), false);
                                appendLog("Leaving the Smartphone thread.", false);
                                logThreadDone("Smartphone", 32, smartphoneRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doSmartphone. " + e.getMessage(), true);

                                // loop continues
                            }
                            finally
                            {
                                MainActivity.setBusy(1, false);
                                notifyFinished(false);
                            }
                        }

                        smartphoneThread.interrupt();
                        logThreadDone("Smartphone", 32, smartphoneRunCount);
                    }
                });

                smartphoneThread.setName(String.format("%s.Smartphone.%s", logTag, instanceTag));
                smartphoneThread.start();
            }

            // Below API level 21 this thread never starts, so sdCardQueue is not drained.
            if (Build.VERSION.SDK_INT >= 21 && (sdCardThread == null || !sdCardThread.isAlive() || (attempts & 0x40) == 0)) {
                sdCardThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++sdCardRunCount;
                        logThreadStart("SDCard", 64, sdCardRunCount);
                        while (!stopped) {
                            try {
                                if (host != null) {
                                    host.hideKeyboard();
                                }
                                String path = sdCardQueue.take();

                                if (stopped) break; // finally block will clean up
                                if (path.isEmpty()) continue;

                                sdCardBusy = true;
                                StringBuilder builder = new StringBuilder();
                                if (copyToSdCard(host.getSdCardRoot(), path, builder)) {
                                    notifyDestination(DestinationType.SDCard);
                                }
                                sdCardBusy = false;
                                if (isSuspended() && sdCardQueue.size() == 0) {
                                    notifyWorkFinished();
                                }

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending sdcard queue:" + sdCardQueue.size(), false);
                                appendLog("Leaving the SDCard thread.", false);
                                logThreadDone("SDCard", 64, sdCardRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doSDCard. " + e.getMessage(), true);

                                // loop continues
                            }
                            finally
                            {
                                MainActivity.setBusy(256, false);
                                notifyFinished(false);
                            }
                        }

                        sdCardThread.interrupt();
                        logThreadDone("SDCard", 64, sdCardRunCount);
                    }
                });

                sdCardThread.setName(String.format("%s.SDCard.%s", logTag, instanceTag));
                sdCardThread.start();
            }

            if (rawThread == null || !rawThread.isAlive() || (attempts & 0x80) == 0) {
                rawThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Busy flag 32 is cleared before the loop, so the flag does not carry over
                        // from an earlier Raw thread.
                        MainActivity.setBusy(32, false);
                        ++rawRunCount;
                        logThreadStart("Raw", 128, rawRunCount);
                        while (!stopped) {
                            try {
                                if (host != null) {
                                    host.hideKeyboard();
                                }

                                // Raw work waits while busy flag 128 is set, polling every
                                // rawPollDelayMs (1 s by default). This inner catch ends the
                                // thread itself on interrupt.
                                while (!stopped && MainActivity.isBusy(128)) {
                                    try {
                                        Thread.sleep(rawPollDelayMs);
                                    } catch (InterruptedException e) {
                                        appendLog("Leaving the Raw thread.", false);
                                        logThreadDone("Raw", 128, rawRunCount);
                                        Thread.currentThread().interrupt();
                                        throw new RuntimeException(e);
                                    }
                                }

                                if (stopped) break; // finally block will clean up

                                String path = pendingQueue.take();

                                if (stopped) break; // finally block will clean up
                                if (path.isEmpty()) continue;

                                // Busy flag 32 is held while a group is parsed. The finally block
                                // clears it even on the continue below.
                                if (isRawGroupFile(path)) {
                                    StringBuilder groupName = new StringBuilder();
                                    StringBuilder details = new StringBuilder();
                                    MainActivity.rawCaptureState = getRawCaptureState();
                                    MainActivity.setBusy(32, true);
                                    notifyComplete();
                                    int parsed = parseRawClosedGroup(path, groupName, details);
                                    if (parsed > 0) {
                                        int pending = getPendingCaptureCount();
                                        // The second argument is the count left after this group.
                                        // For example, 10 pending with 4 parsed passes 6.
                                        onRawGroupParsed(groupName.toString(), pending - parsed);
                                        updateCaptureCount(pending);
                                        postFlag(activeWorkers);
                                    }
                                    continue;
                                }

                                // Failed group loads are counted per path. The first and second
                                // failures store 1 and 2 and requeue the path at the tail. The
                                // third failure deletes the file, forgets the count and does not
                                // requeue it.
                                if (isCgFile(path) && !loadClosedGroup(path)) {
                                    // Give up on a group after three failed attempts
                                    if (!rawRetryCounts.containsKey(path)) {
                                        rawRetryCounts.put(path, 1);
                                    } else {
                                        int retries = rawRetryCounts.get(path) + 1;
                                        rawRetryCounts.put(path, retries);
                                        if (retries >= 3) {
                                            File file = new File(path);
                                            if (file.exists()) {
                                                deleteFileSafely(file);
                                            }
                                            rawRetryCounts.remove(path);
                                            continue;
                                        }
                                    }
                                    // The path goes to the tail, so other pending files run first.
                                    // It is retried with no pause beyond the busy wait.
                                    pendingQueue.addLast(path);
                                    appendLog(String.format("Failed to parse RawClosedGroup. Will retry later. Path:%s", path), true);
                                }

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending Raw", false);
                                appendLog("Leaving the Raw thread.", false);
                                logThreadDone("Raw", 128, rawRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("Raw. " + e.getMessage(), true);

                                // loop continues
                            }
                            finally
                            {
                                MainActivity.setBusy(32, false);
                                notifyComplete();
                            }
                        }

                        rawThread.interrupt();
                        logThreadDone("Raw", 128, rawRunCount);
                    }
                });

                rawThread.setName(String.format("%s.Raw", logTag));
                rawThread.start();
            }

            if (cleanupThread == null || !cleanupThread.isAlive() || (attempts & 0x100) == 0) {
                cleanupThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++cleanupRunCount;
                        logThreadStart("Cleanup", 256, cleanupRunCount);
                        while (!stopped) {
                            try {
                                String path = cleanupQueue.take();

                                if (stopped) break;
                                if (path.isEmpty()) continue;

                                // Cloud transfer files are finished rather than deleted, and the
                                // destination type of the path is refreshed.
                                if (isCloudTransferFile(path)) {
                                    finishCloudTransfer(path);
                                    DestinationType type = getDestinationType(path);
                                    notifyDestination(type);
                                    continue;
                                }

                                // Requeue whatever could not be deleted yet
                                File file = new File(path);
                                // A folder or file that could not be deleted goes back to the tail
                                // and is retried when reached, with no pause. A path that is
                                // neither a file nor a folder is dropped.
                                if (file.isDirectory()) {
                                    if (!deleteFolder(file)) {
                                        cleanupQueue.add(path);
                                    }
                                    continue;
                                }
                                if (file.isFile() && !deleteFileSafely(file)) {
                                    cleanupQueue.add(path);
                                }

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending polling counter", false);
                                appendLog("Leaving the Cleanup thread.", false);
                                logThreadDone("Cleanup", 256, cleanupRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("Cleanup. " + e.getMessage(), true);

                                // loop continues
                            }
                        }

                        cleanupThread.interrupt();
                        logThreadDone("Cleanup", 256, cleanupRunCount);
                    }
                });

                cleanupThread.setName(String.format("%s.Cleanup", logTag));
                cleanupThread.start();
            }

            if (logThread == null || !logThread.isAlive() || (attempts & 0x200) == 0) {
                logThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++logRunCount;
                        logThreadStart("Log", 512, logRunCount);
                        while (!stopped) {
                            try {
                                String message = logQueue.take();

                                if (stopped) break;
                                if (message.isEmpty()) continue;

                                // Log lines are written on this thread, so callers do not block on
                                // file I/O.
                                writeLog(message, true);

                            } catch (InterruptedException e) {
                                // Failures here go to Log.e and not back into the log file.
                                Log.e(logTag, "interrupted, ending mThreadLog");
                                writeLog("Leaving the Log thread.", false);
                                logThreadDone("Log", 512, logRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                Log.e(logTag, "LogAsync. " + e.getMessage());

                                // loop continues
                            }
                        }

                        logThread.interrupt();
                        logThreadDone("Log", 512, logRunCount);
                    }
                });

                logThread.setName(String.format("%s.LogAsync", logTag));
                logThread.start();
            }

            if (watchdogThread == null || !watchdogThread.isAlive() || (attempts & 0x400) == 0) {
                watchdogThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++watchdogRunCount;
                        logThreadStart("Watchdog", 1024, watchdogRunCount);
                        // The no-media folders are created once for each watchdog thread start.
                        createNoMediaFolders();
                        while (!stopped) {
                            try {
                                // Collect all requested events
                                int events = watchdogQueue.take();
                                while (watchdogQueue.size() > 0) {
                                    events |= watchdogQueue.take();
                                }

                                if (stopped) break;

                                // eventMask keeps every bit that a handler below leaves set, so
                                // that work is retried on the next pass. 0x1000, 0x2000 and 0x400
                                // stay set until their work is done.
                                eventMask |= events;

                                // The configuration is reloaded first, so every later handler in
                                // this pass sees the new settings.
                                if (!stopped && (eventMask & 0x200) > 0) {
                                    reloadConfiguration();
                                    eventMask &= ~0x200;
                                }
                                // This is the only place shown that feeds flagQueue. The Computer
                                // thread does nothing until this bit has been handled once.
                                if (!stopped && (eventMask & 0x100) > 0) {
                                    flagQueue.add(true);
                                    eventMask &= ~0x100;
                                }
                                // The destinations are refreshed only when the network type has
                                // actually changed.
                                if (!stopped && (eventMask & 2) > 0) {
                                    eventMask &= ~2;
                                    int networkState = getNetworkState();
                                    if (!stopped && lastNetworkType != networkState) {
                                        lastNetworkType = networkState;
                                        // Opening in append mode leaves the content in place when
                                        // the stream opens, and truncate(0) then empties it in
                                        // place. For example, a batchSize of 3 empties the log
                                        // once it passes 3,000,000 bytes. The limit is an int
                                        // product, so it stays in range for a batchSize up to
                                        // 2147.
                                        notifyDestination(DestinationType.None);
                                    }
                                }
                                // A recompute replaces bits 8 and 0x20 with the new flags rather
                                // than adding to them. For example, a mask holding 0x20 with new
                                // flags of 8 ends up holding 8 and not 0x20. 0x80 is cleared last,
                                // so a 0x80 inside the new flags is dropped too.
                                if (!stopped && (eventMask & 0x80) > 0) {
                                    activeWorkers = computeConversionFlags();
                                    eventMask &= ~8;
                                    eventMask &= ~0x20;
                                    eventMask |= activeWorkers;
                                    eventMask &= ~0x80;
                                }
                                // When checkDiskSpace returns true, a 0 is queued, so the next
                                // take() returns at once after the sleep.
                                if (!stopped && checkDiskSpace()) {
                                    watchdogQueue.add(0);
                                    notifyComplete();
                                }
                                if (!stopped && (eventMask & 1) > 0) {
                                    eventMask &= ~1;
                                    refreshStatus();
                                }
                                if (!stopped && (eventMask & 0x800) > 0) {
                                    eventMask &= ~0x800;
                                    refreshSettings();
                                }
                                // These bits stay set while their lists are non-empty, and they
                                // are cleared only on a pass that finds the list empty.
                                if (!stopped && (eventMask & 0x1000) > 0) {
                                    if (transferTasks.size() == 0) {
                                        eventMask &= ~0x1000;
                                    } else {
                                        processTransferTasks();
                                    }
                                }
                                if (!stopped && (eventMask & 0x2000) > 0) {
                                    if (pendingUuids.size() == 0) {
                                        eventMask &= ~0x2000;
                                    } else {
                                        processPendingUuids();
                                    }
                                }
                                if (!stopped && (eventMask & 4) > 0) {
                                    markFailedTransfers();
                                    eventMask &= ~4;
                                }
                                if (!stopped && (eventMask & 0x10) > 0) {
                                    if (host != null) {
                                        host.showPdfStatus(pdfProcessor.getStatus(), pdfProcessor.getStatusText());
                                    }
                                    eventMask &= ~0x10;
                                }
                                // Only one pair is handled per pass, and only while observing is
                                // on.
                                if (!stopped && isObserving() && pendingPairs.size() > 0) {
                                    Pair<String, String> pair = pendingPairs.remove(0);
                                    processPendingPair(pair.first, pair.second);
                                }
                                // The bit is cleared only when verification succeeds. A failure
                                // leaves it set for the next pass.
                                if (!stopped && (eventMask & 0x400) > 0) {
                                    if (isObserving() && !ocrLanguageFile.isEmpty()) {
                                        StringBuilder builder = new StringBuilder();
                                        if (verifyOcrLanguage(ocrLanguageFile, builder)) {
                                            eventMask &= ~0x400;
                                            if (!builder.toString().isEmpty()) {
                                                showStatus(4096, builder.toString());
                                            }
                                        }
                                    } else {
                                        // While observing is off or no language file is set, the
                                        // request is posted again instead of being kept as a plain
                                        // bit.
                                        postFlag(1024);
                                    }
                                }

                                // There are watchdogDelayMs (10 s by default) between passes.
                                Thread.sleep(watchdogDelayMs);

                                // Keep polling while events were handled
                                if (events != 0 && watchdogQueue.size() == 0) {
                                    // Only a pass started by a non-zero request posts a follow-up
                                    // 0. The follow-up pass has events 0 and posts nothing more,
                                    // so the sticky bits are retried about watchdogDelayMs later
                                    // and then wait for the next posted event.
                                    watchdogQueue.add(0);
                                }

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending polling counter", false);
                                appendLog("Leaving the Watchdog thread.", false);
                                logThreadDone("Watchdog", 1024, watchdogRunCount);
                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("watchdog. " + e.getMessage(), true);

                                // loop continues
                            }
                        }

                        watchdogThread.interrupt();
                        logThreadDone("Watchdog", 1024, watchdogRunCount);
                    }
                });

                watchdogThread.setName(String.format("%s.Watchdog", logTag));
                watchdogThread.start();
            }

            // The network starts last, after every worker is running.
            startGNetwork(MainActivity.gNetworkEnabled);
        }
    }
}
