/*
 * Describes a language by numeric LCID, code, name and country, and converts those four to and
 * from the field message format via MessageCodec. parseFrom overwrites only the fields present in
 * the message. serialize writes all four in a fixed order with no group header. The no-argument
 * constructor fills in 1033, "en", "English" and "US" and leaves locale null.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageInfo {
    private int lcid;
    private String code;
    private String name;
    private String country;
    private Locale locale;

    public LanguageInfo() {
        lcid = 1033;
        code = "en";
        name = "English";
        country = "US";
    }

    /**
     * Only this constructor sets locale; nothing else in the class changes it.
     */
    public LanguageInfo(int lcid, String code, String name, String country, Locale locale) {
        this.lcid = lcid;
        this.code = code;
        this.name = name;
        this.country = country;
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public int getLcid() {
        return lcid;
    }

    public void setLcid(int value) {
        lcid = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        code = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes the same field as setCode.
     */
    public void setCodeText(String value) {
        code = value;
    }


    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        country = value;
    }

    /**
     * Stops when fewer bytes than one field header remain, so a short tail is ignored. Only a
     * value running past the end returns false; an LCID that is not 4 bytes long and any unknown
     * type are skipped. A null data array throws.
     */
    public boolean parseFrom(byte[] data) {
        int[] offset = new int[1];
        offset[0] = 0;
        int total = data.length;

        while (total - offset[0] >= MessageCodec.getFieldHeaderSize()) {
            int type = MessageCodec.readInt(data, offset);
            int length = MessageCodec.readInt(data, offset);
            FieldType fieldType = MessageCodec.toFieldType(type);

            if (offset[0] + length > total)
                return false;

            // The header is already consumed, so a zero-length field is passed over and the old
            // value is kept.
            if (length == 0) {
                continue;
            }

            switch (fieldType) {
                case LanguageLCID:
                    if (length != 4) {
                        offset[0] += length;
                        break;
                    }

                    lcid = MessageCodec.readInt(data, offset);
                    break;

                case LanguageCode:
                    code = MessageCodec.readUtf16String(data, length, offset);
                    break;

                case LanguageName:
                    name = MessageCodec.readUtf16String(data, length, offset);
                    break;

                case CountryCode:
                    country = MessageCodec.readUtf16String(data, length, offset);
                    break;

                default:
                    offset[0] += length;
                    break;
            }
        }

        return true;
    }

    /**
     * Each field becomes its own byte array while length[0] totals their sizes; the arrays are
     * then joined into one result.
     */
    public byte[] serialize() {
        ArrayList<byte[]> buffer = new ArrayList<byte[]>();
        int[] length = new int[1];
        length[0] = 0;

        MessageCodec.addIntField(FieldType.LanguageLCID, lcid, buffer, length);
        MessageCodec.addStringField(FieldType.LanguageCode, code, buffer, length);
        MessageCodec.addStringField(FieldType.LanguageName, name, buffer, length);
        MessageCodec.addStringField(FieldType.CountryCode, country, buffer, length);

        byte[] result = new byte[length[0]];
        int at = 0;

        for (int i = 0; i < buffer.size(); i++) {
            System.arraycopy(buffer.get(i), 0, result, at, buffer.get(i).length);
            at += buffer.get(i).length;
        }

        return result;
    }
}
