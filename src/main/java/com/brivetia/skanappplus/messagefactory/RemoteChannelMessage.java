package com.brivetia.skanappplus.messagefactory;

/**
 * {@link ChannelMessage} backed by TLV payload describing remote channel metadata.
 */
public class RemoteChannelMessage extends BaseMessage implements ChannelMessage {
    /**
     * DB instance code blob used as raw payload.
     */
    private byte[] dbInstanceCode = new byte[24];
    /**
     * Process identifier associated with the originating host.
     */
    private long orgProcessId;
    /**
     * Host name of the originating process.
     */
    private String orgHostName;
    /**
     * Decoded DB instance when present.
     */
    private DbInstance decodedBlob;
    /**
     * Status flag.
     */
    private int statusFlag;
    /**
     * Channel type resolved from protocol value.
     */
    private RemoteChannelType remoteChannelType = RemoteChannelType.None;

    /**
     * Parses the supplied TLV payload into remote channel metadata.
     *
     * @param data raw TLV byte array
     */
    public RemoteChannelMessage(byte[] data) {
        // Parsing starts at the offset left by the base constructor. Each field is an 8-byte type
        // and length header followed by the value.
        super(data);
        int dataLen = data.length;
        int[] valLenRef = new int[1];
        int[] offRef = new int[1];
        while (offset < dataLen) {
            valLenRef[0] = 0;
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            // A negative length, or one past the bytes left after the header, stops parsing.
            // Fields already read are kept.
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }
            offset += 8; // advance past type+length
            offRef[0] = offset;

            switch (FieldType.fromValue(typeCode)) {
                case DbInstanceCode:
                    // Only an exact 24-byte value is copied into the fixed array.
                    if (valLenRef[0] != dbInstanceCode.length) {
                        offset += valLenRef[0];
                        break;
                    }
                    System.arraycopy(data, offset, dbInstanceCode, 0, dbInstanceCode.length);
                    offset += valLenRef[0];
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
                case StatusFlag:
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    statusFlag = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                case RemoteChannelType:
                    // A 4-byte value is mapped through RemoteChannelType.fromValue. A wrong size
                    // leaves the type at None.
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    int typeValue = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    remoteChannelType = RemoteChannelType.fromValue(typeValue);
                    break;
                case DbInstanceBlob:
                    // The blob may have any length within the remaining bytes, 0 included. It is
                    // copied out before decoding.
                    byte[] blob = new byte[valLenRef[0]];
                    System.arraycopy(data, offset, blob, 0, blob.length);
                    offset += valLenRef[0];

                    DbInstance dbInstance = new DbInstanceImpl();
                    // decodedBlob is set only when parsing succeeds. A failed blob leaves it null
                    // or at an earlier good value.
                    if (dbInstance.parseFrom(blob)) {
                        decodedBlob = dbInstance;
                    }
                    break;
                default:
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Gets {@link #decodedBlob} field.
     *
     * @return database instance value decoded from the payload
     */
    @Override
    public DbInstance getDbInstance() {
        return decodedBlob;
    }

    /**
     * Gets {@link #dbInstanceCode} field.
     *
     * @return raw database instance blob
     */
    @Override
    public byte[] getDbInstanceCode() {
        return dbInstanceCode;
    }

    /**
     * Gets {@link #orgProcessId} field.
     *
     * @return originating process identifier
     */
    @Override
    public long getOrgProcessId() {
        return orgProcessId;
    }

    /**
     * Gets {@link #orgHostName} field.
     *
     * @return originator host name
     */
    @Override
    public String getOrgHostName() {
        return orgHostName;
    }

    /**
     * Gets {@link #statusFlag} field.
     *
     * @return status flag sent in the TLV payload
     */
    @Override
    public int getStatusFlag() {
        // getStatusFlag carries the status flag, which setStatusFlag can replace after parsing.
        return statusFlag;
    }

    /**
     * Sets {@link #statusFlag} field.
     *
     * @param state new status value
     */
    @Override
    public void setStatusFlag(int state) {
        // Overwrites the parsed status, so getStatusFlag returns this value from then on.
        this.statusFlag = state;
    }

    /**
     * Gets {@link #remoteChannelType} field.
     *
     * @return decoded remote channel type, or {@link RemoteChannelType#None} when absent
     */
    @Override
    public RemoteChannelType getChannelType() {
        return remoteChannelType;
    }
}
