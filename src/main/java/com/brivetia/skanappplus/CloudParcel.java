/*
 * Collects, for one destination, a list of typed settings and a list of file names, and can be
 * serialized. Fields live in two parallel lists, values and their FieldType codes, kept
 * index-aligned by adding or inserting both at the same position. getField searches those lists
 * first and falls back to a per-type default string; setField overwrites the first match or else
 * adds the field.
 */
package com.brivetia.skanappplus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CloudParcel implements Serializable {
    private static final long serialVersionUID = 1201581906L;

    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;

    private DestinationType mType;
    private List<String> mFields;
    private List<Integer> mFieldIds;
    private List<String> mFiles;

    public CloudParcel(DestinationType type) {
        mType = type;
        mFields = new ArrayList<String>();
        mFieldIds = new ArrayList<Integer>();
        mFiles = new ArrayList<String>();
    }

    /**
     * Always returns true. A TimeStamp goes to the front and every other type to the end.
     * Duplicates are kept, and getField and setField act only on the first one in list order,
     * which for TimeStamp is the most recently added.
     */
    public boolean addField(FieldType fieldType, String fieldData) {

        if (fieldType == FieldType.TimeStamp) {
            mFields.add(0, fieldData);
            mFieldIds.add(0, fieldType.getValue());
        } else {
            mFields.add(fieldData);
            mFieldIds.add(fieldType.getValue());
        }

        return true;
    }

    /**
     * Replays every field into cpOut through its addField, so TimeStamp entries flip order:
     * timestamps added as A then B sit here as B, A and end up as A, B in cpOut. The type and the
     * files are not copied.
     */
    public void copyTo(CloudParcel cpOut) {
        for (int i=0;i<mFieldIds.size();i++) {
            cpOut.addField(FieldType.fromValue(mFieldIds.get(i)), mFields.get(i));
        }
    }

    public String getField(FieldType type) {

        for (int i=0;i<mFieldIds.size();i++) {
            if (mFieldIds.get(i) == type.getValue()) {
                return mFields.get(i);
            }
        }

        // Reached only when no field of this type was added. For example FlashTypeIdx falls back
        // to "16" from FLAG_16, and any type not listed falls back to an empty string.
        switch (type) {
            case Folder: return "";
            case SecurityTypeIdx: return "false";
            case IncludeVoiceMail: return "false";
            case CompensateExposure: return "false";
            case AutoDeskew: return "true";
            case ColorModeIdx: return "0"; // which should leave at color
            case IncreaseContrast: return "false";
            case MaxFileLength: return "10";
            case PaperSizeIdx: return "0";
            case DeleteJPEGsUponConvert2PDF: return "false";
            case PDFPath: return "";
            case OCRLanguagesCSV: return "";
            case Keywords: return "";
            case Convert2Pdf: return "false";
            case Enabled: return "false";
            case Visible: return "false";
            case FlashTypeIdx: return String.valueOf(FLAG_16);
            case PictureQuality: return "80";
            case AdjustWhiteBalance: return "false"; // off
            case DoOCR: return "false";
            case DoubleClickTime: return "700";
            default: return "";
        }
    }

    /**
     * Returns true when an existing entry was overwritten. Otherwise it appends through addField
     * and returns false, so a false result still means the value is stored.
     */
    public boolean setField(FieldType fieldType, String fieldData) {
        for (int i=0;i<mFieldIds.size();i++) {
            if (mFieldIds.get(i) == fieldType.getValue()) {
                mFields.set(i, fieldData);
                return true;
            }
        }

        // If not currently present, just go ahead and add and indicate false
        this.addField(fieldType, fieldData);
        return false;
    }

    public DestinationType getType() {
        return mType;
    }

    public boolean addFile(String fileName) {
        mFiles.add(fileName);
        return true;
    }

    public List<String> getFiles() {
        return mFiles;
    }

}
