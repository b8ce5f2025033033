/*
 * Declares the contract for one SQL database instance record: host and instance names, version,
 * per-protocol addresses and flags, an instance id and a binary instance code, connection strings
 * and a list of IP addresses. parseFrom fills a record from a field message, and serialize turns
 * the record back into bytes. The setters, prependConnectionString, addIpAddress, copyFrom and
 * reset let callers adjust a record in place.
 */
package com.brivetia.skanappplus.messagefactory;

import java.net.InetAddress;
import java.util.UUID;

public interface DbInstance {
    String translate(String value);
    String lookup(String value);
    int getInstanceId();
    boolean hasInstanceId();
    void setInstanceId(int value);
    int getProtocolFlags();
    boolean hasProtocols();
    String getGo2GetInstanceName();
    void setGo2GetInstanceName(String value);
    void setAlias(String value);
    String getHostName();
    String getSqlInstanceName();
    String getFullName();
    boolean isClustered();
    String getSqlVersion();
    String getTcpAddress();
    String getNamedPipesAddress();
    String getViaAddress();
    String getConnectionString(SqlConnectionProtocol protocol);
    String getProtocolAddress(SqlConnectionProtocol protocol);
    boolean matchesUuid(UUID value);
    boolean matchesInstanceCode(byte[] code);
    byte[] getInstanceCode();
    void setInstanceCode(byte[] code);
    String getInstanceCodeHex();
    void setKeyHex(String keyHex);
    int getPort();
    void copyFrom(DbInstance other);

    String getTitle();
    boolean isEnabled();
    boolean parseFrom(byte[] data);
    byte[] serialize(boolean includeNames);
    String getMsSignature();
    String getUpperHostName();
    boolean verifyInstanceId();
    void prependConnectionString(String value);
    /**
     * Valid indexes run from 0 to getIpAddressCount() minus one.
     */
    InetAddress getIpAddress(int index);
    int getIpAddressCount();
    void addIpAddress(InetAddress address);
    int getCurrentUpdate();
    int getNextUpdate();
    void setEnabled(boolean value);
    void reset();
}
