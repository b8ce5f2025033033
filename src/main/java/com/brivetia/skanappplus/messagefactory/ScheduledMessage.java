/*
 * Extends Message2 with a list of host names and its count, credentials, a user id, the
 * originating host and process, and a db instance code.
 */
package com.brivetia.skanappplus.messagefactory;

import java.util.List;

public interface ScheduledMessage extends Message2 {
    byte[] getDbInstanceCode();
    int getHostNameCount();
    String getUserName();
    long getOrgProcessId();
    String getPassword();
    List<String> getHostNames();
    String getOrgHostName();
    int getUserId();
}
