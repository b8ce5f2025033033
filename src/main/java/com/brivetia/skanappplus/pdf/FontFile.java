package com.brivetia.skanappplus.pdf;

/**
 * Embedded font file stream object referred to by the font descriptor (/FontFile2).
 */
public class FontFile extends PdfObject
{
    public FontFile(ImageCounter iCnt, int generation, long offset)
    {
        // Takes the next object number from the shared counter.
        super(16, ++iCnt.count, generation, offset);
    }
}
