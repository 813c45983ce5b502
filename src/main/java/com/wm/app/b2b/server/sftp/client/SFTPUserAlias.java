package com.wm.app.b2b.server.sftp.client;

/**
 * An SFTP user alias: a user and how it signs in to the SFTP server of a server alias.
 */
public class SFTPUserAlias extends SFTPAlias
{
    public String getAlias()
    {
        return getAliasName();
    }

    public String getSftpServerAlias()
    {
        return settings.getAsString("sftpServerAlias");
    }
}
