package com.brivetia.skanappplus.messagefactory;

/**
 * {@link FileMessage} backed by the TLV payload of a folder request as
 * MessageCodec.encodeFolderRequest writes it, and of its reply.
 */
public class FolderMessage extends BaseMessage implements FileMessage {
    /**
     * Database instance code blob.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * User identifier.
     */
    private int userId;
    /**
     * Machine token.
     */
    private int token;
    /**
     * Host name or address.
     */
    private String hostName;
    /**
     * Root folder name.
     */
    private String rootFolderName;
    /**
     * Folder name.
     */
    private String folderName;
    /**
     * desktop.ini text of the folder.
     */
    private String desktopIni;
    /**
     * Source device id.
     */
    private String fromDeviceId;
    /**
     * Target device id.
     */
    private String toDeviceId;

    /**
     * Parses folder request fields from the payload.
     *
     * @param data raw TLV bytes
     */
    public FolderMessage(byte[] data) {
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
                case FolderName:
                    folderName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case DesktopIni:
                    desktopIni = MessageCodec.readString(data, valLenRef, offRef);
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
     * Returns the host name or address.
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
     * Returns the folder name.
     */
    @Override
    public String getFolderName() {
        return folderName;
    }

    /**
     * Returns the desktop.ini text.
     */
    @Override
    public String getDesktopIni() {
        return desktopIni;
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
