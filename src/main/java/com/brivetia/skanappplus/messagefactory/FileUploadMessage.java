package com.brivetia.skanappplus.messagefactory;

/**
 * {@link ImageMessage} backed by the TLV payload of a page image message as
 * MessageCodec.encodePageImage writes it, and of its reply: names of the file on the computer and
 * its image bytes (FileData), e.g. a thumbnail.
 */
public class FileUploadMessage extends BaseMessage implements ImageMessage {
    /**
     * Database instance code blob.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * Image bytes.
     */
    private byte[] fileData;
    /**
     * User identifier.
     */
    private int userId;
    /**
     * Machine token.
     */
    private int token;
    /**
     * Host name of the computer the file is on.
     */
    private String hostName;
    /**
     * Root folder name.
     */
    private String rootFolderName;
    /**
     * File name.
     */
    private String fileName;
    /**
     * User name.
     */
    private String userName;
    /**
     * Password.
     */
    private String password;
    /**
     * Instructions flag.
     */
    private long instructionsFlag;
    /**
     * File time stamp (yyyyMMddHHmmss).
     */
    private long fileTimeStamp;
    /**
     * Image width.
     */
    private int width;
    /**
     * Image height.
     */
    private int height;
    /**
     * Horizontal resolution (dpi).
     */
    private int dpiX;
    /**
     * Vertical resolution (dpi).
     */
    private int dpiY;
    /**
     * Source device id.
     */
    private String fromDeviceId;
    /**
     * Target device id.
     */
    private String toDeviceId;

    /**
     * Parses page image fields from the payload.
     *
     * @param data raw TLV bytes
     */
    public FileUploadMessage(byte[] data) {
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            offset += 8; // advance past type+length
            offRef[0] = offset;

            FieldType fieldType = MessageCodec.toFieldType(typeCode);
            switch (fieldType == null ? FieldType.Unknown : fieldType) {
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
                    fileData = MessageCodec.readBytes(data, valLenRef[0], offRef);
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
                case Token:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    token = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case HostName:
                    hostName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case RootFolderName:
                    rootFolderName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case FileName:
                    fileName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case UserName:
                    userName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case Password:
                    password = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case InstructionsFlag:
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    instructionsFlag = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case FileYyyyMmDdHhMmSs:
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    fileTimeStamp = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case Width:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    width = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case Height:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    height = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case DpiX:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    dpiX = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case DpiY:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    dpiY = MessageCodec.readInt(data, offRef);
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
     * Returns the DB instance blob.
     */
    @Override
    public byte[] getDbInstanceCode() {
        return dbInstanceCode;
    }

    /**
     * Returns the image bytes; null when no FileData field arrived.
     */
    @Override
    public byte[] getFileData() {
        return fileData;
    }

    /**
     * FileInfoData is skipped: no class in the tree reads a {@link CameraFrame} from its bytes.
     */
    @Override
    public CameraFrame getFrame() {
        return null;
    }

    /**
     * Returns the user identifier.
     */
    @Override
    public int getUserId() {
        return userId;
    }

    /**
     * Returns the machine token.
     */
    @Override
    public int getToken() {
        return token;
    }

    /**
     * Returns the host name of the computer the file is on.
     */
    @Override
    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the root folder name.
     */
    @Override
    public String getRootFolderName() {
        return rootFolderName;
    }

    /**
     * Returns the file name.
     */
    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the user name.
     */
    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the password.
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Returns the instructions flag.
     */
    @Override
    public long getInstructionsFlag() {
        return instructionsFlag;
    }

    /**
     * Returns the file time stamp (yyyyMMddHHmmss).
     */
    @Override
    public long getFileTimeStamp() {
        return fileTimeStamp;
    }

    /**
     * Returns the image width.
     */
    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Returns the image height.
     */
    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Returns the horizontal resolution (dpi).
     */
    @Override
    public int getDpiX() {
        return dpiX;
    }

    /**
     * Returns the vertical resolution (dpi).
     */
    @Override
    public int getDpiY() {
        return dpiY;
    }

    /**
     * Returns the source device id.
     */
    @Override
    public String getFromDeviceId() {
        return fromDeviceId;
    }

    /**
     * Returns the target device id.
     */
    @Override
    public String getToDeviceId() {
        return toDeviceId;
    }
}
