/*
 * Gives connectors default IConnector behavior plus shared helpers for account setup. Most
 * interface methods are empty or return null, so subclasses override what they support;
 * listOperations and getConnectorInfo read the protected connectorInfo, which a subclass must set.
 * Account creation flows through getAccountNSName, which derives or takes a folder path, builds
 * any missing folders one level at a time through createFolder, and returns the account's full
 * node name; getConnectionMap then builds the node descriptor for that name.
 */
package com.talrero.is.connectors;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.util.MessageFactory;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSHTTPAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRestAccount;
import com.wm.lang.ns.NSSmtpAccount;
import com.wm.lang.ns.NSSoapAccount;
import com.wm.util.Strings;

import java.util.List;
import java.util.Map;

/**
 * BaseConnector provides common functionality for all connector implementations.
 * It implements shared account management operations and utility methods that are
 * reused across different connector types.
 * 
 * This abstract class:
 * 
 *   Manages the connector configuration (ConnectorInfo)
 *   Provides default account management operations
 *   Handles namespace and folder management
 *   Implements connection map operations
 *   Defines constants used across connector implementations
 * 
 * Specific connector implementations extend this class and implement
 * the connector-specific logic while reusing these common operations.
 */
public abstract class BaseConnector implements IConnector {
	public static final String ACCOUNT_DETAIL = "accountDetails";
	public static final String PACKAGE_NAME = "packageName";
	public static final String CONNECTOR_TYPE = "connectorType";
	public static final String PROJECT_NAME = "projectName";
	public static final String CONNECTION_NAME = "connectionName";
	public static final String ACCOUNT_NAME = "accountName";
	public static final String ACCOUNT_NS_NAME = "accountNsName";
	public static final String CONNECTIONS_PATH_SUFFIX = "connections";
	public static final String PROJECT_PATH_SUFFIX = "project";
	/**
	 * Supplies the connector type used in derived folder paths and the services returned by
	 * listOperations; nothing in this class assigns it.
	 */
	protected ConnectorInfo connectorInfo;

	@Override
	public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {

		return null;
	}

	@Override
	public void createAction(String serviceName, String connectionName, String actionName) throws ConnectorConfigException {
	}

	@Override
	public List<String> listResources(String accountName) throws ConnectorConfigException {
		return null;
	}

	@Override
	public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
	}

	@Override
	public void deleteAccount(String accountName) throws ConnectorConfigException {
	}

	@Override
	public IData getServiceSignature(String serviceName) throws ConnectorConfigException {
		return null;
	}

	@Override
	public Map<String, String> fetchAccountProperties(String accountName) throws ConnectorConfigException {
		return null;
	}

	@Override
	public List<ServiceInfo> listOperations(String packageName) throws ConnectorConfigException {
		return connectorInfo.getServices();
	}

	@Override
	public List<IData> listAccounts(String packageName) throws ConnectorConfigException {
		return null;
	}

	@Override
	public void createConnector(IData properties) throws ConnectorConfigException {
	}

	@Override
	public void deleteConnector(String connectorNSName) throws ConnectorConfigException {
	}

	/**
	 * Creates one interface (folder) node through the server service wm.server.ns:makeNode. Any
	 * exception is swallowed after logging messages 203 and 206, so callers carry on to the next
	 * folder as if this one exists.
	 */
	public void createFolder(String nsName, String packageName) {
		IDataMap map = new IDataMap();
		map.put("node_nsName", nsName);
		map.put("node_pkg", packageName);
		map.put("node_type", "interface");

		try {
			Service.doInvoke(NSName.create("wm.server.ns:makeNode"), map.getIData());
		} catch (Exception e) {
			ManifestProcessorLogger.logInfo(203, new Object[]{nsName});
			ManifestProcessorLogger.logInfo(206, nsName, packageName);
		}
	}

	/**
	 * Requires packageName and connectionName, throwing message 39 naming the missing key. When
	 * accountNsName is absent the folder is derived from projectName and the connector type:
	 * projectName Sales with type rest gives project.sales.rest.connections, and connectionName
	 * myConn then yields project.sales.rest.connections:myConn.
	 */
	public String getAccountNSName(Map<String, String> accountProperties) throws ConnectorConfigException {
		String nsname = accountProperties.get(ACCOUNT_NS_NAME);
		String projectName = accountProperties.get(PROJECT_NAME);
		String packageName = accountProperties.get(PACKAGE_NAME);
		String connectionName = accountProperties.get(CONNECTION_NAME);
		if (Strings.isEmpty(packageName))
			throw new ConnectorConfigException(MessageFactory.formatMessage(39, PACKAGE_NAME));
		if (Strings.isEmpty(connectionName))
			throw new ConnectorConfigException(MessageFactory.formatMessage(39, CONNECTION_NAME));

		// Only a null accountNsName triggers derivation; an empty string is used as given.
		if (nsname == null) {
			if (Strings.isEmpty(projectName)) {
				throw new ConnectorConfigException(MessageFactory.formatMessage(39, PROJECT_NAME));
			}

			StringBuilder sb = new StringBuilder();
			sb.append(PROJECT_PATH_SUFFIX).append(".").append(projectName.toLowerCase());

			if (sb.length() > 0) {
				sb.append(".");
			}

			sb.append(connectorInfo.getType()).append(".").append(CONNECTIONS_PATH_SUFFIX);
			nsname = sb.toString();
		}

		// Create full namespace path
		if (Namespace.current().getNode(NSName.create(nsname)) == null) {
			// Create the folder structure if it does not exist
			createNamespaceStructure(nsname, packageName);
		}
		// NSName joins folder and node with a colon, giving the account's full name.
		return NSName.create(nsname, connectionName).toString();
	}

	/**
	 * Builds every prefix of the dotted path in order so each parent exists before its child:
	 * a.b.c calls createFolder for a, then a.b, then a.b.c. An empty segment, as in a..b, throws,
	 * but folders made before it remain.
	 */
	private void createNamespaceStructure(String namespacePath, String packageName) throws ConnectorConfigException {
		// Split the path by dots to get individual folder names
		String[] folders = namespacePath.split("\\.");
		StringBuilder currentPath = new StringBuilder();

		// Create each folder layer in sequence
		for (String folder : folders) {
			if (folder.trim().isEmpty()) {
				throw new ConnectorConfigException("Invalid Account Namespace.");
			}

			if (currentPath.length() > 0)
				currentPath.append(".").append(folder);
			else
				currentPath.append(folder);

			String folderPath = currentPath.toString();
			createFolder(folderPath, packageName);
		}
	}

	/**
	 * Describes a connector account node for creation. It also removes packageName from the
	 * caller's map, so the map must be mutable and later readers of it no longer see the package.
	 */
	public IDataMap getConnectionMap(Map<String, String> accountProperties, String nsName, String accountType) {
		IDataMap connectionMap = new IDataMap();
		connectionMap.put("node_type", "connectorAccount");
		connectionMap.put("node_subtype", accountType);
		connectionMap.put("node_nsName", nsName);
		connectionMap.put("node_pkg", accountProperties.get(PACKAGE_NAME));
		accountProperties.remove(PACKAGE_NAME);
		return connectionMap;
	}

	@Override
	public ConnectorInfo getConnectorInfo() {
		return this.connectorInfo;
	}

	/**
	 * Rebuilds an account node as its typed class from the description stored in its package,
	 * matching the subtype without regard to case. A node with no package passes null data to the
	 * constructor.
	 */
	public static NSAccount getSpecificAccountNode(NSAccount node) {
		IData nodeData = null;
		com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) node.getPackage();

		if (pkg != null) {
			NSName nsName = node.getNSName();
			nodeData = pkg.getStore().getDescription(nsName);
		}
		if (node.getNodeTypeObj().getSubType().equalsIgnoreCase("httpAccount")) {

			return new NSHTTPAccount(Namespace.current(), nodeData);
		} else if (node.getNodeTypeObj().getSubType().equalsIgnoreCase(NSRestAccount.subType)) {
			return new NSRestAccount(Namespace.current(), nodeData);
		} else if (node.getNodeTypeObj().getSubType().equalsIgnoreCase(NSSoapAccount.subType)) {
			return new NSSoapAccount(Namespace.current(), nodeData);
		} else if (node.getNodeTypeObj().getSubType().equalsIgnoreCase("smtp")) {
			return new NSSmtpAccount(Namespace.current(), nodeData);
		}

		// Any other subtype gives null, so callers must check the result.
		return null;
	}

}
