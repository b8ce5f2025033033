/*
 * Holds the ToUnicode CMap, which maps codes shown in the glyphless font back to Unicode for text
 * extraction. The constructor takes the next number from the shared counter, and getCMapBody
 * returns the CMap program as a single string.
 */
package com.brivetia.skanappplus.pdf;

import java.util.Locale;

/**
 * ToUnicode CMap stream object mapping the two-byte identity codes to Unicode.
 */
public class ToUnicodeCMap extends PdfObject
{
    public ToUnicodeCMap(ImageCounter iCnt, int generation, long offset)
    {
        super(13, ++iCnt.count, generation, offset);
    }

    public String getCMapBody()
    {
        // The codespace range declares two-byte codes from <0000> to <FFFF>. The single bfrange
        // maps that whole range starting at <0000>, so each code maps to the UTF-16 unit of the
        // same value: <0041> gives U+0041. TextRun.toHexGlyphs writes a character above U+FFFF as
        // one hex string of two codes, such as <D83DDE00>. Each half passes through unchanged, so
        // the surrogate pair comes back intact. The text ends with "end" and no trailing newline.
        return String.format("%s %s findresource begin%s"   , "/CIDInit", "/ProcSet", '\n')                    +
            String.format("12 dict begin%s"                 ,'\n')                                                +
            String.format("begincmap%s"                     ,'\n')                                                        +
            String.format("%s%s"                            , "/CIDSystemInfo"            , '\n')                 +
            String.format("%s%s"                            , "<<"                        , '\n')                 +
            String.format("%s (%s)%s"                       , "/Registry"                   ,"Adobe"                ,'\n')         +
            String.format("%s  (%s)%s"                      , "/Ordering"                   ,"UCS"                  ,'\n')            +
            String.format(Locale.US, "%s %d%s"                         , "/Supplement"                 ,0                      ,'\n')        +
            String.format("%s %s%s"                         , ">>"                          ,"def"                  ,'\n')   +
            String.format("%s %s %s%s"                      , "/CMapName"                   ,"/Adobe-Identity-UCS"  ,"def",  '\n')+
            String.format(Locale.US, "%s %d %s%s"                      , "/CMapType"                   ,2                      ,"def",  '\n')    +

            String.format("1 %s%s"                          ,"begincodespacerange"          ,'\n')                        +
            String.format("<0000> <FFFF>%s"                 ,'\n')                                                 +
            String.format("%s%s"                            ,"endcodespacerange"           ,'\n')                     +
            String.format("1 %s%s"                          ,"beginbfrange"                 ,'\n')                        +
            String.format("<0000> <FFFF> <0000>%s"          ,'\n')                                                        +
            String.format("%s%s"                            ,"endbfrange"                   ,'\n')                        +
            String.format("endcmap%s"                       ,'\n')                                                        +
            String.format("CMapName currentdict /CMap defineresource pop%s" ,'\n')                                        +
            String.format("end%s"                           ,'\n')                                                        +
            String.format("end")
        ;
    }
}
