/*
 * Declares what each connector type implements: account create, read, update, delete and listing,
 * the resources an account reaches, operation services and their signatures, and whole connectors.
 * All of these fail with ConnectorConfigException; only getConnectorInfo declares no exception.
 */
package com.talrero.is.connectors;

import com.wm.data.IData;

import java.util.List;
import java.util.Map;

/**
 * A connector type: it keeps the accounts of its kind in packages and builds the connectors
 * and operations that use them.
 */
public interface IConnector
{
    /**
     * Accounts travel as string-to-string maps in both directions: createAccount and updateAccount
     * take one, and fetchAccountProperties returns one.
     */
    public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException;

    public void createAction(String serviceName, String connectionName, String actionName) throws ConnectorConfigException;

    public List<String> listResources(String accountName) throws ConnectorConfigException;

    public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException;

    public void deleteAccount(String accountName) throws ConnectorConfigException;

    public IData getServiceSignature(String serviceName) throws ConnectorConfigException;

    public Map<String, String> fetchAccountProperties(String accountName) throws ConnectorConfigException;

    public List<ServiceInfo> listOperations(String packageName) throws ConnectorConfigException;

    public List<IData> listAccounts(String packageName) throws ConnectorConfigException;

    public void createConnector(IData properties) throws ConnectorConfigException;

    public void deleteConnector(String connectorNSName) throws ConnectorConfigException;

    public ConnectorInfo getConnectorInfo();
}
