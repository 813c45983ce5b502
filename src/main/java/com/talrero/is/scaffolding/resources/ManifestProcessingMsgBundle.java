/*
 * Defines the numbered log and error messages for manifest processing, scaffolding, cloud pairing,
 * package provisioning, Git operations and keystore handling, as a list resource bundle under
 * facility 178. Each public int constant is a message number N, and its text sits in the contents
 * array under the string key "178." followed by N, the same 178 that getFacility returns. A
 * constant and its text are linked only by that matching number: the array rows are not in numeric
 * order and several numbers are skipped, so the key string, not the row position, ties them
 * together. The texts use positional placeholders such as {0} and {1}, and each constant's comment
 * below gives the order its arguments take.
 */
package com.talrero.is.scaffolding.resources;

import com.talrero.is.scaffolding.config.KeystoreType;
import com.wm.util.B2BListResourceBundle;

/**
 * Adds no instance state, only the facility number and the static key/text table, so every
 * instance serves the same messages.
 */
public class ManifestProcessingMsgBundle extends B2BListResourceBundle
{
  /**
   * Message 178.1 takes no arguments; its text says logs/scaffolding.log cannot be written and
   * that manifest processing messages go to standard output instead.
   */
  public static final int LOG_FILE_ERR = 1;
  /**
   * Message 178.3 takes one argument, the cloud project address that sent a reply with no manifest
   * in it.
   */
  public static final int NO_MANIFEST_IN_REPLY = 3;
  /**
   * Message 178.7 takes only the cloud address; CANNOT_REQUEST_MANIFEST_IOEXCEPTION is the
   * two-argument form that also shows the IO exception text as {1}.
   */
  public static final int CANNOT_REQUEST_MANIFEST = 7;
  /**
   * Message 178.9 takes the manifest as {0} and the error as {1}; its text says processing carries
   * on by treating the manifest as a new agent manifest.
   */
  public static final int ERROR_GETTING_STORED_MANIFEST = 9;
  /**
   * Message 178.10 takes only the error; its text says the configuration variable updates are
   * dropped.
   */
  public static final int ERROR_SAVING_APP_PROPS = 10;
  /**
   * Message 178.11 takes no arguments and covers both failure to locate and failure to create the
   * configuration variables file.
   */
  public static final int ERROR_LOCATING_APP_PROPS = 11;
  /**
   * Message 178.12 takes the creation error as its single argument.
   */
  public static final int ERROR_CREATING_APP_PROPS = 12;
  /**
   * Message 178.13 takes the read error as its single argument; its text says the new
   * configuration variables are not applied.
   */
  public static final int ERROR_READING_APP_PROPS = 13;
  /**
   * Message 178.14 takes the environment variable name; its text says lookup falls back to the
   * regular locations.
   */
  public static final int INVALID_ENV_APP_PROPS_LOCATION = 14;
  /**
   * Message 178.16 takes package, version and repository in that order; WPM_WPR_INVOKE_UPDATE_PKG
   * is the update form, which adds the server as a fourth argument.
   */
  public static final int WPM_INVOKE_INSTALL_PKG = 16;
  /**
   * Message 178.19 takes the version string and the position of the bad component; its text says
   * comparison uses only the components before that position.
   */
  public static final int NON_NUMERIC_VERSION_COMPONENT = 19;
  /**
   * Messages 178.20 through 178.22 take no arguments; 178.20 is the general one, and the next two
   * name the missing URL or registration token.
   */
  public static final int CLOUD_PARAMETERS_REQUIRED = 20;
  public static final int CLOUD_URL_PARAMETER_REQUIRED = 21;
  public static final int CLOUD_TOKEN_PARAMETER_REQUIRED = 22;
  /**
   * Message 178.23 takes the cloud URL and the connection failure details.
   */
  public static final int SSL_CONNECTIVITY_ERROR = 23;
  /**
   * Message 178.24 takes the cloud URL and the pairing failure details.
   */
  public static final int PAIRING_FAILED = 24;
  public static final int ENDPOINT_FILE_READ_ERROR = 25;
  /**
   * Message 178.26 takes the cloud address and the details of the failed update of the accounts
   * file with agent ID and tokens.
   */
  public static final int ACCOUNT_UPDATE_ERROR = 26;
  /**
   * Message 178.27 takes package and error; its row sits after 178.92 in the array, which does not
   * matter because the key string is what links it here.
   */
  public static final int WPM_INSTALL_ERROR = 27;
  /**
   * Message 178.29 takes the installed package name and is the success counterpart of
   * WPM_INSTALL_ERROR.
   */
  public static final int WPM_INSTALL_SUCCESS = 29;
  /**
   * Message 178.31 takes package and version; its text says the package is skipped when the
   * repository API has no entry for it.
   */
  public static final int ERROR_INSTALL_PKG_NO_REPO = 31;
  /**
   * Message 178.33 takes package, version and details, filling {0}, {1} and {2} in that order.
   */
  public static final int ERROR_PROCESSING_PACKAGE = 33;
  /**
   * Message 178.34 takes asset name, replacement value and details; its text says the failed
   * password value is replaced with {1}.
   */
  public static final int ERROR_ENCRYPTING_PSW = 34;
  /**
   * Message 178.35 takes the connection being provisioned and the preprocessing failure details.
   */
  public static final int ERROR_PREPROCESSING_CONNECTION = 35;
  /**
   * Message 178.37 takes the agent manifest and the read failure details.
   */
  public static final int AGENT_MANIFEST_READ_FAIL = 37;
  /**
   * Message 178.39 takes the parameter name and asks for a rerun with it set;
   * MISSING_MANDATORY_PARAM and REQUIRED_FIELDS_MISSING cover the same case in other words.
   */
  public static final int MISSING_PARAMETER = 39;
  /**
   * Message 178.41 takes the package name; its text says agent manifest processing stops.
   */
  public static final int SERVICE_SCAFFOLD_NOT_FOUND_OR_CREATED = 41;
  /**
   * Messages 178.42, 178.43 and 178.44 each take a target as {0} and details as {1}.
   */
  public static final int AGENT_MANIFEST_NOT_PERSISTED = 42;
  public static final int RESOURCE_STRING_NOT_FOUND = 43;
  public static final int SCAFFOLDING_READ_FAIL = 44;
  /**
   * Message 178.45 takes the connection and the details, and its text says processing stops rather
   * than going on without the password.
   */
  public static final int PASSWORD_DECRYPT_ERROR = 45;
  /**
   * Message 178.46 takes no arguments; it and the next several edge refresh messages say the edge
   * runtime refresh stops.
   */
  public static final int NO_ACCOUNTS_DATA = 46;
  /**
   * Message 178.47 takes the service name and then the scaffold it was skipped in.
   */
  public static final int SERVICE_NAME_INVALID = 47;
  /**
   * Messages 178.50 and 178.51 take no arguments and report a null access or refresh token from
   * the password manager; PAIRING_TOKEN_NULL is the same check for the pairing token.
   */
  public static final int ACCESS_TOKEN_NULL = 50;
  public static final int REFRESH_TOKEN_NULL = 51;
  /**
   * Message 178.53 takes the cloud address that returned no agent manifest.
   */
  public static final int NO_MANIFEST_FOR_REFRESH = 53;
  public static final int PROJECT_REPO_LIST_NOT_RETURNED = 54;
  /**
   * Message 178.55 takes the agent ID that has no matching account in this edge runtime's accounts
   * data.
   */
  public static final int AGENT_ACCOUNT_NOT_FOUND = 55;
  /**
   * Message 178.56 takes the agent and the collected error text.
   */
  public static final int EDGE_SERVER_REFRESH_ERRORS = 56;
  /**
   * Message 178.57 takes the package requested in the refresh that the agent manifest lacks.
   */
  public static final int FILTER_PACKAGE_NOT_IN_MANIFEST = 57;
  /**
   * Message 178.58 takes the package name and stops scaffolding generation;
   * PACKAGE_DOESNOT_EXIST_MAPPING has the same text without that stop.
   */
  public static final int PACKAGE_DOES_NOT_EXIST = 58;
  /**
   * Message 178.59 takes agent and asset type in that order.
   */
  public static final int ASSET_NAME_MISSING = 59;
  /**
   * Messages 178.60 and 178.61 both tell the user to provision the edge runtime again; 178.61 adds
   * the package as {1}.
   */
  public static final int NO_EXISTING_ASSET = 60;
  public static final int NO_ASSET_PACKAGE = 61;
  /**
   * Message 178.62 takes no arguments and aborts the whole update, while 178.63 takes scaffold and
   * error and skips only that one scaffold.
   */
  public static final int ERROR_FINDING_SCAFFOLDS = 62;
  public static final int ERROR_SAVING_UPDATED_SCAFFOLD = 63;
  /**
   * Message 178.64 takes the error and aborts the update, while 178.65 takes manifest and error
   * and skips only that manifest.
   */
  public static final int ERROR_FINDING_MANIFESTS = 64;
  public static final int ERROR_SAVING_UPDATED_MANIFEST = 65;
  /**
   * Message 178.66 takes the package that cannot be provisioned without repository information.
   */
  public static final int NO_REPO_LISTING_AVAILABLE = 66;
  /**
   * Message 178.67 takes the project package; its text says a new scaffold model is returned, so
   * it reports a fallback rather than a stop.
   */
  public static final int SCAFFOLDING_NOT_FOUND = 67;
  /**
   * Message 178.68 takes the unsupported asset type; INVALID_ASSET_TYPE is a shorter one-argument
   * form of the same case.
   */
  public static final int UNSUPPORTED_ASSET_TYPE = 68;
  /**
   * Messages 178.69 and 178.70 take no arguments and report the check and generation steps of
   * agent manifest creation.
   */
  public static final int PARAMETERS_VERIFIED_AGENTMANIFEST = 69;
  public static final int AGENTMANIFEST_GENERATED_SUCCESSFULLY = 70;
  /**
   * Message 178.71 takes no arguments; 178.72 takes the agent that was refreshed.
   */
  public static final int SKIP_SYNC_DEFAULT_AGENT = 71;
  public static final int SUCCESSFULLY_REFRESHED_AGENT = 72;
  /**
   * The text of message 178.73 ends at "Error:" and has no placeholder, so it carries no error
   * detail itself.
   */
  public static final int RETRY_PROVISIONING = 73;
  /**
   * Message 178.74 takes no arguments; its row sits after 178.114 in the array.
   */
  public static final int NO_PACKAGES_FOUND_IN_MANIFEST = 74;
  /**
   * Message 178.75 takes the details of the license key update failure, and 178.76 takes no
   * arguments.
   */
  public static final int LICENSE_KEY_UPDATE_FAILED = 75;
  public static final int LICENSE_KEY_UNAVAILABLE = 76;
  public static final int INVALID_ASSET_TYPE = 77;
  /**
   * Message 178.79 takes no arguments; its text says the async flag accepts only true or false.
   */
  public static final int INVALID_ASYNC_VALUE = 79;
  /**
   * Message 178.80 takes no arguments.
   */
  public static final int CLOUD_SYNCHRONIZATION_DISABLED = 80;
  /**
   * Message 178.82 takes package, version, registry and server, filling {0} to {3}, and its row
   * sits next to 178.16 rather than in numeric order.
   */
  public static final int WPM_WPR_INVOKE_UPDATE_PKG = 82;
  /**
   * Message 178.85 takes the token URL and the error message; its text says the cloud runtime
   * stops.
   */
  public static final int FAILED_OBTAINING_TOKEN = 85;
  /**
   * Message 178.86 takes the attempt count, and 178.87 takes the total attempts made before giving
   * up.
   */
  public static final int FAILED_RETRYING_TOKEN_GENERATION = 86;
  public static final int MAX_TOKEN_GENERATION_ATTEMPTS_EXHAUSTED = 87;
  /**
   * Message 178.89 takes the listing URL and details; REPO_URL_IS_NULL takes no arguments.
   */
  public static final int REPOSITORY_LISTING_ERROR = 89;
  public static final int REPO_URL_IS_NULL = 90;
  /**
   * Message 178.91 takes no arguments; the retry count of 5 and interval of 10000 ms are literal
   * text, not placeholders.
   */
  public static final int ASSIGNING_DEFAULT_VALUES = 91;
  /**
   * Message 178.92 takes no arguments and reports an interrupt during access token regeneration.
   */
  public static final int THREAD_INTERRUPTED_WHILE_RETRY = 92;
  /**
   * Message 178.93 takes the URL, response code and response message, filling {0}, {1} and {2}.
   */
  public static final int RESPONSE_CODE_MESSAGE = 93;
  public static final int EDGE_LICENSE_REFRESH_INTERVAL_WARNING = 94;
  /**
   * Message 178.95 takes agent ID, license URL and details in that order.
   */
  public static final int EDGE_LICENSE_REFRESH_ERROR = 95;
  /**
   * Message 178.96 takes the dependent package and the error raised during cloud state
   * restoration.
   */
  public static final int EDGE_DEP_PACKAGE_PROVISION_ERROR = 96;
  /**
   * Message 178.97 takes the package name and reports it as skipped.
   */
  public static final int DEP_PACKAGE_PRESENT_PROJECT_FOLDER = 97;
  /**
   * Message 178.98 takes the details of the failed license refresh job creation.
   */
  public static final int EDGE_LICENSE_REFRESH_JOB_ERROR = 98;
  public static final int PAIRING_TOKEN_NULL = 99;
  /**
   * Message 178.100 takes the exception from the Git token API, and WPM_TOKEN_RETRIEVAL_ERROR is
   * the same form for the packages registry API.
   */
  public static final int GIT_TOKEN_RETRIEVAL_ERROR = 100;
  /**
   * Message 178.101 takes no arguments and names SAG_IS_CLOUD_URL, SAG_IS_CLOUD_USER and
   * SAG_IS_CLOUD_PASSWORD; its text says passwords stay encrypted with the DRT master password.
   */
  public static final int CLOUD_PROPERTIES_NOT_PRESENT = 101;
  /**
   * Message 178.102 takes no arguments; its text gives the two startup routes, URL plus token, or
   * URL plus user, password and tenant ID.
   */
  public static final int CLOUD_RUNTIME_CANNOT_START = 102;
  public static final int NOTHING_TO_UPDATE_FOR_CLOUD_RUNTIME = 103;
  /**
   * Messages 178.104 and 178.105 take no arguments and name the fallback variables used when
   * SAG_IS_CLOUD_TOKEN is not set.
   */
  public static final int ENV_VAR_CLOUD_TOKEN_NOT_PROVIDED = 104;
  public static final int ENV_VAR_CLOUD_TENANT_ID_NOT_PROVIDED = 105;
  /**
   * Message 178.106 takes the runtime kind, agent ID and instance ID in that order.
   */
  public static final int CLOUD_REGISTRATION_SUCCESSFUL = 106;
  /**
   * Message 178.107 uses {0} twice, so one preferred parameter name fills both spots and {1} is
   * the fallback name.
   */
  public static final int LOOKING_FOR_TENANT_ID = 107;
  /**
   * Message 178.108 places {0} and {1} next to each other with no separator, so the two values
   * print as one run of text.
   */
  public static final int LOG_EDGE_IDENTIFIER = 108;
  /**
   * Messages 178.109 to 178.111 trace the pairing token fetch: the URL, the token acquired, then a
   * failure with no arguments.
   */
  public static final int PAIRING_TOKEN_URL = 109;
  public static final int PAIRING_TOKEN_RETRIEVED = 110;
  public static final int PAIRING_TOKEN_NOT_RETRIEVED = 111;
  /**
   * Message 178.112 takes the registered runtime and the existing agent ID, and 178.113 takes no
   * arguments and points to earlier messages.
   */
  public static final int EDGE_ALREADY_REGISTERED = 112;
  public static final int EDGE_REGISTER_FAILED = 113;
  public static final int WPM_TOKEN_RETRIEVAL_ERROR = 114;
  /**
   * Message 178.115 takes the runtime, the status being sent and the exception.
   */
  public static final int PINGER_FAILED = 115;
  /**
   * The text of message 178.116 is just {0}, so the first argument prints unchanged; the three
   * logging constants at the end work the same way.
   */
  public static final int PINGER_LOG_MSG = 116;
  /**
   * Message 178.117 takes no arguments and needs at least one of assets, variables or files in the
   * input.
   */
  public static final int ASSETS_VARIABLES_OR_FILES_MUST_BE_PRESENT = 117;
  /**
   * Messages 178.118 to 178.120 each take user then project; 178.118 adds the exception as {2},
   * and the other two report an empty username or token.
   */
  public static final int USER_PROJECT_TOKEN_RETRIEVAL_ERROR = 118;
  public static final int USER_PROJECT_USERNAME_EMPTY = 119;
  public static final int USER_PROJECT_TOKEN_EMPTY = 120;
  /**
   * Message 178.122 takes no arguments; its text says a Git username requires a personal access
   * token.
   */
  public static final int GIT_TOKEN_MUST_BE_PRESENT = 122;
  /**
   * Messages 178.123 and 178.129 each take the rejected merge strategy or reset type.
   */
  public static final int INVALID_MERGE_STRATEGY = 123;
  /**
   * Messages 178.124 and 178.125 take the project and the cause.
   */
  public static final int ERROR_DELETING_PROJECT = 124;
  public static final int ERROR_REMOVING_PROJECT_IN_MANIFEST = 125;
  /**
   * Message 178.126 takes the rejected setting, and its text lists ALL, NONE and RESTRICTED as the
   * valid values.
   */
  public static final int INVALID_JAVA_SERVICE_SETTING = 126;
  public static final int PACKAGE_NOT_EXIST = 127;
  public static final int INVALID_SERVICE = 128;
  public static final int INVALID_RESET_TYPE = 129;
  /**
   * Message 178.130 takes the project package, and 178.131 takes the packages missing from the
   * scaffolding as one joined argument.
   */
  public static final int CANNOT_DELETE_PROJECT_PACKAGE = 130;
  public static final int CANNOT_DELETE_PACKAGE_NOT_IN_SCAFFOLDING = 131;
  /**
   * Message 178.132 takes the cloud address and the IO exception text.
   */
  public static final int CANNOT_REQUEST_MANIFEST_IOEXCEPTION = 132;
  /**
   * Message 178.133 takes files, target and cause; 178.134 takes target, status and message.
   */
  public static final int ERROR_FILE_COMMIT = 133;
  public static final int FILE_COMMIT_COMPLETED = 134;
  /**
   * Message 178.135 takes no arguments; either category or type must be given to list assets.
   */
  public static final int LIST_ASSETS_REQUIRED_PARAMS = 135;
  /**
   * Message 178.136 takes asset and then asset type.
   */
  public static final int ASSET_TYPE_STATE_PROPERTY_NOT_FOUND = 136;
  public static final int AGENT_MANIFEST_NOT_FOUND = 137;
  /**
   * Message 178.138 takes asset and details; its text says the encrypted value is kept when
   * decryption fails.
   */
  public static final int ERROR_DECRYPTING_PSW = 138;
  /**
   * Messages 178.139 to 178.141 each take the asset and then the details.
   */
  public static final int ERROR_ENABLING_ASSET = 139;
  public static final int ERROR_ASSET_UPDATE = 140;
  public static final int ERROR_ASSET_STATE_UPDATE = 141;
  /**
   * The text of message 178.142 is built once, when the class is initialized, by joining the
   * string forms of KeystoreType.KEYSTORE and KeystoreType.TRUSTSTORE, and it takes the rejected
   * type as {0}.
   */
  public static final int STORE_TYPE_INVALID = 142;
  /**
   * Message 178.143 takes the store kind and the alias that was not found.
   */
  public static final int STORE_NOT_FOUND = 143;
  public static final int ERROR_READING_STORE_FILE = 144;
  public static final int ERROR_ENCRYPTING_STORE_FILE = 145;
  /**
   * Message 178.146 takes the package whose scaffolding must be generated first.
   */
  public static final int SCAFFOLDING_NOT_GENERATED = 146;
  /**
   * Message 178.147 takes no arguments.
   */
  public static final int CANNOT_GET_KEYSTORE_MANAGER = 147;
  public static final int ERROR_READING_STORE_CONFIG_FILE = 148;
  /**
   * Message 178.149 takes an alias missing from the store configuration, and 178.150 takes an
   * agent ID with no manifest.
   */
  public static final int STORE_ALIAS_INVALID = 149;
  public static final int AGENT_MANIFEST_DOES_NOT_EXIST = 150;
  /**
   * Message 178.151 takes the existing destination path and says the file will be overwritten, so
   * it is a notice rather than a stop.
   */
  public static final int DESTINATION_STORE_FILE_EXISTS = 151;
  /**
   * Messages 178.152 and 178.153 tell the user to fix the agent manifest; only 178.152 takes an
   * argument, the alias.
   */
  public static final int STORE_PATH_EMPTY = 152;
  public static final int STORE_ALIAS_EMPTY = 153;
  /**
   * Message 178.154 takes the decrypted item and then the alias whose store configuration cannot
   * be processed.
   */
  public static final int CANNOT_DECRYPT = 154;
  public static final int ERROR_SAVING_STORE_DATA = 155;
  /**
   * Message 178.156 takes the alias, and its text lists the two allowed store types as lowercase
   * literals.
   */
  public static final int STORE_TYPE_EMPTY = 156;
  /**
   * Messages 178.157 to 178.159 each take only the alias whose binary, configuration or password
   * is missing.
   */
  public static final int STORE_CONTENTS_EMPTY = 157;
  public static final int STORE_CONFIG_CONTENTS_EMPTY = 158;
  public static final int STORE_PASSWORD_EMPTY = 159;
  public static final int ERROR_SAVING_CONFIG_STORE = 160;
  public static final int ERROR_LISTING_KEY_ALIASES = 161;
  /**
   * Messages 178.162 to 178.165 take a subject as {0} and details as {1}, except 178.163, which
   * takes only the details.
   */
  public static final int ERROR_INSTALLING_DEP_PACKAGES = 162;
  public static final int ERROR_APPLYING_DEFAULT_STORES = 163;
  public static final int ERROR_REFRESHING_KEYSTORE = 164;
  public static final int ERROR_RESOLVING_CONFIG_FILENAME = 165;
  public static final int ERROR_PROJECT_NOT_FOUND = 166;
  /**
   * Message 178.167 takes project and details; its text says all changes are rolled back.
   */
  public static final int ERROR_PUBLISH = 167;
  public static final int COMMIT_FAILED = 168;
  /**
   * Messages 178.169 and 178.170 take project and details; 178.171 and 178.172 take project,
   * status and message.
   */
  public static final int ERROR_GIT_PULL = 169;
  public static final int ERROR_GIT_RESET = 170;
  public static final int GIT_PULL_COMPLETED = 171;
  public static final int GIT_RESET_COMPLETED = 172;
  /**
   * Message 178.173 takes the bypassed domain, and 178.174 takes the URI that could not be parsed.
   */
  public static final int SKIPPING_DOMAIN_FOR_CLONE = 173;
  public static final int INCORRECT_URI = 174;
  /**
   * Message 178.175 takes the packages still referenced, 178.176 takes one package and the
   * packages referencing it, and 178.177 takes the packages removed.
   */
  public static final int EDGE_SERVER_FAILED_DELETE_PACKAGES = 175;
  public static final int EDGE_SERVER_FAILED_DELETE_PACKAGE_REF = 176;
  public static final int EDGE_SERVER_SUCCESS_DELETED_PACKAGES = 177;
  /**
   * Messages 178.178 and 178.179 cover the Administrator password update in the pairing call; only
   * the failure form takes an argument.
   */
  public static final int FAILED_TO_UPDATE_ADMINISTRATOR_PASSWORD = 178;
  public static final int UPDATED_ADMINISTRATOR_PASSWORD = 179;
  /**
   * Message 178.180 takes the required inputs as one argument.
   */
  public static final int REQUIRED_FIELDS_MISSING = 180;
  public static final int PACKAGE_DOESNOT_EXIST_MAPPING = 181;
  /**
   * Message 178.182 takes mapping then asset; 178.183 and 178.184 take no arguments.
   */
  public static final int ASSET_DOES_NOT_EXIST_MAPPING = 182;
  public static final int ASSET_DELETED_FROM_MAPPING = 183;
  public static final int PROJECT_MAPPING_UPDATED = 184;
  public static final int FAILED_TO_UPDATE_MASTER_PASSWORD = 185;
  /**
   * Messages 178.186 and 178.188 say re-encryption is skipped and the DRT master password stays in
   * use, and 178.187 takes the ERT ID.
   */
  public static final int FAILED_TO_READ_ERT_MASTER_PW = 186;
  public static final int READ_ERT_MASTER_PW = 187;
  public static final int FAILED_TO_DECODE_BASE64_SECRET = 188;
  /**
   * Message 178.189 takes the package dependency and details.
   */
  public static final int FAILED_TO_ENCRYPT_SECRET = 189;
  /**
   * Message 178.190 takes the project that has no runtimes to sync.
   */
  public static final int ERROR_NO_RUNTIMES_PROVIDED = 190;
  /**
   * Message 178.191 uses {0} twice, so one agent ID fills both spots.
   */
  public static final int ERROR_INVALID_AGENTID_NO_INSTANCES = 191;
  /**
   * Message 178.192 takes agent, instance and error in that order.
   */
  public static final int ERROR_TRIGGER_PROJECT_SYNC_REQUEST = 192;
  /**
   * Message 178.193 takes the project package and reports that a new project mapping is started, a
   * fallback rather than a stop.
   */
  public static final int PROJECTMAPPING_NOT_FOUND = 193;
  public static final int GLOBALVARIABLES_UPDATE_SUCCESS = 194;
  public static final int GLOBALVARIABLES_RESTORE_SUCCESS = 195;
  public static final int ERROR_TOKEN_DECRYPT = 196;
  /**
   * The text of message 178.197 states the naming rule for account names: alphanumeric characters,
   * underscores and spaces, no leading space, at most 36 characters.
   */
  public static final int INVALID_GIT_ACCOUNT_NAME = 197;
  public static final int INVALID_GIT_USERNAME = 198;
  /**
   * Message 178.199 takes the package and the push failure text.
   */
  public static final int CANNOT_PUSH_PACKAGE_CHANGES = 199;
  public static final int CREATE_CONNECTION = 202;
  /**
   * Message 178.203 takes the folder that already exists and is therefore not created again.
   */
  public static final int FOLDER_EXIST = 203;
  public static final int UPDATE_CONNECTION = 204;
  /**
   * Message 178.205 takes the connector type that has no registered connector.
   */
  public static final int NO_MATCHING_CONNECTOR_FOR_TYPE = 205;
  /**
   * Message 178.206 takes node then package.
   */
  public static final int NODE_NOT_CREATED = 206;
  /**
   * Message 178.207 takes item, alias and details, filling {0}, {1} and {2}.
   */
  public static final int CANNOT_ENCRYPT = 207;
  /**
   * Message 178.208 takes the rejected value; its text allows only 'openapi' or 'swagger'.
   */
  public static final int UNKNOWN_VALUE = 208;
  public static final int MISSING_MANDATORY_PARAM = 209;
  public static final int CANNOT_READ_PACKAGE = 210;
  /**
   * Message 178.211 takes the property key; its row follows 178.212 in the array.
   */
  public static final int ERROR_INVALID_ASSET_PROPERTY_KEY = 211;
  public static final int TEST_CONNECTION_FAILED = 212;
  /**
   * The three logging numbers below sit far outside the message range, and each of their texts is
   * only {0}, so the caller's text prints as given.
   */
  public static final int IS_ILIVE_DEBUG_MSG = 8899;
  public static final int LOG_EXCEPTION = 9998;
  public static final int DEBUG_MSG = 9999;
  /**
   * Holds the same 178 that getFacility returns and that begins every key in contents.
   */
  private static final int FAC = 178;

  /**
   * Supplies the facility prefix shared by every key in contents; changing it without renaming the
   * keys would separate the numbers from their texts.
   */
  public int getFacility()
  {
    // Returns the literal 178 rather than FAC, so the two values must be kept equal by hand.
    return 178;
  }

  // array of ID_STRING, VALUE pairs
  static final Object[][] contents = { { "178.1", "Unable to write to logs/scaffolding.log. " +
                             "Manifest processing log messages will be written to the standard output stream." },
      { "178.3", "No manifest provided in response. " +
                                        "Cannot pair successfully to cloud project at {0}." },
      { "178.7", "Could not connect to the cloud at {0} " +
                                           "and receive a response. Stopping manifest processing." },
      { "178.9", "An error was encountered reading the existing manifest {0}. " +
                                                 "Reverting to processing the manifest as a new agent manifest. " +
                                                 "Error encountered: {1}." },
      { "178.10", "An error was encountered trying to save configuration variables file. " +
                                          "The configuration variable updates will not be applied. " +
                                          "Error encountered: {0}." },
      { "178.11", "Configuration variables file could not be located or created. " +
                                            "The configuration variable updates will not be applied." },
      { "178.12", "Configuration variables file could not be created. " +
                                            "Error encountered: {0}." },
      { "178.13",
          "An error was encountered trying to read the existing configuration variables file. " +
              "The new configuration variables weill not be applied. " +
              "Error encountered: {0}." },
      { "178.14", "The location for configuration variables file in the environment " +
                                                  "variable {0} is invalid. " +
                                                  "Unable to locate the file in the location, trying to default to regular locations." },
      { "178.16", "Invoking wpm to install a new package {0} of version {1} from repository {2}." },
      // refresh
      { "178.82", "Invoking wpm to update package {0} to version {1} from registry {2} at server {3}." },
      { "178.19", "A non-numeric component was encountered in version number {0} at position {1}. " +
                                                 "Version comparison will be based on any prior version components." },
      { "178.20", "Cloud parameters are missing." },
      { "178.21", "Cloud URL parameter is missing." },
      { "178.22", "Cloud registration token parameter is missing." },
      { "178.23", "There was a problem connecting to cloud at URL {0}. Details: {1}." },
      { "178.24", "Pairing the runtime to cloud at URL {0} failed. Details {1}." },
      { "178.25", "Failed to read endpoint mapping file. Details: {1}." },
      { "178.26", "Error updating accounts file with information received from the cloud (agent ID, tokens) at {0}. Details: {1}." },

      { "178.31", "Package {0} of version {1} needs to be installed but the repository information is not available in the " +
                                             "repository API. Skipping this package." },
      { "178.33", "Error processing package {0} of version {1}. Details: {2}" },
      { "178.34", "There was an error encrypting the password value for the asset {0}. " +
                                        "Replacing it with {1}. Details: {2}" },
      { "178.35", "There was an error while preprocessing connection properties when " +
                                                  "provisioning a connection: {0}. Details: {1}" },
      { "178.37", "There was an error reading the existing agent manifest {0}. Details: {1}" },
      { "178.39", "{0} is a required parameter and must be provided. Please provide a value for this parameter and rerun." },
      { "178.41", "A scaffolding for package {0} could not be created or found on disk. " +
                                                         "Stopping agent manifest processing." },
      { "178.42", "Could not persist agent manifest to {0}. Details: {1}" },
      { "178.43", "A string matching {0} could not be found in resource bundle. Details: {1}" },
      { "178.44", "There was an error reading the existing scaffolding {0}. Details: {1}" },
      { "178.45", "There was an error decrypting password for connection {0}. " +
                                          "Stopping processing, details: {1}" },
      { "178.46", "integrationLive accounts data was not found or could not be loaded. " +
                                    "Stopping edge runtime refresh." },
      { "178.47", "Invalid service {0}. Skipped in the scaffold {1}." },
      { "178.50", "Access token value retrieved from password manager is null. " +
                                     "Stopping edge runtime refresh." },
      { "178.51", "Refresh token value retrieved from password manager is null. " +
                                      "Stopping edge runtime refresh." },
      { "178.53", "A call to cloud at {0} did not return any agent manifest. Stopping edge runtime refresh." },
      { "178.54", "Could not get project repository list from {0}." },
      { "178.55", "Account for agent ID {0} not found in accounts data for this edge runtime. " +
                                           "Stopping edge runtime refresh." },
      { "178.56", "There were errors refreshing agent {0}: {1}" },
      { "178.57", "A package {0} requested in the refresh is not in the agent manifest. " +
                                                  "Stopping edge runtime refresh." },
      { "178.58", "A package with name {0} does not exist. Stopping scaffolding generation." },
      { "178.59", "Asset name is missing in the asset data for agent {0} and asset type {1}. " +
                                      "Resubmit the request with asset name populated." },
      { "178.60", "No assets exist of type {0}. " +
                                     "Cannot add a new asset, try provisioning the edge runtime again and retry." },
      { "178.61", "Cannot locate assets of type {0} for package {1}. " +
                                    "Cannot add a new asset this way, try provisioning the edge runtime again and retry." },
      { "178.62", "There was an error looking for scaffolding files to update. Aborting update." },
      { "178.63", "There was an error trying to save an updated scaffold {0}. " +
                                                 "Skipping this scaffolding. Error: {1}" },
      { "178.64", "There was an error looking for agent manifest files to update. " +
                                           "Aborting update. Error: {0}." },
      { "178.65", "There was an error trying to save an updated manifest {0}. " +
                                                 "Skipping this agent manifest. Error: {1}" },
      { "178.66", "No repository information available from CTP. Unable to provision package {0}." },
      { "178.67", "Scaffolding file was not found for project package '{0}'; returning a new scaffold model." },
      { "178.68", "Unsupported asset type {0} detected. Please supply a supported asset type and retry." },
      { "178.69", "All parameters verified for agent manifest generation." },
      { "178.70", "Successfully generated the agent manifest." },
      { "178.71", "Synchronization is not required for the default agent. Skipping it." },
      { "178.72", "Successfully refreshed agent: {0}" },
      { "178.73", "Retry Provisioning, There was an error provisioning the earlier request. Error:" },
      { "178.75", "There was an error updating License Key. Details: {0}." },
      { "178.76", "License Key is not available for the Tenant." },
      { "178.77", "Asset Type {0} is not one of the supported asset Types." },
      { "178.79", "Only boolean values true/false are allowed for async flag." },
      { "178.80", "Cloud synchronization is disabled for this server" },
      { "178.85", "Failed to obtain pairing token for Cloud Runtime from url {0}. Stopping Cloud Runtime. Error message: {1}." },
      { "178.86", "Retrying obtaining pairing token. Attempt {0} times." },
      { "178.87", "Failed to obtain pairing token. Maximum Retries exhausted. " +
                                                           "Attempted {0} times." },
      { "178.89", "Failed to read repository listing at {0}. Details: {1}." },
      { "178.90", "Repository URL is null." },
      { "178.91", "Assigning default values of sagIsTokenMaxRetries =5 and sagIsTokenRetryIntervalInMs=10000 for retrying token generation." },
      { "178.92", "Thread Interrupted while cloud access token regeneration." },
      { "178.27", "There was an error installing package {0}: {1}." },
      { "178.29", "Package {0} installed successfully." },
      { "178.93", "Response code returned by the server with url: {0} was: {1}: {2}" },
      { "178.94", "The edge license must have a refresh interval ranging from {0} hours to {1} days. If the value is out of range, then by default the interval is set to {3} hours." },
      { "178.95", "Failed to retrieve License for agentId {0} with url {1}. Details: {2}." },
      { "178.96", "Failed to provision dependent package {0} during cloud state restoration. Error: {1}" },
      { "178.97", "Package {0} already present. Skipping it." },  
      { "178.98", "License Refresh Job creation Failed. " +
                                                  "Details: {0}" },
      { "178.99", "Pairing token value retrieved from password manager is null. " +
                                      "Stopping edge runtime refresh." },
      { "178.100", "Error in retrieving git token from the git token api. Exception: {0}" },
      { "178.101",
                                          "Cloud Properties is empty. " 
                                              + "Password re-encryption will be skipped and passwords will remain encrypted with DRT master password. "
                                              + "Check the environment variables SAG_IS_CLOUD_URL, " 
                                              + "SAG_IS_CLOUD_USER and SAG_IS_CLOUD_PASSWORD and retry." },
      { "178.102",
                                          "Cloud runtime cannot start because the environment variables required for initialization cannot be found. "
                                              + "Check for the environment variables SAG_IS_CLOUD_URL and SAG_IS_CLOUD_TOKEN. "
                                              + "If SAG_IS_CLOUD_TOKEN cannot be provided, provide the following and retry: "
                                              + "SAG_IS_CLOUD_USER, SAG_IS_CLOUD_PASSWORD, and SAG_IS_CLOUD_TENANT_ID." },
      { "178.103", "Nothing to update for Cloud Runtime." }, 
      { "178.104",
          "SAG_IS_CLOUD_TOKEN is not provided. "
          + "Looking for SAG_IS_CLOUD_USER, SAG_IS_CLOUD_PASSWORD, and SAG_IS_CLOUD_TENANT_ID." },
      { "178.105",
              "SAG_IS_CLOUD_TENANT_ID  is not provided. "
              + "When SAG_IS_CLOUD_TOKEN is not provided, the following environment variables are required: SAG_IS_CLOUD_USER, "
              + "SAG_IS_CLOUD_PASSWORD, and SAG_IS_CLOUD_TENANT_ID." }, 
      { "178.106", "{0} registration is successful. Agent ID is {1}; Instance ID is {2}." },
      { "178.107", "{0} is not defined so looking for non-IS parameter {1}. Please define {0}." },
      { "178.108", "Edge register call is sending edgeIdentifier : {0}{1}" },
      { "178.109", "Cloud runtime is attempting to get pairing token from the url: {0}." },
      { "178.110", "Cloud runtime successfully acquired the pairing token {0}." },
      { "178.111", "Cloud runtime failed to acquire the pairing token." },
      { "178.112", "Skipping registration because the {0} is already registered. Existing agent ID is {1}." },
      { "178.113", "Edge registration failed. Refer to previous error messages to determine cause." },
      { "178.114", "Error in retrieving wpm access token from packages registry api. Exception: {0}" },
      { "178.74", "No packages found in agent manifest." },
      { "178.115",  "Exception occurred when {0} runtime attempted to send status {1} to the Cloud. Exception: {2}." },
      { "178.117",  "One of assets, or variables, or files must be present in the input."},
      { "178.116",  "{0}" },
      { "178.118", "Error in retrieving token for user {0} and project {1} from the user token api. Exception: {2}" },
      { "178.119", "Error in retrieving token for user {0} and project {1}. Username returned is empty." },
      { "178.120", "Error in retrieving token for user {0} and project {1}. Token returned is empty." },
      {"178.122", "If git username is provided, git personal access token must be provided in the input." },
      { "178.123", "The supplied merge strategy {0} is invalid. Please provide a valid merge strategy." },
      { "178.124", "Error in deleting the Project {0} due to {1}." },
      { "178.125", "Error in removing the project {0} from Agent Manifest due to {1}." },
      { "178.126", "Invalid Java Service Setting {0} provided. Valid values are: ALL, NONE, RESTRICTED." },
      { "178.127", "Package {0} does not exist." },
      { "178.128", "Invalid service {0} provided in the allowed services list." },
      { "178.129", "The supplied reset type {0} is invalid. Please provide a valid reset type." },
      { "178.130", "Deleting project package {0} is disallowed. " +
                                          "Please remove the project package from the input and retry." },
      { "178.131", "Packages not present in scaffolding ({0}) cannot be deleted. " +
                                                            "Please remove these packages from the input and retry." },
       { "178.132", "Could not connect to the cloud at {0} and receive a response due to an IO exception :{1}. Stopping manifest processing." },
       { "178.133", "Error occured while commiting files {0} to {1} due to {2}."},
       { "178.134", "Files commit completed to {0} with status {1} and message {2}."},
       { "178.135", "Category or Type must be provided to list Assets."},
       { "178.136", "State property not found for asset {0} of type {1}."},
       { "178.137",
           "Agent Manifest not found for agentId : {0}."},
       { "178.138", "There was an error decrypting the password value for the asset {0}. " +
                                         "Setting encrypted value. Details: {1}" },
       { "178.139", "There was an error enabling the asset : {0}. " +
                                         "Details: {1}" },
       { "178.140", "There was an error updating the asset : {0}. " +
                                       "Details: {1}" },
       { "178.141", "There was an error updating the connection state for the asset : {0}. " +
                                             "Details: {1}" },
       { "178.142", "Store type {0} is invalid. " +
                                       "Must be one of the two values: '" + KeystoreType.KEYSTORE + "' or '" + KeystoreType.TRUSTSTORE + "'." },
       { "178.143", "{0} with alias {1} not found. " +
                                    "Provide a valid alias." },
       { "178.144", "Error reading store binary file contents from {0}: {1}." },
       { "178.145", "Error encrypting store binary data: {0}." },
       { "178.146", "Scaffolding not found for package {0} and must be generated first." },
       { "178.147", "Could not obtain an instance of keystore manager. " +
                                                "Operation cannot proceed until keystore manager is initialized correctly." },
       { "178.148", "Error reading configuration file {0}. Details: {1}." },
       { "178.149", "Store alias {0} is invalid and could not be found in the store configuration. " +
                                        "Provide a valid alias." },
       { "178.150", "Agent manifest for agentId {0} does not exist. " +
                                                  "Recreate the manifest and retry." },
       { "178.151", "Destination binary file for the store already exists at {0}. " +
                                                  "Attempting overwrite." },
       { "178.152", "Destination path for the store binary for alias {0} is empty. " +
                                     "Impossible to write file. " +
                                     "Fix agent manifest." },
       { "178.153", "Alias is empty in the store configuration in the manifest. " +
                                      "Impossible to process. " +
                                      "Fix agent manifest." },
       { "178.154", "Error when trying to decrypt {0}. Cannot process store configuration for alias {1}." },
       { "178.155", "Error when trying to save store data to {0}: {1}." },
       { "178.156", "Store type is missing in the store configuration for alias {0}. " +
                                     "Must be 'keystore' or 'truststore'. " +
                                     "Fix agent manifest and retry." },
       { "178.157", "Store binary file contents are missing for alias {0}. " +
                                         "Fix agent manifest and retry." },
       { "178.158", "Store configuration file contents are missing for alias {0}. " +
                                                "Fix agent manifest and retry." },
       { "178.159", "Store password is missing for alias {0}. " +
                                         "Fix agent manifest and retry." },
       { "178.160", "Error when trying to save store configuration to {0}: {1}." },
       { "178.161", "Error listing key aliases in store with alias {0}: {1}." },
       { "178.162", "Error occurred while installing dependent system packages for package {0}. Details: {1}." },
       { "178.163", "Error when updating default keystore and truststore using the registration data. Details: {0}." },
       { "178.164", "Error occurred while refreshing keystore {0}. Details: {1}." },
       { "178.165", "Error while resolving configuration filename for {0}. Details: {1}." },
       { "178.166", "Project {0} does not exist in target environment." },
       { "178.167", "Error occured while publishing the project {0}. All the changes will be rolled back. Details: {1}" },
       { "178.168", "Commit to repo {0} failed with message: {1}" },
       { "178.169", "Error occured while performing GIT PULL on project {0}. Details: {1}" },
       { "178.170", "Error occured while performing GIT RESET on project {0}."
                                          +" All the changes will be rolled back. Details: {1}" },
       { "178.171", "GIT PULL completed for project {0} with status {1} and message {2}."},
       { "178.172", "GIT RESET completed for project {0} with status {1} and message {2}."},
       { "178.173", "Domain {0} is being bypassed because it had connectivity issues." },
       { "178.174", "URI {0} could not be parsed and is being skipped."},
       { "178.178", "Failed to update the password for user 'Administrator' in the pairing call: {0}."},
       { "178.179", "Successfully updated the password for user 'Administrator' in the pairing call."},
       { "178.175", "The following packages cannot be deleted because they are referenced by other packages: {0}. Check the server log for details." },
       { "178.176", "Cannot delete package {0} because it is referenced by the following packages: {1}." },
       { "178.177", "The following packages are removed successfully: {0}." },
       { "178.180", "Required input check failed: ensure {0} are provided." },
       { "178.181" , "A package with name {0} does not exist." },
       { "178.182", "The project mapping {0} does not contain the asset {1}." },
       { "178.183", "Asset deleted from the project mapping." },
       { "178.184", "Project mapping updated successfully." },
       { "178.185", "Failed to update master password for the instance: {0}." },
       { "178.186", "Failed to obtain master password for ERT {0}. Password re-encryption will be skipped. Passwords will remain encrypted with DRT master password. Details: {1}." },
       { "178.187", "Read master secret for ERT with ID {0}. It will be used to encrypt secrets in the manifest." },
       { "178.188", "Failed to decode the ERT master secret with base 64. Password re-encryption will be skipped. Passwords will remain encrypted with DRT master password. Details: {0}." },
       { "178.189", "Failed to encrypt a secret for package dependency {0}. Details: {1}." },
       { "178.190", "No Runtimes provided to sync Project: {0}." },
       { "178.191", "Invalid AgentId: {0}. No instances available for AgentId {0}." },
       { "178.192", "Could not trigger sync on Agent : {0} and Instance : {1} due to error : {2}" },
       { "178.193", "Projectmapping file was not found for the project package {0}; Initializing a new projectmapping." },
       { "178.194", "Updated the global variables successfully."},
       { "178.195", "Restored the global variables successfully."},
       { "178.196", "Error occured while decrypting the token due to, {0}"},
       { "178.197", "The Source Control account name {0} can only contain alphanumeric characters, underscores, and spaces. " +
                                             "It cannot begin with a space or exceed 36 characters." },
       { "178.198", "{0} is not a valid Git username." },
       { "178.199", "Unable to push changes to package {0} to version control: {1}" },
       { "178.202", "Unable to create Connection {0}" },
       { "178.203", "Folder {0} already exist so will not be created."},
       { "178.204", "Unable to update Connection {0}" },
       { "178.205", "There is no registered connector for type {0}. Please use a different type.\"}," },
       { "178.206", "Cannot create node {0} in package {1}" },
       { "178.207", "Failed to encrypt {0} for alias {1}. Details: {2}."},
       { "178.208", "Invalid value '{0}'. Allowed values are 'openapi' or 'swagger'"},
       { "178.209", "Mandatory parameters {0} is missing. " },
       { "178.210", "Cannot read package {0}. Details: {1}."},
       { "178.212", "Test connection failed for {0}. Details: {1}."},
       { "178.211", "Property key {0} doesn't match the required format for asset propertyKeys."},
       // LOGGING CONSTANTS
       { "178.9998", "{0}" },
       { "178.9999", "{0}" },
       { "178.8899", "{0}" }
       };

  /**
   * Hands the base class the key/text table as rows of two items, a "178.N" key string and its
   * text.
   */
  protected Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy, so every caller sees the same rows.
    return contents;
  }
}
