/*
 * Keeps the XML parsing settings in parsing.cnf in the server config directory and exposes them as
 * one asset with id "xmlstore". process builds the new file from the "xmlstore" property group.
 * Given values win over existing file values, and when there is no file they win over the
 * ParsingManager defaults. The merged values are checked for size units, put into the
 * Parsing_Template.xml template and saved. listAssets and describeAsset read the live values held
 * by the ParsingManager singleton. updateAsset pushes changes into that singleton and has it save
 * its settings. Keys in nonTemplaeProperties are skipped wherever settings are read.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.impl.BooleanProperty;
import com.talrero.is.dynamicvariables.assets.impl.BooleanValueOption;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.parsing.ParsingManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class ParsingDynamicVariablesProcessor extends XMLCoderDynamicVariablesProcessor {

	private static final String TYPE = "xmlparsing";
	public static final String ASSETID = "xmlstore";
	private static final String CONFIG_FILE = "parsing.cnf";
	/**
	 * These keys are never copied from the existing file and never listed or described as asset
	 * properties.
	 */
	private String[] nonTemplaeProperties = {"usingEhcacheV3", "offheapTitle"};

	/**
	 * Shared defaults for all instances. They fill a new config file and supply the default value
	 * of every described property.
	 */
	static Properties defaultProperties = new Properties();

	static {
		defaultProperties.put("maximumBigMemoryBytes", ParsingManager.DEFAULT_MAXBIGMEM);
		defaultProperties.put("useCache", ParsingManager.DEFAULT_USECACHE);
		defaultProperties.put("useBigMemory", ParsingManager.DEFAULT_USEBIGMEM);
		defaultProperties.put("maximumHeapBytes", ParsingManager.DEFAULT_MAXHEAPBYTES);
		defaultProperties.put("maximumDocBytes", ParsingManager.DEFAULT_MAXDOCBYTES);
		defaultProperties.put("defaultPartitionBytes", ParsingManager.DEFAULT_DEFAULTPARTITION);

	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {

		File configFile = new File(Server.getConfDir(), CONFIG_FILE);
		IData XMLParsingTemplate = getXMLDataTemplate("Parsing_Template.xml");
		DynamicVariablesConfig config = new DynamicVariablesConfig(configFile);
		Map<String, Properties> parsingProperties = DynamicVariablesHelper.groupProperties(properties);
		// Only the "xmlstore" group is used, and properties grouped under other names are ignored.
		properties = parsingProperties.get(ASSETID);

		// putIfAbsent keeps given values, so passing only useCache takes the other five settings
		// from defaultProperties.
		if (!configFile.exists()) {// if file not exist then create the pattern config file with a default configuration
			checkAndRecreateFile(configFile);
			for (Object key : defaultProperties.keySet())
				properties.putIfAbsent(key, defaultProperties.get(key));

		} else {// if file exists then fill in values not given with those from the existing config file
			// Existing file values fill only keys that were not given, and each value is turned
			// into a String first.
			IData parsingConfigData = readConfigFile(config.getConfigFile());
			IDataCursor parsingConfigDataCursor = parsingConfigData.getCursor();
			while (parsingConfigDataCursor.next()) {
				if (!Arrays.asList(nonTemplaeProperties).contains(parsingConfigDataCursor.getKey()))
					properties.putIfAbsent(parsingConfigDataCursor.getKey(), String.valueOf(parsingConfigDataCursor.getValue()));
			}
		}

		// Validation runs before saving, so a value with a bad unit throws and the file is not
		// written.
		validateUnitOfMeasureFields(properties);
		DynamicVariablesHelper.substituteRequiredValues(XMLParsingTemplate, properties);
		save(XMLParsingTemplate, configFile);
	}

	// Each size property must end with one of the unit suffixes it supports
	private void validateUnitOfMeasureFields(Properties properties) throws DynamicVariablesException {
		// maximumHeapBytes and maximumDocBytes may end in K, M, G or %, defaultPartitionBytes only
		// in K or M, and maximumBigMemoryBytes in K, M or G, in any letter case. Other keys are
		// not checked. For example, "512m" passes for defaultPartitionBytes but "2G" throws.
		for (Object key : properties.keySet()) {
			if (!"maximumHeapBytes".equals(key.toString()) && !"maximumDocBytes".equals(key.toString())) {
				if ("defaultPartitionBytes".equals(key.toString())) {
					if (!properties.get(key).toString().toUpperCase().endsWith("K") && !properties.get(key).toString().toUpperCase().endsWith("M")) {
						throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(157, key));
					}
				} else if ("maximumBigMemoryBytes".equals(key.toString())) {
					if (!properties.get(key).toString().toUpperCase().endsWith("K")
							&& !properties.get(key).toString().toUpperCase().endsWith("M")
							&& !properties.get(key).toString().toUpperCase().endsWith("G")) {
						throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(157, key));
					}
				}

			} else if (!properties.get(key).toString().toUpperCase().endsWith("K")
					&& !properties.get(key).toString().toUpperCase().endsWith("M")
					&& !properties.get(key).toString().toUpperCase().toUpperCase().endsWith("G")
					&& !properties.get(key).toString().toUpperCase().endsWith("%")) {
				throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(157, key));
			}
		}
	}

	@Override
	public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
		// The list is empty when the manager holds no values.
		List<IAsset> assets = new ArrayList<>();

		ParsingManager parsingManager = ParsingManager.getInstance();
		if (Objects.isNull(parsingManager.getValues()))
			return assets;

		IData parsingData = parsingManager.getValues();
		IDataCursor parsingDataCursor = parsingData.getCursor();
		// Each setting becomes its own SimpleAsset. All of them share the type and the "xmlstore"
		// id, and each carries one source-metadata entry of key and value.
		while (parsingDataCursor.next()) {
			if (!Arrays.asList(nonTemplaeProperties).contains(parsingDataCursor.getKey())) {
				SimpleAsset simpleAsset = new SimpleAsset(TYPE, ASSETID, ASSETID);
				simpleAsset.addSourceMetadata(parsingDataCursor.getKey(), parsingDataCursor.getValue().toString());
				assets.add(simpleAsset);
			}
		}
		return assets;
	}

	@Override
	public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
		// The id is checked by the inherited assetIdRequired before the manager is queried.
		assetIdRequired(assetId);
		try {
			ParsingManager parsingManager = ParsingManager.getInstance();
			// Missing manager values are reported with the same message as a missing asset.
			if (!Objects.nonNull(parsingManager.getValues()))
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(153));

			IData asData = parsingManager.getValues();
			SimpleAsset simpleAsset = createAsset(assetId, asData);
			if (simpleAsset == null)
				throw new DynamicVariablesConfigException(DynamicVariablesHelper.getMessage(153));
			return simpleAsset;

		} catch (DynamicVariablesConfigException e) {
			// The exception is rethrown with only its localized message.
			throw new DynamicVariablesConfigException(e.getLocalizedMessage());
		}
	}

	/**
	 * Builds one property group named after the asset id and adds a property to it for every
	 * non-excluded setting. Each property has the key "xmlparsing.<assetId>.<setting>", for
	 * example "xmlparsing.xmlstore.useCache", and is marked required and not secret.
	 */
	private SimpleAsset createAsset(String assetID, IData data) {
		IDataCursor iDataCursor = data.getCursor();
		SimpleAsset simpleAsset = new SimpleAsset(TYPE, assetID, assetID);
		SimpleAssetPropertyGroup group = new SimpleAssetPropertyGroup(assetID, assetID);
		while (iDataCursor.next()) {
			if (!Arrays.asList(nonTemplaeProperties).contains(iDataCursor.getKey())) {
				group.addProperty(createAssetProperty(TYPE + "." + assetID + "." + iDataCursor.getKey(),
						assetID, assetID, true, false, iDataCursor.getKey()));
				simpleAsset.addPropertyGroup(group);
			}
		}
		return simpleAsset;
	}

	/**
	 * Each propertyKey is expected to be one of the six keys in defaultProperties, since its
	 * default value is read from there.
	 */
	private IAssetProperty<?> createAssetProperty(String cognfigvarKey, String name, String displayName, boolean isRequired, boolean isSecret,
			String propertyKey) {

		IAssetProperty<?> property;
		// The two on/off settings become boolean properties limited to true and false.
		if ("useBigMemory".equals(propertyKey) || "useCache".equals(propertyKey)) {
			property = new BooleanProperty(cognfigvarKey, name, displayName, isRequired, isSecret);
			((BooleanProperty) property).setDefaultValue(Boolean.valueOf((defaultProperties.get(propertyKey).toString())));
			((BooleanProperty) property).addPossibleValue(new BooleanValueOption(true, "true"));
			((BooleanProperty) property).addPossibleValue(new BooleanValueOption(false, "false"));
		} else {
			property = (IAssetProperty<?>) new StringProperty(cognfigvarKey, name, displayName, isRequired, isSecret);
			((StringProperty) property).setDefaultValue(defaultProperties.get(propertyKey).toString());
			// The size settings each get one offered value, built from localized messages, that
			// differs by setting. Other settings get none.
			if ("maximumHeapBytes".equals(propertyKey) || "maximumDocBytes".equals(propertyKey))
				((StringProperty) property).addPossibleValue(new StringValueOption(DynamicVariablesHelper.getMessage(158) + DynamicVariablesHelper.getMessage(155), DynamicVariablesHelper.getMessage(155)));

			else if ("defaultPartitionBytes".equals(propertyKey))
				((StringProperty) property).addPossibleValue(new StringValueOption(DynamicVariablesHelper.getMessage(158) + DynamicVariablesHelper.getMessage(154), DynamicVariablesHelper.getMessage(154)));
			else if ("maximumBigMemoryBytes".equals(propertyKey))
				((StringProperty) property).addPossibleValue(new StringValueOption(DynamicVariablesHelper.getMessage(158) + DynamicVariablesHelper.getMessage(156), DynamicVariablesHelper.getMessage(156)));


		}
		return property;
	}

	@Override
	public boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException {
		assetIdRequired(assetId);
		ParsingManager parsingManager = ParsingManager.getInstance();
		Properties validationProperties = new Properties();

		if (parsingManager != null) {
			assetProperties.forEach((key, value) -> {
				// Config-variable keys are cut to their last dot segment, so
				// "xmlparsing.xmlstore.maximumDocBytes" becomes "maximumDocBytes".
				key = key.substring(key.lastIndexOf(".") + 1);
				if (key.equals("maximumBigMemoryBytes"))
					parsingManager.setMaximumBigMemory(value);
				else if (key.equals("maximumDocBytes"))
					parsingManager.setMaximumDocBytes(value);
				else if (key.equals("useCache"))
					parsingManager.setUseCache(Boolean.valueOf(value));
				else if (key.equals("defaultPartitionBytes"))
					parsingManager.setDefaulPartitionBytes(value);
				else if (key.equals("maximumHeapBytes"))
					parsingManager.setMaximumHeapBytes(value);
				else if (key.equals("useBigMemory"))
					parsingManager.setBigMemory(Boolean.valueOf(value));
				// Every key is collected for validation, including keys that match no setter.
				validationProperties.put(key, value);
			});
			// The setters have already run on the manager when validation happens. A unit error or
			// a failed save surfaces as a RuntimeException, and saveSettings is skipped after a
			// unit error.
			try {
				validateUnitOfMeasureFields(validationProperties);
				parsingManager.saveSettings();
				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (DynamicVariablesException e) {
				throw new RuntimeException(e);
			}
		}
		// False is returned only when no ParsingManager instance is available.
		return false;
	}
}
