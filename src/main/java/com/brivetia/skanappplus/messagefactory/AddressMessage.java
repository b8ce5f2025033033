/*
 * Adds getters, with no setters, to Message2 for the device ids, the originating host and process,
 * the user, a timestamp, the payload text and a db instance code.
 */
package com.brivetia.skanappplus.messagefactory;

public interface AddressMessage extends Message2 {
    byte[] getDbInstanceCode();
    long getOrgProcessId();
    String getPayloadText();
    String getOrgHostName();
    String getToDeviceId();
    int getUserId();
    String getTimeStamp();
    String getFromDeviceId();
}
