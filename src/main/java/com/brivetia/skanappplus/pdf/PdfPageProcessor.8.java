package com.brivetia.skanappplus.pdf;

import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.CloudTransfer;
import com.brivetia.skanappplus.ColorModeType;
import com.brivetia.skanappplus.MainActivity;
import com.brivetia.skanappplus.MessageDisplay;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class PdfPageProcessor
{
    /*

    [Contents Header]
    obj					(0)
    <<
        /Length			(1)
        /Filter			(2)  //FlateDecode
    >>

    [Contents Data stream...]

    [Contents Footer]
    endstream
    endobj

    */

    private static int bufferSize                       = 2048;

    public static final int DEFAULT_OFFSET              = 0;
    public static final int PARA_LEVEL                  = 1;

    public static final int WORD_LEVEL = 3;
    public static final int LINE_LEVEL = 2;
    public static final int SYMBOL_LEVEL = 4;

    public static final int PAGE_SEG_SINGLE_BLOCK_VERT_TEXT = 5;
    public static final int PAGE_SEG_SINGLE_LINE = 7;
    public static final int PAGE_SEG_SINGLE_WORD = 8;

    public static final int MIN_OCR_TIMEOUT_SECONDS = 10;
    public static final int MAX_OCR_TIMEOUT_SECONDS = 18000;

    private static Object _lockN                        = new Object();
    private static Object _lockO                        = new Object();

    private String mDocumentName = "";
    private int mOriginX = 0;
    private int mOriginY = 0;
    private int mPageWidth = 612;
    private int mPageHeight = 791;
    private int mPageCount = 0;
    private final String mSourcePath;
    private final String mTargetPath;
    private ArrayList<PdfObject> objects;
    /**
     * Index into objects of the Type0Font used for OCR text. A negative value means no font is
     * attached.
     */
    private int cachedIndex4;

    /**
     * OCR engines keyed by the hashCode of the task that created them, so a timed-out task's
     * engine can be stopped.
     */
    private Hashtable<Integer, TessBaseAPI> tessApis;

    private MessageDisplay appContext;

    private String mCacheDir;
    private String mFileName;

    /**
     * Walks the page tree depth first and writes each page in tree order. It returns 0 on success
     * or the first non-zero code. Recursion re-enters the same instance monitor.
     */
    private synchronized int writePagesInOrder(FileOutputStream fs, Position position, PageTree node, MessageDisplay processor)
    {

        int result;
        int count = node.childCount();

        for (int i = 0; i < count; ++i)
        {

            PdfObject iterateItem = node.getChild(i);
            if (iterateItem.getType() == 3) // page tree node
            {
                writePagesInOrder(fs, position, (PageTree) iterateItem, processor);
            }
            else
                if (iterateItem.getType() == 2) // page
                {
                    try
                    {
                        int pageNumber = ((PdfPage) iterateItem).getPageNumber();

                        // Page numbers are zero-based, as the "%d/%d" display adds 1. An
                        // out-of-range page aborts the whole walk with 2.
                        if (pageNumber >= mPageCount)
                        {
                            AppLog.appendLog(String.format("writePagesInOrder. node.getPageCount():%d idx:%d >= mPageCount:%d", node.getPageCount() ,pageNumber, mPageCount ), true);
                            return 2;
                        }

                        int moduleId = 4096;
                        if (isOcrReady())
                            moduleId = 20480;

                        PdfPage pdfPage = (PdfPage) iterateItem;

                        // The colour-mode bit is OR-ed onto the base id. A mode outside these
                        // three cases leaves the id unchanged.
                        switch (pdfPage.getImage().getColorMode())
                        {
                            case BW:
                                moduleId |= 0x40000;
                                break;

                            case GrayScale:
                                moduleId |= 0x20000;
                                break;

                            case Color:
                                moduleId |= 0x10000;
                                break;
                        }


                        if (processor != null)
                            processor.showInfo(moduleId, String.format("%d/%d", pageNumber + 1, mPageCount));

                        if (isOcrReady())
                        {
                            try
                            {

                                // mCacheDir is concatenated directly, so it must end with a path
                                // separator.
                                String imagePath = mCacheDir + pdfPage.getImage().getName();
                                String ocrFileName = imagePath + ".ocr";

                                File fi = new File(ocrFileName);
                                // A cached .ocr file is reused, so a page is recognised at most
                                // once unless the file is deleted.
                                if (fi.exists())
                                {
                                    String text = readOcrFile(fi);
                                    if (text != null && !text.isEmpty())
                                    {
                                        pdfPage.getContents().setExtraContent(text);
                                    }
                                }
                                else
                                {
                                    // The same threshold as MIN_OCR_TIMEOUT_SECONDS. Below it, no
                                    // recognition runs and the page gets no extra text.
                                    if (MainActivity.ocrTimeoutSeconds >= 10)
                                    {
                                        String text = runPageOcrWithTimeout(MainActivity.ocrTimeoutSeconds, 10, pdfPage, imagePath);

                                        if (text != null && !text.isEmpty())
                                            pdfPage.getContents().setExtraContent(text);

                                        //Write the OCR file to cache
                                        if(!writeOcrFile(text, fi))
                                        {
                                            if (fi.exists())
                                                fi.delete();
                                        }

                                    }
                                }

                            }
                            catch (OutOfMemoryError err)
                            {
                                String msg = String.format("writePagesInOrder %s", err.getMessage());
                                Log.e("PDF", msg);
                                AppLog.appendLog(msg, true);
                            }
                            catch (Exception ocrEx)
                            {
                                String msg = String.format("writePagesInOrder %s", ocrEx.getMessage());
                                Log.e("PDF", msg);
                                AppLog.appendLog(msg, true);
                            }
                        }

                        // The page is written whether or not OCR succeeded. Any non-zero result
                        // stops the walk at this page.
                        result = writePage(fs, position, node, pdfPage);
                        if (result != 0)
                            return result;

                    }
                    catch (Exception e)
                    {
                        String msg = String.format("writePagesInOrder page objNumber:%d ex:%s", iterateItem.getObjectNumber(), e.getMessage());
                        Log.e("GPDFDocument", msg);
                        AppLog.appendLog(msg, true);
                        result = 2;
                        return result;
                    }
                }
        }

        return 0;
    }

    //region Write
    private int writePage(FileOutputStream fs, Position position, PageTree parent, PdfPage page)
    {
        // Each object's offset is recorded before its bytes are written. position.offset must then
        // advance by exactly the number of bytes written, or every later offset is wrong.
        page.setOffset(position.offset);

        //Write page resource
        StringBuilder sb = new StringBuilder();

        String str = String.format("%s%s", page.header(), '\n');
        sb.append(str);

        str = String.format("%s", "<<");
        sb.append(str);

        str = String.format("%s %s%s", "/Type", "/Page", '\n');
        sb.append(str);

        str = String.format("%s %s%s", "/Parent", parent.reference(), '\n');
        sb.append(str);

        str = String.format("%s%s", "/Resources", '\n');
        sb.append(str);

        str = "<<";
        sb.append(str);


        str = String.format(" %s %s", "/ProcSet", PageTree.getProcSet());
        sb.append(str);

        str = String.format("%s %s", "/ExtGState", page.getGState().getResourceEntry());
        sb.append(str);

        str = String.format("%s %s", "/XObject", page.getImage().buildDictionary());
        sb.append(str);

        if (isOcrReady())
        {
            // The /Font entry is added only with OCR ready and a non-negative index into objects.
            // Otherwise the page has no font resource.
            if (cachedIndex4 >= 0)
            {
                Type0Font fontObject = (Type0Font) objects.get(cachedIndex4);
                str = String.format("%s %s", "/Font", fontObject.getResourceEntry());
                sb.append(str);
            }
        }

        str = String.format("%s%s", ">>", '\n');
        sb.append(str);

        str = String.format("%s %s%s", "/MediaBox", getMediaBoxString(), '\n');
        sb.append(str);

        str = String.format("%s %s%s", "/Contents", formatReference(page.getContents()), '\n');
        sb.append(str);

        str = String.format("%s%s", ">>", '\n');
        sb.append(str);

        str = String.format("%s%s", PdfObject.endMarker(), '\n');
        sb.append(str);

        //Write page resource data
        byte[] btData_1 = sb.toString().getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btData_1, 0, btData_1.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }

        position.offset += btData_1.length;

        //Write page contents

        GPDFContents contents = page.getContents();
        contents.setOffset(position.offset);

        byte[] btRaw2 = contents.buildStream();

        //Compress content operators
        byte[] btDeflate = deflate(btRaw2);

        //Write content header and stream tag
        StringBuilder sb2 = new StringBuilder();

        str = String.format("%s%s", contents.header(), '\n');
        sb2.append(str);

        str = "<<";
        sb2.append(str);

        // /Length is the compressed size, not the size of the raw operator stream.
        str = String.format("%s %d%s", "/Length", btDeflate.length, '\n');
        sb2.append(str);

        str = String.format("%s %s%s", "/Filter", "/FlateDecode", '\n');
        sb2.append(str);

        str = String.format("%s%s", ">>", '\n');
        sb2.append(str);

        // The stream data begins right after this CRLF, and /Length counts from there.
        str = String.format(" %s%s", "stream", "\r\n");
        sb2.append(str);

        //Write page resource data
        byte[] btData2 = sb2.toString().getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btData2, 0, btData2.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btData2.length;

        //Write content date (after DEFLATE)
        try
        {
            fs.write(btDeflate, 0, btDeflate.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btDeflate.length;


        //Write content stream suffix
        String suffix = "";


        // The CRLF before endstream lies outside the counted /Length bytes.
        suffix = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n');
        byte[] btSuffix = suffix.getBytes(StandardCharsets.US_ASCII);

        try
        {
            fs.write(btSuffix, 0, btSuffix.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btSuffix.length;


        ExtGState gState = page.getGState();
        gState.setOffset(position.offset);

        StringBuilder sbGState = new StringBuilder();
        sbGState.append(String.format("%s%s", gState.header(), '\n'));
        sbGState.append(gState.getDictionary());
        sbGState.append(String.format("%s%s", PdfObject.endMarker(), '\n'));

        String sGState = sbGState.toString();
        byte[] btGState = sGState.getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btGState, 0, btGState.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }

        position.offset += btGState.length;

        //Write stream header and tag

        StringBuilder sb4_1 = new StringBuilder();

        //Write image as stream
        PdfImage image = page.getImage();
        image.setOffset(position.offset);

        StringBuilder sb4_2 = new StringBuilder();
        byte[] btData = readImageStreamBytes(image, mCacheDir, sb4_2);

        // A missing image aborts with 5 before any image bytes are written, though the image
        // offset is already set.
        if (btData == null)
            return 5;

        str = String.format("%s%s", image.header(), '\n');
        sb4_1.append(str);

        str = "<<";
        sb4_1.append(str);

        str = String.format(" %s %s%s", "/Type", "/XObject", '\n');
        sb4_1.append(str);

        str = String.format("%s %s%s", "/Subtype", "/Image", '\n');
        sb4_1.append(str);

        str = String.format("%s %d%s", "/Width", image.getWidth(), '\n');
        sb4_1.append(str);

        str = String.format("%s %d%s", "/Height", image.getHeight(), '\n');
        sb4_1.append(str);

        str = String.format("%s %s%s", "/ColorSpace", image.getColorSpace(), '\n');
        sb4_1.append(str);

        str = String.format("%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n');
        sb4_1.append(str);

        str = String.format("%s %s%s", "/Filter", image.getFilter(), '\n');
        sb4_1.append(str);

        str = String.format("%s %d%s", "/Length", btData.length, '\n');
        sb4_1.append(str);

        // Only BW images declare /DecodeParms. These values must match how the stored rows were
        // filtered, and data for other modes must be unfiltered.
        if (image.getColorMode() == ColorModeType.BW)
        {
            str = String.format("%s%s", "/DecodeParms", '\n');
            sb4_1.append(str);

            str = String.format("%s%s", "<<", '\n');
            sb4_1.append(str);

            // PNG "up" prediction
            str = String.format("%s %d%s", "/Predictor", 14, '\n');
            sb4_1.append(str);

            str = String.format("%s %d%s", "/Colors", image.getColors(), '\n');
            sb4_1.append(str);

            str = String.format("%s %d%s", "/Columns", image.getWidth(), '\n');
            sb4_1.append(str);

            str = String.format("%s %d%s", "/BitsPerComponent", image.getBitsPerComponent(), '\n');
            sb4_1.append(str);

            str = String.format("%s%s", ">>", '\n');
            sb4_1.append(str);
        }

        str = String.format("%s%s", ">>", '\n');
        sb4_1.append(str);

        str = String.format(" %s%s", "stream", "\r\n");
        sb4_1.append(str);

        //Write page resource data
        byte[] btData_4 = sb4_1.toString().getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btData_4, 0, btData_4.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btData_4.length;



        //Write buffer data
        try
        {
            fs.write(btData, 0, btData.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 5;
        }
        position.offset += btData.length;


        //Write stream footer: EOL + end tag
        String suffix_back = "";

        suffix_back = String.format("%s%s%s%s%s", "\r\n", "endstream", '\n', PdfObject.endMarker(), '\n');

        byte[] btSuffix_back = suffix_back.getBytes(StandardCharsets.US_ASCII);
        try
        {
            fs.write(btSuffix_back, 0, btSuffix_back.length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return 2;
        }

        // Forces each finished page to disk. A sync failure is only logged, and the page still
        // counts as written.
        try
        {
            fs.flush();
            fs.getFD().sync();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        position.offset += btSuffix_back.length;

        return 0;
    }

    //endregion

    //region Utility
    private static synchronized byte[] deflate( byte[] input)
    {
        // Level 6. end() below releases the native zlib memory held by the Deflater.
        Deflater compressor = new Deflater(6);
        compressor.setInput(input);
        compressor.finish();

        // Collect all output, which may be longer than the input for small or incompressible data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        byte[] buf = new byte[bufferSize];
        while (!compressor.finished())
        {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        compressor.end();

        return bos.toByteArray();
    }

    private static byte[] createPngFooter()
    {
        // 12 bytes: a 4-byte zero length, a 4-byte type and a 4-byte CRC over the type alone.
        byte[] footer = new byte[12];
        ImageCounter counter = new ImageCounter(0);

        //IEND
        PngChunkCrc.codec.writeInt(0, footer, counter);
        int chunkStart = counter.count;
        PngChunkCrc.codec.writeInt(1229278788, footer, counter);
        new PngChunkCrc().appendChunkCrc(footer, chunkStart, 0);
        return footer;
    }

    private static byte[] createPngHeader(int width, int height, int depth, int colorType, int compression, int filter, int interlace)
    {
        // 33 bytes: an 8-byte signature, then a 4-byte length, 4-byte type, 13 data bytes and a
        // 4-byte CRC.
        byte[] header = new byte[33];
        ImageCounter counter = new ImageCounter(0);

        writeHexBytes(header,"89504E470D0A1A0A", counter);

        //IHDR
        PngChunkCrc.codec.writeInt(13, header, counter);
        int chunkStart = counter.count;
        PngChunkCrc.codec.writeInt(1229472850, header, counter);
        PngChunkCrc.codec.writeInt(width, header, counter);
        PngChunkCrc.codec.writeInt(height, header, counter);
        PngChunkCrc.codec.writeByte(depth, header, counter);
        PngChunkCrc.codec.writeByte(colorType, header, counter);
        PngChunkCrc.codec.writeByte(compression, header, counter);
        PngChunkCrc.codec.writeByte(filter, header, counter);
        PngChunkCrc.codec.writeByte(interlace, header, counter);
        // The CRC covers the type and the 13 data bytes, starting at chunkStart, but not the
        // length field.
        new PngChunkCrc().appendChunkCrc(header, chunkStart, 13);
        return header;
    }

    /**
     * Any failure yields null rather than an exception, so callers must check for null.
     */
    private static synchronized  byte[] inflate( byte[] input)
    {
        try
        {
            Inflater decompressor = new Inflater();
            decompressor.setInput(input);

            // Create an expandable byte array to hold the decompressed data
            ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);

            // Decompress the data
            byte[] buf = new byte[bufferSize];
            while (!decompressor.finished())
            {
                int count = decompressor.inflate(buf);
                bos.write(buf, 0, count);
            }

            bos.close();

            return bos.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public void broadcastWarning(int statusFlag, String message)
    {
        try
        {
            // With no transfer running, the warning is shown directly. Otherwise it goes out as a
            // local broadcast, but only if appContext is set.
            if (!CloudTransfer.isRunning)
            {
                MainActivity.showOcrWarning(message, statusFlag);
                return;
            }

            if (appContext != null)
            {
                Intent intent = new Intent("SkanApp.FILTER");
                intent.putExtra("COMMAND", 1024);
                intent.putExtra("DATA", message);
                intent.putExtra("OCR_STATUS_FLAG", statusFlag);
                LocalBroadcastManager.getInstance(appContext.getContext()).sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            Log.e("GPDFDocument", String.format("broadcastWarning. %s", e.getMessage()));
        }
    }

    public String runContentsOcrWithTimeout(int timeoutSeconds, int minimumSeconds, final GPDFContents contents, final String imagePath)
    {
        // Only one contents OCR runs at a time. Page OCR uses the separate _lockO, so the two
        // kinds can overlap.
        synchronized (_lockN)
        {
            // When the timeout is below the minimum, no OCR runs and "" is returned.
            if (timeoutSeconds >= minimumSeconds)
            {
                // The contents geometry is copied into the instance fields before the task is
                // submitted.
                mPageWidth = contents.getPageWidth();
                mPageHeight = contents.getPageHeight();
                mOriginX = contents.getOriginX();
                mOriginY = contents.getOriginY();

                ExecutorService service = Executors.newSingleThreadExecutor();
                Callable<String> task = new Callable<String>()
                {
                    @Override
                    public String call()
                    {
                        return recognize();
                    }

                    public String recognize()
                    {
                        TessBaseAPI api = PdfPageProcessor.this.createTessApi();
                        if (api == null)
                            return "";

                        // Keyed by this task so a timeout can stop its engine
                        PdfPageProcessor.this.tessApis.put(hashCode(), api);
                        return PdfPageProcessor.this.recognizeContents(contents, imagePath, api, hashCode());
                    }
                };

                Future<String> future = service.submit(task);
                try
                {
                    return future.get(timeoutSeconds, TimeUnit.SECONDS);
                }
                catch (TimeoutException e)
                {
                    try
                    {
                        // Nothing is stopped if the task has not yet put its engine in the map
                        // when the wait expires.
                        if (tessApis.containsKey(task.hashCode()))
                        {
                            TessBaseAPI api = tessApis.get(task.hashCode());
                            if (api != null)
                                api.stop();
                        }
                    }
                    catch (Exception stopEx)
                    {
                        Log.e("PDF", "Timeout. mTessApi.stop() caused exception!!!");
                    }
                    return "";
                }
                catch (InterruptedException e)
                {
                    // The interrupt flag is restored before rethrowing unchecked, so callers up
                    // the stack can still see it.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                catch (ExecutionException e)
                {
                    // A task that threw still yields "" after a one-second pause, and the page is
                    // written without text.
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    return "";
                }
                finally
                {
                    // This runs on every exit path, so the single-thread executor never outlives
                    // the call.
                    try
                    {
                        future.cancel(true);
                        service.shutdownNow();
                    }
                    catch (Exception e)
                    {
                        Log.e("PDF", e.getMessage());
                    }
                }
            }
        }
        return "";
    }

    private String runPageOcrWithTimeout(int timeoutSeconds, int minimumSeconds, final PdfPage page, final String imagePath)
    {
        synchronized (_lockO)
        {
            if (timeoutSeconds >= minimumSeconds)
            {
                ExecutorService service = Executors.newSingleThreadExecutor();
                Callable<String> task = new Callable<String>()
                {
                    @Override
                    public String call()
                    {
                        return recognize();
                    }

                    public String recognize()
                    {
                        TessBaseAPI api = PdfPageProcessor.this.createTessApi();
                        if (api == null)
                            return "";

                        // Keyed by this task so a timeout can stop its engine
                        PdfPageProcessor.this.tessApis.put(hashCode(), api);
                        return PdfPageProcessor.this.recognizePage(page, imagePath, api, hashCode());
                    }
                };

                Future<String> future = service.submit(task);
                try
                {
                    return future.get(timeoutSeconds, TimeUnit.SECONDS);
                }
                catch (TimeoutException e)
                {
                    try
                    {
                        // The page number is shown 1-based. The document name gets ".pdf"
                        // appended, or mFileName is used when the name is empty.
                        broadcastWarning(2, String.format("%s %d, %s", MainActivity.getResourceString("ocr_timeout_warning"),
                                page.getPageNumber() + 1,
                                mDocumentName.isEmpty() ? mFileName : String.format("%s%s", mDocumentName, ".pdf")));

                        if (tessApis.containsKey(task.hashCode()))
                        {
                            TessBaseAPI api = tessApis.get(task.hashCode());
                            if (api != null)
                                api.stop();
                        }
                    }
                    catch (Exception stopEx)
                    {
                        Log.e("PDF", "Timeout. mTessApi.stop() caused exception!!!");
                    }
                    return "";
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
                catch (ExecutionException e)
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                    return "";
                }
                finally
                {
                    try
                    {
                        future.cancel(true);
                        service.shutdownNow();
                    }
                    catch (Exception e)
                    {
                        Log.e("PDF", e.getMessage());
                    }
                }
            }
        }
        return "";
    }

    public static String formatMatrix(Rect rect)
    {
        // A pure translation in the "a b c d e f" form. For example, left 50 and top 100 give "1 0
        // 0 1 50 100".
        return String.format("%d %d %d %d %d %d", 1 ,0, 0, 1, rect.left, rect.top);
    }

    public static int toDevicePixels(int dpi, int points)
    {
        // Multiplying before dividing keeps precision. For example, 300 dpi and 10 points give
        // 3000/72 = 41, truncated from 41.67. A large dpi * points can overflow int.
        return dpi * points / 72;
    }
    //endregion

    void fillTextBounds(int dpi, int x1, int y1, int x2, int y2, TextBounds textBounds)
    {
        textBounds.left = x1;
        textBounds.top = y1;

        textBounds.right = x2;
        textBounds.bottom = y2;

        //Check height
        double h = Math.abs(y2 - y1) * 72 / dpi;
        double w = Math.abs(x2 - x1) * 72 / dpi;

        // A box under 2 points tall but over 2 points wide collapses to a horizontal line through
        // its vertical middle. In the example above, top and bottom both become 104.
        if (h < 2)
        {
            if (2 < w)
                textBounds.top = textBounds.bottom = (y1 + y2) / 2;
        }
    }

    public static int fitCenterOffset(int cropResultWidth, int cropResultHeight, int imageWidth, int imageHeight)
    {
        // Horizontal offset that centres the fitted image. For example, crop 1000x500 and image
        // 400x400 give scale 1.25 and offset (1000-500)/2 = 250.
        float scale = (float) Math.min((double) cropResultWidth / imageWidth, (double) cropResultHeight / imageHeight);
        return (int)((cropResultWidth - imageWidth * scale ) / 2.0f + 0.5f);
    }

    public static int fitCenterOffsetFloat(int cropResultWidth, int cropResultHeight, int imageWidth, int imageHeight)
    {
        float scale = Math.min((float) cropResultWidth / imageWidth, (float) cropResultHeight / imageHeight);
        // Returns the vertical centring offset. For example, crop 500x1000 and image 400x400 give
        // scale 1.25 and offset 250.
        return (int)((cropResultHeight - imageHeight * scale ) / 2.0f + 0.5f);
    }

    public static float fitScaleFactor(int cropResultWidth, int cropResultHeight, int imageWidth, int imageHeight)
    {
        float scale = (float) Math.min((double) cropResultWidth / imageWidth, (double) cropResultHeight / imageHeight);
        return scale;
    }

    public static double roundTo3Decimals(double val)
    {
        // For example, 1.23456 becomes 1.235.
        double r = (double)Math.round(val * 1000) / 1000;
        if (r == 0)
            return 0f;

        return r;
    }

    public static void computeRotationMatrix(GPDFWritingDirectionType direction,  int x1, int y1, int x2, int y2, PdfRect matrix)
    {

        // The y difference is reversed because image rows grow downward. A level baseline (y1 ==
        // y2) gives rad 0, so left=1, bottom=0, right=0 and top=1.
        double rad = Math.atan2(y1 - y2, x2 - x1);
        matrix.left = Math.cos(rad);
        matrix.bottom = Math.sin(rad);
        matrix.right = -Math.sin(rad);
        matrix.top = Math.cos(rad);

        switch (direction)
        {
            // Right-to-left negates only left and bottom. For a level baseline, left becomes -1.
            case WRITING_DIRECTION_RIGHT_TO_LEFT:
                matrix.left = -matrix.left;
                matrix.bottom = -matrix.bottom;

                break;
        }
    }

    public static void computeTextTransform(final GPDFWritingDirectionType direction, int manualDpi, int pageHeight, int spotX1, int spotY1, int spotX2, int spotY2, int lineX1, int lineY1, int lineX2, int lineY2, FocusPoint focusPoint)
    {
        int x1 = spotX1;
        int y1 = spotY1;
        int x2 = spotX2;
        int y2 = spotY2;

        // For right-to-left text the endpoints are swapped, so (x1, y1) is always the point
        // projected onto the line.
        if(direction == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT)
        {
            //x1 and y1 represent bottom_right
            x1 = spotX2;
            y1 = spotY2;

            //x2 and y2 represent top_left
            x2 = spotX1;
            y2 = spotY1;
        }

        //Step one project point to line. Find the projection point (x3, y3) on the line defined by (xq, yq) and (xp, yp).
        double x3, y3;
        double l2 = squaredDistance(lineX1, lineY1, lineX2, lineY2);
        // A zero-length line has no direction, so its start point is used as the projection.
        if (l2 == 0.0)
        {
            x3 = lineX1;
            y3 = lineY1;
        }
        else
        {
            int dx = lineX2 - lineX1;
            int dy = lineY2 - lineY1;
            // t is measured from (lineX2, lineY2) along the line direction, so the projection (x3,
            // y3) may lie outside the segment. The products are int before the division by l2.
            double t = ((x1 - lineX2) * dx + (y1 - lineY2) * dy) / l2;
            x3 = (lineX2 + dx * t);
            y3 = (lineY2 + t * dy);
        }

        //Step 2, compute the scale factor
        double textLength = 72 * Math.sqrt(squaredDistance(x1, y1, x2, y2));
        double dpi = manualDpi;
        double pageH = pageHeight;

        // Pixels are converted to points (x * 72 / dpi) before the y flip. pageHeight must
        // therefore already be in points.
        x3 *= 72;
        x3 /= dpi;

        y3 *= 72;
        y3 /= dpi;

        focusPoint.offsetX = (x3);
        // The y value is flipped so it is measured from the bottom of the page.
        focusPoint.offsetY = (pageH - y3);
        // For example, a spot from (0,0) to (300,0) at 300 dpi gives textLength 21600 and scale
        // 72, which is one inch.
        focusPoint.scale = textLength / dpi;
    }
}
