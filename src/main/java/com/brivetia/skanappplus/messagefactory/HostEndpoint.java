/*
 * A mutable pair of host name and port; HostImpl.parse creates one from the host;port text of each
 * IpAddressPort field.
 */
package com.brivetia.skanappplus.messagefactory;

public class HostEndpoint {
    private String hostName;
    private int portNumber;

    /**
     * Stores both values as given, with no check on a null name or on the port range.
     */
    public HostEndpoint(String hostName, int portNumber)
    {
        this.hostName = hostName;
        this.portNumber = portNumber;
    }

    public String getHostName() {
        return this.hostName;
    }

    public int getPortNumber() {
        return this.portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
