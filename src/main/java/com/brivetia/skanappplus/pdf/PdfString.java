package com.brivetia.skanappplus.pdf;

import com.brivetia.skanappplus.MainActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * PDF string object: literal form, UTF-16BE bytes with byte order mark, producer text and date string.
 */
public class PdfString extends PdfObject
{
    private String text = null;

    public PdfString(ImageCounter iCnt, int generation, long offset)
    {
        super(10, ++iCnt.count, generation, offset);
    }


    public void setText(String text)
    {
        this.text = text;
    }

    public boolean hasText()
    {
        // False for null and for empty text.
        return text != null && !text.isEmpty();
    }

    public String getLiteral()
    {
        return String.format("(%s)", text);
    }

    /**
     * Returns FE FF followed by the UTF-16BE code units, so "A" gives FE FF 00 41. A null text is
     * written as the word null.
     */
    public byte[] getUtf16Bytes()
    {
        byte[] raw      = String.format("%s", text).getBytes(StandardCharsets.UTF_16BE);
        byte[] withBom  = new byte[raw.length+2];
        // UTF-16BE byte order mark
        withBom[0]      = (byte) 0xFE;
        withBom[1]      = (byte) 0xFF;
        System.arraycopy(raw, 0, withBom, 2, raw.length);
        return withBom;
    }

    /**
     * Gets the producer bytes.
     *
     * @return the producer bytes
     */
    public byte[] getProducerBytes()
    {
        // Uses the same byte order mark and encoding as getUtf16Bytes.
        byte[] raw      = String.format("SkanApp, %s: %s - Example Vendor",
                            MainActivity.getLocalizedString("app_version"), MainActivity.versionInfo)
                            .getBytes(StandardCharsets.UTF_16BE);
        byte[] withBom  = new byte[raw.length+2];
        withBom[0]      = (byte) 0xFE;
        withBom[1]      = (byte) 0xFF;
        System.arraycopy(raw, 0, withBom, 2, raw.length);
        return withBom;
    }

    /**
     * Uses the zone's offset at the current time, daylight saving time included. A +5:30 zone gives
     * (D:yyyyMMddHHmmss+05'30') with the local time digits.
     */
    public String getDateString()
    {
        GregorianCalendar gc = new GregorianCalendar();
        int offset = gc.getTimeZone().getOffset(gc.getTimeInMillis());

        int hours = (int)TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
        int minutes = (int)(TimeUnit.MINUTES.convert(offset, TimeUnit.MILLISECONDS)%60);
        String isNeg = hours < 0 ? "-" : "+";

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String now = sdfDate.format(gc.getTime());

        return String.format(Locale.US, "(D:%s%s%02d\'%02d\')", now, isNeg, Math.abs(hours), Math.abs(minutes));
    }

}
