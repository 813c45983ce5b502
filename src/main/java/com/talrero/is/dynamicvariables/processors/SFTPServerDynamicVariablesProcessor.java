/*
 * Maps dynamic-variable properties onto SFTP server aliases and exposes those aliases as assets.
 * process groups the incoming properties, adds one record per group key to a config over
 * sftpServerAliases.cnf in the server's sftp conf folder, and passes that config to the inherited
 * processIDataXML. listAssets and describeAsset read aliases back through SFTPClientManager.
 * updateAsset fetches the stored alias, overlays the caller's values through preparePatchData and
 * writes the merged IData back through the manager. describeAsset and updateAsset both reject an
 * empty id and fail when the manager returns no alias.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.sftp.client.SFTPServerAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Strings;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class SFTPServerDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	/**
	 * Array key under which the alias records sit in the config; process pairs it with the "alias"
	 * record key.
	 */
	private static final String SFTPServer_CONFIGURATION = "SFTPServerAliases";
	private static final String SFTPServer_DYNAMIC_VARIABLES_TYPE = "sftpserver";
	private static final String SFTPServer_ALIAS_KEY_NAME = "alias";
	private static final String SFTPServer_CONFIG_FILE = "sftpServerAliases.cnf";
	private static final String SFTP_CONFIG_DIRECTORY = "sftp";
	private static final String SFTP_HOST_NAME = "hostname";
	private static final String SFTP_PORT = "port";
	/**
	 * Separator that preparePatchData uses to join array values into one string.
	 */
	private static final String NL = ",";

	public static final String SFTP_CLIENT_VERSION = "version";
	public static final String SFTP_SERVER_PROXY_ALIAS = "proxyAlias";
	public static final String SFTP_SERVER_KEY_EXCHANGE_ALGO = "preferredKeyExchangeAlgorithm";
	public static final String PREFERRED_CIPHERS_S2C = "preferredCiphersS2C";
	public static final String PREFERRED_CIPHERS_C2S = "preferredCiphersC2S";
	public static final String PREFERRED_MACC2S = "preferredMACC2S";
	public static final String PREFERRED_MACS2C = "preferredMACS2C";
	public static final String MAX_DH_KEY_SIZE = "maxDHKeySize";
	public static final String MIN_DH_KEY_SIZE = "minDHKeySize";

	@Override
	public String getType() {
		return SFTPServer_DYNAMIC_VARIABLES_TYPE;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {

		// Inherited helpers prepare the sftp folder and the config file before the config object
		// is built over that file.
		checkAndCreateFolder(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		File sftpConfigDirectory = new File(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		File sftpConfigFile = new File(sftpConfigDirectory, SFTPServer_CONFIG_FILE);
		checkAndRecreateFile(sftpConfigFile);
		DynamicVariablesConfig config = new DynamicVariablesConfig(sftpConfigFile);
		config.setArray(true);
		config.setArrayKey(SFTPServer_CONFIGURATION);
		config.setRecordKey(SFTPServer_ALIAS_KEY_NAME);
		config.setTemplateFileName("sftpServerAliases_Template.xml");
		// Each key of the grouped map becomes one record, so two group keys yield two alias
		// records in the array.
		Map<String, Properties> sftpProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> sftpKeys = sftpProperties.keySet();
		for (String sftpKey: sftpKeys){
			DynamicVariablesRecord record = new DynamicVariablesRecord(sftpKey, sftpProperties.get(sftpKey));
			config.addDynamicVariablesRecord(record);
		}
		// Runs once, after every record has been added to the config.
		processIDataXML(config);
	}

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		List<IAsset> assets = new ArrayList<IAsset>();
		SFTPClientManager manager = SFTPClientManager.getInstance();
		IData[] svrAliases = manager.listServerAliases("");
		// A null result from the manager gives an empty list rather than an error.
		if(svrAliases != null) {
			for(IData serverAlias: svrAliases) {
				IDataMap svrAliasMap = new IDataMap(serverAlias);
				String aliasName = svrAliasMap.getAsString("alias");
				// The alias name serves as both id and display name; this passes the processor
				// name, whereas describeAsset passes getType().
				SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), aliasName, aliasName);
				assets.add(simpleAsset);
			}
		}
		return assets;
	}

	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {

		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null or empty.");
		}

		// Reference :
		// com\wm\app\b2b\server\sftp\client\SFTPServerAlias.java
		SFTPClientManager manager = SFTPClientManager.getInstance();
		IDataMap map = new IDataMap();
		map.put("alias", assetId);

		SFTPServerAlias svrAlias;
		// Any failure of the lookup is wrapped, so callers only ever see
		// DynamicVariablesConfigException.
		try {
			svrAlias = manager.getServerAliasInfo(map.getIData());
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
		if(Objects.isNull(svrAlias)) {
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
		}

		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getType(), assetId, assetId);
		SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default", "Default");
		simpleAsset.addPropertyGroup(defaultGroup);

		// Each call adds one property to the Default group; where String.valueOf is applied to an
		// object-valued getter, a null result shows as the text "null".
		getAttributes(assetId, defaultGroup, SFTPServer_ALIAS_KEY_NAME, svrAlias.getAliasName());
		getAttributes(assetId, defaultGroup, SFTP_HOST_NAME, svrAlias.getHostName());
		getAttributes(assetId, defaultGroup, SFTP_PORT, String.valueOf(svrAlias.getPort()));
		getAttributes(assetId, defaultGroup, SFTP_CLIENT_VERSION, String.valueOf(svrAlias.getVersion()));
		getAttributes(assetId, defaultGroup, SFTP_SERVER_KEY_EXCHANGE_ALGO, String.valueOf(svrAlias.getPreferredKeyExchangeAlgo()));
		getAttributes(assetId, defaultGroup, PREFERRED_CIPHERS_S2C, String.valueOf(svrAlias.getPreferredCiphersS2C()));
		getAttributes(assetId, defaultGroup, PREFERRED_CIPHERS_C2S, String.valueOf(svrAlias.getPreferredCiphersC2S()));
		getAttributes(assetId, defaultGroup, PREFERRED_MACC2S, String.valueOf(svrAlias.getPreferredMACC2S()));
		getAttributes(assetId, defaultGroup, PREFERRED_MACS2C, String.valueOf(svrAlias.getPreferredMACS2C()));
		getAttributes(assetId, defaultGroup, MAX_DH_KEY_SIZE, String.valueOf(svrAlias.getMaxDHKeySize()));
		getAttributes(assetId, defaultGroup, MIN_DH_KEY_SIZE, String.valueOf(svrAlias.getMinDHKeySize()));
		getAttributes(assetId, defaultGroup, SFTP_SERVER_PROXY_ALIAS, String.valueOf(svrAlias.getProxyAlias()));

		return simpleAsset;
	}

	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {

		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null or empty.");
		}

		try {
			SFTPClientManager manager = SFTPClientManager.getInstance();
			IDataMap map = new IDataMap();
			map.put("alias", assetId);
			// If no alias is found, the exception thrown here is caught below and wrapped in a
			// second DynamicVariablesConfigException.
			SFTPServerAlias svrAlias = manager.getServerAliasInfo(map.getIData());
			if(Objects.isNull(svrAlias)) {
				throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
			}
			IData data = createIData(assetProperties);
			// The caller's entries are laid over the alias's current IData, so any property the
			// caller does not supply keeps its stored value.
			IDataMap patchInputIData = preparePatchData(new IDataMap(data), new IDataMap(svrAlias.getIData()));
			manager.updateServerAlias(patchInputIData.getIData());
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
		// Every path that does not throw returns true.
		return true;
	}

	/**
	 * Copies each map entry into a new IData in the map's iteration order, then destroys the
	 * cursor.
	 */
	private static IData createIData(Map<String, String> assetProperties) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for (String key : assetProperties.keySet()) {
			cursor.insertAfter(key, assetProperties.get(key));
		}
		cursor.destroy();
		return data;
	}

	private void getAttributes(String assetId, SimpleAssetPropertyGroup defaultGroup, String attributeName, String attributeValue) {

		// With assetId "a1" and attribute "port", the id is "<processor name>.a1.port".
		String usrAlias = MessageFormat.format("{0}.{1}.{2}", getProcessorInfo().getName(), assetId, attributeName);
		StringProperty aliasProperty = new StringProperty(usrAlias, attributeName, attributeName, true, false);
		aliasProperty.setValue(attributeValue);
		defaultGroup.addProperty(aliasProperty);
	}

	/**
	 * Applies the patch to currentInputMap in place and returns it. A non-empty array is
	 * deduplicated in first-seen order and joined with commas, so ["x","y","x"] becomes "x,y".
	 * Empty arrays and null values are skipped, leaving the current value. Any other value
	 * replaces the current one directly.
	 */
	private IDataMap preparePatchData(IDataMap patchInputMap, IDataMap currentInputMap) {

		Set<Map.Entry<String, Object>> keys = patchInputMap.entrySet();
		for (Map.Entry<String, Object> entry : keys) {
			if (entry.getValue() != null && entry.getValue() instanceof Object[]) {
				if (((Object[]) entry.getValue()).length > 0) {
					String[] value = ((String[]) entry.getValue());
					Set<String> set = new LinkedHashSet<>(Arrays.asList(value));
					currentInputMap.put(entry.getKey(), String.join(NL, set));
				}
			} else if (entry.getValue() != null) {
				currentInputMap.put(entry.getKey(), entry.getValue());
			}
		}
		return currentInputMap;
	}
}
