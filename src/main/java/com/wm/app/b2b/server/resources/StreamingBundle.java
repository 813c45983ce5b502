/*
 * Holds the message catalog for the streaming subsystem: a table of key and text pairs, plus the
 * constants callers use to build those keys. Integer codes become keys of the form "179.<code>",
 * so SHUTDOWN (1) gives "179.1". The numeric String codes in the 9000 range are keys on their own,
 * such as "9005". The named String constants serve as keys directly, and a few also appear behind
 * the same "179." prefix. getContents hands back the single static table, while getFacility and
 * getProdComponent report the fixed facility number and component letter that go with it.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This subclass supplies its pairs only through getContents, which returns the static contents
 * table, and it holds no instance state. Every instance therefore exposes the same keys and texts.
 */
public class StreamingBundle extends B2BListResourceBundle
{
  /**
   * Returns the constant component letter "S" on every call; nothing else in this class reads it.
   */
  public String getProdComponent()
  {
    return "S";
  }

  /**
   * Returns 179, the same value as FAC and as the literal "179." prefix written into the keys of
   * contents. Changing one of the three without the others would make the reported facility
   * disagree with the keys that the integer codes resolve to.
   */
  public int getFacility()
  {
    return 179;
  }

  /**
   * FAC is not used when the keys are built, because each row of contents spells out "179."
   * itself. Editing FAC alone leaves every key unchanged.
   */
  public static final int FAC = 179;
  /**
   * Integer message codes, each turned into a key by concatenating it with "179.", so
   * UNABLE_TO_LOAD_CONFIG (4) gives "179.4". The numeric value is part of the lookup key, so two
   * constants sharing a value would produce the same key; the values declared here are all
   * distinct. Because these are compile-time constants, the concatenations in contents are folded
   * into constant strings.
   */
  public static final int STARTED = 0;
  public static final int SHUTDOWN = 1;
  public static final int ERROR_LOADING_CONFIG = 2;
  public static final int CONFIG_FILE_NOT_FOUND = 3;
  public static final int UNABLE_TO_LOAD_CONFIG = 4;
  public static final int UNABLE_TO_LOAD_CONFIG_FNF = 5;
  public static final int NO_DATA_IN_CONFIG = 6;
  public static final int UNABLE_TO_LOAD_ALIAS_CONFIG = 7;
  public static final int MISMATCHED_PACKAGE_NAME = 8;
  public static final int NSNODE_ADD = 9;
  public static final int DECRYPT_OTHER_PROPERTIES_ERROR = 10;
  public static final int RESAVE_ALIAS_CONFIG_ERROR = 11;
  /**
   * Connection alias codes 15 to 28. From ERROR_STARTING_CONNECTION_ALIAS through
   * REGISTERING_NEW_ALIAS the alias name is {0}. ERROR_RESTARTING_CONNECTION_ALIAS also takes the
   * retry interval in seconds as {1} and the cause as {2}. CREATE_ALIAS, CREATE_ALIAS_VERBOSE and
   * UPDATE_ALIAS instead put the word shown before "connection alias" in {0} and the alias name in
   * {1}.
   */
  public static final int AVAILABLE_CONNECTION_DEFINITIONS = 15;
  public static final int ERROR_STARTING_CONNECTION_ALIAS = 16;
  public static final int ERROR_RESTARTING_CONNECTION_ALIAS = 17;
  public static final int ERROR_RESTARTING_CONNECTION_ALIAS_QUIET = 18;
  public static final int CONNECTION_ALIAS_STOPPED = 21;
  public static final int CONNECTION_ALIAS_STARTED = 22;
  public static final int CONNECTION_ALIAS_EXCEPTION = 23;
  public static final int CONNECTION_ALIAS_CLOSE_FAILURE = 24;
  public static final int REGISTERING_NEW_ALIAS = 25;
  public static final int CREATE_ALIAS = 26;
  public static final int CREATE_ALIAS_VERBOSE = 27;
  public static final int UPDATE_ALIAS = 28;
  /**
   * Trigger Resource Monitor codes 70 to 77. CHECKING_RESOURCE takes the invoked service as {0}
   * and the reported resource status as {1}. Both exception variants put the error text in {1},
   * after the service or trigger name.
   */
  public static final int RESOURCE_MONITOR_SCHEDULED_NEW_TASK = 70;
  public static final int RESOURCE_MONITOR_RESUMED_LAST_TRIGGER = 71;
  public static final int RESOURCE_MONITOR_MONITORING_TRIGGER = 72;
  public static final int RESOURCE_MONITOR_CHECKING_RESOURCE = 73;
  public static final int RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION = 74;
  public static final int RESOURCE_MONITOR_RESUMED_TRIGGER = 75;
  public static final int RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION = 76;
  public static final int RESOURCE_MONITOR_CANCELED = 77;
  /**
   * Per-consumer receive codes, whose texts render the trigger {0} and the consumer number {1}
   * together as "trigger/consumer-N". TRIGGER_RECEIVED_EVENTS adds the event count as {2}; for
   * example, arguments "t1", 0 and 5 read "Event trigger t1/consumer-0 received 5 event(s)".
   */
  public static final int TRIGGER_RECEIVED_EVENTS = 100;
  public static final int TRIGGER_RECEIVED_NO_EVENTS = 101;
  /**
   * Trigger processing and consumer-management codes 200 to 236. Most take the trigger name as
   * {0}, but STARTING_ALL_TRIGGERS and STOPPING_ALL_TRIGGERS take an alias name there. The
   * consumer-scoped ones, such as TRIGGER_ON_ERROR and UNABLE_TO_COMMIT, take the consumer number
   * as {1}, so their remaining arguments shift up by one. STARTING_TRIGGER_VERBOSE is the widest,
   * using {0} through {5}.
   */
  public static final int COULD_NOT_START_EXECUTION_TASK = 200;
  public static final int PREPROCESSING_FAILURE = 201;
  public static final int PROCESSING_FAILURE = 202;
  public static final int POSTPROCESSING_FAILURE = 203;
  public static final int STARTING_ALL_TRIGGERS = 204;
  public static final int UNABLE_TO_START_TRIGGER = 205;
  public static final int UNABLE_TO_START_TRIGGER_BC_ALIAS = 206;
  public static final int STOPPING_ALL_TRIGGERS = 207;
  public static final int FORCING_TRIGGER_TO_STOP = 208;
  public static final int TRIGGER_STOPPING_BC_ERROR = 209;
  public static final int TRIGGER_STARTED = 210;
  public static final int TRIGGER_STOPPED = 211;
  public static final int TRIGGER_SUSPENDED = 212;
  public static final int TRIGGER_RESUMED = 213;
  public static final int TRIGGER_NO_SERVICE_FOUND = 214;
  public static final int DECODING_FAILURE = 215;
  public static final int TRIGGER_ON_SUCCESS_COMMIT = 217;
  public static final int TRIGGER_ON_ERROR = 218;
  public static final int UNABLE_TO_COMMIT = 219;
  public static final int UNABLE_TO_DISABLE = 220;
  public static final int STARTING_TRIGGER = 221;
  public static final int STARTING_TRIGGER_VERBOSE = 222;
  public static final int TRIGGER_HAS_TOO_MANY_CONSUMERS = 223;
  public static final int TRIGGER_ASSIGNED_PARTITIONS = 224;
  public static final int OLD_CONSUMER_IS_STILL_ACTIVE = 225;
  public static final int CONSUMER_RESTARTING_WITH_ACTIVE_EVENTS = 226;
  public static final int PREPARING_TO_START_CONSUMER = 227;
  public static final int PREPARING_TO_START_NEW_CONSUMER = 228;
  public static final int TRIGGER_NOT_ASSIGNED_CONSUMERS = 229;
  public static final int TRIGGER_NOT_ADDING_NEW_CONSUMERS = 230;
  public static final int TRIGGER_NOT_ADDING_NEW_CONSUMERS_MAX_REACHED = 231;
  public static final int TRIGGER_ATTEMPTING_TO_ADD_CONSUMER = 232;
  public static final int CANNOT_CREATE_TRIGGER_CONSUMER = 233;
  public static final int CANNOT_START_TRIGGER_CONSUMER = 234;
  public static final int CANNOT_CREATE_ADDITIONAL_TRIGGER_CONSUMER = 235;
  public static final int CANNOT_START_ADDITIONAL_TRIGGER_CONSUMER = 236;
  /**
   * Listener and subscription codes. LISTENER_STOPPING takes a status as {1}, while UNSUBSCRIBED
   * and UNABLE_TO_UNSUBSCRIBE take the topic as {1}; the latter adds the cause as {2}.
   */
  public static final int LISTENER_STOPPING = 300;
  public static final int LISTENER_STOPPED = 301;
  public static final int UNREGISTER_TRIGGER_FAILED = 302;
  public static final int UNABLE_TO_REGISTER_TRIGGER = 303;
  public static final int UNSUBSCRIBED = 304;
  public static final int UNABLE_TO_UNSUBSCRIBE = 305;
  public static final int TRIGGER_ALREADY_RUNNING_WARNING = 306;
  /**
   * FailedTriggerMonitor codes 330 to 338; most put the connection alias in {0}.
   * SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS instead takes retry count, retry interval in seconds,
   * doneState and cancelState as {0} to {3}. EXECUTE_FAILED_TRIGGER_MONITOR reports the attempt as
   * {1} of {2}, so 2 and 5 read "Retry attempt = 2 of 5".
   */
  public static final int SCHEDULE_FAILED_TRIGGER_MONITOR = 330;
  public static final int SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS = 331;
  public static final int CANCEL_FAILED_TRIGGER_MONITOR = 332;
  public static final int EXECUTE_FAILED_TRIGGER_MONITOR = 333;
  public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_ALIAS = 334;
  public static final int STOPPING_FAILED_TRIGGER_MONITOR_BC_TRIGGERS_STARTED = 335;
  public static final int FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART = 336;
  public static final int FAILED_TRIGGER_MONITOR_SUCCEEDED = 337;
  public static final int FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED = 338;
  /**
   * LOG_MSG maps to "{0}" alone, so the key "179.998" passes the caller's first argument through
   * as the whole message. LOG_UNEXPECTED_ERROR ("179.999") wraps that argument in a fixed error
   * prefix.
   */
  public static final int LOG_MSG = 998;
  public static final int LOG_UNEXPECTED_ERROR = 999;
  /**
   * Error codes held as String rather than int: String.valueOf(9001) yields the key "9001", and
   * these rows carry no "179." prefix. They are not compile-time constants, so they are assigned
   * during static initialization in textual order. Because contents is declared after them, its
   * initializer reads values already assigned. Java rejects a simple-name reference to a field
   * declared later in an earlier field initializer, so contents must stay below these
   * declarations.
   */
  public static final String CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS = String.valueOf(9001);
  public static final String CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION = String.valueOf(9002);
  public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9005);
  public static final String INVALID_PARAMETER = String.valueOf(9006);
  public static final String NO_ALIAS_FOUND = String.valueOf(9007);
  public static final String CONNECTION_ALIAS_ALREADY_EXISTS = String.valueOf(9008);
  public static final String CANNOT_CHANGE_ENABLED_ALIAS = String.valueOf(9009);
  public static final String CANNOT_LOAD_SSL_CONFIGURATION = String.valueOf(9010);
  public static final String EVENT_SOURCE_REF_ID_ALREADY_EXISTS = String.valueOf(9020);
  public static final String EVENT_SOURCE_ALREADY_EXISTS = String.valueOf(9021);
  public static final String EVENT_SOURCE_NOT_FOUND_FOR_SEND = String.valueOf(9022);
  public static final String EVENT_SOURCE_INVALID = String.valueOf(9023);
  public static final String EVENT_SOURCE_INVALID_ERROR = String.valueOf(9024);
  public static final String CANNOT_CREATE_CODER_INVALID_CONFIGURATION = String.valueOf(9030);
  /**
   * Trigger creation and validation errors 9082 to 9087, all of which put the trigger name in {0}.
   * INVALID_RUNTIME_TRIGGER adds a reason as {1}, and UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE
   * adds the package name as {1}.
   */
  public static final String INVALID_RUNTIME_TRIGGER = String.valueOf(9082);
  public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NAME = String.valueOf(9083);
  public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME = String.valueOf(9084);
  public static final String UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE = String.valueOf(9085);
  public static final String UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION = String.valueOf(9086);
  public static final String UNABLE_TO_CREATE_DUP_TRIGGER = String.valueOf(9087);
  /**
   * Mostly send-path errors 9100 to 9112. UNABLE_TO_CREATE_TRANSACTION ("9106") and
   * UNABLE_TO_START_TRANSACTION ("9107") render identical text, so only the key tells them apart.
   * UNABLE_TO_ABORT_TRANSACTION takes the abort exception as {0} and the earlier failure as {1}.
   */
  public static final String CANNOT_SEND = String.valueOf(9100);
  public static final String CANNOT_SEND_MISSING_REQUIRED_INPUT = String.valueOf(9101);
  public static final String CANNOT_SEND_INVALID_CONFIGURATION = String.valueOf(9102);
  public static final String UNABLE_TO_CREATE_TX_PRODUCER = String.valueOf(9103);
  public static final String UNABLE_TO_ENCODE = String.valueOf(9104);
  public static final String UNABLE_TO_CREATE_STREAMING_EVENT = String.valueOf(9105);
  public static final String UNABLE_TO_CREATE_TRANSACTION = String.valueOf(9106);
  public static final String UNABLE_TO_START_TRANSACTION = String.valueOf(9107);
  public static final String UNABLE_TO_SEND_TRANSACTION = String.valueOf(9108);
  public static final String UNABLE_TO_COMMIT_TRANSACTION = String.valueOf(9109);
  public static final String UNABLE_TO_ABORT_TRANSACTION = String.valueOf(9110);
  public static final String TRIGGER_NOT_ASSIGNED_CONSUMERS_EX = String.valueOf(9111);
  public static final String UNABLE_TO_CREATE_PRODUCER = String.valueOf(9112);
  /**
   * TRIGGER_PROCESSING_ERROR takes four arguments in order: the word placed before "exception"
   * {0}, what was being processed {1}, the eventId {2} and the detail {3}.
   */
  public static final String TRIGGER_PROCESSING_ERROR = String.valueOf(9150);
  public static final String INVALID_TRIGGER_MISSING_PARAMETER = String.valueOf(9200);
  public static final String INVALID_TRIGGER_CONFIGURATION = String.valueOf(9201);
  /**
   * RUNTIME_ERROR, like INVALID_TRIGGER_CONFIGURATION, maps to "{0}", so the caller's first
   * argument is the entire message. TRIGGER_UNEXPECTED_ERROR and UNEXPECTED_ERROR wrap their
   * arguments in trigger-specific and subsystem-wide prefixes.
   */
  public static final String RUNTIME_ERROR = String.valueOf(9997);
  public static final String TRIGGER_UNEXPECTED_ERROR = String.valueOf(9998);
  public static final String UNEXPECTED_ERROR = String.valueOf(9999);
  /**
   * Named keys: the constant's value is the key, so CONNECTION_ALIAS_CREATED looks up
   * "CONNECTION_ALIAS_CREATED". Several of these names also appear in contents behind the "179."
   * prefix, giving two separate rows whose texts differ slightly. For example,
   * "179.CONNECTION_ALIAS_CREATED" ends with a period and the unprefixed row does not, so a caller
   * gets whichever text matches the key form it builds.
   */
  public static final String CONNECTION_ALIAS_CREATED = "CONNECTION_ALIAS_CREATED";
  public static final String CONNECTION_ALIAS_DELETED = "CONNECTION_ALIAS_DELETED";
  public static final String CONNECTION_ALIAS_UPDATED = "CONNECTION_ALIAS_UPDATED";
  public static final String CONNECTION_ALIAS_SET_ENABLED = "CONNECTION_ALIAS_SET_ENABLED";
  public static final String CONNECTION_ALIAS_SET_DISABLED = "CONNECTION_ALIAS_SET_DISABLED";
  public static final String CONNECTION_ALIAS_TEST_SUCCESS = "CONNECTION_ALIAS_TEST_SUCCESS";
  public static final String CONNECTION_ALIAS_TEST_FAIL = "CONNECTION_ALIAS_TEST_FAIL";
  /**
   * TRIGGERS_CREATED differs from its constant name: its value, and therefore its key, is
   * "TRIGGER_CREATED" without the S.
   */
  public static final String TRIGGERS_ENABLED = "TRIGGERS_ENABLED";
  public static final String TRIGGERS_DISABLED = "TRIGGERS_DISABLED";
  public static final String TRIGGERS_SUSPENDED = "TRIGGERS_SUSPENDED";
  public static final String TRIGGERS_CREATED = "TRIGGER_CREATED";
  /**
   * Connection alias status labels. STATUS_STOPPED displays "Not Running" rather than "Stopped",
   * and STATUS_UNDEFINED displays "Does Not Exist".
   */
  public static final String STATUS_RUNNING = "STATUS_RUNNING";
  public static final String STATUS_RECONNECTING = "STATUS_RECONNECTING";
  public static final String STATUS_SERVER_SHUTDOWN = "STATUS_SERVER_SHUTDOWN";
  public static final String STATUS_STARTING = "STATUS_STARTING";
  public static final String STATUS_STOPPED = "STATUS_STOPPED";
  public static final String STATUS_STOPPING = "STATUS_STOPPING";
  public static final String STATUS_UNDEFINED = "STATUS_UNDEFINED";
  public static final String STATUS_BLANK = "STATUS_BLANK";
  /**
   * Trigger status labels, looked up under keys separate from the STATUS_ set even where the
   * displayed words match, such as "Running", "Starting" and "Stopping".
   */
  public static final String TRIGGER_STATUS_INIT = "TRIGGER_STATUS_INIT";
  public static final String TRIGGER_STATUS_PREPARING_TO_STOP = "TRIGGER_STATUS_PREPARING_TO_STOP";
  public static final String TRIGGER_STATUS_REBALANCING = "TRIGGER_STATUS_REBALANCING";
  public static final String TRIGGER_STATUS_RUNNING = "TRIGGER_STATUS_RUNNING";
  public static final String TRIGGER_STATUS_STARTING = "TRIGGER_STATUS_STARTING";
  public static final String TRIGGER_STATUS_SUSPENDED = "TRIGGER_STATUS_SUSPENDED";
  public static final String TRIGGER_STATUS_STOPPING = "TRIGGER_STATUS_STOPPING";
  public static final String TRIGGER_STATUS_STOPPED = "TRIGGER_STATUS_STOPPED";
  /**
   * Consumer activity labels, whose displayed wording differs from the key names: POLLING shows
   * "Requesting Events".
   */
  public static final String TRIGGER_CONSUMER_STATUS_POLLING = "TRIGGER_CONSUMER_STATUS_POLLING";
  public static final String TRIGGER_CONSUMER_STATUS_PROCESSING = "TRIGGER_CONSUMER_STATUS_PROCESSING";
  /**
   * Trigger state labels. TRIGGER_STATE_TEMP_DISABLED shows "Disabled*", and the asterisk is its
   * only visible difference from TRIGGER_STATE_DISABLED.
   */
  public static final String TRIGGER_STATE_ENABLED = "TRIGGER_STATE_ENABLED";
  public static final String TRIGGER_STATE_SUSPENDED = "TRIGGER_STATE_SUSPENDED";
  public static final String TRIGGER_STATE_DISABLED = "TRIGGER_STATE_DISABLED";
  public static final String TRIGGER_STATE_TEMP_DISABLED = "TRIGGER_STATE_TEMP_DISABLED";
  /**
   * Time unit labels in abbreviated form, each mapping to one short lowercase word such as "hr" or
   * "ms".
   */
  public static final String TIME_HR = "TIME_HR";
  public static final String TIME_MIN = "TIME_MIN";
  public static final String TIME_SEC = "TIME_SEC";
  public static final String TIME_MS = "TIME_MS";
  /**
   * Spelled-out counterparts of the abbreviated units, so a caller can choose "minutes" over "min"
   * by picking the key.
   */
  public static final String TIME_HOURS = "TIME_HOURS";
  public static final String TIME_MINUTES = "TIME_MINUTES";
  public static final String TIME_SECONDS = "TIME_SECONDS";
  public static final String TIME_MILLISECONDS = "TIME_MILLISECONDS";

  /**
   * Returns the shared static contents array itself on every call, not a copy. Any change a caller
   * makes to its rows is seen by every later caller.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is a two-element pair: index 0 is the lookup key and index 1 is the message text.
   * Keys take three forms: "179." plus an int code, so "179."+TRIGGER_STARTED is "179.210"; a
   * numeric String code such as "9105"; or a named constant, optionally prefixed by "179.". In the
   * texts, \" is a Java escape for a literal double quote. One placeholder index may appear twice
   * to repeat an argument, as MISMATCHED_PACKAGE_NAME does with {1}.
   */
  static final Object[][] contents = {
    { "179."+STARTED, "Streaming subsystem started" }, 
    { "179."+SHUTDOWN, "Streaming subsystem shutdown completed" }, 
    { "179."+ERROR_LOADING_CONFIG, "An error occurred while loading Streaming configuration file: {0}" }, 
    { "179."+CONFIG_FILE_NOT_FOUND, "Streaming configuration file not found: {0}" }, 
    { "179."+UNABLE_TO_LOAD_CONFIG, "Failed to load Streaming configuration file \"{0}\": {1}" }, 
    { "179."+UNABLE_TO_LOAD_CONFIG_FNF, "Failed to load Streaming configuration file \"{0}\": File not found."}, 
    { "179."+NO_DATA_IN_CONFIG, "Configuration file \"streaming.cnf\" contains no configuration data." }, 
    { "179."+UNABLE_TO_LOAD_ALIAS_CONFIG, "Failed to load configuration for streaming connection alias {0}: {1}" }, 
    { "179."+MISMATCHED_PACKAGE_NAME, "Streaming connection alias {0} is persisted within package {1}, but it is configured to use package name {2}. The package name will be changed to {1}." }, 
    { "179."+NSNODE_ADD, "Adding ns node {0}." }, 
    { "179."+DECRYPT_OTHER_PROPERTIES_ERROR, "Error decrypting other_properties for streaming connection alias {0}: {1}" }, 
    { "179."+RESAVE_ALIAS_CONFIG_ERROR, "Error resaving streaming connection alias configuration: {0}" }, 
    { "179."+AVAILABLE_CONNECTION_DEFINITIONS, "Available ConnectionDefinition implementation: {0}." }, 
    { "179."+ERROR_STARTING_CONNECTION_ALIAS, "Streaming connection alias {0} failed to start: {1}" }, 
    { "179."+ERROR_RESTARTING_CONNECTION_ALIAS, "Streaming connection alias {0} failed to restart. The connection alias will attempt to reconnect every {1} seconds: {2}" }, 
    { "179."+ERROR_RESTARTING_CONNECTION_ALIAS_QUIET, "Streaming connection alias {0} failed to restart: {1}" }, 
    { "179."+CONNECTION_ALIAS_STOPPED, "Streaming connection alias {0} stopped" }, 
    { "179."+CONNECTION_ALIAS_STARTED, "Streaming connection alias {0} connected to provider {1}" }, 
    { "179."+CONNECTION_ALIAS_EXCEPTION, "The Streaming provider has reported a connection failure to connection alias {0}: {1}" }, 
    { "179."+CONNECTION_ALIAS_CLOSE_FAILURE, "Streaming connection alias {0} failed to close its client connection: {1}" }, 
    { "179."+REGISTERING_NEW_ALIAS, "Registering steaming connection alias {0}" }, 
    { "179."+CREATE_ALIAS, "Creating {0} connection alias {1}" }, 
    { "179."+CREATE_ALIAS_VERBOSE, "Creating {0} connection alias {1}: data={2}" }, 
    { "179."+UPDATE_ALIAS, "Updating {0} connection alias {1}: new data={2}, old data={3}  " }, 
    { "179."+RESOURCE_MONITOR_SCHEDULED_NEW_TASK, "Trigger Resource Monitor scheduled new system task." },
    { "179."+RESOURCE_MONITOR_RESUMED_LAST_TRIGGER, "Trigger Resource Monitor is complete. Its system task will now be canceled." },
    { "179."+RESOURCE_MONITOR_MONITORING_TRIGGER, "Trigger Resource Monitor is now monitoring the resource availability of trigger {0}." },
    { "179."+RESOURCE_MONITOR_CHECKING_RESOURCE, "Trigger Resource Monitor invoked service {0}. Status of resource is \"{1}\"." },
    { "179."+RESOURCE_MONITOR_CHECKING_RESOURCE_EXCEPTION, "Trigger Resource Monitor received an exception while invoking service {0}: {1}"},
    { "179."+RESOURCE_MONITOR_RESUMED_TRIGGER, "Trigger Resource Monitor has resumed trigger {0}." },
    { "179."+RESOURCE_MONITOR_RESUMED_TRIGGER_EXCEPTION, "Trigger Resource Monitor received an exception while attempting to resume trigger {0}: {1}"},
    { "179."+RESOURCE_MONITOR_CANCELED, "Trigger Resource Monitor for trigger {0} has been canceled because of fatal exception"},
    { "179."+TRIGGER_RECEIVED_EVENTS, "Event trigger {0}/consumer-{1} received {2} event(s)" },
    { "179."+TRIGGER_RECEIVED_NO_EVENTS, "Event trigger {0}/consumer-{1} received no events" },
    { "179."+CONNECTION_ALIAS_CREATED, "Streaming connection alias \"{0}\" created." }, 
    { "179."+CONNECTION_ALIAS_DELETED, "Streaming connection alias \"{0}\" deleted."}, 
    { "179."+CONNECTION_ALIAS_SET_ENABLED, "Streaming connection alias \"{0}\" set to enabled." }, 
    { "179."+CONNECTION_ALIAS_SET_DISABLED, "Streaming connection alias \"{0}\" set to disabled" }, 
    { "179."+CONNECTION_ALIAS_TEST_SUCCESS, "The connection test for streaming connection alias \"{0}\" completed successfully" }, 
    { "179."+CONNECTION_ALIAS_TEST_FAIL, "The connection test for streaming connection alias \"{0}\" failed: {1}" }, 
    { "179."+COULD_NOT_START_EXECUTION_TASK, "Event trigger {0} cannot process message: Failed to start internal trigger Execution Task: {1}" },
    { "179."+PREPROCESSING_FAILURE, "Event trigger {0} preprocessing failed: {1}" },
    { "179."+PROCESSING_FAILURE, "Event trigger {0} processing failed for message {1}: {2} (shouldAck = {3})" },
    { "179."+POSTPROCESSING_FAILURE, "Event trigger {0} post-processing failed for message {1}: {2}" },
    { "179."+STARTING_ALL_TRIGGERS, "Starting all event triggers associated with streaming connection alias {0}."},
    { "179."+UNABLE_TO_START_TRIGGER, "Event trigger {0} failed to start: {1}" },
    { "179."+UNABLE_TO_START_TRIGGER_BC_ALIAS, "Event trigger {0} failed to start because of connection alias: {1}" },
    { "179."+STOPPING_ALL_TRIGGERS, "Stopping all event triggers associated with streaming connection alias {0}."},
    { "179."+FORCING_TRIGGER_TO_STOP, "Event trigger {0} did not shutdown in the allotted time ({1} seconds). It is now being forced to shutdown."},
    { "179."+TRIGGER_STOPPING_BC_ERROR, "Event trigger {0} is shutting down because of exception: {1}" },
    { "179."+TRIGGER_STARTED, "Event trigger {0} has been started" },
    { "179."+TRIGGER_STOPPED, "Event trigger {0} has stopped all consumers" }, 
    { "179."+TRIGGER_SUSPENDED, "Event trigger {0} has been suspended" },
    { "179."+TRIGGER_RESUMED, "Event trigger {0} has been resumed" },
    { "179."+TRIGGER_NO_SERVICE_FOUND, "Event trigger {0} rejecting message {1}. No service found." }, 
    { "179."+DECODING_FAILURE, "Event trigger {0} failed because of message decoding exception: {1}. Message has been acknowledged to messaging provider." }, 
    { "179."+TRIGGER_ON_SUCCESS_COMMIT, "Event trigger {0}/consumer-{1} successfully processed events at eventId: {2}" }, 
    { "179."+TRIGGER_ON_ERROR, "Event trigger {0}/consumer-{1} received a {2} exception while processing step {3} at eventId {4}: {5}" }, 
    { "179."+UNABLE_TO_COMMIT, "Event trigger {0}/consumer-{1} failed to commit events at eventId {2}: {3}" }, 
    { "179."+UNABLE_TO_DISABLE, "Event trigger {0}/consumer-{1} failed to disable after processing failure: {2}" }, 
    { "179."+STARTING_TRIGGER, "Starting Event trigger {0}"}, 
    { "179."+STARTING_TRIGGER_VERBOSE, "Starting Event trigger {0} [status = {1}, alias = {2}, aliasType = {3}, initial consumer count = {4}, lastError = {5}]"}, 
    { "179."+TRIGGER_HAS_TOO_MANY_CONSUMERS, "Event trigger {0} is configured to use more consumers than there are partitions [min consumers = {1}, partitions = {2}]"}, 
    { "179."+TRIGGER_ASSIGNED_PARTITIONS, "Event trigger {0} has been assigned {1} consumer(s)"},  
    { "179."+OLD_CONSUMER_IS_STILL_ACTIVE, "Event trigger {0}/consumer-{1} is still actively processing events" },  
    { "179."+CONSUMER_RESTARTING_WITH_ACTIVE_EVENTS, "Event trigger {0}/consumer-{1} is restarting with old threads still active" }, 
    { "179."+PREPARING_TO_START_CONSUMER, "Event trigger {0} is preparing to start consumer-{1}"}, 
    { "179."+PREPARING_TO_START_NEW_CONSUMER, "Event trigger {0} is preparing to add and start consumer-{1}"}, 
    { "179."+TRIGGER_NOT_ASSIGNED_CONSUMERS, "Event trigger {0} was not assigned any consumers"}, 
    { "179."+TRIGGER_NOT_ADDING_NEW_CONSUMERS, "Event trigger {0} is not requesting any additional consumers at this time [status = {1}]"}, 
    { "179."+TRIGGER_NOT_ADDING_NEW_CONSUMERS_MAX_REACHED, "Event trigger {0} is not requesting any additional consumers because the maximum number of consumers has been reached [status = {1}]" }, 
    { "179."+TRIGGER_ATTEMPTING_TO_ADD_CONSUMER, "Event trigger {0} is attempting to add {1} additional consumer(s) [status = {2}]" }, 
    { "179."+CANNOT_CREATE_TRIGGER_CONSUMER, "Event trigger {0} failed to create a consumer: {1}" }, 
    { "179."+CANNOT_START_TRIGGER_CONSUMER, "Event trigger {0} failed to start a consumer: {1}" }, 
    { "179."+CANNOT_CREATE_ADDITIONAL_TRIGGER_CONSUMER, "Event trigger {0} failed to create an additional consumer: {1}" }, 
    { "179."+CANNOT_START_ADDITIONAL_TRIGGER_CONSUMER, "Event trigger {0} failed to start an additional consumer: {1}" },
    { "179."+LISTENER_STOPPING, "Stopping Listener for event trigger {0}. Status = {1}"}, 
    { "179."+UNREGISTER_TRIGGER_FAILED, "Failed to unregister event trigger {0}: {1}" }, 
    { "179."+UNABLE_TO_REGISTER_TRIGGER, "Failed to register event trigger {0}: {1}" }, 
    { "179."+UNSUBSCRIBED, "Event trigger {0} unsubscribed from topic {1}" }, 
    { "179."+UNABLE_TO_UNSUBSCRIBE, "Event trigger {0} failed to unsubscribe from topic {1}: {2}" }, 
    { "179."+TRIGGER_ALREADY_RUNNING_WARNING, "Event trigger {0} cannot start because an instance of the trigger's consumer is: {1}" },
    { "179."+SCHEDULE_FAILED_TRIGGER_MONITOR, "Scheduling FailedTriggerMonitor for streaming connection alias {0}." }, 
    { "179."+SCHEDULE_FAILED_TRIGGER_MONITOR_DETAILS, "Scheduling FailedTriggerMonitor: retry count = {0}, retry interval = {1} seconds, doneState = {2}, cancelState = {3}]" }, 
    { "179."+CANCEL_FAILED_TRIGGER_MONITOR, "Streaming connection alias {0} cancelling FailedTriggerMonitor" }, 
    { "179."+EXECUTE_FAILED_TRIGGER_MONITOR, "Streaming connection alias {0} executing FailedTriggerMonitor [Retry attempt = {1} of {2}]" }, 
    { "179."+STOPPING_FAILED_TRIGGER_MONITOR_BC_ALIAS, "Streaming connection alias {0} stopping FailedTriggerMonitor because the connection alias is disabled." }, 
    { "179."+STOPPING_FAILED_TRIGGER_MONITOR_BC_TRIGGERS_STARTED, "Streaming connection alias {0} stopping FailedTriggerMonitor because all failed triggers have been started."}, 
    { "179."+FAILED_TRIGGER_MONITOR_ATTEMPTING_RESTART, "Streaming connection alias {0} attempting to restart failed triggers."}, 
    { "179."+FAILED_TRIGGER_MONITOR_SUCCEEDED, "Streaming connection alias {0} successfully started all failed triggers"}, 
    { "179."+FAILED_TRIGGER_MONITOR_DID_NOT_SUCCEED, "Streaming connection alias {0} was unable to start all failed triggers"}, 
    { "179."+LOG_MSG, "{0}" }, 
    { "179."+LOG_UNEXPECTED_ERROR, "Event Streaming error: {0}" }, 
    { CANNOT_LOAD_ANY_CONNECTION_DEFINITIONS, "Failed to connect to the streaming provider because the ConnectionDefinitionFactory could not locate any ConnectionDefinition implementations. Verify that the required streaming provider jars have been loaded in the IS classpath." }, 
    { CANNOT_LOAD_PROVIDER_CONNECTION_DEFINITION, "Failed to connect to the streaming provider because the ConnectionDefinitionFactory could not locate a ConnectionDefinition implementations for provider {0}. Verify that the required streaming provider jars have been loaded in the IS classpath." }, 
    { MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}." }, 
    { INVALID_PARAMETER, "Illegal value for parameter \"{0}\". Value = {1}." }, 
    { NO_ALIAS_FOUND, "No streaming connection alias found with name {0}" }, 
    { CONNECTION_ALIAS_ALREADY_EXISTS, "Streaming connection alias name {0} already exists." }, 
    { CANNOT_CHANGE_ENABLED_ALIAS, "Cannot modify streaming connection aliases that are enabled." }, 
    { CANNOT_LOAD_SSL_CONFIGURATION, "Failed to load SSL configuration: {0}" }, 
    { EVENT_SOURCE_REF_ID_ALREADY_EXISTS, "Event specification with reference ID \"{0}\" already exists" }, 
    { EVENT_SOURCE_ALREADY_EXISTS, "Event specification with reference ID \"{0}\" already exists with different configuration" }, 
    { EVENT_SOURCE_NOT_FOUND_FOR_SEND, "Cannot send events: No event specification found with reference ID \"{0}\"" }, 
    { EVENT_SOURCE_INVALID, "Event specification is invalid. Missing required field: {0}" }, 
    { EVENT_SOURCE_INVALID_ERROR, "Event specification {0} is invalid: {1}" }, 
    { CANNOT_CREATE_CODER_INVALID_CONFIGURATION, "Error creating Coder, \"{0}\" = {1}" }, 
    { INVALID_RUNTIME_TRIGGER, "Event trigger {0} is invalid: {1}" },
    { UNABLE_TO_CREATE_TRIGGER_INVALID_NAME, "Failed to create event trigger \"{0}\". Invalid Trigger Name."}, 
    { UNABLE_TO_CREATE_TRIGGER_INVALID_NSNAME, "Failed to create event trigger \"{0}\". Invalid NSName."},
    { UNABLE_TO_CREATE_TRIGGER_INVALID_PACKAGE, "Failed to create event trigger \"{0}\". Package \"{1}\" does not exist."}, 
    { UNABLE_TO_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, "Failed to create event trigger \"{0}\": Insufficient Write ACL privileges."}, 
    { UNABLE_TO_CREATE_DUP_TRIGGER, "Failed to create event trigger \"{0}\". An event trigger with this name already exists."}, 
    { CANNOT_SEND, "Cannot send events. {0}" }, 
    { CANNOT_SEND_MISSING_REQUIRED_INPUT, "Cannot send events. Missing required input: \"{0}\"" }, 
    { CANNOT_SEND_INVALID_CONFIGURATION, "Cannot send events. Invalid configuration for \"{0}\": {1}" }, 
    { UNABLE_TO_CREATE_TX_PRODUCER, "Cannot send event(s). Failed to create transacted producer: {0}" }, 
    { UNABLE_TO_ENCODE, "Cannot send event(s). Failed to serialize IData: {0}" }, 
    { UNABLE_TO_CREATE_STREAMING_EVENT, "Cannot send event(s). Failed to create StreamingEvent: {0}" }, 
    { UNABLE_TO_CREATE_TRANSACTION, "Cannot send event(s). Failed to create transaction: {0}" }, 
    { UNABLE_TO_START_TRANSACTION, "Cannot send event(s). Failed to create transaction: {0}" }, 
    { UNABLE_TO_SEND_TRANSACTION, "Cannot send event(s). The send operation failed: {0}" }, 
    { UNABLE_TO_COMMIT_TRANSACTION, "Cannot send event(s). Failed to commit transaction: {0}" }, 
    { UNABLE_TO_ABORT_TRANSACTION, "Cannot send event(s). Failed to abort transaction because of exception: {0}. Thrown after: {1}" }, 
    { TRIGGER_NOT_ASSIGNED_CONSUMERS_EX, "Event trigger {0} was not assigned any consumers" }, 
    { UNABLE_TO_CREATE_PRODUCER, "Cannot send event(s). Failed to create producer: {0}" },
    { TRIGGER_PROCESSING_ERROR, "[Processing Failure] {0} exception occurred while processing {1} at eventId {2}: {3}" },
    { INVALID_TRIGGER_MISSING_PARAMETER, "The trigger is missing required parameter: {0}." }, 
    { INVALID_TRIGGER_CONFIGURATION, "{0}" }, 
    { RUNTIME_ERROR, "{0}" }, 
    { TRIGGER_UNEXPECTED_ERROR, "Event trigger {0} experienced an unexpected error: {1}" }, 
    { UNEXPECTED_ERROR, "Streaming subsystem experienced an unexpected error: {0}" }, 
    { CONNECTION_ALIAS_CREATED, "Streaming connection alias \"{0}\" created" }, 
    { CONNECTION_ALIAS_DELETED, "Streaming connection alias \"{0}\" deleted" }, 
    { CONNECTION_ALIAS_UPDATED, "Streaming connection alias \"{0}\" updated" }, 
    { CONNECTION_ALIAS_SET_ENABLED, "Streaming connection alias \"{0}\" set to enabled" }, 
    { CONNECTION_ALIAS_SET_DISABLED, "Streaming connection alias \"{0}\" set to disabled" }, 
    { TRIGGERS_ENABLED, "Event trigger(s) enabled" }, 
    { TRIGGERS_DISABLED, "Event trigger(s) disabled" }, 
    { TRIGGERS_SUSPENDED, "Event trigger(s) suspended" }, 
    { TRIGGERS_CREATED, "Event trigger created" }, 
    { STATUS_RUNNING, "Running" }, 
    { STATUS_RECONNECTING, "Reconnecting" }, 
    { STATUS_SERVER_SHUTDOWN, "Stopping because of server shutdown" }, 
    { STATUS_STARTING, "Starting" }, 
    { STATUS_STOPPED, "Not Running" }, 
    { STATUS_STOPPING, "Stopping" }, 
    { STATUS_UNDEFINED, "Does Not Exist" }, 
    { STATUS_BLANK, "" }, 
    { TRIGGER_STATUS_INIT, "Initializing" }, 
    { TRIGGER_STATUS_PREPARING_TO_STOP, "Preparing to Stop" }, 
    { TRIGGER_STATUS_REBALANCING, "Rebalancing" }, 
    { TRIGGER_STATUS_RUNNING, "Running" }, 
    { TRIGGER_STATUS_STARTING, "Starting" },
    { TRIGGER_STATUS_STOPPED, "Not Running" }, 
    { TRIGGER_STATUS_STOPPING, "Stopping" }, 
    { TRIGGER_STATUS_SUSPENDED, "Suspended" },
    
    { TRIGGER_CONSUMER_STATUS_POLLING, "Requesting Events" }, 
    { TRIGGER_CONSUMER_STATUS_PROCESSING, "Processing Events" },

    { TRIGGER_STATE_ENABLED, "Enabled" }, 
    { TRIGGER_STATE_SUSPENDED, "Suspended" }, 
    { TRIGGER_STATE_DISABLED, "Disabled" }, 
    { TRIGGER_STATE_TEMP_DISABLED, "Disabled*" }, 
    { TIME_HR, "hr" }, 
    { TIME_MIN, "min" }, 
    { TIME_SEC, "sec" }, 
    { TIME_MS, "ms" }, 
    { TIME_HOURS, "hours" }, 
    { TIME_MINUTES, "minutes" }, 
    { TIME_SECONDS, "seconds" }, 
    { TIME_MILLISECONDS, "milliseconds" } };
}
