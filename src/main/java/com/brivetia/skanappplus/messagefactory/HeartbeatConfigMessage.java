package com.brivetia.skanappplus.messagefactory;

/**
 * {@link ErrorMessage} implementation backed by TLV payload containing heartbeat period.
 */
public class HeartbeatConfigMessage extends BaseMessage implements ErrorMessage {
    /**
     * Heartbeat period in seconds.
     */
    private int heartBeatPeriodSec;

    /**
     * Parses a heartbeat configuration payload.
     *
     * @param data raw TLV bytes
     */
    public HeartbeatConfigMessage(byte[] data) {
        super(data);
        int dataLen = data.length;
        int[] offRef = new int[1];
        while (offset < dataLen) {
            // A fresh length holder is used per field, so each length comes only from this read.
            int[] valLenRef = new int[]{0};
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }

            // Only HeartBeatPeriodSec is kept. Every other field is stepped over by its length.
            FieldType fieldType = MessageCodec.toFieldType(typeCode);
            offset += 8; // advance past type+length
            offRef[0] = offset;

            switch (fieldType) {
                case HeartBeatPeriodSec:
                    // Anything but a 4-byte value is skipped, leaving the period at 0 if no valid
                    // field follows.
                    if (valLenRef[0] != 4) {
                        offset += valLenRef[0];
                        break;
                    }
                    heartBeatPeriodSec = MessageCodec.readInt(data, offRef);
                    offset = offRef[0];
                    break;
                default:
                    offset += valLenRef[0];
                    break;
            }
        }
    }

    /**
     * Returns the heartbeat period in seconds.
     *
     * @return configured heartbeat in seconds
     */
    @Override
    public int getHeartBeatPeriodSec() {
        return heartBeatPeriodSec;
    }
}
