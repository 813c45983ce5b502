/*
 * Wraps an alias's settings record in an IDataMap; subclasses read their fields from it, and
 * setIData replaces the whole record.
 */
package com.wm.app.b2b.server.sftp.client;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

/**
 * The settings of an SFTP alias as saved in its file, one record an alias named by "alias".
 */
public abstract class SFTPAlias
{
    protected IDataMap settings = new IDataMap();

    public void setIData(IData data)
    {
        // Replaces the previous settings instead of merging with them.
        settings = new IDataMap(data);
    }

    public IData getIData()
    {
        return settings.getIData();
    }

    public String getAliasName()
    {
        return settings.getAsString("alias");
    }
}
