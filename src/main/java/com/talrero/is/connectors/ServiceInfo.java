/*
 * Mutable description of one connector operation: name, display name, namespace and the raw IData
 * it was read from.
 */
package com.talrero.is.connectors;

import com.wm.data.IData;

/**
 * An operation a connector offers: its service name, the name shown for it, its namespace and
 * its description.
 */
public class ServiceInfo
{
    private String name;
    private String displayName;
    private String namespace;
    private IData data;

    /**
     * Leaves every field null. data has no setter, so it stays null for objects built this way.
     */
    public ServiceInfo()
    {
    }

    /**
     * The namespace starts equal to the name and can be changed separately. The display name stays
     * null until set, which ConnectorInfo does right after construction.
     */
    public ServiceInfo(String name, IData data)
    {
        this.name = name;
        this.namespace = name;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public IData getData()
    {
        return data;
    }
}
