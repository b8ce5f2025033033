/*
 * Describes the glyphless font's metrics and points at the embedded font file, which the
 * constructor creates and which is the only child. getDictionary writes the font file's current
 * reference, so that number must be set before the dictionary is written.
 */
package com.brivetia.skanappplus.pdf;

import java.util.Locale;

/**
 * Font descriptor (/FontDescriptor) of the glyphless CID font, referring to its embedded font file.
 */
public class FontDescriptor extends PdfObject
{
    private FontFile fontFile = null;

    public FontDescriptor(ImageCounter iCnt, int generation, long offset)
    {
        super(15, ++iCnt.count, generation, offset);
        // The descriptor took its number on the line above, so the font file's constructor gives
        // it the next number: descriptor plus one.
        fontFile = new FontFile(iCnt, 0,0);
    }

    @Override
    public int childCount()
    {
        return 1;
    }

    @Override
    public PdfObject getChild(int idx)
    {
        switch (idx)
        {
            // Any index other than 0 returns null.
            case 0:
                return fontFile;
        }
        return null;
    }

    public FontFile getFontFile()
    {
        return fontFile;
    }

    public String getDictionary()
    {
        // /FontBBox expands to "[ 0 0 500 1000 ]", a box 500 wide that matches the descendant
        // font's /DW. Integers are formatted with Locale.US so the digits stay ASCII.
        return "<<"                                                                                     +
            String.format(" %s %s%s", "/Type",         "/FontDescriptor",      '\n')             +
            String.format(Locale.US, "%s %d%s", "/Ascent",        1000,                   '\n')                 +
            String.format(Locale.US, "%s %d%s", "/CapHeight",     1000,                   '\n')                 +
            String.format(Locale.US, "%s %d%s", "/Descent",        -1,                     '\n')                 +
            String.format(Locale.US, "%s %d%s", "/Flags",          5,                      '\n')                 +
            String.format(Locale.US, "%s %s 0 0 %d %d %s%s", "/FontBBox", "[", 500, 1000,
                                                                    "]",          '\n')               +
            String.format("%s %s%s", "/FontFile2",     fontFile.reference(),  '\n')                  +
            String.format("%s %s%s", "/FontName",      "/GlyphLessFont",      '\n')              +
            String.format(Locale.US, "%s %d%s", "/ItalicAngle",    0,                        '\n')              +
            String.format(Locale.US, "%s %d%s", "/StemV",          80,                      '\n')              +
            String.format("%s%s",   ">>",               '\n')
        ;
    }
}
