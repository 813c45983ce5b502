package com.wm.app.b2b.server.sftp.client;

/**
 * An SFTP server alias: host, port and the SSH algorithms preferred with it.
 */
public class SFTPServerAlias extends SFTPAlias
{
    public String getPreferredMACC2S()
    {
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
}
