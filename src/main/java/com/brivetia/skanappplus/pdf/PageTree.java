package com.brivetia.skanappplus.pdf;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * <p>
 * Page tree node (/Pages) holding pages and other page tree nodes as children.
 * </p>
 */
public class PageTree extends PdfObject
{
    /** The is root. */
    private boolean                     root        = false;

    /** The children. */
    private ArrayList<PdfObject>        children    = new ArrayList<PdfObject>();

    /** The level. */
    private int                         level       = 0;

    /** The page count. */
    private int                         pageCount   = 0;

    /**
     * Holds the page number plus one for pages added without isUpdate. It is guarded by lock,
     * which belongs to this tree only.
     */
    private HashSet<Integer>            usedPageNumbers = new HashSet<Integer>();
    private Object                      lock        = new Object();


    /**
     * Instantiates a new page tree node.
     *
     * @param levelIn
     *        the level in
     * @param objectNumber
     *        the object number
     * @param generationIn
     *        the generation in
     * @param offsetIn
     *        the offset in
     */
    public PageTree(int levelIn, int objectNumber, int generationIn, long offsetIn)
    {
        super(3, objectNumber, generationIn, offsetIn);
        level = levelIn;
        // Level 0 marks the root, and any other level is an intermediate node.
        if (level == 0)
        {
            root = true;
        }
        pageCount = 0;
    }

    /**
     * Instantiates a new page tree node.
     *
     * @param levelIn
     *        the level in
     * @param iCnt
     *        the iCnt
     * @param generationIn
     *        the generation in
     * @param offsetIn
     *        the offset in
     */
    public PageTree(int levelIn, ImageCounter iCnt, int generationIn, long offsetIn)
    {
        super(3, ++iCnt.count, generationIn, offsetIn);
        level = levelIn;
        if (level == 0)
        {
            root = true;
        }
        pageCount = 0;
    }

    /**
     * Gets the level.
     *
     * @return the level
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * Checks if is root.
     *
     * @return true, if is root
     */
    public boolean isRoot()
    {
        return root;
    }

    /**
     * Gets the page count.
     *
     * @return the page count
     */
    public int getPageCount()
    {
        return pageCount;
    }

    /**
     * Adds the child.
     *
     * @param child
     *        the child
     * @param isUpdate
     *        true to skip the duplicate page number check
     * @return true, if successful
     */
    public boolean addChild(PdfObject child, boolean isUpdate)
    {
        synchronized (lock)
        {
            // object type 2 is a page
            if (!isUpdate && child.getType() == 2)
            {
                PdfPage newPage = (PdfPage)child;
                if (usedPageNumbers.contains(newPage.getPageNumber()+1))
                {
                    return false;
                }
                usedPageNumbers.add(newPage.getPageNumber()+1);
            }

            children.add(child);
            // Every accepted child gets this node as its parent.
            child.setParent(this);

            if (child.getType() == 2)
            {
                ++pageCount;
            }
        }
        return true;
    }

    @Override
    public int childCount()
    {
        return children.size();
    }

    @Override
    public PdfObject getChild(int i)
    {
        // An out-of-range index throws IndexOutOfBoundsException instead of returning null.
        return children.get(i);
    }

    /**
     * Gets the proc set.
     *
     * @return the ProcSet
     */
    public static String getProcSet()
    {
        // Produces "[ /PDF /Text /ImageB /ImageC /ImageI ]" followed by a newline.
        return String.format("%s %s %s %s %s %s %s%s", "[",
                                                        "/PDF",
                                                        "/Text",
                                                        "/ImageB",
                                                        "/ImageC",
                                                        "/ImageI",
                                                        "]",
                                                        '\n');
    }

}
