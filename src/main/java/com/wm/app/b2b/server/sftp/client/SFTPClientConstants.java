/*
 * Holds the platform's file name separator for building SFTP client paths.
 */
package com.wm.app.b2b.server.sftp.client;

import java.io.File;

/**
 * Constants of the SFTP client.
 */
public class SFTPClientConstants
{
    public static final String FILE_SEPARATOR = File.separator;
}
