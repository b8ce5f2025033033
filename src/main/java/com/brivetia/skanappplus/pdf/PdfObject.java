package com.brivetia.skanappplus.pdf;

import java.util.Locale;

/**
 * <p>
 * Base class of the PDF objects: type, object number, generation, file offset, length and an optional parent.
 * </p>
 */
public class PdfObject
{
    private long        length;

    private PdfObject   parent      = null;
    private int         type;
    private int         objectNumber;
    private int         generation;
    private long        offset;

    /**
     * <p>Constructor for PdfObject.</p>
     *
     * @param t the object type.
     * @param no the object number.
     * @param gen the generation.
     * @param start the offset.
     */
    public PdfObject(int t, int no, int gen, long start)
    {
        super();
        // The type code is fixed here and has no setter. PageTree treats type 2 as a page.
        type        = t;
        objectNumber = no;
        generation   = gen;
        offset       = start;
    }

    public void setLength(long value)
    {
        length = value;
    }

    public long getLength()
    {
        return length;
    }

    public boolean hasParent()
    {
        return parent != null;
    }

    public void setParent(PdfObject p)
    {
        parent = p;
    }

    public PdfObject getParent()
    {
        return parent;
    }

    public int getType()
    {
        return type;
    }

    public int getObjectNumber()
    {
        return objectNumber;
    }

    public void setObjectNumber(int no)
    {
        objectNumber = no;
    }

    public int getGeneration()
    {
        return generation;
    }

    public void setGeneration(int g)
    {
        generation = g;
    }

    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long o)
    {
        offset = o;
    }

    public String header()
    {
        // Object 7 with generation 0 gives "7 0 obj" here and "7 0 R" from reference().
        return String.format(Locale.US, "%d %d obj", objectNumber, generation);
    }

    public String reference()
    {
        return String.format(Locale.US, "%d %d R", objectNumber, generation);
    }

    public static String endMarker()
    {
        return "endobj";
    }

    /**
     * Objects are leaves by default. Subclasses with children override childCount and getChild
     * together.
     */
    public int childCount() { return 0; }

    public PdfObject getChild(int index) { return null; }
}
