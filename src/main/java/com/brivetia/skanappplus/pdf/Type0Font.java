/*
 * Builds the top-level composite font, and its constructor creates the descendant CID font and the
 * ToUnicode CMap, numbering all of them from one counter. getDictionary refers to both children by
 * their current references. getResourceEntry maps the name /F0 to this font, and childCount and
 * getChild expose the children as indices 0 and 1.
 */
package com.brivetia.skanappplus.pdf;

/**
 * Type 0 font (/Type0) with a CIDFontType2 descendant font and a ToUnicode CMap.
 */
public class Type0Font extends PdfObject
{
    private CIDFontType2    cidFont;
    private ToUnicodeCMap   toUnicode;

    public CIDFontType2 getCidFont()
    {
        return cidFont;
    }

    public ToUnicodeCMap getToUnicode()
    {
        return toUnicode;
    }

    public Type0Font(ImageCounter iCnt, int generation, long offset)
    {
        super(11, ++iCnt.count, generation, offset);
        // This order fixes the numbering. The font took its number first, then the CID font and
        // its descriptor and font file are numbered. The ToUnicode CMap, built last, gets the
        // highest number of the group.
        cidFont     = new CIDFontType2(iCnt, 0, 0);
        toUnicode   = new ToUnicodeCMap(iCnt, 0,0);
    }

    public String getDictionary()
    {
        // /Identity-H makes each two-byte code in a shown string the CID itself.
        return "<<"                                                                                     +
        String.format(" %s %s%s", "/Type",                     "/Font",             '\n')            +
        String.format("%s %s%s", "/Subtype",                   "/Type0",            '\n')            +
        String.format("%s %s%s", "/BaseFont",                  "/GlyphLessFont",    '\n')            +
        String.format("%s %s%s", "/Encoding",                  "/Identity-H",       '\n')            +
        String.format("%s %s%s", "/ToUnicode",                 toUnicode.reference(),'\n')           +

        String.format("%s %s %s %s%s",    "/DescendantFonts",
                                        "[", cidFont.reference(), "]",                          '\n') +

        String.format("%s%s",                                   ">>",                '\n')
        ;
    }

    public String getResourceEntry()
    {
        return "<<"                                                                             +
                String.format(" %s %s%s", getFontName(), reference(), '\n')                     +
                String.format("%s%s", ">>", '\n');
    }

    public String getFontName()
    {
        return "/F0";
    }

    @Override
    public int childCount()
    {
        return 2;
    }

    @Override
    public PdfObject getChild(int idx)
    {
        switch (idx)
        {
            case 0:
                return cidFont;
            case 1:
                return toUnicode;
        }
        return null;
    }

}
