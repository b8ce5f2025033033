package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.MessageType;

public interface MessageCallback {
    /**
     * The meaning of data depends on the message type mt.
     */
    boolean onMessage(MessageType mt, Object data);
}
