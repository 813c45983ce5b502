/*
 * A processor is the per-type plug-in of the configuration variables: process takes the properties
 * of its type and applies them, the template methods turn the current configuration back into
 * properties, and the asset methods list, describe, create, change, enable, disable and remove
 * single assets by id. Its ProcessorInfo is handed in through setProcessorInfo. Most asset methods
 * report failures as DynamicVariablesConfigException.
 */
package com.talrero.is.dynamicvariables;

import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.ILookupOption;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Applies the configuration variables of one asset type to its configuration, exports the
 * current configuration as template properties, and administers the assets of its type.
 */
public interface IDynamicVariablesProcessor {

	String getType();

	/**
	 * Throws DynamicVariablesException, the base type, so any configuration variables failure may
	 * reach the caller.
	 */
	void process(Properties properties) throws DynamicVariablesException;

	ProcessorInfo getProcessorInfo();

	void setProcessorInfo(ProcessorInfo processorInfo);

	Map<String, String> getTemplatePropertyMappings();

	Properties getTemplateProperties();

	List<? extends IAsset> listAssets() throws DynamicVariablesConfigException;

	List<? extends IAsset> listAssets(Map<String, String> assetMetadata) throws DynamicVariablesConfigException;

	IAsset describeAsset(String assetId) throws DynamicVariablesConfigException;

	/**
	 * UnsupportedOperationException is unchecked; its declaration here does not force callers to
	 * catch it.
	 */
	boolean enableAsset(String assetId) throws UnsupportedOperationException;

	boolean disableAsset(String assetId) throws UnsupportedOperationException;

	boolean updateAsset(String assetId, Map<String, String> assetProperties) throws DynamicVariablesConfigException;

	String getAssetStateProperty(String assetId) throws DynamicVariablesConfigException;

	List<ILookupOption> lookupValues(String lookupReference, String searchValue, Map<String, String> assetProperties)
			throws DynamicVariablesConfigException;

	String createAsset(Map<String, String> assetMetadata, Map<String, String> properties) throws DynamicVariablesConfigException;

	void removeAsset(String assetId) throws DynamicVariablesConfigException;

	void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException;

	List<IAsset> describeAssetProperties(Map<String, String> assetMetadata) throws DynamicVariablesConfigException;

	List<Map<String, String>> getConnectionType(String connectorId) throws DynamicVariablesConfigException;

	String translateAttributeFromRestToInternal(String attribute);
}
