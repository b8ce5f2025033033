/*
 * Replaces the data of large PDF stream objects with image file bytes and rewrites their
 * dictionaries to DCTDecode, alongside plain fields for an object's number, generation, entry
 * type, offset and length. The caller passes imgIndex as a one-element array so the image count
 * persists across calls, and must keep the returned array, since objBytes itself is never written.
 */
package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.ColorModeType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ObjectRef {

  /**
   * type is the entry kind tested by isReference, isInUse and isFree; offset stays 0 until
   * setOffset.
   */
  private int number;
  private int generation;
  private long offset;
  private String type;
  private long length;

  public ObjectRef(int number, int generation, String type, long length) {
    this.number = number;
    this.generation = generation;
    this.type = type;
    this.length = length;
  }

  public int getNumber() {
    return number;
  }

  public int getGeneration() {
    return generation;
  }

  public String getType() {
    return type;
  }

  public boolean isReference() {
    return type.equals("R");
  }

  public boolean isInUse() {
    return type.equals("n");
  }

  public boolean isFree() {
    return type.equals("f");
  }

  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public long getOffset() {
    return offset;
  }

  /**
   * Every rejected or failed case returns objBytes unchanged; only a completed replacement returns
   * a new array.
   */
  public byte[] replaceImageStreams(byte[] objBytes, ColorModeType colorModeType, int[] imgIndex, ArrayList<String> imgPaths) {

    int i = 0;
    int objLen = objBytes.length;
    if (objLen < PdfLimits.maxStreamSize) {
      return objBytes;
    }

    // look for the stream keyword
    i = 5;
    boolean haveStream = false;
    // Stopping twice the keyword length before the end keeps i+5 and the two bytes copied after
    // the keyword inside the array.
    int streamKeywordLenth = PdfTokens.StreamKeywordBytes.length * 2;
    int end = objLen - streamKeywordLenth;
    while (i < end) {
      if ((objBytes[i] == PdfTokens.StreamKeywordBytes[0]) &&
        (objBytes[i + 1] == PdfTokens.StreamKeywordBytes[1]) &&
        (objBytes[i + 2] == PdfTokens.StreamKeywordBytes[2]) &&
        (objBytes[i + 3] == PdfTokens.StreamKeywordBytes[3]) &&
        (objBytes[i + 4] == PdfTokens.StreamKeywordBytes[4]) &&
        (objBytes[i + 5] == PdfTokens.StreamKeywordBytes[5])) {
        haveStream = true;
        break;
      }
      i++;
    }

    if (!haveStream) {
      return objBytes;
    }

    // object seems to be a stream object with some data
    String dataStr = new String(Arrays.copyOfRange(objBytes, 0, i + "stream".length() + 2));

    boolean hasFlate = dataStr.contains("/FlateDecode");
    // Black and white Flate streams count as filtered, so the check below leaves them alone.
    if (hasFlate && (colorModeType == ColorModeType.BW)) {
      hasFlate = false;
    }

    if (!dataStr.contains("stream")) {
      return objBytes;
    }

    // only unfiltered streams, or Flate streams when not black and white, are replaced
    if (dataStr.contains("/Filter") && !hasFlate) {
      return objBytes;
    }

    //
    //  skip the line break after "stream"
    //
    int streamLabelLenth = "stream".length();
    // Example: with stream at index 100, dataStart is 106 and becomes 108 after a CR LF.
    int dataStart = dataStr.indexOf("stream") + streamLabelLenth;
    if (dataStr.charAt(dataStart) == '\r') {
      dataStart++;
    }
    if (dataStr.charAt(dataStart) == '\n') {
      dataStart++;
    }

    //
    //  split into the part before the dictionary and the dictionary lines
    //
    int dictStart = dataStr.indexOf("<<");
    int dictEnd = dataStr.lastIndexOf(">>", dataStr.indexOf("stream"));
    // objHeader is everything before the first <<, and it is written back unchanged.
    String objHeader = dataStr.substring(0, dictStart);
    // Runs up to the last ">>" before the stream keyword, which is excluded.
    String origImageDict = dataStr.substring(dictStart, dictEnd);
    String[] objValuePairs = origImageDict.split("" + '\n');
    int imgLen = 0;
    int width = 0;
    int height = 0;
    boolean hasTypeKey = false;
    boolean hasSubTypeKey = false;

    try {
    // Lines are split on single spaces, so /Length 48213 gives 48213; a line counts for the first
    // key it matches, and an unparsable number returns the object unchanged.
    for (String line : objValuePairs) {
      if (line.contains("/Length")) {
        String[] tokens = line.split(" ");
        imgLen = Integer.parseInt(tokens[1]);
      }
      else if (line.contains("/Width")) {
        String[] tokens = line.split(" ");
        width = Integer.parseInt(tokens[1]);
      }
      else if (line.contains("/Height")) {
        String[] tokens = line.split(" ");
        height = Integer.parseInt(tokens[1]);
      }
      else if (line.contains("/Type")) {
        String[] tokens = line.split(" ");
        if (tokens[1].contains("/XObject")) {
          hasTypeKey = true;
        }
      }
      else if (line.contains("/Subtype")) {
        String[] tokens = line.split(" ");
        if (tokens[1].contains("/Image")) {
          hasSubTypeKey = true;
        }
      }
    }
    }
    catch (NumberFormatException e) {
      return objBytes;
    }

    // The declared length must fit between dataStart and the end, or the copy ranges below would
    // leave the array.
    if (imgLen < 0 || imgLen > objLen - dataStart) {
      return objBytes;
    }

    // Example: dataStart 120 and /Length 5000 give imgOffset 5120; the bytes from there on are
    // kept as nextStr.
    int imgOffset = dataStart + imgLen;
    byte[] nextBytes = Arrays.copyOfRange(objBytes, imgOffset, objLen);
    String nextStr = new String(nextBytes);

    byte[] imgBytes = null;
    int newImgLen = 0;

    // The shared counter advances for every image XObject that gets this far, even one later left
    // unchanged.
    if (hasTypeKey && hasSubTypeKey) {
      imgIndex[0]++;
    }

    if (imgLen > PdfLimits.maxStreamSize) {

      byte[] encodedBytes = Arrays.copyOfRange(objBytes, dataStart, imgOffset);

      // stream data starting with two marker bytes carries the index of the image path
      if ((encodedBytes.length > 2 && (encodedBytes[0] == PdfLimits.streamMarker) && (encodedBytes[1] == PdfLimits.streamMarker)) ||
        (hasFlate && hasTypeKey && hasSubTypeKey)) {

        // image path index: current image counter for Flate streams, else the byte after the markers
        int imageIndex = hasFlate
          ? imgIndex[0]
          : (int) encodedBytes[2];

        // For Flate streams the just-advanced counter is the index, so a counter of 0 before the
        // call reads imgPaths.get(1); the marker byte is signed, so values above 127 fail this
        // check.
        if (imgPaths == null || imageIndex < 0 || imageIndex >= imgPaths.size()) {
          return objBytes;
        }

        String pathStr = imgPaths.get(imageIndex);
        File imgFile = new File(pathStr);
        // File.length is 0 for a missing file, and opening it then fails, returning the object
        // unchanged.
        int len = (int) imgFile.length();
        imgBytes = new byte[len];

        BufferedInputStream imgStream = null;

        try {
          imgStream = new BufferedInputStream(new FileInputStream(imgFile));
        }
        catch (FileNotFoundException e) {
          e.printStackTrace();
          return objBytes;
        }

        int totalRead = 0;

        try {
          int n;
          // read can return fewer bytes than asked, so it loops until len bytes arrive or the
          // stream ends; a short total returns the object unchanged.
          while (totalRead < len && (n = imgStream.read(imgBytes, totalRead, len - totalRead)) != -1) {
            totalRead += n;
          }
        }
        catch (IOException e) {
          e.printStackTrace();
          try {
            imgStream.close();
          }
          catch (IOException e2) {
            e2.printStackTrace();
          }
          return objBytes;
        }

        if (totalRead != len) {
          try {
            imgStream.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
          return objBytes;
        }

        newImgLen = imgBytes.length;

        // The image file is deleted once fully read, before the stream is closed.
        imgFile.delete();

        try {
          imgStream.close();
        }
        catch (IOException e) {
          e.printStackTrace();
          return objBytes;
        }
        
      }
      else {
        return objBytes;
      }

    }
    else {
      return objBytes;
    }

    ByteArrayOutputStream os = new ByteArrayOutputStream();

    try {

      StringBuilder b = new StringBuilder();

      // text before the dictionary
      b.append(objHeader);

      // adjust some entries in image dictionary for DCT
      for (String line : objValuePairs) {
        // The /Length line becomes a DCTDecode /Filter line plus a /Length line holding the image
        // file size.
        if (line.contains("/Length")) {
          b.append(" ").append("/Filter").append(" ").append("/DCTDecode").append('\n');
          b.append("/Length").append(" ").append(newImgLen).append('\n');
        }
        else if (!hasFlate || !line.contains("/Filter")) {
          b.append(line).append('\n');
        }
      }

      // dictionary end
      b.append(">>");

      // image start
      b.append(" ").append("stream").append('\n');

      // Output is the rebuilt dictionary, stream and a line feed, the image bytes, then the bytes
      // that followed the old data.
      os.write(b.toString().getBytes());
      os.write(imgBytes);
      os.write(nextStr.getBytes());
      os.flush();

      objBytes = os.toByteArray();

    }
    catch (IOException e) {
      return objBytes;
    }
    finally {
      try {
        os.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    return objBytes;

  }
}
