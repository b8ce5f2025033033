// Stand-in replacing tess-two's com.googlecode.tesseract.android.TessBaseAPI, for running off-device: the
// recognition is handed to Tess4J (net.sourceforge.tess4j) over the system's tesseract-ocr.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.WriteFile;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {
    /** Engine mode handed to tesseract: whatever the trained data holds. */
    private static final int OEM_DEFAULT = 3;

    private ITessAPI.TessBaseAPI handle;
    private int pageSegMode = 3;
    private final List<ResultIterator> iterators = new ArrayList<>();
    private volatile boolean stopRequested;
    /** Asks a running recognition whether to stop; held here so it is not collected while in use. */
    private final ITessAPI.CANCEL_FUNC cancel = (cancelThis, words) -> stopRequested;

    public TessBaseAPI() {
    }

    /**
     * Starts the engine. As in tess-two, datapath is the folder that holds the "tessdata" folder with
     * <language>.traineddata in it; language may join several with '+'. Returns false when tesseract
     * cannot load them.
     */
    public boolean init(String datapath, String language) {
        if (datapath == null)
            throw new IllegalArgumentException("Data path must not be null!");
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory())
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        if (language == null || language.isEmpty())
            throw new IllegalArgumentException("Language must not be empty!");
        end();
        ITessAPI.TessBaseAPI api = tess().TessBaseAPICreate();
        if (tess().TessBaseAPIInit2(api, tessdata.getAbsolutePath(), language, OEM_DEFAULT) != 0) {
            tess().TessBaseAPIDelete(api);
            return false;
        }
        handle = api;
        tess().TessBaseAPISetPageSegMode(handle, pageSegMode);
        return true;
    }

    /** The page segmentation mode, numbered as tesseract's PSM values (3 = fully automatic). */
    public void setPageSegMode(int mode) {
        pageSegMode = mode;
        if (handle != null)
            tess().TessBaseAPISetPageSegMode(handle, mode);
    }

    /** The image to recognise, handed on as gray (1 and 8 bpp) or RGB (32 bpp) bytes. */
    public void setImage(Pix image) {
        if (image == null)
            throw new IllegalArgumentException("Image must not be null");
        checkInit();
        BufferedImage buffered = toBufferedImage(image);
        byte[] bytes = ((DataBufferByte) buffered.getRaster().getDataBuffer()).getData();
        int bytesPerPixel = buffered.getType() == BufferedImage.TYPE_BYTE_GRAY ? 1 : 3;
        if (bytesPerPixel == 3) {
            // the raster holds blue, green, red; tesseract reads red, green, blue
            bytes = bytes.clone();
            for (int i = 0; i < bytes.length; i += 3) {
                byte b = bytes[i];
                bytes[i] = bytes[i + 2];
                bytes[i + 2] = b;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        stopRequested = false;
        tess().TessBaseAPISetImage(handle, buffer, buffered.getWidth(), buffered.getHeight(), bytesPerPixel,
                buffered.getWidth() * bytesPerPixel);
    }

    /**
     * Recognises the image set last and returns the result as hOCR, the page numbered pageNumber; null
     * when recognition fails.
     */
    public String getHOCRText(int pageNumber) {
        checkInit();
        Monitor monitor = new Monitor();
        monitor.cancel = cancel;
        if (tess().TessBaseAPIRecognize(handle, monitor) != 0)
            return null;
        Pointer text = tess().TessBaseAPIGetHOCRText(handle, pageNumber);
        return takeText(text);
    }

    /** An iterator over the last recognition's results, or null when there are none. */
    public ResultIterator getResultIterator() {
        checkInit();
        ITessAPI.TessResultIterator it = tess().TessBaseAPIGetIterator(handle);
        if (it == null)
            return null;
        ResultIterator iterator = new ResultIterator(it);
        iterators.add(iterator);
        return iterator;
    }

    /** Asks a recognition running on another thread to stop as soon as it can. */
    public void stop() {
        stopRequested = true;
    }

    /** Drops the image and the recognition results; the iterators handed out are no longer valid. */
    public void clear() {
        deleteIterators();
        if (handle != null)
            tess().TessBaseAPIClear(handle);
    }

    /** Closes the engine and frees it; init must be called again before further use. */
    public void end() {
        deleteIterators();
        if (handle != null) {
            tess().TessBaseAPIEnd(handle);
            tess().TessBaseAPIDelete(handle);
            handle = null;
        }
    }

    /** Tess4J's binding to libtesseract, loaded on first use. */
    static TessAPI tess() {
        return TessAPI.INSTANCE;
    }

    private void checkInit() {
        if (handle == null)
            throw new IllegalStateException("TessBaseAPI is not initialized");
    }

    private void deleteIterators() {
        for (ResultIterator iterator : iterators)
            iterator.delete();
        iterators.clear();
    }

    /** The text tesseract handed out, freed after it is read. */
    static String takeText(Pointer text) {
        if (text == null)
            return null;
        try {
            return text.getString(0, StandardCharsets.UTF_8.name());
        } finally {
            tess().TessDeleteText(text);
        }
    }

    /** The Pix as an 8 bit gray image (1 and 8 bpp) or a 24 bit colour image (32 bpp, over white). */
    static BufferedImage toBufferedImage(Pix pix) {
        Bitmap bitmap = WriteFile.writeBitmap(pix);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] colors = new int[w * h];
        bitmap.getPixels(colors, 0, w, 0, 0, w, h);
        bitmap.recycle();
        boolean gray = pix.getDepth() != 32;
        BufferedImage image = new BufferedImage(w, h, gray ? BufferedImage.TYPE_BYTE_GRAY
                : BufferedImage.TYPE_3BYTE_BGR);
        byte[] bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            int a = c >>> 24;
            // transparent parts are laid on white
            int r = 255 - a * (255 - ((c >> 16) & 0xff)) / 255;
            int g = 255 - a * (255 - ((c >> 8) & 0xff)) / 255;
            int b = 255 - a * (255 - (c & 0xff)) / 255;
            if (gray) {
                bytes[i] = (byte) g;
            } else {
                bytes[3 * i] = (byte) b;
                bytes[3 * i + 1] = (byte) g;
                bytes[3 * i + 2] = (byte) r;
            }
        }
        return image;
    }

    /**
     * Tess4J's progress monitor with room for the fields tesseract 5 adds after it (a progress callback
     * and a vector), so tesseract never reaches past the memory handed to it.
     */
    public static class Monitor extends ITessAPI.ETEXT_DESC {
        public byte[] reserve = new byte[64];

        @Override
        protected List<String> getFieldOrder() {
            List<String> fields = new ArrayList<>(super.getFieldOrder());
            fields.add("reserve");
            return fields;
        }
    }
}
