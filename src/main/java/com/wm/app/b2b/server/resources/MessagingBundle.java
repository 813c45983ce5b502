/*
 * Supplies the message catalog for the messaging subsystem. Each message number or code maps to an
 * English template, and templates mark their arguments with numbered placeholders such as {0}. The
 * int constants are message numbers within facility 153. The table stores them under keys built
 * from the facility, a dot and the number, so STARTED (0) is found under "153.0" and
 * UNABLE_TO_LOAD_ALIAS_CONFIG (15) under "153.15". The String constants are four-digit codes
 * stored as keys with no facility prefix, so MISSING_REQUIRED_PARAMETER is found under "9001".
 * getFacility and getProdComponent report the facility and component that go with these keys, and
 * getContents hands back the one static table shared by every instance.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Holds no instance state. All lookups go through the static contents table, and the overrides
 * below only return constants, so any number of instances behave identically.
 */
public class MessagingBundle extends B2BListResourceBundle {

	/**
	 * Facility number for the numeric messages. It is concatenated with ".N" when the table is
	 * built, so changing it moves every numeric key at once, from "153.0" through "153.999", while
	 * the String-coded keys are unaffected.
	 */
	private static final int FAC = 153;
	
	
	/**
	 * Message numbers 0 through 19 cover subsystem start-up, configuration loading and
	 * connection-alias start-up. The table rows do not reference these constants; each row repeats
	 * the number as a literal such as ".2". A new constant therefore needs a matching literal key
	 * written by hand.
	 */
	public static final int STARTED = 0;
	public static final int SHUTDOWN = 1;
	/**
	 * UNABLE_TO_SET_THREAD_MAX (2) resolves to key "153.2". Its template takes one argument, the
	 * value that could not be applied as the thread pool maximum.
	 */
	public static final int UNABLE_TO_SET_THREAD_MAX = 2;
	
	/**
	 * Numbers 3, 9, 11 and 12 all concern the configuration file. Number 11 takes the file name
	 * and a cause as {0} and {1}, while 12 takes only the file name because its text already
	 * states that the file was not found.
	 */
	public static final int ERROR_LOADING_CONFIG = 3;
	public static final int ERROR_STARTING_CONNECTION_ALIAS = 4;
	/**
	 * Number 5 differs from 4 only in reporting that the alias is now disabled. Number 94 is a
	 * third variant whose template adds the retry interval in seconds as {1} and moves the cause
	 * to {2}.
	 */
	public static final int ERROR_STARTING_CONNECTION_ALIAS_DISABLING = 5;
	public static final int CONNECTION_ALIAS_STOPPED = 6;
	public static final int CONNECTION_ALIAS_STARTED = 7;
	/**
	 * PUBLISH_WAIT (8) expects the alias name as {0} and the wait limit in milliseconds as {1}.
	 * Number 83 uses the same argument layout for listeners.
	 */
	public static final int PUBLISH_WAIT = 8;
	public static final int MESSAGING_CONFIG_FILE_NOT_FOUND = 9;
	/**
	 * Number 10 has no placeholders; its template states that default connection aliases are being
	 * created.
	 */
	public static final int WM_MESSAGING_NOT_CONFIGURED = 10;
	public static final int UNABLE_TO_LOAD_CONFIG = 11;
	public static final int UNABLE_TO_LOAD_CONFIG_FNF = 12;
	public static final int REGISTERING_NEW_ALIAS = 13;

	/**
	 * Number 14 names the messaging.cnf file inside the template itself, so it takes no arguments.
	 */
	public static final int NO_DATA_IN_CONFIG = 14;
	public static final int UNABLE_TO_LOAD_ALIAS_CONFIG = 15;
	public static final int COULD_NOT_START_EXECUTION_TASK = 16;
	public static final int UNABLE_TO_DESTROY_CSQ = 17;
	public static final int COULD_NOT_CREATE_EXECUTION_TASK = 18;
	public static final int UNABLE_TO_START_CSQ_FACTORY = 19;
	
	
	/**
	 * Numbers 22 through 32 concern the CSQ and its dispatcher. Number 22 takes three arguments in
	 * this order: the session type, the alias name and the cause.
	 */
	public static final int ERROR_CLOSING_SESSION = 22;
	public static final int ERROR_SHUTTING_DOWN_CSQ_FAC = 23;
	public static final int CSQ_UNABLE_TO_RETRIEVE_PRODUCER = 24;
	public static final int CSQ_DISPATCHER_FAILURE = 25;
	/**
	 * CSQ_UNABLE_TO_SEND_AFTER_RETRY (26) takes four arguments: dispatcher name, destination,
	 * retry count and cause. CSQ_UNABLE_TO_SEND (27) drops the retry count, so its cause moves to
	 * {2}.
	 */
	public static final int CSQ_UNABLE_TO_SEND_AFTER_RETRY = 26;
	public static final int CSQ_UNABLE_TO_SEND = 27;
	/**
	 * The out-of-memory pairs 28/29 and 31/32 go together. The first of each pair reports that two
	 * retries are being attempted, and the second, which has no placeholders, reports that the
	 * retry succeeded. Of the four, only 28 takes an argument, the CSQ name.
	 */
	public static final int CSQ_OOM_DURING_ACK = 28;
	public static final int CSQ_OOM_DURING_ACK_SUCCESS = 29;
	public static final int CSQ_UNABLE_TO_ACK = 30;
	public static final int CSQ_OOM_DURING_SEND = 31;
	public static final int CSQ_OOM_DURING_SEND_SUCCESS = 32;
		

	/**
	 * Numbers 40 onward mostly report trigger lifecycle and processing, and many of their
	 * templates take the trigger name as {0}.
	 */
	public static final int ADDED_SUBSCRIPTION_PRINCIPAL = 40;
	/**
	 * The three processing failures take different arguments. Preprocessing (41) takes the trigger
	 * and the cause. Processing (42) and post-processing (43) also take the message as {1}, which
	 * moves the cause to {2}.
	 */
	public static final int PREPROCESSING_FAILURE = 41;
	public static final int PROCESSING_FAILURE = 42;
	public static final int POSTPROCESSING_FAILURE = 43;
	public static final int ERROR_RELOADING_TRIGGER = 44;
	public static final int ACKNOWLEDGED_MESSAGES = 45;
	public static final int RECOVERED_MESSAGES = 46;
	public static final int WARNING_INITIALIZING_SESSION = 47;
	/**
	 * Numbers 48, 49, 50, 59 and 60 trace an alias's primary session through a lost connection.
	 * Number 49 gives the reconnect attempt count as {1}, 59 reports attempt {1} of {2}, 60
	 * reports giving up after {1} attempts, and 50 reports success.
	 */
	public static final int DISCONNECTED_FROM_UM_INACTIVE = 48;
	public static final int DISCONNECTED_FROM_UM = 49;
	public static final int RECONNECTED_TO_UM = 50;
	/**
	 * Number 51 takes the maximum thread count of the trigger thread pool as its only argument.
	 */
	public static final int CREATED_TRIGGER_THREAD_POOL = 51;
	public static final int STARTING_ALL_TRIGGERS = 52;
	public static final int UNABLE_TO_START_TRIGGER = 53;
	public static final int STOPPING_ALL_TRIGGERS = 54;
	public static final int RELOAD_TRIGGER_BC_DEPENDENCY = 55;
	public static final int RELOAD_TRIGGER_BC_ALIAS_DEPENDENY = 56;
	/**
	 * Number 57 takes the trigger and the allotted shutdown time in seconds. Its table row is
	 * followed directly by 114, FORCING_TRIGGER_TO_STOP_FOR_BROKER, whose second argument is the
	 * count of execution threads still running.
	 */
	public static final int FORCING_TRIGGER_TO_STOP = 57;
	public static final int TRIGGER_STOPPING_BC_ERROR = 58;
	public static final int TRY_AGAIN_TO_UM = 59;
	public static final int TRY_AGAIN_TO_UM_ENDED = 60;
	/**
	 * Numbers 61 to 64 are the trigger-level counterparts of the alias messages 49, 50, 59 and 60.
	 * Of these, 63 takes the wait time as {1}.
	 */
	public static final int TRIGGER_DISCONNECTED_FROM_UM = 61;
	public static final int TRIGGER_RECONNECTED_TO_UM = 62;
	public static final int TRIGGER_TRY_AGAIN_TO_UM = 63;
	public static final int TRIGGER_TRY_AGAIN_TO_UM_ENDED = 64;
	
	/**
	 * Number 65 takes the trigger name and the error type that kept the trigger from loading at
	 * first.
	 */
	public static final int RELOAD_TRIGGER_IN_ERROR_STATE = 65;
	public static final int TRIGGER_STARTED = 66;
	public static final int TRIGGER_STOPPED = 67;
	public static final int TRIGGER_SUSPENDED = 68;
	public static final int TRIGGER_RESUMED = 69;
	/**
	 * Number 70 names the rejected message as {1}. Its batch form, 71, takes only the trigger
	 * name, since no single message is named.
	 */
	public static final int TRIGGER_NO_ROUTING_RULE_FOUND = 70;
	public static final int TRIGGER_NO_ROUTING_RULE_FOUND_BATCH = 71;
	/**
	 * Numbers 72 to 78 come from the trigger resource monitor. Number 75 takes the invoked service
	 * name and the resource status, and the two exception variants, 76 and 78, add the cause as
	 * {1}.
	 */
	public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK = 72;
	public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER = 73;
	public static final int RESOURCE_MONITOR_MONITORING_TRIGGER = 74;
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE = 75;
	public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION = 76;
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER = 77;
	public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION = 78;
	
	/**
	 * Number 79 has a single placeholder, which holds the exception that prevented the ack or
	 * recover call.
	 */
	public static final int INVALID_UM_API_ACK = 79;
	public static final int REQ_REPLY_STARTING_HANDLER = 80;
	public static final int REQ_REPLY_STOPPING_HANDLER = 81;
	/**
	 * PKG_NOT_READY (82) takes the alias name and the package that must be loaded and enabled
	 * before the alias starts.
	 */
	public static final int PKG_NOT_READY = 82;
	public static final int WAITING_TO_RECONNECT = 83;
	/**
	 * Numbers 84 to 87 relate to document history. Numbers 84 and 85 take one cause each. Numbers
	 * 86 and 87 take the trigger name and the cause, and differ in whether the trigger must be
	 * restarted manually or the JDBC resource is monitored.
	 */
	public static final int HISTORY_DB_UNABLE_TO_ACK = 84;
	public static final int HISTORY_DB_UNABLE_TO_DELETE = 85;
	public static final int HISTORY_DB_NOT_CONFIGURED = 86;
	public static final int HISTORY_DB_NOT_AVAILABLE = 87;
	/**
	 * Number 88 takes three arguments: trigger name, document ID and the delivery count limit that
	 * was exceeded. Number 89 reports that the undecodable message has already been acknowledged.
	 */
	public static final int TRIGGER_EXCEEDED_DELIVERY_COUNT = 88;
	public static final int  DECODING_FAILURE = 89;
	/**
	 * Numbers 90 and 91 take the password key and the cause. Numbers 401 and 402 take an extra
	 * leading argument naming what failed, so their handle moves to {1}.
	 */
	public static final int CANT_RETRIEVE_PASS = 90;
	public static final int CANT_SET_PASS = 91;
	
	/**
	 * Numbers 93 and 95 take the trigger, the durable name and the channel, in that order.
	 */
	public static final int CREATED_SERIAL_DURABLE = 93;
	public static final int ERROR_STARTING_CONNECTION_ALIAS_RETRY = 94;
	public static final int CREATED_NAMED_OBJECT = 95;
	/**
	 * Numbers 96 to 103 report channel administration on an alias. The channel name is always {0}
	 * and the alias {1}, and the failure forms 98 and 101 add the cause as {2}.
	 */
	public static final int CHANNEL_CREATED = 96;
	public static final int CHANNEL_ALREADY_EXISTS = 97;
	public static final int CHANNEL_NOT_CREATED = 98;
	public static final int CHANNEL_NOT_CREATED_NOT_CONNECTED = 99;
	public static final int CHANNEL_DELETED = 100;
	public static final int CHANNEL_NOT_DELETED = 101;
	public static final int CHANNEL_NOT_DELETED_NOT_CONNECTED = 102;
	public static final int CHANNEL_NOT_DELETED_NOT_EXIST = 103;
	/**
	 * The durable removal messages 104 to 106 put the durable name at {0}, the channel at {1} and
	 * the alias at {2}. Number 105 adds the cause as {3}.
	 */
	public static final int REMOVED_NAMED_OBJ = 104;
	public static final int CANNOT_REMOVE_NAMED_OBJ = 105;
	public static final int CANNOT_REMOVE_NAMED_OBJ_NOT_CONNECTED = 106;
	/**
	 * Number 107 has no placeholders.
	 */
	public static final int NO_ADMIN_ON_UM_PREFIX_SHARED = 107;
	public static final int UNABLE_TO_SUBSCRIBE = 108;
	/**
	 * Number 109 takes the transaction ID and the exception.
	 */
	public static final int TRANSACTION_COMMIT_FAILED = 109;
	public static final int CANNOT_REPLACE_SERIAL_DURABLE = 110;
	public static final int CANNOT_REPLACE_SHARED_DURABLE = 111;
	/**
	 * SYNC_DOCTYPE (112) takes four arguments: alias, document type, channel and encoding type.
	 */
	public static final int SYNC_DOCTYPE = 112;
	/**
	 * Number 113 takes the trigger, the count of still-running execution threads and the wait
	 * limit in seconds. Number 116 takes only the trigger name.
	 */
	public static final int TRIGGER_STILL_RUNNING = 113;
	public static final int FORCING_TRIGGER_TO_STOP_FOR_BROKER = 114;
	/**
	 * Number 115 has no placeholders. Its text begins with the same sentence as the String-coded
	 * SUBSYSTEM_NOT_INITIALIZED and then gives licensing as the reason.
	 */
	public static final int PUB_SUB_NOT_LICENSED = 115;
	public static final int TRIGGER_RESTART_AFTER_CHANNEL_UPDATE = 116;

	
	/**
	 * Numbers 401 to 404 form a separate range for client authentication and stored passwords.
	 * Numbers 403 and 404 take one argument each, the handle and the alias respectively.
	 */
	public static final int UM_BA_PWD_SAVE_EXCEP = 401;
	public static final int UM_BA_PWD_RET_EXCEP = 402;	
	public static final int UM_BA_NO_PWD_RET = 403;
	public static final int UM_AUTH_TYPE_RESET_TO_NONE = 404;
	
	
	
	/**
	 * LOG_MSG (998) uses the bare template "{0}", so whatever text is passed as the first argument
	 * becomes the whole message. Number 999 wraps its argument in an unexpected-error prefix.
	 */
	public static final int LOG_MSG = 998;
	public static final int LOG_UNEXPECTED_ERROR = 999;
	
	/**
	 * From here the codes are Strings built with String.valueOf, so 9001 becomes the key "9001"
	 * with no facility prefix. The same String constant is placed directly as the first element of
	 * its table row.
	 */
	public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9001); 
	/**
	 * INVALID_PARAMETER (9002) takes the parameter name as {0} and its rejected value as {1}.
	 * MISSING_REQUIRED_PARAMETER takes only the name.
	 */
	public static final String INVALID_PARAMETER = String.valueOf(9002); 
	public static final String CONNECTION_ALIAS_ALREADY_EXISTS = String.valueOf(9003);
	public static final String NO_CSQ_FOUND = String.valueOf(9004);
	public static final String UNABLE_TO_PERSIST_TO_CSQ = String.valueOf(9005);
	public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE = String.valueOf(9006);
	/**
	 * UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX (9007) extends 9006 with the original CSQ
	 * processing error as {1}, so both failures appear in one message.
	 */
	public static final String UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX = String.valueOf(9007);
	public static final String CSQ_UNABLE_TO_RETRIEVE_MSG = String.valueOf(9008); 
	public static final String UNABLE_TO_SEND = String.valueOf(9009);
	public static final String UNABLE_TO_STOP_LISTENER = String.valueOf(9010);
	public static final String UNABLE_TO_RESUME_LISTENER = String.valueOf(9011);
	/**
	 * Codes 9012 to 9014 take no arguments.
	 */
	public static final String SUBSYSTEM_NOT_INITIALIZED = String.valueOf(9012);
	public static final String CANNOT_CHANGE_ENABLED_ALIASES = String.valueOf(9013);
	public static final String CANNOT_DELETE_ENABLED_ALIASES = String.valueOf(9014);
	public static final String UNABLE_TO_PAUSE_LISTENER = String.valueOf(9015);
	
	/**
	 * Codes 9020 to 9022 take no arguments. They report that the CSQ cannot be popped, peeked at
	 * or cleared while the connection is active.
	 */
	public static final  String NO_ALIAS_FOUND 	= String.valueOf(9017);
	public static final String CANNOT_POP_CSQ_WHILE_ACTIVE = String.valueOf(9020);
	public static final String CANNOT_PEEK_CSQ_WHILE_ACTIVE = String.valueOf(9021);
	public static final String CANNOT_CLEAR_CSQ_WHILE_ACTIVE = String.valueOf(9022);
	public static final String TRIGGER_ALREADY_RUNNING = String.valueOf(9029);
	
	/**
	 * Codes from 9030 report request-reply failures. Codes 9032 to 9034 take the reply channel
	 * name and the cause, and 9035 and 9036 take the alias name.
	 */
	public static final String REQ_REP_FAILED_NO_ENV = String.valueOf(9030);
	public static final String REQ_REP_FAILED_NO_TAG = String.valueOf(9031);
	public static final String REQ_REP_FAILED_NO_REPLY = String.valueOf(9031);
	public static final String REQ_REP_CANNOT_CREATE_CHANNEL = String.valueOf(9032);
	public static final String REQ_REP_CANNOT_START_LISTENER = String.valueOf(9033);
	public static final String REQ_REP_CANNOT_STOP_LISTENER = String.valueOf(9034);
	public static final String REQ_REP_HANDLER_NOT_CONFIGURED = String.valueOf(9035);
	public static final String REQ_REP_HANDLER_NULL = String.valueOf(9036);
	
	
	
	/**
	 * Trigger creation codes 9044 to 9048 each take the trigger name as {0}, and 9046 also takes
	 * the package name as {1}. Code 9043 takes no arguments.
	 */
	public static final String CANNOT_UPDATE_TRIGGER = String.valueOf(9043);
	public static final String CANNOT_CREATE_TRIGGER_INVALID_NAME = String.valueOf(9044);
	public static final String CANNOT_CREATE_TRIGGER_INVALID_NSNAME= String.valueOf(9045);
	public static final String CANNOT_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf(9046);
	public static final String CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION  = String.valueOf(9047);
	public static final String CANNOT_CREATE_DUP_TRIGGER = String.valueOf(9048);
	public static final String CONNECTION_ALIAS_DISABLED = String.valueOf(9049);
	
	/**
	 * Among the session codes 9050 to 9056, 9050 takes the alias name and a cause, 9054 takes the
	 * reconnect attempt count, and 9052 takes no argument.
	 */
	public static final String ERROR_CREATING_UM_SESSION_ATTRIBUTES = String.valueOf(9050);
	public static final String ERROR_CREATING_UM_SESSION = String.valueOf(9051);
	public static final String CANNOT_CREATE_MP_SESSION_NULL = String.valueOf(9052);
	public static final String ERROR_CREATING_SESSION = String.valueOf(9053);
	public static final String DISCONNECTED_FROM_UM_EX = String.valueOf(9054);
	public static final String CONNECTION_ALIAS_NOT_CONNECTED = String.valueOf(9055);
	public static final String TRIGGER_DISCONNECTED = String.valueOf(9056);
	
	/**
	 * BROKER_ALIAS_EXISTS (9057) takes no arguments; its text states that only one Broker alias
	 * may exist at a time.
	 */
	public static final String BROKER_ALIAS_EXISTS = String.valueOf(9057);
	
	/**
	 * Codes 9059 to 9061 take no arguments. Codes 9062 and 9063 take the trigger name, and 9062
	 * adds the cause.
	 */
	public static final String CANNOT_DELETE_DEFAULT_ALIAS = String.valueOf(9059);
	public static final String CANNOT_DELETE_AUDIT_UM_ALIAS = String.valueOf(9060);
	public static final String CANNOT_RUN_TRIGGER_NO_THREADS = String.valueOf(9061);
	public static final String TRIGGER_FAILED_RESTART_AFTER_CHANNEL_UPDATE = String.valueOf(9062);
	public static final String TRIGGER_TIMEOUT_AFTER_CHANNEL_UPDATE = String.valueOf(9063);
	
	/**
	 * Codes 9200 and 9300 are generic wrappers: each takes a subject as {0} and the detail as {1}.
	 */
	public static final String INVALID_TRIGGER_GENERIC_ERROR = String.valueOf(9200); 
	
	public static final String UM_ADMIN_OP_FAILED = String.valueOf(9300); 
	
	/**
	 * Protocol buffer coder codes 9301 and 9302 take the document type name; 9303 takes none.
	 */
	public static final String UM_PROTOBUF_CODER_NO_NSRECORD = String.valueOf(9301); 
	public static final String UM_PROTOBUF_CODER_NO_DESCRIPTOR = String.valueOf(9302);
	public static final String UM_PROTOBUF_CODER_NO_PDTNAME = String.valueOf(9303);
	
	/**
	 * Codes 9450 to 9455 validate authentication settings for a connection alias. Code 9454 takes
	 * the key alias and the keystore alias, 9455 takes only the keystore alias, and the rest take
	 * no arguments.
	 */
	public static final String UM_BA_NO_USER_PWD_FND = String.valueOf(9450);
	public static final String UM_SSL_NO_KS_OR_TS_FND = String.valueOf(9451);
	public static final String UM_SSL_NO_KEY_ALIAS_FND = String.valueOf(9452);
	public static final String UM_SSL_NO_KS_FOR_KEY = String.valueOf(9453);
	public static final String UM_SSL_INVALID_KEY_ALIAS = String.valueOf(9454);
	public static final String INVALID_KEYSTOREALIAS = String.valueOf(9455);

	/**
	 * Codes 9800 to 9802 map to short labels with no placeholders rather than to messages.
	 */
	public static final String CONCURRENT = String.valueOf(9800); 
	public static final String SERIAL = String.valueOf(9801); 
	public static final String NOT_CONNECTED = String.valueOf(9802); 
	
	/**
	 * Codes 9998 and 9999 are catch-all codes. The trigger variant takes the trigger name and the
	 * error, and the subsystem variant takes only the error.
	 */
	public static final String TRIGGER_UNEXPECTED_ERROR = String.valueOf(9998);
	public static final String UNEXPECTED_ERROR = String.valueOf(9999);
		
	/**
	 * Reports the product component letter attached to this bundle. It is a fixed value,
	 * independent of any key.
	 */
	@Override
	public String getProdComponent() {		
		return "S";
	}

	/**
	 * Returns FAC, the same number prefixed to every numeric key, so the reported facility and the
	 * keys in the table stay consistent.
	 */
	@Override
	public int getFacility() {		
		return FAC;
	}

	/**
	 * Returns the static table itself rather than a copy, so every instance and every caller sees
	 * the same array of key/template rows.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row pairs a String key with a template. Numeric rows build their key from FAC, so 153 +
	 * ".45" evaluates to "153.45" because int plus String concatenates. Rows for String codes use
	 * the constant directly, so CONCURRENT contributes "9800". Rows are grouped by topic rather
	 * than sorted, so 153.114 follows 153.57, and 153.998 and 153.999 come before 153.109. A new
	 * message needs both a constant and a row with a matching key.
	 */
	static final Object[][] contents = new Object[][] {
			new Object[] { FAC + ".0", "webMethods Messaging subsystem started"},
			new Object[] { FAC + ".1", "webMethods Messaging subsystem shutdown completed"},
			new Object[] { FAC + ".2", "webMethods Messaging Runtime Configuration Internal Error. Unable to set thread pool max: {0}"},
			new Object[] { FAC + ".3", "An error occurred while loading webMethods Messaging configuration file: {0}"},
			new Object[] { FAC + ".4", "Unable to start webMethods Messaging connection alias {0}: {1}"},
			new Object[] { FAC + ".5", "Unable to start webMethods Messaging connection alias {0}. The alias is now disabled: {1}"},
			new Object[] { FAC + ".6", "webMethods Messaging connection alias {0} stopped"},
			new Object[] { FAC + ".7", "webMethods Messaging connection alias {0} started"},
			new Object[] { FAC + ".8", "UM connection alias {0} is attempting to publish but the primary UM session is down. Now waiting up to {1} milliseconds for reconnect."},
			new Object[] { FAC + ".9", "webMethods Messaging configuration file not found: {0}"},
			new Object[] { FAC + ".10", "webMethods Messaging subsystem is not configured. The default webMethods Messaging connection aliases are being created."},
			new Object[] { FAC + ".11", "Unable to load webMethods Messaging configuration file \"{0}\": {1}"},
			new Object[] { FAC + ".12", "Unable to load webMethods Messaging configuration file \"{0}\": File not found."},
			new Object[] { FAC + ".13", "Registering webMethods Messaging connection alias {0}"},
			new Object[] { FAC + ".14", "\"messaging.cnf\" file contains no configuration data."},
			new Object[] { FAC + ".15", "Unable to load configuration for webMethods Messaging connection alias {0}: {1}"},
			new Object[] { FAC + ".16", "Trigger {0} was unable to process message: Unable to start Execution Task: {1}"},
			new Object[] { FAC + ".17", "Unable to destroy CSQ for connection alias {0}: {1}"},
			new Object[] { FAC + ".18", "Trigger {0} was unable to process message: Unable to create Execution Task: {1}"},
			new Object[] { FAC + ".19", "Unable to start CSQ Factory. The CSQ feature will not be functional for any webMethods Messaging connection aliases: {0}"},		
			
			new Object[] { FAC + ".22", "Error closing Session [type = {0}] for alias {1}: {2}"},
			new Object[] { FAC + ".23", "Error shutting down CSQ Factory: {0}"},
			new Object[] { FAC + ".24", "CSQ Dispatcher \"{0}\" unable to retrieve producer. CSQ Dispatcher is now stopping: {1}"},
			new Object[] { FAC + ".25", "CSQ Dispatcher \"{0}\" is stopping because of exception: {1}"},
			new Object[] { FAC + ".26", "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\" after {2} retries: {3}"},
			new Object[] { FAC + ".27", "CSQ Dispatcher \"{0}\" was unable to send message to \"{1}\": {2}"},
			new Object[] { FAC + ".28", "Out of memory error while acking message from CSQ \"{0}\". Attempting two retries"},
			new Object[] { FAC + ".29", "Failed CSQ acknowledgment successfully reprocessed"},
			new Object[] { FAC + ".30", "CSQ Dispatcher \"{0}\" was unable to acknowledge message: {1}"},
			new Object[] { FAC + ".31", "Out of memory error while sending message from CSQ. Attempting two retries"},
			new Object[] { FAC + ".32", "Failed CSQ send successfully reprocessed"},

			new Object[] { FAC + ".40", "webMethods Messaging Trigger {0} added subscription principal: {1}"},
			new Object[] { FAC + ".41", "webMethods Messaging Trigger {0} failed preprocessing: {1}"},
			new Object[] { FAC + ".42", "webMethods Messaging Trigger {0} failed processing message {1}: {2}"},
			new Object[] { FAC + ".43", "webMethods Messaging Trigger {0} failed post-processing message {1}: {2}"},
			new Object[] { FAC + ".44", "Error occurred while reloading webMethods Messaging trigger {0}: {1}"},
			new Object[] { FAC + ".45", "Trigger {0} has acknowledged the message(s)."},
			new Object[] { FAC + ".46", "Trigger {0} has recovered the message(s)."},
			new Object[] { FAC + ".47", "Cannot initialize session. The session object has already been initialized."},
			new Object[] { FAC + ".48", "UM connection alias {0} was unable to connect to its primary UM session."},		
			new Object[] { FAC + ".49", "UM connection alias {0} was disconnected from its primary UM session. The primary UM session will automatically attempt to reconnect {1} time(s) before stopping the UM connection alias."},
			new Object[] { FAC + ".50", "UM connection alias {0} is now reconnected to its primary session."},
			new Object[] { FAC + ".51", "Created webMethods Messaging Trigger Thread Pool with a maximum of {0} threads."},
			new Object[] { FAC + ".52", "Starting all triggers associated with webMethods Messaging connection alias {0}."},
			new Object[] { FAC + ".53", "Unable to start webMethods Messaging Trigger {0}: {1}"},
			new Object[] { FAC + ".54", "Stopping all triggers associated with webMethods Messaging connection alias {0}."},
			new Object[] { FAC + ".55", "Reloading trigger {0} because it has a dependency on document type(s) {1}."},
			new Object[] { FAC + ".56", "Reloading trigger {0} because it has a dependency on connection alias {1}."},
			new Object[] { FAC + ".57", "Trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown."},
			new Object[] { FAC + ".114", "Trigger {0} is now being forced to shutdown with {1} execution thread(s) still running"},
			new Object[] { FAC + ".58", "Trigger {0} is shutting down because of exception: {1}"},
			new Object[] { FAC + ".59", "UM connection alias {0} is attempting to reconnect its primary UM session [attempt {1} of {2}]."},
			new Object[] { FAC + ".60", "UM connection alias {0} was unable to reconnect its primary UM session after {1} reconnect attempt(s). The UM connection alias will now be stopped. IS will continue to attempt to restart the UM connection alias."},
			new Object[] { FAC + ".61", "Trigger {0} was disconnected from UM. The trigger will automatically attempt to reconnect."},
			new Object[] { FAC + ".62", "Trigger {0} is now reconnected to UM."},
			new Object[] { FAC + ".63", "Trigger {0} is attempting to reconnect to UM - Now waiting for primary UM session to reconnect (wait time = {1}."},
			new Object[] { FAC + ".64", "Trigger {0} was unable to reconnect to UM. The Trigger now be stopped."},
			new Object[] { FAC + ".65", "Reloading trigger {0}. Trigger was not loaded initially because of error type: {1}."},
			new Object[] { FAC + ".66", "webMethods Messaging Trigger {0} has started."},
			new Object[] { FAC + ".67", "webMethods Messaging Trigger {0} has been stopped."},
			new Object[] { FAC + ".68", "webMethods Messaging Trigger {0} has been suspended."},
			new Object[] { FAC + ".69", "webMethods Messaging Trigger {0} has been resumed."},
			new Object[] { FAC + ".70", "Trigger {0} is rejecting message {1}. No matching Routing Rule found."},
			new Object[] { FAC + ".71", "Trigger {0} is rejecting batch of messages. Not matching Rouging Rule found."},
			new Object[] { FAC + ".72", "Trigger Resource Monitor scheduled new system task."},
			new Object[] { FAC + ".73", "Trigger Resource Monitor has resumed the last trigger. Its system task will now be canceled."},
			new Object[] { FAC + ".74", "Trigger Resource Monitor is now monitoring the resource availability of trigger {0}."},
			new Object[] { FAC + ".75", "Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"."},
			new Object[] { FAC + ".76", "Trigger Resource Monitor received an exception while invoking service {0}: {1}"},
			new Object[] { FAC + ".77", "Trigger Resource Monitor has resumed trigger {0}."},
			new Object[] { FAC + ".78", "Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}"},
			new Object[] { FAC + ".79", "Unable to ack/recover message back to UM. The required API does not exist. It is likely that you are using a version of UM that is not supported by the webMethods Messaging feature. Exception: {0}"},
			
			new Object[] { FAC + ".80", "Starting RequestReplyHandler for Universal Messaging connection alias {0}."},
			new Object[] { FAC + ".81", "Stopping RequestReplyHandler for Universal Messaging connection alias {0}."},
			new Object[] { FAC + ".82", "Not starting webMethods Messaging connection alias {0} because package {1} is not loaded/enabled yet."},
			new Object[] { FAC + ".83", "Listener for UM connection alias {0} is waiting up to {1} milliseconds for reconnect."},
			new Object[] { FAC + ".84", "Unable to acknowledge InDoubtResolver: {0}"},
			new Object[] { FAC + ".85", "Unable to remove InDoubtResolver entry: {0}"},
			new Object[] { FAC + ".86", "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The DocumentHistory JDBC alias may not be configured correctly. The trigger will be automatically suspended. You must restart it manually."},
			new Object[] { FAC + ".87", "Trigger Preprocessing Failure occurred for trigger {0}: {1}. The trigger will be automatically suspended and IS will monitor the DocumentHistory JDBC resource."},
			new Object[] { FAC + ".88", "Rejecting incoming message for trigger: {0}, documentID: {1}. Delivery Count has exceeded {2} attempts."},
			new Object[] { FAC + ".89", "Trigger {0} failed because of message decoding exception: {1}. Message has been acknowledged to messaging provider."},
			
			new Object[] { FAC + ".90", "Unable to retrieve password from Password Manager with key {0}: {1}"},
			new Object[] { FAC + ".91", "Unable to set password in Password Manager with key {0}: {1}"},
			
			new Object[] { FAC + ".93", "Trigger {0} created new Serial Durable {1} on channel {2}."},
			new Object[] { FAC + ".94", "Unable to start webMethods Messaging connection alias {0}. The server will attempt to reconnect every {1} seconds: {2}"},
			new Object[] { FAC + ".95", "Trigger {0} created new Durable Object {1} on channel {2}."},
			new Object[] { FAC + ".96", "Channel {0} created on alias {1}."},
			new Object[] { FAC + ".97", "Channel {0} not created on alias {1}: Channel already exists."},
			new Object[] { FAC + ".98", "Channel {0} not created on alias {1}: {2}"},
			new Object[] { FAC + ".99", "Channel {0} not created on alias {1} because alias is disconnected."},
			new Object[] { FAC + ".100", "Channel {0} deleted on alias {1}."},
			new Object[] { FAC + ".101", "Unable to delete channel {0} on alias {1}: {2}"},
			new Object[] { FAC + ".102", "Unable to delete channel {0} on alias {1} because alias is disconnected. User should manually remove channel from Universal Messaging realm."},
			new Object[] { FAC + ".103", "No admin operation was performed on UM because no channel exists with name {0} on alias {1}"},
			new Object[] { FAC + ".104", "Durable {0} removed from channel {1} on alias {2}."},
			new Object[] { FAC + ".105", "Unable to delete Durable Object {0} from channel {1} on alias {2}: {3}"},
			new Object[] { FAC + ".106", "Unable to delete Durable Object {0} from channel {1} on alias {2} because alias is disconnected. User should manually remove Durable Object from UM."},
			new Object[] { FAC + ".107", "No delete/unsubscribe operation performed on Universal Messaging realm because the Connection Alias' Share Client Prefix setting is turned on. User may need to manually perfrom operation on realm."},
			new Object[] { FAC + ".108", "webMethods Messaging trigger {0} was unable to subscribe to UM channel: {1}"},
			
			new Object[] { FAC + ".401", "{0} failed to save password for handle {1}. Exception: {2}"},
			new Object[] { FAC + ".402", "{0} failed to retrieve password for handle {1}. Exception: {2} "},
			new Object[] { FAC + ".403", "No password was retrieved for handle {0}."},
			new Object[] { FAC + ".404", "Client authentication type for Universal Messaging connection alias {0} is not valid. Therefore, no authentication will be performed for this connection. Supported types: basic, none."},
			
			new Object[]{FAC + ".998", "{0}" },
			new Object[]{FAC + ".999", "webMethods Messaging Unexpected Error: {0}" },			
			new Object[] { FAC + ".109", "Transaction(TXID: {0}) commit failed with exception {1}"},
			new Object[] { FAC + ".110", "Trigger {0} Cannot create Serial Durable on channel {2} because a durable with the same name "
					+ "already exists and share client prefix has been enabled (so updates are locked). "
					+ "You must manually delete the durable or change the share client prefix setting "
					+ "before the Serial Durable can be created."},
			new Object[] { FAC + ".111", "Trigger {0} Cannot create Shared Durable on channel {2} because a durable with the same name "
					+ "already exists and share client prefix has been enabled (so updates are locked). "
					+ "You must manually delete the durable or change the share client prefix setting "
					+ "before the Priority Durable can be created."},
			new Object[] { FAC + ".112", "Connection alias {0} is attempting to sync document type {1} with UM channel {2} [encoding type = {3}]."},
			new Object[] { FAC + ".113", "Trigger {0} is not shutting down because {1} execution threads are still running. The trigger will wait up to ({2} seconds) for the threads to complete"},
			new Object[] { FAC + ".115", "The webMethods Messaging subsystem was not initialized. Pub Sub not licensed."},
			
			new Object[] { FAC + ".116", "Trigger {0} was restarted after channel update."},
			
			{ MISSING_REQUIRED_PARAMETER, "Missing required parameter: \"{0}\"."},
			{ INVALID_PARAMETER, "Illegal value for parameter \"{0}\". Value = {1}."},			
			{ CONNECTION_ALIAS_ALREADY_EXISTS, "webMethods Messaging connection alias name {0} already exists."},
			{ NO_CSQ_FOUND, "No CSQ found for webMethods Messaging connection alias {0}."},
			{ UNABLE_TO_PERSIST_TO_CSQ, "Unable to persist to Outbound CSQ: {0}"},
			{ CSQ_UNABLE_TO_RETRIEVE_MSG, "CSQ Dispatcher unable to retrieve message from store: {0}"},
			{ UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE, "Unable to write to CSQ Retry Queue: {0}"},
			{ UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX, "Unable to write to CSQ Retry Queue: {0}. The original CSQ processing error was: {1}"},			
			{ UNABLE_TO_SEND, "Unable to send message to webMethods Messaging alias {0}: {1}"},
			{ UNABLE_TO_STOP_LISTENER, "webMethods Messaging Trigger {0} is unable to stop listener: {1}"},
			{ UNABLE_TO_PAUSE_LISTENER, "webMethods Messaging Trigger {0} is unable to pause listener: {1}"},				
			{ UNABLE_TO_RESUME_LISTENER, "webMethods Messaging Trigger {0} is unable to resume listener: {1}"},	
			{ SUBSYSTEM_NOT_INITIALIZED, "The webMethods Messaging subsystem was not initialized. No webMethods Messaging features are available. See server log for more details."},
			{ CANNOT_CHANGE_ENABLED_ALIASES, "Cannot modify Universal Messaging connection aliases that are enabled."},
			{ CANNOT_DELETE_ENABLED_ALIASES, "Cannot delete webMethods Messaging connection aliases that are enabled."},
			{ NO_ALIAS_FOUND, "No webMethods Messaging connection alias found with name {0}" },	
			{ CANNOT_POP_CSQ_WHILE_ACTIVE, "Can not pop message from CSQ while the connection is active." },
			{ CANNOT_PEEK_CSQ_WHILE_ACTIVE, "Can not peek at message of CSQ while the connection is active." },
			{ CANNOT_CLEAR_CSQ_WHILE_ACTIVE, "Can not clear the CSQ while the connection is active." },
			{ TRIGGER_ALREADY_RUNNING, "Cannot start webMethods Messaging Trigger {0} because an instance of the trigger's consumer is already running." },
			{ REQ_REP_FAILED_NO_ENV, "Cannot send reply message. No request envelope document found." },
			{ REQ_REP_FAILED_NO_TAG, "Cannot send reply message. Request envelope does not contain the tag field, which is needed to correlate the response message." },
			{ REQ_REP_FAILED_NO_REPLY, "Cannot send reply message. Request envelope does not contain a replyTo or pubId field." },
			{ REQ_REP_CANNOT_CREATE_CHANNEL, "Unable to create request reply channel {0}: {1}"},
			{ REQ_REP_CANNOT_START_LISTENER, "Unable to start request reply listener on reply channel {0}: {1}"},
			{ REQ_REP_CANNOT_STOP_LISTENER, "Unable to stop request reply listener on reply channel {0}: {1}"},
			{ REQ_REP_HANDLER_NOT_CONFIGURED, "The Request-Reply feature is not enabled for Universal Messaging connection alias {0}."},
			{ REQ_REP_HANDLER_NULL, "RequestReplyHandler unavailable for Universal Messaging connection alias {0}."},
			{ CANNOT_UPDATE_TRIGGER, "Cannot perform update. No trigger was initialized." },
			{ CANNOT_CREATE_TRIGGER_INVALID_NAME, "Unable to create trigger \"{0}\". Invalid Trigger Name." },
			{ CANNOT_CREATE_TRIGGER_INVALID_NSNAME, "Unable to create trigger \"{0}\". Invalid or non-ascii characters in NSName.  "},
			{ CANNOT_CREATE_TRIGGER_INVALID_PACKAGE, "Unable to create trigger \"{0}\". Package \"{1}\" does not exist."},
			{ CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, "Unable to create trigger \"{0}\": Insufficient Write ACL privileges."},
			{ CANNOT_CREATE_DUP_TRIGGER, "Unable to create trigger \"{0}\". A trigger with this name already exists."},			
			{ CONNECTION_ALIAS_DISABLED, "webMethods Messaging connection alias \"{0}\" is disabled."},
			{ ERROR_CREATING_UM_SESSION_ATTRIBUTES, "Error creating Session Attributes for alias {0}. Please check your RNAME: {1}"},
			{ ERROR_CREATING_UM_SESSION, "Error initializing UM session: {0}"},
			{ CANNOT_CREATE_MP_SESSION_NULL, "Unable to create producer session: Primary Session is null."},
			{ ERROR_CREATING_SESSION, "Error creating session: {0}"},
			{ DISCONNECTED_FROM_UM_EX, "The UM connection was disconnected from its primary UM session. The primary UM session will now attempt to reconnect {0} time(s) before stopping the UM connection alias."},
			{ CONNECTION_ALIAS_NOT_CONNECTED, "webMethods Messaging connection alias {0} is not connected to realm."},				
			{ TRIGGER_DISCONNECTED, "Trigger {0} has been disconnected from UM. The trigger is now attempting to reconnect."},
			{ BROKER_ALIAS_EXISTS, "Messaging Connection Alias cannot be created: Only one Broker alias can exist at a time."},
			{ CANNOT_DELETE_DEFAULT_ALIAS, "Cannot delete default connection alias."},
			{ CANNOT_DELETE_AUDIT_UM_ALIAS, "Cannot delete a webMethods messaging connection alias used by one or more audit loggers."},
			{ CANNOT_RUN_TRIGGER_NO_THREADS, "Unable to run trigger operation because of insufficient threads."},
			{ TRIGGER_FAILED_RESTART_AFTER_CHANNEL_UPDATE, "Trigger {0} was unable to restart after channel update: {1}"},
			{ TRIGGER_TIMEOUT_AFTER_CHANNEL_UPDATE, "Trigger {0} was unable to restart after channel update because its consumer did not fully shut down. The trigger's connection alias may need to be restarted manually."},
			
			{ INVALID_TRIGGER_GENERIC_ERROR, "webMethods Messaging trigger {0} is invalid: {1}"},
			{ UM_ADMIN_OP_FAILED , "UM admin operation failed [{0}]: {1}"},
			{ UM_PROTOBUF_CODER_NO_NSRECORD , "Protocol buffer coder cannot find document type: {0}"},
			{ UM_PROTOBUF_CODER_NO_DESCRIPTOR, "Protocol buffer coder cannot find descriptor in document type: {0}"},
			{ UM_PROTOBUF_CODER_NO_PDTNAME, "Protocol buffer coder cannot find publishable document type name for trigger"},
			{ UM_BA_NO_USER_PWD_FND, "Username and password cannot be blank when \"Username/Password\" is selected as the client authentication type."},
			{ UM_SSL_NO_KS_OR_TS_FND, "When Client Authentication is set to Certificate Based , Truststore Alias and/or Keystore Alias must be provided."},
			{ UM_SSL_NO_KEY_ALIAS_FND, "Key Alias cannot be blank when Client Authentication is set to Certificate Based and a Keystore Alias is provided."},
			{ UM_SSL_NO_KS_FOR_KEY, "Keystore Alias must be specified if Key Alias is specified."},
			{ UM_SSL_INVALID_KEY_ALIAS, "Key Alias \"{0}\" not found in the specified Keystore Alias \"{1}\"."},
			{ INVALID_KEYSTOREALIAS, "Keystore alias \"{0}\" not found in Integration Server."},
			
			{ CONCURRENT, "Concurrent"},
			{ SERIAL, "Serial"},
			{ NOT_CONNECTED, "Not Connected"},
			{ TRIGGER_UNEXPECTED_ERROR, "webMethods Messaging Trigger {0} experienced an unexpected error: {1}"},
			{ UNEXPECTED_ERROR, "webMethods Messaging subsystem experienced an unexpected error: {0}"}
	};
}
