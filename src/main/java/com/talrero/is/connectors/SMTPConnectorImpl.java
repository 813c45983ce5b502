/*
 * Manages SMTP email accounts as namespace nodes. The input map is turned into node data tagged as
 * an smtp connectorAccount and checked with SMTPConnectionUtil.testSMTPAccount on a deep copy. The
 * node is saved or updated only when that test returns true. An update merges the new values over
 * the node's stored data, while delete removes the node directly, with no alias service call. The
 * other methods list a package's smtp account nodes and read a fixed set of connection properties
 * back as a string map.
 */
package com.talrero.is.connectors;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.talrero.is.util.SMTPConnectionUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSmtpAccount;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SMTPConnectorImpl extends BaseConnector {

    public SMTPConnectorImpl(ConnectorInfo connectorInfo) {
        this.connectorInfo = connectorInfo;
    }

    /**
     * Template keys that the built node data must contain before an account is created; only
     * presence is checked.
     */
    private static final List<String> REQUIRED_SMTP_FIELDS = Arrays.asList(
            NSSmtpAccount.SMTPAccountParam.ACCOUNT_NAME.getTemplateProperty(),
            NSSmtpAccount.SMTPAccountParam.MAILHOST.getTemplateProperty(),
            NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.getTemplateProperty(), NSSmtpAccount.SMTPAccountParam.FROM.getTemplateProperty(),
            NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.getTemplateProperty()
        );

    @Override
    public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
        // These steps run outside the try, so their exceptions, including a missing required
        // field, reach the caller without the "Unable to create connection" prefix.
        String nsName = getAccountNSName(accountProperties);
        IData data = buildAccountData(accountProperties,nsName);
        IDataMap dataMap = new IDataMap(data);
        validateRequiredFields(dataMap);
        NSSmtpAccount smtpAccount = new NSSmtpAccount(Namespace.current(), dataMap.getIData());

        try {
            // The test gets a deep copy, so any change testSMTPAccount makes to its input stays
            // off dataMap.
            IData clonedAccountDetails = IDataUtil.deepClone(dataMap.getIData());
            boolean validAccount = SMTPConnectionUtil.testSMTPAccount(new IDataMap(clonedAccountDetails));
            if(!validAccount) {
                throw new ConnectorConfigException("Account test Failed. Account " + accountProperties.get("connectionName") + " is not created.");
            }
            // Saved only after the test returns true; a false result throws inside the try and is
            // rewrapped with the "Unable to create connection" prefix.
            NSFacade.saveNewNSNode(smtpAccount);        
            return smtpAccount.getAssetId();
        } catch (Exception e) {
            throw new ConnectorConfigException("Unable to create connection. "+e.getMessage());
        }    
    }

    @Override
    public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {   
        String accountNsName = accountProperties.get("connectionName");
        if (Strings.isEmpty(accountNsName)) {
            ManifestProcessorLogger.logError(209, "connectionName");
            throw new ConnectorConfigException(ManifestProcessorLogger.getMessage(209, "connectionName"));
        }
        NSAccount node =(NSAccount)Namespace.current().getNode(accountNsName);
        if (node == null) {
            throw new ConnectorConfigException("Account Node " + accountNsName + " is not found.");
        }

        NSSmtpAccount accountNode = (NSSmtpAccount) getSpecificAccountNode(node);
        IData existingNodeData = accountNode.getAsData();
        if (existingNodeData == null) {
            throw new ConnectorConfigException("Unable to read node data for account: " + accountNsName);
        }
        IDataCursor existingCursor = existingNodeData.getCursor();
        // Reusing buildAccountData means node_type, node_subtype and node_nsName are written
        // again, and node_pkg is taken from the input's packageName.
        IData newNodeData = buildAccountData(accountProperties, accountNsName);
        IDataCursor newCursor = newNodeData.getCursor();
        
        // Each key from the new data overwrites the same key in the existing data; stored keys
        // that the input does not mention keep their values.
        while(newCursor.next()) {
            String key = newCursor.getKey();
            Object value = newCursor.getValue();
            IDataUtil.put(existingCursor, key, value);
        }
        newCursor.destroy();
        existingCursor.destroy();
        
        // A fresh node object is built from the merged data and is what updateNSNode persists.
        NSSmtpAccount smtpAccount = new NSSmtpAccount(Namespace.current(), existingNodeData);
        smtpAccount.setFromData(existingNodeData);
        try {
            IData clonedAccountDetails = IDataUtil.deepClone(existingNodeData);
            boolean validAccount = SMTPConnectionUtil.testSMTPAccount(new IDataMap(clonedAccountDetails));
            if(!validAccount) {
                throw new ConnectorConfigException("Account test Failed for " + accountNsName);
            }
            NSFacade.updateNSNode(smtpAccount);
        } catch(Exception e) {
            // The message states only that the account is not saved; the cause's message is not
            // included.
            throw new ConnectorConfigException("New Account " + accountNsName + "is not saved.");
        }
    }

    @Override
    public void deleteAccount(String accountNsName) throws ConnectorConfigException {
        if (Strings.isEmpty(accountNsName)) {
            throw new ConnectorConfigException("Missing required input accountNsName.");
        }
        
        NSAccount node = (NSAccount) Namespace.current().getNode(accountNsName);
        if (node == null) {
            throw new ConnectorConfigException("Account Node " + accountNsName + " is not found.");
        }
        
        try {
           NSFacade.deleteNSNode(node);
        } catch (Exception e) {
            throw new ConnectorConfigException("Error in deleting the Account. " + e.getMessage());
        }

    }

    /**
     * Adds node metadata and moves packageName into node_pkg. For example, {packageName: "P"}
     * comes out with node_pkg "P" and no packageName key.
     */
    private IData buildAccountData(Map<String, String> accountProperties, String nsName) throws ConnectorConfigException{
        IDataMap propertiesMap = new IDataMap(accountProperties);        
        propertiesMap.put("node_type","connectorAccount");
        propertiesMap.put("node_subtype","smtp"); 
        propertiesMap.put("node_nsName", nsName);
        propertiesMap.put("node_pkg", accountProperties.get("packageName"));
        propertiesMap.remove("packageName");
        return propertiesMap.getIData();
    }

    /**
     * Stops at the first missing field in REQUIRED_SMTP_FIELDS order.
     */
    private void validateRequiredFields(IDataMap propertiesMap) throws ConnectorConfigException {      
        for (String field : REQUIRED_SMTP_FIELDS) {
            if (!propertiesMap.containsKey(field)) {                 
                throw new ConnectorConfigException("Missing required field " + field);
            }
        }
    }
    
    @Override
    public List<IData> listAccounts(String packageName) throws ConnectorConfigException {
        if (Strings.isEmpty(packageName)) {
            throw new ConnectorConfigException("Missing required input packageName.");
        }

        // pkg is used only for this existence check; the node lookup below builds its own Package
        // object from the name.
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage(packageName);
        if (pkg == null) {
            throw new ConnectorConfigException("Package " + packageName + " does not exist.");
        }
        
        try {
            Vector<NSNode> vec = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(packageName));
            List<IData> accounts = new ArrayList<>();
            for (int i = 0; i < vec.size(); i++) {
                IDataMap dataMap = new IDataMap();
                Object obj = vec.get(i);
                // Keeps NSAccount nodes whose subtype equals "smtp" ignoring case, the same
                // subtype that buildAccountData writes.
                if (obj instanceof NSAccount && (((NSAccount) obj).getNodeTypeObj().getSubType()).equalsIgnoreCase("smtp")) {
                    dataMap.put("assetId", ((NSAccount) obj).getAssetId());
                    dataMap.put("accountName", ((NSAccount) obj).getNSName().getNodeName().toString());
                    dataMap.put("accountNsName", ((NSAccount) obj).getNSName().getFullName());                     
                    accounts.add(dataMap.getIData());
                }
            }
            return accounts;
        } catch (Exception e) {
            throw new ConnectorConfigException("Error in listing SMTP connectors. " + e.getMessage());
        }
    }

    @Override
    public Map<String, String> fetchAccountProperties(String accountName) throws ConnectorConfigException {
        Map<String, String> map = new HashMap<>();
        try {
            List<String> accountParam = NSSmtpAccount.getSmtpConnectionProperties();
            IData nodeData = null;
            NSAccount node = (NSAccount) Namespace.current().getNode(accountName);   
            NSSmtpAccount accountNode = (NSSmtpAccount) getSpecificAccountNode(node);
            if (accountNode != null) {
                nodeData = accountNode.getAsData();
            }  
            for (int i = 0; i < accountParam.size(); i++) {
                map.put(accountParam.get(i), nodeData == null ? null : ValuesEmulator.getString(nodeData, accountParam.get(i)));
            }  
        } catch (Exception e) {
           throw new ConnectorConfigException("Failed to get smtp account properties :  " + e.getMessage());
        }
        return map;
    }
}
