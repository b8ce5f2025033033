package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.BaseMessage;
import com.brivetia.skanappplus.messagefactory.FieldType;
import com.brivetia.skanappplus.messagefactory.MessageCodec;

/**
 * Reads fields after the base header and stops once host name, IP address and port have all been
 * seen. Absent strings stay null and an absent port stays 0.
 */
class HostInfoMessage extends BaseMessage {
    private String hostName = null;
    private String ipAddress = null;
    private int portNumber;

    public HostInfoMessage(byte[] message) {
        super(message);
        int sourceLength = message.length;
        int[] dataLen = new int[1];
        int[] pos = new int[1];
        int fty = 0;
        boolean hName = false;
        boolean pNumber = false;
        boolean IpAddress = false;
        while ((offset < message.length) & ((hName & pNumber & IpAddress) == false)) {
            dataLen[0] = 0;
            // Each field begins with an 8-byte header, so fewer than 8 remaining bytes ends
            // parsing.
            if (sourceLength - offset < 8) {
                break;
            }
            fty = MessageCodec.readFieldHeader(message, offset, sourceLength, dataLen);
            offset += 8;
            pos[0] = offset;
            // A negative length or one past the end of the message stops parsing before any bytes
            // are read.
            if ((dataLen[0] < 0) || (dataLen[0] > sourceLength - offset)) {
                break;
            }
            FieldType ft = FieldType.fromValue(fty);
            switch (ft) {
                case HostName: {
                    hostName = MessageCodec.readString(message, dataLen, pos);
                    offset += dataLen[0];
                    hName = true;
                    break;
                }
                case IpAddress: {
                    ipAddress = MessageCodec.readString(message, dataLen, pos);
                    offset += dataLen[0];
                    IpAddress = true;
                    break;
                }
                case PortNumber: {
                    portNumber = MessageCodec.readInt(message, pos);
                    offset += dataLen[0];
                    pNumber = true;
                    break;
                }
                default:
                    // Unknown field types are skipped by their declared length.
                    offset += dataLen[0];
                    break;
            }
        }
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
