/*
 * Manages HTTP account nodes in the Integration Server namespace: it creates, updates, deletes and
 * lists them, reads their properties, and returns pub.client service signatures. Both create and
 * update pass input through getAccountDetails. That method requires the URL key and sends any
 * secure field value to the outbound password store. It then copies the properties, so the saved
 * data carries a store handle in place of each secret. Unlike the FTP connector, no connection
 * test runs before a node is saved. The node is also built straight from the details IData, with
 * the node metadata keys added to it.
 */
package com.talrero.is.connectors;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSHTTPAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Strings;
import com.wm.util.security.WmSecureString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class HTTPConnectorImpl extends BaseConnector {

	public HTTPConnectorImpl(ConnectorInfo connectorInfo){
		this.connectorInfo = connectorInfo;
	}

	/**
	 * Only the URL key is required, and only its presence is checked.
	 */
	private static final List<String> REQUIRED_HTTP_FIELDS = Arrays.asList(
			NSHTTPAccount.HTTPAccountParam.URL.getTemplateProperty()
	);


	/**
	 * Any of these keys present in the input has its value stored in the outbound password store
	 * and replaced by a handle.
	 */
	public static final List<String> SECURE_HTTP_FIELDS = Arrays.asList(
			NSHTTPAccount.HTTPAccountParam.PASSWORD.getTemplateProperty(),
			NSHTTPAccount.HTTPAccountParam.TOKEN.getTemplateProperty(),
			NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(),
			NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getTemplateProperty(),
			NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getTemplateProperty(),
			NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getTemplateProperty()
	);

	/**
	 * Adds the node type, subtype, namespace name and package keys to the details before building
	 * the node. Only the save is wrapped; an exception from constructing the node propagates
	 * unchanged.
	 */
	public String createAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
		String nsName = getAccountNSName(accountProperties);
		IData accountDetails = getAccountDetails(accountProperties);
		IDataUtil.put(accountDetails.getCursor(), "node_type", "connectorAccount");
		IDataUtil.put(accountDetails.getCursor(), "node_subtype", "httpAccount");
		IDataUtil.put(accountDetails.getCursor(), "node_nsName", nsName);
		IDataUtil.put(accountDetails.getCursor(), "node_pkg", accountProperties.get("packageName"));
		NSHTTPAccount conn = new NSHTTPAccount(Namespace.current(), accountDetails);
		try{

         NSFacade.saveNewNSNode(conn);
		} catch(Exception  e) {
			throw new ConnectorConfigException("Unable to create connection " + e.getMessage());
		}
		return conn.getAssetId();
	}

    /**
     * The new values overwrite the node's current data key by key, and keys absent from the input
     * keep their old values. Because this goes through getAccountDetails, the input must again
     * contain URL, and its secure fields are stored again.
     */
    public void updateAccount(Map<String, String> accountProperties) throws ConnectorConfigException {
    	String accountNsName = accountProperties.get("connectionName");
    	if(Strings.isEmpty(accountNsName))
    		throw new ConnectorConfigException("Missing required input " + accountNsName);


        NSAccount node = (NSAccount) Namespace.current().getNode(accountNsName);
        NSHTTPAccount account = (NSHTTPAccount)getSpecificAccountNode(node);
        IDataMap currConnDataMap = new IDataMap(account.getAsData());
        IData newConnData = getAccountDetails(accountProperties);
        IDataMap newConnDataMap = new IDataMap(newConnData);
        // connectionName is not removed here, so it is merged into the node data along with the
        // other keys.
        for (String key : newConnDataMap.keySet()) {
            currConnDataMap.put(key, newConnDataMap.get(key));
        }

        account.setFromData(currConnDataMap.getIData());

        try{
         NSFacade.updateNSNode(account);
        }
        catch(Exception e) {
    		// The rethrown message carries only the account name, not the cause's details.
    		throw new ConnectorConfigException("New Account is not saved " + accountNsName);
    	}

    }

    public void deleteAccount(String accountName) throws ConnectorConfigException {
    	 // accountName is an asset id here; it is converted to the namespace name before the node
    	 // is looked up.
    	 NSAccount node = (NSAccount) Namespace.current().getNode(NSAccount.getNamespaceFromAssetId(accountName));
         try{
         NSFacade.deleteNSNode(node);
         }catch(Exception e){
				throw new ConnectorConfigException("Error in deleting the Account " + e.getMessage());
         }
    }



	private IData getAccountDetails(Map<String, String> accountProperties) throws ConnectorConfigException {
    	IDataMap propertiesMap = new IDataMap(accountProperties);
    	IDataMap httpProp = new IDataMap();
    	validateRequiredFields(propertiesMap);

		// Secure values are replaced by handles before the copy loop, so the copied values are the
		// handles.
		validateSecureFields(propertiesMap);
		for (String inputKey : propertiesMap.keySet()) {
			String val = propertiesMap.getAsString(inputKey);
	        httpProp.put(inputKey, val);
		}

        return httpProp.getIData();
    }

	private void validateSecureFields(IDataMap propertiesMap) throws ConnectorConfigException {
		for (String field : SECURE_HTTP_FIELDS) {
			if(propertiesMap.containsKey(field)) {
				storeSecureData(propertiesMap, field);
			}
		}
	}

	/**
	 * Does nothing when the map is null or empty, or when either the field value or connectionName
	 * is missing. The handle uses the part of connectionName after its last ':'. For example,
	 * "folder.sub:orders" with field f gives "wm.is.admin.orders.f". When getStore returns null,
	 * nothing is stored and the map keeps the original value.
	 */
	public void storeSecureData(IDataMap propertiesMap, String field) throws ConnectorConfigException {
		if(propertiesMap == null || propertiesMap.isEmpty()) {
			return;
		}
		String secureFieldData = (String) propertiesMap.getAsString(field);
		String accountName = (String) propertiesMap.getAsString("connectionName");
		if(secureFieldData == null || accountName == null) {
			return ;
		}

		int idx = accountName.lastIndexOf(58);
		if (idx != -1) {
			accountName = accountName.substring(idx + 1);
		}
		String secureHandle = "wm.is.admin." + accountName + "." + field;
		try {
			WmSecureString securePassword = new WmSecureString(secureFieldData);
			OutboundPasswordStore store = OutboundPasswordStore.getStore();
			if (store != null) {
				store.storePassword(secureHandle, securePassword);
				propertiesMap.put(field, secureHandle);
			}
		} catch (Exception e) {
			// Any store failure is printed and rethrown; the message names the trimmed account
			// name.
			e.printStackTrace();
			throw new ConnectorConfigException("Password could not be stored " + accountName);
		}
	}

	private void validateRequiredFields(IDataMap propertiesMap) throws ConnectorConfigException {
		for (String field : REQUIRED_HTTP_FIELDS) {
			if(!propertiesMap.containsKey(field)) {
				throw new ConnectorConfigException("Missing required field " + field);
			}
		}

	}

	/**
	 * Same filtering as the FTP lister, but on "httpAccount". Here accountName holds the node-name
	 * object itself rather than its string form.
	 */
	public List<IData> listAccounts(String packageName) throws ConnectorConfigException {

		Vector<NSNode> vec = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(packageName));

		List<IData> accounts = new ArrayList<IData>();
		for (int i=0;i<vec.size();i++){
			IData data = IDataFactory.create();
			IDataMap dataMap = IDataMap.of(data);
			Object obj = vec.get(i);
			if((obj instanceof NSAccount) && ((NSAccount)obj).getNodeTypeObj().getSubType().equalsIgnoreCase("httpAccount")){
				dataMap.put("accountName", (((NSAccount)obj).getNSName()).getNodeName());
				dataMap.put("accountNsName", ((NSAccount)obj).getNSName().getFullName());
				dataMap.put("assetId", ((NSAccount)obj).getAssetId());
				accounts.add(dataMap.getIData());
			}
		}

		return accounts;
	}

	/**
	 * Returns the data of the named pub.client service, with the sessionkey
	 * fields removed from its input signature.
	 */
	  public IData getServiceSignature(String operationName) throws ConnectorConfigException {
		  // The prefix is pub.client, not pub.client.ftp. A node that is not a JavaService, or no
		  // node at all, gives null.
		  String serviceName = "pub.client";
		  NSName nsname = NSName.create(serviceName,operationName);
		  try {
			  NSNode node = NSFacade.getNSNode(nsname.getFullName());
			  if ((node instanceof JavaService)) {
				  JavaService js = (JavaService)node;
				  NSSignature sig = js.getSignature();
				  NSRecord input = sig.getInput();

				  // Fields are collected first and removed after the loop, so the collection is
				  // not changed while being iterated.
				  List<NSField> fieldsToRemove = new ArrayList<>();

				  for (NSField field : input.getFields()) {
					  if ("sessionkey".equals(field.getName())) {
						  fieldsToRemove.add(field);
					  }
				  }

// Remove using NSRecord.removeField(field)
				  fieldsToRemove.forEach(input::removeField);
				  return node.getAsData();
			  }
		  }
		  catch(Exception e) {
			  throw new ConnectorConfigException("Failed to get service signature for operation:  " + e.getMessage());
		  }
		  return null;
	}

	  /**
	   * accountName is a full namespace name. Each value of the node data is cast to String, so a
	   * non-string value raises ClassCastException, which the catch wraps like any other failure.
	   */
	  public Map<String,String> fetchAccountProperties(String accountName) throws ConnectorConfigException {
		  Map<String,String> map = new HashMap<>();
		  try {
			  NSAccount node = (NSAccount) Namespace.current().getNode(accountName);
			  NSHTTPAccount httpAccount = (NSHTTPAccount)getSpecificAccountNode(node);
			  IData data = httpAccount.getAsData();
			  IDataMap dataMap = new IDataMap(data);
			  for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
				  map.put(entry.getKey(), (String) entry.getValue());
			  }
			  return map;
		  }
		  catch(Exception e){
			  throw new ConnectorConfigException("Failed to get http account properties :  " + e.getMessage());
		  }
	  }
}
