package com.brivetia.skanappplus.network;

import com.brivetia.skanappplus.messagefactory.ChannelMessageType;

public interface ChannelListener {
    public void onStatus(String status, String section);

    /**
     * ContentTransferThread treats true for NewContent as accepted; ServerTcpListener ignores the
     * result.
     */
    public boolean onChannelMessage(ChannelMessageType messageType, Object data);
}
