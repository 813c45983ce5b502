/*
 * Exposes SFTP accounts in the server namespace as dynamic-variable assets: it lists them,
 * describes their editable properties, and turns asset edits into create, update and delete calls
 * on ConnectorConfigManager under the "sftp" type. Incoming password values are decrypted first
 * whenever DynamicVariablesEncryptor reports them as encrypted, so the account manager receives
 * plain text. Both describe methods call the wm.server.sftpclient:listKeyExchangeAlgorithms
 * service and offer its comma-separated result as key-exchange choices. They share
 * createAssetProperty, whose key format "<processorName>.<assetId>.<key>" is the same prefix that
 * updateAsset requires on every incoming key.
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
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.util.MessageFactory;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSConnectionType;
import com.wm.lang.ns.NSFtpAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSftpAccount;
import com.wm.util.LocalizedException;
import com.wm.util.Strings;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Processor registered under the "sftp" type; it holds no per-instance state, so each call reads
 * the namespace and connector configuration afresh.
 */
public class SFTPConnectorProcessorImpl extends PropertiesDynamicVariablesProcessor {

		/**
		 * Returned by getType and used as the connector and account type in every
		 * ConnectorConfigManager call, so changing it changes which connector this processor
		 * drives.
		 */
		private static final String SFTP_DYNAMIC_VARIABLES_TYPE = "sftp";

		@Override
		public String getType() {
			return SFTP_DYNAMIC_VARIABLES_TYPE;
		}

		/**
		 * The body is empty, so properties handed to this processor have no effect; SFTP accounts
		 * change only through the asset methods below.
		 */
		@Override
		public void process(Properties properties) throws DynamicVariablesException {
		}

		/**
		 * Returns whatever ConnectorConfigManager.createAccount returns for the merged map; any
		 * failure, including decryption, is logged with message code 202 and rethrown as
		 * DynamicVariablesConfigException.
		 */
		@Override
		public String createAsset(Map<String, String> assetMetadata, Map<String, String> assetProperties)
				throws DynamicVariablesConfigException {
			// The caller's assetMetadata map is modified in place, and a key present in both maps
			// ends up with the value from assetProperties.
			assetMetadata.putAll(assetProperties);
			try {
				// Only the key named exactly "password" is checked here, whereas updateAsset
				// decrypts every key that merely contains "password".
				String password = assetMetadata.get("password");
				if (DynamicVariablesEncryptor.instance().isEncrypted(password)) {
					password = DynamicVariablesEncryptor.instance().decryptData(password);
				}
				// The value is written back in every case, so an unencrypted password passes
				// through unchanged and an encrypted one is replaced by its decrypted form before
				// the account is created.
				assetMetadata.put("password", password);
				return ConnectorConfigManager.instance().createAccount(getType(), assetMetadata);
			} catch (Exception e) {
				// Code 202 is logged with the message before wrapping, so the failure is recorded
				// even if the caller swallows the exception.
				ManifestProcessorLogger.logError(202, e.getMessage());
				throw new DynamicVariablesConfigException(e);
			}
		}

		/**
		 * Builds one SimpleAsset per SFTP account node; returns an empty list, never null, when
		 * the namespace has no nodes of the SFTP connection type.
		 */
		@Override
		public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
			List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
			// Connector info is fetched once, outside the loop, and applied to every asset built
			// below.
			IConnector connector = ConnectorConfigManager.instance().getConnector(getType());
			ConnectorInfo connectorInfo = connector.getConnectorInfo();
			IData[] nodes = Namespace.current().getNodeList(NSConnectionType.create(NSSftpAccount.subType));
			// A null or empty node list skips the loop and yields the empty list.
			if ((nodes != null) && (nodes.length > 0)) {
				for (IData node : nodes) {
					IDataMap nodeMap = IDataMap.of(node);
					// Each node-list entry carries the node's namespace name under "nsname" and
					// its package under "package"; the name is used to load the full node.
					String nodeName = nodeMap.getAsString("nsname");
					String packageName = nodeMap.getAsString("package");
					NSNode nd = Namespace.current().getNode(nodeName);
					// The subtype is checked again on the loaded node, so any listed node that is
					// not an SFTP account is skipped rather than parsed as one.
					if (NSSftpAccount.subType.equals(nd.getNodeTypeObj().getSubType())) {
						NSAccount account = NSSftpAccount.create(Namespace.current(), nd.getAsData());
						SimpleAsset sa = new SimpleAsset(account.getType(), account.getAssetId(), account.getConnectionName(),
								null, getProcessorInfo().getCategory());
						// The package taken from the node-list entry is kept as source metadata
						// under AssetConstants.PACKAGE_NAME_KEY.
						sa.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, packageName);
		
						// Connector metadata is added after the package entry, so both end up on
						// the same asset.
						connectorInfo.addConnectorMetadata(sa);
		                assetList.add(sa);
					}
				}
			}
			
			return assetList;
		}

		/**
		 * Expects every key to carry the prefix "<processorName>.<assetId>." and sends the
		 * stripped keys to updateAccount in a single call; returns true whenever that call
		 * completes without error.
		 */
		@Override
		public boolean updateAsset(String assetId, Map<String, String> assetMetadata)
				throws DynamicVariablesConfigException {
			try {
				Map<String, String> properties = new HashMap<>();
				// The connection name is derived from the asset id before the loop; an incoming
				// key that strips to "connectionName" would replace it, because its put runs
				// later.
				properties.put("connectionName", NSAccount.getNamespaceFromAssetId(assetId));
				// For a processor named p and asset id a the prefix is "p.a.", so key "p.a.host"
				// becomes "host"; createAssetProperty builds keys in exactly this form.
				String propertyKeyPrefix = getProcessorInfo().getName() + "." + assetId + ".";
				for (Map.Entry<String,String> entry : assetMetadata.entrySet()){
					// One key without the prefix aborts the whole update with message 211 naming
					// that key, before updateAccount runs, so no partial change is sent.
					if (!entry.getKey().startsWith(propertyKeyPrefix)) {
						throw new DynamicVariablesConfigException(MessageFactory.formatMessage(211, entry.getKey()));
					}
					String propertyKey = entry.getKey().substring(propertyKeyPrefix.length());
					String value = entry.getValue();
					// The match is a case-sensitive substring test, so any property whose stripped
					// key contains "password" is decrypted when the encryptor reports its value as
					// encrypted; plain values pass unchanged.
					if (propertyKey.contains("password")) {
						boolean encrypted = DynamicVariablesEncryptor.instance().isEncrypted(value);
						if (encrypted) {
							value = DynamicVariablesEncryptor.instance().decryptData(value);
						}
					}
					properties.put(propertyKey, value);
				}		
				ConnectorConfigManager.instance().updateAccount(getType(), properties);
				return true;
			} catch (ConnectorConfigException | DynamicVariablesEncryptionException e) {
				// Both caught exception types are handled as LocalizedException; code 204 is
				// logged and only the message is carried into the new exception.
				ManifestProcessorLogger.logError(204, ((LocalizedException)e).getMessage());
				throw new DynamicVariablesConfigException(((LocalizedException)e).getMessage());
			}
		}

		/**
		 * Deletes by the "connectionName" metadata value, falling back to the raw assetId when
		 * that value is empty; unlike updateAsset, the fallback is not converted with
		 * getNamespaceFromAssetId.
		 */
		@Override
		public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
			String accountName = assetMetadata.get("connectionName");
			if (Strings.isEmpty(accountName)) {
				accountName = assetId;
			}
			try {
				ConnectorConfigManager.instance().deleteAccount(getType(), accountName);
			} catch (Exception e){
				// Any failure from deleteAccount is wrapped without logging, unlike createAsset
				// and updateAsset.
				throw new DynamicVariablesConfigException(e);
			}
		}

		/**
		 * Returns a one-element list holding a template asset whose property group lists every
		 * SFTP account setting with defaults and choices, for building a new account.
		 */
		@Override
		public List<IAsset> describeAssetProperties(Map<String, String> assetMetadata)
				throws DynamicVariablesConfigException {
			String assetId = null;
			// assetId is null here, and the same null is passed to every createAssetProperty call
			// below, giving the template keys without the processor and asset prefix.
			SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);
			SimpleAssetPropertyGroup sftpGrp = new SimpleAssetPropertyGroup
					("DISPLAY_SFTP_RESOURCE", "SFTP Account Information");
			
			///////////////////////// ListKeyExchangeAlgorithms ////////////////////////////
					IDataMap ConnectionMap = new IDataMap();
					// The service is called with the single input "version" set to "v1".
					ConnectionMap.put("version","v1");
					IData result;
					try {
						// Any failure of the service call is wrapped and aborts the description,
						// since the key-exchange choices below depend on its output.
						result = Service.doInvoke(NSName.create("wm.server.sftpclient:listKeyExchangeAlgorithms"), ConnectionMap.getIData());
					} catch (Exception e) {
						throw new DynamicVariablesConfigException(e);
					}
					// The algorithms come back as one string under "keyExchangeAlgorithmsStr" and
					// are split into options further down.
					String kex = IDataUtil.getString(result.getCursor(), "keyExchangeAlgorithmsStr");
			
			
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.isSecure(), null, null));
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.isSecure(), null, null));
						// The split removes whitespace around each comma, so "a , b,c" becomes the
						// three options a, b and c.
						sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.isSecure(), null, Arrays.asList(kex.split("\\s*,\\s*"))));
						// Defaults are given as strings because every property here is built as
						// PropertyType.STRING.
						sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.getDisplayName(), NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.isRequired(), NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.isSecure(), "8192", null));
						sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.getDisplayName(), NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.isRequired(), NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.isSecure(), "1024", null));
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.isSecure(), null, null));
			// The authentication type offers "password" as its single choice.
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.isSecure(), null, Arrays.asList("password")));
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.isSecure(), null, null));
			// Retries, connection timeout, session timeout and compression level get the defaults
			// "6", "0", "30" and "6"; entries given null have no default.
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.isSecure(), "6", null));
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.isSecure(), "0", null));
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.isSecure(), "30", null));
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.isSecure(), "6", null));
			// Strict host key checking is limited to the choices "yes" and "no", with no default.
			sftpGrp.addProperty(createAssetProperty(PropertyType.STRING, null, NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.isSecure(), null, Arrays.asList("yes", "no")));
			
			simpleAsset.addPropertyGroup(sftpGrp);

			List<IAsset> list = new ArrayList<>();
			list.add(simpleAsset);			
			
			return list;
		}

		/**
		 * Describes one existing account: each property's default is the value currently stored in
		 * the node's "accountDetails" record, and each key is prefixed with the processor name and
		 * assetId.
		 */
		@Override
		public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
			// An empty id is rejected before any namespace lookup.
			if (Strings.isEmpty(assetId)) {
				throw new DynamicVariablesConfigException("Asset Id cannot be null or empty.");
			}
			
			// The asset id is converted to a namespace name before lookup, the same conversion
			// updateAsset uses for "connectionName".
			NSNode node = Namespace.current().getNode(NSAccount.getNamespaceFromAssetId(assetId));
			// A missing node and a node of another subtype both fall through to the same error at
			// the end.
			if (node != null && NSSftpAccount.subType.equals(node.getNodeTypeObj().getSubType())) {
				IData data = node.getAsData();
				IDataCursor cur = null;
				if (data != null) {
					// The cursor over the "accountDetails" record supplies every stored value read
					// below.
					IData accountData = IDataUtil.getIData(data.getCursor(), "accountDetails");
						cur = accountData.getCursor();
				}
				
				///////////////////////// ListKeyExchangeAlgorithms ////////////////////////////
				IDataMap ConnectionMap = new IDataMap();
				ConnectionMap.put("version","v1");
				IData result;
				try {
					// Same service call as in describeAssetProperties; a failure aborts the
					// description.
					result = Service.doInvoke(NSName.create("wm.server.sftpclient:listKeyExchangeAlgorithms"), ConnectionMap.getIData());
				} catch (Exception e) {
					throw new DynamicVariablesConfigException(e);
				}
				String kex = IDataUtil.getString(result.getCursor(), "keyExchangeAlgorithmsStr");
							
				

				
				// The account object built from the node's data is used only to get the connection
				// name shown on the asset.
				NSAccount account = NSFtpAccount.create(Namespace.current(), node.getAsData());
				// Argument order here is category, type, asset id, connection name.
				SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getType(), assetId, account.getConnectionName());
				SimpleAssetPropertyGroup sftpGroup = new SimpleAssetPropertyGroup
						("DISPLAY_SFTP_RESOURCE", "SFTP Account Information");
				// Passing assetId makes each key "<processorName>.<assetId>.<templateKey>",
				// matching the prefix updateAsset strips off.
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_HOST.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_PORT.getTemplateProperty()), null));
				// The stored algorithm becomes the default, and the service's list, split on
				// commas, becomes the choices.
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_SERVER_KEY_EXCHANGE_ALGO.getTemplateProperty()),  Arrays.asList(kex.split("\\s*,\\s*"))));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.getDisplayName(), NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.isRequired(), NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.MAX_DH_KEY_SIZE.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.getDisplayName(), NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.isRequired(), NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.MIN_DH_KEY_SIZE.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_NAME.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_AUTHENTICATION_TYPE.getTemplateProperty()), Arrays.asList("password")));
				// The stored password value is read and set as the default like every other field;
				// secrecy is taken from the parameter's isSecure flag.
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_PASSWORD.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_MAX_NO_OF_RETRIES.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_CONN_TIMEOUT.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_SESSION_TIMEOUT.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_COMPRESSION_LEVEL.getTemplateProperty()), null));
				sftpGroup.addProperty(createAssetProperty(PropertyType.STRING, assetId, NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.getTemplateProperty(), NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.getDisplayName(), NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.isRequired(), NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.isSecure(), IDataUtil.getString(cur, NSSftpAccount.SFTPAccountParam.SFTP_USER_STRICT_HOST_KEY_CHECKING.getTemplateProperty()), Arrays.asList("yes", "no")));
				
				simpleAsset.addPropertyGroup(sftpGroup);
				// The cursor is destroyed only after every stored value has been read for the
				// group above.
				cur.destroy();
				return simpleAsset;
			}else {
				throw new DynamicVariablesConfigException("Asset Id is either invalid or no SFTP account exist with this assetId.");
			}
		}

		/**
		 * Shared builder for both describe methods; a non-empty assetId prefixes the key, and
		 * variable substitution is switched off on every property returned.
		 */
		private BaseProperty<?> createAssetProperty(PropertyType type, String assetId, String key, String displayName, boolean isRequired, boolean isSecret, String defaultValue, List<String> possibleValues) {
			String propertyKey = key;
			if (!Strings.isEmpty(assetId)) {
				// With processor name p, asset id a and key host, this yields "p.a.host"; with an
				// empty assetId the bare key is used.
				propertyKey = MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, key);
			}
			switch (type) {
			case BOOLEAN:
				BooleanProperty boolProp = new BooleanProperty(propertyKey, propertyKey, displayName, isRequired, isSecret);
				// parseBoolean gives true only for "true" in any letter case, so a null or other
				// default becomes false.
				boolProp.setDefaultValue(Boolean.parseBoolean(defaultValue));
				boolProp.setAllowVariableSubstitution(false);
				return boolProp;
			case STRING:
			// STRING and any other type fall through to the same branch, so only BOOLEAN yields a
			// non-string property.
			default:
				StringProperty property = new StringProperty(propertyKey, propertyKey, displayName, isRequired, isSecret);
				property.setDefaultValue(defaultValue);
				// A null choice list leaves the property free-form; each listed choice is added in
				// list order.
				if (possibleValues != null) {
					for (int i = 0; i < possibleValues.size(); i++) {
						// The same string is passed as both arguments of each option.
						property.addPossibleValue(new StringValueOption(possibleValues.get(i), possibleValues.get(i)));
					}
				}
				property.setAllowVariableSubstitution(false);
				return property;
			}
		}
		

}
