/*
 * Extends Message2 with a channel type, the originating host and process, a db instance, and a
 * status flag that can be set.
 */
package com.brivetia.skanappplus.messagefactory;

public interface ChannelMessage extends Message2 {
    byte[] getDbInstanceCode();
    String getOrgHostName();
    long getOrgProcessId();
    RemoteChannelType getChannelType();
    void setStatusFlag(int state);
    DbInstance getDbInstance();
    int getStatusFlag();
}
