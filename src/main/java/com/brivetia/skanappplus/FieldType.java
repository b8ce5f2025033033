/*
 * Numbers every setting key 0 to 42 without gaps and resolves a code back to its constant through
 * a map filled once at class load. CloudParcel stores these codes instead of the constants and
 * calls fromValue when copying fields, so each existing constant's code must stay fixed and
 * unique.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum FieldType {
    Username( 0 ),
    Password( 1 ),
    EmailFrom( 2 ),
    EmailTo( 3 ),
    EmailSubject( 4 ),
    EmailMessage( 5 ),
    SmtpServer( 6 ),
    SmtpPort( 7 ),
    SecurityTypeIdx( 8 ),
    Convert2Pdf (9),
    FilePath( 10 ),
    Folder( 11 ),
    Enabled( 12 ),
    FlashTypeIdx( 13 ),
    DeleteJPEGsUponConvert2PDF( 14 ),
    TimeStamp( 15 ),
    PDFPath( 16 ),
    RequestGuid( 17 ),
    Visible( 18 ),
    Token( 19 ),
    Account( 20 ),
    Keywords(21),
    OCRLanguagesCSV(22),
    PaperSizeIdx( 23 ),
    MaxFileLength(24),
    DeleteFilesFlag(25),
    ColorModeIdx(26),
    IncreaseContrast(27),
    AutoDeskew(28),
    CompensateExposure(29),
    VoiceMailPath(30),
    IncludeVoiceMail(31),
    WhiteBalanceIdx(32),
    LanguageIdx(33),
    DoOCR(34),
    DoubleClickTime(35),
    SmartphoneFolder(36),
    AdjustWhiteBalance(37),
    PictureQuality(38),
    Folders(39),
    Emails(40),
    Right2Left(41),
    RenameFile(42);

    /**
     * Declared before the static block so the map exists when the loop fills it, because enum
     * static fields are initialized in source order after the constants.
     */
    private static final Map<Integer,FieldType> byValue = new HashMap<Integer,FieldType>();

    static {
        for (FieldType type : FieldType.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    FieldType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static FieldType fromValue(int value)
    {
        return byValue.get(value);
    }

}
