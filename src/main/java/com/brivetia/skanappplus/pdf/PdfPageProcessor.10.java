package com.brivetia.skanappplus.pdf;

import android.graphics.Rect;
import android.util.Log;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

public class PdfPageProcessor {

    // Result iterator levels
    public static final int LINE_LEVEL = 2;
    public static final int WORD_LEVEL = 3;

    private final String documentPath;
    private int pageWidth      = 612;
    private int pageHeight     = 791;
    private Hashtable<Integer, TessBaseAPI> tessApis;
    
    /**
     * Builds an invisible PDF text layer for the image file at path text, so the page becomes
     * searchable. It returns the content-stream fragment, or "" when the file is missing or
     * unreadable, nothing is recognised, or an Exception occurs. Every exit releases api, removes
     * it from tessApis under index, and recycles all Pix objects, so the api at an index serves
     * one page only.
     */
    private String recognizeText(GPDFContents contents, String text ,TessBaseAPI api,int index) {
        
        // Read the image file and recognize its text
        Pix binaryWorkPix = null;
        Pix workPix = null;
        Pix scaledPix = null;
        Pix grayPix = null;
        Pix contrastPix = null;
        Pix normalizedPix = null;
        try {
            // Create a pix object from image file
            File f = new File(text);
            if (!f.exists()) {
                if(api!=null) {
                    // Teardown failures are only logged so that the empty result is still
                    // returned.
                    try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }
                return "";
            }
            if (f.exists()){
                workPix = ReadFile.readFile(f);
            }
            if (null == workPix) {
                if(api!=null) {
                    try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }

                if (null != workPix) {
                    workPix.recycle();
                }
                return "";
            }

            // Obtain image attributes
            int imageWidth = workPix.getWidth();
            int imageHeight = workPix.getHeight();

            float scale = 1.0f;
            // A scale of 1.0 keeps the pixel size, so imageWidth and imageHeight, read from
            // workPix, still match the boxes Tesseract reports.
            scaledPix = Scale.b(workPix, scale);
            grayPix = Convert.convertTo8(scaledPix);
            contrastPix = AdaptiveMap.a(grayPix);
            normalizedPix = AdaptiveMap.a(contrastPix,10,15,80,2,1);
            binaryWorkPix = Binarize.b(normalizedPix);

            // Fit the image onto the page.
            float scaleFactor = fitScaleFactor(contents.getPageWidth(), contents.getPageHeight(), imageWidth, imageHeight);
            float centerOffsetX = fitCenterOffset(contents.getPageWidth(), contents.getPageHeight(), imageWidth, imageHeight);
            float centerOffsetY = fitCenterOffsetFloat(contents.getPageWidth(), contents.getPageHeight(), imageWidth, imageHeight);
            // The offsets are truncated to int only for setImageFit; the word mapping below keeps
            // their float values.
            contents.setImageFit(contents.getPageWidth(), contents.getPageHeight(), (int)centerOffsetX, (int)centerOffsetY, scaleFactor, imageWidth, imageHeight);

            // If binarization yields null, recognition runs on the unprocessed image.
            api.setImage(binaryWorkPix != null ? binaryWorkPix : workPix);

            String recognizedText = api.b(0);

            if (null == recognizedText || recognizedText.isEmpty()) {
                if(api!=null) {
                    try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }

                if (null != binaryWorkPix) {
                    binaryWorkPix.recycle();
                }
                if (null != normalizedPix) {
                    normalizedPix.recycle();
                }
                if (null != contrastPix) {
                    contrastPix.recycle();
                }
                if (null != workPix) {
                    workPix.recycle();
                }
                if(null != grayPix){
                    grayPix.recycle();
                }
                if (null != scaledPix) {
                    scaledPix.recycle();
                }
                return "";
            }


            ResultIterator iterator = api.getResultIterator();

            if (null == iterator) {
                if(api!=null) {
                    try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                }

                if (null != binaryWorkPix) {
                    binaryWorkPix.recycle();
                }
                if (null != normalizedPix) {
                    normalizedPix.recycle();
                }
                if (null != contrastPix) {
                    contrastPix.recycle();
                }
                if (null != workPix) {
                    workPix.recycle();
                }
                if(null != grayPix){
                    grayPix.recycle();
                }
                if (null != scaledPix) {
                    scaledPix.recycle();
                }
                return "";
            }

            // (x, y value of previous word)
            double xPrev, yPrev;
            // font size
            double fontSizePrev = 0.0;
            // number of words written
            int   n = 0;
            StringBuilder sb = new StringBuilder();
            iterator.begin();

            // Iterate over the recognized texts while writing the op
            GPDFWritingDirectionType direction = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
            
            // Pixel-to-point factors come from the pageWidth and pageHeight fields, not from
            // contents. Example: with centerOffsetX 0 and imageWidth 1224, AAlong is 612 / 1224 =
            // 0.5, so a word whose left edge is at pixel 100 lands at x 50.
            double Along = (pageWidth - centerOffsetX * 2.0);
            double AAlong = Along / imageWidth;
            double Aslant = (pageHeight - centerOffsetY * 2.0);
            double AAslant = Aslant / imageHeight;
            // Begin text in rendering mode 3 (invisible)
            sb.append(String.format(Locale.US, "%s %d %s%s", "BT", 3, "Tr", '\n'));

            xPrev = yPrev = 0.0;
            FocusPoint fp = new FocusPoint();
            while (null != iterator) {
                // Confidence
                if (iterator.confidence(0) >= 30.0) {
                    String s;
                    while (true) {
                        s = iterator.getUTF8Text(LINE_LEVEL);
                        if (s != null && !s.isEmpty()) {
                            boolean first_char = true;
                            Rect rect = iterator.getBoundingRect(LINE_LEVEL);
                            words:
                            while (true) {
                                s = iterator.getUTF8Text(WORD_LEVEL);
                                // An empty word becomes a single space so that something is still
                                // written and charLen is not zero.
                                if (s == null || s.isEmpty()){
                                    s = " ";
                                }

                                Rect rt = iterator.getBoundingRect(WORD_LEVEL);
                                rect.contains(rt);

                                // The direction is guessed once, from the first word of a line
                                // that touches exactly one edge of its line box. It then holds for
                                // the rest of the page.
                                if (first_char) {
                                    if (direction == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN) {
                                        if (rt.left == rect.left && rt.right < rect.right) {
                                            direction = GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT;
                                        }
                                        else if (rt.right == rect.right && rt.left > rect.left) {
                                            direction = GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT;
                                        }
                                        else if (rt.top == rect.top && rt.bottom < rect.bottom) {
                                            direction = GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM;
                                        }
                                    }
                                }
                                fp.x = rt.left * AAlong + centerOffsetX;
                                // The bottom of the word box serves as the baseline.
                                fp.y = rt.bottom * AAslant + centerOffsetY;
                                fp.width  = rt.width()  * AAlong;

                                // font size
                                double fontSize = rt.height() * AAslant;
                                // If font size has changed, add Tf
                                if (fontSize != fontSizePrev) {
                                    // A zero-height box would give "Tf 0", so 8 points is used and
                                    // remembered as the current size.
                                    if (fontSize == 0.0) fontSize = 8.0;
                                    sb.append(String.format(Locale.US, "/F0 %.1f %s%s", fontSize, "Tf", '\n'));
                                    fontSizePrev = fontSize;
                                }

                                // Horizontal Scale
                                double charLen = 0.5 * fontSize * s.length();
                                // Each character is assumed to be half the font size wide, and Tz
                                // stretches the word to its box. Example: a 60-point box, font 12
                                // and 5 characters give charLen 30 and Tz 200.
                                int horizontalScale = (int)((fp.width / charLen) * 100.0);

                                if (first_char) {
                                    // The matrix [1 0 0 -1 0 0] mirrors the vertical axis, so
                                    // moving by (x, -y) puts the word at (x, y) in page space.
                                    sb.append(String.format(Locale.US, " %d %d %d %d %d %d Tm %d Tz %.2f %.2f Td %s",
                                            1, 0, 0, -1, 0, 0, horizontalScale, fp.x, -fp.y, '\n'));
                                    first_char = false;
                                }
                                else {
                                    // Later words on the line use Td relative to the previous
                                    // word's origin. The y delta is negated to match the mirrored
                                    // matrix.
                                    double tmpXPrev = fp.x - xPrev;
                                    double tmpYPrev = -(fp.y - yPrev);
                                    sb.append(String.format(Locale.US, " %d Tz %.2f", horizontalScale, tmpXPrev));
                                    sb.append(String.format(Locale.US, " %.2f", tmpYPrev));
                                    sb.append(" Td ");
                                }
                                xPrev = fp.x;
                                yPrev = fp.y;
                                sb.append("[ ");

                                int codePoint = 0;
                                // Text is written as big-endian UTF-16 hex strings. Lone surrogate
                                // code points are skipped.
                                for (int k = 0; k < s.length(); k += Character.charCount(codePoint)) {
                                    codePoint = s.codePointAt(k);
                                    if ((codePoint > 0xD7FF && codePoint < 0xE000) || codePoint > 0x10FFFF) continue;
                                    if (codePoint < 0x10000) {
                                        sb.append(String.format("<%04X>", codePoint));
                                    } else {
                                        // Supplementary code points become a surrogate pair. For
                                        // example, U+1F600 gives c = 0xF600, high 0xD83D and low
                                        // 0xDE00, so the output is <D83DDE00>.
                                        int c = codePoint - 0x10000;
                                        int highSurrogate = (c >> 10 & 0x3ff) + 0xd800;
                                        int lowSurrogate = (c & 0x3ff) + 0xdc00;
                                        sb.append(String.format("<%04X%04X>", highSurrogate, lowSurrogate));
                                    }
                                }
                                ++n;
                                sb.append(" ] TJ");

                                // Stop at the end of the line in the writing direction
                                switch (direction) {
                                    case WRITING_DIRECTION_UNKNOWN:
                                    case WRITING_DIRECTION_LEFT_TO_RIGHT:
                                        // An unknown direction is handled as left to right. The
                                        // line ends when a word reaches the line box's trailing
                                        // edge in the reading direction.
                                        if (rt.right == rect.right) { 
                                            break words;
                                        }
                                        break;
                                    case WRITING_DIRECTION_RIGHT_TO_LEFT:
                                        if (rt.left == rect.left) {
                                            break words;
                                        }
                                        break;
                                    case WRITING_DIRECTION_TOP_TO_BOTTOM:
                                        if (rt.bottom == rect.bottom) {
                                            break words;
                                        }
                                        break;
                                    default:
                                        break;
                                }       // switch(direction)
                                if (iterator.next(WORD_LEVEL)) {
                                    continue;
                                }
                                else break;     // Escape from the word loop
                            }
                        }
                        // A line is left either at its end edge or when its words run out. Either
                        // way, the iterator then moves to the next line, and the line loop ends
                        // when none remains.
                        if (iterator.next(LINE_LEVEL)) {
                            continue;
                        }
                        else {
                            break;      // Escape from the line loop
                        }
                    }       // LINE_LEVEL
                }   // Confidence

                // The outer loop repeats only through this continue. Once the iterator is
                // exhausted, the method always returns below.
                if (iterator.next(0)) {
                    continue;
                }

                // With no words written, "" is returned rather than a "BT" with nothing in it.
                if (n == 0) {
                    if(api!=null) {
                        try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}
                    }

                    if (null != binaryWorkPix) {
                        binaryWorkPix.recycle();
                    }
                    if (null != normalizedPix) {
                        normalizedPix.recycle();
                    }
                    if (null != contrastPix) {
                        contrastPix.recycle();
                    }
                    if (null != workPix) {
                        workPix.recycle();
                    }
                    if(null != grayPix){
                        grayPix.recycle();
                    }
                    if (null != scaledPix) {
                        scaledPix.recycle();
                    }
                    return "";
                }

                // Closes the text object opened by "BT" above. The buffered fragment is only
                // returned after it is complete.
                sb.append(String.format(" %s", "ET"));
                if(api!=null) {
                    try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}                }

                if (null != binaryWorkPix) {
                    binaryWorkPix.recycle();
                }
                if (null != normalizedPix) {
                    normalizedPix.recycle();
                }
                if (null != contrastPix) {
                    contrastPix.recycle();
                }
                if (null != workPix) {
                    workPix.recycle();
                }
                if(null != grayPix){
                    grayPix.recycle();
                }
                if (null != scaledPix) {
                    scaledPix.recycle();
                }

                return sb.toString();

            }       // while(null != iterator)
        } catch (Exception e) {
            // Recognition failed; resources are released below and an empty result is returned.
        } catch (Throwable t) {
            // Non-Exception Throwables release everything and are rethrown. Exceptions fall
            // through to the release below, and the method returns "".
            if(api!=null) {
                try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}        }
            if (null != binaryWorkPix) {
                binaryWorkPix.recycle();
            }
            if (null != normalizedPix) {
                normalizedPix.recycle();
            }
            if (null != contrastPix) {
                contrastPix.recycle();
            }
            if (null != workPix) {
                workPix.recycle();
            }
            if(null != grayPix){
                grayPix.recycle();
            }
            if(null != scaledPix){
                scaledPix.recycle();
            }
            throw t;
        }
        if(api!=null) {
            try{api.b(); api.c(); if(tessApis.containsKey(index)) tessApis.remove(index); }catch(Exception ee){Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",ee.getMessage()));}        }
        if (null != binaryWorkPix) {
            binaryWorkPix.recycle();
        }
        if (null != normalizedPix) {
            normalizedPix.recycle();
        }
        if (null != contrastPix) {
            contrastPix.recycle();
        }
        if (null != workPix) {
            workPix.recycle();
        }
        if(null != grayPix){
            grayPix.recycle();
        }
        if(null != scaledPix){
            scaledPix.recycle();
        }

        return "";

    }

}
