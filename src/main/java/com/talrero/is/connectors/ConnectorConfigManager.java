/*
 * Keeps a process-wide registry from connector type to connector object and routes each
 * configuration request to the connector for its type. The first instance() call reads
 * connectors.cnf from the classpath as IData XML, creates one connector per entry under the
 * connectors key by reflection, and registers it. The public operations all resolve the type
 * through resolveConnectors and then delegate to the matching IConnector method.
 */
package com.talrero.is.connectors;

import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectorConfigManager implements IConnectorConfigManager {
	// Registry for connector type names to their implementations
	private static Map<String, IConnector> connectorRegistry = new HashMap<>();
	private static ConnectorConfigManager instance = null;
	private static final String CONNECTORS_CNF = "com/talrero/is/connectors/connectors.cnf";
	private static final String CONNECTORS_CNF_DATA_KEY = "connectors";

	private ConnectorConfigManager() {
		init();
	}

	/**
	 * Synchronized, so concurrent first calls build one instance and load the registry once.
	 */
	public static synchronized ConnectorConfigManager instance() {
		if (instance == null) {
			instance = new ConnectorConfigManager();
		}
		return instance;
	}

	private void init() {
		List<IData> connectorList = collectConnectorsData();
		processConnectorData(connectorList);
	}

	/**
	 * Returns a list of at most one decoded document: empty when the resource is missing or fails
	 * to decode, since those exceptions are discarded.
	 */
	private List<IData> collectConnectorsData() {
		List<IData> connectorsList = new ArrayList<>();
		IData connectorsIData;

		try {
			InputStream stream = ConnectorConfigManager.class.getClassLoader()
					.getResourceAsStream(CONNECTORS_CNF);
			if (stream != null) {
				IDataXMLCoder xmlCoder = new IDataXMLCoder();
				connectorsIData = xmlCoder.decode(stream);
				connectorsList.add(connectorsIData);
			}
		} catch (InvalidDatatypeException | IOException e) {
		}
		return connectorsList;
	}

	private void processConnectorData(List<IData> connectorsIData) {
		for (IData connectors : connectorsIData) {
			IDataMap connectorsMap = IDataMap.of(connectors);
			IData connectorsData = connectorsMap.getAsIData(CONNECTORS_CNF_DATA_KEY);

			if (connectorsData != null) {
				IDataCursor cursor = connectorsData.getCursor();
				while (cursor.next()) {
					// Each key is the connector's name and its value its settings; this cast and
					// the ConnectorInfo build sit outside the try, so a failure there stops
					// loading of the remaining entries.
					IData connectorData = (IData) cursor.getValue();
					String name = (String) cursor.getKey();
					ConnectorInfo connectorInfo = new ConnectorInfo(name, connectorData);
					String type = connectorInfo.getType();

					try {
						// The class named in the entry must have a public constructor taking
						// ConnectorInfo. Entries are registered under their type, not their name,
						// so a later entry with the same type replaces an earlier one; a failing
						// entry is logged and skipped.
						Class<?> clazz = Class.forName(connectorInfo.getClassName());
						IConnector connector = (IConnector) clazz
								.getConstructor(ConnectorInfo.class).newInstance(connectorInfo);
						registerConnector(type, connector);

					} catch (Exception e) {
						Server.logError(e);
					}
				}
				cursor.destroy();
			}
		}
	}

	public IConnector getConnector(String type) {
		return connectorRegistry.get(type);
	}

	/**
	 * Replaces any connector already registered under the same name.
	 */
	public void registerConnector(String name, IConnector connector) {
		connectorRegistry.put(name, connector);
	}

	public void unregisterConnector(String name) {
		connectorRegistry.remove(name);
	}

	/**
	 * An unknown type throws message 205. A null or empty type returns null, so the delegating
	 * methods below then fail with NullPointerException instead of ConnectorConfigException.
	 */
	private IConnector resolveConnectors(String connectorType) throws ConnectorConfigException {
		IConnector connectorFromType = null;

		if (!Strings.isEmpty(connectorType)) {
			connectorFromType = connectorRegistry.get(connectorType);
			if (connectorFromType == null) {
				throw new ConnectorConfigException(DynamicVariablesHelper.getMessage(205, new Object[]{connectorType}));
			}
		}

		return connectorFromType;
	}

	/**
	 * Each delegating method below resolves the type first, so an unknown type fails before the
	 * connector is touched.
	 */
	public String createAccount(String type, Map<String, String> accountProperties)
			throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		return connector.createAccount(accountProperties);
	}

	public void createAction(String type, String serviceName, String connectionName, String actionName)
			throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		connector.createAction(serviceName, connectionName, actionName);
	}

	public List<String> listResources(String type, String resourceData) throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		return connector.listResources(resourceData);
	}

	public void updateAccount(String type, Map<String, String> accountProperties)
			throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		connector.updateAccount(accountProperties);
	}

	public void deleteAccount(String type, String accountName) throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		connector.deleteAccount(accountName);
	}

	public IData getServiceSignature(String type, String serviceName) throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		return connector.getServiceSignature(serviceName);
	}

	public Map<String, String> fetchAccountProperties(String type, String accountName)
			throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		return connector.fetchAccountProperties(accountName);
	}

	/**
	 * The second argument reaches IConnector.listOperations as its package name; BaseConnector's
	 * default ignores it and returns its ConnectorInfo's services.
	 */
	public List<ServiceInfo> listOperations(String type, String connectorName)
			throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		return connector.listOperations(connectorName);
	}

	public List<IData> listAccounts(String type, String packageName) throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		return connector.listAccounts(packageName);
	}

	public void createConnector(String type, IData properties) throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		connector.createConnector(properties);
	}

	public void deleteConnector(String type, String connectorNSName) throws ConnectorConfigException {
		IConnector connector = resolveConnectors(type);
		connector.deleteConnector(connectorNSName);
	}

	/**
	 * Reads the file again on each call and leaves the registry as it is.
	 */
	public List<IData> listConnector() throws IOException {
		return collectConnectorsData();
	}
}
