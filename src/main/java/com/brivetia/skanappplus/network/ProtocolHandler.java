package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.Host;
import com.brivetia.skanappplus.messagefactory.MobileHostImpl;

/**
 * One implementation per protocol; parseMessage and readLength both work on the raw received
 * bytes.
 */
public interface ProtocolHandler {
    public Host parseMessage(byte[] message);

    public int readLength(byte[] message);

    public String getProtocolName();

    MobileHostImpl getSession();

    public void reset();
}
