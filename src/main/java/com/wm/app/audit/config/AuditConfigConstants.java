/*
 * Holds the string and numeric constants that the audit configuration code shares: system property
 * names for the audit logs, logger component names with their record types, config keys, retry and
 * queue defaults, destination and alias names, log levels, and resource field names. As interface
 * fields they are implicitly public static final, so the compiler inlines each constant into any
 * class that uses it.
 */
package com.wm.app.audit.config;

/**
 * The interface defining all constants used by the config framework.
 *
 */
public interface AuditConfigConstants {

	// system property names
	public static final String SERVICE_LOG_PROP = "watt.server.auditLog";
	/**
	 * These properties all start with watt.server.auditlog in lower case, but SERVICE_LOG_PROP
	 * above uses auditLog with a capital L, so the two are distinct strings and cannot be rebuilt
	 * from one shared prefix.
	 */
	public static final String SESSION_LOG_PROP = "watt.server.auditlog.session";
	public static final String SECURITY_LOG_PROP = "watt.server.auditlog.security";
	public static final String ERROR_LOG_PROP = "watt.server.auditlog.error";
	public static final String TX_LOG_PROP = "watt.server.auditlog.gd";
	public static final String PROCESS_LOG_PROP = "watt.server.auditlog.process";
	public static final String MESSAGING_LOG_PROP = "watt.server.auditlog.messaging";
	
	// component names
	public static final String SERVICE_LOGGER = "Service Logger";
	/**
	 * Component names are readable labels with spaces. The record type constants below reuse these
	 * constant names with a _RECORDTYPE suffix, for example SERVICE_LOGGER and
	 * SERVICE_LOGGER_RECORDTYPE.
	 */
	public static final String SERVICEASSOC_LOGGER = "ServiceAssoc Logger";
	public static final String SERVICECUSTFLD_LOGGER = "Service Custom Field Logger";
	public static final String SESSION_LOGGER = "Session Logger";
	public static final String ERROR_LOGGER = "Error Logger" ;
	public static final String DOCUMENT_LOGGER = "Document Logger" ;
	public static final String SECURITY_LOGGER  = "Security Logger";       
	public static final String TXIN_LOGGER = "Guaranteed Delivery Inbound Logger";
	public static final String TXOUT_LOGGER = "Guaranteed Delivery Outbound Logger";
	public static final String PROCESS_LOGGER = "Process Logger";
	public static final String MESSAGING_LOGGER = "Messaging Logger"; 
	
	public static final String APIGATEWAY_TRANSACTION_LOGGER = "API Gateway Transaction Logger";
	
	// record types for auditing data (to be published)
	public static final String SERVICE_LOGGER_RECORDTYPE = "WMSERVICE";
	/**
	 * Record type values are upper-case codes with a WM prefix, unlike the spaced labels of the
	 * component names.
	 */
	public static final String SERVICEASSOC_LOGGER_RECORDTYPE = "WMSERVICEASSOC";
	public static final String SERVICECUSTFLD_LOGGER_RECORDTYPE = "WMSERVICECUSTOMFLDS";
	public static final String SESSION_LOGGER_RECORDTYPE = "WMSESSION";
	public static final String ERROR_LOGGER_RECORDTYPE = "WMERROR";
	public static final String DOCUMENT_LOGGER_RECORDTYPE = "WMDOCUMENT";
	public static final String SECURITY_LOGGER_RECORDTYPE = "WMSECURITY";
	public static final String TXIN_LOGGER_RECORDTYPE = "WMTXIN"; 
	public static final String TXOUT_LOGGER_RECORDTYPE = "WMTXOUT";
	public static final String MESSAGING_LOGGER_RECORDTYPE = "WMMESSAGING";
	
	// common config keys/names
	public static final String KEY_ISENABLED = "enabled";
	/**
	 * KEY_LEVEL and FIELD_LEVEL below have the same value, level, so both name the same key in any
	 * map they are used with.
	 */
	public static final String KEY_LEVEL = "level";
	public static final String KEY_DEFAULT_DB_NAME = "defaultDBName";
	public static final String KEY_DEFAULT_DB_URI = "defaultDBUri";
	public static final String KEY_DEFAULT_FS_NAME = "defaultFSName";
	public static final String KEY_DEFAULT_FS_URI = "defaultFSUri";
	
	// common defaults
	public static final int DFLT_RETRIES = 3;
	/**
	 * The value is written as 5 * 1000 and evaluates to the int 5000. DFLT_READ_TIMEOUT below is
	 * likewise 1 * 1000 = 1000 but is typed long, so arithmetic that mixes it with these int
	 * defaults widens the int operands to long.
	 */
	public static final int DFLT_RETRY_BACKOFF = 5 * 1000; 
	public static final int DFLT_MAX_Q_SIZE = 100000;
	public static final long DFLT_READ_TIMEOUT = 1 * 1000;
	
	// default destinations
	public static final String FS_DESTINATION = "AuditFSDest"; 
	/**
	 * Destination values are plain names, not URIs. The only value shaped like a URI is
	 * DEFAULT_FS_URI below, which uses a dir: scheme with the relative path ./logs.
	 */
	public static final String COREDB_DESTINATION = "CoreAuditDBDest";
	public static final String SVCDB_DESTINATION = "ServiceDBDest";
	public static final String SSNDB_DESTINATION = "SessionDBDest";
	public static final String ERRDB_DESTINATION = "ErrorDBDest";
	public static final String ISCOREAUDIT_FUNC_ALIAS = "ISCoreAudit";
	public static final String PROCESSAUDIT_FUNC_ALIAS = "ProcessAudit";
	

	// default logging URI etc.
	public static final String DEFAULT_FS_URI = "dir:./logs";
	
	// default configurations
	public static final String AUDIT_CFG_DEFAULTS_FILE = "auditing.cnf";
	
	// Log Levels
	public static final String LOGLEVEL_OFF = "off";
	/**
	 * Level values are strings. perSvc is mixed case, unlike off, brief and verbose, so a
	 * case-sensitive String.equals against a lower-cased input would not match it.
	 */
	public static final String LOGLEVEL_BRIEF = "brief";
	public static final String LOGLEVEL_VERBOSE = "verbose";
	public static final String LOGLEVEL_PERSVC = "perSvc";
	
	// properties
	public static final String DEFAULT_TIMEZONE = "GMT";
	/**
	 * The queue provider type values are the short codes lwq and um. The resource field key for a
	 * queue provider type is queueType, given by FIELD_QUEUE_PROVIDER_TYPE below.
	 */
	public static final String QUEUE_PROVIDER_TYPE_LWQ = "lwq";
	public static final String QUEUE_PROVIDER_TYPE_UM = "um";
	
	// resource properties
	public static final String FIELD_IS_ENABLED = "isEnabled";
	/**
	 * FIELD_ constants hold camelCase key names. The names do not always match their values:
	 * FIELD_NUMBER_OF_READERS holds readerThreads and FIELD_QUEUE_PROVIDER_TYPE holds queueType.
	 */
	public static final String FIELD_IS_LICENSED = "isLicensed";
	public static final String FIELD_DESTINATION = "destination";
	public static final String CONST_DATABASE = "database";
	public static final String CONST_FILE = "file";
	public static final String FIELD_IS_ASYNCHRONOUS = "isAsynchronous";
	public static final String FIELD_IS_GUARANTEED = "isGuaranteed";
	public static final String FIELD_MAX_QUEUE_SIZE = "maxQueueSize";
	public static final String FIELD_MAX_RETRIES = "maxRetries";
	public static final String FIELD_RETRY_WAIT = "retryWait";
	public static final String FIELD_LEVEL = "level";
	public static final String FIELD_CONNECTION_ALIAS = "connectionAlias";	
	public static final String FIELD_QUEUE_PROVIDER_TYPE = "queueType";
	public static final String FIELD_NUMBER_OF_READERS = "readerThreads";
	
	//Audit debug logging fields
	public static final String LOG_SOURCE_CRN="logSourceCRN";
	/**
	 * FIELD_REGION and FIELD_CLOUD_PROVIDER hold upper-case values with underscores, unlike the
	 * camelCase log source keys, so any case-sensitive lookup must match that case exactly.
	 */
	public static final String LOG_SOURCE_TYPE="logSourceType";
	public static final String FIELD_REGION = "REGION";
	public static final String FIELD_CLOUD_PROVIDER ="CLOUD_PROVIDER";
}
