package com.brivetia.skanappplus;
import android.os.FileObserver;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppLog extends FileObserver {

    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String ERR_LOG_DIR = "SkanAppPlus/ErrLog";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";

    /**
     * Public and mutable. Every downloadFile call sleeps this long in its finally block, so a
     * change affects all later calls.
     */
    public static int shortDelayMs = 5000;

    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();

    private Thread workerThread;

    public static long bytesTotal = 0;

    public final int FLAG_VALUE_2;
    public final int FLAG_VALUE_4;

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
     * Static and shared by every instance. Hashtable synchronizes each individual call.
     */
    private static final Hashtable<String, Integer> knownFileSizes = new Hashtable<>();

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
}
