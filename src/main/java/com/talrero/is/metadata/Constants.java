/*
 * Holds string keys, literal values and type names shared by the metadata service code as public
 * static constants, plus a nested enum with two publish states. The private constructor blocks
 * instances, so members are reached only through the class name. Several values differ in case
 * from their constant names; for example USERNAME maps to "userName", so callers should use the
 * constant rather than retype the text.
 */
package com.talrero.is.metadata;

/**
 * Defines constants used with the metadata service
 */
public final class Constants
{
	// Input parameter keys and values
    private Constants(){}
	
	//Common parameters
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String ALL = "all";
	public static final String URL = "url";
	public static final String USERNAME = "userName";
	public static final String PASSWORD = "password";
	public static final String STATUS = "status";
	public static final String DURATION = "duration";
	public static final String RETRACT = "retract";
	public static final String SYNC = "sync";
	public static final String START = "start";
	public static final String MAX = "max";
	public static final String COUNT = "count";
	public static final String STARTED = "started";
	public static final String ENDED = "ended";
	public static final String TOTAL = "total";
	
	
	//Output parameter keys
	public static final String NSASSETS = "nsassets";
	/**
	 * Keys under which results are placed in output; NSASSETS and TN_ASSETS are separate keys next
	 * to the general ASSETS key.
	 */
	public static final String TN_ASSETS = "tnassets";
	public static final String ASSETS = "assets";
	public static final String PACKAGE = "package";
	public static final String EVENTS = "events";
	public static final String DELTA = "delta";
	
	//Publish state type 
	public static enum PublishStateType{REFERENCED, PUBLISHED};
	
	/**
	 * Service type names in upper camel case, for example "XSLTService", unlike the lower camel
	 * case keys above.
	 */
	public static final String FLOW_SERVICE = "FlowService";
	public static final String WS_CONNECTOR_SERVICE = "WSConnectorService";
	public static final String PROCESS_STEP_WRAPPER_SERVICE = "ProcessStepWrapperService";
	public static final String RULE_SERVICE = "RuleService";
	public static final String JAVA_SERVICE = "JavaService";
	public static final String XSLT_SERVICE = "XSLTService";
	public static final String ADAPTER_SERVICE = "AdapterService";	
	public static final String DOT_NET_SERVICE = "DotNetService";
	public static final String C_SERVICE = "CService";
	/**
	 * Boolean values kept as text rather than as Boolean objects.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	public static final String FOR_CURRENT_IS = "forCurrentIS";
	public static final String IS = "is";
		
	/**
	 * A full dotted property name, unlike the short keys above.
	 */
	public static final String PROPERTY_KEY_IS_TESTING = "com.talrero.is.test.metadata.isTesting";
	public static final String PUBLISHED = "published";
	public static final String PUBLISH = "publish";
	public static final String PACKAGES = "packages";
}
