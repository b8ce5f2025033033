package com.brivetia.skanappplus.pdf;

import android.util.Log;
import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.MessageDisplay;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PdfPageProcessor {

    public static final int LINE_LEVEL = 2;
    public static final int WORD_LEVEL = 3;
    public static final int ERROR_PAGE_TREE = 4;
    public static final int ERROR_HEADER = 1;
    private static Object LOCK = new Object();
    private int mPageCount = 0;
    private ArrayList<PdfObject> objects;
    private int catalogIndex;
    private int pagesIndex;
    private FontResources context;
    private String mOutputPath;
    private String mPath;
    private String mSearchFilePath;

    public int generatePdf(MessageDisplay messageDisplay) {
        // The lock is static, so only one PDF is generated at a time across all instances. Returns
        // 0 on success, 10 on bad settings or page count, 7 when the output copy fails, 2 on an
        // exception, otherwise the failing step's code.
        synchronized (LOCK) {
            mPageCount = getPageCount(mSearchFilePath);
            if(mPageCount<1) {
                AppLog.appendLog(String.format("generatePdf. invalid mPageCount:%d in %s",mPageCount, mSearchFilePath), true);
                return 10;
            }
            int result;
            FileReader pdfFileReader = null;
            BufferedReader pdfReader = null;
            FileOutputStream stream = null;
            try {
                pdfFileReader = new FileReader(mSearchFilePath);
                pdfReader = new BufferedReader(pdfFileReader);
                File newFile = new File(mPath);
                stream = new FileOutputStream(newFile);

                // The first line of the search file holds the settings; every later non-empty line
                // describes one page.
                if(!parseSettings(pdfReader.readLine())){
                    result = 10;
                    return result;
                }
                // The position is the running byte count of the output file, so every object
                // offset recorded for the xref table must come from it.
                Position position = new Position(0L);
                result = writeHeader(stream, position);
                if(result != 0) {
                    return result;
                }
                result = writeInfo(stream, position);
                if(result != 0) {
                    return result;
                }

                // Font objects are written only when OCR output is available.
                if(isOcrReady()) {
                    result = writeFontObjects(stream, position);
                    if (result != 0) {
                        return result;
                    }

                }
                // Catalog
                result = writeCatalog(stream, position);
                if(result != 0) {
                    return result;
                }
                //PageTree
                PageTree pdfTreeRoot = (PageTree) objects.get(pagesIndex);
                // The page tree starts right after the catalog, and its offset is set here because
                // it was created with offset 0.
                pdfTreeRoot.setOffset(position.offset);
                String line;
                int index = 0;
                PdfPage page;
                while ((line = pdfReader.readLine()) != null) {
                    if (line == null || line.isEmpty()) continue;
                    page = parsePage(index, line);
                    if (page != null) {
                        // The index advances only when a page is accepted, so accepted pages get
                        // consecutive indices.
                        if (pdfTreeRoot.addChild(page, false)) {
                            index++;
                        }
                    }
                }
                // Nothing after the catalog is written when the parsed pages disagree with the
                // count read up front.
                if(pdfTreeRoot.getPageCount() != mPageCount) {
                    AppLog.appendLog(String.format("generatePdf. mPageCount:%d != pdfTreeRoot.getPageCount():%d",mPageCount, pdfTreeRoot.getPageCount()), true);
                    result = 10;
                    return result;
                }
                result = writePageTree(stream, position, pdfTreeRoot);
                if(result != 0) {
                    return result;
                }
                //Pages
                result = writePagesInOrder(stream, position, pdfTreeRoot, messageDisplay);
                if(result != 0) {
                    return result;
                }
                result = writeXref(stream, position, pdfTreeRoot);
                if(result != 0) {
                    return result;
                }
                // Temp files are removed before the result is copied to its final path.
                deleteTempFiles();

                File destination = new File(mOutputPath);
                if (!destination.exists() && !destination.createNewFile()) {
                    result = 7;
                    return result;
                }
                File source = new File(mPath);
                if (!AppLog.copyFile2(source, destination)) {
                    result = 7;
                    return result;
                }
                source.delete(); // delete temp.file
                if (messageDisplay != null)
                    messageDisplay.showInfo(8192, "");
                // finish successfully and set result
                result = 0;
            }
            catch(Exception ex)
            {
                String msg = String.format("generatePdf. Ex:%s",ex.getMessage());
                Log.e("GPDFDocument", msg);
                AppLog.appendLog(msg, true);
                result = 2;
            }
            finally {
                if (pdfReader != null) {
                    try {
                        pdfReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if (pdfFileReader != null) {
                    try {
                        pdfFileReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.e("GPDFDocument", String.format("generatePdf. IOEx:%s Path:%s", ex.getMessage(), mPath));
                    }
                }

                // The output is flushed and synced even on an early return or exception, before it
                // is closed.
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.getFD().sync();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        stream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return result;
        }

    }

    public static long getUsedMemory() {
        long used;
        try {
            Runtime runtime = Runtime.getRuntime();
            long freeMem = runtime.freeMemory();
            // Heap in use is total minus free; -1 signals that it could not be read.
            used = runtime.totalMemory() - freeMem;

        } catch (Exception e) {
            e.printStackTrace();
            used = -1;
        }
        return used;
    }

    private int writeHeader(FileOutputStream stream, Position position) {
        try {
            final String baseHeader = "%PDF-1.4";
            final byte[] secondLine = {(byte)0x80, (byte)0x81, (byte)0x82, (byte)0x83};
            final String header = String.format("%s%c", baseHeader, '\n');

            byte[] bytes = header.getBytes(StandardCharsets.US_ASCII);
            stream.write(bytes, 0, bytes.length);
            stream.write(secondLine, 0, secondLine.length);
            stream.flush();
            stream.getFD().sync();
            // For example, "%PDF-1.4\n" is 9 ASCII bytes plus 4 raw bytes, giving an offset of 13.
            position.offset += bytes.length + secondLine.length;
            return 0;

        }catch(IOException ex){
            ex.printStackTrace();
            return 1;
        }
    }

    private int writeCatalog(FileOutputStream stream, Position position) {

        // The catalog's offset is taken before its bytes are written, so it points at the object's
        // start.
        PdfNumberedObject catalog = new PdfNumberedObject(5, context, 0, position.offset);
        objects.add(catalog);
        catalogIndex = objects.size() - 1;

        // The page tree is created with offset 0 so the catalog can reference it before it is
        // written.
        PageTree pageTree = new PageTree(0, context, 0, 0L);
        objects.add(pageTree);
        pagesIndex = objects.size() - 1;

        try {
            String content = String.format("%s%c", catalog.header(), '\n') + "<<"
                    + String.format(" %s %s%c", "/Type", "/Catalog", '\n')
                    + String.format("%s %s%c", "/Pages", pageTree.reference(), '\n')
                    + String.format("%s%c", ">>", '\n')
                    + String.format("%s%c", PdfObject.endMarker(), '\n');

            byte[] bytes = content.getBytes(StandardCharsets.US_ASCII);
            stream.write(bytes, 0, bytes.length);
            // US-ASCII gives one byte per character, so the byte length matches the bytes written.
            position.offset += bytes.length;
            stream.flush();
            stream.getFD().sync();
            return 0;
        } catch (IOException ex) {
            ex.printStackTrace();
            return 2;
        }
    }
}
