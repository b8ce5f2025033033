package com.brivetia.skanappplus;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Pair;
import androidx.documentfile.provider.DocumentFile;
import com.brivetia.skanappplus.messagefactory.ChannelMessageType;
import com.brivetia.skanappplus.messagefactory.DbInstance;
import com.brivetia.skanappplus.messagefactory.ImageMessage;
import com.brivetia.skanappplus.messagefactory.Message2;
import com.brivetia.skanappplus.messagefactory.MessageCodec;
import com.brivetia.skanappplus.network.ChannelListener;
import com.brivetia.skanappplus.network.Go2GetNetwork;
import com.brivetia.skanappplus.network.ItemInfo;
import com.brivetia.skanappplus.network.LogSink;
import com.brivetia.skanappplus.pdf.ErrorStatus;
import com.brivetia.skanappplus.pdf.PdfLimits;
import com.brivetia.skanappplus.pdf.PdfPageProcessor;
import com.brivetia.skanappplus.pdf.Position;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Skew;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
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
     * convertToPdf is the parsed Convert2Pdf value. pdfPath holds PDFPath only when convertToPdf is true and is
     * "" otherwise. pdfDestination records whether the destination type was PDF.
     */
	/**
	 * SharedPdfEntry holds a pdfPath with its convertToPdf and pdfDestination state, and is stored in sharedPdfs.
	 */
	static class SharedPdfEntry {
        public SharedPdfEntry(boolean convertToPdf, String pdfPath, boolean pdfDestination)
        {
            this.convertToPdf = convertToPdf;
            this.pdfPath = pdfPath;
            this.pdfDestination = pdfDestination;
        }
		
		public boolean convertToPdf;
		public String pdfPath;
		public boolean pdfDestination;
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
	/**
    * True only while autoCrop runs, reset in its finally block; static, so it is shared by all
    * instances.
    */
	public static boolean autoCropRunning = false;
    private static String lastTimeStamp = null;

    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<String>();

    private static LinkedBlockingDeque<Boolean> networkEnableQueue = new LinkedBlockingDeque<Boolean>();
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
     * Static and keyed by absolute parcel path. All access goes through sharedPdfsLock rather than
     * the Hashtable's own lock, so each check-then-put or check-then-remove stays atomic.
     */
	/**
	 * sharedPdfsLock is kept alongside this table for guarding it.
	 */
	private static Hashtable<String, SharedPdfEntry> sharedPdfs = new Hashtable<String, SharedPdfEntry>();
	private static Object sharedPdfsLock = new Object();
	private static volatile boolean isScanning = true;
    private static Hashtable<String, Integer> cloudCountCache = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> retryCounts = new Hashtable<String, Integer>();

	private static HashMap<String, CloudParcel> pendingParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> cloudParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> gdriveParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> smartphoneParcels = new HashMap<String, CloudParcel>();
	private static HashMap<String, CloudParcel> pendingReplyParcels = new HashMap<String, CloudParcel>();

	private static volatile int conversionFlags = 0;
    private static boolean initialized = false;

	/**
     * Set by checkDiskSpace when the estimated need exceeds free space; volatile because other
     * threads read it.
     */
	public static volatile boolean cancelRequested = false;
	public static volatile double progressValue = 0;
    public static volatile double progressMax = 0;
	public static long bytesCopied = 0;
    public static long bytesTotal = 0;
    public static String OCR_VERIFIED_FILE = "ocr.verified";

    private static int transferRunCount = 0;
	private static int ocrRunCount = 0;
	private static int computerRunCount = 0;
    private static int gdriveRunCount = 0;
	private static int emailRunCount = 0;
    private static int pdfRunCount = 0;
    private static int contentEventCount = 0;
    private static int cloudEventCount = 0;
    private static int tempEventCount = 0;
    private static int cleanupRunCount = 0;
    private static int errLogEventCount = 0;
    private static int rawRunCount = 0;

    private static volatile int eventMask = 0;

    public static volatile ErrorStatus pdfErrorStatus = new ErrorStatus();

	private static ArrayList<Pair<String, String>> pendingPairs = new ArrayList<Pair<String, String>>();

    private static final Object bitmapLock = new Object();
    private static final Object scaleBitmapLock = new Object();
    private static final Object jpegSaveLock = new Object();
    private static final Object pictureLock = new Object();
    private static final Object downloadLock = new Object();
    private static final Object dispatchLock = new Object();
    private static final Object rawPictureLock = new Object();
    private static final Object closedGroupLock = new Object();
    private static final Object lockStorage = new Object();
    private static final Object sdCardLock = new Object();
    private static final Object PDF_LOCK = new Object();
    private static final Object logFileLock = new Object();
    private static final Object urlDownloadLock = new Object();
    private static final Object computerUploadLock = new Object();
    private static final Object runningThreadFlagsLock = new Object();

    /**
     * Static and shared by every instance. Hashtable synchronizes each individual call.
     */
    private static final Hashtable<String, Integer> knownFileSizes = new Hashtable<>();

	private MessageDisplay host;
    public final String SPL_EXTENSION = ".spl";
	private final int MILLION = 1000000;
    public final int FLAG_VALUE_1 = 1;

    public final int FLAG_VALUE_2 = 2;
    public final int FLAG_VALUE_4 = 4;
    public final int FLAG_VALUE_8 = 8;
    public final int FLAG_VALUE_16 = 16;
    public final int FLAG_VALUE_32 = 32;
    public final int FLAG_VALUE_64 = 64;
    public final int FLAG_VALUE_128 = 128;
    public final int FLAG_VALUE_256 = 256;
    public final int FLAG_VALUE_512 = 512;
    public final int FLAG_VALUE_1024 = 1024;
    public volatile int runningThreadFlags = 0;

	private volatile boolean observing = false;

	final int maxAttachments = 3;
    private HashMap<String, Integer> binFileRetries = new HashMap<String, Integer>();

    private int maxRetries = 3;
    private int retryDelayMs = 1000;
    private volatile int lastNetworkType = 0;

	private int maxLogSizeMb = 1;
	private String currentOcrLanguage = "";
	
	private Thread transferThread = null;
	private Thread ocrThread = null;
    private Thread computerThread = null;
    private Thread gdriveThread = null;
    private Thread emailThread = null;
    private Thread pdfThread = null;
    private Thread pdfConvertThread = null;
    private Thread cloudThread2 = null;
    private Thread tempThread = null;
    private Thread cleanupThread = null;
    private Thread errLogThread = null;
    private Thread rawThread = null;

    private volatile boolean canceled = false;
	private volatile boolean stopped = false;
    private String computerGuid = "";
	private volatile boolean suspended = false;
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
    private String failedFolder;
    private String pdfDir;
    private String errLogDir;
    private String pendingRawDir;
    private String failedDir;
    private String tempDir;
    private String storagePath;

    // Watches cloudPath for created files; folder paths are kept with a trailing separator.
    public AppLog(String cloudPath, String pdfPath, String errLogPath, String failedPath, String tempPath,
                  String storagePath, String contentPath, String configPath, String pendingRawPath,
                  String rootPath, String computerGuid)
    {
        // The mask is 256, the same value as FileObserver.CREATE, so only files created in
        // cloudPath raise events. Changes, moves and deletes there are not reported.
        super(cloudPath, CREATE_MASK);
        contentDir = withTrailingSeparator(contentPath);
        configDir = withTrailingSeparator(configPath);
        this.rootPath = rootPath;
        failedFolder = withTrailingSeparator(failedPath);
        pdfDir = withTrailingSeparator(pdfPath);
        errLogDir = withTrailingSeparator(errLogPath);
        pendingRawDir = withTrailingSeparator(pendingRawPath);
        failedDir = withTrailingSeparator(failedPath);
        tempDir = withTrailingSeparator(tempPath);
        this.storagePath = storagePath;
        cloudDir = withTrailingSeparator(cloudPath);
        logFilePath = MainActivity.getLogFilePath();
        baseDir = tempDir;
        storageFolder = withTrailingSeparator(storagePath);
        configFolder = configDir;
        contentFolder = contentDir;
        this.pdfPath = pdfDir;
        // Known sizes are initialised last, after every folder field has been set.
        this.computerGuid = computerGuid;
        // The PDF names (getPdfFile) start with the computer link's key.
        gNetworkKey = computerGuid;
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

    public static boolean hasCropMargins()
    {
        return cropHelper.isComplete();
    }

    public static void clearCropMargins() {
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
			// An error state in pdfErrorStatus counts as pending work. While it holds, this method
			// never returns false.
			boolean cloudQueues = (pendingReplyParcels.size() > 0 || pdfPending || pdfQueue.size() > 0 || pdfErrorStatus.isError() || ocrLanguageQueue.size() > 0);
			return (pendingUpload || cloudQueues || (pendingQueue.size() > 0));
		} else {
			return (smartphoneQueue.size() > 0 || smartphoneParcels.size() > 0 || sdcardQueue.size() > 0 || pendingReplyParcels.size() > 0 || pdfQueue.size() > 0 || pdfErrorStatus.isError());
		}
	}
	
	/**
	 * This read is synchronized on the instance, while setSuspended writes the volatile field
	 * without a lock.
	 */
	private synchronized boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean value) {
        // Only resuming posts an event (FLAG_16). Suspending just sets the flag and queues
        // nothing.
        suspended = value;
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
					host.onWorkFinished();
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
        String copiedPath = String.format("%s%s", failedFolder, file.getName());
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
            if (ocrThread != null)
            {
                ocrThread.join();
            }
            if (pdfThread != null)
            {
                pdfThread.join();
            }
            if (emailThread != null)
            {
                emailThread.join();
            }
            if (computerThread != null)
            {
                computerThread.join();
            }
            if (gdriveThread != null)
            {
                gdriveThread.join();
            }
            if (pdfConvertThread != null)
            {
                pdfConvertThread.join();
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

    // Watches the transfer folders and runs one worker thread per queue.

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
    public static int watchdogDelayMs = 10000;
    public static int rawPollDelayMs = 1000;

    private static String configName = null;

    private static Hashtable<String, Integer> rawRetryCounts = new Hashtable<>();
    private static int smartphoneRunCount = 0;
    private static int sdCardRunCount = 0;
    private static int watchdogRunCount = 0;
    private static int logRunCount = 0;

    public int contentEvents;
    public int configEvents;
    public int pdfEvents;
    public int tempEvents;
    public int errLogEvents;
    public int smartphoneEvents;
    public int sdCardEvents;
    private Thread smartphoneThread;
    private Thread sdCardThread;
    private Thread watchdogThread;
    private Thread logThread;
    private String instanceTag;
    private volatile boolean sdCardBusy;

    private String cloudDir;
    private String logFilePath;
    private String baseDir;
    /**
     * The directory fields are joined straight onto file names with no separator added, so each
     * one must end with a separator.
     */
    private String storageFolder;
    private String contentFolder;
    private String gNetworkKey;

    private void startObserving()
    {
        Log.e(logTag, "CloudTransferObserver started");

        // The log file path is logFilePath itself. If it cannot be created, the error is logged and
        // start-up goes on.
        logFile = new File(logFilePath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(logTag, String.format("CloudTransferObserver. Ex:%s", e.getMessage()));
            }
        }

        appendLog("Started", false);

        conversionFlags = computeConversionFlags();
        postFlag(conversionFlags);
        checkDiskSpace();

        // Truncate the log once it grows beyond the size limit
        if (logFile.exists() && logFile.length() > maxLogSizeMb * 1000000) {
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
                    host.onQAssign(0x00001000, String.format("%d/%d", 0, total));
                }
                // isScanning is true only while the survivor files are being queued.
                isScanning = true;

                for (File f : cloudSurvivors) {
                    String sPath = f.getAbsolutePath();
                    if (!isAlreadyCopied(sPath)) {
                        if (host != null) {
                            host.onQAssign(0x00001000, String.format("%d/%d", ++count, total));
                        }
                        classifyAndQueueFile(sPath);
                    }
                }
                isScanning = false;

                if (host != null) {
                    host.onQAssign(0x00002000, "");
                }


            }
            // This runs whenever the folder exists, even when it is empty.
            recoverAbandonedJpgs();
            notifyDestination(DestinationType.None);

            // ── Start the worker threads that are not running ───────────────────────
             if (ocrThread == null || !ocrThread.isAlive() || (runningThreadFlags & 1) == 0) {
                 ocrThread = new Thread( new Runnable() {
                     @Override
                     public void run() {
                         ++ocrRunCount;
                         logThreadStart("OCR", 1, ocrRunCount);
                         while (!stopped) {
                             try {
                                 // OCR waits while observing is off (no internet to download
                                 // from, unless languages come from the ocrDataDir folder) or OCR
                                 // is paused, checking every timeoutMillis. It reports on each
                                 // check whether languages are still queued.
                                 while (!stopped && ((!isObserving() && MainActivity.ocrDataDir.isEmpty()) || MainActivity.ocrPaused)) {
                                     Thread.sleep(timeoutMillis);

                                     notifyAlert((ocrLanguageQueue.size() > 0), "");
                                 }

                                 if (stopped) break; // finally block will clean up
                                 
                                 if (host != null) {
                                     host.onWorkStateChanged();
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
                                 currentOcrLanguage = ocrLanguageQueue.take();

                                 if (stopped) break; // finally block will clean up
                                 if (currentOcrLanguage.isEmpty()) continue;

                                 notifyProgress(132, "");
                                 notifyAlert(true, currentOcrLanguage);

                                 StringBuilder ocrErrorOutput = new StringBuilder();
                                 // The one-element array carries the exit code back from the call.
                                 int[] ocrExitCode = {0};
                                 if (!stopped && downloadOcrTrainingDataIfMissing(currentOcrLanguage, ocrExitCode, ocrErrorOutput)) {
                                     notifyProgress(4, currentOcrLanguage);
                                 } else {
                                     if (ocrExitCode[0] != 0) {
                                         int code = ocrExitCode[0];
                                     }
                                     // Requeue for a later attempt
                                     if (!ocrLanguageQueue.contains(currentOcrLanguage)) {
                                         // A failed language is added at the tail only once, so it
                                         // is retried after the others and never duplicated. The
                                         // retries have no limit.
                                         ocrLanguageQueue.add(currentOcrLanguage);
                                     }
                                 }

                                 notifyAlert((ocrLanguageQueue.size() > 0), "");

                                 currentOcrLanguage = "";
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
                                 logThreadDone("OCR", 1, ocrRunCount);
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
                         ocrThread.interrupt();
                         logThreadDone("OCR", 1, ocrRunCount);
                     }
                 }
             );

                ocrThread.setName( String.format("%s.OCR", logTag) );
                ocrThread.start();
            }

            if (pdfConvertThread == null || !pdfConvertThread.isAlive() || (runningThreadFlags & 2) == 0) {
                pdfConvertThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++pdfRunCount;
                        logThreadStart("PDF", 2, pdfRunCount);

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
                                    host.onWorkStateChanged();
                                }
                                String filename = pdfQueue.take();

                                if (stopped) break;
                                if (filename.isEmpty()) continue;

                                // If processPdf throws, clearError is skipped, and the error mark
                                // stays until the next file clears it.
                                pdfErrorStatus.setError();

                                if (processPdf(filename)) {
                                    appendLog("doPDF done " + filename, false);
                                }

                                pdfErrorStatus.clearError();

                                if (isSuspended() && pdfQueue.size() == 0) {
                                    notifyWorkFinished();
                                }
                                Thread.sleep(shortDelayMs);

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending PDF queue:" + pdfQueue.size(), false);
                                logThreadDone("PDF", 2, pdfRunCount);

                                Thread.currentThread().interrupt(); // ALWAYS restore the flag
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                appendLog("doPDF. " + e.getMessage(), true);

                                // loop continues
                            }
                        }

                        pdfConvertThread.interrupt();
                        logThreadDone("PDF", 2, pdfRunCount);
                    }
                });
                pdfConvertThread.setName(String.format("%s.PDF", logTag));
                pdfConvertThread.start();
            }

            if (emailThread == null || !emailThread.isAlive() || (runningThreadFlags & 4) == 0) {
                emailThread = new Thread(new Runnable() {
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
                                    host.onWorkStateChanged();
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

                        emailThread.interrupt();
                        logThreadDone("Email", 4, emailRunCount);
                    }
                });

                emailThread.setName(String.format("%s.Email", logTag));
                emailThread.start();
            }

            if (computerThread == null || !computerThread.isAlive() || (runningThreadFlags & 8) == 0) {
                computerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ++computerRunCount;
                        logThreadStart("Computer", 8, computerRunCount);
                        // ── Wait for first network enable signal ─────────────────────────
                        try {
                            // The Computer thread blocks until the watchdog handles bit 0x100. The
                            // value taken is ignored, and the queue is read only this once.
                            boolean first = networkEnableQueue.take();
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
                                    host.onWorkStateChanged();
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
                                    TripleItem<String, String, String> channel = readCloudShareInfo(pdfFile);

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
                                        if( !isMobileDataAllowed() )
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

                        computerThread.interrupt();
                        logThreadDone("Computer", 8, computerRunCount);
                    }
                });
                computerThread.setName(String.format("%s.Computer", logTag));
                computerThread.start();
            }

            if (gdriveThread == null || !gdriveThread.isAlive() || (runningThreadFlags & 0x10) == 0) {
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

            if (smartphoneThread == null || !smartphoneThread.isAlive() || (runningThreadFlags & 0x20) == 0) {
                smartphoneThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++smartphoneRunCount;
                        logThreadStart("Smartphone", 32, smartphoneRunCount);
                        // Smartphone and SDCard have no observing wait and no pause between items.
                        while (!stopped) {
                            try {
                                if (host != null) {
                                    host.onWorkStateChanged();
                                }
                                String path = smartphoneQueue.take();

                                if (stopped) break; // finally block will clean up
                                if (path.isEmpty()) continue;

                                smartphoneBusy = true;
                                if (processSmartphone(path)) {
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

            // Below API level 21 this thread never starts, so sdcardQueue is not drained.
            if (Build.VERSION.SDK_INT >= 21 && (sdCardThread == null || !sdCardThread.isAlive() || (runningThreadFlags & 0x40) == 0)) {
                sdCardThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++sdCardRunCount;
                        logThreadStart("SDCard", 64, sdCardRunCount);
                        while (!stopped) {
                            try {
                                if (host != null) {
                                    host.onWorkStateChanged();
                                }
                                String path = sdcardQueue.take();

                                if (stopped) break; // finally block will clean up
                                if (path.isEmpty()) continue;

                                sdCardBusy = true;
                                StringBuilder builder = new StringBuilder();
                                if (processSdCard(host.getContext(), path, builder)) {
                                    notifyDestination(DestinationType.SDCard);
                                }
                                sdCardBusy = false;
                                if (isSuspended() && sdcardQueue.size() == 0) {
                                    notifyWorkFinished();
                                }

                            } catch (InterruptedException e) {
                                appendLog("interrupted, ending sdcard queue:" + sdcardQueue.size(), false);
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

            if (rawThread == null || !rawThread.isAlive() || (runningThreadFlags & 0x80) == 0) {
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
                                    host.onWorkStateChanged();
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
                                if (isRawFile(path)) {
                                    StringBuilder groupName = new StringBuilder();
                                    StringBuilder details = new StringBuilder();
                                    MainActivity.pendingFileCount = getPendingRawCount();
                                    MainActivity.setBusy(32, true);
                                    notifyComplete();
                                    int parsed = processRawPicture(path, groupName, details);
                                    if (parsed > 0) {
                                        int pending = getPendingCaptureCount();
                                        // The second argument is the count left after this group.
                                        // For example, 10 pending with 4 parsed passes 6.
                                        notifyTextProgress(groupName.toString(), pending - parsed);
                                        notifyProgressCode(pending);
                                        postFlag(conversionFlags);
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
                                                deleteWithRetry(file);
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

            if (cleanupThread == null || !cleanupThread.isAlive() || (runningThreadFlags & 0x100) == 0) {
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
                                if (isInOwnFolder(path)) {
                                    deleteCloudFile(path);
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
                                    if (!deleteRecursively(file)) {
                                        cleanupQueue.add(path);
                                    }
                                    continue;
                                }
                                if (file.isFile() && !deleteWithRetry(file)) {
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

            if (logThread == null || !logThread.isAlive() || (runningThreadFlags & 0x200) == 0) {
                logThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ++logRunCount;
                        logThreadStart("Log", 512, logRunCount);
                        while (!stopped) {
                            try {
                                String message = errorQueue.take();

                                if (stopped) break;
                                if (message.isEmpty()) continue;

                                // Log lines are written on this thread, so callers do not block on
                                // file I/O.
                                writeLogFile(message, true);

                            } catch (InterruptedException e) {
                                // Failures here go to Log.e and not back into the log file.
                                Log.e(logTag, "interrupted, ending mThreadLog");
                                writeLogFile("Leaving the Log thread.", false);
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

            if (watchdogThread == null || !watchdogThread.isAlive() || (runningThreadFlags & 0x400) == 0) {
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
                                int events = eventQueue.take();
                                while (eventQueue.size() > 0) {
                                    events |= eventQueue.take();
                                }

                                if (stopped) break;

                                // eventMask keeps every bit that a handler below leaves set, so
                                // that work is retried on the next pass. 0x1000, 0x2000 and 0x400
                                // stay set until their work is done.
                                eventMask |= events;

                                // The configuration is reloaded first, so every later handler in
                                // this pass sees the new settings.
                                if (!stopped && (eventMask & 0x200) > 0) {
                                    refreshGNetwork();
                                    eventMask &= ~0x200;
                                }
                                // This is the only place shown that feeds networkEnableQueue. The Computer
                                // thread does nothing until this bit has been handled once.
                                if (!stopped && (eventMask & 0x100) > 0) {
                                    networkEnableQueue.add(true);
                                    eventMask &= ~0x100;
                                }
                                // The destinations are refreshed only when the network type has
                                // actually changed.
                                if (!stopped && (eventMask & 2) > 0) {
                                    eventMask &= ~2;
                                    int networkState = getConnectionState();
                                    if (!stopped && lastNetworkType != networkState) {
                                        lastNetworkType = networkState;
                                        // Opening in append mode leaves the content in place when
                                        // the stream opens, and truncate(0) then empties it in
                                        // place. For example, a maxLogSizeMb of 3 empties the log
                                        // once it passes 3,000,000 bytes. The limit is an int
                                        // product, so it stays in range for a maxLogSizeMb up to
                                        // 2147.
                                        notifyDestination(DestinationType.None);
                                    }
                                }
                                // A recompute replaces bits 8 and 0x20 with the new flags rather
                                // than adding to them. For example, a mask holding 0x20 with new
                                // flags of 8 ends up holding 8 and not 0x20. 0x80 is cleared last,
                                // so a 0x80 inside the new flags is dropped too.
                                if (!stopped && (eventMask & 0x80) > 0) {
                                    conversionFlags = computeConversionFlags();
                                    eventMask &= ~8;
                                    eventMask &= ~0x20;
                                    eventMask |= conversionFlags;
                                    eventMask &= ~0x80;
                                }
                                // When checkDiskSpace returns true, a 0 is queued, so the next
                                // take() returns at once after the sleep.
                                if (!stopped && checkDiskSpace()) {
                                    eventQueue.add(0);
                                    notifyComplete();
                                }
                                if (!stopped && (eventMask & 1) > 0) {
                                    eventMask &= ~1;
                                    generateThumbnails();
                                }
                                if (!stopped && (eventMask & 0x800) > 0) {
                                    eventMask &= ~0x800;
                                    processPendingThumbnails();
                                }
                                // These bits stay set while their lists are non-empty, and they
                                // are cleared only on a pass that finds the list empty.
                                if (!stopped && (eventMask & 0x1000) > 0) {
                                    if (pendingComputerFiles.size() == 0) {
                                        eventMask &= ~0x1000;
                                    } else {
                                        generateComputerThumbnail();
                                    }
                                }
                                if (!stopped && (eventMask & 0x2000) > 0) {
                                    if (pendingComputerUuids.size() == 0) {
                                        eventMask &= ~0x2000;
                                    } else {
                                        generateComputerThumbnails();
                                    }
                                }
                                if (!stopped && (eventMask & 4) > 0) {
                                    markFailedTransfers();
                                    eventMask &= ~4;
                                }
                                if (!stopped && (eventMask & 0x10) > 0) {
                                    if (host != null) {
                                        host.onPdfStatus(pdfErrorStatus.getCode(), pdfErrorStatus.getMessage());
                                    }
                                    eventMask &= ~0x10;
                                }
                                // Only one pair is handled per pass, and only while observing is
                                // on.
                                if (!stopped && isObserving() && pendingPairs.size() > 0) {
                                    Pair<String, String> pair = pendingPairs.remove(0);
                                    checkRemote(pair.first, pair.second);
                                }
                                // The bit is cleared only when verification succeeds. A failure
                                // leaves it set for the next pass.
                                if (!stopped && (eventMask & 0x400) > 0) {
                                    if (isObserving() && !languageFile.isEmpty()) {
                                        StringBuilder builder = new StringBuilder();
                                        if (fetchPmPage(languageFile, builder)) {
                                            eventMask &= ~0x400;
                                            if (!builder.toString().isEmpty()) {
                                                notifyStateChanged(4096, builder.toString());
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
                                if (events != 0 && eventQueue.size() == 0) {
                                    // Only a pass started by a non-zero request posts a follow-up
                                    // 0. The follow-up pass has events 0 and posts nothing more,
                                    // so the sticky bits are retried about watchdogDelayMs later
                                    // and then wait for the next posted event.
                                    eventQueue.add(0);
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
            startGNetwork(MainActivity.computerEnabled);
        }
    }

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
                MainActivity.setBusy(32, true);

                notifyComplete();

                int result = processRawPicture(pathName, error1, error2);
                if (result > 0) {
                    int fp = getPendingCaptureCount();
                    notifyTextProgress(error1.toString(), fp - result);
                    notifyProgressCode(fp);
                    postFlag(conversionFlags);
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

            if(networkEnableQueue != null)
                networkEnableQueue.addFirst(false);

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
                        network.setCurrentNetwork(networkListener);
                        networkListener = null;
                    }

                    network.setLogSink(new LogSink() {
                        @Override
                        public void logEvent(String source, String message, int code, Object detail) {
                            notifyEvent(true, source, message, code, detail);
                        }

                        @Override
                        public void logAlert(String source, String message, int code, Object detail) {
                            notifyEvent(false, source, message, code, detail);
                        }
                    });
                }

                ItemInfo item = NetworkReceiver.getCurrentNetwork(host.getContext());

                if (!network.start(item)) {
                    Log.e(logTag, "Failed to start GNetwork!!!");
                }
            }

            if(!active)
                return;

            // Only an active start posts a flag here, since inactive requests return above.
            networkEnableQueue.add(active);

            int[] level = new int[1];
            String status = getNetworkStatus(level);

            if(host != null) {
                host.onWifiStatus(status, level[0]);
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
            networkEnableQueue.add(active);
        }

        return true;
    }

    public boolean sendToGNetwork(String name, String subject, String text, StringBuilder error) {
        if(network != null) {
            network.post(name, subject, text);
        } else {
            error.append(MainActivity.getLocalizedString("error_g2gnetwork_down"));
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
                String name = MainActivity.getAccountPart(info, 0);
                String value = MainActivity.getAccountPart(info, 1);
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

        used = calculateFolderSize(MainActivity.getFolderPath(CONTENT_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath(CONFIG_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath("SkanAppPlus/Cloud"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath(AppLog.PDF_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath("SkanAppPlus/ErrLog"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath("SkanAppPlus/PendingRaw"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath("SkanAppPlus/Failed"), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath(AppLog.TEMP_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        used = calculateFolderSize(MainActivity.getFolderPath(AppLog.STORAGE_DIR), diagnostics, fileCount, 1);
        totalUsed += used;

        File root = new File(MainActivity.getFolderPath(AppLog.STORAGE_DIR));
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
     * rawPictureLock for the whole run.
     */
    private int processRawPicture(String file, StringBuilder error1, StringBuilder error2) {
        synchronized(rawPictureLock) {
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

    public int flagValue;

    private boolean makePictureFromSpec(String sourcePath, String spec, StringBuilder destMatPath) {
        try {
            // Fields 0 to 11 are hex and "Z" is not a hex digit, so it cannot appear inside them.
            String[] arr = spec.split("Z");
            if (arr != null && arr.length >= 2)
            {
                int pictureID = Integer.parseInt(arr[0], 16);
                // spec version; newer specs than the app supports are rejected
                int bg1 = Integer.parseInt(arr[1], 16);
                if (bg1 > MainActivity.maxSpecVersion) return false;
                int bg2 = Integer.valueOf(arr[2], 16);
                int bg3 = Integer.parseInt(arr[3], 16);
                int bg4 = Integer.valueOf(arr[4], 16);
                int bg5 = Integer.parseInt(arr[5], 16);
                int bg6 = Integer.parseInt(arr[6], 16);
                int bg7 = Integer.parseInt(arr[7], 16);
                int bg8 = Integer.parseInt(arr[8], 16);
                int bg9 = Integer.parseInt(arr[9], 16);
                int bg10 = Integer.parseInt(arr[10], 16);
                int bg11 = Integer.parseInt(arr[11], 16);
                // Fields 12 and 13 are decimal, unlike the hex fields before them.
                int accent = Integer.parseInt(arr[12]);
                int hotspot = Integer.parseInt(arr[13]);
                String picOrientation = arr[14];
                boolean bViewUIOn = arr[15].equalsIgnoreCase("T");
                boolean bKeepInternal = arr[16].equalsIgnoreCase("T");
                int index = 17;
                boolean bGenerateCropped = false;
                if (index < arr.length){
                    bGenerateCropped = arr[index++].equalsIgnoreCase("T");
                }
                boolean isOffset = false;
                boolean isRotated = false;
                float[] matrices = null;
                int angle = 0;
                int redEye = 0;
                int extraFlags = 0;
                // An unknown orientation letter leaves the page as Single.
                PageSingleLeftRightBoth pageSingleLeftRightBoth = PageSingleLeftRightBoth.Single;
                switch (picOrientation) {
                    case "S": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Single; break;
                    case "L": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Left; break;
                    case "R": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Right; break;
                    case "B": pageSingleLeftRightBoth = PageSingleLeftRightBoth.Both; break;
                    default:
                        break;
                }
                // version 2 specs carry extra fields
                if (bg1 == 2) {
                    // Version-2 fields are read from the running index, so they always sit after
                    // field 17, the cropped flag.
                    isOffset = arr[index++].equalsIgnoreCase("T");
                    isRotated = arr[index++].equalsIgnoreCase("T");
                    angle = Integer.parseInt(arr[index++]);
                    redEye = Integer.parseInt(arr[index++]);
                    extraFlags = Integer.parseInt(arr[index++], 16);
                    if (isOffset && isRotated) {
                        // The float matrix is present only when the picture is both offset and
                        // rotated.
                        matrices = parseHexFloats(arr[index]);
                    }
                }
                // pictureID is parsed as hex but the suffix prints it in decimal, so a first field
                // of "1A" gives ".26".
                boolean r = makePictureInternal(sourcePath, pictureID, bg2, bg3, bg4, bg5, bGenerateCropped, extraFlags, bg6, bg7, bg8, bg9, bg10, isOffset, isRotated, angle, redEye, matrices, bg11 == 1, accent, hotspot, pageSingleLeftRightBoth, bViewUIOn, bKeepInternal, String.format(".%d", Integer.valueOf(pictureID)), destMatPath);
                return r;
            }
        } catch (Exception ex) {
            // Any bad hex or decimal field, or a spec with too few fields, ends here and the
            // method returns false.
            appendLog(String.format("doMakePicture. Ex:%s Path:%s", ex.getMessage(), sourcePath), true);
        }
        return false;
    }

    private long getAvailableMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates each figure to whole megabytes before subtracting.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        return maxMemory - usedMemory;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Adding 360 maps negative angles into range, e.g. -90 becomes 270; this holds only for
        // degree >= -360.
        int normalized = (degree + 360) % 360;
        if (normalized == 90 || normalized == 270) {
            bitmap.getWidth();
            bitmap.getHeight();
            bitmap.getHeight();
            bitmap.getWidth();
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * FileObserver subclass whose makePictureInternal turns a raw capture file into the cropped,
     * deskewed or perspective-corrected JPEG under the output folder, plus a list thumbnail.
     */
    public int primaryFlags;
    public int secondaryFlags;

    /**
     * Width and height are the preview size that the crop values and corner coordinates were
     * measured against; every crop value is scaled from it to the decoded bitmap. Returns true
     * only when the JPEG was written.
     */
    private boolean makePictureInternal(
            final String rawFilePath,
            final int profileId,
            final int quality,
            final int displayRotation,
            final int width,
            final int height,
            final boolean rotate180,
            final int autoRotate,
            final int rotation,
            final int cropLeft,
            final int cropWidth,
            final int cropTop,
            final int cropHeight,
            final boolean isDual,
            final boolean usePerspective,
            final int sensorTiltVertical,
            final int sensorTiltHorizontal,
            final float[] coordinates,
            final boolean deskew,
            final int offsetX,
            final int offsetY,
            final PageSingleLeftRightBoth pageLeftRightBoth, boolean isSplitted, boolean useDocumentScanner, String saveFileName, StringBuilder fileName)
    {
        // The lock is static, so only one picture is processed at a time across all instances,
        // which bounds how many full-size bitmaps are held at once.
        synchronized (pictureLock) {
            try {
                File saveFile = MainActivity.getOutputMediaFile(1, saveFileName);

                // The output path is handed back before any processing, so the caller gets it even
                // when false is returned.
                fileName.append(saveFile.getAbsolutePath());

                // 1. Process raw file
                FileInputStream inputStream;
                byte[] bitmapData;

                File yourFile = new File(rawFilePath);
                long fileSize = yourFile.length();

                long l = yourFile.length();
                // An empty raw file fails at once; otherwise the buffer is sized to the whole
                // file, which the int cast limits to files under 2 GB.
                if(l  == 0){
                    appendLog(String.format("doMakePictureInternal. Empty raw file:%s", rawFilePath), true);
                    return false;
                } else {
                    bitmapData = new byte[(int) l];
                }

                // Open the file as InputStream
                try {
                    inputStream = new FileInputStream(yourFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendLog(String.format("doMakePictureInternal %s %s",ex.getMessage(), rawFilePath),true);
                    return false;
                }

                int offset = 0;
                int bytesRead = 0;

                try {
                    // Reads until the remaining count hits zero or read returns -1 at end of file;
                    // a short file leaves fileSize above zero.
                    while (fileSize > 0 && (bytesRead = inputStream.read(bitmapData, offset, (int) fileSize)) >= 0) {
                        offset += bytesRead;
                        fileSize -= bytesRead;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendLog(String.format("doMakePictureInternal %s %s",ex.getMessage(), rawFilePath),true);
                    return false;
                }

                if (fileSize > 0) {  // Not entire file was read
                    return false;
                }

                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    appendLog(String.format("doMakePictureInternal %s %s",ex.getMessage(), rawFilePath),true);
                    return false;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Keeps the decoded size equal to the stored pixel size, so the ratios below are
                // true pixel ratios.
                options.inScaled = false; // To disable scaling
                options.inMutable = true; // PDF
                options.inPreferredConfig = Bitmap.Config.ARGB_8888; // PDF. RGBA

                Bitmap bmpOriginal = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);

                if(rotate180){
                    bmpOriginal = rotateBitmap(bmpOriginal, 180);
                }

                // The coordinate values were based on the preview data.
                //    Now we need to adjust crop values because the bitmap has different dimensions
                int widthOriginal = bmpOriginal.getWidth();
                int heightOriginal = bmpOriginal.getHeight();

                double widthOriginalDouble = (double)widthOriginal;
                double widthThumbnailDouble = (double)width;
                // E.g. a 4000x3000 capture against an 800x600 preview gives ratioWidth =
                // ratioHeight = 5.
                float ratioWidth = (float)(widthOriginalDouble/widthThumbnailDouble);

                double heightOriginalDouble = (double)heightOriginal;
                double heightThumbnailDouble = (double)height;
                float ratioHeight = (float)(heightOriginalDouble/heightThumbnailDouble);

                // now select which one is smaller (meaning, that we'll have to try to fit in rather than crop) in SNAPSHOT format
                float factor = Math.min( ratioWidth, ratioHeight );

                // Now factor is what we'll use to scale both height and width
                int thumbnailWidthScaled = (int)((0 + width) * factor);
                int thumbnailHeightScaled = (int)(height * factor);

                // Width
                int x1 = 0;
                if(thumbnailWidthScaled < widthOriginal){
                    x1 = (widthOriginal - thumbnailWidthScaled)/2;
                }

                // Height
                int y1 = 0;
                if(thumbnailHeightScaled < heightOriginal){
                    y1 = (heightOriginal - thumbnailHeightScaled)/2;
                }

                // Perspective correction from the detected document corners
                boolean useCoordinates = isDual && usePerspective && (coordinates != null) && (coordinates.length >= 8);

                int cropWidth1 = 0, cropWidth2 = 0, cropHeight1 =0, cropHeight2 =0;

                if(useCoordinates){
                    // Full picture, the corners define the final area
                    cropWidth1 = 0;
                    cropWidth2 = (int)(width * ratioWidth);
                    cropHeight1 = 0;
                    cropHeight2 = (int)(height * ratioHeight);
                }
                else{
                    // E.g. cropLeft 100 at ratio 5 starts the crop at pixel 500 of the full
                    // bitmap.
                    cropWidth1 = (int)(cropLeft * ratioWidth);
                    cropWidth2 = (int)(cropWidth * ratioWidth);
                    cropHeight1 = (int)(cropTop * ratioHeight);
                    cropHeight2 = (int)(cropHeight * ratioHeight);
                }

                // During taking snapshot, coordinates might have invalid values
                if(cropWidth1 < 0){
                    cropWidth1 = 0;
                }
                if(cropHeight1 < 0){
                    cropHeight1 = 0;
                }

                // We need to avoid an extremely small area
                if(cropHeight2 < 50){
                    cropHeight2 = 50;
                }
                if(cropWidth2 < 50){
                    cropWidth2 = 50;
                }

                // createBitmap throws when the rectangle leaves the source, so the size is cut
                // back to fit the bitmap.
                if(cropWidth1 + cropWidth2 > widthOriginal){
                    cropWidth2 = widthOriginal - cropWidth1;
                }
                if(cropHeight1 + cropHeight2 > heightOriginal){
                    cropHeight2 = heightOriginal - cropHeight1;
                }

                if((cropWidth2 > widthOriginal) || (cropHeight2 > heightOriginal)){
                    appendLog("doMakePictureInternal Error - width and height switched!!!", true);
                    cropWidth2 = widthOriginal;
                    cropHeight2 = heightOriginal;
                }

                Matrix matrix = new Matrix();
                float rotationDegrees = rotation;
                matrix.postRotate(rotationDegrees);

                // Maps -90 to 270 and 450 to 90; angles other than right angles keep
                // orientationValue 0.
                int orientation = (rotation + 360) % 360;

                // Convert the orientation to an integer representation
                int orientationValue = 0; // Default value for 0 degrees
                if (orientation == 90)
                    orientationValue = 1;
                else if (orientation == 180)
                    orientationValue = 2;
                else if (orientation == 270)
                    orientationValue = 3;

                Bitmap bmpFinal;

                try {
                    bmpFinal = Bitmap.createBitmap(bmpOriginal, cropWidth1, cropHeight1, cropWidth2, cropHeight2, matrix, true);
                } catch (Exception ex) {
                    appendLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), rawFilePath), true);
                    return false;
                }

                // The document scanner path gives the bitmap to autoCrop, deletes both the raw
                // file and the output file, and always returns false, so no picture is saved here.
                if (useDocumentScanner) {
                    try {
                        autoCrop(bmpFinal, pageLeftRightBoth);
                        deleteWithRetry(new File(rawFilePath));
                        deleteWithRetry(saveFile);
                    } catch (Exception ex) {
                        appendLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), rawFilePath), true);
                    }
                    return false;
                }

                if(bmpFinal == null){
                    Log.e(logTag, "bmpFinal null");
                    return false;
                }

                if (!useCoordinates) {
                    // DeSkew, retried a few times when the native processing fails
                    int deskewCounter = 10;
                    // Up to 10 attempts: the counter runs 9 down to 0. A pass without an exception
                    // ends the loop; only an exception on the last attempt returns false.
                    while(deskew && ((--deskewCounter) >= 0)){
                        Pix pix = null;
                        Pix pix2 = null;
                        Pix pix3 = null;
                        Pix pix4 = null;
                        Pix pix5 = null;
                        try{
                            pix = ReadFile.readBitmap(bmpFinal);
                            pix2 = AdaptiveMap.backgroundNormMorph(pix);
                            pix3 = Convert.convertTo8(pix2);
                            pix4 = AdaptiveMap.pixContrastNorm(pix3, 10, 15, 80, 2, 1);
                            pix5 = Binarize.sauvolaBinarizeTiled(pix4);

                            float angle = Skew.findSkew(pix5);

                            // Each Pix is handed to g() and nulled here, so the finally block
                            // skips it after a normal pass.
                            if(pix5 != null){ pix5.recycle(); pix5 = null; }
                            if(pix4 != null){ pix4.recycle(); pix4 = null; }
                            if(pix3 != null){ pix3.recycle(); pix3 = null; }
                            if(pix2 != null){ pix2.recycle(); pix2 = null; }
                            if(pix != null){ pix.recycle(); pix = null; }

                            // Tilt the bitmap keeping the dimensions, if the angle is small
                            if( deskew && ((Math.abs(angle)>0.5f ) && (Math.abs(angle)<20))){

                                matrix.reset();

                                // Centre of the crop rectangle in bmpOriginal coordinates, which
                                // is where the source is drawn from below.
                                int centerX = cropWidth2 / 2 + cropWidth1;

                                float angleToRotate;
                                // A rotation other than 0, 90, 180 or 270 gets no skew correction,
                                // only the rotation itself.
                                switch (rotation){
                                    case 0:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    case 90:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    case 180:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    case 270:
                                        angleToRotate = rotationDegrees + angle;
                                        centerX = centerX + 0;
                                        break;
                                    default:
                                        angleToRotate = rotationDegrees;
                                        break;
                                }

                                int centerY = cropHeight1 + cropHeight2 / 2;

                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                                Matrix rotateMatrix = new Matrix();

                                rotateMatrix.reset();
                                // first translate to 0,0
                                rotateMatrix.postTranslate(-centerX, -centerY);
                                // then rotate around 0,0
                                rotateMatrix.postRotate(angleToRotate);
                                // Then translate back to the center of the cropped area

                                switch (orientationValue) {
                                    case 0:  // 0 degrees
                                    case 2:  // 180 degrees
                                        rotateMatrix.postTranslate(cropWidth2 / 2, cropHeight2 / 2);
                                        break;

                                    case 1:  // 90 degrees
                                    case 3:  // 270 degrees
                                        rotateMatrix.postTranslate(cropHeight2 / 2, cropWidth2 / 2); // The image sizes must be switched
                                        break;

                                    default:
                                        break;
                                }

                                Canvas canvas3 = new Canvas(bmpFinal);
                                // Corners uncovered by the tilted source stay white; redrawing
                                // from bmpOriginal instead of bmpFinal fills them with pixels from
                                // outside the crop where those exist.
                                canvas3.drawColor(Color.WHITE);

                                canvas3.drawBitmap(bmpOriginal, rotateMatrix, paint);
                            }
                            break;
                        } catch (Exception ex){
                            appendLog(String.format("doMakePictureInternal Ex: %s %s", ex.getMessage(), rawFilePath), true);

                            if(deskewCounter <= 0){ // failure
                                return false;
                            }
                        } finally {
                            if(pix5 != null){ pix5.recycle(); pix5 = null; }
                            if(pix4 != null){ pix4.recycle(); pix4 = null; }
                            if(pix3 != null){ pix3.recycle(); pix3 = null; }
                            if(pix2 != null){ pix2.recycle(); pix2 = null; }
                            if(pix != null){ pix.recycle(); pix = null; }
                        }
                    }
                } else {
                    // Scale the corner coordinates (x, y pairs) to the bitmap size
                    for (int i = 0; i < coordinates.length; i++) {
                        coordinates[i] *= ratioWidth;
                        i++;
                        coordinates[i] *= ratioHeight;
                    }

                    // Corner order is top-left, top-right, bottom-left, bottom-right, matching the
                    // target array below; positive offsets pull every corner inward.
                    coordinates[0] += offsetX;
                    coordinates[1] += offsetY;
                    coordinates[2] -= offsetX;
                    coordinates[3] += offsetY;
                    coordinates[4] += offsetX;
                    coordinates[5] -= offsetY;
                    coordinates[6] -= offsetX;
                    coordinates[7] -= offsetY;

                    // The output takes the longer of each pair of opposite edges, so no edge of
                    // the quadrilateral is shrunk.
                    float targetWidth = Math.max(Math.abs(coordinates[0] - coordinates[2]), Math.abs(coordinates[4] - coordinates[6]));
                    float targetHeight = Math.max(Math.abs(coordinates[1] - coordinates[5]), Math.abs(coordinates[3] - coordinates[7]));

                    // Compensate the sensor tilt for small angles
                    if (sensorTiltHorizontal != 0 && Math.abs(sensorTiltHorizontal) < 30) {
                        // The constant turns degrees into radians. E.g. a 20 degree tilt gives cos
                        // 0.94, so a 1000 px width grows to about 1064 px; tilts of 30 degrees or
                        // more are not compensated.
                        double cos = Math.abs(Math.cos(sensorTiltHorizontal * 0.017453292519943295));
                        if (cos > 0.0) {
                            targetWidth = (float) (targetWidth / cos);
                        }
                    }
                    if (sensorTiltVertical != 0 && Math.abs(sensorTiltVertical) < 30) {
                        double cos = Math.abs(Math.cos(sensorTiltVertical * 0.017453292519943295));
                        if (cos > 0.0) {
                            targetHeight = (float) (targetHeight / cos);
                        }
                    }

                    // The output is never larger than the decoded picture.
                    if (targetWidth > widthOriginal) {
                        targetWidth = widthOriginal;
                    }
                    if (targetHeight > heightOriginal) {
                        targetHeight = heightOriginal;
                    }

                    int pcW = (int) targetWidth;
                    int pcH;
                    // When either side is not positive, the full rotated bitmap made above is kept
                    // as the result.
                    if (pcW > 0 && (pcH = (int) targetHeight) > 0) {
                        Bitmap bmpPerspective = Bitmap.createBitmap(pcW, pcH, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        Canvas canvas = new Canvas(bmpPerspective);
                        Matrix perspectiveMatrix = new Matrix();
                        perspectiveMatrix.setPolyToPoly(coordinates, 0,
                                new float[]{0.0F, 0.0F, targetWidth, 0.0F, 0.0F, targetHeight, targetWidth, targetHeight}, 0, 4);
                        canvas.drawBitmap(bmpOriginal, perspectiveMatrix, paint);
                        bmpFinal.recycle();

                        int totalRotation = rotation + (rotate180 ? 180 : 0);
                        if (totalRotation != 0) {
                            bmpPerspective = rotateBitmap(bmpPerspective, totalRotation);
                        }
                        // The copy is mutable, matching the mutable bitmap the other paths
                        // produce.
                        bmpFinal = bmpPerspective.copy(bmpPerspective.getConfig(), true);
                        bmpPerspective.recycle();
                    } else {
                        Log.e(logTag, String.format("FAILURE!!! pcW:%d pcH:%d", Integer.valueOf(pcW), Integer.valueOf((int) targetHeight)));
                    }
                }

                if(!useDocumentScanner && MainActivity.isBlackWhiteMode()){ // Color transform to B&W
                    ColorMatrixTool ctm = new ColorMatrixTool();
                    ctm.reset();

                    boolean isRight = pageLeftRightBoth == PageSingleLeftRightBoth.Right ? true : false;

                    // The second and third offsets are taken relative to the base offset per page
                    // side; red gets none.
                    int yellowOffset = cropHelper.getFirst(isRight);

                    int g = yellowOffset - cropHelper.getSecond(isRight);

                    int b = yellowOffset - cropHelper.getThird(isRight);

                    ctm.setTranslate(0.0F, g, b);

                    Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    // This filter clears FILTER_BITMAP_FLAG on every draw, so the copy is drawn
                    // without bitmap filtering despite the flags on paint2.
                    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                    Bitmap bmp2 = Bitmap.createBitmap(bmpFinal.getWidth(), bmpFinal.getHeight(), Bitmap.Config.ARGB_8888); // PDF
                    Canvas canvas2 = new Canvas(bmp2);
                    canvas2.setDrawFilter(pfd);
                    paint2.setColorFilter(ctm.getColorFilter());
                    canvas2.drawBitmap(bmpFinal, new Matrix(), paint2);

                    if(!saveJpegToFile(bmp2, saveFile, 100)){
                        appendLog(String.format("doMakePictureInternal failed to save file:%s", saveFile.getAbsolutePath()), true);
                        return false;
                    }

                    if(bmpOriginal != null){
                        bmpOriginal.recycle();
                    }
                    if(bmp2 != null){
                        bmp2.recycle();
                    }
                }
                else{
                    if(!saveJpegToFile(bmpFinal, saveFile, 100)){
                        String msg = String.format("saveFile_OT. Failed:%s", saveFile.getAbsolutePath());
                        appendLog(msg, true);
                        Log.e(logTag, msg);
                        return false;
                    }
                }

                // Plain concatenation, so baseDir needs a trailing separator: e.g. "/x/" and
                // "a.jpg" give "/x/.thumbnails/a.jpg.thumb".
                String resizedFile = String.format("%s%s%s%s%s", baseDir, ".thumbnails", File.separator, saveFile.getName(), ".thumb");

                createImageThumbnail(saveFile.getAbsolutePath(), resizedFile, PreviewOverlay.getPreviewListViewThumbnailWidth());

                // The thumbnail result is not checked; success depends only on the saved JPEG.
                return true;
            }
            catch(Exception ex){
                ex.printStackTrace();
                appendLog(String.format("doMakePictureInternal. Ex:%s", ex.getMessage()),true);
                return false;
            }
        }
    }

    static class StatusItem {
        public boolean active;
        public String value;
        public boolean complete;

        public StatusItem(boolean active, String value, boolean complete) {
            this.active = active;
            this.value = value;
            this.complete = complete;
        }
    }


    public static boolean saveJpegToPath(Bitmap bitmap, String path, int quality) {

        synchronized (AppLog.jpegSaveLock) {
            boolean imageSaved = false;
            FileOutputStream fos = null;
            // Up to 10 attempts with 500 ms between failures, so a path that never opens blocks
            // the lock about 5 s before returning false.
            int tryCount = 10;
            String errorMsg = "";
            while (!imageSaved && tryCount-- > 0) {
                try {
                    File file = new File(path);
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                    // Forces the bytes to storage before success is reported, so a true result
                    // means the file is complete on disk and not just buffered.
                    fos.getFD().sync();
                    fos.close();
                    imageSaved = true;
                } catch (Exception e) {
                    // Only the last attempt's message survives and is logged once after all
                    // retries fail.
                    errorMsg = String.format("%s %s %s", logTag, e.getMessage(), path);
                    imageSaved = false;
                    try {
                        // The pause also runs after the tenth failure, just before giving up.
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        // Set interrupted flag as the current thread has caught an InterruptedException.
                        Thread.currentThread().interrupt();
                        // Throw a generic runtime exception to continue unwinding the stack.
                        throw new RuntimeException(e);
                    }
                }
            }

            if (!imageSaved) {
                appendLog(errorMsg, true);
            }
            return imageSaved;
        }
    }


    private boolean saveJpegToFile(Bitmap bitmap, File file, int quality) {

        synchronized (AppLog.jpegSaveLock) {
            boolean imageSaved = false;
            FileOutputStream fos = null;
            int tryCount = 10;
            String errorMsg = "";
            while (!imageSaved && tryCount-- > 0) {
                try {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    fos.flush();
                    fos.getFD().sync();
                    fos.close();
                    imageSaved = true;
                } catch (Exception e) {
                    errorMsg = String.format("%s %s %s", logTag, e.getMessage(), file.getAbsolutePath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();

                        // Set interrupted flag as the current thread has caught an InterruptedException.
                        Thread.currentThread().interrupt();
                        // Throw a generic runtime exception to continue unwinding the stack.
                        throw new RuntimeException(e1);
                    }
                    imageSaved = false;
                }
            }

            if (!imageSaved) {
                appendLog(errorMsg, true);
            }
            return imageSaved;
        }
    }

    public void autoCrop(Bitmap inputBmp, PageSingleLeftRightBoth pageOrdering) {
        try {
            autoCropRunning = true;
            int redVal = 0;
            int greenVal = 0;
            int blueVal = 0;
            int[] histogramR = new int[256];
            int[] histogramG = new int[256];
            int[] histogramB = new int[256];
            double totalRed = 0;
            double totalGreen = 0;
            double totalBlue = 0;
            int hiRedPeak = 0;
            int hiGreenPeak = 0;
            int hiBluePeak = 0;
            int lowRedPeak = -1;
            int lowGreenPeak = -1;
            int lowBluePeak = -1;
            int minRedPercentile;
            int minGreenPercentile;
            int minBluePercentile;
            int maxRedPercentile = -1;
            int maxGreenPercentile = -1;
            int maxBluePercentile = -1;
            Bitmap image = inputBmp;
            int pixelCount;
            int w = image.getWidth();
            int h = image.getHeight();
            int trimSize = 100;
            int[] pixels;

            // Only images larger than 100 px on both sides are shrunk so the longer side becomes
            // 100; e.g. 2000x1500 gives 100x75. Smaller images are read at full size.
            if (w > trimSize && h > trimSize) {
                int tw, th;
                if (w > h) {
                    float scale = ((float) trimSize) / w;
                    tw = (int) (scale * w);
                    th = (int) (scale * h);
                } else {
                    float scale = ((float) trimSize) / h;
                    th = (int) (scale * h);
                    tw = (int) (scale * w);
                }

                image = Bitmap.createScaledBitmap(inputBmp, tw, th, true);
                w = tw;
                h = th;

                pixelCount = w * h;
                pixels = new int[pixelCount];
                image.getPixels(pixels, 0, w, 0, 0, w, h);

                // Only the scaled copy is recycled; the caller's bitmap stays usable.
                image.recycle();

            } else {

                pixelCount = w * h;
                pixels = new int[pixelCount];
                image.getPixels(pixels, 0, w, 0, 0, w, h);
            }

            int pc = 0;
            ColorMatrixTool colorMatrixTool = new ColorMatrixTool();
            colorMatrixTool.reset();
            for (pc = 0; pc < pixelCount; pc++) {
                int pixel = pixels[pc];
                redVal = Color.red(pixel);
                greenVal = Color.green(pixel);
                blueVal = Color.blue(pixel);
                // Channel values are 0..255, so each level indexes its bin directly.
                histogramR[redVal]++;
                histogramG[greenVal]++;
                histogramB[blueVal]++;
            }

            for (int t = 0; t < histogramR.length; t++) {
                // Strict comparison keeps the lowest level when two levels tie for the peak.
                if (histogramR[t] > histogramR[hiRedPeak])
                    hiRedPeak = t;
                if (histogramG[t] > histogramG[hiGreenPeak])
                    hiGreenPeak = t;
                if (histogramB[t] > histogramB[hiBluePeak])
                    hiBluePeak = t;

                totalRed += histogramR[t];
                totalGreen += histogramG[t];
                totalBlue += histogramB[t];

                if (lowRedPeak == -1)
                    if (histogramR[t] > 0)
                        lowRedPeak = t;

                if (lowGreenPeak == -1)
                    if (histogramG[t] > 0)
                        lowGreenPeak = t;

                if (lowBluePeak == -1)
                    if (histogramB[t] > 0)
                        lowBluePeak = t;
            }

            for (int t = histogramR.length - 1; t >= 0; t--) {
                if (maxRedPercentile == -1)
                    if (histogramR[t] > 0)
                        maxRedPercentile = t;

                if (maxGreenPercentile == -1)
                    if (histogramG[t] > 0)
                        maxGreenPercentile = t;

                if (maxBluePercentile == -1)
                    if (histogramB[t] > 0)
                        maxBluePercentile = t;
            }

            double halfTotalRed = totalRed / 2.0;
            double halfTotalGreen = totalGreen / 2.0;
            double halfTotalBlue = totalBlue / 2.0;

            // level at which the running count passes half of the pixels;
            // the lowest used level when the highest used level is reached first
            int percentile = 0;
            // E.g. levels 10 (30 px), 50 (40 px), 200 (30 px): half is 50, 30 fits, 30+40 does
            // not, so the result is 50. With 10 (40 px) and 200 (60 px) the walk reaches 200 and
            // falls back to 10.
            for (minRedPercentile = lowRedPeak; minRedPercentile < maxRedPercentile; minRedPercentile++) {
                if (percentile + histogramR[minRedPercentile] <= halfTotalRed) {
                    percentile += histogramR[minRedPercentile];
                } else {
                    break;
                }
            }
            // Also covers a single-level channel, where the loop never runs because lowest equals
            // highest.
            if (minRedPercentile >= maxRedPercentile) {
                minRedPercentile = lowRedPeak;
            }

            percentile = 0;
            for (minGreenPercentile = lowGreenPeak; minGreenPercentile < maxGreenPercentile; minGreenPercentile++) {
                if (percentile + histogramG[minGreenPercentile] <= halfTotalGreen) {
                    percentile += histogramG[minGreenPercentile];
                } else {
                    break;
                }
            }
            if (minGreenPercentile >= maxGreenPercentile) {
                minGreenPercentile = lowGreenPeak;
            }

            percentile = 0;
            for (minBluePercentile = lowBluePeak; minBluePercentile < maxBluePercentile; minBluePercentile++) {
                if (percentile + histogramB[minBluePercentile] <= halfTotalBlue) {
                    percentile += histogramB[minBluePercentile];
                } else {
                    break;
                }
            }
            if (minBluePercentile >= maxBluePercentile) {
                minBluePercentile = lowBluePeak;
            }

            // Reached only on success; shared static cropHelper keeps its previous margins
            // otherwise.
            cropHelper.setValues(minRedPercentile, minGreenPercentile, minBluePercentile, pageOrdering);

        } catch (Exception ex) {
            // the margins are left unchanged when the histogram cannot be evaluated
        }finally {
            autoCropRunning = false;
        }
    }

    private boolean isCgFile (String name) {
        // The check is case-sensitive, so ".CG" does not match.
        return  name.endsWith(".cg");
    }

    public static  int extractTotalParcels(String path) {
        int extractedCount = 0;
        BufferedReader br = null;
        try {
            File inputCgFile = new File(path);
            String filename = inputCgFile.getName();
            // rejects files whose name is not numeric
            Integer.parseInt(filename.substring(0, filename.lastIndexOf(".cg")));
            br = new BufferedReader(new FileReader(inputCgFile));

            String line;
            StringBuilder result = new StringBuilder();

            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so line breaks inside the file carry no
                // meaning.
                result.append(line);
            }

            String closedGroup = result.toString();
            String[] segments = closedGroup.split("\\#");
            if (segments != null && segments.length > 0) {
                String highLevelSegment = segments[0];
                // A file with no '#' has one segment and throws here, returning 0; only the second
                // segment is read.
                String lowLevelSegment = segments[1];
                String[] messages = lowLevelSegment.split("\\$");
                if (messages != null && messages.length > 0) {

                    for (String row : messages) {
                        if (!row.isEmpty()) {
                            // Each message is "<type>Z<count>": the type is decimal, the count
                            // hexadecimal, e.g. "3Z1A" gives a count of 26.
                            String[] detail = row.split("Z");
                            if (detail != null && detail.length >= 2) {
                                DestinationType destinationType = DestinationType.fromValue(Integer.parseInt(detail[0]));
                                int parcelCount = Integer.parseInt(detail[1], 16);

                                // The first None message wins; later messages are ignored.
                                if(destinationType == DestinationType.None){
                                    extractedCount = parcelCount;
                                    break;
                                }

                            } else {
                                // Malformed messages are logged and skipped; the scan goes on.
                                String extractError = String.format("extractTotalParcelsFromClosedGroup. Invalid format: %s", path);
                                appendLog( extractError, true);
                            }
                        }
                    }
                }
            }

        }catch (Exception ex){
            // malformed groups count as zero parcels
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 0 both when no None message exists and when parsing failed, so callers cannot tell these
        // apart.
        return extractedCount;
    }
    private String configFolder;

    private boolean loadClosedGroup(String path) {
        synchronized(closedGroupLock) {
            MainActivity.setBusy(64, true);
            BufferedReader reader = null;
            try {
                File file = new File(path);
                if (!file.exists()) {
                    appendLog(String.format("doRawClosedGroup. File not found:%s", path), true);
                    return false;
                }
                String fileName = file.getName();
                String base = fileName.substring(0, fileName.lastIndexOf(".cg"));
                int groupId = Integer.parseInt(base);
                reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                // Content: header#entries, entries split by '$', each entry "<hex type>Z<value>"
                String[] fields = builder.toString().split("\\#");
                if (fields != null && fields.length > 0) {
                    String header = fields[0];
                    String targets = fields[1];

                    String cmpAddress = "";
                    String cmpFolderId = "";
                    String token = "";
                    String emailTitle = "";
                    String timeStamp = "";
                    HashMap<DestinationType, Integer> targetsMap = new HashMap<>();
                    String[] targetsFields = targets.split("\\$");
                    if (targetsFields != null && targetsFields.length > 0) {
                        for (String targetsField : targetsFields) {
                            if (targetsField.isEmpty()) {
                                continue;
                            }
                            String[] fields2 = targetsField.split("Z");
                            if (fields2 == null) {
                                continue;
                            }
                            if (fields2.length < 2) {
                                continue;
                            }
                            int code = Integer.parseInt(fields2[0], 16);
                            DestinationType type = DestinationType.fromValue(code);
                            if (type == DestinationType.Timestamp) {
                                timeStamp = fields2[1];
                                continue;
                            }
                            if (type == DestinationType.Computer) {
                                String data = fields2[1];
                                String[] fields3 = data.split("!");
                                int flags = Integer.parseInt(fields3[0], 16);
                                if ((flags & 1) > 0 && fields3.length > 3) {
                                    targetsMap.put(type, flags);
                                    cmpAddress = fields3[1];
                                    cmpFolderId = fields3[2];
                                    token = fields3[3];
                                }
                                continue;
                            }
                            if (type == DestinationType.Extra) {
                                emailTitle = fields2[1];
                                continue;
                            }
                            int flags = Integer.parseInt(fields2[1], 16);
                            if ((flags & 1) > 0) {
                                targetsMap.put(type, flags);
                            }
                        }
                        if (targetsMap.size() > 0) {
                            if (dispatchToDestinations(groupId, timeStamp, header, cmpAddress, cmpFolderId, token, emailTitle, targetsMap) != 0) {
                                List<String> allFiles = getGroupJpegPaths(groupId, false);
                                for (String file2 : allFiles) {
                                    File file3 = new File(file2);
                                    String thumbFile = String.format("%s%s%s%s%s%s", MainActivity.getFolderPath(TEMP_DIR), File.separator, ".thumbnails", File.separator, file3.getName(), ".thumb");
                                    deleteWithRetry(file3);
                                    File tFile = new File(thumbFile);
                                    if (tFile.exists()) {
                                        deleteWithRetry(tFile);
                                    }
                                }
                                deleteWithRetry(new File(path));
                                if (cloudCountCache.containsKey(path)) {
                                    cloudCountCache.remove(path);
                                }
                                notifyDestination(DestinationType.None);
                            }
                            else {
                                boolean failed = true;
                                if (targetsMap.containsKey(DestinationType.Smartphone)) {
                                    File cloudFile = getCloudFile(DestinationType.Smartphone, timeStamp);
                                    Log.e(logTag,cloudFile.getAbsolutePath());
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.SDCard)) {
                                    File cloudFile = getCloudFile(DestinationType.SDCard, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.Email)) {
                                    File cloudFile = getCloudFile(DestinationType.Email, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.Computer)) {
                                    File cloudFile = getCloudFile(DestinationType.Computer, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.GDrive)) {
                                    File cloudFile = getCloudFile(DestinationType.GDrive, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (failed) {
                                    appendLog(String.format("doRawClosedGroup. Failed createDestinationCloudParcels groupId:%d timeStamp:%s", groupId, timeStamp), true);
                                    return false;
                                }
                            }
                        }
                        else {
                            deleteWithRetry(new File(path));
                            appendLog(String.format("doRawClosedGroup. NO TARGETS?!!! in closed group:%s", path), true);
                            if (cloudCountCache.containsKey(path)) {
                                cloudCountCache.remove(path);
                            }
                            notifyDestination(DestinationType.None);
                        }
                    }
                }
            } catch (Exception ex) {
                appendLog(String.format("doRawClosedGroup. Ex:%s", ex.getMessage()), true);
                return false;
            }
            finally {
                if (reader != null) {
                    try {reader.close();}catch(IOException ex) {ex.printStackTrace();}
                }
                MainActivity.setBusy(64, false);
            }
            return true;
        }
    }


    private static String newTimeStamp() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        while (lastTimeStamp != null && lastTimeStamp.equals(timeStamp)) {
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        }
        lastTimeStamp = timeStamp;
        return timeStamp;
    }

    private List<String> getGroupJpegPaths(int groupId, boolean convert) {
        ArrayList<String> paths = new ArrayList<>();
        try {
            File dir = new File(contentFolder);
            if (dir.exists()) {
                String suffix = String.format("%s.%d", ".jpg", groupId);
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(suffix);
                    }
                };
                File[] listFiles = dir.listFiles(filter);
                if (listFiles == null || listFiles.length <= 0) {
                    return paths;
                }
                if (listFiles.length > 1) {
                    Arrays.sort(listFiles);
                }
                boolean failed = false;
                for (File file : listFiles) {
                    if (convert) {
                        String jpgFile = file.getAbsolutePath().replace(suffix, ".jpg");
                        File destFile = new File(jpgFile);
                        if (!copyFile2(file, destFile)) {
                            failed = true;
                            break;
                        }
                        paths.add(destFile.getAbsolutePath());
                    }
                    else {
                        paths.add(file.getAbsolutePath());
                    }
                }
                if (convert && failed) {
                    for (String file : paths) {
                        deleteWithRetry(new File(file));
                    }
                    paths.clear();
                }
            }
        }
        catch (Exception ex) {
            appendLog(String.format("getGroupJpegPaths. GroupId: %d Ex:%s", groupId, ex.getMessage()), true);
        }
        return paths;
    }


    public File getConfigFile(DestinationType type) {
        File dir = new File(configFolder);
        if ((dir.exists()) || (dir.mkdirs())) {
            switch(type) {
                case Smartphone:
                    return new File(dir.getPath() + File.separator + "Smartphone.cfg");
                case Email:
                    return new File(dir.getPath() + File.separator + EMAIL_CONFIG_FILE);
                case Computer:
                    return new File(dir.getPath() + File.separator + "Computer.cfg");
                case SDCard:
                    return new File(dir.getPath() + File.separator + "SDCard.cfg");
                case GDrive:
                    return new File(dir.getPath() + File.separator + "GDrive.cfg");
                case PDF:
                    return new File(dir.getPath() + File.separator + "PDF.cfg");
                case None:
                    return null;
            }
        }
        return null;
    }

    public File getPdfFile(String timeStamp) {
        File dir = new File(configDir);
        if ((dir.exists()) || (dir.mkdirs())) {
            return new File(dir.getPath() + File.separator + gNetworkKey + timeStamp + ".pdf");
        }
        return null;
    }

    public CloudParcel readCloudParcel(DestinationType type) {
        ObjectInputStream input = null;
        CloudParcel parcel = null;
        try {
            File cloudFile = getConfigFile(type);
            if (cloudFile != null && cloudFile.exists()) {
                try {
                    input = new ObjectInputStream(new FileInputStream(cloudFile));
                }
                catch (StreamCorruptedException e) {
                    e.printStackTrace();
                    input = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    input = null;
                }
            }
            if (input == null) {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (Exception e) {

                    }
                }
                return null;
            }
            try {
                parcel = (CloudParcel) input.readObject();
            }
            catch (Exception e) {
                parcel = null;
                e.printStackTrace();
            }
            return parcel;
        }
        catch (Exception e) {
            e.printStackTrace();
            return parcel;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {

                }
            }
        }
    }

    private boolean isParcelValid(CloudParcel parcel) {
        if (parcel.getType() == DestinationType.Computer) {
            String authData = parcel.getField(FieldType.Account);
            if (authData == null || authData.isEmpty()) return false;
            String emailAddress = MainActivity.getAccountPart(authData, 0);
            String passwordData = MainActivity.getAccountPart(authData, 1);
            if (emailAddress.isEmpty() || passwordData.isEmpty()) return false;
        }
        else if (parcel.getType() == DestinationType.GDrive) {
            String token = parcel.getField(FieldType.Token);
            if (token == null || token.equals("")) return false;
        }
        else if (parcel.getType() == DestinationType.Email) {
            if (!isEmailConfigComplete(parcel)) return false;
        }
        return true;
    }

    public synchronized File getCloudFile(DestinationType type, String timeStamp) {
        File dir = new File(cloudDir);
        if (dir.exists() || dir.mkdirs()) {
            switch (type) {
                case Smartphone:
                    return new File(dir.getPath() + File.separator + "Smartphone_" + timeStamp + ".cld");
                case Email:
                    return new File(dir.getPath() + File.separator + "Email_" + timeStamp + ".cld");
                case Computer:
                    return new File(dir.getPath() + File.separator + "Computer_" + timeStamp + ".cld");
                case SDCard:
                    return new File(dir.getPath() + File.separator + "SDCard_" + timeStamp + ".cld");
                case GDrive:
                    return new File(dir.getPath() + File.separator + "GDrive_" + timeStamp + ".cld");
                case PDF:
                    return new File(dir.getPath() + File.separator + "PDF_" + timeStamp + ".cld");
                case None:
                    return null;
            }
        }
        return null;
    }

    public synchronized boolean saveCloudParcel(CloudParcel parcel, String timeStamp) {
        int tries = 10;
        parcel.setField(FieldType.TimeStamp, timeStamp);
        File file = getCloudFile(parcel.getType(), timeStamp);
        parcel.setField(FieldType.FilePath, file.getAbsolutePath());
        registerSharedPdf(file.getAbsolutePath(), parcel);

        int iter = tries;
        while (--iter > 0) {
            // try saving file
            try {
                ObjectOutput output = new ObjectOutputStream(new FileOutputStream(file));
                output.writeObject(parcel);
                output.flush();
                output.close();

                break;
            }
            catch (FileNotFoundException e) {
                appendLog(String.format("createCloudParcelPerm. Ex:%s", e.getMessage()),true);
            }
            catch (IOException e) {
                appendLog(String.format("createCloudParcelPerm. Ex:%s", e.getMessage()),true);
            }
            finally {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }
        return iter > 0;
    }
    private static final Object stateLock = new Object();
    public int firstMask;
    public int secondMask;
    public int thirdMask;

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
                        // sleeping retryDelayMs after each failed rename.
                        while (i-- > 0 && !audioFile2.exists()) {
                            if (!audioFile.renameTo(audioFile2)) {
                                try {
                                    Thread.sleep(retryDelayMs);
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


            // Falls back to a recording already stored as contentFolder + saveName + ".3gp". There is
            // no separator in the format, so contentFolder must end with one. For example "/a/" and
            // "Scan1" give "/a/Scan1.3gp". If no file is there, audioPath stays empty.
            if (audioPath.isEmpty()) {
                audioPath = String.format("%s%s%s", contentFolder, saveName, ".3gp");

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
     * Creates storageFolder first if it is missing, then writes thumbnails sized to the preview list
     * width into its ".thumbnails" subfolder. Any failure is only logged.
     */
    private void generateThumbnails() {
        try {
            File thumbnailsDir = new File(storageFolder);
            if (!thumbnailsDir.exists()) {
                thumbnailsDir.mkdirs();
            }

            String targetDirectory = withTrailingSeparator(".thumbnails");
            int width = PreviewOverlay.getPreviewListViewThumbnailWidth();
            generateThumbnails(storageFolder, targetDirectory, width);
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
            StringTable obj = pendingComputerFiles.remove(0);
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
                    ImageMessage adapterQ = MessageCodec.createFileUploadMessage(Go2GetNetwork.replies.get(uuid));

                    String thumbsDirectory = FileNode.thumbnailsDirFor(adapterQ.getHostName());

                    // The thumbnail path is thumbsDirectory + url + subject + ".thumb".
                    String path2 = String.format("%s%s", adapterQ.getRootFolderName(), adapterQ.getFileName());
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
                    if (!writeBytes(adapterQ.getFileData(), path3, builder)) {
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

    // Watches the cloud folder and queues new files for transfer to their destinations.

    private synchronized void recoverAbandonedJpgs() {
        HashSet<String> jpgs = new HashSet<>();
        try {
            File dir = new File(contentFolder);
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
                    if(host != null) {
                        String temp = String.format("%d/%d", 0, pictureCount);
                        host.onAbandoned(4096, temp);
                    }
                    int ndx = 0;
                    for (File cloudFile : cloudFiles) {
                        if (jpgs.size() == 0)
                            break;
                        StringBuilder sb = new StringBuilder();
                        CloudParcel cloudParcel = readParcel(cloudFile, sb);
                        if (cloudParcel != null) {
                            List<String> files = cloudParcel.getFiles();
                            for(String file: files) {
                                if(jpgs.contains(file)) {
                                    jpgs.remove(file);
                                }
                                if(jpgs.size()==0) break;
                            }
                            if(host != null) {
                                String temp = String.format("%d/%d", ++ndx, pictureCount);
                                host.onAbandoned(4096, temp);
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
            if (host != null) {
                    host.onAbandoned(8192, "");
            }
        }
    }

    private void recoverRawClosedGroups() {
        try {
            File dir = new File(pendingRawDir);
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
                            String cgFile = String.format("%s%d%s", pendingRawDir, currGroupId, ".cg");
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
            return writeBytesToSaf(host.getContext(), fileName, content, sb);
        } catch (Exception io) {
            sb.append(io.getMessage());
            return false;
        }
    }

    public boolean writeFileToFolder(String fullPath, String fileName, StringBuilder sb, StringBuilder retPath) {
        try {
            return copyToSafStreamed(host.getContext(), fullPath, fileName, sb, retPath);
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

    public ArrayList<TripleItem<String, String, String>> fetchPendingItems(String host, FlagHolder flagHolder) {
        ArrayList<TripleItem<String, String, String>> result = null;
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

    private void logThreadStart(String threadName, int threadFlag, int id) {
        runningThreadFlags = runningThreadFlags | threadFlag;
        if (MainActivity.verboseLogging) Log.e(logTag, String.format("thread %s STARTED FLAG_THREAD_ID %d C:%d", threadName, runningThreadFlags, id));
    }
    private void logThreadDone(String threadName, int threadFlag, int id) {
        synchronized (runningThreadFlagsLock) {
            runningThreadFlags = runningThreadFlags & ~(threadFlag);
            if (MainActivity.verboseLogging) Log.e(logTag, String.format("thread %s DONE FLAG_THREAD_ID %d C:%d", threadName, runningThreadFlags, id));
        }
    }

    public void notifyDestination(DestinationType destinationType) {
        if (host != null) {
            host.onPendingCount(getPendingCloudCount());
            if (destinationType != DestinationType.None) {
                host.onDestinationPendingCount(destinationType, getPendingCloudCountFor(destinationType));
            }
        }
    }

    public void notifyTextProgress(String text, int attempt) {
        if (host != null) {
            host.onPageMade(text, attempt);
        }
    }

    public void notifyProgressCode(int code) {
        if (host != null) {
            host.onPendingCaptureCount(code);
        }
    }

    public void notifyComplete() {
        if (host != null) {
            host.onInvalidate();
        }
    }

    public void notifyMessage(String msg) {
        if (host != null) {
            host.onThumbnail(msg);
        }
    }

    public void setListener(MessageDisplay host) {
        this.host = host;
    }

    public static void appendLog(String text, boolean error) {
        if(errorQueue != null)
            if(error) errorQueue.add(text);
    }

    public static void writeLogFile(String text, boolean force) {
        synchronized (logFileLock) {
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

    public int firstSetting;
    public int secondSetting;
    public int thirdSetting;
    public int fourthSetting;
    public int fifthSetting;
    public int sixthSetting;
    public int seventhSetting;
    public int eighthSetting;
    public int ninthSetting;
    private String pdfPath;

    public static String getPendingCapturePath(int index){
        String path = "";
        try{
            // Pending pages end with ".jpg." plus the current capture id. For example, id 7
            // matches names ending in ".jpg.7".
            final String pageToken = String.format("%s.%d",".jpg",MainActivity.getCurrentGroupId());
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(pageToken);
                }
            };
            File pendingPath = new File(MainActivity.getFolderPath(CONTENT_DIR));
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
            final String pageToken = String.format("%s.%d",".jpg",MainActivity.getCurrentGroupId());
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(pageToken);
                }
            };
            File pendingPath = new File(MainActivity.getFolderPath(CONTENT_DIR));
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
            File cloudPath = new File(MainActivity.getFolderPath("SkanAppPlus/Cloud"));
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
            File pendingPath = new File(MainActivity.getFolderPath("SkanAppPlus/PendingRaw"));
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
            File cloudPath = new File(MainActivity.getFolderPath("SkanAppPlus/Cloud"));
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
     * except storageFolder, which has it removed from itself and every subfolder so its media stays
     * visible.
     */
    private void createNoMediaFolders() {
        try{
            createNoMedia(cloudDir);
            createNoMedia(configDir);
            //create .nomedia in SkanApp+/ErrLog folder
            createNoMedia(MainActivity.getFolderPath("SkanAppPlus/ErrLog"));
            createNoMedia(pdfPath);
            createNoMedia(baseDir);
            //no media in its .thumbnails folder
            createNoMedia(String.format("%s%s",baseDir,THUMBNAILS_DIR));
            deleteNoMedia(storageFolder);
            createNoMedia(contentFolder);
            createNoMedia(configFolder);
            //create .nomedia in SkanApp+/PendingRaw
            createNoMedia(MainActivity.getFolderPath("SkanAppPlus/PendingRaw"));
            //create .nomedia in the tessdata folder
            createNoMedia(String.format("%s%s",configFolder, TESSDATA_DIR));
            //delete .nomedia from the subfolders too
            deleteNoMediaRecursive(storageFolder);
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
        return String.format("%s%s%s",configFolder,TESSDATA_DIR,File.separator);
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

    // Downloads urlMain into a timestamped temporary file, then renames it to serverFile.
    // On error, or when a downloaded PDF is incomplete, both files are deleted.
    private synchronized boolean downloadFile(String urlMain, String serverFile) {

        boolean pdfFile = false;

        URL url = null;
        InputStream is = null;

        HttpURLConnection urlConnection = null;

        FileOutputStream fileOutputStream = null;
        DataInputStream dataInputStream = null;
        // An empty status means success to the finally block. Every catch sets "error", and an
        // incomplete PDF sets its own text.
        String status = "";

        String dateInString;
        String tmpTarget;

        File target;
        File tmpName;

        // The extension test ignores case, so a name ending in ".PDF" also gets the completeness
        // check.
        pdfFile = serverFile.toLowerCase().endsWith(".pdf");

        // Locale.US keeps the stamp in ASCII digits whatever the device locale is.
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date date1 = new Date();
        dateInString = formatter1.format(date1);
        // The temporary name is serverFile plus a dot and a yyyyMMdd_HHmmss stamp, so it lands in
        // the same directory as the target. Two calls for the same file within one second produce
        // the same temporary name.
        tmpTarget = String.format("%s.%s", serverFile, dateInString);

        tmpName = new File(tmpTarget);
        target = new File(serverFile);

        try {
            url = new URL(urlMain);
            urlConnection = (HttpURLConnection) url.openConnection();
            is = url.openStream();  // throws an IOException

            dataInputStream = new DataInputStream(is);
            byte[] buffer = new byte[8192];
            int length;

            fileOutputStream = new FileOutputStream(new File(tmpTarget));
            // read() returns -1 at end of stream, and the loop also stops on a read of 0.
            while ((length = dataInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }

            if (pdfFile) {
                if (!isPdfComplete(tmpTarget)) {
                    status = "Incomplete PDF";
                }
            }

            // Returning here still runs the finally block, so the rename or deletion has already
            // happened by the time the caller sees true.
            return true;
        } catch (MalformedURLException mue) {
            appendLog("Malformed URL error: " + mue.getMessage(), false);
            status = "error";
        } catch (IOException ioe) {
            appendLog(String.format("I/O error: %s (%s)", ioe.getMessage(), url == null ? "" : url), false);
            status = "error";
        } catch (SecurityException se) {
            appendLog("Security error:" + se.getMessage(), false);
            status = "error";
        } catch (Exception excp) {
            appendLog("doDownloadFile. " + excp.getMessage(), true);
            status = "error";
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception ex) {};

            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch(Exception ex) {};

            try {
                // A non-empty status marks failure, and then any earlier file already at the
                // target path is removed as well, not only the temporary one.
                if (!status.isEmpty()) {
                    if (target.exists()) {
                        deleteWithRetry(target);
                    }

                    if (tmpName.exists()) {
                        deleteWithRetry(tmpName);
                    }
                } else if (tmpName.exists()) {
                    tmpName.renameTo(target);
                }
            } catch(Exception ex) {
                appendLog(
                        String.format("doDownloadFile. File:%s, Ex:%s", serverFile, ex.getMessage()),
                        true
                );
            };

            try {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception ex) {};

            // The sleep runs on every call, success or failure, while the instance lock is still
            // held, so downloads through one AppLog are spaced at least shortDelayMs apart.
            try {
                Thread.sleep(shortDelayMs);
            } catch (Exception e) {}
        }

        return false;
    }

    /**
     * A repeated key would replace the earlier value, so each name keeps only its last entry.
     */
    private static void initKnownSizes() {
        knownFileSizes.put("afr.traineddata", 5198548);
        knownFileSizes.put("amh.traineddata", 2953500);
        knownFileSizes.put("ara.cube.bigrams", 101864);
        knownFileSizes.put("ara.cube.fold", 4);
        knownFileSizes.put("ara.cube.lm", 241);
        knownFileSizes.put("ara.cube.nn", 840360);
        knownFileSizes.put("ara.cube.params", 251);
        knownFileSizes.put("ara.cube.size", 20043926);
        knownFileSizes.put("ara.cube.word-freq", 1233120);
        knownFileSizes.put("ara.traineddata", 6315068);
        knownFileSizes.put("asm.traineddata", 15827072);
        knownFileSizes.put("aze.traineddata", 6615244);
        knownFileSizes.put("aze_cyrl.traineddata", 2782893);
        knownFileSizes.put("bel.traineddata", 6822594);
        knownFileSizes.put("ben.traineddata", 15552533);
        knownFileSizes.put("bod.traineddata", 25231676);
        knownFileSizes.put("bos.traineddata", 5432328);
        knownFileSizes.put("bul.traineddata", 6026234);
        knownFileSizes.put("cat.traineddata", 5356190);
        knownFileSizes.put("ceb.traineddata", 1686752);
        knownFileSizes.put("ces.traineddata", 11896327);
        knownFileSizes.put("chi_sim.traineddata", 42089623);
        knownFileSizes.put("chi_tra.traineddata", 56692327);
        knownFileSizes.put("chr.traineddata", 1083194);
        knownFileSizes.put("cym.traineddata", 3789352);
        knownFileSizes.put("dan.traineddata", 7340575);
        knownFileSizes.put("deu.traineddata", 13367187);
        knownFileSizes.put("dzo.traineddata", 3310882);
        knownFileSizes.put("ell.traineddata", 5422512);
        knownFileSizes.put("eng.traineddata", 21876550);
        knownFileSizes.put("enm.traineddata", 2105888);
        knownFileSizes.put("epo.traineddata", 6602178);
        knownFileSizes.put("est.traineddata", 9644486);
        knownFileSizes.put("eus.traineddata", 4969647);
        knownFileSizes.put("fas.traineddata", 4803733);
        knownFileSizes.put("fin.traineddata", 13274908);
        knownFileSizes.put("fra.traineddata", 14044118);
        knownFileSizes.put("frk.traineddata", 16451109);
        knownFileSizes.put("frm.traineddata", 15831815);
        knownFileSizes.put("full_urls.txt", 10010);
        knownFileSizes.put("gle.traineddata", 3482557);
        knownFileSizes.put("glg.traineddata", 5520499);
        knownFileSizes.put("grc.traineddata", 5182527);
        knownFileSizes.put("guj.traineddata", 10622356);
        knownFileSizes.put("hat.traineddata", 1349947);
        knownFileSizes.put("heb.traineddata", 4339016);
        knownFileSizes.put("hin.cube.bigrams", 68986);
        knownFileSizes.put("hin.cube.fold", 1);
        knownFileSizes.put("hin.cube.lm", 211);
        knownFileSizes.put("hin.cube.nn", 7282948);
        knownFileSizes.put("hin.cube.params", 262);
        knownFileSizes.put("hin.cube.word-freq", 1212017);
        knownFileSizes.put("hin.tesseract_cube.nn", 660);
        knownFileSizes.put("hin.traineddata", 14152165);
        knownFileSizes.put("hrv.traineddata", 9135966);
        knownFileSizes.put("hun.traineddata", 12213770);
        knownFileSizes.put("iku.traineddata", 995246);
        knownFileSizes.put("ind.traineddata", 6503178);
        knownFileSizes.put("isl.traineddata", 6098683);
        knownFileSizes.put("ita.traineddata", 14210569);
        knownFileSizes.put("ita_old.traineddata", 14059263);
        knownFileSizes.put("jav.traineddata", 4404351);
        knownFileSizes.put("jpn.traineddata", 33072615);
        knownFileSizes.put("kan.traineddata", 35657050);
        knownFileSizes.put("kat.traineddata", 6219735);
        knownFileSizes.put("kat_old.traineddata", 659343);
        knownFileSizes.put("kaz.traineddata", 4529022);
        knownFileSizes.put("khm.traineddata", 48851416);
        knownFileSizes.put("kir.traineddata", 5502225);
        knownFileSizes.put("kor.traineddata", 13309831);
        knownFileSizes.put("kur.traineddata", 2020502);
        knownFileSizes.put("lao.traineddata", 21118927);
        knownFileSizes.put("lat.traineddata", 6028030);
        knownFileSizes.put("lav.traineddata", 7802105);
        knownFileSizes.put("lit.traineddata", 8916163);
        knownFileSizes.put("mal.traineddata", 8786470);
        knownFileSizes.put("mar.traineddata", 14237379);
        knownFileSizes.put("mkd.traineddata", 3837583);
        knownFileSizes.put("mlt.traineddata", 5118233);
        knownFileSizes.put("msa.traineddata", 6495742);
        knownFileSizes.put("mya.traineddata", 69770179);
        knownFileSizes.put("nep.traineddata", 15862542);
        knownFileSizes.put("nld.traineddata", 17098919);
        knownFileSizes.put("nor.traineddata", 8262167);
        knownFileSizes.put("ori.traineddata", 7900659);
        knownFileSizes.put("pan.traineddata", 10212006);
        knownFileSizes.put("pol.traineddata", 13918058);
        knownFileSizes.put("por.traineddata", 12914622);
        knownFileSizes.put("pus.traineddata", 2493826);
        knownFileSizes.put("ron.traineddata", 7957608);
        knownFileSizes.put("rus.traineddata", 16152507);
        knownFileSizes.put("san.traineddata", 22747749);
        knownFileSizes.put("sin.traineddata", 6793740);
        knownFileSizes.put("slk.traineddata", 9126966);
        knownFileSizes.put("slv.traineddata", 6824064);
        knownFileSizes.put("spa.traineddata", 15953087);
        knownFileSizes.put("spa_old.traineddata", 16733751);
        knownFileSizes.put("sqi.traineddata", 6587325);
        knownFileSizes.put("srp.traineddata", 4611681);
        knownFileSizes.put("srp_latn.traineddata", 6093392);
        knownFileSizes.put("swa.traineddata", 3861506);
        knownFileSizes.put("swe.traineddata", 9460295);
        knownFileSizes.put("syr.traineddata", 2734020);
        knownFileSizes.put("tam.traineddata", 5118600);
        knownFileSizes.put("tel.traineddata", 39318860);
        knownFileSizes.put("tgk.traineddata", 1119022);
        knownFileSizes.put("tgl.traineddata", 4114554);
        knownFileSizes.put("tha.traineddata", 13565168);
        knownFileSizes.put("tir.traineddata", 1806235);
        knownFileSizes.put("tur.traineddata", 14069931);
        knownFileSizes.put("uig.traineddata", 2017575);
        knownFileSizes.put("ukr.traineddata", 8043189);
        knownFileSizes.put("urd.traineddata", 4825658);
        knownFileSizes.put("uzb.traineddata", 4286554);
        knownFileSizes.put("uzb_cyrl.traineddata", 3342311);
        knownFileSizes.put("vie.traineddata", 6096118);
        knownFileSizes.put("yid.traineddata", 4238718);
    }

    /**
     * Returns -1 for an empty name or for a name not in the table. The containsKey test keeps a
     * missing key from unboxing null into long, while a null fileName throws. The stored Integer
     * widens to long.
     */
    private static long getKnownSize(String fileName) {
        return (!fileName.isEmpty() && knownFileSizes.containsKey(fileName)) ? knownFileSizes.get(fileName) : -1;
    }
	public static long lastCount=0L;
	private Thread worker;
	private boolean downloadUrl(InputStream is,URL url,HttpURLConnection urlCon,String path,String remoteFileName){
		// The static lock lets only one download run at a time across all instances.
		synchronized(urlDownloadLock) {
			// progress is reported every 100 KB
			int segSz=100*1024,
				buffSz=1024;
			long tot=0;
			DataInputStream dis=null;
			FileOutputStream fos=null;
			try {	
				long tc=getKnownSize(remoteFileName);
				is=url.openStream();
				byte buffer[] = new byte[buffSz];
				dis = new DataInputStream( is);
				if(tc>0) 
					notifyProgress(132,
							String.format("%d%%",(int)(((float)tot)/tc)));
				int n;
				File file = new File(path);
				fos = new FileOutputStream(file);
				int segRemaining=segSz;
				while ((n = dis.read(buffer)) > 0) {
					tot+=n;
					fos.write(buffer, 0, n);
					segRemaining-=n;
					// Progress is reported only once a full segment has been written.
					if(segRemaining>0) continue;
					segRemaining=segSz;
					if(tc>0){
						// Percentage of the known size; e.g. 204800 of 409600 bytes gives 50.0,
						// shown as "50% T", while values under 1 keep one decimal, such as "0.5%
						// T".
						float perc=(float)(100*tot)/tc;
						notifyProgress(132,
								perc<1?String.format("%.1f%% T",perc):String.format("%d%% T",(int)perc));
					}
					else  notifyProgress(132,"");
				}
				Log.d(logTag,"downloaded OCR "+path);
				// Success requires the byte count to equal the known size, so an unknown size (tc
				// of zero or less) fails whenever any bytes arrived.
				if(tot!=tc){
					return false;
				}
				return true;
			} catch (Exception ex) {
				appendLog(String.format("doDownloadUrl. Ex:%s path:%s",
						ex.getMessage(),path),true);
				return false;
			}
			finally{
				if(dis!=null)
					try{
						dis.close();
					} catch(Exception ex){
						appendLog(String.format("doDownloadUrl. dis.close(). Ex:%s",
							ex.getMessage()),true);
					}
				if(fos!=null)
					try{
						fos.close();
					}catch(Exception ex){
						appendLog(String.format("doDownloadUrl. fos.close(). Ex:%s",
							ex.getMessage()),true);
					}
			}
		}
	}

    /**
     * Makes sure the tessdata folder holds a verified "code.traineddata" for each OCR code of
     * language, a queued entry that is turned into codes the way processPdf turns its CSV. A file
     * that is missing or not on the verified list is fetched with downloadUrl, which accepts it
     * only at its known size, into a temporary name; it is listed as verified and then renamed.
     * On failure exitCode[0] is 1 for no OCR code, 2 for a failed download and 3 for a list or
     * rename failure, and error tells why. Returns true when every file is present and verified.
     */
    private boolean downloadOcrTrainingDataIfMissing(String language, int[] exitCode, StringBuilder error) {
        String codes = MainActivity.toOcrLanguages(language);
        if (codes == null || codes.isEmpty()) {
            exitCode[0] = 1;
            error.append(String.format("No OCR language for %s", language));
            return false;
        }
        File tessDir = new File(getTessDataDir());
        if (!tessDir.exists()) {
            tessDir.mkdirs();
        }
        for (String code : codes.split("\\+")) {
            if (code.isEmpty()) continue;
            String fileName = String.format("%s%s", code, ".traineddata");
            String path = String.format("%s%s", getTessDataDir(), fileName);
            File file = new File(path);
            if (file.exists() && isOcrVerified(code)) continue;

            // A listed language whose file is gone, or a file that is not listed, is fetched again.
            removeVerified(code);
            if (file.exists()) {
                deleteWithRetry(file);
            }
            // The temporary name keeps a partial file out of sight of hasTrainedData in processPdf.
            File tmpFile = new File(String.format("%s.%s", path, "download"));
            boolean downloaded = false;
            // A language in the folder of the ocrDataDir setting is installed from there, any other is downloaded.
            File localFile = new File(MainActivity.ocrDataDir, fileName);
            if (!MainActivity.ocrDataDir.isEmpty() && localFile.isFile()) {
                downloaded = copyFile2(localFile, tmpFile);
            } else {
                try {
                    URL url = new URL(String.format("%s%s", "https://raw.githubusercontent.com/tesseract-ocr/tessdata/3.04.00/", fileName));
                    downloaded = downloadUrl(null, url, null, tmpFile.getAbsolutePath(), fileName);
                } catch (MalformedURLException ex) {
                    appendLog(String.format("downloadOcrTrainingDataIfMissing. Ex:%s", ex.getMessage()), true);
                }
            }
            if (!downloaded) {
                if (tmpFile.exists()) {
                    deleteWithRetry(tmpFile);
                }
                exitCode[0] = 2;
                error.append(String.format("Download of %s failed", fileName));
                return false;
            }
            if (!addVerified(code) || !tmpFile.renameTo(file)) {
                removeVerified(code);
                if (tmpFile.exists()) {
                    deleteWithRetry(tmpFile);
                }
                exitCode[0] = 3;
                error.append(String.format("Could not install %s", fileName));
                return false;
            }
            appendLog(String.format("OCR language installed: %s", fileName), false);
        }
        // The font the PDF text layer embeds ships with the app and goes beside the languages.
        File font = new File(tessDir, "pdf.ttf");
        if (!font.exists()) {
            try (InputStream in = host.getContext().getAssets().open(font.getName())) {
                java.nio.file.Files.copy(in, font.toPath());
            } catch (IOException ex) {
                exitCode[0] = 3;
                error.append(String.format("Could not install %s", font.getName()));
                return false;
            }
        }
        return true;
    }
    public static final int BUFFER_SIZE = 64;
    public int FLAG_VALUE_EXTRA;

    /**
     * Adds langKey only if it is not already queued (exact match) and differs from currentOcrLanguage,
     * ignoring case. currentOcrLanguage must be non-null. Always returns true.
     */
    public boolean enqueueOcrLanguage(String langKey, boolean flag) {
        if (!ocrLanguageQueue.contains(langKey) && !currentOcrLanguage.equalsIgnoreCase(langKey)) {
            ocrLanguageQueue.add(langKey);
        }
        // Code 16 with the "internet required" text is posted only for calls with flag false while
        // not observing.
        if (!flag && !isObserving()) {
            String msg = MainActivity.getLocalizedString("ocr_internet_required");
            notifyProgress(16, String.format("%s (%s)", msg, langKey));
        }
        // Alert state matches hasPendingOcrWork: something queued or a file in progress.
        notifyAlert(ocrLanguageQueue.size() > 0 || !currentOcrLanguage.isEmpty(), "");
        return true;
    }

    public boolean hasPendingOcrWork() {
        return ocrLanguageQueue.size() > 0 || !currentOcrLanguage.isEmpty();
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
                    if (!ocrLangCSV.isEmpty() && !com.brivetia.skanappplus.pdf.PdfPageProcessor.hasTrainedData(configFolder, MainActivity.toOcrLanguages(ocrLangCSV))) {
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
                    result = PdfPageProcessor.createPdf(baseDir, pdfPath, cloudParcel.getField(FieldType.RenameFile), cloudParcel.getFiles(), paperSizeIdx, colorModeIdx, increaseContrast, compensateExposure, pictureQuality, keywords, configFolder, MainActivity.toOcrLanguages(ocrLangCSV), this.host);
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
                        if (!this.suspended && !emailQueue.contains(timeStamp)) {
                            emailQueue.add(cloudParcelTmp6.getField(FieldType.FilePath));
                        }
                    }
                    if (cloudParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp7 = cloudParcels.remove(timeStamp);
                        if (!this.suspended && !computerQueue.contains(timeStamp)) {
                            queueUpload(cloudParcelTmp7.getField(FieldType.FilePath), false);
                        }
                    }
                    if (gdriveParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp8 = gdriveParcels.remove(timeStamp);
                        if (!this.suspended && !gdriveQueue.contains(cloudParcelTmp8.getField(FieldType.FilePath))) {
                            gdriveQueue.add(cloudParcelTmp8.getField(FieldType.FilePath));
                        }
                    }
                    if (smartphoneParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp9 = smartphoneParcels.remove(timeStamp);
                        if (!this.suspended && !smartphoneQueue.contains(timeStamp)) {
                            smartphoneQueue.add(cloudParcelTmp9.getField(FieldType.FilePath));
                        }
                    }
                    if (pendingReplyParcels.containsKey(timeStamp)) {
                        CloudParcel cloudParcelTmp10 = pendingReplyParcels.remove(timeStamp);
                        if (!this.suspended && !sdcardQueue.contains(timeStamp)) {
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
                File file = getPdfFile(timeStamp);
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
            String configFolder = this.configFolder;
            int cnt = 1;
            // Each PDF piece may use the mail limit minus the voice mail size, since every chunk
            // carries the voice mail too. For example, a limit of 10,000,000 bytes with a
            // 1,000,000-byte voice mail gives pieces of up to 9,000,000 bytes.
            int result = com.brivetia.skanappplus.pdf.PdfPageProcessor.buildPdf(pdfFilePath, baseDir, configFolder, maxEmailSize - voiceMailFileSize, pdfPageNumsList);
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
                    // "smtps" only for SecurityType.SSL; None and TLS (STARTTLS) use "smtp".
                    String smtpType = (nosec || useTls) ? "smtp" : "smtps";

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

    /**
     * Watches files as a FileObserver and sends parcels by SMTP. The queue and the pending-parcel map
     * are static, so every instance shares them.
     */
    public static final String CONTENT_FOLDER = "SkanAppPlus/Content";
    public static final String CONFIG_FOLDER = "SkanAppPlus/Config";
    public static final String PDF_FOLDER = "SkanAppPlus/PDF";
    public static final String ERR_LOG_FOLDER = "SkanAppPlus/ErrLog";
    public static final String TEMP_FOLDER = "SkanAppPlus/Temp";
    public static final String TESSDATA_FOLDER = "tessdata";

	
	/**
	 * Only checks that each required field is non-empty. It does not check that the port or the
	 * security index is numeric. Any exception, such as a null field, counts as incomplete.
	 */
	private boolean isEmailConfigComplete(CloudParcel cp) {
	    try {
	        // Check for null or empty values in email credentials
	        String username = cp.getField(FieldType.Username);
	        if (username.isEmpty()) return false;
	        
	        String password = cp.getField(FieldType.Password);
	        if (password.isEmpty()) return false;
	        
	        // Check for null or empty SMTP settings
	        String smtpServer = cp.getField(FieldType.SmtpServer);
	        if (smtpServer.isEmpty()) return false;
	        
	        String smtpPort = cp.getField(FieldType.SmtpPort);
	        if (smtpPort.isEmpty()) return false;
	        
	        String securityTypeIdx = cp.getField(FieldType.SecurityTypeIdx);
	        if (securityTypeIdx.isEmpty()) return false;
	        
	        // Check for null or empty To address
	        String toAddress = cp.getField(FieldType.EmailTo);
	        if (toAddress.isEmpty()) return false;
	        
	        return true; // All required fields are present
	    } catch (Exception e) {
	        return false; // Exception means field is missing or invalid
	    }
	}
	/**
	 * cloudDir is joined to the bare file name with no separator, so it must end with one. For
	 * example, cloudDir "/x/Cloud/" matches "/x/Cloud/a.txt" but not "/x/Cloud/sub/a.txt". The
	 * match ignores case.
	 */
	private boolean isInOwnFolder(String filePath){
 	    File file = new File(filePath);
	    String otherPath = String.format("%s%s",cloudDir, file.getName());
	    if (otherPath.equalsIgnoreCase(filePath)){
	    	return true;
	    }else{
	    	return false;
	    }
	}	

	/**
	 * Returns true when the parcel file is already gone. An unreadable parcel is only deleted,
	 * without the shared-file cleanup, and the result is whether that delete worked. A readable
	 * parcel always returns true, even if deleting it throws.
	 */
	private boolean deleteCloudFile(String cloudParcelPath){
	    File cloudParcelFile = new File(cloudParcelPath);
	    if (!cloudParcelFile.exists()) return true;
	    
	    CloudParcel cloudParcel = readParcel(cloudParcelFile, new StringBuilder()); 
		if (cloudParcel == null){
			Log.e(logTag, String.format("deleteCloudFile. getCloudParcel NULL!!! %s",cloudParcelPath));
		    if(deleteWithRetry(cloudParcelFile)){
	            removeSharedPdf(cloudParcelPath);
	            return true;
		    }else{
		    	return false;
		    }
		}
		boolean convert2Pdf = Boolean.parseBoolean(cloudParcel.getField(FieldType.Convert2Pdf));
        String voiceMailPath = cloudParcel.getField(FieldType.VoiceMailPath);
		boolean includeVoiceMail = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncludeVoiceMail));
		
        String pdfPath = cloudParcel.getField(FieldType.PDFPath);			
		File pdfExists= new File(pdfPath);
		List<String> files = cloudParcel.getFiles();
    	
	    if(cloudParcelFile.exists()) {
		    try{
			    deleteWithRetry(cloudParcelFile);
			    removeSharedPdf(cloudParcelPath);
		    }catch(Exception ε){
	    }
	   } 
	   // The retry argument 3 matches the one used after a successful send.
	   deleteSharedIfReady(cloudParcelPath, cloudParcel.getField(FieldType.TimeStamp), files, pdfPath, voiceMailPath, 3);
	   return true;
   }
	/**
	 * Returns true only after a successful send, or when the PDF is missing and no source files
	 * are left. Every other outcome returns false and leaves the parcel file in place.
	 */
	private boolean sendEmailFile(String cloudParcelPath) {
		    appendLog("doEmail start " + cloudParcelPath, false);
	        File cloudParcelFile = new File(cloudParcelPath);
	        // This is the default limit. A non-empty MaxFileLength in the parcel replaces it.
	        long MAX_ATTACHMENT_SIZE = toMicros(10); 
	        
	        StringBuilder errorMessage = new StringBuilder();
	        CloudParcel cloudParcel = readParcel(cloudParcelFile, errorMessage);

	        if (cloudParcel == null){
	        	Log.e(logTag, String.format("doEmailPerm. getCloudParcel NULL!!! %s",cloudParcelPath));
	        	// The reader's error text goes with the copied parcel, so the status shows why
	        	// parsing failed.
	        	String copied = copyCloudFile(cloudParcelPath, "", errorMessage.toString());
	        	notifyStatus(copied, errorMessage.toString());
	        	return false;
	        }
	        if (cloudParcel != null){
	        	String strSize = cloudParcel.getField(FieldType.MaxFileLength);
	            if (strSize !=null && !strSize.isEmpty()){
	            	// Megabytes are taken as 1,000,000 bytes, so "25" gives a limit of 25,000,000.
	            	MAX_ATTACHMENT_SIZE = Integer.parseInt(strSize)*1000000; // max attachment size in megabytes
	            }
				boolean convert2Pdf = Boolean.parseBoolean(cloudParcel.getField(FieldType.Convert2Pdf));
		        String voiceMailPath = cloudParcel.getField(FieldType.VoiceMailPath);
				boolean includeVoiceMail = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncludeVoiceMail));
				
		        String pdfPath = cloudParcel.getField(FieldType.PDFPath);			
				String renameFile = cloudParcel.getField(FieldType.RenameFile);
				
				
		        File pdfExists= null;
		        long wavFileSize = 0;
		        if (!voiceMailPath.isEmpty()){
		        	File wavFile = new File(voiceMailPath);
		        	wavFileSize = wavFile.length(); 
		        }
				if (convert2Pdf){
					try {
						pdfExists= new File(pdfPath);
						if (!pdfExists.exists()){
							// PDF not generated yet: park the parcel and retry later, unless no source files are left
							String timeStamp = cloudParcel.getField(FieldType.TimeStamp);
							List<String> files = cloudParcel.getFiles();
							if (!allFilesNonEmpty(files)){
								appendLog("doSmartphone. Expected to find pdf file:"+ pdfPath + " in pdf folder or storage, and no source files found", true);
								Log.e(logTag,"ERROR!!!! deleting CLOUD file because PDF NOT FOUND!");
								String err = String.format("%s %s", MainActivity.getLocalizedString("error_pdf_not_found"), pdfPath);
								String copied = copyCloudFile(cloudParcelPath, "", err); 
								notifyStatus(copied, err);
								return true;

							}
					        // Keyed by TimeStamp, and an existing entry is never replaced. A
					        // parcel that keeps waiting for its PDF stays stored once.
					        if (!pendingParcels.containsKey(timeStamp)){
				                pendingParcels.put(timeStamp, cloudParcel);
					        }
				        	notifyDestination(DestinationType.Email);
							
							
							return false;
						}
						
					  }catch(Exception ε){
						  String err = "doEmail " + ε.getMessage();
						  appendLog(err, true);
					      return false;
					  }
				}
				// Checked after the PDF wait, so a parcel still waiting for its PDF is parked even
				// if its SMTP settings are incomplete.
				boolean configComplete = isEmailConfigComplete(cloudParcel);
				if (!configComplete) {
				    String errorMsg = MainActivity.getLocalizedString("smtp_invalid_creds");
				    String copied = copyCloudFile(cloudParcelPath, "", errorMsg);
				    notifyStatus(copied, errorMsg);
				    appendLog(errorMsg, true);
				    return false;
				}

		        // continue - all the needed files are copied to local storage and PDF file generated 	
				String emailFrom = cloudParcel.getField(FieldType.EmailFrom);
				SecurityType securityType = SecurityType.fromValue(Integer.parseInt(cloudParcel.getField(FieldType.SecurityTypeIdx)));
	    
			    Properties properties = new Properties(); 
	            // With TLS this also picks the transport further down: "smtp" for None and TLS
	            // (STARTTLS upgrades it), and "smtps" for SSL.
	            boolean plain = (securityType == SecurityType.None);       
	            if (securityType == SecurityType.None){    		
	    	     
	     	        properties.put("mail.smtp.host", cloudParcel.getField(FieldType.SmtpServer)); 
	     	        properties.put("mail.smtp.connectiontimeout", "16000" );
	     	        properties.put("mail.smtp.timeout", "16000" );
	     	        properties.put("mail.smtp.auth", "true");		    	    
	     	        properties.put("mail.smtp.port", cloudParcel.getField(FieldType.SmtpPort));     	    		    	    	
	     	        properties.put("mail.smtp.ssl.enable", "false");	            	
	            }else{		    	    	
			        properties.put("mail.smtp.host", cloudParcel.getField(FieldType.SmtpServer));
		    	    properties.put("mail.smtp.socketFactory.port", cloudParcel.getField(FieldType.SmtpPort)); 
		    	    properties.put("mail.smtp.connectiontimeout", "16000" );
		    	    properties.put("mail.smtp.timeout", "16000" );
		    	    properties.put("mail.smtp.auth", "true");
		    	    properties.put("mail.smtp.port", cloudParcel.getField(FieldType.SmtpPort));
		            if (securityType == SecurityType.SSL){
		        	    properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");		    	    	
		        	    properties.put("mail.smtp.ssl.enable", "true");
		            }else if (securityType == SecurityType.TLS){
		            	
			            properties.put("mail.smtp.starttls.enable", "true");		    	    	
		            }
	            } 
		        Authenticator authenticator = new Authenticator(){
		            @Override
		            protected PasswordAuthentication getPasswordAuthentication() {
		                return new PasswordAuthentication(cloudParcel.getField(FieldType.Username), 
		                		cloudParcel.getField(FieldType.Password));
		    	}
		        };		        
		        Session mailSession = Session.getInstance(properties, authenticator);
		        // Parcels whose path contains "EmailM_" skip this busy flag and the start notice.
		        // They also skip error reporting in the catch blocks below. The finally block
		        // still clears the flag for them.
		        if (!cloudParcelPath.contains("EmailM_")){
		        	MainActivity.setBusy(2, true);
			        notifyFinished(true);
		        }
		    	Message message = new MimeMessage(mailSession);
		        try{
			       	            	
		        	// Username is the sender address and EmailFrom is only the display name.
		        	message.setFrom(new InternetAddress(cloudParcel.getField(FieldType.Username), 
		        			cloudParcel.getField(FieldType.EmailFrom)));
		        	
		    		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(cloudParcel.getField(FieldType.EmailTo)));
		    		message.setSubject(cloudParcel.getField(FieldType.EmailSubject));
		    		BodyPart messageBodyPart = new MimeBodyPart();
		    		messageBodyPart.setText(cloudParcel.getField(FieldType.EmailMessage));
		    		Multipart multipart = new MimeMultipart();
                    // Set text message part  
    				multipart.addBodyPart(messageBodyPart);
    				long totalSize = 0;        
    				List<String> files = cloudParcel.getFiles();
    				// When a PDF exists it replaces the captured files, which are then not
    				// attached one by one.
    				if (pdfExists != null && pdfExists.exists()){
    					long fileSize = pdfExists.length();
    					if (includeVoiceMail) fileSize += wavFileSize;
    					// The PDF and the voice mail are measured together against one limit. If
    					// they are too large, the parcel is split and left in place.
    					if (fileSize > MAX_ATTACHMENT_SIZE){
    						splitAttachmentsByLength(cloudParcel, fileSize, MAX_ATTACHMENT_SIZE, 3);
    						return false;
    					}else{
                            messageBodyPart = new MimeBodyPart();    	
                            String pdfFilePath = pdfExists.getAbsolutePath();
      							
    						DataSource source = new FileDataSource(pdfFilePath);      				        	   
    						messageBodyPart.setDataHandler(new DataHandler(source));	 
    						String fileName = pdfFilePath.substring(pdfFilePath.lastIndexOf(File.separator)+1);
    						if (!renameFile.isEmpty()){
    							String extension = pdfFilePath.substring(pdfFilePath.lastIndexOf(".") );
    							fileName = String.format("%s%s",renameFile,extension);
    						}
      			            messageBodyPart.setFileName(fileName);      				         
    						multipart.addBodyPart(messageBodyPart);	
    						if (includeVoiceMail){
    							if (wavFileSize>0){
 	    					        messageBodyPart = new MimeBodyPart();
 	    							DataSource wavSource = new FileDataSource(voiceMailPath);      				        	   
 	    							messageBodyPart.setDataHandler(new DataHandler(wavSource));	 
    	      				        String voiceFile = voiceMailPath.substring(voiceMailPath.lastIndexOf(File.separator)+1);
 	    							if (!renameFile.isEmpty()){
 	    								String extension = voiceMailPath.substring(voiceMailPath.lastIndexOf(".") );
 	    								voiceFile = String.format("%s%s", renameFile, extension);
 	    							}
      	      				        messageBodyPart.setFileName(voiceFile);   
	      	      				   
    	      				        multipart.addBodyPart(messageBodyPart);		    							
    							}
    						}
    					}
    				}else{
    					// The voice mail counts toward totalSize first, so it reduces the space
    					// left for the captured files.
    					if (includeVoiceMail){
							if (wavFileSize>0){
								totalSize += wavFileSize;
    							if (totalSize < MAX_ATTACHMENT_SIZE){
	 					            messageBodyPart = new MimeBodyPart();
	  							    DataSource wavSource = new FileDataSource(voiceMailPath);      				        	   
	  							    messageBodyPart.setDataHandler(new DataHandler(wavSource));	 
     	      				        String voiceFile = voiceMailPath.substring(voiceMailPath.lastIndexOf(File.separator)+1);
	  							    if (!renameFile.isEmpty()){
	  								   String extension = voiceMailPath.substring(voiceMailPath.lastIndexOf(".") );
	  								    voiceFile = String.format("%s%s", renameFile, extension);
	  							    }
      	      				        messageBodyPart.setFileName(voiceFile);      				        	   
    	      				        messageBodyPart.setHeader("Content-Type", wavSource.getContentType());
    	      				        messageBodyPart.setHeader("Content-ID", voiceFile);
    	      				           				        
     	      				        multipart.addBodyPart(messageBodyPart);		    				
    							}
	      				    }
    					}
                        // Parts of total capacity
    					for (int f=0; f < files.size(); f++){ 	
     						messageBodyPart = new MimeBodyPart();
    						
     						String capturedFileFullPath = files.get(f);
							File file = new File(capturedFileFullPath);
						    if(!file.exists()){
						    	appendLog("file not found " + capturedFileFullPath, false);
						    	continue;
						    }
							totalSize += file.length();
							// Overflow at index 0 leaves nothing to split off, so the parcel is
							// reported as too large. Overflow at a later index is handed to the
							// splitter instead.
							if (totalSize > MAX_ATTACHMENT_SIZE){
								if (f==0){
									
									// Example: 12,500,000 bytes against a limit of 10,000,000
									// shows "(12.50 MB / 10.00 MB)".
									String err = String.format(String.format("%s (%.2f MB / %.2f MB)", MainActivity.getLocalizedString("error_attachment_too_large"), (float) (totalSize / 1E06), (float) (MAX_ATTACHMENT_SIZE / 1E06)));
									String copied = copyCloudFile(cloudParcelPath, "", err);		
							        notifyStatus(copied, err);
							        appendLog(err, true);
									return false;
									
								}else{
									splitAttachmentsByLength(cloudParcel, totalSize, MAX_ATTACHMENT_SIZE, 3);
									return false;
									
								}
							}
							DataSource source = new FileDataSource(capturedFileFullPath);      				        	   
							messageBodyPart.setDataHandler(new DataHandler(source));	 
							String fileNameAtIndex = capturedFileFullPath.substring(capturedFileFullPath.lastIndexOf(File.separator)+1);
							String fileName = fileNameAtIndex;
							if (!renameFile.isEmpty()){
								String extension = capturedFileFullPath.substring(capturedFileFullPath.lastIndexOf(".") );
								
								// Example: renameFile "Scan" with three .jpg files gives "Scan
								// (2/3).jpg" for the second file. The extension keeps its leading
								// dot.
								if (files.size()> 1){
									fileName = String.format("%s (%d/%d)%s",renameFile, (f+1), files.size(), extension);
								}else{
									fileName = String.format("%s%s",renameFile,extension);
								}
							}
	      				    messageBodyPart.setFileName(fileName);
	      				    messageBodyPart.setHeader("Content-Type", source.getContentType());
	      				    messageBodyPart.setHeader("Content-ID", fileName);
							multipart.addBodyPart(messageBodyPart);						
						}			     				    	    		       			       				
	        	    }									
										   				      
					// Send the complete message parts						
					message.setContent(multipart );	    					
	    		
					String protocol = "smtp";
					Transport transport = null;
					if (plain || securityType == SecurityType.TLS){
				        transport = mailSession.getTransport(protocol);
					}else{
						protocol = "smtps";
					    transport = mailSession.getTransport(protocol);
					}
			        // The connection uses the parcel's own server, port and credentials. A
			        // non-numeric port throws NumberFormatException, which is handled by the
			        // generic catch.
			        transport.connect(cloudParcel.getField(FieldType.SmtpServer), Integer.parseInt(cloudParcel.getField(FieldType.SmtpPort)),cloudParcel.getField(FieldType.Username), 
			        		cloudParcel.getField(FieldType.Password));
					transport.sendMessage(message, message.getAllRecipients());
					transport.close();				        		    
			        	   	        	
					// The send has already succeeded, so a failed delete here is only logged, and
					// the method still returns true.
					if (cloudParcelFile.exists()) {
						try{
							deleteWithRetry(cloudParcelFile);
							removeSharedPdf(cloudParcelPath);
					    }catch (Exception ε){
						    appendLog("doEmail. " + ε.getMessage(), true);
					    }
					}
					
					appendLog("Emailed request " +cloudParcelFile.getName(), false);  
					
	                // The result is only logged and does not change the return value.
	                if (deleteSharedIfReady(cloudParcelPath, cloudParcel.getField(FieldType.TimeStamp), files, pdfPath, voiceMailPath, 3)){
	                	appendLog("Email. Deleted content files", false);
	                }else{
	                	appendLog("Email. Did NOT delete content files", false);
	                }
	                appendLog("doEmail end OK", false);
		        
			        return true;
		        }catch (AddressException mex) {
		        	String err = mex.getMessage();
			        String copied = copyCloudFile(cloudParcelPath, "", err);		
				    notifyStatus(copied, err);
			        appendLog("doEmail mex:" + (mex.getMessage() == null? "?":mex.getMessage())  , true);
	        
		        }catch(AuthenticationFailedException mex){
		        	if (!cloudParcelPath.contains("EmailM_")){
		                String err = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), MainActivity.getLocalizedString("smtp_invalid_creds"));
			            String copied = copyCloudFile(cloudParcelPath, "", err); 	
				        notifyStatus(copied, err);
				        appendLog(err, true);

		        	}
		        	return false;
		        	
		        }catch (MessagingException mex) {	    
		        	
		        	if(!cloudParcelPath.contains("EmailM_")){
		                String err = "";
		                if (mex.getNextException() != null){
		                	err = mex.getNextException().getMessage();
		                }	
		                // Once the retry limit is reached, the parcel is copied with the error.
		                // Until then, it goes back on the email queue.
		                if (checkRetryLimit(cloudParcelPath)){
		                	err = "doEmail mex:" + 	(mex.getMessage() == null? "?":mex.getMessage()) + " " + err;	                	
				            String copied = copyCloudFile(cloudParcelPath, "", err);		
				            notifyStatus(copied, err);
						    appendLog(err, true);
		                }else{
		                   emailQueue.add(cloudParcelPath);
		                }
		       	     try {
		       		     // The delay applies whether the parcel was given up or re-queued.
		       		     Thread.sleep(RETRY_DELAY_MS);   
		             } catch (InterruptedException e) {
		       		// Re-interrupt the thread to maintain interrupt status
		            	Thread.currentThread().interrupt();
		      	       // The interrupt flag is restored before rethrowing, and the finally block
		      	       // still clears the busy state.
		      	       throw new RuntimeException(mex);
		            }		
		        	}

		        }catch (Exception ex) {
		        	if (!cloudParcelPath.contains("EmailM_")){
		        		String err = ex.getMessage();
		        		String copied = copyCloudFile(cloudParcelPath, "", err);
		        		notifyStatus(copied, err);
		        		appendLog(err, true);
		        	}
		        	return false;
		        }finally{
		        	MainActivity.setBusy(2, false);
		        	notifyFinished(false);
		        }
	        } 
	        // Reached after an address error or a handled messaging error.
	        return false;
	}

    /**
     * Watches files through FileObserver. The queues and the pending map are static, so every instance
     * shares them.
     */
    /**
     * Same bit values as FileObserver.CLOSE_WRITE (8) and FileObserver.MOVED_FROM (64).
     */
    public static final int CLOSE_WRITE_EVENT = 8;
    public static final int MOVED_FROM_EVENT = 64;

    static class FlagResult {
        public boolean success;
        public String message;
        public boolean finished;

        public FlagResult(boolean success, String message, boolean finished) {
            this.success = success;
            this.message = message;
            this.finished = finished;
        }
    }

    /**
     * Returns true when the mail was sent, or when the PDF is missing and no usable source files
     * exist. Returns false on every other outcome, including a split or a requeue. A parse error
     * before the try block reaches the caller.
     */
    private boolean sendEmail(String file) {
        appendLog("doEmail start "+file,false);
        File cloudParcel=new File(file);

        //default limit; the parcel's MaxFileLength field (in MB) overrides it
        long MAX_FILE_SIZE_LIMIT=toMicros(10);


        String timeStamp;
        StringBuilder errorTime=new StringBuilder();

        CloudParcel parcel= readParcel(cloudParcel, errorTime);
        if(parcel==null) {
            Log.e(logTag, String.format("doEmailPerm. getCloudParcel NULL!!! %s", file));
            notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
            return false;
        }

        if(parcel!=null){
            // A value of "25" gives a limit of 25,000,000 bytes, in decimal megabytes.
            String maxLength=parcel.getField(FieldType.MaxFileLength);
            if(maxLength!=null && !maxLength.isEmpty())
                MAX_FILE_SIZE_LIMIT=Integer.parseInt(maxLength)*1000000;

            // Boolean.parseBoolean gives false for null or any text other than "true", so a
            // missing flag turns the feature off.
            boolean smartPhone=Boolean.parseBoolean(parcel.getField(FieldType.Convert2Pdf));
            String voiceMail=parcel.getField(FieldType.VoiceMailPath);
            boolean voiceMailEnabled=Boolean.parseBoolean(parcel.getField(FieldType.IncludeVoiceMail));
            String pdfAttachment=parcel.getField(FieldType.PDFPath);
            String nameReplacement=parcel.getField(FieldType.RenameFile);

            long voiceMailLength=0;
            // File.length() is 0 for a missing file, so a stale voice mail path counts as no voice
            // mail.
            if(!voiceMail.isEmpty())
                voiceMailLength=(new File(voiceMail)).length();

            File smartPhoneFile=null;

            if(smartPhone){
                try {
                    smartPhoneFile=new File(pdfAttachment);
                    if(!smartPhoneFile.exists()){
                        timeStamp=parcel.getField(FieldType.TimeStamp);

                        if(!allFilesNonEmpty(parcel.getFiles())){
                            appendLog("doSmartphone. Expected to find pdf file:"+pdfAttachment+" in pdf folder or storage, and no source files found",true);
                            Log.e(logTag, "ERROR!!!! deleting CLOUD file because PDF NOT FOUND!");
                            errorTime=new StringBuilder(String.format("%s %s",MainActivity.getLocalizedString("error_pdf_not_found"), pdfAttachment));
                            notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                            // Unlike the other failure paths, this one returns true after the
                            // error copy is made.
                            return true;
                        }else{
                            //PDF not ready yet: park the parcel and hand it back to the email destination
                            if(!pendingParcels.containsKey(timeStamp))
                                pendingParcels.put(timeStamp,parcel);

                            notifyDestination(DestinationType.Email);
                            return false;
                        }
                    }
                }catch(Exception ex){
                    appendLog("doEmail "+ex.getMessage(),true);
                    return false;
                }
            }

            if(!isEmailConfigComplete(parcel)){
                errorTime=new StringBuilder(String.format("%s",MainActivity.getLocalizedString("smtp_invalid_creds")));
                notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                appendLog(errorTime.toString(),true);
                return false;
            }

            parcel.getField(FieldType.EmailFrom);
            // This runs outside the try block, so a missing or non-numeric index throws to the
            // caller.
            int secIdx=Integer.parseInt(parcel.getField(FieldType.SecurityTypeIdx));
            SecurityType securityType= SecurityType.fromValue(secIdx);

            Properties props = new Properties();
            boolean plainSMTP=false;
            if (securityType == SecurityType.None)
                plainSMTP = true;


            // SecurityType.None still sets auth to true, so credentials are sent over an
            // unencrypted connection.
            if(securityType == SecurityType.None){
                props.put("mail.smtp.host", parcel.getField(FieldType.SmtpServer));
                props.put("mail.smtp.connectiontimeout", "16000");
                props.put("mail.smtp.timeout", "16000");
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.port", parcel.getField(FieldType.SmtpPort));
                props.put("mail.smtp.ssl.enable", "false");
            }else{
                props.put("mail.smtp.host", parcel.getField(FieldType.SmtpServer));
                props.put("mail.smtp.socketFactory.port",  parcel.getField(FieldType.SmtpPort));
                props.put("mail.smtp.connectiontimeout", "16000");
                props.put("mail.smtp.timeout", "16000");
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.port",  parcel.getField(FieldType.SmtpPort));
                // SSL wraps the socket from the start. TLS upgrades a plain connection with
                // STARTTLS.
                if(securityType == SecurityType.SSL){
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.ssl.enable", "true");
                }else if(securityType == SecurityType.TLS){
                    props.put("mail.smtp.starttls.enable","true");
                }
            }

            // Get the session object
            Session session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(parcel.getField(FieldType.Username),  parcel.getField(FieldType.Password));
                        }
                    });

            // Both flags are reset in the finally block. That block also runs on the early returns
            // inside the try, such as the splits.
            MainActivity.setBusy(2, true);
            notifyFinished(true);
            Message message = new MimeMessage(session);
            try {
                InternetAddress internetAddress = new InternetAddress(parcel.getField(FieldType.Username), parcel.getField(FieldType.EmailFrom));
                message.setFrom(internetAddress);
                message.setRecipients(Message.RecipientType.TO,
                        InternetAddress.parse(parcel.getField(FieldType.EmailTo)));

                message.setSubject(parcel.getField(FieldType.EmailSubject));
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(parcel.getField(FieldType.EmailMessage));
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);

                List<String> files=parcel.getFiles();
                String attachment="";

                //1 file only but could be enormous
                if(smartPhoneFile!=null && smartPhoneFile.exists()) {
                    long payload=smartPhoneFile.length();
                    if(voiceMailEnabled) payload+=voiceMailLength;

                    // Nothing is sent when the payload is over the limit. The parcel is split
                    // instead, and this run returns false.
                    if(payload>MAX_FILE_SIZE_LIMIT){
                        //too large for one message: split the parcel
                        splitAttachmentsByLength(parcel,payload,MAX_FILE_SIZE_LIMIT,3);
                        return false;
                    }
                    messageBodyPart = new MimeBodyPart();
                    attachment=smartPhoneFile.getAbsolutePath();
                    DataSource source = new FileDataSource(attachment);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    String name=attachment.substring(attachment.lastIndexOf(File.separator)+1);
                    if (!nameReplacement.isEmpty()) {
                        name=String.format("%s%s",nameReplacement,attachment.substring(attachment.lastIndexOf(".")));
                    }
                    messageBodyPart.setFileName(name);
                    multipart.addBodyPart(messageBodyPart);

                    if(voiceMailEnabled && voiceMailLength > 0) {
                        messageBodyPart = new MimeBodyPart();
                        source = new FileDataSource(voiceMail);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        name= voiceMail.substring(voiceMail.lastIndexOf(File.separator)+1);
                        if (!nameReplacement.isEmpty()) {
                            name=String.format("%s%s",nameReplacement,voiceMail.substring(voiceMail.lastIndexOf(".")));
                        }
                        messageBodyPart.setFileName(name);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }else {
                    int cont=0;
                    long payload=0;
                    //attach Voice mail
                    if(voiceMailEnabled && voiceMailLength > 0) {
                        messageBodyPart = new MimeBodyPart();
                        payload += voiceMailLength;

                        // A voice mail at or over the limit is left out. Its length has already
                        // been added to payload, though, so the files that follow have less room.
                        if(payload<MAX_FILE_SIZE_LIMIT) {
                            DataSource source = new FileDataSource(voiceMail);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            String name= voiceMail.substring(voiceMail.lastIndexOf(File.separator)+1);
                            if (!nameReplacement.isEmpty()) {
                                name=String.format("%s%s",nameReplacement,voiceMail.substring(voiceMail.lastIndexOf(".")));
                            }
                            messageBodyPart.setFileName(name);
                            messageBodyPart.setHeader("Content-Type", source.getContentType());
                            messageBodyPart.setHeader("Content-ID", name);
                            multipart.addBodyPart(messageBodyPart);

                        }

                    }

                    // cont also counts files skipped as missing. The cont==0 test below therefore
                    // means the first listed file, not the first attached one.
                    for (cont = 0; cont < files.size(); ++cont) {
                        messageBodyPart = new MimeBodyPart();
                        attachment=files.get(cont);
                        File nextFile=new File(attachment);
                        if(!nextFile.exists()){
                            appendLog("file not found " + attachment, false);
                            continue;
                        }

                        payload+=nextFile.length();
                        // If the first file alone is over the limit, splitting cannot help, so the
                        // parcel is failed with a size message. Later overflows split the parcel
                        // instead.
                        if(payload>MAX_FILE_SIZE_LIMIT){
                            // For example, a payload of 12,345,678 bytes against a 10,000,000
                            // limit reads "(12.35 MB / 10.00 MB)".
                            if(cont==0)
                                errorTime=new StringBuilder(String.format("%s (%.2f MB / %.2f MB)",
                                        MainActivity.getLocalizedString("error_attachment_too_large"),
                                        (float)(payload/1E06),(float)(MAX_FILE_SIZE_LIMIT/1E06)));
                            else{
                                //split and try again later
                                splitAttachmentsByLength(parcel,payload,MAX_FILE_SIZE_LIMIT,3);
                                return false;
                            }
                            String tooLarge=String.format(errorTime.toString());
                            notifyStatus(copyCloudFile(file,"",tooLarge),tooLarge);
                            appendLog(tooLarge,true);
                            return false;
                        }

                        DataSource source = new FileDataSource(attachment);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        String name=attachment.substring(attachment.lastIndexOf(File.separator)+1);
                        if (!nameReplacement.isEmpty()) {
                            // The extension comes from the last "." in the full path.
                            name=String.format("%s%s",nameReplacement,attachment.substring(attachment.lastIndexOf(".")));
                            //append the file number if more than 1 file
                            if(files.size()>1){
                                name=String.format("%s (%d/%d)%s",nameReplacement,cont + 1,files.size(),attachment.substring(attachment.lastIndexOf(".")));
                            }

                        }
                        messageBodyPart.setFileName(name);
                        messageBodyPart.setHeader("Content-Type", source.getContentType());
                        messageBodyPart.setHeader("Content-ID", name);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
                message.setContent(multipart);
                // Get the Transport object.
                String transportType="smtp";
                // Only SecurityType.SSL uses "smtps". None and TLS (STARTTLS) use "smtp".
                if(!plainSMTP && securityType != SecurityType.TLS)
                    transportType+="s";

                Transport t = session.getTransport(transportType);
                // Host, port and credentials are passed here explicitly, in addition to the
                // session properties.
                t.connect(parcel.getField(FieldType.SmtpServer), Integer.parseInt(parcel.getField(FieldType.SmtpPort)),parcel.getField(FieldType.Username), parcel.getField(FieldType.Password));
                t.sendMessage(message, message.getAllRecipients());
                t.close();
                // The mail is already sent at this point. A failure to delete is only logged and
                // does not change the result.
                if (cloudParcel.exists()) {
                    try {
                        deleteWithRetry(cloudParcel);
                        removeSharedPdf(file);
                    } catch (Exception ex) {
                        appendLog("doEmail. " + ex.getMessage(), true);
                    }
                }
                appendLog("Emailed request " + cloudParcel.getName(), false);
                if(deleteSharedIfReady(file,parcel.getField(FieldType.TimeStamp),files,pdfAttachment,voiceMail,3))
                    appendLog("Email. Deleted content files", false);
                else
                    appendLog("Email. Did NOT delete content files", false);
                appendLog("doEmail end OK", false);
                return true;
            }catch (AddressException mex) {
                notifyStatus(copyCloudFile(file,"",mex.getMessage()),mex.getMessage());
                appendLog("doEmail mex:"+(mex.getMessage()==null?"?":mex.getMessage()),true);
            }catch (AuthenticationFailedException mex) {
                errorTime = new StringBuilder(String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), MainActivity.getLocalizedString("smtp_invalid_creds")));
                notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                appendLog(errorTime.toString(), true);
            }catch (MessagingException mex) {
                String messageEx="";

                if(mex.getNextException()!=null )
                    messageEx=mex.getNextException().getMessage();

                // Once the retry limit is reached, the parcel is failed with the error text.
                // Before that, the file goes back on the email queue.
                if(checkRetryLimit(file)){
                    errorTime = new StringBuilder("doEmail mex:"+(mex.getMessage()==null?"?":mex.getMessage())+" "+messageEx);
                    notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                    appendLog(errorTime.toString(),true);
                }else{
                    emailQueue.add(file);
                }

                //wait before the next attempt
                try {
                    // Every MessagingException waits RETRY_DELAY_MS (10 s by default) before
                    // returning, whether or not the file was requeued.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored, and the original mail error is rethrown
                    // unchecked.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(mex);
                }
            }catch(Exception err){
                notifyStatus(copyCloudFile(file,"",err.getMessage()),err.getMessage());
                appendLog(err.getMessage(),true);
            }finally {
                MainActivity.setBusy(2, false);
                notifyFinished(false);
            }
        }
        return false;
    }

    //queues the file's path for later processing
    public boolean addPendingFile(File jsonRequest){
        // Adds the path to cleanupQueue, not to pendingParcels, and always returns true.
        cleanupQueue.add(jsonRequest.getAbsolutePath());
        return true;
    }

    /**
     * Watches a directory and keeps one table, shared by the whole process, that maps each absolute
     * ".cld" parcel path to its SharedPdfEntry. It copies scans, PDFs and other files into storage, and
     * deletes the sources once no other parcel still refers to them.
     */
    public static final String ERRLOG_DIR = "SkanAppPlus/ErrLog";

    public int observedMask;

    /**
     * Returns true only when an entry was present. Once an entry is removed, the next registration
     * reads that parcel afresh.
     */
    public static boolean removeSharedPdf(String pdfPath) {
        synchronized (sharedPdfsLock) {
            if (sharedPdfs.containsKey(pdfPath)) {
                sharedPdfs.remove(pdfPath);
                return true;
            }
        }
        return false;
    }

    /**
     * Children are deleted before their parent because a non-empty directory cannot be deleted. A
     * null listing, which means an I/O error, is handled like an empty directory. The result
     * reports whether the target is gone, not whether every child was deleted.
     */
    private boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null && children.length > 0) {
                for (File child : children) {
                    if (child.isDirectory())
                        deleteRecursively(child);
                    deleteWithRetry(child);
                }
            }
        }
        deleteWithRetry(fileOrDirectory);
        return (!fileOrDirectory.exists());
    }

    /**
     * Makes at most 10 attempts, sleeping retryDelayMs between them. A file that is already absent
     * counts as success. On interruption the flag is restored and the error is rethrown unchecked,
     * so callers see a RuntimeException.
     */
    private synchronized boolean deleteWithRetry(File file)
    {
        int count = 10;
        while (file.exists() && count-- > 0) {
            try {
                file.delete();
                if (!file.exists())
                    return true;
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException e) {
                Log.e(logTag, String.format("Failed to delete %s %s", file.getAbsolutePath(), e.getMessage()));
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return (!file.exists());
    }

    /**
     * Matches the needle as a case-sensitive substring of each absolute path, but compares
     * skipPath without regard to case. Any exception yields false, which callers read as "not
     * shared".
     */
    private synchronized boolean hasOtherFileContaining(String skipPath, String needle) {

        try {
            File dir = new File(cloudDir);
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String path = file.getAbsolutePath();
                        if (!path.equalsIgnoreCase(skipPath) && path.contains(needle)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception nop) {
        }
        return false;
    }

    /**
     * Registers a parcel only the first time it is seen. It returns false for a null container,
     * for a path already present, or after a logged exception.
     */
    public static boolean registerSharedPdf(String cloudPath, CloudParcel container) {
        try {

            synchronized (sharedPdfsLock) {
                if (!sharedPdfs.containsKey(cloudPath)) {
                    if (container == null)
                        return false;
                    String strConvert = container.getField(FieldType.Convert2Pdf);
                    boolean isConvert = false;
                    // A missing or empty Convert2Pdf field means no conversion. parseBoolean gives
                    // true only for "true" in any letter case.
                    if (strConvert != null && !strConvert.isEmpty()) {
                        isConvert = Boolean.parseBoolean(strConvert);
                    }

                    String pdfPath = "";
                    if (isConvert) {
                        pdfPath = container.getField(FieldType.PDFPath);
                    }

                    sharedPdfs.put(cloudPath, new SharedPdfEntry(isConvert, pdfPath, container.getType() == DestinationType.PDF));
                    return true;
                }
            }
        } catch (Exception ex) {
            String message = String.format("save4IsStillSharedPdf. %s Path: %s", ex.getMessage(), cloudPath);
            appendLog(message, true);
        }
        return false;
    }

    /**
     * Like registerSharedPdf, but reads the parcel from disk. An existing entry is never re-read,
     * so a parcel rewritten on disk keeps its old entry until removeSharedPdf drops it. The lock
     * order is the instance monitor first, then sharedPdfsLock.
     */
    private synchronized boolean registerSharedFile(final File file) {

        boolean result = false;

        if (!file.exists()) {
            String error = String.format("save4IsStillSharedPdf. CloudFile NOT FOUND !!! %s", file.getAbsolutePath());
            Log.e(logTag, error);
            return result;
        }

        synchronized (sharedPdfsLock) {

            String cloudPath = file.getAbsolutePath();
            if (!sharedPdfs.containsKey(cloudPath)) {
                StringBuilder errorMessage = new StringBuilder();
                CloudParcel container = readParcel(file, errorMessage);
                if (container == null) {
                    String error = String.format("save4IsStillSharedPdf. getCloudParcel NULL!!! %s", cloudPath);
                    Log.e(logTag, error);
                    return result;
                }

                String strConvert = container.getField(FieldType.Convert2Pdf);
                boolean isConvert = false;
                if (strConvert != null && !strConvert.isEmpty()) {
                    isConvert = Boolean.parseBoolean(strConvert);
                }

                String pdfPath = "";
                if (isConvert) {
                    pdfPath = container.getField(FieldType.PDFPath);
                }

                sharedPdfs.put(cloudPath, new SharedPdfEntry(isConvert, pdfPath, container.getType() == DestinationType.PDF));
                result = true;
            }
        }

        return result;
    }

    /**
     * As a side effect this registers every ".cld" file in cloudDir, including the skipped one. It
     * returns true if any other parcel converted to the same PDF path, compared without regard to
     * case. A missing directory, an empty listing or any exception yields false, and the caller
     * then deletes the PDF.
     */
    private synchronized boolean isStillSharedPdf(String skipCloudFile, String pdfPath) {

        try {
            File dir = new File(cloudDir);
            if (!dir.exists())
                return false;

            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".cld");
                }
            });

            StringBuilder errorMessage = new StringBuilder();

            if (files == null)
                return false;
            if (files.length <= 0)
                return false;
            for (File file : files) {

                registerSharedFile(file);

                String cloudPath = file.getAbsolutePath();

                if (cloudPath.equalsIgnoreCase(skipCloudFile))
                    continue;

                synchronized (sharedPdfsLock) {
                    if (sharedPdfs.containsKey(cloudPath)) {
                        SharedPdfEntry item = sharedPdfs.get(cloudPath);
                        if (item.convertToPdf && item.pdfPath.equalsIgnoreCase(pdfPath))
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, String.format("isStillSharedPdf %s", e.getMessage()));
        }
        return false;
    }

    /**
     * A false result from mkdirs can still leave the directory in place, for example when another
     * thread created it, so existence decides the result. An empty subFolder checks the base
     * directory itself.
     */
    private boolean createSubFolder(String baseDir, String subFolder) {
        try {
            String dirPath = String.format("%s%s", withTrailingSeparator(baseDir), subFolder);
            File directory = new File(dirPath);


            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    return directory.exists();
                }
            }
            return directory.exists();
        } catch (Exception ex) {
            appendLog(String.format("createSubFolder. Ex:%s", ex.getMessage()), true);
        }
        return false;
    }

    /**
     * The source is deleted only when the destination exists after both channels are closed.
     */
    public static void moveFile(File src, File dst) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();

            if (dst.exists()) {
                src.delete();
            }
        }
    }

    /**
     * Static synchronized, so calls are serialized on the class monitor, separate from the
     * instance lock. First it tries up to 10 times, 500 ms apart, to make the destination exist.
     * Then it tries the copy up to 10 times. Opening a FileOutputStream truncates any existing
     * destination content.
     */
    public synchronized static boolean copyFile2(File src, File dst) {
        String error = "";
        FileInputStream srcFile;
        FileOutputStream dstFile;
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        boolean created = false;
        int count = 10;
        while (count-- > 0) {
            try {
                if (!dst.exists())
                    dst.createNewFile();
                if (dst.exists()) {
                    created = true;
                    break;
                }
            } catch (Exception e) {
                error = String.format("copyFile. Ex:%s %s", e.getMessage(), dst.getAbsolutePath());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }

        if (!created) {
            Log.e(logTag, error);
            return false;
        }

        boolean result = false;
        count = 10;
        while (count-- > 0) {
            try {
                srcFile = new FileInputStream(src);
                srcChannel = srcFile.getChannel();
                dstFile = new FileOutputStream(dst);
                dstChannel = dstFile.getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                result = true;
                break;

            } catch (Exception e) {
                error = String.format("copyFile. Ex:%s src:%s dst:%s", e.getMessage(), src.getAbsolutePath(), dst.getAbsolutePath());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            } finally {
                if (srcChannel != null) {
                    try {
                        srcChannel.close();
                        srcChannel = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (dstChannel != null) {
                    try {
                        dstChannel.close();
                        dstChannel = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (!result)
            appendLog(error, true);
        return result;
    }

    /**
     * Flag bit 0x01 set skips the images and bit 0x02 set skips the PDF. The other file is copied
     * only when copyOther is true. Missing sources are skipped silently. The first failure returns
     * false and leaves files already copied in place.
     */
    public synchronized boolean storeOnSmartphone(String cloudPath, String timeStamp, List<String> sourcePaths, String relativeTo,
                                                  String sourcePDFPath, String alternativeName, String sourceOtherPath, boolean copyOther, int flag) {

        String dstBasePath = withTrailingSeparator(storageFolder);
        if (!createSubFolder(dstBasePath, relativeTo)) {
            appendLog(String.format("storeOnSmartphone.createSubFolder failed to create %s", relativeTo), true);
            return false;
        }

        String subFolderName = relativeTo;
        // With an empty relativeTo no separator is added, so files land directly in the base
        // directory.
        if (!relativeTo.isEmpty()) {
            subFolderName = withTrailingSeparator(subFolderName);
        }

        if ((flag & 0x01) == 0)
            for (String srcFile : sourcePaths) {
                File source = new File(srcFile);
                if (!(source.exists()))
                    continue;

                File destination = null;
                // An alternativeName replaces the file name and forces ".jpg". Several images
                // given the same alternativeName therefore receive numbered suffixes.
                String dstPath = String.format("%s%s%s%s",
                        withTrailingSeparator(dstBasePath),
                        subFolderName,
                        alternativeName.isEmpty() ? source.getName() : String.format("%s%s", alternativeName, ".jpg"),
                        "");
                try {
                    destination = new File(dstPath);
                    // On a name clash the suffix (1), (2) and so on is added before the extension.
                    // For example, if scan.jpg and scan(1).jpg both exist, the copy becomes
                    // scan(2).jpg.
                    if (destination.exists()) {
                        int c = 0;
                        do {
                            c++;
                            dstPath = String.format("%s%s%s(%d)%s", destination.getParent(), File.separator, stripExtension(destination.getName()), c, getExtension(destination.getName()));
                        }
                        while (new File(dstPath).exists());
                        destination = new File(dstPath);
                    }

                    boolean moved = false;
                    int count = 10;
                    // Up to 10 copyFile2 calls, pollIntervalMs apart, and each call also retries
                    // internally. Success is judged by whether the destination exists.
                    while (count-- > 0) {

                        moved = copyFile2(source, destination);
                        if (moved)
                            break;
                        Thread.sleep((long) pollIntervalMs);
                    }

                    if (!(destination.exists())) {
                        appendLog(String.format("storeOnSmartphone. Failed to move file to storage %s", dstPath), true);
                        return false;
                    }
                } catch (Exception ex) {
                    appendLog(String.format("storeOnSmartphone. ex:%s", ex.getMessage()), true);
                    return false;
                }
            }

        if ((flag & 0x02) == 0 && !sourcePDFPath.isEmpty()) {
            File source = new File(sourcePDFPath);
            if (source.exists()) {
                File destination = null;
                String dstPath = String.format("%s%s%s%s",
                        withTrailingSeparator(dstBasePath),
                        subFolderName,
                        alternativeName.isEmpty() ? source.getName() : String.format("%s%s", alternativeName, ".pdf"),
                        "");
                try {
                    destination = new File(dstPath);
                    if (destination.exists()) {
                        int c = 0;
                        do {
                            c++;
                            dstPath = String.format("%s%s%s(%d)%s", destination.getParent(), File.separator, stripExtension(destination.getName()), c, getExtension(destination.getName()));
                        }
                        while (new File(dstPath).exists());
                        destination = new File(dstPath);
                    }


                    boolean moved = false;
                    int count = 10;
                    while (count-- > 0) {

                        moved = copyFile2(source, destination);
                        if (moved)
                            break;
                        Thread.sleep((long) pollIntervalMs);
                    }

                    if (!(destination.exists())) {
                        appendLog(String.format("storeOnSmartphone. Failed to move file to storage %s", dstPath), true);
                        return false;
                    }
                } catch (Exception ex) {
                    appendLog(String.format("storeSharedIfReady. ex:%s", ex.getMessage()), true);
                    return false;
                }
            }
        }
        if (copyOther && !sourceOtherPath.isEmpty()) {
            File source = new File(sourceOtherPath);
            if (source.exists()) {
                File destination = null;
                // The other file keeps its original extension, taken from the last "." of
                // sourceOtherPath, even when alternativeName renames it.
                String dstPath = withTrailingSeparator(dstBasePath) + subFolderName + source.getName();
                if (!alternativeName.isEmpty()) {
                    destination = new File(dstPath);
                    dstPath = String.format("%s%s", alternativeName, sourceOtherPath.substring(sourceOtherPath.lastIndexOf(".")));
                    dstPath = withTrailingSeparator(dstBasePath) + subFolderName + dstPath;
                } else
                    dstPath = withTrailingSeparator(dstBasePath) + subFolderName + source.getName();
                try {
                    destination = new File(dstPath);
                    if (destination.exists()) {
                        int c = 0;
                        do {
                            c++;
                            dstPath = String.format("%s%s%s(%d)%s", destination.getParent(), File.separator, stripExtension(destination.getName()), c, getExtension(destination.getName()));
                        }
                        while (new File(dstPath).exists());
                        destination = new File(dstPath);
                    }

                    boolean moved = false;
                    int count = 10;
                    while (count-- > 0) {

                        moved = copyFile2(source, destination);
                        if (moved)
                            break;
                        Thread.sleep((long) pollIntervalMs);
                    }

                    if (!(destination.exists())) {
                        appendLog(String.format("storeOnSmartphone. Failed to move file to storage %s", dstPath), true);
                        return false;
                    }
                } catch (Exception ex) {
                    appendLog(String.format("storeOnSmartphone. ex:%s", ex.getMessage()), true);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Files are deleted only when no other file in cloudDir has the time stamp in its path. An
     * empty timeStamp matches every path, so any other file blocks deletion. Here a set flag bit
     * means delete, the opposite of storeOnSmartphone. Failures on single files are logged and the
     * method still returns true.
     */
    public synchronized boolean deleteSharedIfReady(String cloudPath, String timeStamp, List<String> sourcePaths,
                                                    String sourcePDFPath, String sourceOtherPath, int flag) {
        try {
            if (hasOtherFileContaining(cloudPath, timeStamp)) {
                appendLog(String.format("deleteSharedIfReady failed, the files still shared, timestamp %s", timeStamp), false);
                return false;
            }

            //delete sourceOtherPath
            if (flag > 0 && sourceOtherPath != null && !sourceOtherPath.isEmpty()) {
                try {
                    File file = new File(sourceOtherPath);
                    if (file.exists()) {
                        if (!file.delete())
                            appendLog(String.format("Failed to delete file:%s", sourceOtherPath), false);
                    } else
                        appendLog(String.format("File to delete not found %s", sourceOtherPath), false);
                } catch (Exception ex) {
                    appendLog(String.format("Exception delete file %s ex:%s", sourceOtherPath, (ex.getMessage() == null ? "?" : ex.getMessage())), true);
                }
            }
            if ((flag & 0x01) > 0)
                for (int i = 0; i < sourcePaths.size(); i++) {
                    String file = sourcePaths.get(i);
                    try {
                        File sourceFile = new File(file);
                        if (sourceFile.exists()) {
                            if (!sourceFile.delete())
                                appendLog(String.format("Failed to delete file:%s", file), false);
                        } else
                            appendLog(String.format("File to delete not found %s", file), false);
                    } catch (Exception ex) {
                        appendLog(String.format("Exception delete file %s ex:%s", file, (ex.getMessage() == null ? "?" : ex.getMessage())), true);
                    }
                }
            if ((flag & 0x02) > 0) {
                // An empty PDF path ends the method early, after the images have already been
                // handled.
                if (sourcePDFPath.isEmpty())
                    return true;
                File pdfFile = new File(sourcePDFPath);
                try {
                    // The PDF is kept while any other parcel converted to the same path.
                    if (pdfFile.exists() && !isStillSharedPdf(cloudPath, sourcePDFPath) && !deleteWithRetry(pdfFile)) {
                        appendLog(String.format("Failed to delete PDF file: %s", sourcePDFPath), false);
                    }
                } catch (Exception ex) {
                    appendLog(String.format("Failed to delete PDF file: %s ex:%s", sourcePDFPath, ex.getMessage()), true);
                }
            }
            return true;

        } catch (Exception ex) {
            appendLog(String.format("deleteSharedIfReady_T %s", ex.getMessage()), true);
            Log.e(logTag, String.format("deleteSharedIfReady_T %s", ex.getMessage()));
            return false;
        }

    }

    /**
     * Only two empty parts give "". A single empty part still gets the separator, for example
     * ("a", "") gives "a/".
     */
    private String joinPath(String path1, String path2) {
        if (path1.isEmpty() && path2.isEmpty()) {
            return "";
        } else {
            return String.format("%s/%s", path1, path2);
        }
    }

    /**
     * The Account field is split into user (index 0) and source (index 1). The value stored under
     * the refresh-token key goes into the tag, and the value stored under the access-token key
     * becomes recipientId. Any failure, including an unreadable parcel, returns null.
     */
    private TripleItem<String, String, String> readCloudShareInfo(String cloudPath) {

        try {
            File file = new File(cloudPath);

            StringBuilder err = new StringBuilder();
            CloudParcel container = readParcel(file, err);
            if (container == null)
                return null;

            String sharing = container.getField(FieldType.Account);
            String sharingUser = MainActivity.getAccountPart(sharing, 0);
            String sharingFrom = MainActivity.getAccountPart(sharing, 1);
            String refreshTokenKey = MainActivity.refreshTokenKey(sharingUser, sharingFrom);
            String receiverToken = network.loadString(refreshTokenKey);

            String accessTokenKey = MainActivity.accessTokenKey(sharingUser, sharingFrom);
            String recipientId = network.loadString(accessTokenKey);
            TripleItem<String, String, String> shareInfo = new TripleItem<>(sharingUser, sharingFrom, recipientId, 0, false);
            shareInfo.setTag(receiverToken);
            return shareInfo;
        } catch (Exception e) {
            return null;
        }
    }
    public static final String STORAGE_FOLDER = "SkanAppPlus/Storage";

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
        synchronized (computerUploadLock) {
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
                host = MainActivity.getAccountPart(server, 0);
                share = MainActivity.getAccountPart(server, 1);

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
                if (deleteSharedIfReady(binPath, contentTimeStamp, files, pdfLocation, voicePath, 3)) {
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
        if (binFileRetries.containsKey(binFilePath)) {
            int retries = binFileRetries.get(binFilePath);
            if (retries >= maxRetries) {
                hitLimit = true;
            } else {
                binFileRetries.put(binFilePath, ++retries);
            }
        } else {
            // The first failure is recorded as attempt 1 and is always allowed to retry.
            binFileRetries.put(binFilePath, 1);
        }
        return hitLimit;
    }

    // DIRECT PARENT COMMUNICATE METHODS
    private void notifyStatus(String errorFile, String message) {
        if (host != null) {
            host.onWarning(errorFile, message);
        }
    }

    private void notifyEvent(boolean checked, String webIp, String folder, int count, Object obj) {
        if (host != null) {
            host.onNetworkInfo(checked, webIp, folder, count, obj);
        }
    }

    private void notifyProgress(int errCount, String folder) {
        if (host != null) {
            host.onOcrStatus(errCount, folder);
        }
    }

    private void notifyStateChanged(int state, String message) {
        if (host != null) {
            host.onPushStatus(state, message);
        }
    }

    private void notifyAlert(boolean visible, String message) {
        if (host != null) {
            host.onOcrPending(visible, message);
        }
    }

    private void notifyFinished(boolean disable) {
        if (host != null) {
            host.onDestinationStatus(disable);
        }
    }

    private void notifyResult(boolean enable, String message) {
        if (host != null) {
            host.onResult(enable, message);
        }
    }

    /**
     * Watches files and moves cloud requests on: failed requests are copied aside with an error note,
     * and finished files are written into user-picked folders with a thumbnail and keywords beside
     * them. The queues and the parcel map are static, so every instance shares them.
     */

    public static final int MOVED_TO_MASK = FileObserver.MOVED_TO;

    /**
     * Synchronized so that two failures on the same file cannot copy and append to the .err note
     * at once. Returns the copied path when the copy exists, and filepath when the source is
     * missing or the copy never appears.
     */
    private synchronized String copyCloudFile(String filepath, String addText, String msg) {
        File source = new File(filepath);
        try {
            if (source.exists()) {
                String newPath = failedFolder + source.getName();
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
                            String msg = String.format("%s %s",MainActivity.getLocalizedString("error_pdf_not_found"),pdfPath);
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
                host.onGDriveFile(filepath);
            }
        }
        return false;
    }

    private boolean isSavedInFolder(File target,String folder) {
        try {
            String filename = target.getName();
            // folder is placed between storageFolder and the name, so it needs its own trailing
            // separator.
            String filePath = storageFolder + folder + filename;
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
                String msg = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"),Uri.decode(dirname));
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
            String msg = String.format("%s %s",MainActivity.getLocalizedString("error_file_save"),ex.getMessage());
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
                String msg = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"),Uri.decode(dirname));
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
            String msg = String.format("%s SAF Ex:%s",MainActivity.getLocalizedString("error_file_save"),ex.getMessage());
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
                String msg = String.format("%s (%s)", MainActivity.getLocalizedString("error_permission_write"),Uri.decode(dirname));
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
            String msg = String.format("%s SAF Ex:%s",MainActivity.getLocalizedString("error_file_save"),ex.getMessage());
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

    // Moves the content described by cloud parcel files to the smartphone or the SD card.

    public static final int MOVED_FROM_MASK = FileObserver.MOVED_FROM;
    public static final int DELETE_MASK = FileObserver.DELETE;

    public int watchMask;

    /**
     * Handles one parcel for SD card storage under sdCardLock. Returns true only when the parcel is
     * finished: either copied, or reported as failed because its PDF and all its sources are
     * missing. On every other outcome it returns false. err receives the destination folder before
     * any copy starts, even if that copy then fails.
     */
    private boolean processSdCard(Context cxt, String cldPath, StringBuilder err) {
        synchronized (sdCardLock) {
            // Only errors that set hasException are reported as final. Any other exception sends
            // the path to the retry queue.
            appendLog("doSDCard start " + cldPath, false);
            // Set right before the errors raised here; any other exception leads to a retry
            boolean hasException = false;
            File cldFile = new File(cldPath);
            if (cldFile.exists()) {
                File pdfFile = null;
                File voiceFile = null;
                File file2Copy;
                String saveLog = "";
                StringBuilder readErr = new StringBuilder();
                CloudParcel cp = readParcel(cldFile, readErr);
                if (cp == null) {
                    saveLog = String.format("doSDCard. getCloudParcel NULL!!! %s", cldPath);
                    Log.e(logTag, saveLog);
                    String strReason = readErr.toString();
                    String status = copyCloudFile(cldPath, "", strReason);
                    notifyStatus(status, strReason);
                    return false;
                }

                if (cp != null) {
                    // parseBoolean gives true only for "true", ignoring case. A missing or other
                    // value counts as false.
                    boolean convert2PDF = Boolean.parseBoolean(cp.getField(FieldType.Convert2Pdf));
                    String strDestFolder = "";
                    String strVoiceFile = cp.getField(FieldType.VoiceMailPath);
                    boolean includeVoice = Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
                    String strPdfFile = cp.getField(FieldType.PDFPath);
                    String strStageAs = cp.getField(FieldType.RenameFile);

                    if (includeVoice && !strVoiceFile.isEmpty()) {
                        voiceFile = new File(strVoiceFile);
                    }

                    if (convert2PDF) {
                        strPdfFile = cp.getField(FieldType.PDFPath);
                        try {
                            pdfFile = new File(strPdfFile);
                            if (!pdfFile.exists()) {
                                // check if there are any source files
                                String timestamp = cp.getField(FieldType.TimeStamp);
                                if (!allFilesNonEmpty(cp.getFiles())) {
                                    saveLog = "doSDCard. Expected to find pdf file:" +
                                            strPdfFile + " in pdf folder or storage, " +
                                            "and no source files found";
                                    appendLog(saveLog, true);
                                    // For example, "Scan1" becomes "(Scan1.pdf)". An empty rename
                                    // gives an empty string.
                                    String stage = strStageAs.isEmpty() ? "" : String.format("(%s", strStageAs) + ".pdf)";
                                    String strReason = String.format("%s %s %s", MainActivity.getLocalizedString("error_pdf_not_found"), stage, strPdfFile);
                                    String status = copyCloudFile(cldPath, "", strReason);
                                    notifyStatus(status, strReason);
                                    return true;
                                }
                                // The PDF is not ready yet, so the parcel waits here, keyed by
                                // timestamp. Returning false leaves the cloud file in place.
                                if (!pendingReplyParcels.containsKey(timestamp))
                                    pendingReplyParcels.put(timestamp, cp);
                                notifyDestination(DestinationType.SDCard);
                                return false;
                            }
                        } catch (Exception e) {
                            appendLog("doSDCard " + e.getMessage(), true);
                            return false;
                        }
                    }
                    try {
                        strDestFolder = cp.getField(FieldType.Account);
                        if (strDestFolder != null && !strDestFolder.equals("")) {
                            // We have to test for the SD card bug
                            Uri uriAccount = Uri.parse(strDestFolder);
                            List<String> upath = uriAccount.getPathSegments();
                            String strId = uriAccount.getLastPathSegment();
                            // get the correct Sd Card ID
                            String[] arrStorages = getExtSdCardPaths();
                            boolean hasAny = false;
                            if (arrStorages != null) {
                                hasAny = arrStorages.length > 0;
                            }
                            boolean hasMatching = false;
                            for (String path : arrStorages) {
                                Uri uriSpath = Uri.parse(path);
                                List<String> pl = uriSpath.getPathSegments();
                                // Volume IDs are compared ignoring case. One matching storage is
                                // enough.
                                if (getVolumeId(uriSpath.getLastPathSegment()).equalsIgnoreCase(getVolumeId(strId)))
                                    hasMatching = true;
                            }
                            // A mismatch is final only when at least one storage is listed. With
                            // none listed, the copy still goes ahead.
                            if (!hasMatching && hasAny) {
                                hasException = true;
                                String strEx = String.format("%s %s%s%s %s%s%s %s",
                                        MainActivity.getLocalizedString("error_expected_sdcard"),
                                        getVolumeId(strId),
                                        System.getProperty("line.separator"),
                                        MainActivity.getLocalizedString("error_current_sdcard"),
                                        getCurrentSdCardId(),
                                        System.getProperty("line.separator"),
                                        MainActivity.getLocalizedString("target_folder"),
                                        Uri.decode(strId));
                                throw new Exception(strEx);
                            }
                            List<String> lstFiles = cp.getFiles();

                            // The voice file is copied first. If it fails, nothing else is copied.
                            if (includeVoice && voiceFile != null && voiceFile.exists()) {
                                StringBuilder saveVoiceErr = new StringBuilder();
                                if (!copyToSafWithThumb(cxt, voiceFile.getAbsolutePath(), strDestFolder, strStageAs, saveVoiceErr)) {
                                    appendLog(saveVoiceErr.toString(), true);
                                    hasException = true;
                                    throw new Exception(String.format("%s %s", saveVoiceErr.toString(), voiceFile.getName()));
                                }
                            }
                            // The busy flag is set before copying. The finally block clears it
                            // again on every exit path, including a throw.
                            MainActivity.setBusy(CREATE_MASK, true);
                            notifyFinished(true);
                            err.append(strDestFolder);
                            // When the PDF exists, only the PDF is copied. The individual source
                            // files are skipped.
                            if (convert2PDF && pdfFile != null && pdfFile.exists()) {
                                // Only the PDF is uploaded when it exists
                                saveLog = "SDCard. Start uploading " + pdfFile.getName();
                                appendLog(saveLog, false);
                                StringBuilder errSavePdf = new StringBuilder();
                                if (!copyToSafWithThumb(cxt, pdfFile.getAbsolutePath(), strDestFolder, strStageAs, errSavePdf)) {
                                    appendLog(errSavePdf.toString(), true);
                                    hasException = true;
                                    saveLog = errSavePdf.toString();
                                    appendLog("SDCard Exception file:" + pdfFile.getName(), false);
                                    String stage = strStageAs.isEmpty() ? "" : String.format("(%s", strStageAs) + ".pdf)";
                                    throw new Exception(String.format("%s %s %s", saveLog, pdfFile.getName(), stage));
                                }
                            } else {
                                for (int i = 0; i < lstFiles.size(); i++) {
                                    file2Copy = new File(lstFiles.get(i));
                                    saveLog = "SDCard. Start uploading " + file2Copy.getName();
                                    appendLog(saveLog, false);
                                    if (file2Copy.exists()) {
                                        StringBuilder saveErr = new StringBuilder();
                                        if (!copyToSafWithThumb(cxt, file2Copy.getAbsolutePath(), strDestFolder, strStageAs, saveErr)) {
                                            appendLog(saveErr.toString(), true);
                                            hasException = true;
                                            saveLog = saveErr.toString();
                                            appendLog("SDCard Exception file:" + file2Copy.getName(), true);
                                            throw new Exception(String.format("%s %s", saveLog, file2Copy.getName()));
                                        }
                                    } else {
                                        // A missing source file is only logged. The remaining
                                        // files are still copied.
                                        appendLog("SDCard file to upload not found: " + file2Copy.getAbsolutePath(), true);
                                    }
                                }
                                notifyDestination(DestinationType.SDCard);
                            }
                            MainActivity.setBusy(CREATE_MASK, false);
                            notifyFinished(false);
                            // A failure to delete the cloud file is logged only. The parcel still
                            // counts as done.
                            if (cldFile.exists()) {
                                try {
                                    deleteWithRetry(cldFile);
                                    removeSharedPdf(cldPath);
                                } catch (Exception e) {
                                    appendLog("doSDCard. " + e.getMessage(), true);
                                }

                            }
                            String id = cp.getField(FieldType.TimeStamp);
                            if (deleteSharedIfReady(cldPath, id, lstFiles, strPdfFile, strVoiceFile, 3))
                                appendLog("SDCard. Deleted content files", false);
                            else
                                appendLog("SDCard. Did NOT delete content files", false);
                            return true;
                        } else {
                            appendLog("SDCard ERROR empty folder ID!", false);
                            hasException = true;
                            // For example, "Scan1" becomes "(Scan1)".
                            String tmpAccountId = strStageAs.isEmpty() ? "" : String.format("(%s)", strStageAs);
                            throw new Exception(String.format("%s: %s %s", MainActivity.getLocalizedString("error_invalid_dest_folder"), strDestFolder, tmpAccountId));
                        }

                    } catch (Exception e) {
                        // Final errors copy the cloud file together with its reason and report the
                        // status. They do not retry.
                        if (hasException) {
                            // A null message is reported as the text "null".
                            String saveAs = e.getMessage() != null ? e.getMessage() : "null";
                            String status = copyCloudFile(cldPath, "", saveAs);
                            notifyStatus(status, saveAs);
                            appendLog(saveAs, true);
                        } else {
                            try {
                                // Waits ten times the retry delay, for example 200 ms becomes 2 s,
                                // before re-queuing. sdCardLock stays held during the wait.
                                Thread.sleep(retryDelayMs * 10);
                            } catch (InterruptedException ie) {
                                // The interrupt flag is restored and the wait is rethrown, so this
                                // path is not re-queued.
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(ie);
                            }
                            if (!sdcardQueue.contains(cldPath))
                                sdcardQueue.add(cldPath);
                        }
                    } finally {
                        MainActivity.setBusy(CREATE_MASK, false);
                        notifyFinished(false);
                    }
                    return false;
                }
                return false;
            } else {
                // A missing cloud file is only logged. It is neither queued nor reported.
                Log.e(logTag, String.format("doSDCard. getCloudParcel NULL!!! %s C:%d", cldPath, cloudEventCount));
            }
        }
        return false;
    }

    /**
     * Handles one parcel for phone storage under lockStorage. Returns true only when the content
     * was processed, or when the parcel was reported as failed because its PDF and sources are
     * missing.
     */
    private boolean processSmartphone(String cldPath) {
        synchronized (lockStorage) {
            File cldFile = new File(cldPath);
            if (cldFile.exists()) {
                StringBuilder readErr = new StringBuilder();
                CloudParcel cp = readParcel(cldFile, readErr);
                if (cp == null) {
                    String err = String.format("doSmartphone. getCloudParcel NULL!!! %s C:%d", cldPath, contentEventCount);
                    Log.e(logTag, err);
                    String strReason = readErr.toString();
                    String status = copyCloudFile(cldPath, "", strReason);
                    notifyStatus(status, strReason);
                    return false;
                }
                if (cp != null) {
                    boolean convert2PDF = Boolean.parseBoolean(cp.getField(FieldType.Convert2Pdf));
                    File pdfFile;
                    String strVoiceFile = cp.getField(FieldType.VoiceMailPath);
                    boolean includeVoice = Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
                    boolean deleteJPEG = Boolean.parseBoolean(cp.getField(FieldType.DeleteJPEGsUponConvert2PDF));
                    String strPdfFile = "";
                    String strStageAs = cp.getField(FieldType.RenameFile);
                    if (convert2PDF) {
                        strPdfFile = cp.getField(FieldType.PDFPath);
                        try {
                            pdfFile = new File(strPdfFile);
                            // The PDF counts as present if it exists at its own path or has
                            // already been saved in the target folder.
                            if (!pdfFile.exists() && !isSavedInFolder(pdfFile, withTrailingSeparator(cp.getField(FieldType.Folder)))) {
                                // check if there are any source files
                                String timestamp = cp.getField(FieldType.TimeStamp);
                                // The parcel fails only if, beyond the above, the PDF has no cloud
                                // file of its own and not every source file is non-empty.
                                if (!hasCldFile(pdfFile) && !allFilesNonEmpty(cp.getFiles())) {
                                    String saveLog = "doSmartphone. Expected to find pdf file:" +
                                            strPdfFile + " in pdf folder or storage, " +
                                            "and no source files found";
                                    appendLog(saveLog, true);
                                    // Unlike the SD card branch, ".pdf" is not added here. For
                                    // example, "Scan1" becomes "(Scan1)".
                                    String stage = strStageAs.isEmpty() ? "" : String.format("(%s)", strStageAs);
                                    String strReason = String.format("%s %s %s", MainActivity.getLocalizedString("error_pdf_not_found"), stage, strPdfFile);
                                    String status = copyCloudFile(cldPath, "", strReason);
                                    notifyStatus(status, strReason);
                                    return true;
                                }
                                if (!smartphoneParcels.containsKey(timestamp))
                                    smartphoneParcels.put(timestamp, cp);
                                notifyDestination(DestinationType.Smartphone);
                                return false;
                            }
                        } catch (Exception e) {

                            // Errors while checking the PDF re-queue the path instead of failing
                            // the parcel.
                            appendLog("doSmartphone. " + e.getMessage(), true);
                            if (!smartphoneQueue.contains(cldPath))
                                smartphoneQueue.add(cldPath);
                            return false;
                        }

                    }

                    // JPEGs are deleted only when both the PDF conversion and the delete option
                    // are set.
                    boolean autoDelete = convert2PDF & deleteJPEG;
                    try {
                        // The wait happens while lockStorage is held, so it delays any other phone
                        // parcel for the same time.
                        Thread.sleep(retryDelayMs);
                        List<String> lstFiles = cp.getFiles();
                        MainActivity.setBusy(1, true);
                        notifyFinished(true);
                        if (storeOnSmartphone(cldPath, cp.getField(FieldType.TimeStamp), lstFiles, withTrailingSeparator(cp.getField(FieldType.Folder)), strPdfFile, strStageAs, strVoiceFile, includeVoice, autoDelete ? 1 : 0)) {
                            // Bit 1 is set and never cleared in this method. The whole mask is
                            // posted each time.
                            eventMask |= 1;
                            appendLog("Smartphone. Stored content files", false);
                            postFlag(eventMask);
                        } else
                            appendLog("Smartphone. Did NOT Store content files", false);
                        MainActivity.setBusy(1, false);
                        notifyFinished(false);
                        // From here on, any exception, including one from deleting the cloud file,
                        // sends control to the catch block and re-queues the path.
                        deleteWithRetry(cldFile);
                        removeSharedPdf(cldPath);
                        String id = cp.getField(FieldType.TimeStamp);
                        if (deleteSharedIfReady(cldPath, id, lstFiles, strPdfFile, strVoiceFile, 3))
                            appendLog("Smartphone. Deleted content files", false);
                        else
                            appendLog("Smartphone. Did NOT delete content files", false);
                        return true;
                    } catch (Exception e) {
                        appendLog("doSmartphone.. " + e.getMessage(), true);
                        if (!smartphoneQueue.contains(cldPath))
                            smartphoneQueue.add(cldPath);
                    } finally {
                        MainActivity.setBusy(1, false);
                        notifyFinished(false);
                    }
                }
                // Reached only after the catch above, because a null parcel returns earlier. The
                // contains() check stops the path being queued twice.
                appendLog("doSmartphone. cp == null", false);
                if (!smartphoneQueue.contains(cldPath))
                    smartphoneQueue.add(cldPath);

            } else {
                Log.e(logTag, String.format("doSmartphone. file not found NULL!!! %s C:%d", cldPath, contentEventCount));
            }
        }
        return false;
    }

    // Convert degrees to radians
    private double toRadians(double degrees) {
        // For example, 180 degrees gives π.
        return degrees * Math.PI / 180.0;
    }

    // Always reports the URIs as different
    private boolean checkUris(Uri uriA, Uri uriB, int tolerance) {
        return false;
    }

    // Scales by one million in int arithmetic, then widens to long
    private long toMicros(int value) {
        return value * 1000000;
    }

    /**
     * Mutable holder whose public fields are set once by the constructor.
     */
    static class Item {
        public boolean enabled;
        public String text;
        public boolean flagged;

        public Item(boolean enabled, String text, boolean flagged) {
            this.enabled = enabled;
            this.text = text;
            this.flagged = flagged;
        }
    }

    /**
     * Needs API 21 for the DocumentsContract tree calls. Lists the direct children of a granted
     * document tree and builds thumbnails for image and PDF children. Subfolders get nodes but are
     * not descended into.
     */
    @TargetApi(21)
    private void importDocumentTree(String treeUri) {
        try {
            if (treeUri.isEmpty()) {
                return;
            }
            ContentResolver contentResolver = this.host.getContext().getContentResolver();
            Uri parse = Uri.parse(treeUri);
            // Child document URIs are this prefix plus the raw display name: tree URI,
            // "/document/", the encoded tree id and an encoded separator.
            String childUriPrefix = String.format("%s%s%s%s%s%s", parse.toString(), File.separator, "document", File.separator, Uri.encode(parse.getLastPathSegment()), Uri.encode(File.separator));
            // Relative paths use the tree's last segment with ':' turned into a separator.
            String replace = parse.getLastPathSegment().replace(":", File.separator);
            Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(parse, DocumentsContract.getTreeDocumentId(parse));
            Uri buildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(parse, DocumentsContract.getTreeDocumentId(parse));
            Cursor query = contentResolver.query(buildDocumentUriUsingTree, new String[]{"_display_name", "mime_type", "document_id"}, null, null, null);
            FileNode fileNode = null;
            try {
                // If the root query returns several rows, the last one becomes the parent node.
                while (query != null && query.moveToNext()) {
                    fileNode = new FileNode(query.getString(0), parse.toString(), FileNodeType.Folder, null);
                    fileNode.markDeleted();
                }
            } finally {
                if (query != null) {
                    query.close();
                }
            }
            Cursor childQuery = contentResolver.query(buildChildDocumentsUriUsingTree, new String[]{"_display_name", "mime_type", "document_id"}, null, null, null);
            try {
                // A null cursor counts as empty, so the loop below never sees null.
                int count = childQuery == null ? 0 : childQuery.getCount();
                if (count > 0) {
                    while (childQuery.moveToNext()) {
                        String displayName = childQuery.getString(0);
                        // Dot-named entries are skipped.
                        if (displayName.startsWith(".")) {
                            continue;
                        }
                        childQuery.getString(2);
                        String childUri = String.format("%s%s", childUriPrefix, displayName);
                        if (childQuery.getString(1).equals("vnd.android.document/directory")) {
                            new FileNode(displayName, childUri, FileNodeType.Folder, fileNode).markDeleted();
                            continue;
                        }
                        FileNode fileNode4 = new FileNode(displayName, childUri, FileNodeType.File, fileNode);
                        String relativePath = String.format("%s%s%s", replace, File.separator, displayName);
                        fileNode4.setRelativePath(relativePath);
                        fileNode4.markDeleted();
                        if (!isImageFile(displayName)) {
                            continue;
                        }
                        String buildTempPath = fileNode4.isDeleted() ? FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), fileNode4.getRelativePath(), ".thumb") : FileNode.buildThumbnailPath(fileNode4.getPath(), fileNode4.getLabel(), ".thumbnails", ".thumb");
                        String kwdsPath = fileNode4.isDeleted() ? FileNode.buildTempPath(MainActivity.getFolderPath("SkanAppPlus/Temp"), fileNode4.getRelativePath(), ".kwds") : FileNode.buildThumbnailPath(fileNode4.getPath(), fileNode4.getLabel(), ".thumbnails", ".kwds");
                        // Skipped when the thumbnail already exists or its parent folder cannot be
                        // prepared, so reruns only fill gaps.
                        if (fileExists(buildTempPath) || !ensureParentDirectory(buildTempPath)) {
                            continue;
                        }
                        String mimeType = childQuery.getString(1);
                        // The document is copied to a unique local name under baseDir, because the
                        // renderers take file paths. PDFs get a ".pdf" suffix on the copy.
                        String tempCopyPath = makeUniqueName(this.baseDir);
                        if (mimeType.equals("application/pdf")) {
                            tempCopyPath = tempCopyPath + ".pdf";
                        }
                        // Copy the document to a temporary local file to build its thumbnail
                        try {
                            InputStream openInputStream = contentResolver.openInputStream(Uri.parse(childUri));
                            OutputStream fileOutputStream = new FileOutputStream(new File(tempCopyPath));
                            byte[] bArr = new byte[4096];
                            while (true) {
                                int read = openInputStream.read(bArr);
                                // read returns -1 at end of stream; 0 also ends the copy.
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            // Only these MIME types get a bitmap thumbnail; any other type is
                            // copied and then discarded.
                            if (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg") || mimeType.equals("image/bmp") || mimeType.equals("image/gif") || mimeType.equals("image/png")) {
                                Bitmap renderImageBitmap = renderImageBitmap(tempCopyPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                                if (renderImageBitmap != null) {
                                    File file = new File(buildTempPath);
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    // An existing thumbnail file is never overwritten.
                                    if (!file.exists() && !saveBitmapAsJpeg(renderImageBitmap, file)) {
                                        appendLog(String.format("save2SDCard. File to savie file:%s", file.getAbsolutePath()), true);
                                    }
                                    renderImageBitmap.recycle();
                                }
                            } else if (mimeType.equals("application/pdf")) {
                                createPdfThumbnail(tempCopyPath, buildTempPath, kwdsPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                            }
                        } catch (Exception unused) {
                            File file2 = new File(tempCopyPath);
                            if (file2.exists()) {
                                file2.delete();
                            }
                            continue;
                        } catch (Throwable th2) {
                            File file3 = new File(tempCopyPath);
                            if (file3.exists()) {
                                file3.delete();
                            }
                            throw th2;
                        }
                        // The temporary copy is no longer needed once the thumbnail exists
                        File tempFile = new File(tempCopyPath);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                }
            } finally {
                if (childQuery != null) {
                    childQuery.close();
                }
            }
        } catch (SecurityException unused2) {
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    private boolean createPdfThumbnail(String pdfFilePath, String thumbPath, String keywordsPath, int thumbSize) {
        try {
            File file = new File(pdfFilePath);
            if (!file.exists()) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            // Only page 1 is rendered; the builder passed in is what later goes to the keywords
            // file.
            Bitmap renderPage = PdfPageProcessor.renderPage(pdfFilePath, 1, sb, null);
            if (renderPage == null) {
                return false;
            }
            float f = thumbSize;
            // Fit-inside scale for a thumbSize×thumbSize square, centred, with light grey filling the rest.
            // Example: a 1000×500 page with thumbSize=200 gives scale min(0.2, 0.4)=0.2, a 200×100 image
            // and an offset of (0, 50).
            float min = Math.min(f / renderPage.getWidth(), f / renderPage.getHeight());
            Bitmap createBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
            // 7 is ANTI_ALIAS | FILTER_BITMAP | DITHER.
            Paint paint = new Paint(7);
            Canvas canvas = new Canvas(createBitmap);
            Matrix matrix = new Matrix();
            matrix.setScale(min, min);
            matrix.postTranslate((f - (renderPage.getWidth() * min)) / 2.0f, (f - (renderPage.getHeight() * min)) / 2.0f);
            canvas.drawColor(Color.argb(255, 210, 210, 210));
            canvas.drawBitmap(renderPage, matrix, paint);
            if (!saveJpegToPath(createBitmap, thumbPath, 100)) {
                String format = String.format("doThumbnailKeywordsPDF. Failed to save as JPEG %s", thumbPath);
                appendLog(format, true);
                Log.e(logTag, format);
                return false;
            }
            renderPage.recycle();
            createBitmap.recycle();
            // A keywords file is written only when text was collected and no such file exists yet.
            // A failed write makes the whole call return false even though the thumbnail was
            // saved.
            if (sb.length() > 0) {
                File file2 = new File(keywordsPath);
                if (!file2.exists()) {
                    FileOutputStream fileOutputStream = null;
                    try {
                        try {
                            file2.createNewFile();
                            fileOutputStream = new FileOutputStream(file2);
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                            outputStreamWriter.append(sb.toString());
                            outputStreamWriter.close();
                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();
                            fileOutputStream.close();
                        } catch (Exception unused) {
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                                fileOutputStream.close();
                            }
                        } catch (Throwable th) {
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.getFD().sync();
                                fileOutputStream.close();
                            }
                            throw th;
                        }
                    } catch (Exception unused2) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception unused3) {
            return false;
        }
    }

    /**
     * Same centred square rendering as createPdfThumbnail, returned instead of saved. The caller
     * owns the result and must recycle it. A missing file gives null.
     */
    private Bitmap renderPdfBitmap(String pdfFilePath, StringBuilder sb, int thumbSize) {
        // bitmapLock serialises all thumbnail decoding and rendering, capping how many large
        // bitmaps are in memory at once.
        synchronized (bitmapLock) {
            try {
                if (new File(pdfFilePath).exists()) {
                    Bitmap renderPage = PdfPageProcessor.renderPage(pdfFilePath, 1, sb, null);
                    if (renderPage == null) {
                        return null;
                    }
                    float f = thumbSize;
                    float min = Math.min(f / renderPage.getWidth(), f / renderPage.getHeight());
                    Bitmap createBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint(7);
                    Canvas canvas = new Canvas(createBitmap);
                    Matrix matrix = new Matrix();
                    matrix.setScale(min, min);
                    matrix.postTranslate((f - (renderPage.getWidth() * min)) / 2.0f, (f - (renderPage.getHeight() * min)) / 2.0f);
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(renderPage, matrix, paint);
                    renderPage.recycle();
                    return createBitmap;
                }
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Saves a centred, grey-padded JPEG thumbnail at quality 100, creating parent folders as
     * needed. Returns false if the source is missing or saving fails.
     */
    public static boolean createImageThumbnail(String imagePath, String thumbPath, int thumbSize) {
        synchronized (bitmapLock) {
            try {
                if (new File(imagePath).exists()) {
                    File parentFile = new File(thumbPath).getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    Bitmap decodeFile = BitmapFactory.decodeFile(imagePath);
                    float f = thumbSize;
                    float min = Math.min(f / decodeFile.getWidth(), f / decodeFile.getHeight());
                    Paint paint = new Paint(7);
                    // Turns on bitmap filtering for every draw on this canvas.
                    PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 2);
                    Bitmap createBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    canvas.setDrawFilter(paintFlagsDrawFilter);
                    Matrix matrix = new Matrix();
                    matrix.setScale(min, min);
                    matrix.postTranslate((f - (decodeFile.getWidth() * min)) / 2.0f, (f - (decodeFile.getHeight() * min)) / 2.0f);
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(decodeFile, matrix, paint);
                    if (saveJpegToPath(createBitmap, thumbPath, 100)) {
                        if (decodeFile != null) {
                            decodeFile.recycle();
                        }
                        if (createBitmap != null) {
                            createBitmap.recycle();
                        }
                        return true;
                    }
                    appendLog(String.format("doThumbnail. Failed to save as JPEG %s", thumbPath), true);
                    return false;
                }
            } catch (Exception unused) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns a thumbSize×thumbSize centred thumbnail owned by the caller, or null if the file is missing or
     * decoding fails.
     */
    private Bitmap renderImageBitmap(String imagePath, int thumbSize) {
        synchronized (bitmapLock) {
            try {
                if (new File(imagePath).exists()) {
                    Bitmap decodeFile = BitmapFactory.decodeFile(imagePath);
                    float f = thumbSize;
                    float min = Math.min(f / decodeFile.getWidth(), f / decodeFile.getHeight());
                    Paint paint = new Paint(7);
                    PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 2);
                    Bitmap createBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(createBitmap);
                    canvas.setDrawFilter(paintFlagsDrawFilter);
                    Matrix matrix = new Matrix();
                    matrix.setScale(min, min);
                    matrix.postTranslate((f - (decodeFile.getWidth() * min)) / 2.0f, (f - (decodeFile.getHeight() * min)) / 2.0f);
                    canvas.drawColor(Color.argb(255, 210, 210, 210));
                    canvas.drawBitmap(decodeFile, matrix, paint);
                    return createBitmap;
                }
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses scaleBitmapLock rather than bitmapLock, so scaling never waits on thumbnail work. The
     * input bitmap stays the caller's and is not recycled.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int thumbSize) {
        Bitmap createBitmap;
        synchronized (scaleBitmapLock) {
            float f = thumbSize;
            try {
                float min = Math.min(f / bitmap.getWidth(), f / bitmap.getHeight());
                Paint paint = new Paint(7);
                PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, 2);
                createBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(createBitmap);
                canvas.setDrawFilter(paintFlagsDrawFilter);
                Matrix matrix = new Matrix();
                matrix.setScale(min, min);
                matrix.postTranslate((f - (bitmap.getWidth() * min)) / 2.0f, (f - (bitmap.getHeight() * min)) / 2.0f);
                canvas.drawColor(Color.argb(255, 210, 210, 210));
                canvas.drawBitmap(bitmap, matrix, paint);
            } catch (Exception unused) {
                return null;
            }
        }
        return createBitmap;
    }

    /**
     * Walks a tree and creates missing thumbnails in a thumbFolderName subfolder of each visible folder. In
     * hidden folders it deletes orphaned thumbnails instead. folderPath must end with a separator, and
     * thumbFolderName must too, or thumbnail names are glued onto the folder name.
     */
    private void generateThumbnails(String folderPath, String thumbFolderName, int thumbSize) {
        try {
            File file = new File(folderPath);
            boolean z;
            if (!file.isHidden()) {
                File file2 = new File(String.format("%s%s", withTrailingSeparator(folderPath), thumbFolderName));
                if (!file2.exists()) {
                    file2.mkdir();
                }
                z = false;
            } else {
                z = true;
            }
            ArrayList<String> arrayList = new ArrayList<>();
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File file3 : listFiles) {
                    // Hidden directories, such as a dot-named thumbnail folder, fall to the
                    // branches below. They are still queued for recursion, which is how orphan
                    // cleanup reaches them.
                    if (!file3.isHidden() && !z) {
                        if (file3.isDirectory()) {
                            arrayList.add(file3.getAbsolutePath());
                        } else {
                            String absolutePath = file3.getAbsolutePath();
                            String format2 = String.format("%s%s%s%s", folderPath, thumbFolderName, file3.getName(), ".thumb");
                            if (!new File(format2).exists()) {
                                if (absolutePath.toLowerCase().endsWith(".pdf")) {
                                    createPdfThumbnail(absolutePath, format2, String.format("%s%s%s%s", folderPath, thumbFolderName, file3.getName(), ".kwds"), thumbSize);
                                } else if (absolutePath.toLowerCase().endsWith(".jpg") || absolutePath.toLowerCase().endsWith(".jpeg") || absolutePath.toLowerCase().endsWith(".bmp") || absolutePath.toLowerCase().endsWith(".png")) {
                                    createImageThumbnail(absolutePath, format2, thumbSize);
                                }
                            }
                        }
                    } else if (file3.isFile()) {
                        // Remove thumbnails (and keyword files) whose source file is gone
                        if (file3.getName().endsWith(".thumb")) {
                            String parent = file3.getParent();
                            String parent2 = new File(parent).getParent();
                            String name = file3.getName();
                            // Strips the name at the first ".thumb". The source is then looked up
                            // in the thumbnail folder's parent. A name starting with ".thumb" is
                            // left alone.
                            int indexOf = name.indexOf(".thumb");
                            if (indexOf > 0) {
                                File file4 = new File(String.format("%s%s%s", new File(parent2).getAbsolutePath(), File.separator, name.substring(0, indexOf)));
                                if (!file4.exists()) {
                                    String format = String.format("%s%s%s%s", file3.getParent(), File.separator, file4.getName(), ".kwds");
                                    file3.delete();
                                    File file5 = new File(format);
                                    if (file5.exists()) {
                                        file5.delete();
                                    }
                                }
                            }
                        }
                    } else if (file3.isDirectory()) {
                        arrayList.add(file3.getAbsolutePath());
                    }
                }
            }
            // Recursion runs after the listing loop, so a folder's own files are handled before
            // its subfolders.
            for (String subDir : arrayList) {
                generateThumbnails(withTrailingSeparator(subDir), thumbFolderName, thumbSize);
            }
        } catch (Exception e) {
            appendLog(String.format("doThumbnails.%s", e.getLocalizedMessage()), true);
        }
    }

    /**
     * Returns 0 when the destination has no parcel. Bit 32 is set only for Smartphone when
     * DeleteJPEGsUponConvert2PDF does not parse as true. Bit 8 needs both Enabled and Convert2Pdf
     * to parse as true; a null field parses as false.
     */
    private int getPdfOnDeleteJpegFlag(DestinationType destinationType) {
        int flags = 0;
        try {
            CloudParcel readCloudParcel = readCloudParcel(destinationType);
            if (readCloudParcel == null) {
                return flags;
            }
            if (destinationType == DestinationType.Smartphone && !Boolean.parseBoolean(readCloudParcel.getField(FieldType.DeleteJPEGsUponConvert2PDF))) {
                flags = 32;
            } else {
                flags = 0;
            }
            if (Boolean.parseBoolean(readCloudParcel.getField(FieldType.Enabled)) && Boolean.parseBoolean(readCloudParcel.getField(FieldType.Convert2Pdf))) {
                flags |= 8;
            }
            return flags;
        } catch (Exception e) {
            Log.e(logTag, String.format("getIsPdfOnDeleteJpegFlag. Ex:%s", e.getMessage()));
        } catch (Throwable unused) {
        }
        return flags;
    }

    /**
     * ORs each destination's flags in a fixed order: Smartphone, then SDCard (only below API 21),
     * then Email, Computer and GDrive. It stops at the first destination that sets bit 8, so later
     * destinations are never read once conversion is on. Bit 32 can only come from Smartphone.
     */
    private int computeConversionFlags() {
        int pdfOnDeleteJpegFlag = 0;
        try {
            pdfOnDeleteJpegFlag = getPdfOnDeleteJpegFlag(DestinationType.Smartphone);
            if ((pdfOnDeleteJpegFlag & 8) > 0) {
                return pdfOnDeleteJpegFlag;
            }
            if (Build.VERSION.SDK_INT < 21) {
                pdfOnDeleteJpegFlag = getPdfOnDeleteJpegFlag(DestinationType.SDCard) | pdfOnDeleteJpegFlag;
                if ((pdfOnDeleteJpegFlag & 8) > 0) {
                    return pdfOnDeleteJpegFlag;
                }
            }
            pdfOnDeleteJpegFlag |= getPdfOnDeleteJpegFlag(DestinationType.Email);
            if ((pdfOnDeleteJpegFlag & 8) > 0) {
                return pdfOnDeleteJpegFlag;
            }
            pdfOnDeleteJpegFlag |= getPdfOnDeleteJpegFlag(DestinationType.Computer);
            if ((pdfOnDeleteJpegFlag & 8) > 0) {
                return pdfOnDeleteJpegFlag;
            }
            return pdfOnDeleteJpegFlag | getPdfOnDeleteJpegFlag(DestinationType.GDrive);
        } catch (Throwable unused) {
            return pdfOnDeleteJpegFlag;
        }
    }

    /**
     * Estimates the bytes a run needs from the total size of the files in contentFolder. With bit 8 of
     * eventMask set, the estimate is 2.5 times that total with no margin. Otherwise it is the
     * total plus a 10,000,000-byte margin. Bit 32 adds one more copy of the total. Example:
     * 4,000,000 bytes with bit 8 set gives 10,000,000; with bit 8 clear, 14,000,000; with bit 32
     * also set, 4,000,000 more.
     */
    private boolean checkDiskSpace() {
        File file = new File(this.contentFolder);
        long usableSpace = file.getUsableSpace();
        File[] listFiles = file.listFiles();
        long contentBytes = 0;
        if (listFiles != null && listFiles.length > 0) {
            long sizeSum = 0;
            for (File file2 : listFiles) {
                sizeSum += file2.length();
            }
            contentBytes = sizeSum;
        }
        int pdfConversion = (eventMask & 8) > 0 ? 1 : 0;
        double d = contentBytes;
        double d2 = pdfConversion != 0 ? 2.5d : 1.0d;
        // The isNaN results are discarded and do not change the estimate.
        Double.isNaN(d);
        double d3 = d * d2;
        double d4 = pdfConversion != 0 ? 0 : 10000000;
        Double.isNaN(d4);
        long neededBytes = (long) (d3 + d4);
        if ((eventMask & 32) > 0) {
            neededBytes += contentBytes;
        }
        // Both progress values are whole megabytes, because the long division truncates before
        // widening to double.
        progressValue = neededBytes / 1000000;
        progressMax = usableSpace / 1000000;
        // cancelRequested is true only when the estimate exceeds usable space; the return value is
        // the same flag.
        cancelRequested = neededBytes > usableSpace;
        return cancelRequested;
    }

    private boolean canSplitPdf(String pdfFilePath) {
        boolean canSplit = false;
        try {
            File file = new File(pdfFilePath);
            if (!file.exists()) {
                return false;
            }
            long length = file.length();
            File file2 = new File(this.contentFolder);
            long usableSpace = file2.getUsableSpace();
            // Splitting is allowed only if free space exceeds the file size by more than
            // 10,000,000 bytes. A 3,000,000-byte PDF needs over 13,000,000 bytes free. A missing
            // file gives false.
            if (usableSpace > length + 10000000) {
                canSplit = true;
            }
            return canSplit;
        } catch (Exception e) {
            appendLog(String.format("canSplitPdf4DiskSpace. Exp: %s", e.getMessage()), true);
            return false;
        }
    }

    public void startTransferThread() {
        Thread thread = this.transferThread;
        // At most one transfer thread runs; a new one starts only if none exists or the previous
        // one has ended.
        if (thread == null || !thread.isAlive()) {
            Thread thread2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLog.transferRunCount++;
                    AppLog.this.startObserving();
                }
            });
            this.transferThread = thread2;
            thread2.setName(String.format("%s.CTO", logTag));
            this.transferThread.start();
        }
    }

    /**
     * Reports every .cld file in failedFolder. The status is the value read from its ".cld.err"
     * sibling, or "?" when that file is absent or unreadable.
     */
    private void markFailedTransfers() {
        try {
            File file = new File(this.failedFolder);
            if (file.exists()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null && listFiles.length > 0) {
                    for (File file2 : listFiles) {
                        String absolutePath = file2.getAbsolutePath();
                        if (absolutePath.endsWith(".cld")) {
                            File file3 = new File(absolutePath + ".err");
                            if (file3.exists()) {
                                ParsedEntry readConfigFile = readConfigFile(file3);
                                if (readConfigFile != null) {
                                    notifyStatus(absolutePath, readConfigFile.getValue());
                                    continue;
                                }
                            }
                            notifyStatus(absolutePath, "?");
                        }
                    }
                }
            }
        } catch (Exception e) {
            appendLog(String.format("getCloudFailed. Ex:%s", e.getMessage()), true);
        }
    }

    // The text of the log file that the Log thread writes, or "" when there is none yet.
    public static String getLogText() {
        synchronized (logFileLock) {
            try (FileInputStream in = new FileInputStream(logFile)) {
                return readStream(in);
            } catch (Exception e) {
                return "";
            }
        }
    }
}
