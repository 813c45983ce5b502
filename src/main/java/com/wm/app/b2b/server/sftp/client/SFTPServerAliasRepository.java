/*
 * The constructor reads sftpServerAliases.cnf from the given folder once, through an IDataRegistry
 * with IDataXMLCoder. It fills a synchronized map from alias name to SFTPServerAlias in file
 * order, and nothing here reloads it.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.data.IData;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SFTP server aliases of a configuration folder, kept in its sftpServerAliases.cnf.
 */
public class SFTPServerAliasRepository
{
    private final IDataRegistry registry;

    private final Map<String, SFTPServerAlias> aliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPServerAlias>());

    public SFTPServerAliasRepository(File sftpConfigDir)
    {
        registry = new IDataRegistry(new File(sftpConfigDir, "sftpServerAliases.cnf").getPath(), new IDataXMLCoder());
        IData[] list = (IData[]) registry.get("SFTPServerAliases");
        for (int i = 0; list != null && i < list.length; i++)
        {
            SFTPServerAlias alias = new SFTPServerAlias();
            alias.setIData(list[i]);
            // A repeated alias name replaces the earlier object but keeps the earlier position in
            // the LinkedHashMap.
            aliases.put(alias.getAliasName(), alias);
        }
    }

    /**
     * Returns the live map, not a copy, so iterating it needs a lock on the map itself.
     */
    public Map<String, SFTPServerAlias> getServerAliases()
    {
        return aliases;
    }
}
