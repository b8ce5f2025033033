package com.brivetia.skanappplus.pdf;

import android.graphics.Bitmap;
import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.ColorModeType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Builds byte streams for PDF images. The helpers share one ImageCounter as a cursor that each
 * read or write moves forward.
 */
public class PdfPageProcessor {
    public final static int DEFAULT_OFFSET = 0;
    public final static int TIMEOUT_MS = 18000;
    public final static int LINE_LEVEL = 2;
    /**
     * Reads the whole file into memory. Returns null when the file is missing or the read fails.
     */
    private static byte[] readFileBytes(String path, StringBuilder log) {
        byte[] data = null;
        BufferedInputStream bis = null;
        File file;
        try {
            file = new File(path);
            if (!file.exists()) {
                data = null;
                log.append(String.format("File not found: %s", path));
                return data;
            }
            // The size is taken as an int, so the file must be smaller than 2 GB.
            data = new byte[(int) file.length()];
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(data, 0, data.length);
            bis.close();

        } catch (FileNotFoundException ex) {
            data = null;
            log.append(ex.getMessage());

        } catch (Exception ex) {
            // Failures other than a missing file return null without adding to the log.
            data = null;

        } finally {
            // bis is already closed on the success path; this close matters only when an exception
            // skipped it.
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
            }
        }
        return data;
    }
    public static boolean matchesPngSignature(byte[] bytes, int size, ImageCounter counter) {
        StringBuilder sb = new StringBuilder();
        for (int x=0; x < size; x++) {
            // Every helper advances the shared counter.count by the bytes it reads, and reading
            // past the array end throws.
            sb.append(String.format("%02X", bytes[counter.count++]));
        }
        String result = sb.toString();
        // Compares against the fixed 8-byte PNG signature, so only size 8 can match.
        boolean found = result.equalsIgnoreCase("89504E470D0A1A0A");
        return found;
    }
    public static void writeHexBytes(byte[] bytes, String data, ImageCounter counter) {
        // data must have an even length, or charAt(x + 1) throws. For example, "0A1B" writes 0x0A
        // then 0x1B and advances the counter by 2.
        for (int x=0;x<data.length();x+=2) {
            char c1 = data.charAt(x);
            char c2 = data.charAt(x+1);
            String s = String.format("%s%s", c1, c2);
            int intVal = Integer.parseInt(s,16);
            bytes[counter.count++] = (byte)(intVal & 0xFF);
        }
    }

    public static int readHexInt(byte[] bytes, int size, ImageCounter counter) {

        StringBuilder sb = new StringBuilder();
        for (int x=0; x < size; x++) {
            sb.append(String.format("%02X", bytes[counter.count++]));
        }
        String chunkSizeData = sb.toString();
        // Bytes are read big-endian, so 00 00 00 0D gives "0000000D", which is 13. With size 4, a
        // first byte of 0x80 or more exceeds the int range and parseInt throws.
        int chunkSize = Integer.parseInt(chunkSizeData,16);
        return chunkSize;
    }

    public static String readAscii(byte[] bytes, int size, ImageCounter counter) {
        StringBuilder sb = new StringBuilder();
        for (int x=0; x < size; x++) {
            // Each byte is cast straight to char, so bytes 0x80 and above become U+FF80 to U+FFFF
            // and never match an ASCII chunk name.
            sb.append(String.format("%s", (char)bytes[counter.count++]));
        }
        return sb.toString();
    }
    /**
     * Encodes the bitmap as PNG or JPEG. For PNG, fills pdfImage from IHDR and returns only the
     * IDAT payload, or null when parsing fails.
     */
    private static byte[] bitmapToImageBytes(PdfImage pdfImage, Bitmap bitmap, StringBuilder log) {
        int dataOffset;
        byte[] imageBytes;
        try {
            dataOffset = 0;
            imageBytes = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Only PNG output is parsed below; JPEG bytes are returned as encoded. Android ignores
            // the quality value for PNG.
            Bitmap.CompressFormat format = pdfImage.isDecodeParms() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 100, baos);
            imageBytes = baos.toByteArray();
            int arraySize = imageBytes.length;
            ImageCounter imageCounter = new ImageCounter(dataOffset);
            int newArraySize = imageBytes.length;
            if (pdfImage.isDecodeParms()) {
                if (matchesPngSignature(imageBytes, 8, imageCounter)) {
                    //It is PNG
                    //get the data Start after the Header Length
                    dataOffset = imageCounter.count;
                    //Read the 4 chunk size integer bytes
                    int chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    //Read the 4 chunk type ascii bytes
                    String chunkType = readAscii(imageBytes, 4, imageCounter);

                    // If the first chunk is not IHDR, no image attributes are set, yet that chunk
                    // is still skipped and the IDAT search goes on.
                    if (chunkType.equalsIgnoreCase("IHDR")) {
                        //First chunk must be IHDR
                        //Dimensions
                        int width = readHexInt(imageBytes, 4, imageCounter);
                        int height = readHexInt(imageBytes, 4, imageCounter);
                        pdfImage.setSize(width, height);
                        //Bit depth
                        int bitsPerPixel = readHexInt(imageBytes, 1, imageCounter);
                        pdfImage.setBitsPerComponent(bitsPerPixel);
                        //ColorType
                        int colorType = readHexInt(imageBytes, 1, imageCounter);
                        // Only PNG color types 0, 2 and 3 set a color space; any other type leaves
                        // pdfImage unchanged.
                        switch (colorType) {
                            case 0:
                                pdfImage.setColorSpace("/DeviceGray");
                                pdfImage.setColors(1);
                                break;
                            case 2:
                                pdfImage.setColorSpace("/DeviceRGB");
                                pdfImage.setColors(3);
                                break;
                            case 3:
                                pdfImage.setColorSpace("/Indexed");
                                pdfImage.setColors(1);
                                break;
                            default:
                                break;
                        }
                        //Compression
                        int compression = readHexInt(imageBytes, 1, imageCounter);
                        if (compression == 0) {
                            pdfImage.setFilter("/FlateDecode");
                        }
                        //Filter
                        int filter = readHexInt(imageBytes, 1, imageCounter);
                        //Interlace method
                        int interlace = readHexInt(imageBytes, 1, imageCounter);
                        //Only non-interlaced deflate data is extracted
                        if (compression != 0 || interlace != 0) {
                            // The whole encoded PNG is returned, but size, depth and color space
                            // may already be set on pdfImage.
                            return imageBytes;
                        }
                    }
                    //Skip the first chunk and look for the first IDAT chunk
                    chunkSize += 12;
                    // Same step as in readImageStreamBytes: a 13-byte IHDR moves dataOffset from 8
                    // to 33, the next chunk's length field.
                    dataOffset += chunkSize;
                    imageCounter.count = dataOffset;
                    chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    chunkType = readAscii(imageBytes, 4, imageCounter);
                    // There is no end check, so a missing IDAT ends in the outer catch and the
                    // method returns null.
                    while (!chunkType.equalsIgnoreCase("IDAT")) {
                        chunkSize += 12;
                        dataOffset += chunkSize;
                        imageCounter.count = dataOffset;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }
                    int firstIDATOffset = dataOffset;
                    int itemIdatNo = 0;

                    imageCounter.count = firstIDATOffset;
                    int bytePointer = firstIDATOffset;
                    int dataSize = 0;

                    // dataSize sums only payloads while bytePointer also skips the framing. For
                    // example, chunks of 8192 and 100 give dataSize 8292 and move bytePointer by
                    // 8316.
                    while (chunkType.equalsIgnoreCase("IDAT")) {
                        itemIdatNo += 1;
                        dataSize += chunkSize;
                        chunkSize += 12; //Account for before and after and move pointer
                        bytePointer += chunkSize;
                        imageCounter.count = bytePointer;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }

                    // Only a run of IDAT chunks directly followed by IEND is extracted. Any other
                    // chunk after the last IDAT yields null.
                    if (chunkType.equalsIgnoreCase("IEND")) {
                        //Concatenate the data of all IDAT chunks
                        byte[] newIdatBytes = new byte[dataSize];
                        imageCounter.count = firstIDATOffset;
                        int offset = 0;
                        for (int x = 0; x < itemIdatNo; x += 1) {
                            int idatChunkLength = readHexInt(imageBytes, 4, imageCounter);
                            String idatCode = readAscii(imageBytes, 4, imageCounter);
                            // The cursor sits at the first payload byte here. The CRC follows the
                            // payload, so both are skipped together below.
                            System.arraycopy(imageBytes, imageCounter.count, newIdatBytes, offset, idatChunkLength);
                            imageCounter.count += 4;//4 for CRC
                            imageCounter.count += idatChunkLength;
                            offset += idatChunkLength;
                        }
                        // Holds the deflate data of all IDAT chunks with no PNG framing or CRCs.
                        return newIdatBytes;
                    }
                    return null;
                }
            }
            return imageBytes;
        } catch (Exception ex) {
            log.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage() ));
            AppLog.appendLog(String.format("PDF. getXObjectStreamBytes Ex:%s", log.toString()),true);
            return null;
        }
    }

    /**
     * Loads folder + name and, in BW mode, applies the same PNG extraction as bitmapToImageBytes.
     */
    private static byte[] readImageStreamBytes(PdfImage pdfImage, String folder, StringBuilder log) {
        int dataOffset;
        File file = null;
        byte[] imageBytes;
        BufferedInputStream bis = null;
        // No separator is inserted, so folder must end with one.
        String path = folder + pdfImage.getName();
        try {
            file = new File(path);
            dataOffset = 0;
            if (!file.exists()) {
                imageBytes = null;
                log.append(String.format("File not found: %s", path));
                return imageBytes;
            }
            imageBytes = new byte[(int) file.length()];
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(imageBytes, 0, imageBytes.length);
            bis.close();
            ImageCounter imageCounter = new ImageCounter(dataOffset);
            int imageLength = imageBytes.length;
            // Only BW pages are reduced to raw deflate data; other modes return the file bytes as
            // read.
            if (pdfImage.getColorMode()==ColorModeType.BW) {
                if (matchesPngSignature(imageBytes, 8, imageCounter)) {
                    //It is PNG
                    //get the data Start after the Header Length
                    dataOffset = imageCounter.count;
                    //Read the 4 chunk size integer bytes
                    int chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    //Read the 4 chunk type ascii bytes
                    String chunkType = readAscii(imageBytes, 4, imageCounter);

                    if (chunkType.equalsIgnoreCase("IHDR")) {
                        //First chunk must be IHDR
                        //Dimensions
                        int width = readHexInt(imageBytes, 4, imageCounter);
                        int height = readHexInt(imageBytes, 4, imageCounter);
                        pdfImage.setSize(width, height);
                        //Bit depth
                        int bitsPerPixel = readHexInt(imageBytes, 1, imageCounter);
                        pdfImage.setBitsPerComponent(bitsPerPixel);
                        //ColorType
                        int colorType = readHexInt(imageBytes, 1, imageCounter);
                        switch (colorType) {
                            case 0:
                                pdfImage.setColorSpace("/DeviceGray");
                                pdfImage.setColors(1);
                                break;
                            case 2:
                                pdfImage.setColorSpace("/DeviceRGB");
                                pdfImage.setColors(3);
                                break;
                            case 3:
                                pdfImage.setColorSpace("/Indexed");
                                pdfImage.setColors(1);
                                break;
                            default:
                                break;
                        }
                        //Compression
                        int compression = readHexInt(imageBytes, 1, imageCounter);
                        if (compression == 0) {
                            pdfImage.setFilter("/FlateDecode");
                        }
                        //Filter
                        int filter = readHexInt(imageBytes, 1, imageCounter);
                        //Interlace method
                        int interlace = readHexInt(imageBytes, 1, imageCounter);
                        //Only non-interlaced deflate data is extracted
                        if (compression != 0 || interlace != 0) {
                            return imageBytes;
                        }
                    }
                    //Skip the first chunk and look for the first IDAT chunk
                    chunkSize += 12;
                    // A chunk length counts only the payload, so 12 adds the 4 length, 4 type and
                    // 4 CRC bytes. dataOffset still points at the first chunk's length field (8),
                    // so a 13-byte IHDR moves it to 8 + 25 = 33.
                    dataOffset += chunkSize;
                    imageCounter.count = dataOffset;
                    chunkSize = readHexInt(imageBytes, 4, imageCounter);
                    chunkType = readAscii(imageBytes, 4, imageCounter);
                    // Steps chunk by chunk with no end check, so a PNG with no IDAT fails with an
                    // index error that is caught below.
                    while (!chunkType.equalsIgnoreCase("IDAT")) {
                        chunkSize += 12;
                        dataOffset += chunkSize;
                        imageCounter.count = dataOffset;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }
                    int firstIDATOffset = dataOffset;
                    int itemIdatNo = 0;

                    imageCounter.count = firstIDATOffset;
                    int bytePointer = firstIDATOffset;
                    int dataSize = 0;

                    while (chunkType.equalsIgnoreCase("IDAT")) {
                        itemIdatNo += 1;
                        dataSize += chunkSize;
                        chunkSize += 12; //Account for before and after and move pointer
                        bytePointer += chunkSize;
                        imageCounter.count = bytePointer;
                        chunkSize = readHexInt(imageBytes, 4, imageCounter);
                        chunkType = readAscii(imageBytes, 4, imageCounter);
                    }

                    if (chunkType.equalsIgnoreCase("IEND")) {
                        //Concatenate the data of all IDAT chunks
                        byte[] newIdatBytes = new byte[dataSize];
                        imageCounter.count = firstIDATOffset;
                        int offset = 0;
                        for (int x = 0; x < itemIdatNo; x += 1) {
                            int idatChunkLength = readHexInt(imageBytes, 4, imageCounter);
                            String idatCode = readAscii(imageBytes, 4, imageCounter);
                            System.arraycopy(imageBytes, imageCounter.count, newIdatBytes, offset, idatChunkLength);
                            imageCounter.count += 4;//4 for CRC
                            imageCounter.count += idatChunkLength;
                            offset += idatChunkLength;
                        }
                        return newIdatBytes;
                    }
                    return null;
                }
            }
            return imageBytes;
        } catch (FileNotFoundException ex) {
            imageBytes = null;
            log.append(ex.getMessage());

        } catch (Exception ex) {
            imageBytes = null;
            log.append(String.format("getXObjectStreamBytes. Ex:%s", ex.getMessage() ));
            try {
                // Any exception while reading or parsing deletes the source file before the log is
                // written. This includes running off the array end while searching for IDAT or
                // IEND.
                if(file.exists()) {
                    file.delete();
                }
            } catch (Exception ex1) {
                log.append(String.format(" %s", ex1.getMessage()));
            } finally {
                AppLog.appendLog(String.format("PDF. getXObjectStreamBytes Ex:%s", log.toString()),true);
            }

        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ex) {
            }
        }
        return imageBytes;
    }
}
