/*
 * Contract for a host record: name, address, port, device ids, relay server, status text, a
 * handshake GUID for identity checks, per-device int permission flags, a pending-blob set,
 * DbInstance management and parse from bytes. HostImpl implements it directly, and MobileHostImpl
 * implements it through MobileHost.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.ArrayList;
import java.util.UUID;

public interface Host {
    boolean isLocal();
    boolean isTablet();
    int getPermFlag(String deviceId);
    boolean removePermFlag(String deviceId);
    void putPermFlag(String deviceId, int flag);
    String getRelayServer();
    UUID getHostHandshakeGuid();
    String getDeviceId();
    String getFromDeviceId();
    String getToDeviceId();
    int getPortNumber();
    String getHostName();
    String getIpAddress();
    String getStatusText();
    void reset();
    void setHostName(String name);
    void setPortNumber(int portNumber);
    void setIpAddress(String ipv4Address);

    boolean isSameHost(Host host);
    //block transfer related methods
    boolean hasBlob(byte[] blob);
    void updatePendingBlob(byte[] blob, boolean add);

    //DbInstance related methods
    boolean containsDbInstance(byte[] code);
    void addDbInstance(DbInstance dbInstance);
    DbInstance findDbInstance(byte[] code);
    void deactivateDbInstance(byte[] code);
    ArrayList<DbInstance> getDbInstances();

    /**
     * Both implementations shown return false when a field size runs past the payload end, and
     * return true once the payload has been consumed.
     */
    boolean parse(byte[] payload);
}
