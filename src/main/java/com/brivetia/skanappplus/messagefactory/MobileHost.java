/*
 * Extends Host with serialize, a Wi-Fi address getter and a cellular address getter; the @Override
 * lines redeclare Host methods with unchanged signatures. In MobileHostImpl, serialize writes the
 * layout that its parse reads back.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.UUID;

public interface MobileHost extends Host {
    @Override
    int getPermFlag(String deviceId);
    @Override
    boolean removePermFlag(String deviceId);
    @Override
    void putPermFlag(String deviceId, int flag);
    @Override
    String getFromDeviceId();
    @Override
    String getToDeviceId();
    @Override
    boolean parse(byte[] payload);
    @Override
    int getPortNumber();
    @Override
    String getHostName();
    @Override
    UUID getHostHandshakeGuid();
    @Override
    String getStatusText();
    @Override
    void reset();
    byte[] serialize();
    String getWifiIpAddress();
    String getIpAddressCellular();
}
