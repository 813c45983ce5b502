/*
 * Exposes server settings as assets of one type and handles them in two ways, depending on whether
 * the server runs as design runtime. Outside design runtime it reads and changes JVM system
 * properties, or the config through Config. process applies incoming properties to server.cnf in
 * the config directory. In design runtime, creation and removal go to an edge agent through
 * CloudUtils, and creation is also recorded in the agent manifest. listAssets reads the agent
 * manifest in both modes, and each asset is keyed by the type, a dot and the setting name.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerConfiguration;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class ExtendedSettingsDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {
	@Override
	public String getType() {
		// Without processor info the type falls back to "settings", and that type also prefixes
		// every property key built here.
		return getProcessorInfo() == null ? "settings" : getProcessorInfo().getName();
	}

	public static Resources gResources = new Resources(Server.getResources());
	/**
	 * The defaults are read once, when the class loads, and are shared by every instance.
	 */
	public static Map<String, String> defaultValue = ServerConfiguration.getDefaults(gResources);

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		File serverCnfFile = this.getConfigFile();
		// The config file is checked, and recreated if needed, before the properties are applied
		// to it.
		this.checkAndRecreateFile(this.getConfigFile());
		super.processProperties(serverCnfFile, p);
	}

	@Override
	public List<? extends IAsset> listAssets(Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		// Without an agentId no manifest is read, and the result is an empty list.
		String agentId = assetMetadata.get("agentId");
		AgentFileSystem fileSystem = AgentFileSystem.defaultAgentFilesystem();
		Map<String, String> properties = new HashMap<>();
		if (agentId != null){
			try {
				var latestManifestModel = fileSystem.loadDefaultAgentManifest(agentId);
				if (latestManifestModel != null && latestManifestModel.getConfigurationVariables()!=null){
					var configurationVariables = latestManifestModel.getConfigurationVariables();
					JournalLogger.logInfo(9999,178,"In listAsset configurationVariables=" + configurationVariables+ "length =" + configurationVariables.size());
					configurationVariables.forEach((k,v)->{
						String key = String.valueOf(k);
						String value = String.valueOf(v);
						// Only configuration variables whose key starts with the type are listed.
						if(key.startsWith(this.getType())) {
							properties.put(key, value);
						}
					});
				}
				else{
					JournalLogger.logInfo(9999,178,"In listAsset configurationVariables=null");
				}
			} catch(Exception e)
			{
				JournalLogger.logError(9999,178,"In listAsset error=" +e.getMessage());
			}
		}
		List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();
		properties.forEach((k, v) -> {
			// The first occurrence of the type and a separator is removed to get the setting name,
			// so settings.watt.server.x becomes the asset id watt.server.x.
			String assetId = k.replaceFirst(this.getType() + ".", "");
			SimpleAsset sa = new SimpleAsset(this.getType(), k, assetId, null, v);
			// The default is null when the server defaults have no entry for that setting.
			sa.addSourceMetadata("default", defaultValue.get(assetId));
			sa.addSourceMetadata("restart", String.valueOf(ServerConfiguration.isRestartRequired(assetId)));
			assetList.add(sa);
		});
		return assetList;
	}

	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		if (assetId == null)
			throw new DynamicVariablesConfigException("Asset Id cannot be null.");
		if (Strings.isEmpty(assetId))
			throw new DynamicVariablesConfigException("Asset Id cannot be empty.");
		// The current value comes from the JVM system properties and may be null. The property key
		// is the type followed by the asset id.
		String value = System.getProperty(assetId);
		SimpleAsset asset = new SimpleAsset(this.getType(), assetId, assetId);
		StringProperty valueProperty = new StringProperty(this.buildPropertyKey(assetId), assetId, assetId, false,
				false);
		valueProperty.setValue(value);
		
		Resources gResources = new Resources(Server.getResources());
		// Unlike listAssets, the defaults are read again on each call instead of taken from the
		// static map.
		Map<String, String> defaultValue = ServerConfiguration.getDefaults(gResources);
		valueProperty.setDefaultValue(defaultValue.get(assetId));
		SimpleAssetPropertyGroup defaultGroup = new SimpleAssetPropertyGroup("Default",
				"Default");
		defaultGroup.addProperty(valueProperty);
		asset.addPropertyGroup(defaultGroup);
		return asset;
	}

	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties)
			throws DynamicVariablesConfigException {
		// In design runtime nothing is checked or changed, and the method still returns true.
		if (!ILiveUtil.inDesignRunTime()) {
			if (assetId == null) {
				throw new DynamicVariablesConfigException("Asset Id cannot be null.");
			}
			if (Strings.isEmpty(assetId)) {
				throw new DynamicVariablesConfigException("Asset Id cannot be empty.");
			}
			String value = System.getProperty(assetId);
			// Only settings already present as system properties can be updated.
			if (value == null) {
				throw new DynamicVariablesConfigException(String.format("Asset with Id %s does not exist.", assetId));
			}
			// The new value is looked up under the prefixed key, such as settings.watt.x. If it is
			// absent, the current value is set again, so nothing changes.
			if(assetProperties.get(this.buildPropertyKey(assetId)) !=null) {
				System.setProperty(assetId, assetProperties.get(this.buildPropertyKey(assetId)));
			}
			else{
				System.setProperty(assetId, value);
			}
		}
		return true;
	}

	private String buildPropertyKey(String assetId) {
		return getType() + "." + assetId;
	}

	private File getConfigFile() {
		Resources r = Server.getResources();
		File f = r.getConfigDir();
		return new File(f, "server.cnf");
	}
	
	@Override
	public String createAsset(Map <String,String> assetMetadata, Map<String, String> properties) throws DynamicVariablesConfigException {
		String assetId = null,
		       agentId = assetMetadata.get("agentId");
		JournalLogger.logInfo(9999,178, "In createAsset, updating asset info in manifest");
		if(ILiveUtil.inDesignRunTime())
		{
			String originAgentId = "";
			if(CloudProperties.instance().isPresent())
			{
				if(CloudProperties.instance().map(CloudProperties::getAgentId)!=null)
				{
					originAgentId = CloudProperties.instance().map(CloudProperties::getAgentId).get();
				}
			}
			// The agent of this design runtime itself is refused, compared without regard to case,
			// and when no agent id is configured the empty string is compared instead.
			if(originAgentId.equalsIgnoreCase(agentId))
			{
				throw new DynamicVariablesConfigException("Extended properties cannot be updated in designRuntime");
			}
			try {
				// The manifest is updated before the edge call, so a failing edge call leaves the
				// manifest change in place.
				CloudUtils.updateAssetInManifest(this.getType(), agentId, this.appendAssetTypeInProperties(properties));
				JournalLogger.logDebug(9999,178, "In createAsset, updated asset info in manifest");
			} catch (ServiceException ex) {
				JournalLogger.logError(141,178, agentId, ex);
				throw new DynamicVariablesConfigException(ex.getMessage());
			}
			
			// assetId is still null here, and in this branch the method returns null.
			JournalLogger.logDebug(9999,178, "Call create asset with assetId=" + assetId);
			IData input = IDataMap.of("agentId", agentId, AssetConstants.ASSET_PROPERTIES_KEY, this.getMapAsArray(properties), AssetConstants.ASSET_METADATA, this.getMapAsArray(assetMetadata), AssetConstants.TYPE_KEY, this.getType()).getIData();
			try {
				CloudUtils.invokeServiceOnEdge("wm.client.scaffolding.assets:createAsset", agentId, assetMetadata.get(AssetConstants.INSTANCE_ID_KEY), assetMetadata.get(AssetConstants.AGENT_GROUP_KEY), input);
			} catch (ServiceException ex) {
				JournalLogger.logError(141,178, agentId, ex);
				throw new DynamicVariablesConfigException(ex.getMessage());
			}
			
		}
		else
		{
			if (properties != null) {
				JournalLogger.logDebug(9999, 178, "update watt property in config file");
				// only the first entry is applied
				for(Entry<String, String> entry:properties.entrySet()) {
					Config.setProperty (entry.getKey(), entry.getValue());
					assetId = entry.getKey();
					break;
				}
			}
		}
		return assetId;
	}
	
	private Map<String, String> appendAssetTypeInProperties(Map<String, String> properties)
	{
		Map<String, String> propMap = new HashMap<>();
		String assetType = this.getType();
		for(Entry<String, String> entry:properties.entrySet()) {
			// Keys lacking the type prefix get it, so watt.x becomes settings.watt.x, while keys
			// already prefixed are copied unchanged.
			if(!entry.getKey().startsWith(assetType)) {
				propMap.put(assetType +"."+ entry.getKey(), entry.getValue());
			}
			else {
				propMap.put(entry.getKey(), entry.getValue());
			}
		}
		return propMap;
	}
	
	private IData[] getMapAsArray(Map<String, String> assetMetaData)
	{
		// Each entry becomes one key/value IData, in the map's iteration order.
		IData[] propMap = new IData[assetMetaData.size()];
		int i=0;
		for(Entry<String, String> entry:assetMetaData.entrySet())
		{
			propMap[i] = IDataMap.of(AssetConstants.PROP_PROPERTY_KEY_KEY, entry.getKey(),
					AssetConstants.PROP_VALUE_KEY,entry.getValue()).getIData();
			i++;
		}
		return propMap;
	}

	@Override
	public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
		String ertAgentId = assetMetadata.get("agentId");
		// Outside design runtime only the system property is dropped, and the agent metadata is
		// not used.
		if (!ILiveUtil.inDesignRunTime()) {
			System.getProperties().remove(assetId);
		}
		else
		{
			IDataMap assetMeta = new IDataMap();
			// The metadata is copied into an IDataMap so it can be passed as one nested record to
			// the edge removeAsset service.
			for(Entry<String, String> entry:assetMetadata.entrySet()) {
				assetMeta.put(entry.getKey(), entry.getValue());
			}
			IData input = IDataMap.of("agentId", ertAgentId, AssetConstants.TYPE_KEY, this.getType(), AssetConstants.ASSET_ID_KEY, assetId, AssetConstants.ASSET_METADATA, assetMeta).getIData();
			try {
				CloudUtils.invokeServiceOnEdge("wm.client.scaffolding.assets:removeAsset", ertAgentId, assetMetadata.get(AssetConstants.INSTANCE_ID_KEY), assetMetadata.get(AssetConstants.AGENT_GROUP_KEY), input);
			} catch (ServiceException ex) {
				JournalLogger.logError(141,178, assetId, ex);
				throw new DynamicVariablesConfigException(ex.getMessage());
			}
		}
	}
}
