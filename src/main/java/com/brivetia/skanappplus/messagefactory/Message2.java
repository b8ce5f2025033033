package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface Message2 {
    MessageType getType();
    byte getFlags();
    int getVersion();
    int getSequence();
    int getChannel();
    boolean isReply();
    int getSize();
    byte[] getBody();
    UUID getSenderId();
}
