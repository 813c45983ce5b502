package com.wm.app.b2b.server.sftp.client;

import com.wm.app.b2b.server.Server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SFTP client's aliases, those of the server and those of each package.
 */
public class SFTPClientManager
{
    private static final SFTPClientManager instance = new SFTPClientManager();

    private final Map<String, TenantData> packages = new ConcurrentHashMap<String, TenantData>();

    public static SFTPClientManager getInstance()
    {
        return instance;
    }

    /** Reads (again) the SFTP aliases of the package, migrating its server aliases first. */
    public void loadPackageAliases(String packageName) throws IOException
    {
        packages.put(packageName, new TenantData(packageName, Server.getResources()));
    }

    public TenantData getPackageAliases(String packageName)
    {
        return packages.get(packageName);
    }
}
