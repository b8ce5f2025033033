/*
 * Holds one scan result parsed from a field message: counts and text as plain fields, plus each
 * nested page blob decoded into a ScanFile and appended to pages. Pages are then reached by
 * position through getPage and by file GUID through findPage and containsPage. filesExist checks
 * them on disk and also fills in each page's target path. groups, privacyType, revision and index
 * come only from setters. The constructor gives each object a random uuid and index -1.
 */
package com.brivetia.skanappplus.messagefactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ScanResultImpl implements ScanResult {
    private int inputGroupId;
    private int resultNumber;
    private int resultCount;
    private int fileCount;
    /**
     * Count read from the message. getPageCount returns it, not pages.size(), so the two can
     * differ.
     */
    private int pageCount;
    private String textValue;
    private List<CategoryReader> groups;
    private PrivacyType privacyType;

    /**
     * Filled only by parseFrom, with one ScanFile for each page blob that loads.
     */
    private ArrayList<DeviceInfo> pages;
    private int revision;
    private int index;
    private UUID uuid;

    public ScanResultImpl() {
        pages = new ArrayList<DeviceInfo>();
        index = -1;
        // Generated locally, not parsed, so two objects built from the same bytes get different
        // ids.
        uuid = UUID.randomUUID();
    }

    @Override
    public void setIndex(int value) {
        index = value;
    }

    /**
     * Matches on each page's getFileGuid, which for a ScanFile is its file GUID.
     */
    @Override
    public boolean containsPage(UUID id) {
        // A null id returns false, but a page whose getFileGuid is null throws on equals.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getFileGuid().equals(id))
                return true;
        }

        return false;
    }

    @Override
    public List<CategoryReader> getGroups() {
        return groups;
    }

    @Override
    public void setGroups(List<CategoryReader> value) {
        groups = value;
    }

    @Override
    public PrivacyType getPrivacyType() {
        return privacyType;
    }

    @Override
    public void setPrivacyType(PrivacyType value) {
        privacyType = value;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public void setRevision(int value) {
        revision = value;
    }

    /**
     * Returns true only if every page's file exists, so an empty page list gives true. A page with
     * no target first gets path plus getFileName() stored as its target. Example: "/scans/" plus
     * "<guid>.pdf". path therefore needs its trailing separator. The loop stops at the first
     * missing file, so later pages keep an unset target.
     */
    @Override
    public boolean filesExist(String path) {
        for (int i = 0; i < pages.size(); i++) {
            DeviceInfo fileObject = pages.get(i);
            String target = fileObject.getTarget();

            if (target == null || target.isEmpty()) {
                target = path + fileObject.getFileName();
                fileObject.setTarget(target);
            }

            // File.exists is also true for a directory of that name.
            File file = new File(target);
            if (!file.exists())
                return false;
        }

        return true;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public int getInputGroupId() {
        return inputGroupId;
    }

    @Override
    public int getResultNumber() {
        return resultNumber;
    }

    @Override
    public int getResultCount() {
        return resultCount;
    }

    @Override
    public int getFileCount() {
        return fileCount;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String getTextValue() {
        return textValue;
    }

    @Override
    public DeviceInfo getPage(int index) {
        // An out-of-range index returns null.
        if (index < 0 || index >= pages.size())
            return null;

        return pages.get(index);
    }

    @Override
    public DeviceInfo findPage(UUID fileId) {
        for (int i = 0; i < pages.size(); i++) {
            DeviceInfo value = pages.get(i);
            // Same match as containsPage, but compareTo throws when fileId is null, where
            // containsPage returns false.
            if (value.getFileGuid().compareTo(fileId) == 0)
                return value;
        }

        return null;
    }

    /**
     * Same field layout as ScanFile.loadFromBytes. Parsed pages are appended to pages rather than
     * replacing it, so parsing twice into one object collects both sets.
     */
    @Override
    public boolean parseFrom(byte[] data) {
        // offset is a one-element array so MessageCodec reads can advance it; at copies it between
        // fields.
        int[] offset = new int[1];
        offset[0] = 0;
        int total = data.length;
        int[] length = new int[1];

        int at = offset[0];
        while (at < total) {
            length[0] = 0;
            // Returns the type and puts the declared length in length[0].
            int type = MessageCodec.readFieldHeader(data, at, total, length);

            if (length[0] < 0 || (at + length[0]) > total)
                return false;

            // Steps past the 8-byte header, so at and offset point to the value.
            at += 8;
            offset[0] = at;

            FieldType fieldType = FieldType.fromValue(type);
            switch (fieldType) {
                case InputGroupId:
                    // A wrong-sized count is skipped whole and keeps its previous value.
                    if (length[0] != 4) {
                        at += length[0];
                        break;
                    }

                    inputGroupId = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case ResultNumber:
                    if (length[0] != 4) {
                        at += length[0];
                        break;
                    }

                    resultNumber = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case ResultCount:
                    if (length[0] != 4) {
                        at += length[0];
                        break;
                    }

                    resultCount = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case FileCount:
                    if (length[0] != 4) {
                        at += length[0];
                        break;
                    }

                    fileCount = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case PageCount:
                    if (length[0] != 4) {
                        at += length[0];
                        break;
                    }

                    pageCount = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                // Takes any length. How far readString advances offset decides where the next
                // header starts.
                case TextValue:
                    textValue = MessageCodec.readString(data, length, offset);
                    at = offset[0];
                    break;

                // The 4-byte value is the length of a nested ScanFile record that follows it.
                // Example: value 120 reads 4 plus 120 bytes. A nested record that fails loadFromBytes
                // is dropped without failing the whole parse.
                case PageOfInterestFileBlob:
                    if (length[0] != 4) {
                        at += length[0];
                        break;
                    }

                    int pageLength = MessageCodec.readInt(data, offset);
                    // The nested record's bytes follow the 4-byte length, so at moves past both.
                    byte[] pageData = MessageCodec.readBytes(data, pageLength, offset);
                    at = offset[0];

                    // A fresh ScanFile for each blob, so pages never share state.
                    DeviceInfo pageRecord = new ScanFile();
                    if (pageRecord.loadFromBytes(pageData))
                        pages.add(pageRecord);

                    break;

                // Unknown types are skipped by their declared length.
                default:
                    at += length[0];
                    break;
            }
        }

        return true;
    }
}
