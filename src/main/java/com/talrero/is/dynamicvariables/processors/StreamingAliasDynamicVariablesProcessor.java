/*
 * Updates the streaming connection aliases that each package keeps in its streaming.cnf. process
 * groups the properties first by package and then by alias, and builds one record per alias with
 * the package name added. When other_properties is encrypted, it is decrypted and its passwords
 * are protected before it is stored. All records of a package are written together through
 * processIDataXML. Packages without a config directory are skipped with an error log, while a
 * failure on a single alias stops the whole run.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.DynamicVariablesRecord;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;

import java.io.File;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class StreamingAliasDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	/**
	 * The records are written as an array under this key in the config file.
	 */
	private static final String ARRAY_CONFIGURATION_KEY = "StreamingConfiguration";
	/**
	 * Field that identifies each record in the array; it receives the alias name.
	 */
	private static final String KEY_NAME = "name";
	private static final String CONFIG_FILE = "streaming.cnf";
	private static final String PACKAGE_KEY_NAME = "packageName";
	/**
	 * Property holding extra connection settings as key=value text; it is the only property that
	 * may be encrypted.
	 */
	private static final String OTHER_PROPERTIES = "other_properties";

	@Override
	public String getType() {
		return "streamingAlias";
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		Map<String, Properties> groupPropertiesByPackage = DynamicVariablesHelper.groupProperties(p);

		Set<String> packageNames = groupPropertiesByPackage.keySet();

		for (String packageName : packageNames) {
			// The second argument is false, unlike in getPackageConfigFile; a package whose config
			// directory does not exist is logged with message 117 and skipped, and the other
			// packages continue.
			File pkgConfigDir = Server.getResources().getPackageConfigDir(packageName, false);
			if (pkgConfigDir.exists()) {
				Properties packageStreamingProperties = groupPropertiesByPackage.get(packageName);

				File configFile = getPackageConfigFile(packageName);
				// The file is checked and recreated before the config object is built on it, so
				// that processIDataXML has a target file.
				checkAndRecreateFile(configFile);
				DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
				config.setArray(true);
				config.setArrayKey(ARRAY_CONFIGURATION_KEY);
				config.setRecordKey(KEY_NAME);
				config.setTemplateFileName("StreamingAlias_Template.xml");

				// A second grouping of one package's properties, this time by alias name, gives
				// one Properties object per alias.
				Map<String, Properties> groupProperties = DynamicVariablesHelper.groupProperties(packageStreamingProperties);
				Set<String> aliases = groupProperties.keySet();
				for (String alias : aliases) {
					Properties aliasProperties = groupProperties.get(alias);
					// Each alias record also stores the name of the package it belongs to.
					aliasProperties.put(PACKAGE_KEY_NAME, packageName);
					String otherPropertiesString = aliasProperties.getProperty(OTHER_PROPERTIES);
					try {
						// A value that is not encrypted is stored as given; only an encrypted one
						// is decrypted, parsed as properties text and passed through
						// ConnectionAlias.protectPassword.
						if (DynamicVariablesEncryptor.instance().isEncrypted(otherPropertiesString)) {
							otherPropertiesString = DynamicVariablesEncryptor.instance().decryptData(otherPropertiesString);
							Properties otherProperties = new Properties();
							otherProperties.load(new StringReader(otherPropertiesString));
							final String passmanKeyPrefix = "passman:";
							otherProperties = ConnectionAlias.protectPassword(otherProperties, passmanKeyPrefix);
							// Reassembled as key=value lines joined by newlines; no escaping is
							// applied, and the line order follows the iteration order of the
							// Properties entries.
							String protectedOtherProperties = otherProperties.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
									.collect(Collectors.joining("\n"));
							aliasProperties.put(OTHER_PROPERTIES, protectedOtherProperties);
						}
					} catch (Exception e) {
						// Message 160 reports the property, alias, package and cause. The rethrow
						// stops the loop, so packages handled before this point stay written and
						// later packages are not processed.
						DynamicVariablesLogger.logError(160,
								new Object[] { OTHER_PROPERTIES, alias, packageName, e.getMessage() });
						throw new DynamicVariablesException(e);
					}
					DynamicVariablesRecord record = new DynamicVariablesRecord(alias, aliasProperties);
					config.addDynamicVariablesRecord(record);
				}

				// Called once per package after all of its aliases have been added, so each
				// package's file is written in a single pass.
				processIDataXML(config);
				String aliasesString = aliases.stream().collect(Collectors.joining(", "));
				// Adding info messages
				DynamicVariablesLogger.logInfo(159, new Object[] { packageName, aliasesString });
			} else {
				// Adding error messages
				DynamicVariablesLogger.logError(117, packageName);
			}
		}
	}

	protected File getPackageConfigFile(final String packageName) throws DynamicVariablesException {
		// The path is built from the package config directory plus the separator and
		// streaming.cnf.
		String fileName = Server.getResources().getPackageConfigDir(packageName) + File.separator + CONFIG_FILE;
		return new File(fileName);
	}

}
