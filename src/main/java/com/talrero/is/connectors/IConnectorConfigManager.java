/*
 * Manages IConnector implementations by name: registerConnector and unregisterConnector maintain
 * the set, and getConnector looks one up by type. Every other method except listConnector repeats
 * an IConnector method with an extra leading type string.
 */
package com.talrero.is.connectors;

import com.wm.data.IData;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Configures connector accounts and connectors of each connector type.
 */
public interface IConnectorConfigManager
{
    public IConnector getConnector(String type);

    public void registerConnector(String name, IConnector connector);

    public void unregisterConnector(String name);

    public String createAccount(String type, Map<String, String> accountProperties) throws ConnectorConfigException;

    public void createAction(String type, String serviceName, String connectionName, String actionName) throws ConnectorConfigException;

    /**
     * Where IConnector's listResources takes an account name, this takes a resourceData string.
     */
    public List<String> listResources(String type, String resourceData) throws ConnectorConfigException;

    public void updateAccount(String type, Map<String, String> accountProperties) throws ConnectorConfigException;

    public void deleteAccount(String type, String accountName) throws ConnectorConfigException;

    public IData getServiceSignature(String type, String serviceName) throws ConnectorConfigException;

    public Map<String, String> fetchAccountProperties(String type, String accountName) throws ConnectorConfigException;

    /**
     * Takes a connector name where IConnector's listOperations takes a package name.
     */
    public List<ServiceInfo> listOperations(String type, String connectorName) throws ConnectorConfigException;

    public List<IData> listAccounts(String type, String packageName) throws ConnectorConfigException;

    public void createConnector(String type, IData properties) throws ConnectorConfigException;

    public void deleteConnector(String type, String connectorNSName) throws ConnectorConfigException;

    /**
     * The only call not tied to a type, and the only one that declares IOException instead of
     * ConnectorConfigException.
     */
    public List<IData> listConnector() throws IOException;
}
