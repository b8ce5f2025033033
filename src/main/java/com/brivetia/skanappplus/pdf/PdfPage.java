package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.AppLog;
import com.brivetia.skanappplus.ColorModeType;

import java.util.ArrayList;

/**
 * <p>
 * Page object (/Page) of the PDF document, holding its contents stream, graphics state and image.
 * </p>
 */
public class PdfPage extends PdfObject
{
    /**
     * These locks are static, so parsing and injection are serialized across all pages, not per
     * page.
     */
    private static final Object resourceLock = new Object();
    private static final Object injectLock = new Object();

    /** The page number. */
    private int         pageNumber  = 0;

    /** The label. */
    private String      label       = "";

    /** The contents. */
    private GPDFContents    contents    = null;

    /** The g state. */
    private ExtGState       gState      = null;

    /** The image. */
    private PdfImage        image       = null;
    private PdfObject   resources;

    public static int getChannelCount()
    {
        return 4;
    }

    /**
     * Instantiates a new PDF page.
     *
     * @param pgNo
     *        the page number
     * @param objectNumber
     *        the object number
     * @param gen
     *        the gen
     * @param start
     *        the start
     */
    public PdfPage(int pgNo, int objectNumber, int gen, long start)
    {
        super(2, objectNumber, gen, start);
        // Child objects here are built with fixed numbers of 0, and the parse methods later set
        // numbers and offsets from an existing file.
        contents = new GPDFContents(0,0,0);
        gState = new ExtGState(0,0,0);
        image = new PdfImage(0,0,0,"");
        pageNumber = pgNo;
    }



    /**
     * Instantiates a new PDF page.
     *
     * @param pgNo
     *        the page number
     * @param colorModel
     *        the color model
     * @param quality
     *        the image quality
     * @param imageRenderedName
     *        the image rendered name
     * @param iCnt
     *        the counter for the total objects
     * @param gen
     *        the gen
     * @param start
     *        the start
     */
    public PdfPage(int pgNo, ColorModeType colorModel, int quality, String imageRenderedName, ImageCounter iCnt, int gen, long start)
    {
        // The page takes its number first, then the contents and the graphics state take theirs.
        super(2, ++iCnt.count, gen, start);
        contents = new GPDFContents(iCnt,0,0);
        gState = new ExtGState(iCnt,0,0);
        image = new PdfImage(iCnt,0,0,imageRenderedName);

        // Runs after gState and image exist, because the contents stream refers to them by their
        // resource names.
        contents.setGraphicsStateName(gState.getGStateName());
        contents.setXObjectName(image.getResourceName());

        image.setColorMode(colorModel);
        image.setQuality(quality);
        pageNumber = pgNo;
    }

    public void setResources(PdfObject resources)
    {
        this.resources = resources;
    }

    public PdfObject getResources()
    {
        return resources;
    }

    /**
     * Gets the page number.
     *
     * @return the page number
     */
    public int getPageNumber()
    {
        return pageNumber;
    }

    // Parse references from incoming page with resources within.

    /**
     * Parses the resources.
     *
     * @param incomingBytes
     *        the incoming bytes
     * @param pdfObjects
     *        the PDF objects
     * @return true, if successful
     */
    public static boolean parseResources(PdfPage page, byte[] incomingBytes, ArrayList<PdfObject> pdfObjects)
    {
        // Only the object number and offset of the page's existing graphics state and image are
        // replaced, and their other fields stay. The bytes are decoded with the platform default
        // charset. Any exception is logged and returns false, and updates made before it are kept.
        synchronized (resourceLock)
        {
            try
            {
                String input                = new String(incomingBytes);
                if (input.contains("/ExtGState"))
                {
                    int gstateRef        = PdfPageProcessor.readRefNumber("/ExtGState", input);
                    PdfObject gstateObj     = PdfPageProcessor.findEntryByNumber(pdfObjects, gstateRef);

                    page.getGState().setObjectNumber(gstateObj.getObjectNumber());
                    page.getGState().setOffset(gstateObj.getOffset());
                }

                //XObject
                if (input.contains("/XObject"))
                {
                    int imgRef        = PdfPageProcessor.readRefNumber("/XObject", input);
                    PdfObject imgObj     = PdfPageProcessor.findEntryByNumber(pdfObjects, imgRef);

                    page.getImage().setObjectNumber(imgObj.getObjectNumber());
                    page.getImage().setOffset(imgObj.getOffset());
                }
            }
            catch (Exception ex)
            {
                AppLog.appendLog(String.format("parseRawResources. Ex:%s",
                        ex.getMessage()), true
                );
                return false;
            }
        }
        return true;
    }


    /**
     * Parses the raw.
     *
     * @param incomingBytes
     *        the incoming bytes
     * @param pdfObjects
     *        the PDF objects
     * @return true, if successful
     */
    public static boolean parseRawPage(PdfPage page, byte[] incomingBytes, ArrayList<PdfObject> pdfObjects)
    {
        // /Parent and /Contents must resolve, or the call logs and returns false. /ExtGState and
        // /XObject are optional.
        synchronized (resourceLock)
        {
            try
            {
                String input        = new String(incomingBytes);

                int parentRef    = PdfPageProcessor.readRefNumber("/Parent", input);
                PdfObject parentObj = PdfPageProcessor.findEntryByNumber(pdfObjects, parentRef);

                page.setParent(parentObj);

                // /Resources is looked up only when the page text has no /ExtGState, so a page
                // with both gets no resources object set.
                if (input.contains("/ExtGState"))
                {
                    int gstateRef        = PdfPageProcessor.readRefNumber("/ExtGState", input);
                    PdfObject gstateObj     = PdfPageProcessor.findEntryByNumber(pdfObjects, gstateRef);

                    page.getGState().setObjectNumber(gstateObj.getObjectNumber());
                    page.getGState().setOffset(gstateObj.getOffset());
                }
                else
                if (input.contains("/Resources"))
                {
                    int resourcesRef         = PdfPageProcessor.readRefNumber("/Resources", input);
                    PdfObject resourcesObj      = PdfPageProcessor.findEntryByNumber(pdfObjects, resourcesRef);

                    page.setResources(resourcesObj);
                }

                int contentsRef      = PdfPageProcessor.readRefNumber("/Contents", input);
                PdfObject contentsObj   = PdfPageProcessor.findEntryByNumber(pdfObjects, contentsRef);

                page.getContents().setObjectNumber(contentsObj.getObjectNumber());
                page.getContents().setOffset(contentsObj.getOffset());

                //XObject
                if (input.contains("/XObject"))
                {
                    int imgRef        = PdfPageProcessor.readRefNumber("/XObject", input);
                    PdfObject imgObj     = PdfPageProcessor.findEntryByNumber(pdfObjects, imgRef);

                    page.getImage().setObjectNumber(imgObj.getObjectNumber());
                    page.getImage().setOffset(imgObj.getOffset());
                }
            }
            catch (Exception ex)
            {
                AppLog.appendLog(String.format("parseRaw. Ex:%s", ex.getMessage()), true);
                return false;
            }
        }
        return true;
    }


    /**
     * Inject font ref after the ">>" that closes the /XObject entry, unless a /Font entry is present.
     *
     * @param input the resources
     * @param fontRef the font reference
     * @return the string, empty if nothing could be injected
     */
    public static String injectFontRef(String input, String fontRef)
    {
        synchronized (injectLock)
        {
            try
            {
                StringBuilder sb    = new StringBuilder();
                int contentsPos     = -1;
                // Scans from /XObject to the first ">>" after it. fontRef is placed right after
                // that ">>" and the whitespace following it is dropped, so fontRef must carry its
                // own separators. Example: "/XObject << /Im0 5 0 R >> /ProcSet" with "/Font 9 0 R
                // " gives "/XObject << /Im0 5 0 R >>/Font 9 0 R /ProcSet".
                int posIn           = input.indexOf("/XObject");

                if (posIn >= 0)
                {
                    for(; posIn < input.length() - 1; posIn++)
                    {
                        if (input.charAt(posIn+1) == '>' && input.charAt(posIn+2) == '>')
                        {
                            int markerEnd = posIn+3;
                            contentsPos = markerEnd;
                            // whitespace after ">>" is dropped
                            for (; contentsPos < input.length() && PdfPageProcessor.isWhitespace(input.charAt(contentsPos)) ; contentsPos++){}

                            sb.append(input, 0, markerEnd);

                            // If /Font appears anywhere in the input, the text comes back
                            // unchanged apart from the dropped whitespace.
                            if (!input.contains("/Font"))
                            {
                                sb.append(fontRef);
                            }

                            sb.append(input.substring(contentsPos));
                            return sb.toString();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                AppLog.appendLog(String.format("parseInjectFontRef. Ex:%s", e.getMessage()), true);
            }
        }
        // Empty when /XObject or a following ">>" is missing, or on any exception.
        return "";
    }

    /**
     * Sets the text layout.
     *
     * @param rows
     *        the rows
     * @param cols
     *        the cols
     * @param cellWidth
     *        the cell width
     * @param cellHeight
     *        the cell height
     * @param fontSize
     *        the font size
     * @param baseLine
     *        the base line
     * @param borderSize
     *        the border size
     */
    public void setTextLayout(int rows, int cols, int cellWidth, int cellHeight, float fontSize, int baseLine, int borderSize)
    {
        contents.setPageGeometry(rows, cols, cellWidth, cellHeight, fontSize, baseLine, borderSize);
    }

    /**
     * Gets the width.
     *
     * @return the width
     */
    public int getWidth()
    {
        // Width and height always come from the page image.
        return image.getWidth();
    }

    /**
     * Gets the height.
     *
     * @return the height
     */
    public int getHeight()
    {
        return image.getHeight();
    }

    /**
     * Sets the size.
     *
     * @param w
     *        the w
     * @param h
     *        the h
     */
    public void setSize(int w, int h)
    {
        image.setSize(w, h);
    }

    /**
     * Sets the label.
     *
     * @param label
     *        the new label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Gets the image name.
     *
     * @return the image name
     */
    public String getImageName()
    {
        return image.getName();
    }

    /**
     * Gets the contents.
     *
     * @return the contents
     */
    public GPDFContents getContents()
    {
        return contents;
    }

    /**
     * Gets the g state.
     *
     * @return the g state
     */
    public ExtGState getGState()
    {
        return gState;
    }

    /**
     * Gets the image.
     *
     * @return the image
     */
    public PdfImage getImage()
    {
        return image;
    }

}
