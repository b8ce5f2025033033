package com.brivetia.skanappplus.messagefactory;

/**
 * {@link PayloadHolder} implementation backed by raw byte payload without TLV metadata.
 */
public class RawDataMessage extends BaseMessage implements PayloadHolder {
    /**
     * Raw payload bytes
     */
    private byte[] rawBody;

    /**
     * Copies the bytes after the message header into a raw payload buffer.
     *
     * @param bytes source byte buffer
     */
    public RawDataMessage(byte[] bytes) {
        super(bytes);
        // For an Unknown type nothing is copied, and getPayload returns null.
        if (super.getType() == MessageType.Unknown) {
            return;
        }

        // Everything after the header is kept. Example: a 40-byte array with offset 16 gives a
        // 24-byte body.
        rawBody = new byte[bytes.length - offset];
        System.arraycopy(bytes, offset, rawBody, 0, rawBody.length);
    }

    /**
     * Returns the copied raw payload bytes.
     *
     * @return original byte segment
     */
    @Override
    public byte[] getPayload() {
        return rawBody;
    }
}
