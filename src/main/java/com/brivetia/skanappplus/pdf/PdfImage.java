/*
 * Describes one image XObject: width, height, bit depth, filter, color space and related settings,
 * filled from setters or by parsing dictionary text with parseDictionary. buildDictionary emits a
 * resource dictionary mapping the fixed name /X0 to the object's reference(). The ImageCounter
 * constructor takes its object id by pre-incrementing the shared counter, so images built from one
 * counter get consecutive ids.
 */
package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.ColorModeType;

public class PdfImage extends PdfObject {

  /**
   * Field defaults describe an 8-bit, 3-color DCT image in /DeviceRGB until a constructor, setter
   * or parseDictionary changes them.
   */
  private int width = 0;
  private int height = 0;
  private ColorModeType colorMode = ColorModeType.Color;
  private int quality = 100;
  private String name = null;
  private long streamLength = 0;
  private int bitsPerComponent = 8;
  private String filter = "/DCTDecode";
  private String colorSpace = "/DeviceRGB";
  private int colors = 3;
  private int predictor = 14;
  private boolean decodeParms = false;
  
  public void setStreamLength(long streamLength) {
    this.streamLength = streamLength;
  }
  
  public long getStreamLength() {
    return streamLength;
  }
  
  public String getName() {
    return name;
  }
  
  public PdfImage(int objectId, int genId, long streamOffset, String name) {
    super(8, objectId, genId, streamOffset);
    
    this.name = name;
    
    // colorMode still holds its default, Color, when the switch runs, so the Color case is the one
    // taken; the last line then sets colors to 3 for Color and 1 for any other mode.
    switch (colorMode) {
    case Color:
      bitsPerComponent = 8;
      filter = "/DCTDecode"; 
      colors = 3;
      break;
    case GrayScale:
      bitsPerComponent = 1;
      filter = "/DCTDecode"; 
      colors = 3;
      break;
    case BW:
      bitsPerComponent = 1;
      filter = "/FlateDecode"; 
      colors = 1;
      break;
    }
    colors = (colorMode == ColorModeType.Color) ? 3 : 1;
  }
  
  public boolean isDecodeParms() {
    return decodeParms;
  }

  /**
   * Same setup as the constructor above, with the object id taken as ++counter.count; a counter at
   * 4 yields id 5 and is left at 5.
   */
  public PdfImage(ImageCounter counter, int genId, long streamOffset, String name) {
    super(8, ++counter.count, genId, streamOffset);
    
    this.name = name;
    
    switch (colorMode) {
    case Color:
      bitsPerComponent = 8;
      filter = "/DCTDecode"; 
      colors = 3;
      break;
    case GrayScale:
      bitsPerComponent = 1;
      filter = "/DCTDecode"; 
      break;
    case BW:
      bitsPerComponent = 1;
      filter = "/FlateDecode"; 
      colors = 1;
      break;
    }
    colors = (colorMode == ColorModeType.Color) ? 3 : 1;
  }
  
  /**
   * Every image returns the same resource name.
   */
  public String getResourceName() {
    return "/X0";
    
  }

  /**
   * Produces <<, then a line of a space, /X0, a space and reference() ending in a line feed, then
   * >> and a line feed.
   */
  public String buildDictionary() {
    
    StringBuilder b = new StringBuilder();
    
    b
      .append("<<")
      .append(String.format(" %s %s%s", getResourceName(), reference(), '\n'))
      .append(String.format("%s%s", ">>", '\n'))
      ;

    return b.toString();
  }

  /**
   * Returns true for any input that parses; an unparsable number throws NumberFormatException out
   * of this method.
   */
  public boolean parseDictionary(String txt)
  {   
    // Lines may end in LF or CR LF; each line sets at most one field, chosen by the first key it
    // contains in the order below, and its value must be the second space-separated token.
    String[] lines = txt.split("\\r?\\n");
    if (lines == null) {
      return false;
    }

    for (String line : lines) {
      // lines naming the object type are skipped
      if (line.contains("/XObject")) {
        continue;
      }

      if (line.contains("/Subtype")) {
        String[] tokens = line.split(" ");
        int len = tokens.length;
      }
      else if (line.contains("/Width")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          width = Integer.parseInt(tokens[1]);
        }
      }
      else if (line.contains("/Height")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          height = Integer.parseInt(tokens[1]);
        }
      }
      else if (line.contains("/ColorSpace")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          colorSpace = tokens[1];
        }
      }
      else if (line.contains("/BitsPerComponent")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          bitsPerComponent = Integer.parseInt(tokens[1]);
        }
      }
      else if (line.contains("/Filter")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          filter = tokens[1];
        }
      }
      else if (line.contains("/Length")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          streamLength = Integer.parseInt(tokens[1]);
        }
      }
      else if (line.contains("/DecodeParms")) {
        // Only the presence of /DecodeParms is recorded; a /Predictor or /Colors key on the same
        // line is not read.
        decodeParms = true;
      }
      else if (line.contains("/Predictor")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          predictor = Integer.parseInt(tokens[1]);
        }
      }
      else if (line.contains("/Colors")) {
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          colors = Integer.parseInt(tokens[1]);
        }
      }
      else if (line.contains("/Columns")) {
        // /Columns also sets width, so whichever of /Width and /Columns comes later wins.
        String[] tokens = line.split(" ");
        if (tokens.length > 1) {
          width = Integer.parseInt(tokens[1]);
        }
      }

    }

    return true;
  }

  public String getFilter() {
    return filter;
  }

  public int getBitsPerComponent() {
    return bitsPerComponent;
  }

  public void setColorSpace(String colorSpace) {
    this.colorSpace = colorSpace;
  }

  public String getColorSpace() {
    return colorSpace;
  }

  public int getColors() {
    return colors;
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  public int getWidth() {
    return width;
  }
  
  public int getHeight() {
    return height;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }
  
  public void setBitsPerComponent(int bitsPerComponent) {
    this.bitsPerComponent = bitsPerComponent;
  }

  public void setQuality(int quality) {
    this.quality = quality;
  }
  
  public int getQuality() {
    return quality;
  }

  public ColorModeType getColorMode() {
    return colorMode;
  }

  public void setColorMode(ColorModeType colorMode) {
    this.colorMode = colorMode;
  }
  

  public void setColors(int colors) {
    this.colors = colors;
  }
  

}
