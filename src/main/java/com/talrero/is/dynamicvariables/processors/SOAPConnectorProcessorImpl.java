/*
 * Exposes SOAP accounts from the server namespace as dynamic-variable assets, and hands account
 * creation, update and deletion to ConnectorConfigManager under the "soap" type. listAssets scans
 * the namespace for SOAP connection nodes and turns each into a light asset tagged with its
 * package and connector metadata. getAsset fetches one account's stored properties and lays them
 * out in four property groups. describeAsset (for a named account) and describeAssetProperties
 * (with no id, for a template) both go through getAsset. The Properties-based process hook does
 * nothing for this type.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.connectors.ConnectorConfigException;
import com.talrero.is.connectors.ConnectorConfigManager;
import com.talrero.is.connectors.ConnectorInfo;
import com.talrero.is.connectors.IConnector;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSConnectionType;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSoapAccount;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SOAPConnectorProcessorImpl extends PropertiesDynamicVariablesProcessor {
	@Override
	public String getType() {
		// The same key selects the connector in every ConnectorConfigManager call in this class,
		// so changing it redirects all account operations.
		return "soap";
	}

	/**
	 * Properties-driven processing is a no-op here; in this class SOAP accounts change only
	 * through the create, update and remove asset methods.
	 */
	@Override
	public void process(Properties p) throws DynamicVariablesException {
	}

	/**
	 * Passes the whole metadata map to the manager and returns true on success. Any failure is
	 * logged with code 204 and rethrown carrying only the original message.
	 */
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		try {
            ConnectorConfigManager.instance().updateAccount(getType(), assetMetadata);
            return true;			
		} catch (Exception e) {
			ManifestProcessorLogger.logError(204, e.getMessage());
			throw new DynamicVariablesConfigException(e.getMessage());
		}
	}
	
	 /**
	  * Merges the property values into the caller's metadata map, so the caller sees that map
	  * changed and a property wins over metadata on a shared key. The manager then creates the
	  * account, and its returned id is passed back.
	  */
	 @Override
	 public String createAsset(Map<String, String> assetMetadata, Map<String, String> properties) throws DynamicVariablesConfigException {
       
		 assetMetadata.putAll(properties);		

		 try {
	            return ConnectorConfigManager.instance().createAccount(getType(), assetMetadata);
	        } catch (ConnectorConfigException e) {
	            // A configuration failure is logged at info level with code 202 and signalled by a
	            // null return instead of an exception, so callers must check for null.
	            ManifestProcessorLogger.logInfo(202,e.getMessage());
	            return null;
	        }
	    }
	
	@Override
	public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {	
        // The account to delete is named by the connectionName entry, falling back to the asset id
        // when that entry is empty; e.g. metadata without connectionName and id "a1" deletes "a1".
        String accountName = assetMetadata.get("connectionName");
        
        if (Strings.isEmpty(accountName)) {
            accountName = assetId;
        }       
        
         
        try {
            ConnectorConfigManager.instance().deleteAccount(getType(), accountName);
        } catch (Exception e) {
            // Unlike updateAsset, the whole exception is wrapped here, so its cause is kept.
            throw new DynamicVariablesConfigException(e);
        }
	}

	/* 
	 * Lists the SOAP account assets found in the namespace.
	 */
	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();

		// Connector info is fetched once and used to stamp connector metadata onto every asset
		// built in the loop.
		IConnector connector = ConnectorConfigManager.instance().getConnector(getType()); 
		ConnectorInfo connectorInfo = connector.getConnectorInfo();
		
		// Asks the namespace for nodes of the SOAP connection type; a null result skips the loop
		// and yields an empty list.
		IData[] nodes = Namespace.current().getNodeList(NSConnectionType.create(NSSoapAccount.subType));
		if (nodes != null) {
			for (IData node : nodes) {
				IDataMap nodeMap = IDataMap.of(node);

				String nodeName = nodeMap.getAsString("nsname");
				String packageName = nodeMap.getAsString("package");
				// Each summary entry only gives the name and package, so the full node is looked
				// up and its subtype checked again; nodes whose subtype differs are skipped.
				NSNode nsNode = Namespace.current().getNode(nodeName);
				if (NSSoapAccount.subType.equals(nsNode.getNodeTypeObj().getSubType())) {
					NSAccount account = NSSoapAccount.create( Namespace.current(), nsNode.getAsData());
					// The node's namespace name becomes the asset id, and the account's type and
					// connection name are also carried on the asset.
					String assetId = account.getNSName().getValue();				
					SimpleAsset asset =  new SimpleAsset(account.getType(), assetId, account.getConnectionName(), null, getProcessorInfo().getCategory());
					asset.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, packageName);	
					connectorInfo.addConnectorMetadata(asset);
					assetList.add(asset);
				}
			}
		}
		return assetList;
		
	}

	/**
	 * Create template properties for SOAP account asset
	 *
	 * @param assetMetadata (optional)
	 * @return List of template properties
	 */
	@Override
	public List<IAsset> describeAssetProperties(Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		// A null id makes getAsset skip id conversion and ask the manager with a null namespace
		// name, yielding the template asset, which is returned as a single-element list.
		IAsset simpleAsset = getAsset(null);
		List<IAsset> list = new ArrayList<IAsset>();
		list.add(simpleAsset);
		return list;
		
	}
	
	/**
	 * Generates an asset using the asset id
	 *
	 * @param assetId id of the asset
	 * @return asset object of this account
	 */
	@Override

	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		// Empty ids are rejected here because getAsset treats an empty id as a template request
		// rather than a lookup of a real account.
		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null or empty.");
		}
		return getAsset(assetId);
	}
	
	/**
	 * Retrieves account properties and generates an asset object
	 *
	 * @param assetId (optional)
	 * @return Asset object of this account
	 * @throws DynamicVariablesConfigException
	 */
	public IAsset getAsset(String assetId) throws DynamicVariablesConfigException {
		// With no id, the null or empty value is passed to the manager unchanged; otherwise the
		// asset id is first converted to a namespace name.
		String nodeNSName = assetId;
		
		try {
			if(!Strings.isEmpty(assetId)) {
				nodeNSName = NSAccount.getNamespaceFromAssetId(assetId);
			}
			Map<String, String> accountParam = ConnectorConfigManager.instance().fetchAccountProperties(getType(), nodeNSName);
			// The asset is keyed by the namespace name, not the raw asset id, and takes its
			// connection name from the fetched properties.
			SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), nodeNSName, accountParam.get("connectionName"));
			SimpleAssetPropertyGroup soapAccountInfoGroup = new SimpleAssetPropertyGroup("SOAP Account Information","SOAP Account Information");
			
			// Every property follows one pattern: the parameter's template property serves as both
			// the property id and the key into accountParam. The enum name is the property name,
			// and the display name and required and secure flags come from the same constant. For
			// example, DESCRIPTION's value is accountParam.get(DESCRIPTION.getTemplateProperty()).
			soapAccountInfoGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.DESCRIPTION.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.DESCRIPTION.name(), NSSoapAccount.SOAPAccountParam.DESCRIPTION.getDisplayName(), NSSoapAccount.SOAPAccountParam.DESCRIPTION.isRequired(), NSSoapAccount.SOAPAccountParam.DESCRIPTION.isSecure(),accountParam.get(NSSoapAccount.SOAPAccountParam.DESCRIPTION.getTemplateProperty())));
			
//			Add all these properties to simple asset
			simpleAsset.addPropertyGroup(soapAccountInfoGroup);
			
			// Transport-level settings in order: type, user, password, keystore alias and key
			// alias. Whether the password is marked secret comes from its enum constant, not from
			// this code.
			SimpleAssetPropertyGroup authTransportGroup = new SimpleAssetPropertyGroup("SOAP Auth Transport Configuration","SOAP Auth Transport Configuration");
			
			authTransportGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.TRANSPORT_TYPE.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.TRANSPORT_TYPE.name(), NSSoapAccount.SOAPAccountParam.TRANSPORT_TYPE.getDisplayName(), NSSoapAccount.SOAPAccountParam.TRANSPORT_TYPE.isRequired(), NSSoapAccount.SOAPAccountParam.TRANSPORT_TYPE.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.TRANSPORT_TYPE.getTemplateProperty())));
			
			authTransportGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.TRANSPORT_USER.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.TRANSPORT_USER.name(), NSSoapAccount.SOAPAccountParam.TRANSPORT_USER.getDisplayName(), NSSoapAccount.SOAPAccountParam.TRANSPORT_USER.isRequired(), NSSoapAccount.SOAPAccountParam.TRANSPORT_USER.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.TRANSPORT_USER.getTemplateProperty())));
			
			authTransportGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.TRANSPORT_PASS.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.TRANSPORT_PASS.name(), NSSoapAccount.SOAPAccountParam.TRANSPORT_PASS.getDisplayName(), NSSoapAccount.SOAPAccountParam.TRANSPORT_PASS.isRequired(), NSSoapAccount.SOAPAccountParam.TRANSPORT_PASS.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.TRANSPORT_PASS.getTemplateProperty())));
			
			authTransportGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS.name(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS.getDisplayName(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS.isRequired(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEYSTORE_ALIAS.getTemplateProperty())));
			
			authTransportGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEY_ALIAS.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEY_ALIAS.name(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEY_ALIAS.getDisplayName(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEY_ALIAS.isRequired(), NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEY_ALIAS.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.TRANSPORT_SERVER_CERTS_KEY_ALIAS.getTemplateProperty())));
//			Add all these properties to simple asset
			simpleAsset.addPropertyGroup(authTransportGroup);
			
			// Message-level security mirrors the transport group, but has no type entry.
			SimpleAssetPropertyGroup authMessageGroup = new SimpleAssetPropertyGroup("SOAP Auth Message Configuration","SOAP Auth Message Configuration");
			
			authMessageGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.MESSAGE_USER.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.MESSAGE_USER.name(), NSSoapAccount.SOAPAccountParam.MESSAGE_USER.getDisplayName(), NSSoapAccount.SOAPAccountParam.MESSAGE_USER.isRequired(), NSSoapAccount.SOAPAccountParam.MESSAGE_USER.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.MESSAGE_USER.getTemplateProperty())));
			
			authMessageGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.MESSAGE_PASS.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.MESSAGE_PASS.name(), NSSoapAccount.SOAPAccountParam.MESSAGE_PASS.getDisplayName(), NSSoapAccount.SOAPAccountParam.MESSAGE_PASS.isRequired(), NSSoapAccount.SOAPAccountParam.MESSAGE_PASS.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.MESSAGE_PASS.getTemplateProperty())));
			
			authMessageGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS.name(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS.getDisplayName(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS.isRequired(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEYSTORE_ALIAS.getTemplateProperty())));
			
			authMessageGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEY_ALIAS.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEY_ALIAS.name(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEY_ALIAS.getDisplayName(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEY_ALIAS.isRequired(), NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEY_ALIAS.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.MESSAGE_SERVER_CERTS_KEY_ALIAS.getTemplateProperty())));
			
//			Add all these properties to simple asset
			simpleAsset.addPropertyGroup(authMessageGroup);
			
			// Connection settings: timeout, port and URL.
			SimpleAssetPropertyGroup connectionGroup = new SimpleAssetPropertyGroup("SOAP Connection Configuration","SOAP Connection Configuration");
			
			connectionGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.TIMEOUT.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.TIMEOUT.name(), NSSoapAccount.SOAPAccountParam.TIMEOUT.getDisplayName(), NSSoapAccount.SOAPAccountParam.TIMEOUT.isRequired(), NSSoapAccount.SOAPAccountParam.TIMEOUT.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.TIMEOUT.getTemplateProperty())));
			
			connectionGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.PORT.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.PORT.name(), NSSoapAccount.SOAPAccountParam.PORT.getDisplayName(), NSSoapAccount.SOAPAccountParam.PORT.isRequired(), NSSoapAccount.SOAPAccountParam.PORT.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.PORT.getTemplateProperty())));
			
			connectionGroup.addProperty(createAssetProperty(NSSoapAccount.SOAPAccountParam.URL.getTemplateProperty(), NSSoapAccount.SOAPAccountParam.URL.name(), NSSoapAccount.SOAPAccountParam.URL.getDisplayName(), NSSoapAccount.SOAPAccountParam.URL.isRequired(), NSSoapAccount.SOAPAccountParam.URL.isSecure(), accountParam.get(NSSoapAccount.SOAPAccountParam.URL.getTemplateProperty())));
			
			//Add all these properties to simple asset
			simpleAsset.addPropertyGroup(connectionGroup);
			return simpleAsset;
			
		} catch (Exception e) {
			// Any failure, including one from fetching the account properties, surfaces as a
			// config exception carrying only the message, not the cause.
			throw new DynamicVariablesConfigException(e.getMessage());
		}
   }


	/**
	 * Builds a string property from one parameter's descriptors. An empty value leaves the
	 * property without a value instead of setting an empty string, so absent account settings stay
	 * unset.
	 */
	private StringProperty createAssetProperty(String id, String name, String displayName, boolean isRequired, boolean isSecret, String value) {
		StringProperty property = new StringProperty(id, name, displayName, isRequired, isSecret);
		if (!Strings.isEmpty(value))
			property.setValue(value);

		return property;
	}
	
	public static IData getServices(IData data) {
		return null;
	}
}
