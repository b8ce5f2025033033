/*
 * Reads the cross-reference offset after the last startxref and rewrites it: toBytes keeps the
 * bytes before the offset's first digit, then writes xrefOffset, a line feed and %%EOF, dropping
 * anything after.
 */
package com.brivetia.skanappplus.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PdfTrailer {

  private byte[] data;
  private int startXrefIndex;
  private int eofIndex;
  private long xrefOffset;

  public PdfTrailer(byte[] dataBytes) {
    data = dataBytes;
    // ISO-8859-1 maps one byte to one char, so string indexes equal the byte indexes toBytes
    // copies.
    String dataString = new String(dataBytes, StandardCharsets.ISO_8859_1);
    // Moves forward from the last "startxref" to the first digit of the offset.
    startXrefIndex = dataString.lastIndexOf("startxref") + "startxref".length();
    while ((dataString.charAt(startXrefIndex) < '0') ||
        (dataString.charAt(startXrefIndex) > '9')) {
      startXrefIndex++;
    }

    eofIndex = dataString.lastIndexOf("%%EOF");
    // Steps back from %%EOF to the offset's last digit; for startxref, a line feed, 1234, a line
    // feed and %%EOF, the substring is 1234.
    while ((dataString.charAt(eofIndex) < '0') ||
            (dataString.charAt(eofIndex) > '9')) {
      eofIndex--;
    }
    eofIndex++;

    String offsetStr = dataString.substring(startXrefIndex, eofIndex);
    xrefOffset = Integer.parseInt(offsetStr);
  }

  public void setXrefOffset(long offset) {
    xrefOffset = offset;
  }

  public byte[] toBytes() throws IOException {

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    os.write(data, 0, startXrefIndex);
    os.write(String.valueOf(xrefOffset).getBytes());
    os.write(10);
    os.write("%%EOF".getBytes());

    return os.toByteArray();
  }

}
