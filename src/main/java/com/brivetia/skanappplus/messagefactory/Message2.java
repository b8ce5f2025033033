/*
 * Base interface that the message types here extend: type, protocol version, message number, reply
 * flag, language, request GUID, and body with its length.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface Message2 {
    MessageType getType();
    byte getProtocolVersion();
    int getMessageNumber();
    int getTestId();
    int getBodyLength();
    boolean isReply();
    int getLanguageLcid();
    byte[] getBody();
    UUID getRequestGuid();
}
