/*
 * Manages SFTP connection accounts as namespace account nodes, each paired with a server SFTP
 * client alias whose name comes from the node's namespace name. Create, update and delete each
 * load the package's aliases through SFTPClientManager and call the matching wm.server.sftpclient
 * service. The namespace node is saved, updated or deleted only when that service returns a status
 * of Success. After a create or update, the connectivity test service runs, and the account is
 * deleted if the test throws. The remaining methods list a package's SFTP account nodes and read
 * the signature of a pub.client.sftp service.
 */
package com.talrero.is.connectors;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSftpAccount;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SFTPConnectorImpl extends BaseConnector {
    /**
     * Keys that createAccount demands before it does anything else; only key presence is checked,
     * so a key mapped to an empty value passes.
     */
    private static final List<String> REQUIRED_CREATE_ACCOUNT_FIELDS = Arrays.asList(
            "packageName",
            "connectorType",
            "projectName",
            "connectionName");

    public static final String STATUS = "status";
    public static final String SUCCESS = "Success";
    public static final String ALIAS = "alias";
    public static final String PASSWORD = "password";
    /**
     * Template property names for host and port, checked by getAccountDetailsAsIdata against the
     * map it is given.
     */
    private static final List<String> REQUIRED_SFTP_FIELDS = Arrays.asList(
            NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.getTemplateProperty(),
            NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.getTemplateProperty());

    public SFTPConnectorImpl(ConnectorInfo connectorInfo) {
            super.connectorInfo = connectorInfo;
    }

    @Override
    public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
        String nsName = null;
        NSAccount conn = null;
        // Read before the map is changed so the same value can be put back next to the alias and
        // later removed again.
        String packageName = accountProperties.get("packageName");
        try {
            validateRequiredInput(accountProperties,REQUIRED_CREATE_ACCOUNT_FIELDS);
            nsName = getAccountNSName(accountProperties);
            IDataMap connectionMap =null;
            // The returned map later receives an accountDetails entry and then becomes the data of
            // the new NSSftpAccount node.
            connectionMap = getConnectionMap(accountProperties, nsName,NSSftpAccount.subType);

            // Alias derivation, for example "proj.conns:sftp1" becomes "proj_conns_sftp1".
            String alias = getAccountAliasFromNsName(nsName);
            accountProperties.put(ALIAS, alias);
            accountProperties.put("packageName", packageName);

            IData sftpalias = getAccountDetailsAsIdata(accountProperties);

            // The package's aliases are loaded into the client manager before the alias service is
            // invoked; every alias service call in this class follows the same order.
            SFTPClientManager.getInstance().loadPackageAliases(packageName);
            IData result = Service.doInvoke(NSName.create("wm.server.sftpclient:createConnectionAlias"), sftpalias);
    
            String status = IDataUtil.getString(result.getCursor(), STATUS);
            if (status != null && status.equalsIgnoreCase(SUCCESS)) {

                // Password, alias and package name are kept out of the accountDetails stored on
                // the node. sftpalias was copied entry by entry before this removal, so it still
                // carries them for the alias service and the test.
                accountProperties.remove(PASSWORD);  
                accountProperties.remove(ALIAS); 
                accountProperties.remove("packageName");  
                
                IData accountDetails = getAccountDetailsAsIdata(accountProperties);
                
                connectionMap.put("accountDetails", accountDetails);
                // The node is built from the connection map and then also loaded from that same
                // data with setFromData.
                conn = new NSSftpAccount(Namespace.current(), connectionMap.getIData());
                conn.setFromData(connectionMap.getIData());

                // The node is persisted before the connectivity test, which is why the failure
                // path below must delete it, together with its alias, through deleteAccount.
                NSFacade.saveNewNSNode(conn);
                
                try {
                    Service.doInvoke(NSName.create("wm.server.sftpclient:testConnection"), sftpalias);
                } catch (Exception e) {
                    // Roll back the saved account when the connectivity test fails
                    NSAccount node = (NSAccount)Namespace.current().getNode(nsName);
                    if (node != null) {
                        // deleteAccount removes the alias first and then the node; if it throws,
                        // that exception is rewrapped by the outer catch instead of the 212
                        // message.
                        deleteAccount(nsName);
                    }
                    ManifestProcessorLogger.logError(212, accountProperties.get("connectionName"), e.getMessage());
                    throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(212, accountProperties.get("connectionName"), e.getMessage()));
                }
            }
            return conn.getAssetId();
        } catch (Exception e) {
            // Every failure, including the ConnectorConfigException thrown by the test failure
            // path, is rewrapped here, so the inner message ends up after the connection name.
            throw new ConnectorConfigException("Connection creation Failed for "+accountProperties.get("connectionName") + ", " + e.getMessage());
        }
    }

    @Override
    public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
        // Here connectionName must already be the full namespace name of an existing account,
        // whereas createAccount derives the name with getAccountNSName.
        String accountNsName = accountProperties.get("connectionName");
        if (Strings.isEmpty(accountNsName)) {
            throw new ConnectorConfigException("Missing required input accountNsName : " + accountNsName);
        }
        NSAccount node = (NSAccount)Namespace.current().getNode(accountNsName);
        if (node == null) {
            throw new ConnectorConfigException("Account Node is not found " + accountNsName);
        }

        // Removed so the account name is not merged into the stored connection properties.
        accountProperties.remove("connectionName");
        IDataMap currentConnDataMap = new IDataMap(node.getConnectionProperties());
        // Incoming values overwrite stored ones key by key; stored keys that the input does not
        // mention keep their values.
        currentConnDataMap.putAll(accountProperties);
        try {
            // The clone is taken before packageName is dropped, so the alias service still gets
            // packageName (if it was supplied or stored) while the node's properties do not keep
            // it.
            IData clonedAccountDetails = IDataUtil.deepClone(currentConnDataMap.getIData());
            currentConnDataMap.remove("packageName");
            node.setConnectionProperties(currentConnDataMap.getIData());
            IDataMap clonedAccountMap = new IDataMap(clonedAccountDetails);
            String alias = getAccountAliasFromNsName(accountNsName);
            clonedAccountMap.put(ALIAS, alias);

            // The package comes from the existing node, not from the input map.
            SFTPClientManager.getInstance().loadPackageAliases(node.getPackage().getName());
            IData result = Service.doInvoke((NSName) NSName.create("wm.server.sftpclient:updateConnectionAlias"), (IData) clonedAccountMap.getIData());

            String status = IDataUtil.getString(result.getCursor(), STATUS);
            if (status != null && status.equalsIgnoreCase(SUCCESS)) {                         
                // The node already holds the merged properties in memory since
                // setConnectionProperties; it is persisted only here, after the alias update
                // reports Success. Any other status leaves the stored node unchanged and the
                // method returns without an exception.
                NSFacade.updateNSNode(node);
                try {
                    Service.doInvoke((NSName) NSName.create("wm.server.sftpclient:testConnection"), (IData) clonedAccountMap.getIData());
                } catch (Exception e) {
                    // Remove the account when the connectivity test fails
                    NSAccount nodeAcc = (NSAccount)Namespace.current().getNode(accountNsName);
                    if (nodeAcc != null) {
                        // When the test fails, the whole account and its alias are deleted rather
                        // than restored to their previous settings.
                        deleteAccount(accountNsName);
                    }
                    ManifestProcessorLogger.logError(212, accountNsName, e.getMessage());
                    throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(212, accountNsName, e.getMessage())); 
                }
            }
        } catch (Exception e) {
            throw new ConnectorConfigException("Connection update Failed for "+accountNsName+", " + e.getMessage());
        }         
    }
    
    @Override
    public void deleteAccount(String accountNsName) throws ConnectorConfigException {
        if (Strings.isEmpty(accountNsName)) {
            throw new ConnectorConfigException("Missing required input accountNsName : " + accountNsName);
        }
        NSAccount node =(NSAccount)Namespace.current().getNode(accountNsName);
        if (node == null) {
            throw new ConnectorConfigException("Account Node is not found " + accountNsName);
        }
        // The removeConnectionAlias input is rebuilt from the stored properties plus the node's
        // package name and the derived alias.
        IDataMap ConnectionMap = new IDataMap(node.getConnectionProperties());
        ConnectionMap.put("packageName", node.getPackage().getName());
        String alias = getAccountAliasFromNsName(accountNsName);
        ConnectionMap.put(ALIAS , alias);

        try {
            SFTPClientManager.getInstance().loadPackageAliases(node.getPackage().getName());
            IData result = Service.doInvoke((NSName) NSName.create("wm.server.sftpclient:removeConnectionAlias"),(IData) ConnectionMap.getIData());
            String status = IDataUtil.getString(result.getCursor(), STATUS);
            
            // The alias must be removed successfully before the node is deleted; this exception is
            // caught just below and rewrapped with the "Error in deleting" prefix.
            if (status == null || !status.equalsIgnoreCase(SUCCESS)) {        
                throw new ConnectorConfigException("Connection deletion Failed. "+ accountNsName + " connector is not deleted");
            }
            NSFacade.deleteNSNode(node);

        } catch (Exception e) {
            throw new ConnectorConfigException("Error in deleting the Connection "+e.getMessage());
        }    
    }
   
    /**
     * Replaces every '.' and ':' with '_', for example "a.b:c" gives "a_b_c", so different names
     * such as "a.b" and "a_b" yield the same alias.
     */
    private String getAccountAliasFromNsName(String accountNsName) {
        String alias = accountNsName.replace(".", "_");
        alias = alias.replace(":", "_");
        return alias;
    }

    /**
     * Copies the entries one by one into a new IDataMap, so later removals from accountProperties
     * do not reach the returned IData.
     */
    private IData getAccountDetailsAsIdata(Map<String, String> accountProperties) throws ConnectorConfigException {
        IDataMap propMap = new IDataMap(accountProperties);
        IDataMap propertiesMap = new IDataMap();
        try {
            validateRequiredInput(accountProperties, REQUIRED_SFTP_FIELDS);
        } catch (ConnectorConfigException e) {
            e.printStackTrace();
        }
        
        propMap.forEach((key, value) -> {
            propertiesMap.put(key, value);
        });
        
        return (IData) propertiesMap.getIData();
    }
    
    @Override
    public List<String> listResources(String connectionAlias) throws ConnectorConfigException {
        return null;
    }

    @Override
    public void createAction(String serviceName, String connectionName, String actionName) throws ConnectorConfigException {
        
    }

    @Override
    public IData getServiceSignature(String operationName) throws ConnectorConfigException {  
        // For example, operationName "get" resolves to the node pub.client.sftp:get.
        String serviceName = "pub.client.sftp";
        if (Strings.isEmpty(operationName)) {
            throw new ConnectorConfigException("Missing required input operationName : " + operationName);
        }
        NSName nsname = NSName.create(serviceName,operationName);
        try {         
            NSNode node = NSFacade.getNSNode(nsname.getFullName());
            // Returns null when no node exists under that name or when the node is not a Java
            // service.
            if(!(node instanceof JavaService))
                return null;
            JavaService js = (JavaService)node;
            NSSignature sig = js.getSignature();
         
            return (sig.getAsData());
           
        } catch (Exception e) {
            throw new ConnectorConfigException("Failed to get service signature for operation:  " + e.getMessage());
        }

    }

    @Override
    public List<IData> listAccounts(String packageName) throws ConnectorConfigException {
        // Only accounts whose node subtype equals NSSftpAccount.subType (ignoring case) are
        // returned, each as an IData holding assetId, accountName (the node name) and
        // accountNsName (the full name).
        List<IData> accountList = new ArrayList<IData>();
        if (Strings.isEmpty(packageName)) {
            throw new ConnectorConfigException("Missing required input packageName :" + packageName);
        }
        try {
            com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(packageName);
            if (pkg != null) {
                Vector<NSNode> nodes = Namespace.current().getNodes(pkg);
                for (NSNode node : nodes) {
                    IData data = IDataFactory.create();
                    IDataMap dataMap = IDataMap.of(data);
    
                    if (node != null && node instanceof NSAccount) {
                        NSAccount account = (NSAccount)node;
                        String nodeSubType = account.getNodeTypeObj().getSubType().toString();
                        if (!Strings.isEmpty(nodeSubType) && nodeSubType.equalsIgnoreCase(NSSftpAccount.subType)) {                          
                            dataMap.put("assetId", account.getAssetId());
                            dataMap.put("accountName", account.getNSName().getNodeName().toString());
                            dataMap.put("accountNsName", account.getNSName().getFullName());                     
                            accountList.add(dataMap.getIData());
                        }
                    }
                }
            } else {
                // Caught by the catch below, so the caller sees this message after the "Error in
                // listing SFTP connectors" prefix.
                throw new ConnectorConfigException("Package does not exist :" + packageName); 
            }
        } catch (Exception e) {
            throw new ConnectorConfigException("Error in listing SFTP connectors "+e.getMessage());
        }
        return accountList;
    }
    
    /**
     * Checks presence only, using the raw Map's containsKey, and stops at the first missing field
     * in list order.
     */
    private void validateRequiredInput(Map propertiesMap, List<String> requiredInputs) throws ConnectorConfigException {
        
        for (String field : requiredInputs) {
            if (!propertiesMap.containsKey(field)) {
                throw new ConnectorConfigException("Missing required field " + field);
            }
        }
    }
    
}
