package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.BaseMessage;
import com.brivetia.skanappplus.messagefactory.FieldType;
import com.brivetia.skanappplus.messagefactory.MessageCodec;

/**
 * Same field layout as HostInfoMessage, but parsing stops only at a HostGroup field or the end of
 * the data.
 */
class HostGroupMessage extends BaseMessage {
    private byte[] hostGroup = null;
    private String hostName = null;
    private String ipAddress = null;
    private int portNumber;

    public HostGroupMessage(byte[] message) {
        super(message);
        int sourceLength = message.length;
        int[] dataLen = new int[1];
        int[] pos = new int[1];
        int fty = 0;
        boolean cycle = true;
        while ((this.offset < message.length) && (cycle == true)) {
            dataLen[0] = 0;
            if (sourceLength - this.offset < 8) {
                break;
            }
            fty = MessageCodec.readFieldHeader(message, this.offset, sourceLength, dataLen);
            this.offset += 8;
            pos[0] = this.offset;
            // A negative length or one past the end stops parsing before anything is read.
            if ((dataLen[0] < 0) || (dataLen[0] > sourceLength - this.offset)) {
                break;
            }
            FieldType ft = FieldType.fromValue(fty);
            switch (ft) {
                case HostName: {
                    this.hostName = MessageCodec.readString(message, dataLen, pos);
                    this.offset += dataLen[0];
                    break;
                }
                case IpAddress: {
                    this.ipAddress = MessageCodec.readString(message, dataLen, pos);
                    this.offset += dataLen[0];
                    break;
                }
                case PortNumber: {
                    this.portNumber = MessageCodec.readInt(message, pos);
                    this.offset += dataLen[0];
                    break;
                }
                case HostGroup: {
                    // HostGroup ignores its declared length and takes every remaining byte, so
                    // fields after it are never parsed. For example, in a 100-byte message with
                    // its header ending at 60, 40 bytes are copied.
                    dataLen[0] = message.length - this.offset;
                    this.hostGroup = new byte[dataLen[0]];
                    System.arraycopy(message, this.offset, this.hostGroup, 0, dataLen[0]);
                    this.offset += dataLen[0];
                    cycle = false;
                    break;
                }
                default:
                    this.offset += dataLen[0];
                    break;
            }
        }
    }

    /**
     * Null when the message had no HostGroup field.
     */
    public byte[] getHostGroup() {
        return this.hostGroup;
    }

    public String getHostName() {
        return this.hostName;
    }
    public int getPortNumber() {
        return this.portNumber;
    }
    public String getIpAddress() {
        return this.ipAddress;
    }
}
