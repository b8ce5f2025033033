package com.brivetia.skanappplus.pdf;

import android.graphics.RectF;
import java.util.Locale;

/**
 * The Class TextRun.
 */
public class TextRun
{

    /** The text. */
    private String     text;

    /** The font size. */
    private float      fontSize         = 1f;

    /** The horizontal scale. */
    private float      horizontalScale  = 1f;

    /** The x. */
    private float      x                = 0f;

    /** The y. */
    private float      y                = 0f;

    /** The bounds. */
    private RectF      bounds           = null;

    /** The mode. */
    private int        mode=0;

    /** The enabled. */
    private boolean    enabled          = false;

    /** The row index. */
    private int        rowIndex         = 0;

    /** The column index. */
    private int        columnIndex      = 0;


    /**
     * Sets the text.
     *
     * @param text
     *        the new text
     */
    public void setText(String text)
    {
        this.text = text;
    }


    /**
     * Enable.
     */
    public void enable()
    {
        enabled = true;
    }


    /**
     * Disable.
     */
    public void disable()
    {
        enabled = false;
    }


    /**
     * Checks if is enabled.
     *
     * @return true, if is enabled
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Writes one <XXXX> group per UTF-16 code unit, with a space before and after the whole run,
     * so "A" gives " <0041> ". The text must not be null.
     */
    public String toHexGlyphs()
    {
        StringBuilder sb = new StringBuilder();
        int glyphsAdded = 0;
        sb.append(' ');

        // The index steps by char. At a high surrogate, codePointAt returns the whole
        // supplementary code point, and the low surrogate that follows is then dropped by the
        // range check. Unpaired surrogates are dropped too.
        for(int offset = 0; offset < text.length(); offset++)
        {
            int cp = text.codePointAt(offset);
            // skip surrogate code units
            if (cp >= 0xD800 && cp <= 0xDFFF)
            {
                continue;
            }
            if (cp > 0x10FFFF)
            {
                continue;
            }
            ++glyphsAdded;

            if (cp < 0x10000)
            {
                sb.append(String.format(Locale.US, "<%04X>",cp));
                continue;
            }
            // encode as a UTF-16 surrogate pair
            cp -= 0x10000;
            sb.append(String.format(Locale.US, "<%04X%04X>", 0xD800 + ((cp >> 10) & 0x3FF), 0xDC00 + (cp & 0x3FF)));
        }

        // Empty text, or text made only of unpaired surrogates, still writes one space glyph
        // <0020>, so the run is never empty.
        if (glyphsAdded == 0)
        {
            sb.append(String.format(
                    "<%04X>",
                    (int)" ".codePointAt(0)
            ));
        }
        sb.append(' ');
        return sb.toString();
    }



    /**
     * Sets the indices.
     *
     * @param r
     *        the row index
     * @param c
     *        the column index
     */
    public void setIndices(int r, int c)
    {
        this.rowIndex    = r;
        this.columnIndex = c;
    }


    /**
     * Gets the row index.
     *
     * @return the row index
     */
    public int getRowIndex()
    {
        return this.rowIndex;
    }


    /**
     * Gets the column index.
     *
     * @return the column index
     */
    public int getColumnIndex()
    {
        return this.columnIndex;
    }


    /**
     * Sets the mode.
     *
     * @param m
     *        the new mode
     */
    public void setMode(int m)
    {
        mode = m;
    }


    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public int getMode()
    {
        return mode;
    }


    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText()
    {
        return text;
    }


    /**
     * Sets the font size.
     *
     * @param fontSize
     *        the new font size
     */
    public void setFontSize(float fontSize)
    {
        this.fontSize = fontSize;
    }


    /**
     * Sets the horizontal scale.
     *
     * @param horizontalScale
     *        the new horizontal scale
     */
    public void setHorizontalScale(float horizontalScale)
    {
        this.horizontalScale = horizontalScale;
    }


    /**
     * Layout.
     *
     * @param l
     *        the left position
     * @param t
     *        the top position
     * @param width
     *        the width
     * @param marginX
     *        the margin x
     * @param height
     *        the height
     * @param marginY
     *        the margin y
     * @param cols
     *        the cols
     * @param rows
     *        the rows
     */
    public void layout(float l, float t, float width, float marginX, float height, float marginY, int cols, int rows)
    {
        // Converts the position to cell units and sets the bounds in the same units. The same
        // RectF is reused on each call and returned by getBounds, so a held result changes when
        // layout runs again. The text must not be null.
        this.x = l;
        this.y = t;

        if (bounds==null)
        {
            bounds = new RectF();
        }

        // Example: width 1000, marginX 50 and cols 90 give a cell_width of 10, and l = 150 then
        // gives x = 10. Zero cols or rows divides by zero in double arithmetic and gives infinite
        // or NaN values rather than an exception.
        double cell_width = (double)(width-2.0f*marginX)/ (double) cols;
        double cell_height= (double)(height-2.0f*marginY)/ (double) rows;

        float x_width_modifier = fontSize/2.0f;
        float x_width_pointed  = 0.0f;
        float width_in_cells   = 0.0f;
        float x_scaler         = 0.0f;

        this.x                 = (float) ((double)(x-marginX) / cell_width);
        this.y                 = (float) ((double)(y-marginY) / cell_height);
        // Each character counts as half the font size wide, and horizontalScale is a percentage.
        // Four characters at size 10 and scale 100 give 20, which is 2 cells of width 10.
        x_width_pointed        = (float)text.length() * x_width_modifier;
        x_scaler               = horizontalScale / 100.0f;
        width_in_cells         = x_scaler * x_width_pointed;

        bounds.left            = x;                                                     //origin

        bounds.bottom          = this.y;                                                     //origin

        // Top sits the font height, in cells, above bottom, which keeps top less than bottom.
        bounds.top             = bounds.bottom - (float) ((double)fontSize/cell_height); //offset

        bounds.right           = bounds.left + (float) ((double)width_in_cells/cell_width);         //offset
    }


    /**
     * Gets the bounds.
     *
     * @return the bounds
     */
    public RectF getBounds()
    {
        return bounds;
    }


    /**
     * Transform rect.
     *
     * @param r
     *        the r
     * @param scaler_x
     *        the scaler_x
     * @param scaler_y
     *        the scaler_y
     * @param shifter_x
     *        the shifter_x
     * @param shifter_y
     *        the shifter_y
     * @return the rect f
     */
    public static RectF transformRect(RectF r, float scaler_x, float scaler_y, float shifter_x, float shifter_y)
    {
        // Shifts first, then scales, so left becomes (left + shifter_x) * scaler_x. A new
        // rectangle is returned and the input is left unchanged.
        RectF rc =
            new RectF(
                (r.left+shifter_x)*scaler_x,
                (r.top+shifter_y)*scaler_y,
                (r.right+shifter_x)*scaler_x,
                (r.bottom+shifter_y)*scaler_y
            );
        return rc;
    }



}
