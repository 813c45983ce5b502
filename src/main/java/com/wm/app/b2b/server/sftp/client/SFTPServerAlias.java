/*
 * Each accessor reads or writes one fixed key in the inherited settings. Most getters fall back to
 * an empty string when the key is absent, while getHostName passes no default. Only the two MAC
 * preferences have setters here; every other value is only read by this class.
 */
package com.wm.app.b2b.server.sftp.client;

/**
 * An SFTP server alias: host, port and the SSH algorithms preferred with it.
 */
public class SFTPServerAlias extends SFTPAlias
{
    public String getPreferredMACC2S()
    {
        // The MAC preferences for each direction are kept as one string under their own key,
        // exactly as given to the matching setter.
        return settings.getAsString("preferredMACC2S", "");
    }

    public void setPreferredMACC2S(String macs)
    {
        settings.put("preferredMACC2S", macs);
    }

    public String getPreferredMACS2C()
    {
        return settings.getAsString("preferredMACS2C", "");
    }

    public void setPreferredMACS2C(String macs)
    {
        settings.put("preferredMACS2C", macs);
    }

    public String getHostName()
    {
        return settings.getAsString("hostname");
    }

    public int getPort()
    {
        // When no port is set, the standard SSH port 22 is used.
        return settings.getAsInteger("port", 22);
    }

    public String getVersion()
    {
        return settings.getAsString("version", "");
    }

    public String getPreferredKeyExchangeAlgo()
    {
        return settings.getAsString("preferredKeyExchangeAlgorithm", "");
    }

    public String getPreferredCiphersS2C()
    {
        return settings.getAsString("preferredCiphersS2C", "");
    }

    public String getPreferredCiphersC2S()
    {
        return settings.getAsString("preferredCiphersC2S", "");
    }

    public String getMaxDHKeySize()
    {
        return settings.getAsString("maxDHKeySize", "");
    }

    public String getMinDHKeySize()
    {
        return settings.getAsString("minDHKeySize", "");
    }

    public String getProxyAlias()
    {
        return settings.getAsString("proxyAlias", "");
    }
}
