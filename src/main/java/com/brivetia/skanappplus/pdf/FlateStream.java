/*
 * Deflates a fixed 128 KiB pattern of alternating 0 and 1 bytes once, at level 6, when the object
 * is built. The output becomes this object's stream data, and the object reports /FlateDecode as
 * its filter. If compression throws, the raw pattern is stored instead.
 */
package com.brivetia.skanappplus.pdf;

import java.util.zip.Deflater;

public class FlateStream extends PdfObject {
    private final int inputSize = 128 * 1024;
    private byte[] compressedData;
    public FlateStream(ImageCounter counter, int generation, long filePosition) {
        // The counter is pre-incremented, so a counter at 4 gives this object number 5 and is left
        // at 5.
        super(14, ++counter.count, generation, filePosition);
        compressedData = null;
        // Alternating 0/1 byte pattern to be compressed.
        byte[] testData = new byte[inputSize];
        for (int index = 0; index < inputSize; index++) {
            testData[index] = (byte)((index % 2) > 0 ? 1 : 0);
        }

        try {
            byte[] buffer = new byte[inputSize];
            Deflater compressor = new Deflater(6);
            compressor.setInput(testData);
            compressor.finish();
            // finish() was called before this, so this single deflate() call writes the stream end
            // when the output fits the buffer; count is the number of bytes written.
            int count = compressor.deflate(buffer);
            compressedData = new byte[count];
            System.arraycopy(buffer, 0, compressedData, 0, count);
            compressor.end();
        }
        catch (Exception ex) {
            compressedData = new byte[inputSize];
            System.arraycopy(testData, 0, compressedData, 0, inputSize);
        }
    }
    public byte[] getCompressedData() {
        return compressedData;
    }
    public String getFilterName() {
        return PdfTokens.FlateDecodeValue;
    }
}
