/*
 * Builds the CID-keyed descendant font object, and its constructor creates both of its children
 * from the shared object counter: a CIDToGIDMap stream and a font descriptor. getDictionary writes
 * the current references of both children, so their object numbers must be settled before it is
 * called. getChild and childCount expose the children as indices 0 and 1 to whatever walks the
 * object tree.
 */
package com.brivetia.skanappplus.pdf;

import java.util.Locale;

/**
 * CIDFontType2 font object: the descendant font of the Type 0 font, with a CIDToGIDMap stream
 * and a font descriptor as children.
 */
public class CIDFontType2 extends PdfObject
{
    public static   final int       cidSubtype  = 2;
    private         FlateStream     cidToGidMap;
    private         FontDescriptor  fontDescriptor;


    public FlateStream getCidToGidMap()
    {
        return cidToGidMap;
    }
    public FontDescriptor getFontDescriptor()
    {
        return fontDescriptor;
    }

    public CIDFontType2(ImageCounter iCnt, int generation, long offset)
    {
        // The counter is incremented here before the children are built, so this object numbers
        // below the descriptor. The descriptor's constructor increments the counter again and then
        // builds its own font file.
        super(12, ++iCnt.count ,generation, offset);
        cidToGidMap     = new FlateStream(iCnt, 0, 0);
        fontDescriptor  = new FontDescriptor(iCnt, 0,0);
    }

    public String getDictionary()
    {
        // Each entry ends with a newline. /DW 500 gives every glyph a default width of 500, the
        // same width as the descriptor's /FontBBox.
        return "<<"                                                                     +
        String.format(" %s %s%s", "/Type",                    "/Font",                 '\n')            +
        String.format("%s %s%s", "/Subtype",                 "/CIDFontType2",      '\n')                +
        String.format("%s %s%s", "/BaseFont",                "/GlyphLessFont",                 '\n')     +
        String.format("%s %s%s", "/CIDToGIDMap",                cidToGidMap.reference(), '\n')           +
        String.format("%s %s%s", "/FontDescriptor",             fontDescriptor.reference(),    '\n')                   +
        String.format(Locale.US, "%s %d%s", "/DW",                         500,                            '\n')                   +
        String.format("%s%s",    "/CIDSystemInfo",                                             '\n')       +
        String.format("%s%s",   "<<",                                                          '\n')                  +
        String.format("%s (%s)%s", "/Ordering",              "Identity",                       '\n')     +
        String.format("%s (%s)%s", "/Registry",              "Adobe",                          '\n')     +
        String.format(Locale.US, "%s %d%s", "/Supplement",             0,                                '\n')       +
        String.format("%s%s", ">>",                                                      '\n')              +
        String.format("%s%s",   ">>",                             '\n')
        ;
    }

    @Override
    public PdfObject getChild(int idx)
    {
        // Any index other than 0 or 1 returns null, and childCount reports 2 to match.
        switch (idx)
        {
            case 0:
                return cidToGidMap;
            case 1:
                return fontDescriptor;
        }
        return null;
    }

    @Override
    public int childCount()
    {
        return 2;
    }
}
