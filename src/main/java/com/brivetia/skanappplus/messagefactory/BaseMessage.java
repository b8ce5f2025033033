package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

/**
 * {@link Message2} read from one whole message: the 12-byte header ("G2G", protocol version,
 * type, body length) and the four fields every message starts with (MessageNumber, TestId,
 * RequestGuid, LanguageLCID). offset is left after the last of the four, where a subclass goes on
 * with the fields of its own type.
 */
public class BaseMessage implements Message2 {
    /**
     * Read position in the message bytes.
     */
    protected int offset;
    /**
     * The whole message, header included.
     */
    private byte[] data;
    private MessageType type;
    private byte protocolVersion;
    private int bodyLength;
    private int messageNumber;
    private int testId;
    private UUID requestGuid;
    private int languageLcid;

    /**
     * Reads the header and the four standard fields.
     *
     * @param message whole message bytes
     */
    public BaseMessage(byte[] message) {
        this.data = message;
        int[] lengthRef = new int[1];
        this.type = MessageCodec.readMessageType(message, 0, message.length, lengthRef);
        // Without the "G2G" header there are no fields to read.
        if (type == MessageType.Unknown || type == MessageType.NotAMessage) {
            offset = message.length;
            return;
        }
        protocolVersion = message[3];
        bodyLength = lengthRef[0];

        offset = MessageCodec.getHeaderSize();
        int[] fieldLength = new int[1];
        int[] position = new int[1];
        int found = 0;
        // Stops after the fourth standard field, as MessageCodec.parseMessage does.
        while (found < 4 && message.length - offset >= MessageCodec.getFieldHeaderSize()) {
            int fieldType = MessageCodec.readFieldHeader(message, offset, message.length, fieldLength);
            offset += MessageCodec.getFieldHeaderSize();
            if (fieldLength[0] < 0 || fieldLength[0] > message.length - offset) {
                offset = message.length;
                return;
            }
            position[0] = offset;
            if (fieldType == FieldType.MessageNumber.getValue() && fieldLength[0] == MessageCodec.INT_SIZE) {
                messageNumber = MessageCodec.readInt(message, position);
                found++;
            } else if (fieldType == FieldType.TestId.getValue() && fieldLength[0] == MessageCodec.INT_SIZE) {
                testId = MessageCodec.readInt(message, position);
                found++;
            } else if (fieldType == FieldType.RequestGuid.getValue() && fieldLength[0] == MessageCodec.GUID_SIZE) {
                requestGuid = MessageCodec.readUuid(message, fieldLength[0], position);
                found++;
            } else if (fieldType == FieldType.LanguageLCID.getValue() && fieldLength[0] == MessageCodec.INT_SIZE) {
                languageLcid = MessageCodec.readInt(message, position);
                found++;
            }
            offset += fieldLength[0];
        }
    }

    @Override
    public MessageType getType() {
        return type;
    }

    /**
     * Returns the protocol version byte of the header.
     */
    @Override
    public byte getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Returns the sender's MessageNumber.
     */
    @Override
    public int getMessageNumber() {
        return messageNumber;
    }

    /**
     * Returns the TestId field.
     */
    @Override
    public int getTestId() {
        return testId;
    }

    /**
     * Returns the body length written in the header.
     */
    @Override
    public int getBodyLength() {
        return bodyLength;
    }

    /**
     * True once the message has been read as its own type (a subclass); a plain BaseMessage is
     * turned into that type by MessageCodec.createMessage.
     */
    @Override
    public boolean isReply() {
        return getClass() != BaseMessage.class;
    }

    /**
     * Returns the LanguageLCID field.
     */
    @Override
    public int getLanguageLcid() {
        return languageLcid;
    }

    /**
     * Returns the whole message, header included.
     */
    @Override
    public byte[] getBody() {
        return data;
    }

    /**
     * Returns the RequestGuid field.
     */
    @Override
    public UUID getRequestGuid() {
        return requestGuid;
    }
}
