/*
 * Two static helpers. cleanupDir empties a folder depth first and keeps the folder itself.
 * loadUserAliases turns the SFTPUserAliases list of a registry the caller has already opened into
 * SFTPUserAlias objects, held in a synchronized map that keeps the list's order.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.data.IData;
import com.wm.util.IDataRegistry;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the SFTP client.
 */
public class SFTPClientUtil
{
    /** Deletes what the folder holds, the folder itself stays. */
    public static void cleanupDir(File dir)
    {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable directory, and the loop then does
        // nothing.
        for (int i = 0; files != null && i < files.length; i++)
        {
            // Subfolders are emptied first, because a directory must be empty before delete can
            // remove it.
            if (files[i].isDirectory())
                cleanupDir(files[i]);
            files[i].delete();
        }
    }

    /** The user aliases of the registry's list SFTPUserAliases, by alias. */
    public static Map<String, SFTPUserAlias> loadUserAliases(IDataRegistry registry)
    {
        Map<String, SFTPUserAlias> aliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
        IData[] list = (IData[]) registry.get("SFTPUserAliases");
        // When the registry has no SFTPUserAliases list, the result is an empty map.
        for (int i = 0; list != null && i < list.length; i++)
        {
            SFTPUserAlias alias = new SFTPUserAlias();
            alias.setIData(list[i]);
            aliases.put(alias.getAlias(), alias);
        }
        return aliases;
    }
}
