/*
 * A read-only view over the inherited settings, one key per getter. The timeouts and the
 * compression level default to an empty string, and the other getters pass no default.
 */
package com.wm.app.b2b.server.sftp.client;

/**
 * An SFTP user alias: a user and how it signs in to the SFTP server of a server alias.
 */
public class SFTPUserAlias extends SFTPAlias
{
    /**
     * Same value as getAliasName; SFTPClientUtil.loadUserAliases uses it as the map key.
     */
    public String getAlias()
    {
        return getAliasName();
    }

    public String getSftpServerAlias()
    {
        return settings.getAsString("sftpServerAlias");
    }

    public String getAuthenticationType()
    {
        return settings.getAsString("authenticationType");
    }

    public String getConnTimeout()
    {
        return settings.getAsString("connTimeout", "");
    }

    public String getSessionTimeout()
    {
        return settings.getAsString("sessionTimeout", "");
    }

    public String getStrictHostKeyChecking()
    {
        return settings.getAsString("strictHostKeyChecking");
    }

    public String getCompression()
    {
        return settings.getAsString("compression");
    }

    public String getCompressionLevel()
    {
        return settings.getAsString("compressionLevel", "");
    }
}
