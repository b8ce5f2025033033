package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ScheduledMessage} backed by TLV payload describing a user's host list.
 */
public class UserHostListMessage extends BaseMessage implements ScheduledMessage {
    /**
     * Database instance blob.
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
     * User identifier.
     */
    private int userId;
    /**
     * User name.
     */
    private String userName;
    /**
     * Password.
     */
    private String password;
    /**
     * Accumulated list of hosts.
     */
    private List<String> hostNames = new ArrayList<>();

    /**
     * Parses host-list metadata from the supplied payload.
     *
     * @param data raw TLV bytes
     */
    public UserHostListMessage(byte[] data) {
        // Parsing starts at the offset left by the base constructor. Each field is an 8-byte type
        // and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one past the bytes remaining, stops parsing. Fields read so
            // far stay.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            offset += 8; // advance past type+length
            offRef[0] = offset;

            switch (FieldType.fromValue(typeCode)) {
                case DbInstanceCode:
                    // Only an exact 24-byte value is copied. Other lengths are skipped.
                    if (valLenRef[0] != dbInstanceCode.length) {
                        offset += valLenRef[0];
                        break;
                    }
                    System.arraycopy(data, offset, dbInstanceCode, 0, dbInstanceCode.length);
                    offset += valLenRef[0];
                    break;
                case OrgProcessId:
                    // A wrong-sized number is skipped, leaving the field at 0 or at an earlier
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
                case UserId:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    userId = MessageCodec.readInt(data, offRef);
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
                // Every HostName field is appended, so duplicates are kept in arrival order.
                case HostName:
                    String host = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    hostNames.add(host);
                    break;
                default:
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Returns the DB instance blob.
     *
     * @return payload array
     */
    @Override
    public byte[] getDbInstanceCode() {
        return dbInstanceCode;
    }

    /**
     * Returns the originating process identifier.
     *
     * @return process id
     */
    @Override
    public long getOrgProcessId() {
        return orgProcessId;
    }

    /**
     * Returns the originating host name.
     *
     * @return host name
     */
    @Override
    public String getOrgHostName() {
        return orgHostName;
    }

    /**
     * Returns the number of host names collected.
     *
     * @return host count
     */
    @Override
    public int getHostNameCount() {
        // Counts the HostName fields parsed, duplicates included. It is 0 when none arrived.
        return hostNames.size();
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
     * Returns the user name.
     *
     * @return user name
     */
    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the password.
     *
     * @return password
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Returns the collected host names.
     *
     * @return host entries
     */
    @Override
    public List<String> getHostNames() {
        // The live list is returned, and it is never null.
        return hostNames;
    }
}
