package com.brivetia.skanappplus.messagefactory;

/**
 * {@link AddressMessage} backed by TLV payload carrying a time-stamped string payload.
 */
public class TimestampedPayloadMessage extends BaseMessage implements AddressMessage {
    /**
     * DB instance code blob.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * Timestamp marker (serialized as string).
     */
    private String timeStamp;
    /**
     * Payload value (stringified).
     */
    private String payload;
    /**
     * Host name.
     */
    private String hostName;
    /**
     * User identifier.
     */
    private int userId;
    /**
     * Origin process identifier.
     */
    private long orgProcessId;
    /**
     * Host name of the originator.
     */
    private String orgHostName;
    /**
     * Source device identifier.
     */
    private String fromDeviceId;
    /**
     * Target device identifier.
     */
    private String toDeviceId;

    /**
     * Parses the time-stamped payload from the supplied byte array.
     *
     * @param data raw TLV payload
     */
    public TimestampedPayloadMessage(byte[] data) {
        // Parsing starts at the offset left by the base constructor. Each field is an 8-byte type
        // and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            // Cleared each round so a read that sets no length leaves 0 instead of the previous
            // field's length.
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one past the remaining bytes, ends parsing. Earlier fields are
            // kept.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            // Example: a UserId field at offset 12 has its 4-byte value at 20..23, and the next
            // field begins at 24.
            offset += 8; // advance past type+length
            offRef[0] = offset;

            switch (FieldType.fromValue(typeCode)) {
                case DbInstanceCode:
                    // Only an exact 24-byte value is copied. Any other length leaves the array as
                    // it was.
                    if (valLenRef[0] != dbInstanceCode.length) {
                        offset += valLenRef[0];
                        break;
                    }
                    System.arraycopy(data, offset, dbInstanceCode, 0, dbInstanceCode.length);
                    offset += valLenRef[0];
                    break;
                case UserId:
                    // A user id of any length but 4 is skipped and stays 0 unless an earlier field
                    // set it.
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    userId = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case OrgProcessId:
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
                case TimeStamp:
                    // The time stamp is kept as the decoded string, and no conversion to a time is
                    // done here.
                    timeStamp = MessageCodec.readString(data, valLenRef, offRef);
                    offset = offRef[0];
                    break;
                case Payload:
                    payload = MessageCodec.readString(data, valLenRef, offRef);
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
                // Unlisted field types are skipped by their length so the following fields stay
                // aligned.
                default:
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Returns the DB instance payload.
     *
     * @return raw DB bytes
     */
    @Override
    public byte[] getDbInstanceCode() {
        // Returns the internal array itself, not a copy.
        return dbInstanceCode;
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
     * Returns the host name field.
     *
     * @return host name
     */
    public String getHostName() {
        return hostName;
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
     * Returns the originator host name.
     *
     * @return host name
     */
    @Override
    public String getOrgHostName() {
        return orgHostName;
    }

    /**
     * Returns the timestamp string.
     *
     * @return time stamp
     */
    @Override
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Returns the payload string.
     *
     * @return payload
     */
    @Override
    public String getPayloadText() {
        return payload;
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
     * Returns the target device identifier.
     *
     * @return device id
     */
    @Override
    public String getToDeviceId() {
        return toDeviceId;
    }
}
