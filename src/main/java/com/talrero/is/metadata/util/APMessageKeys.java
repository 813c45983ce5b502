package com.talrero.is.metadata.util;

/**
 * This interface defines the message and exception keys used by the asset publisher package.
 */
public interface APMessageKeys 
{

	/**
	 * General keys
	 */
	public static final int AP_GENERAL_LINE = 0; 
	/**
	 * Keys are grouped in blocks of 50, for example package keys at 50 and listener keys at 150,
	 * which leaves room to add keys to each group.
	 */
	public static final int AP_GENERAL_ERROR = 1;
	public static final int AP_GENERAL_MESSAGE = 2;

	/**
	 * Package keys
	 */
	public static final int AP_PKG_INITIALIZING = 50;
	/**
	 * A new key in a group should take the next free number inside that block, not a value from
	 * another group's range.
	 */
	public static final int AP_PKG_SHUTTING_DOWN = 51;

	/**
	 * Asset event keys
	 */
	public static final int AP_NO_RECENT_EVENT = 100;

	/**
	 * Asset listener keys
	 */
	public static final int AP_MD_AD_CONN_ERROR = 150;
	public static final int AP_MD_CREATE_DEF_BASE_SVC = 151;
	public static final int AP_MD_CREATE_DEF_NS_SVC = 152;
	public static final int AP_MD_CREATE_UNKNOWN_TYPE = 153;
	
	/**
	 * User Interface keys.
	 */
	public static final int AP_UI_CONFIGURATION = 200;

	/**
	 * Asset retraction key.
	 */
	public static final int AP_ASSETS_RETRACTED = 250;
	
	/**
	 * Configuration Parameters set.
	 */
	public static final int AP_CONFIGURATION_PARAMETERS_SET = 300;
	
	/**
	 * Testing the connection. Connection test failed.
	 */
	public static final int AP_CONNECTION_TEST_FAILED = 350;
	/**
	 * Service connection test succeeded
	 */
	public static final int AP_CONNECTION_TEST_SUCCEEDED = 351;
	
	/**
	 * Asset publish result.
	 */
	public static final int AP_PACKAGES_PUBLISHED = 400;
	
	/**
	 * Asset publish initiated for packages.
	 */
	public static final int AP_PUBLISH_INITIATED_FOR_PACKAGES = 450;
}
