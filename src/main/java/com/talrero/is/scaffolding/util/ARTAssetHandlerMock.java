/*
 * Handles connection assets of type artConnection for deployment: it turns flat property sets into
 * component configurations and hands them to every registered asset handler, and it turns asset
 * data back into flat, dot-joined configuration-variable keys. The static name map is filled once
 * in the static block and only read afterwards; it links each settings attribute to its component
 * property name. preProcessProperties and postProcessProperties share one path: group the
 * properties, build one CompositeConfig per group with convertToComponentConfig, then call
 * preDeploy or postDeploy on each handler. mergeAssetInformation emits only keys already present
 * in the configuration variables, and falls back to addAssetProperties when the artConnection
 * group or the asset's package group is absent.
 */
package com.talrero.is.scaffolding.util;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.util.CipherUtil;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.ImplementationConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ARTAssetHandlerMock implements AssetHandler {

	private static final String CONNECTION_SETTINGS_KEY = "connectionSettings";
	private static final String PWD_KEY = "password";
	private static final String CONNECTION_MGR_SETTINGS_KEY = "connectionManagerSettings";
	public static final String ARTDEPLOYMENTSTATE_KEY = "artdeploymentstate";

	/**
	 * Maps an attribute name (the last key segment) to a component property name. Connection
	 * manager attributes gain the .CMGRPROP. prefix, so poolable becomes .CMGRPROP.poolable, and
	 * artdeploymentstate becomes art.deployment.state.
	 */
	private static final Map<String, String> configVarsToComponentConfig = new HashMap<>();
	static {
		configVarsToComponentConfig.put("transactionType", "transactionType");
		configVarsToComponentConfig.put("datasourceClass", "datasourceClass");
		configVarsToComponentConfig.put("serverName", "serverName");
		configVarsToComponentConfig.put("user", "user");
		configVarsToComponentConfig.put(PWD_KEY, PWD_KEY);
		configVarsToComponentConfig.put("databaseName", "databaseName");
		configVarsToComponentConfig.put("portNumber", "portNumber");
		configVarsToComponentConfig.put("networkProtocol", "networkProtocol");
		configVarsToComponentConfig.put("otherProperties", "otherProperties");
		configVarsToComponentConfig.put("poolable", ".CMGRPROP.poolable");
		configVarsToComponentConfig.put("minimumPoolSize", ".CMGRPROP.minimumPoolSize");
		configVarsToComponentConfig.put("maximumPoolSize", ".CMGRPROP.maximumPoolSize");
		configVarsToComponentConfig.put("poolIncrementSize", ".CMGRPROP.poolIncrementSize");
		configVarsToComponentConfig.put("blockingTimeout", ".CMGRPROP.blockingTimeout");
		configVarsToComponentConfig.put("expireTimeout", ".CMGRPROP.expireTimeout");
		configVarsToComponentConfig.put("startupRetryCount", ".CMGRPROP.startupRetryCount");
		configVarsToComponentConfig.put("startupBackoffSecs", ".CMGRPROP.startupBackoffSecs");
		configVarsToComponentConfig.put(ARTDEPLOYMENTSTATE_KEY, "art.deployment.state");
	}

	/**
	 * Returns null for any attribute not in the map, which convertToComponentConfig treats as a
	 * signal to skip that property.
	 */
	public static String getComponentPropertyName(String configurationVariableName) {
		return configVarsToComponentConfig.get(configurationVariableName);
	}

	@Override
	public ComponentConfig extract(Asset asset, List<AcdlReportMessage> messages) {
		return null;
	}

	@Override
	public List<ComponentConfig> extractNonNs(FileHandler fileHandler, List<AcdlReportMessage> messages) {
		return new ArrayList<>();
	}

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig,
			CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) {

	}

	@Override
	public void preDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages) {
	}

	@Override
	public void postDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages) {
	}

	@Override
	public void postDeploy(CompositeConfig compositeConfig, FileHandler fileHandler,
			List<AcdlReportMessage> messages) {

	}

	@Override
	public void checkIfAssetExists(List<IData> assets) {
	}

	@Override
	public void deleteAssets(List<IData> assets, List<AcdlReportMessage> messages) {

	}

	@Override
	public List<IData> getAssetReferences(List<IData> assets, List<AcdlReportMessage> messages) {
		return new ArrayList<>();
	}

	@Override
	public List<ComponentConfig> addComponents(List<ComponentConfig> existingComponents, FileHandler fileHandler,
			List<AcdlReportMessage> messages) {
		return new ArrayList<>();
	}

	@Override
	public List<ComponentConfig> removeComponents(List<ComponentConfig> existingComponents, FileHandler fileHandler,
			List<AcdlReportMessage> messages) {
		return new ArrayList<>();
	}

	@Override
	public List<AcdlReportMessage> preProcessProperties(Properties assetProperties, String assetType) {
		List<AcdlReportMessage> messages = new ArrayList<>();
		// Any other asset type gets an empty message list and never reaches the handlers.
		if ("artConnection".equalsIgnoreCase(assetType)) {
			try {
				// Handlers are fetched once and reused for every connection group, and each group
				// key becomes the name of its CompositeConfig.
				List<AssetHandlerHolder> assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
				Map<String, Properties> connectionMap = DynamicVariablesHelper.groupProperties(assetProperties);

				for (Map.Entry<String, Properties> connectionData : connectionMap.entrySet()) {
					Properties connectionProperties = connectionData.getValue();
					CompositeConfig compositeConfig = new CompositeConfig(connectionData.getKey());
					List<ComponentConfig> componentConfigs = this.convertToComponentConfig(connectionProperties);
					componentConfigs.forEach(compositeConfig::addComponent);

					for (AssetHandlerHolder holder : assetHandlerHolders) {
						// Each handler receives the shared messages list, and that same list is
						// returned to the caller.
						holder.getAssetHandler().preDeploy(compositeConfig, messages);
					}
				}
			} catch (DeployerException e) {
				// A conversion error ends the loop, so groups already processed have reached the
				// handlers while later groups are never forwarded; the error becomes a single
				// ERROR message.
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
						MessageFactory.formatMessage(35, new Object[] { e.getMessage(), e })));
			}
		}

		return messages;
	}

	@Override
	public List<AcdlReportMessage> postProcessProperties(Properties assetProperties, String assetType) {
		List<AcdlReportMessage> messages = new ArrayList<>();
		// Mirrors preProcessProperties but calls postDeploy, with the same early stop on a
		// conversion error.
		if ("artConnection".equalsIgnoreCase(assetType)) {
			try {
				List<AssetHandlerHolder> assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
				Map<String, Properties> connectionMap = DynamicVariablesHelper.groupProperties(assetProperties);

				for (Map.Entry<String, Properties> connectionData : connectionMap.entrySet()) {
					Properties connectionProperties = connectionData.getValue();
					CompositeConfig compositeConfig = new CompositeConfig(connectionData.getKey());
					List<ComponentConfig> componentConfigs = this.convertToComponentConfig(connectionProperties);
					componentConfigs.forEach(compositeConfig::addComponent);

					for (AssetHandlerHolder holder : assetHandlerHolders) {
						holder.getAssetHandler().postDeploy(compositeConfig, messages);
					}
				}
			} catch (DeployerException e) {
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
						MessageFactory.formatMessage(35, new Object[] { e.getMessage(), e })));
			}
		}

		return messages;
	}

	/**
	 * Builds one dynamic artconnection component per connection found in the keys and attaches
	 * each mapped attribute to it as a property. Decryption failures are collected instead of
	 * thrown at once, so every key is still visited. Afterwards, any collected errors become one
	 * DeployerException whose message joins them with commas.
	 */
	private List<ComponentConfig> convertToComponentConfig(Properties assetProperties) throws DeployerException {
		Map<String, ComponentConfig> componentConfigMap = new HashMap<>();
		List<String> errors = new ArrayList<>();
		assetProperties.forEach((key, value) -> {
			String keyText = key.toString();
			String connectionName = getConnectionName(keyText);
			// Components are keyed by the last segment of the connection name: for key
			// pkg.conn.connectionSettings.user the connection name is pkg.conn and the key is
			// conn.
			String connectionKey = connectionName.substring(connectionName.lastIndexOf('.') + 1);
			// The component is created before the attribute is checked, so a key with an unmapped
			// attribute, such as connectionEnabled, still yields a component, just with no
			// property from that key.
			ComponentConfig componentConfig = componentConfigMap.computeIfAbsent(connectionKey, connKey -> {
				ComponentConfig newComponent = new ComponentConfig(connectionName);
				// The display name swaps the last dot for a colon, so pkg.conn shows as pkg:conn.
				newComponent.setDisplayName(this.replaceLastOccurrence(connectionName, ".", ":"));
				newComponent.setImplementation(new ImplementationConfig("artconnection"));
				newComponent.setDynamic(true);
				return newComponent;
			});
			String attributeName = keyText.substring(keyText.lastIndexOf('.') + 1);
			String componentPropName = getComponentPropertyName(attributeName);
			if (componentPropName != null) {
				String propValue = (String) value;
				// Only an encrypted password is decrypted; a plain one passes through unchanged.
				if ("password".equalsIgnoreCase(componentPropName) && CipherUtil.isEncrypted(propValue)) {
					try {
						propValue = CipherUtil.decrypt(propValue);
					} catch (Exception e) {
						// On failure, propValue keeps its encrypted form and is still added below,
						// while the recorded error later fails the whole conversion.
						errors.add(MessageFactory.formatMessage(45, new Object[] { connectionName, e }));
					}
				}

				PropertyConfig propertyConfig = new PropertyConfig(componentPropName, propValue, componentPropName);
				if ("password".equalsIgnoreCase(componentPropName)) {
					// Only the password property is flagged secure.
					propertyConfig.setSecure(true);
				}

				componentConfig.addProperty(propertyConfig);
			}

		});
		if (!errors.isEmpty()) {
			throw new DeployerException(String.join(",", errors));
		} else {
			return new ArrayList<>(componentConfigMap.values());
		}
	}

	/**
	 * Expects at least one occurrence of charToReplace in input: with none, lastIndexOf gives -1
	 * and substring(0, -1) throws.
	 */
	private String replaceLastOccurrence(String input, String charToReplace, String replaceWith) {
		int lastOccurrence = input.lastIndexOf(charToReplace);
		return input.substring(0, lastOccurrence) + replaceWith
				+ input.substring(lastOccurrence + charToReplace.length());
	}

	// Returns the part of the property key before the settings group segment, or "" if none is found.
	public static String getConnectionName(String property) {
		if (property == null) {
			return "";
		} else {
			int suffixPosition = 0;
			if (property.contains("connectionSettings")) {
				suffixPosition = property.indexOf("connectionSettings");
			} else if (property.contains("connectionManagerSettings")) {
				suffixPosition = property.indexOf("connectionManagerSettings");
			} else if (property.contains("connectionEnabled")) {
				suffixPosition = property.indexOf("connectionEnabled");
			} else if (property.contains("artdeploymentstate")) {
				suffixPosition = property.indexOf("artdeploymentstate");
			}

			// The segments are tried in the order above and the first one found wins; a segment at
			// index 0, or none at all, gives "". The -1 drops the dot before the segment. For
			// artConnection.pkg.conn.connectionSettings.user the segment starts at 23, which gives
			// artConnection.pkg.conn.
			return suffixPosition > 0 ? property.substring(0, suffixPosition - 1) : "";
		}
	}

	/**
	 * Builds configuration-variable entries for one asset from its asset data, reusing the exact
	 * keys already configured under artConnection and the asset's package. The asset name's colons
	 * become dots, so folder:conn is looked up as folder.conn. A configured key matches when it
	 * ends with <name>.connectionSettings.<attribute>. The result key prefixes it with
	 * artConnection.<package>., giving for example
	 * artConnection.pkg.folder.conn.connectionSettings.user. Attributes with no matching
	 * configured key are dropped.
	 */
	public static Map<String, Object> mergeAssetInformation(Properties configurationVariables, IDataMap assetData,
			String assetName) throws ServiceException {
		Map<String, Object> result = new HashMap<>();
		String asstName = assetName.replaceAll(":", ".");
		Map<String, Properties> assetTypes = DynamicVariablesHelper.groupProperties(configurationVariables);
		if (!assetTypes.containsKey("artConnection")) {
			return addAssetProperties(assetData, asstName);
		} else {
			Map<String, Properties> packagesList = DynamicVariablesHelper
					.groupProperties(assetTypes.get("artConnection"));
			String assetPackageName = assetData.getAsString("packageName");
			if (!packagesList.containsKey(assetPackageName)) {
				return addAssetProperties(assetData, asstName);
			} else {
				Properties packageAssets = packagesList.get(assetPackageName);
				IDataMap connectionPropertiesMap = new IDataMap(assetData.getAsIData("connectionProperties"));
				connectionPropertiesMap.forEach((key, value) -> {
					// findFirst over a Properties key set follows hash order, so when several
					// configured keys share the suffix, which one is used is not fixed.
					String matchingAssetDataKey = (String) packageAssets.keySet().stream()
							.filter((dataKey) -> {
								return ((String) dataKey)
										.endsWith(asstName + "." + "connectionSettings" + "." + key);
							}).findFirst().orElse(null);
					if (matchingAssetDataKey != null) {
						String resultKey = "artConnection" + "." + assetPackageName + "." + matchingAssetDataKey;
						// Password values are stored encrypted: already-encrypted values pass
						// through and others are encrypted. On an encryption error the error is
						// logged with the value masked, and the mask itself is stored.
						if (matchingAssetDataKey.toLowerCase().contains(PWD_KEY)) {
							try {
								if (DynamicVariablesEncryptor.instance().isEncrypted((String) value)) {
									result.put(resultKey, value);
								} else {
									result.put(resultKey,
											DynamicVariablesEncryptor.instance().encryptData((String) value));
								}
							} catch (DynamicVariablesEncryptionException e) {
								JournalLogger.logError(9999, 178,
										MessageFactory.formatMessage(34, new Object[] { asstName, "******",
												e.getMessage() }));
								result.put(resultKey, "******");
							}
						} else {
							result.put(resultKey, value);
						}
					}

				});
				// Connection manager attributes match on the connectionManagerSettings segment and
				// are copied without any encryption check.
				IDataMap connectionManagerPropertiesMap = new IDataMap(
						assetData.getAsIData("connectionManagerProperties"));
				connectionManagerPropertiesMap.forEach((key, value) -> {
					String matchingAssetDataKey = (String) packageAssets.keySet().stream()
							.filter((dataKey) -> {
								return ((String) dataKey)
										.endsWith(asstName + "." + "connectionManagerSettings" + "." + key);
							}).findFirst().orElse(null);
					if (matchingAssetDataKey != null) {
						String resultKey = "artConnection" + "." + assetPackageName + "." + matchingAssetDataKey;
						result.put(resultKey, value);
					}

				});
				// connectionEnabled is added only when both the asset value and a configured key
				// exist, and here it keeps its string form.
				String connectionStatus = assetData.getAsString("connectionEnabled");
				String matchingAssetDataKey = (String) packageAssets.keySet().stream().filter((dataKey) -> {
					return ((String) dataKey).endsWith(asstName + "." + "connectionEnabled");
				}).findFirst().orElse(null);
				if (matchingAssetDataKey != null && connectionStatus != null) {
					String resultKey = "artConnection" + "." + assetPackageName + "." + matchingAssetDataKey;
					result.put(resultKey, connectionStatus);
				}

				return result;
			}
		}
	}

	/**
	 * Joins the parts with dots and leaves out the group when Strings.isEmpty reports it empty.
	 * For example, (artConnection, pkg, folder.conn, user, connectionSettings) gives
	 * artConnection.pkg.folder.conn.connectionSettings.user.
	 */
	private static String buildPropertyKey(String type, String packageName, String assetId, String property,
			String propertyGroup) {
		String key = null;
		if (Strings.isEmpty(propertyGroup)) {
			key = String.join(".", type, packageName, assetId, property);
		} else {
			key = String.join(".", type, packageName, assetId, propertyGroup, property);
		}

		return key;
	}

	/**
	 * Builds the full set of keys for an asset from scratch, for when there are no configured keys
	 * to match against. Missing or empty property groups add nothing. The connectionEnabled entry
	 * is always added, and it holds a boolean rather than the string that mergeAssetInformation
	 * stores.
	 */
	public static Map<String, Object> addAssetProperties(IDataMap assetData, String assetName) throws ServiceException {
		Map<String, Object> properties = new HashMap<>();
		String packageName = assetData.getAsString("packageName");
		IDataMap connectionManagerProperties = assetData.getAsIDataMap("connectionManagerProperties");
		IDataMap connectionProperties = assetData.getAsIDataMap("connectionProperties");
		boolean connectionEnabled = assetData.getAsBoolean("connectionEnabled");
		if (connectionProperties != null && !connectionProperties.isEmpty()) {
			connectionProperties.forEach((k, v) -> {
				String key = buildPropertyKey("artConnection", packageName, assetName, k, "connectionSettings");
				// The check runs on the whole built key. Any value whose lowercased key contains
				// password is encrypted unless already encrypted; on an encryption error the value
				// is logged masked and replaced by the mask.
				if (key.toLowerCase().contains(PWD_KEY)) {
					try {
						if (!DynamicVariablesEncryptor.instance().isEncrypted((String) v)) {
							v = DynamicVariablesEncryptor.instance().encryptData((String) v);
						}
					} catch (DynamicVariablesEncryptionException e) {
						JournalLogger.logError(9999, 178,
								MessageFactory.formatMessage(34,
										new Object[] { assetName, "******", e.getMessage() }));
						v = "******";
					}
				}

				properties.put(key, v);
			});
		}

		if (connectionManagerProperties != null && !connectionManagerProperties.isEmpty()) {
			connectionManagerProperties.forEach((k, v) -> {
				String key = buildPropertyKey("artConnection", packageName, assetName, k,
						"connectionManagerSettings");
				properties.put(key, v);
			});
		}

		properties.put(
				buildPropertyKey("artConnection", packageName, assetName, "connectionEnabled", null),
				connectionEnabled);
		return properties;
	}
}
