/*
 * Applies dynamic properties to global variables and exposes the live variables as assets. process
 * sorts incoming keys by their dot count into server-wide and package-scoped sets. Each set
 * becomes DynamicVariablesConfig records over a globalVariables.cnf file, and processIDataXML
 * applies them, calling processVariables for each matched record. Secure records keep a
 * "gvhandle." handle in the file while the plain value goes to the password manager. listAssets,
 * describeAsset and updateAsset work through GlobalVariablesManager with asset ids that write a
 * dot inside a variable name as ".." and put an optional package name in front, joined by a single
 * dot.
 */
package com.talrero.is.dynamicvariables.processors;

import com.maverick.util.Arrays;
import com.talrero.is.dynamicvariables.DynamicVariable;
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
import com.wm.app.b2b.server.globalvariables.GlobalVariablesException;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.GlobalVariables;
import com.wm.util.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GlobalVariablesDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	
	private static final String ARRAY_KEY = "globalVariables";
	private static final String KEY_NAME = "key";
	private static final String CONFIG_FILE = "globalVariables.cnf";
	private static final String VALUE_NAME = "value";
	private static final String SECURE_KEY_NAME = "isSecure";
	private static final String PACKAGE_KEY_NAME = "packageName";
	@Override
	public String getType() {
		return "globalVariable";
	}

	@Override
	protected boolean processVariables(IData data, Properties dynamicProperties, String fileName)
			throws DynamicVariablesException {
		IDataCursor cursor = data.getCursor();
		// Runs first because it may turn a plain record into a handle and set isSecure, which the
		// next lines then read.
		boolean modified = checkSecureVariable(data, dynamicProperties);

		// A missing value property falls back to an empty string, which is then stored as the
		// password or passed on as the new plain value.
		String value = dynamicProperties.getProperty(VALUE_NAME, "");
		boolean isSecured = IDataUtil.getBoolean(cursor, SECURE_KEY_NAME, false);

		if (isSecured) { // create a password handle and store it into the password manager
			// The stored handle, e.g. "gvhandle.my.var", names the password manager entry that
			// receives the new value. A package name set by processPackageGlobalVars selects the
			// package-scoped call.
			String handle = IDataUtil.getString(cursor, VALUE_NAME);

			try {
				String packageName = dynamicProperties.getProperty(PACKAGE_KEY_NAME);
				if (StringUtils.isNotEmpty(packageName)) {
					dynamicVariablesEncryptor.updatePasswordInPassMan(handle, value, packageName);
				} else {
					dynamicVariablesEncryptor.updatePasswordInPassMan(handle, value);
				}
			} catch (Exception e) {
				throw new DynamicVariablesException(e);
			}
		} else {
			if (cursor.first(VALUE_NAME)) {
				Object orgValue = cursor.getValue();
				DynamicVariable variable = processVariable(value);
				// The helper shapes the resolved value against the current one. A null or equal
				// result leaves the record untouched, and modified keeps the value that
				// checkSecureVariable returned.
				Object newValue = DynamicVariablesHelper.checkDynamicVariablesType(variable.getValue(), orgValue);

				if (newValue != null && !newValue.equals(orgValue)) {
					cursor.setValue(newValue);
					modified = true;
				}
			} else {
				// A non-secure record without a value field cannot be updated, so the whole run
				// fails with message 1.
				throw new DynamicVariablesException(
						DynamicVariablesHelper.getMessage(1, new Object[] { VALUE_NAME }));
			}
		}

		cursor.destroy();
		return modified;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		Properties[] globalVars = separateGlobalVariablesAndPackageVariables(p);
		Properties trueGlobalVariables = globalVars[0];
		Properties packageGlobalVariables = globalVars[1];

		processTrueGlobalVars(trueGlobalVariables);
		processPackageGlobalVars(packageGlobalVariables);
	}

	public void processTrueGlobalVars(Properties p) throws DynamicVariablesException {
		// Server-wide variables live in the server's own globalVariables.cnf, with one record per
		// alias matched by its "key" field inside the "globalVariables" array.
		File configFile = Server.getResources().getConfigFile(CONFIG_FILE);
		checkAndRecreateFile(configFile);

		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		config.setArray(true);
		config.setArrayKey(ARRAY_KEY);
		config.setRecordKey(KEY_NAME);
		config.setTemplateFileName("GlobalVariables_Template.xml");

		Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(p);
		Set<String> aliases = groupProperties.keySet();

		for (String alias : aliases) {
			DynamicVariablesRecord record = new DynamicVariablesRecord(alias, groupProperties.get(alias));
			config.addDynamicVariablesRecord(record);
		}

		processIDataXML(config);
	}

	public void processPackageGlobalVars(Properties p) throws DynamicVariablesException {
		// Grouped twice: the first grouping yields package names, and the second, applied to each
		// package's properties, yields the aliases inside it.
		Map<String, Properties> groupPropertiesByPackage = DynamicVariablesHelper.groupProperties(p);
		Set<String> packageNames = groupPropertiesByPackage.keySet();

		for (String packageName : packageNames) {
			Properties packageGVProperties = groupPropertiesByPackage.get(packageName);

			File configFile = getPackageConfigFile(packageName);
			// Each package gets its own config file and its own processIDataXML pass.
			checkAndRecreateFile(configFile);

			DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
			config.setArray(true);
			config.setArrayKey(ARRAY_KEY);
			config.setRecordKey(KEY_NAME);
			config.setTemplateFileName("GlobalVariables_Template.xml");

			Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(packageGVProperties);

			Set<String> aliases = groupProperties.keySet();

			for (String alias : aliases) {
				Properties aliasProperties = groupProperties.get(alias);
				// Tags each record with its package so processVariables stores secure values under
				// that package.
				aliasProperties.put(PACKAGE_KEY_NAME, packageName);
				DynamicVariablesRecord record = new DynamicVariablesRecord(alias, aliasProperties);
				config.addDynamicVariablesRecord(record);

			}
			processIDataXML(config);
		}

	}

	protected File getPackageConfigFile(String packageName) throws DynamicVariablesException {
		String fileName = Server.getResources().getPackageConfigDir(packageName) + File.separator + CONFIG_FILE;
		return new File(fileName);
	}

	/*
	 * Separate the true global variables from the package
	 * Key => Value
	 * my.globalvar => my.globalvalue (True global variable)
	 * mypkg.my.globalvar =>  my.globalvalue (Package Global Variable)
	 * 
	 * Check always the number of dots.
	 * */
	private Properties[] separateGlobalVariablesAndPackageVariables(Properties p) {
		Set<String> keys = p.stringPropertyNames();
		Properties globalVariables = new Properties();
		Properties packageGlobalVariables = new Properties();

		for (String key : keys) {
			String tempKey = key;
			// Doubled dots are collapsed to "$" only for counting. Example: "a..b.value" splits
			// into 2 tokens (server-wide), and "pkg.a.value" splits into 3 (package-scoped). Any
			// other count is dropped, and the unchanged key is stored.
			if(key.contains("..")) {
				tempKey = key.replace("..", "$");
			}
			String[] tokens = tempKey.split("\\.");
			if (tokens.length == 2) {
				globalVariables.put(key, p.get(key));
			} else if (tokens.length == 3) {
				packageGlobalVariables.put(key, p.get(key));
			}
		}

		return new Properties[] { globalVariables, packageGlobalVariables };

	}

	private boolean checkSecureVariable(IData data, Properties dynamicProperties) {
		boolean modified = false;
		IDataCursor cursor = data.getCursor();
		String valueStr = IDataUtil.getString(cursor, VALUE_NAME);

		// Only records marked secure whose value is not already a handle are converted. The handle
		// is "gvhandle." followed by the record's key property.
		if (Boolean.valueOf(dynamicProperties.getProperty(SECURE_KEY_NAME, "false"))
				&& (valueStr == null || !valueStr.startsWith("gvhandle."))) {
			IDataUtil.put(cursor, VALUE_NAME, "gvhandle." + dynamicProperties.get(KEY_NAME));
			IDataUtil.put(cursor, SECURE_KEY_NAME, true);
			modified = true;
		}

		cursor.destroy();
		return modified;
	}

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		IData[] listGlobalVariables = GlobalVariablesManager.getInstance().listGlobalVariables();

		if (listGlobalVariables == null || listGlobalVariables.length == 0) {
			return Collections.emptyList();
		} else {
			return Arrays.asList(listGlobalVariables).stream().map(this::mapToSimpleAsset).toList();
		}
	}

	private SimpleAsset mapToSimpleAsset(IData assetData) {
		IDataMap dataMap = IDataMap.of(assetData);
		String globalVar = dataMap.getAsString("key"); //pkggloVar or gloVar
		// Example: key "my.var" in package "pkg" gives asset id "pkg.my..var", and without a
		// package it gives "my..var". describeAsset and updateAsset parse this back.
		String globalVarToUse = globalVar.replaceAll("\\.", "..");
		String packageName = dataMap.getAsString("packageName");
		String value = dataMap.getAsString("value");
		String isSecure = dataMap.getAsString("isSecure");
		String assetId = null;
		if (!Strings.isEmpty(packageName)) {
			assetId = String.format("%s.%s", packageName, globalVarToUse);
		} else {
			assetId = String.format("%s", globalVarToUse);

		}

		SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(),
				assetId, dataMap.getAsString(KEY_NAME));
		simpleAsset.addSourceMetadata(PACKAGE_KEY_NAME, packageName);
		// Secure variables expose an empty value in both the metadata and the asset value, and
		// "secret" carries the raw isSecure text.
		simpleAsset.addSourceMetadata(VALUE_NAME, Boolean.parseBoolean(isSecure) ? "" : value);
		simpleAsset.addSourceMetadata("secret", isSecure);
		simpleAsset.setValue(Boolean.parseBoolean(isSecure) ? "" : value);
		return simpleAsset;
	}

	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		if (assetId == null) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null.");
		}

		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be empty.");
		}

		IData[] listGlobalVariables = GlobalVariablesManager.getInstance().listGlobalVariables();

		if (listGlobalVariables == null || listGlobalVariables.length == 0) {
			throw new DynamicVariablesConfigException("Global variables are empty.");
		}

		String packageName = null;
		String globalVarToFind = assetId;
		String tempAssetId = assetId;
		// Example: "pkg.my..var" becomes "pkg.my$var", which splits into package "pkg" and
		// variable "my.var". "my..var" is one token, so it is the server-wide variable "my.var".
		// With more tokens the raw id is looked up with no package.
		if(assetId.contains("..")) {
			tempAssetId = assetId.replace("..", "$");
		}
		String[] tokens = tempAssetId.split("\\.");

		if (tokens.length == 1) {
			globalVarToFind = tempAssetId.replaceAll("\\$", ".");
		} else if (tokens.length == 2) {
			String[] pkgScopeGlobalVar = tempAssetId.split("\\.");
			packageName = pkgScopeGlobalVar[0];
			globalVarToFind = pkgScopeGlobalVar[1].replaceAll("\\$",".");
		}
		
		GlobalVariables.GlobalVariableValue globalVariableValue = null;
		try {
		globalVariableValue = GlobalVariablesManager.getInstance().getGlobalVariableValue(packageName, globalVarToFind);
		} catch(GlobalVariablesException | PasswordManagerException e) {
			throw new DynamicVariablesConfigException("Value fetch for Asset Id failed.");
		}
		SimpleAsset asset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(), assetId, assetId);

		String globalVarPropertyFormat = "%s.%s.%s";
		// Property keys take the form processor name, asset id and "value" joined by dots.
		// updateAsset expects the same form.
		String valuePropertyKey = String.format(globalVarPropertyFormat, getProcessorInfo().getName(), assetId,
				VALUE_NAME);
		StringProperty valueProperty = new StringProperty(valuePropertyKey, VALUE_NAME, "Value", false, globalVariableValue.isSecure());
		// Secure variables report an empty default so their stored value is not returned.
		valueProperty.setDefaultValue(globalVariableValue.isSecure() ? "" : globalVariableValue.getValue());

		SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default", "Default");
		defaultGroup.addProperty(valueProperty);
		asset.addPropertyGroup(defaultGroup);
		return asset;
	}

	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties)
			throws DynamicVariablesConfigException {
		if (assetId == null) {
			throw new DynamicVariablesConfigException("Asset Id cannot be null.");
		}

		if (Strings.isEmpty(assetId)) {
			throw new DynamicVariablesConfigException("Asset Id cannot be empty.");
		}

		IData[] listGlobalVariables = GlobalVariablesManager.getInstance().listGlobalVariables();

		if (listGlobalVariables == null || listGlobalVariables.length == 0) {
			throw new DynamicVariablesConfigException("Global variables are empty.");
		}

		String packageName = null;
		String globalVarToFind = assetId;
		String tempAssetId = assetId;
		if(assetId.contains("..")) {
			tempAssetId = assetId.replace("..", "$");
		}
		String[] tokens = tempAssetId.split("\\.");
		if (tokens.length == 1) {
			globalVarToFind = tempAssetId.replaceAll("\\$", ".");

		} else if (tokens.length == 2) {
			String[] pkgScopeGlobalVar = tempAssetId.split("\\.");
			packageName = pkgScopeGlobalVar[0];
			globalVarToFind = pkgScopeGlobalVar[1].replaceAll("\\$",".");

		}
		String globalVarPropertyFormat = "%s.%s.%s";
		String valuePropertyKey = String.format(globalVarPropertyFormat, getProcessorInfo().getName(), assetId,
				VALUE_NAME);
		// A matching "isSecure" property lets a caller change the secure flag as well as the
		// value.
		String isPasswordPropertyKey = String.format(globalVarPropertyFormat, getProcessorInfo().getName(), assetId,
				SECURE_KEY_NAME);
		
		GlobalVariables.GlobalVariableValue globalVariableValue = null;
		try {
			globalVariableValue = GlobalVariablesManager.getInstance().getGlobalVariableValue(packageName, globalVarToFind);
		} catch (GlobalVariablesException ge) {
			throw new DynamicVariablesConfigException("Global variable for the Asset id not exists.");
		} catch (PasswordManagerException pe) {
			throw new DynamicVariablesConfigException("Value fetch for Asset Id failed.");	
		}
		
		// An empty property map is handed to the parent implementation, and this class makes no
		// edits.
		if (assetProperties.isEmpty()) {
			return super.updateAsset(assetId, assetProperties);
		} else {
			try {

				String globalVarValue = globalVariableValue.getValue();
				if (assetProperties.containsKey(valuePropertyKey)) {
					globalVarValue = assetProperties.get(valuePropertyKey);
					// A value change keeps the variable's current secure flag.
					GlobalVariablesManager.getInstance().editGlobalVariableWithoutSave(packageName, globalVarToFind, globalVarValue, globalVariableValue.isSecure());
				}
				if (assetProperties.containsKey(isPasswordPropertyKey)) {
					// A flag change reuses the new value if one was given in the same call,
					// otherwise the current value. When both are present, the variable is edited
					// twice.
					GlobalVariablesManager.getInstance().editGlobalVariableWithoutSave(packageName, globalVarToFind, globalVarValue, Boolean.parseBoolean(assetProperties.get(isPasswordPropertyKey)));
				}
			} catch (Exception e) {
				// Any failure in either edit is reported with this single message.
				throw new DynamicVariablesConfigException("Update the property for Asset Id failed.");
			}
		}
		return true;
	}

}
