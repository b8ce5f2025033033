package com.brivetia.skanappplus.messagefactory;

/**
 * {@link AttachmentMessage} backed by TLV payload containing file write instructions.
 */
public class FileWriteMessage extends BaseMessage implements AttachmentMessage {
    /**
     * Database instance code blob.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * File data bytes.
     */
    private byte[] fileData;
    /**
     * User identifier.
     */
    private int userId;
    /**
     * Overwrite flag.
     */
    private int overWrite;
    /**
     * Host name.
     */
    private String hostName;
    /**
     * Target file path.
     */
    private String path;
    /**
     * Source device id.
     */
    private String fromDeviceId;
    /**
     * Destination device id.
     */
    private String toDeviceId;

    /**
     * Parses TLV fields from the payload to populate write metadata.
     *
     * @param data raw TLV bytes
     */
    public FileWriteMessage(byte[] data) {
        // Parsing starts at the offset left by the base constructor. Each field is an 8-byte type
        // and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one past the bytes remaining after the header, stops parsing.
            // Earlier fields are kept.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            offset += 8; // advance past type+length
            offRef[0] = offset;

            switch (FieldType.fromValue(typeCode)) {
                case DbInstanceCode:
                    // Only an exact 24-byte value is copied.
                    if (valLenRef[0] != dbInstanceCode.length) {
                        offset += valLenRef[0];
                        break;
                    }
                    System.arraycopy(data, offset, dbInstanceCode, 0, dbInstanceCode.length);
                    offset += valLenRef[0];
                    break;
                case FileData:
                    // FileData is copied at any length the header gives, 0 included. It stays null
                    // when absent.
                    fileData = new byte[valLenRef[0]];
                    System.arraycopy(data, offset, fileData, 0, fileData.length);
                    offset += valLenRef[0];
                    break;
                case Path:
                    path = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case UserId:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    userId = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case OverWrite:
                    // The overwrite flag must be exactly 4 bytes. Otherwise it is skipped and
                    // stays 0 unless set earlier.
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    overWrite = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case HostName:
                    hostName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case FromDeviceID:
                    fromDeviceId = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case ToDeviceID:
                    toDeviceId = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                default:
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Returns the DB instance code blob.
     *
     * @return db instance blob
     */
    @Override
    public byte[] getDbInstanceCode() {
        // getDbInstanceCode returns the DB instance code, not the file bytes, which come from
        // getFileData.
        return dbInstanceCode;
    }

    /**
     * Returns the raw file data.
     *
     * @return attached file content
     */
    @Override
    public byte[] getFileData() {
        return fileData;
    }

    /**
     * Returns the user identifier.
     *
     * @return user id
     */
    @Override
    public int getUserId() {
        return userId;
    }

    /**
     * Returns the overwrite flag.
     *
     * @return overwrite flag
     */
    @Override
    public int getOverwriteFlag() {
        return overWrite;
    }

    /**
     * Returns the host name.
     *
     * @return host name
     */
    @Override
    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the target file path.
     *
     * @return target path
     */
    @Override
    public String getPath() {
        // getPath carries the target file path.
        return path;
    }

    /**
     * Returns the source device identifier.
     *
     * @return device id
     */
    @Override
    public String getFromDeviceId() {
        return fromDeviceId;
    }

    /**
     * Returns the destination device identifier.
     *
     * @return device id
     */
    @Override
    public String getToDeviceId() {
        return toDeviceId;
    }
}
