package com.brivetia.skanappplus.pdf;

import android.graphics.Rect;
import android.util.Log;
import com.brivetia.skanappplus.ColorModeType;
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

/**
 * Runs OCR on a scanned page image and turns the recognized words into an invisible PDF text run
 * laid over the page image, so the page becomes searchable without changing how it looks.
 */
public class PdfPageProcessor
{
    /**
     * Iterator levels as Tesseract numbers them: 0 is a block, 2 a text line and 3 a word.
     */
    public static final int LINE_LEVEL = 2;
    public static final int WORD_LEVEL = 3;

    public static final int TIMEOUT_MS = 18000;

    /**
     * Page size in PDF points used to fit the image and place the text; 612 points is 8.5 inches
     * at 72 points per inch.
     */
    private int mPageWidth = 612;
    private int mPageHeight = 791;

    private final String documentPath;

    private Hashtable<Integer, TessBaseAPI> tessApis;


    /**
     * Returns a BT ... ET fragment for the page's content stream, or "" when the file is missing,
     * the image cannot be read, OCR yields null or empty text, or no word is written. On every
     * exit the api goes through the same calls and is removed from tessApis under
     * parallelismParam, so the caller has to take a fresh api for that slot next time. An
     * Exception is swallowed and returns ""; an Error is rethrown after the same cleanup.
     */
    private String recognizePage(PdfPage page, String pagePath, TessBaseAPI
            api, int parallelismParam)
    {
        // Declared outside the try so every exit, including both catch blocks, can release
        // whichever images were created; those still null are skipped.
        Pix mSrcPix = null, mBinPix = null, mScsPix = null,
                mGrayPix = null, mTophatPix = null, mBkgPix = null;
        try
        {
            File f = new File(pagePath);

            if (f.exists())
            {
                final PdfImage image = page.getImage();

                if (f.exists())
                {
                    // create the mSrcPix image
                    mSrcPix = ReadFile.a(f);
                } else
                {
                    if (api != null)
                    {
                        try
                        {
                            api.b();
                            api.c();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }
                    return "";
                }

                if (mSrcPix == null)
                {
                    if (api != null)
                    {
                        try
                        {
                            api.b();
                            api.c();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }
                    return "";
                }

                String textResult;

                int width = mSrcPix.i();
                int height = mSrcPix.j();

                // Black and white pages are recognized as they are, all others get binarized first
                if (page.getImage().getColorMode() != ColorModeType.BW)
                {
                    // Each image feeds the next, so the order is fixed. Every intermediate is kept
                    // in its own variable so all of them can be released at the end.
                    mScsPix = Scale.b(mSrcPix, 1.0f);
                    mGrayPix = Convert.a(mScsPix);
                    mBkgPix = AdaptiveMap.a(mGrayPix);
                    mTophatPix = AdaptiveMap.a(mBkgPix, 10, 15, 80, 2, 1);
                    mBinPix = Binarize.b(mTophatPix);
                }

                // now set up the image
                image.setSize(width, height);

                // fit the image onto the pdf page
                float pageSx = PdfPageProcessor.fitScaleFactor(mPageWidth,
                        mPageHeight, width, height);
                // The offsets are cut to int for the text layout but kept as float for the scale
                // and word positions below.
                float pageOx =
                        PdfPageProcessor.fitCenterOffset(mPageWidth,
                                mPageHeight, width, height);
                float pageOy =
                        PdfPageProcessor.fitCenterOffsetFloat(mPageWidth,
                                mPageHeight, width, height);

                final PdfContentFile contentFile = page.getContents();
                contentFile.setTextLayout(mPageWidth, mPageHeight,
                        (int) pageOx,
                        (int) pageOy,
                        pageSx, width, height);

                // Black and white pages leave mBinPix null, so the source image is recognized
                // directly.
                api.a(mBinPix == null ? mSrcPix : mBinPix);

                textResult = api.b(page.getPageNumber());
                if (textResult == null)
                {
                    if (api != null)
                    {
                        try
                        {
                            api.b();
                            api.c();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }

                    // destroy images
                    if (mBinPix != null)
                    {
                        mBinPix.g();
                    }
                    if (mTophatPix != null)
                    {
                        mTophatPix.g();
                    }
                    if (mSrcPix != null)
                    {
                        mSrcPix.g();
                    }
                    if (mGrayPix != null)
                    {
                        mGrayPix.g();
                    }
                    if (mBkgPix != null)
                    {
                        mBkgPix.g();
                    }
                    if (mScsPix != null)
                    {
                        mScsPix.g();
                    }
                    return "";
                } else if (!textResult.isEmpty())
                {
                    ResultIterator resultIt = api.n();
                    if (resultIt == null)
                    {
                        if (api != null)
                        {
                            try
                            {
                                api.b();
                                api.c();
                                if (tessApis.containsKey(parallelismParam))
                                {
                                    tessApis.remove(parallelismParam);
                                }
                            } catch (Exception ex)
                            {
                                Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                        ex.getMessage()));
                            }
                        }

                        // destroy images
                        if (mBinPix != null)
                        {
                            mBinPix.g();
                        }
                        if (mTophatPix != null)
                        {
                            mTophatPix.g();
                        }
                        if (mSrcPix != null)
                        {
                            mSrcPix.g();
                        }
                        if (mGrayPix != null)
                        {
                            mGrayPix.g();
                        }
                        if (mBkgPix != null)
                        {
                            mBkgPix.g();
                        }
                        if (mScsPix != null)
                        {
                            mScsPix.g();
                        }
                        return "";
                    }
                    StringBuilder data = new StringBuilder();

                    Rect bboxWord, bboxSymbol;
                    String resultWord;
                    GPDFWritingDirectionType wordDirection;
                    FocusPoint fp = new FocusPoint();

                    // number of words written so far
                    int dataline_number = 0;
                    // begin an invisible text object
                    data.append(String.format("%s %d %s%s", "BT",
                            3, "Tr", '\n'));
                    double lastX = 0d, lastY = 0d, fontSize = 0f,
                            lastFontSize = 0d, expectedWidth, fw, fh, x, y;

                    // scale from image pixels to pdf points inside the margins
                    double scaleX = (mPageWidth - pageOx * 2.0f) / (double) width;
                    double scaleY = (mPageHeight - pageOy * 2.0f) / (double) height;

                    resultIt.a();
                    wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN;
                    do
                    {
                        // The test !(c < 30) keeps a confidence of exactly 30 and also NaN. A
                        // block below 30 is skipped with all its lines and words.
                        float wordConfidence = resultIt.e(0);

                        // skip blocks with a low confidence
                        if (!(wordConfidence < 30.0f))
                        {
                            do
                            {
                                String resultText1 = resultIt.d(LINE_LEVEL);
                                // Lines with null or empty text write nothing, and their words are
                                // never visited.
                                if (resultText1 != null && !resultText1.isEmpty())
                                {
                                    bboxWord = resultIt.c(LINE_LEVEL);
                                    boolean isFirstSymbol = true;
                                    do
                                    {
                                        resultWord = resultIt.d(WORD_LEVEL);
                                        if (resultWord == null || resultWord.isEmpty())
                                        {
                                            // A blank word still takes a slot as one space, so its
                                            // length is at least 1 in the width estimate.
                                            resultWord = " ";
                                        }
                                        bboxSymbol = resultIt.c(WORD_LEVEL);
                                        bboxWord.contains(bboxSymbol);

                                        // Figure out the WritingDirection if it is unknown by
                                        // examining the position of the first word in its line
                                        if (isFirstSymbol &&
                                                wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN)
                                        {
                                            if (bboxSymbol.left == bboxWord.left &&
                                                    bboxSymbol.right < bboxWord.right)
                                            {
                                                wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT;
                                            }
                                            else if (bboxSymbol.right == bboxWord.right &&
                                                    bboxSymbol.left > bboxWord.left)
                                            {
                                                wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT;
                                            }
                                            else if (bboxSymbol.top == bboxWord.top &&
                                                    bboxSymbol.bottom < bboxWord.bottom)
                                            {
                                                wordDirection = GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM;
                                            }
                                        }

                                        // Worked example: a word at left 400 px, with scale 0.25
                                        // and pageOx 6, starts at 0.25 * 400 + 6 = 106 points. The
                                        // baseline uses the box bottom.
                                        x = scaleX * bboxSymbol.left + pageOx;
                                        fp.x = x;
                                        y = scaleY * bboxSymbol.bottom + pageOy;
                                        fp.y = y;
                                        fw = scaleX * bboxSymbol.width();
                                        fp.width = fw;
                                        fh = scaleY * bboxSymbol.height();
                                        // and set the font size in the pdf
                                        fontSize = fh;
                                        // Tf is written only when the size changes, which keeps
                                        // the stream short. A zero-height box falls back to 8
                                        // points.
                                        if (fontSize != lastFontSize)
                                        {
                                            if (fontSize == 0d)
                                            {
                                                fontSize = 8.0d;
                                            }
                                            data.append(String.format(Locale.US,
                                                    "/F0 %.1f %s%s", fontSize, "Tf", '\n'));
                                            lastFontSize = fontSize;
                                        }

                                        // width the word would take at the current font size
                                        expectedWidth = fontSize / 2f * resultWord.length();

                                        // Tz stretches the text so it spans the word box. For
                                        // example, with font size 12 a 5-letter word is expected
                                        // to be 12 / 2 * 5 = 30 points wide; a box 45 points wide
                                        // gives Tz 150. Image y grows downward, so the text matrix
                                        // flips y and positions are passed negated.
                                        if (isFirstSymbol)
                                        {
                                            // first word of the line: set the text matrix
                                            data.append(String.format(Locale
                                                            .US, " %d %d %d %d %d %d Tm %d Tz %.2f %.2f Td %s", 1, 0, 0,
                                                    -1, 0, 0, (int)((fw / expectedWidth) * 100f), fp.x, -fp.y, '\n'));
                                            // lastX and lastY follow the point that Td moves from,
                                            // so each later word is written as an offset from the
                                            // previous one.
                                            lastX = fp.x;
                                            lastY = fp.y;
                                            isFirstSymbol = false;
                                        } else
                                        {
                                            // move relative to the previous word
                                            double dx = fp.x - lastX;
                                            double dy = fp.y - lastY;
                                            // now the x scale
                                            data.append(String.format(Locale.US, " %d Tz %.2f",
                                                    (int)((fw / expectedWidth) * 100f), dx));
                                            // and the y shift
                                            data.append(String.format(Locale.US, " %.2f", -dy));
                                            data.append(" Td ");
                                            lastX = fp.x;
                                            lastY = fp.y;
                                        }

                                        // Write the word as an array of UTF-16 hex strings
                                        data.append("[ ");
                                        // The loop steps over chars, not code points. At a high
                                        // surrogate codePointAt returns the whole supplementary
                                        // code point. The next index then yields the lone low
                                        // surrogate, which the range test skips, so each character
                                        // is written once.
                                        for (int i = 0; i < resultWord.length(); i++)
                                        {
                                            // skip surrogates and invalid code points
                                            int codePoint = resultWord.codePointAt(i);
                                            if ((codePoint > 0xD7FF && codePoint < 0xE000) ||
                                                    codePoint > 0x10FFFF)
                                            {
                                                continue;
                                            }

                                            if (codePoint < 0x10000)
                                            {
                                                data.append(String.format("<%04X>", codePoint));
                                            } else
                                            {
                                                // Worked example: U+1F600 minus 0x10000 is 0xF600.
                                                // The high unit is 0xD800 + 0x3D = 0xD83D and the
                                                // low unit is 0xDC00 + 0x200 = 0xDE00, giving
                                                // <D83DDE00>.
                                                codePoint -= 0x10000;
                                                data.append(String.format("<%04X%04X>", 0xd800 + ((codePoint >> 10) & 0x3ff),
                                                        0xdc00 + (codePoint & 0x3ff)));
                                            }
                                        }
                                        // Counts words written; zero makes the whole page result
                                        // "".
                                        dataline_number++;

                                        data.append(" ] TJ");

                                        // A word that reaches the far edge of its line box, in the
                                        // reading direction, ends the line. Unknown direction is
                                        // treated as left to right. The break leaves the word loop
                                        // without advancing, so the line-level step moves on to
                                        // the next line.
                                        boolean isLastWord = false;
                                        if (wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_UNKNOWN ||
                                                wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_LEFT_TO_RIGHT)
                                        {
                                            isLastWord = bboxSymbol.right == bboxWord.right;
                                        }
                                        // right to left
                                        else if (wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_RIGHT_TO_LEFT)
                                        {
                                            isLastWord = bboxSymbol.left == bboxWord.left;
                                        } else if (wordDirection == GPDFWritingDirectionType.WRITING_DIRECTION_TOP_TO_BOTTOM)
                                        {
                                            isLastWord = bboxSymbol.bottom == bboxWord.bottom;
                                        }
                                        // the last word of the line ends it
                                        if (isLastWord)
                                        {
                                            break;
                                        }
                                    } while (resultIt.a(WORD_LEVEL));
                                }
                            } while (resultIt.a(LINE_LEVEL));
                        }
                    } while (resultIt.a(0));

                    if (dataline_number == 0)
                    {
                        // nothing was written
                        textResult = "";
                    } else
                    {
                        // Closes the text object opened with BT; it is only written when at least
                        // one word went in.
                        data.append(String.format(" %s", "ET"));

                        // write out the run
                        textResult = data.toString();
                    }
                } else
                {
                    if (api != null)
                    {
                        try
                        {
                            api.b();
                            api.c();
                            if (tessApis.containsKey(parallelismParam))
                            {
                                tessApis.remove(parallelismParam);
                            }
                        } catch (Exception ex)
                        {
                            Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                    ex.getMessage()));
                        }
                    }

                    // destroy images
                    if (mBinPix != null)
                    {
                        mBinPix.g();
                    }
                    if (mTophatPix != null)
                    {
                        mTophatPix.g();
                    }
                    if (mSrcPix != null)
                    {
                        mSrcPix.g();
                    }
                    if (mGrayPix != null)
                    {
                        mGrayPix.g();
                    }
                    if (mBkgPix != null)
                    {
                        mBkgPix.g();
                    }
                    if (mScsPix != null)
                    {
                        mScsPix.g();
                    }
                    return "";
                }

                // Success path: the same api cleanup and image release as the early exits, done
                // before the run is returned.
                if (api != null)
                {
                    try
                    {
                        api.b();
                        api.c();
                        if (tessApis.containsKey(parallelismParam))
                        {
                            tessApis.remove(parallelismParam);
                        }
                    } catch (Exception ex)
                    {
                        Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                ex.getMessage()));
                    }
                }

                // destroy images
                if (mBinPix != null)
                {
                    mBinPix.g();
                }
                if (mTophatPix != null)
                {
                    mTophatPix.g();
                }
                if (mSrcPix != null)
                {
                    mSrcPix.g();
                }
                if (mGrayPix != null)
                {
                    mGrayPix.g();
                }
                if (mBkgPix != null)
                {
                    mBkgPix.g();
                }
                if (mScsPix != null)
                {
                    mScsPix.g();
                }

                // return the result
                return textResult;
            } else
            {
                if (api != null)
                {
                    try
                    {
                        api.b();
                        api.c();
                        if (tessApis.containsKey(parallelismParam))
                        {
                            tessApis.remove(parallelismParam);
                        }
                    } catch (Exception ex)
                    {
                        Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                                ex.getMessage()));
                    }
                }
                return "";
            }
        } catch (Exception ex)
        {
            // Any Exception ends this page with "" so one bad page does not reach the caller.
            // Images are released whatever step failed.
            if (api != null)
            {
                try
                {
                    api.b();
                    api.c();
                    if (tessApis.containsKey(parallelismParam))
                    {
                        tessApis.remove(parallelismParam);
                    }
                } catch (Exception exIn)
                {
                    Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                            exIn.getMessage()));
                }
            }

            // destroy images
            if (mBinPix != null)
            {
                mBinPix.g();
            }
            if (mTophatPix != null)
            {
                mTophatPix.g();
            }
            if (mSrcPix != null)
            {
                mSrcPix.g();
            }
            if (mGrayPix != null)
            {
                mGrayPix.g();
            }
            if (mBkgPix != null)
            {
                mBkgPix.g();
            }
            if (mScsPix != null)
            {
                mScsPix.g();
            }
            return "";
        } catch (Error err)
        {
            // An Error gets the same cleanup but is then rethrown, not turned into "".
            if (api != null)
            {
                try
                {
                    api.b();
                    api.c();
                    if (tessApis.containsKey(parallelismParam))
                    {
                        tessApis.remove(parallelismParam);
                    }
                } catch (Exception exIn)
                {
                    Log.e("GPDFDocument", String.format("mTessApi.clear() Ex:%s",
                            exIn.getMessage()));
                }
            }

            // destroy images
            if (mBinPix != null)
            {
                mBinPix.g();
            }
            if (mTophatPix != null)
            {
                mTophatPix.g();
            }
            if (mSrcPix != null)
            {
                mSrcPix.g();
            }
            if (mGrayPix != null)
            {
                mGrayPix.g();
            }
            if (mBkgPix != null)
            {
                mBkgPix.g();
            }
            if (mScsPix != null)
            {
                mScsPix.g();
            }
            throw err;
        }
    }

}
