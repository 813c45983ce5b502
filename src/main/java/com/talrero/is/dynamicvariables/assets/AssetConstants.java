/*
 * Constant key names used to read and build asset requests and descriptions; the class cannot be
 * instantiated.
 */
package com.talrero.is.dynamicvariables.assets;

/**
 * Keys of asset requests and descriptions.
 */
public final class AssetConstants {

	public static final String TYPE_KEY = "type";
	public static final String ASSET_ID_KEY = "assetId";
	public static final String ASSET_METADATA = "assetMetadata";
	public static final String ASSET_PROPERTIES_KEY = "assetProperties";
	public static final String ENABLE_CONNECTION_KEY = "enableConnection";
	public static final String PACKAGE_NAME_KEY = "packageName";
	public static final String AGENT_GROUP_KEY = "agentGroup";
	public static final String INSTANCE_ID_KEY = "instanceId";
	public static final String PROP_PROPERTY_KEY_KEY = "propertyKey";
	public static final String PROP_VALUE_KEY = "value";

	private AssetConstants() {
	}
}
