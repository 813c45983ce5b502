/*
 * Parses one connector's IData entry into fixed fields plus a list of ServiceInfo operations, one
 * for each key of its services record. It can also copy the connector's name, type and display
 * name onto an asset as source metadata.
 */
package com.talrero.is.connectors;

import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A connector type as registered in connectors.cnf: its name, type, implementing class, the
 * name shown for it and the operations it offers.
 */
public class ConnectorInfo
{
    private final String name;
    private final String type;
    private final String className;
    private final String displayName;
    private final List<ServiceInfo> services = new ArrayList<ServiceInfo>();

    public ConnectorInfo(String name, IData data)
    {
        // The name arrives separately and is given to getAsString as the default for type and
        // display name; className is read with no default.
        IDataMap map = new IDataMap(data);
        this.name = name;
        this.type = map.getAsString("type", name);
        this.className = map.getAsString("className");
        this.displayName = map.getAsString("displayName", name);
        IData svcs = map.getAsIData("services");
        // With no services record (null), the operation list stays empty rather than null.
        if (svcs != null)
        {
            IDataCursor cursor = svcs.getCursor();
            while (cursor.next())
            {
                // Each child key becomes the operation's name and namespace and the default for
                // its display name. The child value must be an IData, or the cast fails. The list
                // follows the record's key order.
                ServiceInfo info = new ServiceInfo(cursor.getKey(), (IData) cursor.getValue());
                info.setDisplayName(new IDataMap((IData) cursor.getValue()).getAsString("displayName", cursor.getKey()));
                services.add(info);
            }
            cursor.destroy();
        }
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getClassName()
    {
        return className;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public List<ServiceInfo> getServices()
    {
        // Returns the live list, so changes made by callers alter this connector's operations.
        return services;
    }

    /** Marks an asset as a connection of this connector: its name, type and display name. */
    public void addConnectorMetadata(SimpleAsset asset)
    {
        asset.addSourceMetadata("connectorName", name);
        asset.addSourceMetadata("connectorType", type);
        asset.addSourceMetadata("connectorDisplayName", displayName);
    }
}
