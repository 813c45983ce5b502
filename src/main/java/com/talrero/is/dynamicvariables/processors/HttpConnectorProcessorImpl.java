/*
 * Maps HTTP account connections onto the dynamic-variables asset model: the "http" type returned
 * by getType is passed to every ConnectorConfigManager call that creates, updates, fetches or
 * deletes an account. describeAssetProperties returns the editable property schema with no values,
 * while describeAsset fills that same schema from one account's stored properties. listAssets
 * builds lightweight asset entries by walking the server Namespace for HTTP account nodes.
 * Connector failures are turned into DynamicVariablesConfigException, and the create and update
 * paths also log a numeric error code first.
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
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSConnectionType;
import com.wm.lang.ns.NSHTTPAccount;
import com.wm.lang.ns.NSNode;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Each asset here is one HTTP account, identified by an asset id from which NSAccount derives the
 * namespace name.
 */
public class HttpConnectorProcessorImpl extends PropertiesDynamicVariablesProcessor {


	/**
	 * The returned key selects the connector inside ConnectorConfigManager, so changing it
	 * redirects every create, update, fetch, delete and listing lookup in this class.
	 */
	@Override
	public String getType() {
		return "http";
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {

	}

	/**
	 * Returns whatever account identifier ConnectorConfigManager.createAccount reports for the new
	 * account.
	 */
	@Override
	public String createAsset(Map<String, String> assetMetadata, Map<String, String> properties) throws DynamicVariablesConfigException {
		// This writes into the caller's metadata map, and on a shared key the property value
		// replaces the metadata value, so the connector receives one merged map.
		assetMetadata.putAll(properties);
		try {

			// The merged map goes to the connector unchanged; no key prefixes are stripped here,
			// unlike in updateAsset.
			return ConnectorConfigManager.instance().createAccount(getType(), assetMetadata);
		} catch (ConnectorConfigException e){
			// Error code 202 is logged before the exception is wrapped; the original exception is
			// kept as the cause.
			ManifestProcessorLogger.logError(202, e.getMessage());
			throw new DynamicVariablesConfigException(e);
		}
	}	

	/**
	 * Metadata keys arrive fully qualified as "<processor name>.<assetId>.<property>" and are
	 * reduced to bare property names before the account is updated; returns true on success and
	 * throws instead of returning false.
	 */
	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {

		try {
			// The map sent to the connector is always seeded with the account's namespace name
			// under "connectionName", which identifies the account being updated.
			Map<String, String> properties = new HashMap<>();
			// The namespace name is derived from the asset id, not read from the metadata.
			properties.put("connectionName", NSAccount.getNamespaceFromAssetId(assetId));				
			// With processor name "N" and asset id "a1" the prefix is "N.a1.", five characters
			// long.
			String propertyKeyPrefix = getProcessorInfo().getName() + "." +  assetId + ".";
			for(Map.Entry<String, String> entry : assetMetadata.entrySet()) {
				// The prefix is removed by length alone, so with the prefix above the key
				// "N.a1.url" becomes "url"; the key's actual start is not compared against the
				// prefix.
				String propertyKey = entry.getKey().substring(propertyKeyPrefix.length());
				String value = entry.getValue();
				// The match is case-sensitive and on a substring, so any stripped key containing
				// lowercase "password" goes through the encryption check.
				if(propertyKey.contains("password")) {
					// Password values may arrive already encrypted; decrypt them before updating the account
					boolean encrypted = DynamicVariablesEncryptor.instance().isEncrypted(value);
					// Values not recognized as encrypted are passed through unchanged, so plain
					// and encrypted passwords are both accepted.
					if(encrypted) {
						value = DynamicVariablesEncryptor.instance().decryptData(value);
					}
				}
				// A stripped key equal to "connectionName" would overwrite the value seeded before
				// the loop.
				properties.put(propertyKey, value);
			}
			// Only the stripped, decrypted map is sent; assetMetadata itself is left unmodified.
			ConnectorConfigManager.instance().updateAccount(getType(), properties);
			return true;
		} catch (ConnectorConfigException e) {
			// Connector and decryption failures are both logged with code 204 and rethrown
			// carrying only the message, so the original cause is not attached.
			ManifestProcessorLogger.logError(204, e.getMessage());
			throw new DynamicVariablesConfigException(e.getMessage());
		} catch (DynamicVariablesEncryptionException e) {
			ManifestProcessorLogger.logError(204, e.getMessage());
			throw new DynamicVariablesConfigException(e.getMessage());
		}

	}

	/**
	 * Deletes the HTTP account named in the metadata, falling back to the asset id as the account
	 * name; failures are rethrown without logging.
	 */
	@Override
	public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {

		try {
			// A "connectionName" entry in the metadata takes priority over the asset id as the
			// account to delete.
			String accountName = assetMetadata.get("connectionName");
			// When the entry is missing or empty the raw asset id is used as the account name
			// as-is, with no namespace conversion as done in updateAsset.
			if(Strings.isEmpty(accountName))
				accountName = assetId;

			// Any ConnectorConfigException from the deletion is rethrown carrying only its
			// message.
			ConnectorConfigManager.instance().deleteAccount(getType(), accountName);
		} catch (ConnectorConfigException e) {
			throw new DynamicVariablesConfigException(e.getMessage());

		}
	}

	/**
	 * Returns a one-element list holding the property schema used when creating an HTTP account:
	 * two groups of string properties with no values and, for choice fields, their allowed
	 * options.
	 */
	@Override
	public List<IAsset> describeAssetProperties(Map<String, String> assetMetadata) throws DynamicVariablesConfigException {

		/* CREATE ASSET object and property groups */
		String assetId = null;
		// The id and name are null because this asset describes the property set rather than any
		// stored account.
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
		// The group id and label here match those built in describeAsset, so the empty schema and
		// a filled-in account share the same layout.
		SimpleAssetPropertyGroup httpGrp = new SimpleAssetPropertyGroup("DISPLAY_HTTP_RESOURCE", "HTTP Account Information"); 

		// HTTP Resource Group
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.URL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.URL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.URL.getDisplayName(), NSHTTPAccount.HTTPAccountParam.URL.isRequired(), NSHTTPAccount.HTTPAccountParam.URL.isSecure(), null, null, null));
		// The authentication type is restricted to "basic" and "bearer"; unlike the other choice
		// fields it has no empty option.
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.AUTH.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.AUTH.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.AUTH.getDisplayName(), NSHTTPAccount.HTTPAccountParam.AUTH.isRequired(), NSHTTPAccount.HTTPAccountParam.AUTH.isSecure(), null, null, Arrays.asList("basic", "bearer")));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.isRequired(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.isSecure(), null, null, null));
		// A leading empty string in an option list lets the field stay unset in addition to the
		// listed choices.
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.NEWSESSION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.getDisplayName(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.isRequired(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.isSecure(), null, null, Arrays.asList("", "yes", "no")));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getDisplayName(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.isRequired(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.isSecure(), null, null, Arrays.asList("", "true", "false")));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getDisplayName(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.isRequired(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.isSecure(), null, null, Arrays.asList("", "true","false")));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getDisplayName(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.isRequired(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.isSecure(), null, null, null));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.isRequired(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.isSecure(), null, null, null));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.isRequired(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.isSecure(), null, null, null));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.isRequired(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.isSecure(), null, null, Arrays.asList("","yes", "no")));
		// Groups are added in display order: connection settings first, then credentials and key
		// or trust material.
		simpleAsset.addPropertyGroup(httpGrp);

		// HTTP SSL Configuration
		SimpleAssetPropertyGroup sslGrp = new SimpleAssetPropertyGroup("DISPLAY_SSL_CONFIG", "HTTP Auth Configuration");
		// Each property's id and name are both the parameter's template property key, which is
		// also the key used when values are looked up in describeAsset.
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.USER.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.USER.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.USER.getDisplayName(), NSHTTPAccount.HTTPAccountParam.USER.isRequired(), NSHTTPAccount.HTTPAccountParam.USER.isSecure(), null, null, null));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.PASSWORD.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.PASSWORD.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.PASSWORD.getDisplayName(), NSHTTPAccount.HTTPAccountParam.PASSWORD.isRequired(), NSHTTPAccount.HTTPAccountParam.PASSWORD.isSecure(), null, null, null));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.TOKEN.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TOKEN.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TOKEN.getDisplayName(), NSHTTPAccount.HTTPAccountParam.TOKEN.isRequired(), NSHTTPAccount.HTTPAccountParam.TOKEN.isSecure(), null, null, null));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getDisplayName(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.isRequired(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.isSecure(), null, null, null));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getDisplayName(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.isRequired(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.isSecure(), null, null, null));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getDisplayName(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.isRequired(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.isSecure(), null, null, null));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getDisplayName(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.isRequired(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.isSecure(), null, null, null));
		simpleAsset.addPropertyGroup(sslGrp);

		// The list always holds exactly one asset.
		List<IAsset> list = new ArrayList<>();
		list.add(simpleAsset);

		return list;
	}	

	/**
	 * Builds the same two property groups as describeAssetProperties but fills each property with
	 * the account's stored value, keyed by the parameter's template property, and attaches no
	 * option lists.
	 */
	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {

		String nodeNSName = null;
		// With an empty asset id the namespace name stays null and null is what gets passed to the
		// connector fetch.
		if(!Strings.isEmpty(assetId)) {
			nodeNSName = NSAccount.getNamespaceFromAssetId(assetId);
		}

		/* GET properties for Account or Alias */
		Map<String, String> accountParam = new HashMap<>();
		try {
			// The returned map is keyed by template property names, matching the lookups used to
			// fill each property below.
			accountParam = ConnectorConfigManager.instance().fetchAccountProperties(getType(), nodeNSName);
		} catch (Exception e) {
		}

		/* CREATE ASSET object and property groups */
		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
		// The group ids and labels repeat those in describeAssetProperties so both views present
		// identical structure.
		SimpleAssetPropertyGroup httpGrp = new SimpleAssetPropertyGroup("DISPLAY_HTTP_RESOURCE", "HTTP Account Information"); 

		// HTTP Resource Group
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.URL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.URL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.URL.getDisplayName(), NSHTTPAccount.HTTPAccountParam.URL.isRequired(), NSHTTPAccount.HTTPAccountParam.URL.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.URL.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.AUTH.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.AUTH.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.AUTH.getDisplayName(), NSHTTPAccount.HTTPAccountParam.AUTH.isRequired(),  NSHTTPAccount.HTTPAccountParam.AUTH.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.AUTH.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.isRequired(), NSHTTPAccount.HTTPAccountParam.TIMEOUT.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.TIMEOUT.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.NEWSESSION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.getDisplayName(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.isRequired(), NSHTTPAccount.HTTPAccountParam.NEWSESSION.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.NEWSESSION.getTemplateProperty())));       		
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getDisplayName(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.isRequired(), NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.HOSTNAMEVERIFICATION.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getDisplayName(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.isRequired(), NSHTTPAccount.HTTPAccountParam.CHECK_CRL.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.CHECK_CRL.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getDisplayName(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.isRequired(), NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.MAXKEEPALIVECONNECTION.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.isRequired(), NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.KEEPALIVETIMEOUT.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.isRequired(), NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.CONNECT_TIMEOUT.getTemplateProperty())));
		httpGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getDisplayName(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.isRequired(), NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.FOLLOWREDIRECT.getTemplateProperty())));
		simpleAsset.addPropertyGroup(httpGrp);

		// HTTP SSL Configuration
		SimpleAssetPropertyGroup sslGrp = new SimpleAssetPropertyGroup("DISPLAY_SSL_CONFIG", "HTTP Auth Configuration");
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.USER.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.USER.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.USER.getDisplayName(), NSHTTPAccount.HTTPAccountParam.USER.isRequired(), NSHTTPAccount.HTTPAccountParam.USER.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.USER.getTemplateProperty())));
		// The password property is marked secure or not by the parameter's isSecure flag; the
		// stored value is passed in as fetched.
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.PASSWORD.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.PASSWORD.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.PASSWORD.getDisplayName(), NSHTTPAccount.HTTPAccountParam.PASSWORD.isRequired(), NSHTTPAccount.HTTPAccountParam.PASSWORD.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.PASSWORD.getTemplateProperty())));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.TOKEN.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TOKEN.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TOKEN.getDisplayName(), NSHTTPAccount.HTTPAccountParam.TOKEN.isRequired(), NSHTTPAccount.HTTPAccountParam.TOKEN.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.TOKEN.getTemplateProperty())));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getDisplayName(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.isRequired(), NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.KEYSTORE_ALIAS.getTemplateProperty())));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getDisplayName(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.isRequired(), NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.KEY_ALIAS.getTemplateProperty())));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getDisplayName(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.isRequired(), NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.TRUSTSTORE.getTemplateProperty())));
		sslGrp.addProperty(createAssetProperty(NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getTemplateProperty(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getDisplayName(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.isRequired(), NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.isSecure(), accountParam.get(NSHTTPAccount.HTTPAccountParam.CIPHERSUITES.getTemplateProperty())));

		// The returned asset carries the caller's asset id as both its id and its name.
		simpleAsset.addPropertyGroup(sslGrp);

		return simpleAsset;
	}

	/**
	 * Builds a single value-bearing string property; variable substitution is always disabled, so
	 * a value such as a placeholder expression is kept literally.
	 */
	private StringProperty createAssetProperty(String id, String name, String displayName, boolean isRequired, boolean isSecret, String value) {
		StringProperty property = new StringProperty(id, name, displayName, isRequired, isSecret);
		property.setValue(value);
		// Both overloads disable substitution, so no property produced by this class allows it.
		property.setAllowVariableSubstitution(false);
		return property;
	}
	
	/**
	 * Lists HTTP accounts by scanning Namespace nodes of connection type "httpAccount" and turning
	 * each into a SimpleAsset that carries its package name and the connector's metadata.
	 */
	@Override
	public List<? extends IAsset> listAssets()
			throws DynamicVariablesConfigException {

		List<SimpleAsset> assetList = new ArrayList<>();

		// The connector is looked up once and its info is reused for every asset added in the
		// loop.
		IConnector connector = ConnectorConfigManager.instance().getConnector(getType());
		ConnectorInfo connectorInfo = connector.getConnectorInfo();

		// A null or empty node list yields an empty asset list rather than an error.
		IData[] nodes = Namespace.current().getNodeList(NSConnectionType.create("httpAccount"));
		if(nodes != null && nodes.length > 0) {
			for(IData node : nodes) {
				IDataMap nodeMap = IDataMap.of(node);
				// Each entry gives the node's namespace name, used to load the full node, and the
				// name of the package that holds it.
				String nodeName = nodeMap.getAsString("nsname");
				String packageName = nodeMap.getAsString("package");
				NSNode nd = Namespace.current().getNode(nodeName);
				// Only nodes whose subtype is also "httpAccount" are converted; any other node in
				// the list is skipped.
				if("httpAccount".equals(nd.getNodeTypeObj().getSubType())) {
					// The account object is rebuilt from the node's data so its type, namespace
					// name and connection name can be read.
					NSAccount account = NSHTTPAccount.create(Namespace.current(), nd.getAsData());
					// The asset id is the account's namespace name value.
					String assetId = account.getNSName().getValue();

					// This constructor takes the account type first and the processor category
					// last, an order different from the four-argument constructor used in the
					// describe methods.
					SimpleAsset sa = new SimpleAsset(account.getType(), assetId, account.getConnectionName(), null, getProcessorInfo().getCategory());
					// Recording the package name as source metadata links each listed asset back
					// to the package that holds its node.
					sa.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, packageName);

					// The connector adds its own metadata to each asset before the asset is
					// collected.
					connectorInfo.addConnectorMetadata(sa);
					assetList.add(sa);
				}
			}	
		}
		return assetList;
	}
	

	/**
	 * Builds a schema property with an optional default and an optional list of allowed values;
	 * each option uses the same string as both its value and its label, for example "yes" becomes
	 * option ("yes", "yes").
	 */
	private StringProperty createAssetProperty(String id, String name, String displayName, boolean isRequired, boolean isSecret, String value, String defaultValue, List<String> possibleValues) {
		StringProperty property = new StringProperty(id, name, displayName, isRequired, isSecret);
		// The describeAssetProperties calls all pass null for both the default and the value, so
		// schema properties start empty.
		property.setDefaultValue(defaultValue);
		property.setValue(value);
		// A null list means a free-text field; an empty list would add no options.
		if (possibleValues != null) {
			for(int i=0; i < possibleValues.size(); i++) {
				// Options are added in list order, so the empty string listed first in some fields
				// becomes the first option.
				property.addPossibleValue(new StringValueOption(possibleValues.get(i), possibleValues.get(i)));
			}
		}
		// As in the six-argument overload, substitution is turned off for every property built
		// here.
		property.setAllowVariableSubstitution(false);
		return property;
	}
}
