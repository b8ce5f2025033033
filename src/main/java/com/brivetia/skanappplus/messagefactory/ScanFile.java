/*
 * Decodes one scanned file's metadata from a field blob and exposes it through the DeviceInfo
 * getters. loadFromBytes walks headers read by MessageCodec.readFieldHeader and stores ints,
 * GUIDs, a 64-bit file number and strings when each field has the expected size. getFileName
 * builds and caches a name from the file GUID and type. The target path stays null until
 * setTarget, which ScanResultImpl.filesExist calls.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

/**
 * One scanned file decoded from a field blob.
 */
public class ScanFile implements DeviceInfo {

    private int inputGroupId;
    private int imageId;
    private int bwManual;
    private int bwThreshold;
    private UUID partitionGuid;
    private UUID fileGuid;
    private long fileNumber;
    private int groupOrder;
    private int pageCount;
    private String framesAnglesCsv;
    private String fileType;
    private String orgFilePath;

    /**
     * Cached by getFileName on its first call; null until then.
     */
    private String fileName;
    /**
     * Full path set through setTarget; null until then.
     */
    private String storedName;

    @Override
    public int getInputGroupId() {
        return this.inputGroupId;
    }

    @Override
    public int getImageId() {
        return this.imageId;
    }

    @Override
    public int getBwManual() {
        return this.bwManual;
    }

    @Override
    public int getBwThreshold() {
        return this.bwThreshold;
    }

    @Override
    public UUID getPartitionGuid() {
        return this.partitionGuid;
    }

    @Override
    public UUID getFileGuid() {
        return this.fileGuid;
    }

    @Override
    public long getFileNumber() {
        return this.fileNumber;
    }

    @Override
    public int getGroupOrder() {
        return this.groupOrder;
    }

    @Override
    public int getPageCount() {
        return this.pageCount;
    }

    @Override
    public String getFramesAnglesCsv() {
        return this.framesAnglesCsv;
    }

    @Override
    public String getFileType() {
        return this.fileType;
    }

    @Override
    public String getOrgFilePath() {
        return this.orgFilePath;
    }

    /**
     * Built once and cached: fileGuid "123e4567-e89b-12d3-a456-426614174000" with fileType "pdf"
     * gives "123e4567-e89b-12d3-a456-426614174000.pdf". With no fileGuid a random UUID is used,
     * and the caching keeps later calls consistent. A null fileType makes the name end in ".null".
     */
    @Override
    public String getFileName() {
        if (fileName == null) {
            UUID id = (this.fileGuid == null)? UUID.randomUUID(): this.fileGuid;
            fileName = id.toString() + "." + this.fileType;
        }

        return fileName;
    }

    @Override
    public String getTarget() {
        return storedName;
    }

    @Override
    public void setTarget(String value) {
        storedName = value;
    }

    /**
     * Fills this object's fields from data and also reports success. Fields with an unexpected
     * length and unknown types are skipped whole. Returns false only when a declared length is
     * negative or runs past the end. An empty array returns true and sets nothing.
     */
    @Override
    public boolean loadFromBytes(byte[] data) {
        // end bounds every header and value check.
        int end = data.length;
        int[] length = new int[1];
        int[] offset = new int[1];
        offset[0] = 0;

        // at is the start of the next header. offset mirrors it for MessageCodec reads, which
        // advance offset instead of returning a position.
        int at = offset[0];
        while (at < end) {
            length[0] = 0;
            // Returns the type and puts the declared value length in length[0], which is reset to
            // 0 beforehand.
            int type = MessageCodec.readFieldHeader(data, at, end, length);

            if (length[0] < 0 || (at + length[0]) > end)
                return false;

            // Steps over the 8-byte header (the type and length ints), so at and offset point to
            // the value.
            at += 8;
            offset[0] = at;

            switch (FieldType.fromValue(type)) {
                case InputGroupId:
                    // A wrong-sized value is skipped whole so the next header still lines up, and
                    // the field keeps its old value.
                    if (length[0] != 4) {
                        at +=  length[0];
                        break;
                    }

                    // at takes the position readInt advanced to, 4 bytes further on.
                    inputGroupId = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case ImageId:
                    if (length[0] != 4) {
                        at +=  length[0];
                        break;
                    }

                    imageId = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case BWManual:
                    if (length[0] != 4) {
                        at +=  length[0];
                        break;
                    }

                    bwManual = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case BWThreshold:
                    if (length[0] != 4) {
                        at +=  length[0];
                        break;
                    }

                    bwThreshold = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                // GUIDs need exactly 16 bytes.
                case FilePartitionGuid:
                    if (length[0] != 16) {
                        at +=  length[0];
                        break;
                    }

                    partitionGuid = MessageCodec.readUuid(data, length[0], offset);
                    at = offset[0];
                    break;

                case FileGuid:
                    if (length[0] != 16) {
                        at +=  length[0];
                        break;
                    }

                    fileGuid = MessageCodec.readUuid(data, length[0], offset);
                    at = offset[0];
                    break;

                // The file number is a 64-bit value and needs exactly 8 bytes.
                case FileNumber:
                    if (length[0] != 8) {
                        at +=  length[0];
                        break;
                    }

                    fileNumber = MessageCodec.readLong(data, offset);
                    at = offset[0];
                    break;

                case GroupOrderNumber:
                    if (length[0] != 4) {
                        at +=  length[0];
                        break;
                    }

                    groupOrder = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                case PageCount:
                    if (length[0] != 4) {
                        at +=  length[0];
                        break;
                    }

                    pageCount = MessageCodec.readInt(data, offset);
                    at = offset[0];
                    break;

                // Strings take any length. How far readString advances offset decides where the
                // next header is read.
                case FramesAnglesCSV:
                    framesAnglesCsv = MessageCodec.readString(data, length, offset);
                    at = offset[0];
                    break;

                case FileType:
                    fileType = MessageCodec.readString(data, length, offset);
                    at = offset[0];
                    break;

                case OrgFilePath:
                    orgFilePath = MessageCodec.readString(data, length, offset);
                    at = offset[0];
                    break;

                // Unknown types are skipped by their declared length.
                default:
                    at +=  length[0];
                    break;
            }
        }

        return true;
    }
}
