package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ListMessage} backed by a TLV byte array that carries credentialed folder metadata.
 */
public class CredentialedFolderRequest extends BaseMessage implements ListMessage {
    /**
     * DB instance code blob carried by the TLV payload.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * Process id of the originating host.
     */
    private long orgProcessId;
    /**
     * Host name of the originating process.
     */
    private String orgHostName;
    /**
     * Root folder name. Surfaced through {@link #getStatusText()}.
     */
    private String rootFolderName;
    /**
     * Folder mask. Surfaced through {@link #getNote()}.
     */
    private String folderMask;
    /**
     * Instruction flag. Surfaced through {@link #getDuration()}.
     */
    private long instructionsFlag;
    /**
     * Numeric user identifier.
     */
    private int userId;
    /**
     * Token value.
     */
    private int token;
    /**
     * User name.
     */
    private String userName;
    /**
     * Password.
     */
    private String password;
    /**
     * Host name.
     */
    private String hostName;
    /**
     * List of folder names accumulated while parsing.
     */
    private List<String> folderNames = new ArrayList<>();
    /**
     * List of file names accumulated while parsing.
     */
    private List<String> fileNames = new ArrayList<>();
    /**
     * Source device id.
     */
    private String fromDeviceId;
    /**
     * Target device id.
     */
    private String toDeviceId;

    /**
     * Parses a byte array containing folder/file metadata.
     *
     * @param data raw TLV payload
     */
    public CredentialedFolderRequest(byte[] data) {
        // Fields are read from the offset the base constructor leaves. Each field is an 8-byte
        // type and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        // Fields may come in any order. A repeated scalar field overwrites the earlier one, while
        // FolderName and FileName entries append.
        while (offset < dataLen) {
            // Cleared each round so a read that sets no length leaves 0, not the previous field's
            // length.
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one larger than the bytes left after this field's 8-byte
            // header, ends parsing. Fields already read are kept.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            // Example: a field starting at offset 20 with length 4 has its value at 28..31, and
            // the next field starts at 32.
            offset += 8; // advance past type+length
            // The codec readers advance offRef past what they read, so offset is copied back from
            // it after each read.
            offRef[0] = offset;

            switch (FieldType.fromValue(typeCode)) {
                case DbInstanceCode:
                    // Only an exact 24-byte value is copied. Any other length is skipped, and the
                    // array keeps its initial contents.
                    if (valLenRef[0] != dbInstanceCode.length) {
                        // length mismatch: skip this field
                        offset += valLenRef[0];
                        break;
                    }
                    System.arraycopy(data, offset, dbInstanceCode, 0, dbInstanceCode.length);
                    offset += valLenRef[0];
                    break;
                case OrgProcessId:
                    // Fixed-width numbers are read only at their exact size: 8 bytes for longs, 4
                    // for ints. Otherwise the value is skipped and the field keeps its previous
                    // value.
                    if (valLenRef[0] != 8) {
                        offset += valLenRef[0];
                        break;
                    }
                    orgProcessId = MessageCodec.readLong(data, offRef);
                    offset = offRef[0];
                    break;
                case OrgHostName:
                    orgHostName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case RootFolderName:
                    rootFolderName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case FolderMask:
                    folderMask = MessageCodec.readString(data, valLenRef, offRef);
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
                case UserName:
                    userName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case Password:
                    password = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case HostName:
                    hostName = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case FolderName:
                    // Every FolderName field is appended, so duplicates are kept in arrival order.
                    folderNames.add(MessageCodec.readString(data, valLenRef, offRef));
                    offset = offRef[0];
                    break;
                case FileName:
                    fileNames.add(MessageCodec.readString(data, valLenRef, offRef));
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
                // Unknown field types are stepped over by their length so later fields still line
                // up.
                default:
                    // skip fields not handled here
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Returns the DB instance code payload.
     *
     * @return db instance blob
     */
    @Override
    public byte[] getPayload() {
        // The internal array is returned, not a copy, so changes by the caller show in this
        // message.
        return dbInstanceCode;
    }

    /**
     * Returns the originating host process identifier.
     *
     * @return process id
     */
    public long getOrgProcessId() {
        return orgProcessId;
    }

    /**
     * Returns the originating host name.
     *
     * @return host name
     */
    public String getOrgHostName() {
        return orgHostName;
    }

    // ListMessage contract mappings

    /**
     * Returns the user identifier.
     *
     * @return user id
     */
    @Override
    public int getCount() {
        // The ListMessage slots are reused here, so getCount carries the user id, not a count of
        // entries.
        return userId;
    }

    /**
     * Returns the credential username.
     *
     * @return username
     */
    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the credential password value.
     *
     * @return password
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Returns the token.
     *
     * @return token
     */
    @Override
    public int getLevel() {
        // getLevel carries the token.
        return token;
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
     * Returns the root folder name.
     *
     * @return folder name
     */
    @Override
    public String getRootFolderName() {
        return rootFolderName;
    }

    /**
     * Returns the folder mask pattern.
     *
     * @return mask string
     */
    @Override
    public String getFolderMask() {
        return folderMask;
    }

    /**
     * Returns instruction flags for the request.
     *
     * @return instruction flags
     */
    @Override
    public long getInstructionsFlag() {
        return instructionsFlag;
    }

    /**
     * Returns the list of collected folder names.
     *
     * @return folder names
     */
    @Override
    public List<String> getNames() {
        // The live list is returned. It is empty, not null, when no FolderName field arrived.
        return folderNames;
    }

    /**
     * Returns the list of collected file names.
     *
     * @return file names
     */
    @Override
    public List<String> getFileNames() {
        return fileNames;
    }

    /**
     * Returns the device identifier sending the message.
     *
     * @return device id
     */
    @Override
    public String getFromDeviceId() {
        return fromDeviceId;
    }

    /**
     * Returns the target device identifier.
     *
     * @return device id
     */
    @Override
    public String getToDeviceId() {
        return toDeviceId;
    }
}
