package com.brivetia.skanappplus.messagefactory;

/**
 * {@link StatusMessage} backed by the TLV payload of an Error message: ErrorNumber and
 * ErrorMessage.
 */
public class ErrorReplyMessage extends BaseMessage implements StatusMessage {
    /**
     * Error number sent by the peer.
     */
    private int errorNumber;
    /**
     * Error text sent by the peer.
     */
    private String errorMessage;

    /**
     * Parses an Error message.
     *
     * @param data raw TLV bytes
     */
    public ErrorReplyMessage(byte[] data) {
        super(data);
        int dataLen = data.length;
        int[] offRef = new int[1];
        while (offset < dataLen) {
            int[] valLenRef = new int[]{0};
            int typeCode = MessageCodec.readFieldHeader(data, offset, dataLen, valLenRef);
            if (valLenRef[0] < 0 || valLenRef[0] > dataLen - offset - 8) {
                return;
            }

            FieldType fieldType = MessageCodec.toFieldType(typeCode);
            offset += 8; // advance past type+length
            offRef[0] = offset;

            if (fieldType == FieldType.ErrorNumber && valLenRef[0] == 4) {
                errorNumber = MessageCodec.readInt(data, offRef);
                offset = offRef[0];
            } else if (fieldType == FieldType.ErrorMessage) {
                errorMessage = MessageCodec.readString(data, valLenRef, offRef);
                offset = offRef[0];
            } else {
                offset += valLenRef[0];
            }
        }
    }

    /**
     * Returns the error number.
     *
     * @return error number, 0 when none arrived
     */
    @Override
    public int getStatusCode() {
        return errorNumber;
    }

    /**
     * Returns the error text.
     *
     * @return error text, null when none arrived
     */
    @Override
    public String getMessage() {
        return errorMessage;
    }
}
