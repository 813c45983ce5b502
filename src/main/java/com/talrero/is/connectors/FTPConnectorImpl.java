/*
 * Creates, updates, deletes and lists FTP account nodes in the Integration Server namespace, and
 * returns the signatures of pub.client.ftp services. Account properties arrive as a string map.
 * Creation checks the required keys, copies the properties into an IData and tests the connection
 * on a deep copy. Only when that test passes are the password stored and the node saved. Update
 * merges new values into the node's current connection properties and passes them through the same
 * test-then-store-then-save sequence. The connectorInfo field, set by the constructor, is
 * inherited from BaseConnector.
 */
package com.talrero.is.connectors;

import com.maverick.util.Arrays;
import com.talrero.is.util.FTPConnectionUtil;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFtpAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FTPConnectorImpl extends BaseConnector {

	/**
	 * Assigns the inherited connectorInfo field; no other state is set up here.
	 */
	public FTPConnectorImpl(ConnectorInfo connectorInfo){
		this.connectorInfo = connectorInfo;
	}

	/**
	 * Template property keys that must be present in the input map; only their presence is
	 * checked, not their values.
	 */
	private static final List<String> REQUIRED_FTP_FIELDS = Arrays.asList(new String[]{
		    NSFtpAccount.FTPAccountParam.ACCOUNT_NAME.getTemplateProperty(),
		    NSFtpAccount.FTPAccountParam.HOST.getTemplateProperty(),
		    NSFtpAccount.FTPAccountParam.PORT.getTemplateProperty(),
		    NSFtpAccount.FTPAccountParam.USER.getTemplateProperty(),
		    NSFtpAccount.FTPAccountParam.PASSWORD.getTemplateProperty()
	});

    /**
     * Returns the asset id of the saved node. Every failure inside the try, including the
     * failed-test exception thrown below, is caught and rethrown with the "Unable to create
     * connection" prefix.
     */
    public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
    	String nsName = getAccountNSName(accountProperties);
    	// The "ftpAccount" subtype given here is the same string that listAccounts filters on.
    	IDataMap connectionMap= getConnectionMap(accountProperties,nsName,"ftpAccount");
    	IData accountDetails = getAccountDetails(accountProperties);
    	connectionMap.put("accountDetails", accountDetails);
    	String assetId = null;
    	try {
    		// The test runs on a deep copy, so whatever it does to its input cannot alter the
    		// details that get stored and saved.
    		IData clonedAccountDetails = IDataUtil.deepClone(accountDetails);
    		Boolean validAccount = FTPConnectionUtil.testFTPAccount(new IDataMap(clonedAccountDetails));
    		// validAccount is a Boolean; a null result would throw on unboxing, and the catch
    		// below turns that into a ConnectorConfigException.
    		if(!validAccount ) {
    			throw new ConnectorConfigException("Account test Failed. Account is not created "+accountProperties.get("connectionName"));
    		}
    		// The password is stored only after the test has passed, so an account that fails the
    		// test leaves nothing stored.
    		FTPConnectionUtil.storePassword(IDataMap.of(accountDetails));
    		NSAccount conn = new NSFtpAccount(Namespace.current(),
                    connectionMap.getIData());
    		NSFacade.saveNewNSNode(conn);
			assetId = conn.getAssetId();
    	}
    	catch(Exception e) {
    		throw new ConnectorConfigException("Unable to create connection " + e.getMessage());
    	}
		return assetId;
    }

    public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
    	// connectionName is the namespace name of the existing node, not a new property value.
    	String accountNsName = accountProperties.get("connectionName");
    	if(Strings.isEmpty(accountNsName))
    		throw new ConnectorConfigException("Missing required input " + accountNsName);

        NSAccount node = (NSAccount) Namespace.current().getNode(accountNsName);

       	if(node == null){
    		throw new ConnectorConfigException("Account Node is not found "+accountNsName);
    	}
       	// Removed before merging so the name is not written as a connection property; the caller's
       	// map also loses this key.
       	accountProperties.remove("connectionName");
        IData currConnData = node.getConnectionProperties();
        IDataMap currConnDataMap = new IDataMap(currConnData);
        currConnDataMap.putAll(accountProperties);

        try {
        	// The test runs on a deep copy of the current connection data, not on the map that is
        	// later saved.
        	IDataMap clonedAccountDetails = IDataMap.of(IDataUtil.deepClone(currConnData));
    		Boolean validAccount = FTPConnectionUtil.testFTPAccount(clonedAccountDetails);
    		if(!validAccount ) {
    			throw new ConnectorConfigException("Connection verification Failed for the account "+accountNsName);
    		}

	        FTPConnectionUtil.storePassword(currConnDataMap);
	        node.setConnectionProperties(currConnDataMap.getIData());
	        NSFacade.updateNSNode(node);
        }
        catch(Exception e) {
    		throw new ConnectorConfigException("Account " + accountNsName +" could not be updatated. Details : "+ e.getMessage());
    	}

    }

    /**
     * accountName is used directly as a namespace name here, whereas the HTTP connector first
     * converts an asset id.
     */
    public void deleteAccount(String accountName) throws ConnectorConfigException {
    	 NSAccount node = (NSAccount) Namespace.current().getNode(accountName);
    	try {
	        NSFacade.deleteNSNode(node);
    	}
    	catch(Exception e) {
    		throw new ConnectorConfigException("Error in deleting the Account " + e.getMessage());
    	}
    }

	/**
	 * Builds a fresh map and copies each value through getAsString, so every value in the result
	 * is a string.
	 */
	private IData getAccountDetails(Map<String, String> accountProperties) throws ConnectorConfigException {
    	IDataMap propertiesMap = new IDataMap(accountProperties);
    	IDataMap ftpProp = new IDataMap();
    	validateRequiredFields(propertiesMap);

		for (String inputKey : propertiesMap.keySet()) {
			String val = propertiesMap.getAsString(inputKey);
	        ftpProp.put(inputKey, val);
		}

        return ftpProp.getIData();
    }

	private void validateRequiredFields(IDataMap propertiesMap) throws ConnectorConfigException {
		for (String field : REQUIRED_FTP_FIELDS) {
			if(!propertiesMap.containsKey(field)) {
				throw new ConnectorConfigException("Missing required field " + field);
			}
		}

	}



	/**
	 * Returns one entry per node in the package whose subtype equals "ftpAccount", ignoring case,
	 * with assetId, accountName (the node's own name as a string) and accountNsName (the full
	 * name). A package with no such nodes yields an empty list.
	 */
	public List<IData> listAccounts(String packageName) throws ConnectorConfigException {

		Vector<NSNode> vec = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(packageName));

		List<IData> accounts = new ArrayList<IData>();
		for (int i=0;i<vec.size();i++){
			IData data = IDataFactory.create();
			IDataMap dataMap = IDataMap.of(data);
			Object obj = vec.get(i);
			if((obj instanceof NSAccount) && ((NSAccount)obj).getNodeTypeObj().getSubType().equalsIgnoreCase("ftpAccount")){
				dataMap.put("assetId", ((NSAccount)obj).getAssetId());
				dataMap.put("accountName", ((NSAccount)obj).getNSName().getNodeName().toString());
				dataMap.put("accountNsName", ((NSAccount)obj).getNSName().getFullName());
				accounts.add(dataMap.getIData());
			}
		}

		return accounts;
	}



	  /**
	   * Looks up pub.client.ftp with the given operation, for example "get" giving
	   * "pub.client.ftp:get". Any node that is not a JavaService, including none found, yields
	   * null.
	   */
	  public IData getServiceSignature(String operationName) throws ConnectorConfigException {
		  String serviceName = "pub.client.ftp";
		  NSName nsname = NSName.create(serviceName,operationName);
		  try {
			  NSNode node = NSFacade.getNSNode(nsname.getFullName());
			  if ((node instanceof JavaService)) {
				  JavaService js = (JavaService)node;
				  NSSignature sig = js.getSignature();
				  NSRecord input = sig.getInput();

				  // Matching fields are gathered first and removed after the loop, so the field
				  // collection is not changed while it is being iterated.
				  List<NSField> fieldsToRemove = new ArrayList<>();

				  for (NSField field : input.getFields()) {
					  if ("sessionkey".equals(field.getName())) {
						  fieldsToRemove.add(field);
					  }
				  }

// Remove using NSRecord.removeField(field)
				  fieldsToRemove.forEach(input::removeField);
				  // Returns the node's data after sessionkey has been removed from the input
				  // record it holds.
				  return node.getAsData();
			  }
		  }
		  catch(Exception e) {
			  throw new ConnectorConfigException("Failed to get service signature for operation:  " + e.getMessage());
		  }
		  return null;
	  }
}
