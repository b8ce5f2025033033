/*
 * Holds SMTP connection settings, defaulting to port 25, no security and a timeout of 10 when
 * built with the no-argument constructor.
 */
package com.brivetia.skanappplus;

public class MailSettings
{
    private String host;
    private String username;
    private int port = 25;
    private SecurityType securityType = SecurityType.None;
    private int timeout = 10;

    public MailSettings()
    {

    }

    public MailSettings(String host, String username, int port, SecurityType securityType, int timeout)
    {
        this.host = host;
        this.username = username;
        this.port = port;
        this.securityType = securityType;
        this.timeout = timeout;
    }

    public int getPort()
    {
        return this.port;
    }


    public String getUsername()
    {
        return this.username;
    }

    public SecurityType getSecurityType()
    {
        return this.securityType;
    }

    public String getHost()
    {
        return this.host;
    }

    public int getTimeout()
    {
        return this.timeout;
    }

    /**
     * Maps each security type to its usual SMTP port: 25 for plain, 465 for SSL and 587 for TLS.
     * Any other value falls through to 25, and a null type throws when switched on.
     */
    public static int  defaultPortFor( SecurityType type)
    {
        switch( type)
        {
            case None:
            default:
                return 25;
            case SSL:
                return 465;
            case TLS:
                return 587;
        }
    }
}
