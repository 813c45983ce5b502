/*
 * Maps dynamic-variable properties onto SFTP user aliases and exposes those aliases as assets.
 * process groups the incoming properties into records for a config over sftpUserAliases.cnf.
 * Before each record is added, the config's password or pass-phrase handle key is set from which
 * secret fields that record carries, and processIDataXML runs on the shared config.
 * getPasswordFields and the two infix getters tell the inherited code which fields are secrets and
 * how their handles are named. listAssets, describeAsset and updateAsset read and patch aliases
 * through SFTPClientManager in the same way as the server-alias processor.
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
import com.wm.app.b2b.server.sftp.client.SFTPUserAlias;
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

public class SFTPUserDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	private static final String SFTPUSER_CONFIGURATION = "SFTPUserAliases";
	private static final String SFTPUSER_DYNAMIC_VARIABLES_TYPE = "sftpuser";
	private static final String SFTPUSER_ALIAS_KEY_NAME = "alias";
	private static final String SFTPUSER_CONFIG_FILE = "sftpUserAliases.cnf";
	private static final String SFTP_CONFIG_DIRECTORY = "sftp";
	/**
	 * Field names that hold secrets; getPasswordFields lists them, and process checks them to
	 * choose the handle key.
	 */
	private static final String PSW_HANDLE_KEY = "password";
	/**
	 * Returned through getPasswordHandleInfix for the base class.
	 */
	private static final String LOCAL_HANDLE_INFIX = ".sftpclient.password.";
	/**
	 * Returned through getPassPhraseHandleInfix for the base class.
	 */
	private static final String PASS_PHRASE_INFIX = ".sftpclient.pass.phrase.";
	private static final String PASSPHRASE_HANDLE = "passPhrase";
	private static final String SFTP_SERVER_ALIAS = "sftpServerAlias";
	private static final String AUTHENTICATION_TYPE = "authenticationType";
	private static final String CONNECTION_TIMEOUT = "connTimeout";
	private static final String SESSION_TIMEOUT = "sessionTimeout";
	private static final String STRICT_HOSTKEY_CHECKING = "strictHostKeyChecking";
	/**
	 * Separator that preparePatchData uses to join array values into one string.
	 */
	private static final String NL = ",";

	public static final String SFTP_USER_COMPRESSION = "compression";
	public static final String SFTP_USER_COMPRESSION_LEVEL = "compressionLevel";

	@Override
	public String getType() {
		return SFTPUSER_DYNAMIC_VARIABLES_TYPE;
	}

	@Override
	public String getPasswordHandleInfix() {
		return LOCAL_HANDLE_INFIX;
	}

	@Override
	public String getPassPhraseHandleInfix() {
		return PASS_PHRASE_INFIX;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		// Inherited helpers prepare the sftp folder and the config file before the config object
		// is built over that file.
		checkAndCreateFolder(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		File sftpConfigDirectory = new File(Server.getConfDir(), SFTP_CONFIG_DIRECTORY);
		File sftpConfigFile = new File(sftpConfigDirectory, SFTPUSER_CONFIG_FILE);
		checkAndRecreateFile(sftpConfigFile);
		DynamicVariablesConfig config = new DynamicVariablesConfig(sftpConfigFile);
		config.setArray(true);
		config.setArrayKey(SFTPUSER_CONFIGURATION);
		config.setRecordKey(SFTPUSER_ALIAS_KEY_NAME);
		config.setTemplateFileName("sftpUserAliases_Template.xml");
		Map<String, Properties> sftpProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> sftpKeys = sftpProperties.keySet();
		for(String sftpKey: sftpKeys){
			DynamicVariablesRecord record = new DynamicVariablesRecord(sftpKey, sftpProperties.get(sftpKey));
			// The three checks run in order on the same config. With only passPhrase, the pass
			// phrase is set and the password key is cleared. With password, with or without
			// passPhrase, the password key wins and the pass phrase is cleared. With neither, both
			// are cleared.
			if(record.getProperties() != null) {
				if(record.getProperties().getProperty(PASSPHRASE_HANDLE) != null) {
					config.setPasswordHandleKey(null);
					config.setPassPhrase(PASSPHRASE_HANDLE);
				}
			}
			if(record.getProperties() != null) {
				if(record.getProperties().getProperty(PSW_HANDLE_KEY) != null) {
					config.setPasswordHandleKey(PSW_HANDLE_KEY);
					config.setPassPhrase(null);
				}
			}
			if(record.getProperties() != null) {
				if(record.getProperties().getProperty(PASSPHRASE_HANDLE) == null &&
						record.getProperties().getProperty(PSW_HANDLE_KEY) == null) {
					config.setPasswordHandleKey(null);
					config.setPassPhrase(null);
				}
			}
			// The config is shared across iterations, so each record's handle settings replace
			// those of the one before.
			config.addDynamicVariablesRecord(record);
			// Called inside the loop, so it runs once per record, each time on the same config
			// object.
			processIDataXML(config);
		}
	}

	@Override
	protected Properties getPasswordFields() {
		// Each secret field name maps to itself.
		Properties passwordProps = new Properties();
		passwordProps.put(PSW_HANDLE_KEY, PSW_HANDLE_KEY);
		passwordProps.put(PASSPHRASE_HANDLE, PASSPHRASE_HANDLE);
		return passwordProps;
	}

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		List<IAsset> assets = new ArrayList<IAsset>();
		SFTPClientManager manager = SFTPClientManager.getInstance();
		IData[] userAliases = manager.listUserAliases("");
		// A null result from the manager gives an empty list rather than an error.
		if(userAliases != null) {
			for(IData userAlias: userAliases) {
				IDataMap userAliasMap = new IDataMap(userAlias);
				String aliasName = userAliasMap.getAsString("alias");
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
		// com\wm\app\b2b\server\sftp\client\SFTPUserAlias.java
		SFTPClientManager manager = SFTPClientManager.getInstance();
		IDataMap map = new IDataMap();
		map.put("alias", assetId);

		SFTPUserAlias userAlias;
		// Any failure of the lookup is wrapped, so callers only ever see
		// DynamicVariablesConfigException.
		try {
			userAlias = manager.getUserAlias(map.getIData());
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
		if(Objects.isNull(userAlias)) {
			throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
		}

		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getType(), assetId, assetId);
		SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default", "Default");
		simpleAsset.addPropertyGroup(defaultGroup);

		// Each call adds one property to the Default group; numeric timeouts and the compression
		// level go through String.valueOf.
		getAttributes(assetId, defaultGroup, SFTPUSER_ALIAS_KEY_NAME, userAlias.getAlias());
		getAttributes(assetId, defaultGroup, SFTP_SERVER_ALIAS, userAlias.getSftpServerAlias());
		getAttributes(assetId, defaultGroup, AUTHENTICATION_TYPE, userAlias.getAuthenticationType());
		getAttributes(assetId, defaultGroup, CONNECTION_TIMEOUT, String.valueOf(userAlias.getConnTimeout()));
		getAttributes(assetId, defaultGroup, SESSION_TIMEOUT, String.valueOf(userAlias.getSessionTimeout()));
		getAttributes(assetId, defaultGroup, STRICT_HOSTKEY_CHECKING, userAlias.getStrictHostKeyChecking());
		getAttributes(assetId, defaultGroup, SFTP_USER_COMPRESSION, userAlias.getCompression());
		getAttributes(assetId, defaultGroup, SFTP_USER_COMPRESSION_LEVEL, String.valueOf(userAlias.getCompressionLevel()));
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
			SFTPUserAlias userAlias = manager.getUserAlias(map.getIData());
			if(Objects.isNull(userAlias)) {
				throw new DynamicVariablesConfigException("Asset Id is either invalid or no details found.");
			}

			IData data = createIData(assetProperties);
			// The caller's entries are laid over the alias's current IData, so any property the
			// caller does not supply keeps its stored value.
			IDataMap patchInputIData = preparePatchData(new IDataMap(data), new IDataMap(userAlias.getIData()));
			manager.updateUserAlias(patchInputIData.getIData());
		} catch (Exception e) {
			throw new DynamicVariablesConfigException(e);
		}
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

		// With assetId "u1" and attribute "connTimeout", the id is "<processor
		// name>.u1.connTimeout".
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
