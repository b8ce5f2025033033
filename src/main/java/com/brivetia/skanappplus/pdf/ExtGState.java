/*
 * Represents a page's graphics state object. getDictionary writes its fixed parameters, and
 * getResourceEntry writes a one-entry map from the fixed name /G0 to this object's reference.
 */
package com.brivetia.skanappplus.pdf;

import java.util.Locale;

/**
 * Graphics state parameter dictionary (/ExtGState) that a page's resources refer to.
 */
public class ExtGState extends PdfObject
{
    public ExtGState(ImageCounter iCnt, int generation, long offset)
    {
        super(9, ++iCnt.count, generation, offset);
    }

    /**
     * Takes the object number as given instead of drawing it from the counter. A page built with
     * zeros can later have the parsed object's number and offset copied in.
     */
    public ExtGState(int objectNumber, int generation, long offset)
    {
        super(9, objectNumber, generation, offset);
    }

    public String getResourceEntry()
    {
        // For object 7, generation 0, this gives "<< /G0 7 0 R" and a newline, then ">>" and a
        // newline.
        return "<<"                                                                     +
                String.format(" %s %s%s", getGStateName(), reference(), '\n')           +
                String.format("%s%s", ">>",  '\n');
    }

    public String getDictionary()
    {
         return "<<"                                            +
            String.format(" %s %s%s", "/Type",     "/ExtGState",           '\n')      +
            String.format(Locale.US, "%s %d%s", "/CA",        1,                      '\n')      +
            String.format(Locale.US, "%s %d%s", "/ca",        1,                      '\n')      +
            String.format(Locale.US, "%s %d%s", "/LC",        0,                      '\n')     +
            String.format(Locale.US, "%s %d%s", "/LJ",        0,                      '\n')     +
            String.format(Locale.US, "%s %d%s", "/LW",        0,                      '\n')     +
            String.format(Locale.US, "%s %d%s", "/ML",        4,                      '\n')     +
            String.format("%s %s%s", "/SA",        "true",                 '\n')     +
            String.format("%s %s%s", "/BM",        "/Normal",              '\n')     +
            String.format("%s%s",   ">>",          '\n')
            ;
    }

    /**
     * The page constructor copies this name into its contents stream, so the content stream and
     * the resource entry refer to the same name.
     */
    public String getGStateName()
    {
        return "/G0";
    }

}
