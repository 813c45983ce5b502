/*
 * Exposes the server's FTP accounts as dynamic-variable assets: it creates, updates and deletes
 * accounts through ConnectorConfigManager under the connector type from getType, describes them as
 * property groups, and lists the ones already in the namespace. Passwords that
 * DynamicVariablesEncryptor reports as encrypted are decrypted before they reach the account
 * manager. Per-asset property keys take the form processorName.assetId.paramKey.
 * createAssetProperty builds that form and updateAsset requires and strips it, so the two must
 * stay in step. describeAssetProperties returns an unfilled template of the same fields that
 * describeAsset fills from a stored account.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.connectors.ConnectorConfigException;
import com.talrero.is.connectors.ConnectorConfigManager;
import com.talrero.is.connectors.ConnectorInfo;
import com.talrero.is.connectors.IConnector;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.PropertyType;
import com.talrero.is.dynamicvariables.assets.impl.BaseProperty;
import com.talrero.is.dynamicvariables.assets.impl.BooleanProperty;
import com.talrero.is.dynamicvariables.assets.impl.KeyAliasProperty;
import com.talrero.is.dynamicvariables.assets.impl.KeystoreAliasProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.TruststoreAliasProperty;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.util.MessageFactory;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSConnectionType;
import com.wm.lang.ns.NSFtpAccount;
import com.wm.lang.ns.NSNode;
import com.wm.util.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Has no fields of its own; every method reads shared configuration through getProcessorInfo,
 * ConnectorConfigManager.instance() or Namespace.current(), so calls can come in any order.
 */
public class FTPConnectorProcessorImpl extends PropertiesDynamicVariablesProcessor {
	
	/**
	 * The connector type passed to every ConnectorConfigManager call here, and the asset type used
	 * by describeAsset.
	 */
	@Override
	public String getType() {
		return "ftp";
	}

	@Override
	public void process(Properties props) throws DynamicVariablesException {
	}
	
	/**
	 * Returns the result of createAccount. The caller's assetMetadata map is modified in place and
	 * becomes the full account definition sent to the manager.
	 */
	@Override
	public String createAsset(Map<String, String> assetMetadata, Map<String, String> props) throws DynamicVariablesConfigException {
		// putAll overwrites on duplicate keys, so a key present in both maps takes its value from
		// props.
		assetMetadata.putAll(props);
	    try {
	    	// Only the exact key "password" is checked here, whereas updateAsset checks every key
	    	// containing "password". A value that isEncrypted rejects is passed on unchanged as
	    	// plain text.
	    	if(assetMetadata.containsKey("password")) {
                final String password = assetMetadata.get("password");
                boolean isFound = DynamicVariablesEncryptor.instance().isEncrypted(password);
                if(isFound){
                    String raw = DynamicVariablesEncryptor.instance().decryptData(password);
                    assetMetadata.put("password", raw);
                }
            }
			return ConnectorConfigManager.instance().createAccount(getType(), assetMetadata);
		} catch (ConnectorConfigException | DynamicVariablesEncryptionException e) {
			// Logs error code 202 and rethrows with only the message; the original exception is
			// not attached as a cause.
			ManifestProcessorLogger.logError(202, e.getMessage());
			throw new DynamicVariablesConfigException(e.getMessage());
		}
	}
	
	/**
	 * Every key in assetMetadata must carry the prefix processorName.assetId. and is sent to the
	 * manager with that prefix removed. For example, if the processor name is "ftpProc" and the
	 * asset id is "a1", the key "ftpProc.a1.host" is sent as "host". Returns true only when
	 * updateAccount completes; every failure throws.
	 */
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		try {
			Map<String, String> properties = new HashMap<String, String>();
			// The account is named by the namespace derived from the asset id, not by the asset id
			// itself.
			properties.put("connectionName", NSAccount.getNamespaceFromAssetId(assetId));
			String propertyKeyPrefix = getProcessorInfo().getName() + "." + assetId + ".";
	
			for (Map.Entry<String, String> entry : assetMetadata.entrySet()) {
				// One key without the prefix stops the whole update before updateAccount runs, so
				// no part of the map is applied. This exception is not caught below and so is not
				// logged with code 204.
				if(!entry.getKey().startsWith(propertyKeyPrefix)) {
					throw new DynamicVariablesConfigException(MessageFactory.formatMessage(211, entry.getKey()));
				}
				
				// The prefix check above guarantees that the cut falls exactly after the trailing
				// dot.
				String propertyKey = entry.getKey().substring(propertyKeyPrefix.length());
				String value = entry.getValue();
				// A substring match, so any stripped key that contains "password" gets the
				// decryption check, not only a key named exactly "password".
				if(propertyKey.contains("password")) {
	                boolean isFound = DynamicVariablesEncryptor.instance().isEncrypted(value);
	                if(isFound){
	                    value = DynamicVariablesEncryptor.instance().decryptData(value);
	                }
	            }
				// A stripped key named "connectionName" would replace the value set from the asset
				// id, because put overwrites.
				properties.put(propertyKey, value);
			}
			
			// All entries are sent in a single call after the whole map has passed validation.
			ConnectorConfigManager.instance().updateAccount(getType(), properties);
			return true;
	    } catch (ConnectorConfigException | DynamicVariablesEncryptionException e) {
	    	// Error code 204 is logged only for manager and encryptor failures.
	    	ManifestProcessorLogger.logError(204, e.getMessage());
		   throw new DynamicVariablesConfigException(e.getMessage());
	    }
	}

	/**
	 * Deletes the account named by connectionName in the metadata. If that entry is missing or
	 * empty, the raw assetId is used as the account name, without the namespace conversion that
	 * updateAsset applies.
	 */
	@Override
    public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
        try {
            String accountName = assetMetadata.get("connectionName");
            if(Strings.isEmpty(accountName)) {
                accountName = assetId;
            }
            ConnectorConfigManager.instance().deleteAccount(getType(), accountName);
        } catch (ConnectorConfigException e) {
            // The failure is rethrown without logging an error code, unlike createAsset and
            // updateAsset.
            throw new DynamicVariablesConfigException(e.getMessage());
        }
    }
	
	/**
	 * Builds a blank template describing every FTP account field. The assetMetadata argument is
	 * not read. Property keys here are the bare template names without the processorName.assetId.
	 * prefix that describeAsset adds.
	 */
	@Override
	public List<IAsset> describeAssetProperties(Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		String assetId = null;
		// Both the id and the name of the template asset are null, because it describes no
		// particular account.
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
		
		SimpleAssetPropertyGroup ftpGrp = new SimpleAssetPropertyGroup("DISPLAY_FTP_RESOURCE","FTP Account Information");
		// The template property name serves as both the property key and its id. Required and
		// secure flags come from the parameter enum.
		StringProperty descriptionProp = new StringProperty(NSFtpAccount.FTPAccountParam.DESCRIPTION.getTemplateProperty(),
															NSFtpAccount.FTPAccountParam.DESCRIPTION.getTemplateProperty(),
															NSFtpAccount.FTPAccountParam.DESCRIPTION.getDisplayName(),
															NSFtpAccount.FTPAccountParam.DESCRIPTION.isRequired(), 
															NSFtpAccount.FTPAccountParam.DESCRIPTION.isSecure());
	    descriptionProp.setAllowVariableSubstitution(false);
	    ftpGrp.addProperty(descriptionProp);
	    
	    StringProperty userProp = new StringProperty(NSFtpAccount.FTPAccountParam.USER.getTemplateProperty(),
	    											 NSFtpAccount.FTPAccountParam.USER.getTemplateProperty(),
	    											 NSFtpAccount.FTPAccountParam.USER.getDisplayName(),
	    											 NSFtpAccount.FTPAccountParam.USER.isRequired(), 
	    											 NSFtpAccount.FTPAccountParam.USER.isSecure());
	    userProp.setAllowVariableSubstitution(false);
	    ftpGrp.addProperty(userProp);
	    
	    StringProperty passwordProp = new StringProperty(NSFtpAccount.FTPAccountParam.PASSWORD.getTemplateProperty(),
	    												 NSFtpAccount.FTPAccountParam.PASSWORD.getTemplateProperty(),
	    												 NSFtpAccount.FTPAccountParam.PASSWORD.getDisplayName(),
	    												 NSFtpAccount.FTPAccountParam.PASSWORD.isRequired(), 
	    												 NSFtpAccount.FTPAccountParam.PASSWORD.isSecure());
	    passwordProp.setAllowVariableSubstitution(false);
	    ftpGrp.addProperty(passwordProp);
	    
	    StringProperty hostProp = new StringProperty(NSFtpAccount.FTPAccountParam.HOST.getTemplateProperty(),
	    											 NSFtpAccount.FTPAccountParam.HOST.getTemplateProperty(),
	    											 NSFtpAccount.FTPAccountParam.HOST.getDisplayName(),
	    											 NSFtpAccount.FTPAccountParam.HOST.isRequired(), 
	    											 NSFtpAccount.FTPAccountParam.HOST.isSecure());
	    hostProp.setAllowVariableSubstitution(false);
	    ftpGrp.addProperty(hostProp);
	    
	    StringProperty portProp = new StringProperty(NSFtpAccount.FTPAccountParam.PORT.getTemplateProperty(),
	    											 NSFtpAccount.FTPAccountParam.PORT.getTemplateProperty(),
	    											 NSFtpAccount.FTPAccountParam.PORT.getDisplayName(),
	    											 NSFtpAccount.FTPAccountParam.PORT.isRequired(), 
	    											 NSFtpAccount.FTPAccountParam.PORT.isSecure());
	    portProp.setAllowVariableSubstitution(false);
	    ftpGrp.addProperty(portProp);
	    
	    StringProperty ftpTimeout = new StringProperty(NSFtpAccount.FTPAccountParam.TIMEOUT.getTemplateProperty(),
	    											   NSFtpAccount.FTPAccountParam.TIMEOUT.getTemplateProperty(),
	    											   NSFtpAccount.FTPAccountParam.TIMEOUT.getDisplayName(),
	    											   NSFtpAccount.FTPAccountParam.TIMEOUT.isRequired(), 
	    											   NSFtpAccount.FTPAccountParam.TIMEOUT.isSecure());
	    // Only the template gets this default of 60. describeAsset shows whatever timeout value is
	    // stored.
	    ftpTimeout.setDefaultValue(Integer.toString(60));
	    ftpTimeout.setAllowVariableSubstitution(false);
	    ftpGrp.addProperty(ftpTimeout);
	    
	    simpleAsset.addPropertyGroup(ftpGrp);
		
		// Neither boolean property in this group calls setAllowVariableSubstitution, so both keep
		// whatever the property class sets by default.
		SimpleAssetPropertyGroup sslGrp = new SimpleAssetPropertyGroup("DISPLAY_SSL_CONFIG","FTP SSL CONFIGURATION");
		sslGrp.addProperty(new BooleanProperty(NSFtpAccount.FTPAccountParam.SSL_CONFIG.getTemplateProperty(),
		  									   NSFtpAccount.FTPAccountParam.SSL_CONFIG.getTemplateProperty(),
				  							   NSFtpAccount.FTPAccountParam.SSL_CONFIG.getDisplayName(),
				  							   NSFtpAccount.FTPAccountParam.SSL_CONFIG.isRequired(), 
				  							   NSFtpAccount.FTPAccountParam.SSL_CONFIG.isSecure()));
		
		sslGrp.addProperty(new BooleanProperty(NSFtpAccount.FTPAccountParam.SECURE_DATA.getTemplateProperty(), 
											   NSFtpAccount.FTPAccountParam.SECURE_DATA.getTemplateProperty(),
				  							   NSFtpAccount.FTPAccountParam.SECURE_DATA.getDisplayName(),
				  							   NSFtpAccount.FTPAccountParam.SECURE_DATA.isRequired(), 
				  							   NSFtpAccount.FTPAccountParam.SECURE_DATA.isSecure()));
		
		KeystoreAliasProperty keystoreAlias = new KeystoreAliasProperty(NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(), 
																		NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(),
																		NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.getDisplayName(),
																		NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.isRequired(), 
																		NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.isSecure());
		keystoreAlias.setAllowVariableSubstitution(false);
		sslGrp.addProperty(keystoreAlias);
		
		KeyAliasProperty keyAlias = new KeyAliasProperty(NSFtpAccount.FTPAccountParam.KEY_ALIAS.getTemplateProperty(),
														 NSFtpAccount.FTPAccountParam.KEY_ALIAS.getTemplateProperty(),
														 NSFtpAccount.FTPAccountParam.KEY_ALIAS.getDisplayName(),
														 NSFtpAccount.FTPAccountParam.KEY_ALIAS.isRequired(),
														 NSFtpAccount.FTPAccountParam.KEY_ALIAS.isSecure());
		keyAlias.setAllowVariableSubstitution(false);
		sslGrp.addProperty(keyAlias);
		
		TruststoreAliasProperty truststoreAlias = new TruststoreAliasProperty(NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty(),
				NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty(),
				NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.getDisplayName(),
				NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.isRequired(), 
				NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.isSecure());
		truststoreAlias.setAllowVariableSubstitution(false);
		sslGrp.addProperty(truststoreAlias);
	    
	    simpleAsset.addPropertyGroup(sslGrp);
	    
	    // Always a one-element list holding the template asset.
	    List<IAsset> list = new ArrayList<IAsset>();
	    list.add(simpleAsset);
		return list;
	}
	
	/**
	 * Describes one existing account, with its stored values as each property's default value.
	 * Throws unless the namespace node for the asset id exists and has subtype "ftpAccount".
	 */
	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		NSNode node = Namespace.current().getNode(NSAccount.getNamespaceFromAssetId(assetId));
		if(node != null && "ftpAccount".equals(node.getNodeTypeObj().getSubType())) {
			IData data = node.getAsData();
			IDataCursor cur = null;
			if(data != null) {
				// Field values come from the "accountDetails" record inside the node data, and all
				// reads below use this cursor.
				IData accountData = IDataUtil.getIData(data.getCursor(), "accountDetails");
				cur = accountData.getCursor();
			}

			// The account object is used only for the connection name, which becomes the asset's
			// display name.
			NSAccount account = NSFtpAccount.create(Namespace.current(), node.getAsData());
			SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getType(), assetId, account.getConnectionName());
            
			SimpleAssetPropertyGroup ftpGroup = new SimpleAssetPropertyGroup("DISPLAY_FTP_RESOURCE","FTP Account Information");
			// Each property goes through createAssetProperty, so its key carries the prefix that
			// updateAsset expects when the values come back for an update.
			ftpGroup.addProperty(createAssetProperty(PropertyType.STRING, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.DESCRIPTION.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.DESCRIPTION.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.DESCRIPTION.isRequired(),
													 NSFtpAccount.FTPAccountParam.DESCRIPTION.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.DESCRIPTION.getTemplateProperty())));
			ftpGroup.addProperty(createAssetProperty(PropertyType.STRING, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.USER.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.USER.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.USER.isRequired(),
													 NSFtpAccount.FTPAccountParam.USER.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.USER.getTemplateProperty())));
			// The password is read exactly as stored, and the property is marked secret according
			// to PASSWORD.isSecure().
			ftpGroup.addProperty(createAssetProperty(PropertyType.STRING, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.PASSWORD.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.PASSWORD.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.PASSWORD.isRequired(),
													 NSFtpAccount.FTPAccountParam.PASSWORD.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.PASSWORD.getTemplateProperty())));
			ftpGroup.addProperty(createAssetProperty(PropertyType.STRING, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.HOST.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.HOST.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.HOST.isRequired(),
													 NSFtpAccount.FTPAccountParam.HOST.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.HOST.getTemplateProperty())));
			ftpGroup.addProperty(createAssetProperty(PropertyType.STRING, 
													 assetId, 
													 NSFtpAccount.FTPAccountParam.PORT.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.PORT.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.PORT.isRequired(),
													 NSFtpAccount.FTPAccountParam.PORT.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.PORT.getTemplateProperty())));
			ftpGroup.addProperty(createAssetProperty(PropertyType.STRING, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.TIMEOUT.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.TIMEOUT.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.TIMEOUT.isRequired(),
													 NSFtpAccount.FTPAccountParam.TIMEOUT.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.TIMEOUT.getTemplateProperty())));
			
			simpleAsset.addPropertyGroup(ftpGroup);
			
			SimpleAssetPropertyGroup sslGroup = new SimpleAssetPropertyGroup("DISPLAY_SSL_CONFIG","FTP SSL CONFIGURATION");
			// Boolean values are read as strings and parsed in createAssetProperty. A missing
			// value or anything other than "true", in any case, becomes false.
			sslGroup.addProperty(createAssetProperty(PropertyType.BOOLEAN, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.SSL_CONFIG.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.SSL_CONFIG.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.SSL_CONFIG.isRequired(),
													 NSFtpAccount.FTPAccountParam.SSL_CONFIG.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.SSL_CONFIG.getTemplateProperty())));
			sslGroup.addProperty(createAssetProperty(PropertyType.BOOLEAN, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.SECURE_DATA.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.SECURE_DATA.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.SECURE_DATA.isRequired(),
													 NSFtpAccount.FTPAccountParam.SECURE_DATA.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.SECURE_DATA.getTemplateProperty())));
			sslGroup.addProperty(createAssetProperty(PropertyType.KEYSTORE_ALIAS, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.isRequired(),
													 NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty())));
			sslGroup.addProperty(createAssetProperty(PropertyType.KEY_ALIAS, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.KEY_ALIAS.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.KEY_ALIAS.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.KEY_ALIAS.isRequired(),
													 NSFtpAccount.FTPAccountParam.KEY_ALIAS.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.KEY_ALIAS.getTemplateProperty())));
			sslGroup.addProperty(createAssetProperty(PropertyType.TRUSTSTORE_ALIAS, 
													 assetId,
													 NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty(),
													 NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.getDisplayName(),
													 NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.isRequired(),
													 NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.isSecure(),
													 IDataUtil.getString(cur,NSFtpAccount.FTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty())));
			
			simpleAsset.addPropertyGroup(sslGroup);
			
			// The cursor is released only after every field has been read.
			cur.destroy();
			return simpleAsset;
		} else { 
			// Covers both a missing node and a node of another subtype.
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no FTP account exist with this assetId.");
		}
	}
	
	/**
	 * Builds the key with MessageFormat. For processor name "ftpProc", asset id "a1" and key
	 * "host", the key is "ftpProc.a1.host", which is also the property's id. Variable substitution
	 * is turned off for every property, and the given value becomes its default.
	 */
	private BaseProperty<?> createAssetProperty(PropertyType type, String assetId, String key, String displayName, boolean isRequired, boolean isSecret, String value){
		String propertyKey = MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName() ,assetId, key);
		BaseProperty<?> p;
		switch(type) {
			case BOOLEAN:{
				BooleanProperty boolProp = new BooleanProperty(propertyKey,propertyKey,displayName,isRequired,isSecret);
				boolProp.setAllowVariableSubstitution(false);
				// parseBoolean returns false for null, so an absent value shows as unchecked.
				boolProp.setDefaultValue(Boolean.parseBoolean(value));
				p = boolProp;
				break;
			}
			case KEYSTORE_ALIAS:{
				KeystoreAliasProperty keystoreProp = new KeystoreAliasProperty(propertyKey,propertyKey,displayName,isRequired,isSecret);
				keystoreProp.setAllowVariableSubstitution(false);
				keystoreProp.setDefaultValue(value);
				p = keystoreProp;
				break;
			}
			case KEY_ALIAS:{
				KeyAliasProperty keyaliasProp = new KeyAliasProperty(propertyKey,propertyKey,displayName,isRequired,isSecret);
				keyaliasProp.setAllowVariableSubstitution(false);
				keyaliasProp.setDefaultValue(value);
				p = keyaliasProp;
				break;
			}
			case TRUSTSTORE_ALIAS:{
				TruststoreAliasProperty truststoreProp = new TruststoreAliasProperty(propertyKey,propertyKey,displayName,isRequired,isSecret);
				truststoreProp.setAllowVariableSubstitution(false);
				truststoreProp.setDefaultValue(value);
				p = truststoreProp;
				break;
			}
			// STRING and any PropertyType not listed above produce a string property.
			case STRING:
			default:
			{
				StringProperty strProp = new StringProperty(propertyKey,propertyKey,displayName,isRequired,isSecret);
				strProp.setAllowVariableSubstitution(false);
				strProp.setDefaultValue(value);
				p = strProp;
				break;
			}
		}
		return p;
    }
	
	/**
	 * Lists all FTP accounts in the namespace, each tagged with the package that holds it and with
	 * connector metadata. Returns an empty list when there are none.
	 */
	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
		// The connector info is looked up once and applied to every asset in the loop.
		IConnector connector = ConnectorConfigManager.instance().getConnector(getType());
		ConnectorInfo connectorInfo = connector.getConnectorInfo();
		IData[] nodes = Namespace.current().getNodeList(NSConnectionType.create("ftpAccount"));
		
		// A null or empty node array skips the loop and yields an empty list.
		if(nodes != null && nodes.length > 0) {
			for (IData node : nodes) {
				IDataMap nodeMap = IDataMap.of(node);
				String nodeName = nodeMap.getAsString("nsname");
				String packageName = nodeMap.getAsString("package");
				// Each entry is looked up again by its nsname to get the NSNode needed for the
				// subtype check and for building the account.
				NSNode nd = Namespace.current().getNode(nodeName);
				// The subtype is checked again for each node, so only nodes whose subtype is
				// "ftpAccount" become assets.
				if("ftpAccount".equals(nd.getNodeTypeObj().getSubType())) {
					NSAccount account = NSFtpAccount.create(Namespace.current(), nd.getAsData());
					// Unlike describeAsset, this takes the asset type from the account and passes
					// null as the fourth argument.
					SimpleAsset sa = new SimpleAsset(account.getType(), 
                                                    account.getAssetId(), 
                                                    account.getConnectionName(), 
                                                    null, 
                                                    getProcessorInfo().getCategory());
					// The package name from the node list entry is kept as source metadata.
					sa.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, packageName);
	                connectorInfo.addConnectorMetadata(sa);
	                assetList.add(sa);
				}
			}
		}
		return assetList;
	}
}
