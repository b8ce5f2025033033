/*
 * Carries a message id, its MessageType and its payload bytes, all set once by the constructor.
 * The payload array is kept and returned as given, not copied.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public class MessageEnvelope {
    private UUID id;
    private MessageType type;
    private byte[] payload;

    public MessageEnvelope(UUID id, MessageType type, byte[] payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    public UUID getId() {
        return this.id;
    }

    public MessageType getType() {
        return this.type;
    }

    public byte[] getPayload() {
        return this.payload;
    }
}
