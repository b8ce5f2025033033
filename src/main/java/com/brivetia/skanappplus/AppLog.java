package com.brivetia.skanappplus;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.util.Pair;

import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.DbInstance;
import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.network.ChannelListener;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.network.ItemInfo;
import com.brivetia.skanappplus.pdf.ErrorStatus;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

// A FileObserver that watches the app's storage folders and holds the queues, flags and
// worker threads used by its background tasks.
public class AppLog extends FileObserver {
	public static final int EVENT_ACCESS = 1;
	public static final int EVENT_MODIFY = 2;
	
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;
	/**
	 * Equal to FileObserver.CREATE. The constructor passes it as the only event to watch.
	 */
	public static final int CREATE_MASK = 256;
    public static final int FLAG_512 = 512;
	public static final int FLAG_1024 = 1024;
	public static final int FLAG_8192 = 8192;

	/**
	 * PendingItem holds a path with its success and flagged state, and is stored in sharedPdfs.
	 */
	static class PendingItem {
        public PendingItem(boolean success, String path, boolean flagged)
        {
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
		
		public boolean success;
		public String path;
		public boolean flagged;
	}
	
	public static final String TASK_TYPE = "TASK_TYPE";
	public static final String TASK_GET_THUMBNAIL = "TASK_GET_THUMBNAIL";
	public static final String THUMB_SIZE = "THUMB_SIZE";
	public static final String WIFI = "WIFI";
	public static final String COMPUTER = "COMPUTER";
	public static final String COMPUTER_GUID = "COMPUTER_GUID";
	public static final String ROOT_FOLDER = "ROOT_FOLDER";
	public static final String FILE_NAME = "FILE_NAME";
	private static File logFile;

    private static final String EMAIL_CONFIG_FILE = "Email.cfg";
	private static final String COMPUTER_CONFIG_FILE = "Computer.cfg";
    private static final String GDRIVE_CONFIG_FILE = "GDrive.cfg";
    private static final String SMARTPHONE_CONFIG_FILE = "Smartphone.cfg";
    private static final String SDCARD_CONFIG_FILE = "SDCard.cfg";
    private static final String PDF_CONFIG_FILE = "PDF.cfg";

    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    public static final String CLOUD_FOLDER = "SkanAppPlus/Cloud";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";
    public static final String PENDING_RAW_FOLDER = "SkanAppPlus/PendingRaw";
    public static final String FAILED_FOLDER = "SkanAppPlus/Failed";
	public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String STORAGE_DIR = "SkanAppPlus/Storage";
    public static final String TESSDATA_DIR = "tessdata";
    public static final String THUMBNAILS_DIR = ".thumbnails";
    public static final String DOWNLOADS_DIR = "Downloads";

	/**
	 * The tag carries the class-load time, so log lines from different process runs can be told
	 * apart.
	 */
	private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    /**
     * The timings are in milliseconds: 20 s, 5 s, 10 s and 1 s.
     */
    public static int timeoutMillis = 20000;
	public static int shortDelayMs = 5000;
	public static int RETRY_DELAY_MS = 10000;
    public static int pollIntervalMs = 1000;
	public static PageMargins cropHelper = new PageMargins();
	public static boolean cancelled = false;
    private static String currentFolder = null;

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
    private static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

	private static List<String> pendingNames = new ArrayList<String>();
	
	private static List<StringTable> pendingComputerFiles = new ArrayList<StringTable>();
	private static List<UUID> pendingComputerUuids = new ArrayList<UUID>();
	private static String languageFile = "english.txt";
	
	/**
	 * sharedPdfsLock is kept alongside this table for guarding it.
	 */
	private static Hashtable<String, PendingItem> sharedPdfs = new Hashtable<String, PendingItem>();
	private static Object sharedPdfsLock = new Object();
	private static volatile boolean isScanning = true;
    private static Hashtable<String, Integer> cloudCountCache = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> retryCounts = new Hashtable<String, Integer>();

	private static HashMap<String, CloudParcel> pendingParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> cloudParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> gdriveParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> smartphoneParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> pendingReplyParcels = new HashMap<String, CloudParcel>();

	private static volatile int activeWorkers = 0;
    private static boolean initialized = false;

	public static volatile boolean cancelRequested = false;
	public static volatile double progressValue = 0;
    public static volatile double progressMax = 0;
	public static long bytesCopied = 0;
    public static long bytesTotal = 0;
    public static String OCR_VERIFIED_FILE = "ocr.verified";

    private static int emailEventCount = 0;
	private static int computerEventCount = 0;
	private static int computerRunCount = 0;
    private static int gdriveRunCount = 0;
	private static int emailRunCount = 0;
    private static int pdfEventCount = 0;
    private static int contentEventCount = 0;
    private static int cloudEventCount = 0;
    private static int tempEventCount = 0;
    private static int cleanupRunCount = 0;
    private static int errLogEventCount = 0;
    private static int rawRunCount = 0;

    private static volatile int eventMask = 0;

    public static volatile ErrorStatus pdfProcessor = new ErrorStatus();

	private static ArrayList<Pair<String, String>> pendingPairs = new ArrayList<Pair<String, String>>();

    private static final Object bitmapLock = new Object();
    private static final Object lockComputer = new Object();
    private static final Object lockGDrive = new Object();
    private static final Object lock = new Object();
    private static final Object downloadLock = new Object();
    private static final Object dispatchLock = new Object();
    private static final Object lockFailed = new Object();
    private static final Object lock2 = new Object();
    private static final Object lockStorage = new Object();
    private static final Object lockRaw = new Object();
    private static final Object PDF_LOCK = new Object();
    private static final Object lockCloud = new Object();
    private static final Object lock3 = new Object();
    private static final Object lock4 = new Object();
    private static final Object lockThumb = new Object();

    private static final Hashtable<String, Integer> knownFileSizes = new Hashtable<>();

	private MessageDisplay host;
    public final String SPL_EXTENSION = ".spl";
	private final int MILLION = 1000000;
    public final int maxRetries2 = 1;

    public final int FLAG_VALUE_2 = 2;
    public final int FLAG_VALUE_4 = 4;
    public final int FLAG_VALUE_8 = 8;
    public final int FLAG_VALUE_16 = 16;
    public final int eventMask2 = 32;
    public final int FLAG_VALUE_64 = 64;
    public final int FLAG_VALUE_128 = 128;
    public final int FLAG_VALUE_256 = 256;
    public final int FLAG_VALUE_512 = 512;
    public final int FLAG_VALUE_1024 = 1024;
    public volatile int attempts = 0;

	private volatile boolean observing = false;

	final int maxAttachments = 3;
    private HashMap<String, Integer> idMap = new HashMap<String, Integer>();

    private int maxRetries = 3;
    private int retryDelayMs = 1000;
    private volatile int lastNetworkType = 0;

	private int batchSize = 1;
	private String currentFile = "";
	
	private Thread cloudThread = null;
	private Thread computerThread = null;
    private Thread computerThread2 = null;
    private Thread gdriveThread = null;
    private Thread workerThread = null;
    private Thread pdfThread = null;
    private Thread contentThread = null;
    private Thread cloudThread2 = null;
    private Thread tempThread = null;
    private Thread cleanupThread = null;
    private Thread errLogThread = null;
    private Thread rawThread = null;

    private volatile boolean canceled = false;
	private volatile boolean stopped = false;
    private String computerGuid = "";
	private volatile boolean cancelled2 = false;
	private volatile boolean emailBusy = false;
    private volatile boolean smartphoneBusy = false;
    private volatile boolean pdfPending = false;
    private volatile boolean computerBusy = false;

	private Go2GetNetwork network = null;
	private ItemInfo networkListener = null;
    private String folderMimeType = "application/vnd.google-apps.folder";

	private final ChannelListener channelListener = new ChannelListener() {
		@Override
		public void onStatus(String channelName, String state) {
			Log.e(logTag, String.format("onFatalError. Channel:%s Error:%s", channelName, state));
		}

        @Override
        public boolean onChannelMessage(ChannelMessageType type, Object obj)
        {
            boolean handled = true;
            // False is returned only for types not listed below. Every listed type counts as
            // handled, even where nothing is done with the object.
            switch (type)
            {
                case Error:
                    String err = (String)obj;
                    break;

                case NewSqlInstance:
                    ((DbInstance)obj).setEnabled(true);
                    break;

                case SqlInstanceIsDown:
                    ((DbInstance)obj).setEnabled(false);
                    break;

                case PendingContentCountChanged:
                    int count = (int)obj;
                    break;

                case Message:
                    Message2 msg = (Message2)obj;
                    switch (msg.getType())
                    {
                        default:
                            break;
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    };

    private String contentDir;
    private String configDir;
    private String rootPath;
    private String cloudDir2;
    private String pdfDir;
    private String errLogDir;
    private String pendingRawDir;
    private String failedDir;
    private String tempDir;
    private String storagePath;

    // Watches contentPath for created files; folder paths are kept with a trailing separator.
    public AppLog(String contentPath, String configPath, String rootPath, String cloudPath, String pdfPath,
                  String errLogPath, String pendingRawPath, String failedPath, String tempPath,
                  String storagePath, String computerGuid)
    {
        // The mask is 256, the same value as FileObserver.CREATE, so only files created in
        // contentPath raise events. Changes, moves and deletes there are not reported.
        super(contentPath, CREATE_MASK);
        contentDir = withTrailingSeparator(contentPath);
        configDir = withTrailingSeparator(configPath);
        this.rootPath = rootPath;
        cloudDir2 = withTrailingSeparator(cloudPath);
        pdfDir = withTrailingSeparator(pdfPath);
        errLogDir = withTrailingSeparator(errLogPath);
        pendingRawDir = withTrailingSeparator(pendingRawPath);
        failedDir = withTrailingSeparator(failedPath);
        tempDir = withTrailingSeparator(tempPath);
        this.storagePath = storagePath;
        // Known sizes are initialised last, after every folder field has been set.
        this.computerGuid = computerGuid;
        initKnownSizes();
    }

    public static void postFlag(int value) {
        // Posts accumulate as bits in eventMask; no method shown here ever clears them. The queue
        // keeps each post, repeats included, in the order they arrive. The flags are powers of
        // two, so OR-ing FLAG_16 and FLAG_64 gives 80, and each flag stays separable.
        eventMask |= value;
        eventQueue.add(value);
    }

    public static void postFlagWithName(int value, String name) {
        eventMask |= value;
        switch (value) {
            case FLAG_1024:
                break;

            // Only FLAG_2048 carries its name into pendingNames. The other listed values, and any
            // value not listed, just set the bit and are queued.
            case FLAG_2048:
                pendingNames.add(name);
                break;

            case FLAG_4096:
                break;

            case FLAG_8192:
                break;
        }
        eventQueue.add(value);
    }

	public static void postFlagWithFile(int value, StringTable file) {
        eventMask |= value;
        switch (value) {
            case FLAG_1024:
                break;

            case FLAG_2048:
                break;

            case FLAG_4096:
                // Only FLAG_4096 stores the file. It is appended, so files keep their posting
                // order.
                pendingComputerFiles.add(file);
                break;

            case FLAG_8192:
                break;
        }
        eventQueue.add(value);
	}

    public static void postFlagWithUuid(int value, UUID uuid) {
        eventMask |= value;
        switch (value) {
            case FLAG_1024:
                break;

            case FLAG_2048:
                break;

            case FLAG_4096:
                break;

            case FLAG_8192:
                // The uuid is inserted at index 0, so the most recent post comes first. That is
                // the reverse of pendingNames and pendingComputerFiles.
                pendingComputerUuids.add(0, uuid);
                break;
        }
        eventQueue.add(value);
    }
	
	public static void setLanguageFile(String value) {
        languageFile = value;
	}

    public static boolean isTaskRunnerBusy()
    {
        return cropHelper.isComplete();
    }

    public static void resetTaskRunner() {
        cropHelper.clear();
    }

    public static void queueNamePair(String key, String filePair) {
        Pair<String, String> newPair = new Pair(key, filePair);
        pendingPairs.add(newPair);
    }
	
	@Override
	public void finalize() {
		Log.e(logTag, "FINALIZE CALLED!!");
	}

    public static final int FLAG_ONE_MILLION = 1000000;

    /**
     * These are compile-time constants, so the switch cases above can use them even though they
     * are declared further down.
     */
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;

    public static final int EMAIL_TASK = 4;

	public void logExit()
	{
		Log.e(logTag, "onExit");
	}
	
	public boolean hasPendingWork() {
		if (isObserving()) {
			// While observing, the email, computer and pending queues count as work, together with
			// the busy flags. When not observing, only the smartphone, SD card, reply and PDF work
			// is checked.
			boolean pendingUpload = (emailQueue.size() > 0 || pendingParcels.size() > 0 || emailBusy || computerQueue.size() > 0 || cloudParcels.size() > 0 || computerBusy || smartphoneQueue.size() > 0 || smartphoneParcels.size() > 0 || smartphoneBusy || sdcardQueue.size() > 0 );
			// An error state in pdfProcessor counts as pending work. While it holds, this method
			// never returns false.
			boolean cloudQueues = (pendingReplyParcels.size() > 0 || pdfPending || pdfQueue.size() > 0 || pdfProcessor.isError() || ocrLanguageQueue.size() > 0);
			return (pendingUpload || cloudQueues || (pendingQueue.size() > 0));
		} else {
			return (smartphoneQueue.size() > 0 || smartphoneParcels.size() > 0 || sdcardQueue.size() > 0 || pendingReplyParcels.size() > 0 || pdfQueue.size() > 0 || pdfProcessor.isError());
		}
	}
	
	/**
	 * This read is synchronized on the instance, while setSuspended writes the volatile field
	 * without a lock.
	 */
	private synchronized boolean isSuspended() {
		return cancelled2;
	}

	public void setSuspended(boolean value) {
        // Only resuming posts an event (FLAG_16). Suspending just sets the flag and queues
        // nothing.
        cancelled2 = value;
		if (!value) {
			postFlag(FLAG_16);
		}
	}

    private void notifyWorkFinished()
    {
        try
        {
            // The host view is reloaded only once nothing is pending and a host is set. Failures
            // are logged and never reach the caller.
            if (!hasPendingWork())
            {
				if (host != null) {
					host.reloadView();
				}
            }
        }
        catch (Exception e)
        {
            Log.e(logTag, String.format("onWorkFinished. Ex:%s", e.getMessage()));
        }
    }
	
	private String withTrailingSeparator(String directory) {
		String result = "";
		if ((directory != null) && !directory.isEmpty()) {
			// A separator is added only when it is missing. For example, "/a/b" becomes "/a/b/"
			// and "/a/b/" stays as it is. A null or empty folder gives "", so any later
			// concatenation yields just the file name.
			String file_sep = (directory.endsWith(File.separator)) ? "" : File.separator;			
			result = String.format("%s%s", directory, file_sep);
		}
		return result;
	}

	private void queueUpload(String path, boolean computerOnly) {
		try {
			if (computerOnly) {
				// A computer-only path goes to the head of the deque, ahead of paths added with
				// add(), which go to the tail. Any exception is ignored, so the path is then
				// simply not queued.
				computerQueue.addFirst(path);
			} else {
                computerQueue.add(path);
            }
		} catch (Exception ex) {
		}
	}

	// Routes a file to the queue of its destination, picked by the prefix in its name.
	public boolean classifyAndQueueFile(String filePath) {
		boolean result = true;
		File file = new File(filePath);
        // The first prefix that matches wins, and it is looked for anywhere in the path, folders
        // included. A path holding both "Email_" and "PDF_" goes to the email queue. A true result
        // only means a prefix matched; the path may already have been queued.
        if (filePath.contains("Email_")) {
            // The duplicate check keeps a path that is already queued from being registered and
            // announced a second time.
            if (!emailQueue.contains(filePath)) {
                registerSharedFile(file);
                emailQueue.add(filePath);
                notifyDestination(DestinationType.Email);
            }

        } else if (filePath.contains("EmailM_")) {
            // Unlike the other branches, this one adds the path even if it is already queued. It
            // also neither registers the file nor notifies a destination.
            emailQueue.add(filePath);

        } else if (filePath.contains("Computer_")) {
			if (!computerQueue.contains(filePath)) {
				registerSharedFile(file);
				computerQueue.add(filePath);
				notifyDestination(DestinationType.Computer);
			}

        } else if (filePath.contains("GDrive_")) {
			if (!gdriveQueue.contains(filePath)) {
				registerSharedFile(file);
				gdriveQueue.add(filePath);
				notifyDestination(DestinationType.GDrive);
			}

		} else if (filePath.contains("Smartphone_")) {
            if (!smartphoneQueue.contains(filePath)) {
				registerSharedFile(file);
				smartphoneQueue.add(filePath);
				notifyDestination(DestinationType.Smartphone);
			}

		} else if (filePath.contains("SDCard_")) {
            if (!sdcardQueue.contains(filePath)) {
				registerSharedFile(file);
				sdcardQueue.add(filePath);
				notifyDestination(DestinationType.SDCard);
			}

		} else if (filePath.contains("PDF_") && !filePath.endsWith(".spl")) {
            if (!pdfQueue.contains(filePath)) {
                registerSharedFile(file);
                pdfQueue.add(filePath);
            }
		} else {
			result = false;
		}
		return result;
	}

 	private boolean isAlreadyCopied(String filePath) {
        boolean result = false;
        File file = new File(filePath);
        // Only the file name is compared against the cloud folder. A file with the same name from
        // any other folder also counts as copied.
        String copiedPath = String.format("%s%s", cloudDir2, file.getName());
        File destFile = new File(copiedPath);
        if (destFile.exists()) {
            result = true;
        }
        return result;
    }

	public boolean isExternalStorageMounted()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}

	public boolean isStorageReadable()
	{
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// A read-only mount counts as readable here, whereas isExternalStorageMounted accepts only
		// MEDIA_MOUNTED.
		if (Environment.MEDIA_MOUNTED.equals(state) ||  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			result = true;
		}
		return result;
	}

    public void waitForThreads()
    {
        try
        {
            // This blocks until the listed threads end, one after another, skipping null fields.
            // If the wait is interrupted, the remaining joins are skipped and the exception is
            // only logged.
            if (computerThread != null)
            {
                computerThread.join();
            }
            if (pdfThread != null)
            {
                pdfThread.join();
            }
            if (workerThread != null)
            {
                workerThread.join();
            }
            if (computerThread2 != null)
            {
                computerThread2.join();
            }
            if (gdriveThread != null)
            {
                gdriveThread.join();
            }
            if (contentThread != null)
            {
                contentThread.join();
            }
            if (cloudThread2 != null)
            {
                cloudThread2.join();
            }
            if (rawThread != null)
            {
                rawThread.join();
            }
            if (cleanupThread != null)
            {
                cleanupThread.join();
            }
            if (errLogThread != null)
            {
                errLogThread.join();
            }
            if (tempThread != null)
            {
                tempThread.join();
            }
        }
        catch (InterruptedException ex)
        {
            Log.e(logTag, String.format("waitThreadsDone. Ex:%s", ex.getMessage()));
        }
    }

}
