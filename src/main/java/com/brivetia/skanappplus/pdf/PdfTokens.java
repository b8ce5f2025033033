/*
 * String and character constants for the PDF syntax this package reads and writes: file-structure
 * keywords, dictionary keys and name values with a leading slash, content-stream operators and
 * CMap keywords. Char constants such as the parentheses and line ends are declared separately from
 * the strings.
 */
package com.brivetia.skanappplus.pdf;

public class PdfTokens {
    /**
     * PdfHeader14 is the prefix plus "4", giving "%PDF-1.4" as a compile-time constant.
     */
    public static final String
        PdfHeaderPrefix = "%PDF-1.",
        PdfHeader14 = PdfHeaderPrefix + "4",
        XrefKeyword = "xref",
        EofMarker = "%%EOF",
        TrailerKeyword = "trailer",
        StartXrefKeyword = "startxref",
        SizeKey = "/Size",
        RootKey = "/Root",
        InfoKey = "/Info",
        KeywordsKey = "/Keywords";
    public static final char
        OpenParen = '(',
        CloseParen = ')';
    /**
     * "f", "n" and CrLf end each cross-reference line. With a ten-digit offset, a five-digit
     * generation and two spaces, each line comes to the 20 bytes PDF requires.
     */
    public static final String
        OpenAngle = "<",
        CloseAngle = ">",
        ProducerKey = "/Producer",
        CreatorKey = "/Creator",
        CreationDateKey = "/CreationDate",
        ModDateKey = "/ModDate",
        Space = " ",
        FreeEntryFlag = "f",
        InUseEntryFlag = "n",
        ReferenceFlag = "R",
        CrLf = "\r\n";
    public static final char
        LineFeed = '\n',
        CarriageReturn = '\r';

    /**
     * The two-letter operators here (BT, ET, Tm, Td, Tf, Tz, re, cm and others) are the ones
     * GPDFContents matches character by character when parsing text.
     */
    public static final String
        StreamKeyword = "stream",
        EndStreamKeyword = "endstream",
        LengthKey = "/Length",
        Length1Key = "/Length1",
        FilterKey = "/Filter",
        BeginTextKeyword = "BT",
        EndTextKeyword = "ET",
        TextRenderingOp = "Tr",
        TextMatrixOp = "Tm",
        ShowTextOp = "Tj",
        TextMoveOp = "Td",
        SetFontOp = "Tf",
        RectOp = "re",
        ConcatMatrixOp = "cm",
        TextScaleOp = "Tz",
        FontKey = "/Font",
        Type0Value = "/Type0",
        FontNameKey = "/FontName",
        BaseFontKey = "/BaseFont",
        GlyphLessFontValue = "/GlyphLessFont",
        ItalicAngleKey = "/ItalicAngle",
        StemVKey = "/StemV",
        CidFontType2Value = "/CIDFontType2",
        CidToGidMapKey = "/CIDToGIDMap",
        FontDescriptorKey = "/FontDescriptor",
        EncodingKey = "/Encoding",
        IdentityHValue = "/Identity-H",
        ColumnsKey = "/Columns",
        RowsKey = "/Rows",
        OpenBracket = "[",
        CloseBracket = "]",
        FlateDecodeValue = "/FlateDecode",
        DctDecodeValue = "/DCTDecode",
        CcittFaxDecodeValue = "/CCITTFaxDecode",
        OpenDict = "<<",
        CloseDict = ">>";

    /**
     * These bytes use the platform default charset; on any ASCII-compatible charset, "stream"
     * gives its six ASCII bytes.
     */
    public static final byte[] StreamKeywordBytes = StreamKeyword.getBytes();
    /**
     * Besides page-tree and image keys, this group holds font-descriptor and CMap keywords and
     * graphics-state keys.
     */
    public static final String
        WidthKey = "/Width",
        HeightKey = "/Height",
        TypeKey = "/Type",
        SubtypeKey = "/Subtype",
        ImageValue = "/Image",
        CatalogValue = "/Catalog",
        PagesValue = "/Pages",
        PageValue = "/Page",
        KidsKey = "/Kids",
        CountKey = "/Count",
        ParentKey = "/Parent",
        MediaBoxKey = "/MediaBox",
        ContentsKey = "/Contents",
        ResourcesKey = "/Resources",
        XObjectKey = "/XObject",
        ExtGStateKey = "/ExtGState",
        DescendantFontsKey = "/DescendantFonts",
        ToUnicodeKey = "/ToUnicode",
        DwKey = "/DW",
        CidSystemInfoKey = "/CIDSystemInfo",
        CMapNameKey = "/CMapName",
        CMapTypeKey = "/CMapType",
        OrderingKey = "/Ordering",
        UcsValue = "UCS",
        DefValue = "def",
        RegistryKey = "/Registry",
        SupplementKey = "/Supplement",
        AdobeValue = "Adobe",
        AdobeIdentityUcsValue = "/Adobe-Identity-UCS",
        IdentityValue = "Identity",
        BeginCodespaceRange = "begincodespacerange",
        EndCodespaceRange = "endcodespacerange",
        BeginBfRange = "beginbfrange",
        EndBfRange = "endbfrange",
        AscentKey = "/Ascent",
        CapHeightKey = "/CapHeight",
        DescentKey = "/Descent",
        FlagsKey = "/Flags",
        FontBBoxKey = "/FontBBox",
        FontFile2Key = "/FontFile2",
        DecodeParmsKey = "/DecodeParms",
        KKey = "/K",
        PredictorKey = "/Predictor",
        ColorsKey = "/Colors",
        CAKey = "/CA",
        CaLowerKey = "/ca",
        LCKey = "/LC",
        LJKey = "/LJ",
        LWKey = "/LW",
        MLKey = "/ML",
        SAKey = "/SA",
        BMKey = "/BM",
        NormalValue = "/Normal",
        CidInitValue = "/CIDInit",
        ProcSetKey = "/ProcSet",
        PdfValue = "/PDF",
        TextValue = "/Text",
        ImageBValue = "/ImageB",
        ImageCValue = "/ImageC",
        ImageIValue = "/ImageI",
        DeviceRgbValue = "/DeviceRGB",
        DeviceGrayValue = "/DeviceGray",
        ColorSpaceKey = "/ColorSpace",
        IndexedValue = "/Indexed",
        BitsPerComponentKey = "/BitsPerComponent";

    public static final char
        NameSlash = '/';
    /**
     * This has the same value as ReferenceFlag.
     */
    public static final String
        ReferenceLetter = "R";
    /**
     * The standard eight-byte PNG file signature, written as sixteen hex digits.
     */
    public static final String
        PngSignatureHex = "89504E470D0A1A0A";


}
