/*
 * Defines the shared names this package uses as keys for input and output maps, as setting names,
 * state values and message text, along with three small enums for run status, sync notifications
 * and pass/fail results. All fields are static and final, so each string is fixed once the class
 * loads. Several constants hold identical strings under different names, so a map lookup with one
 * also matches entries written with the other. The five asset-type constants at the top feed the
 * list of accepted asset types near the end.
 */
package com.talrero.is.scaffolding;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Declared final with a private constructor, so the class can be neither subclassed nor
 * instantiated, and its members are reached only statically.
 */
public final class ScaffoldingConstants {

	/**
	 * These five asset-type values are the only entries of validAssetTypes, so a new type must be
	 * added both here and to that list to pass a membership check.
	 */
	public static final String ASSET_TYPE_ART_CONNECTION = "artConnection"; // ART Adapter connection
	public static final String ASSET_TYPE_ART_LISTENER = "artListener"; // ART Adapter Listeners
	public static final String ASSET_TYPE_ART_NOTIFICATION = "artNotification"; // ART Adapter Notifications
	public static final String ASSET_TYPE_JDBC = "jdbc"; // JDBC Adapter Connection
	public static final String ASSET_TYPE_JDBCFUNC = "jdbcfunc"; // JDBC Adapter FUNCTION

	// agent
	public static final String AGENT_ID_CAMEL_CASE_KEY = "agentId";
	/**
	 * Ends in upper-case "ID", unlike "agentId" above; map keys are case-sensitive, so the two
	 * styles never match each other. It holds the same string as
	 * SYNC_NOTIFICATION_INSTANCE_ID_KEY.
	 */
	public static final String INSTANCE_ID_KEY = "instanceID";
	public static final String AGENT_MANIFEST_KEY = "agentManifest";
	public static final String AGENT_MANIFEST_VERSION_KEY = "agentManifestVersion";

	public static final String ASSET_TYPE_KEY = "assetType";
	public static final String ASSET_NAME_KEY = "assetName";
	public static final String ASYNC_KEY = "async";

	public static final String CONFIGURATIONS_KEY = "configurations";
	public static final String ALL_CONFIGURATIONS_KEY = "allConfigurations";
	public static final String CONFIGURATION_VARIABLES_KEY = "configurationVariables";

	public static final String CONNECTION_NAME_KEY = "connectionName";
	/**
	 * The stored key is just "enable", so a search for a longer connection-specific string will
	 * not find where it is used.
	 */
	public static final String CONNECTION_ENABLE_KEY = "enable";

	public static final String CONNECTIONS_KEY = "connections";
	public static final String CONNECTION_STATES_KEY = "connectionStates";
	public static final String DATE_KEY = "date";
	public static final String DELETE_FILES_KEY = "deleteFiles";
	public static final String FILTER_ON_KEY = "filterOn";
	public static final String FORCE_RECREATE_KEY = "forceRecreate";
	public static final String FORCE_KEY = "force";
	public static final String GIT_SERVER_NAME_KEY = "gitServerName";
	public static final String GIT_TOKEN_KEY = "gitToken";
	public static final String GIT_DEPLOY_TOKEN_KEY = "gitDeployToken";
	public static final String GIT_URL_KEY = "gitUrl";
	public static final String GIT_USERNAME_KEY = "gitUsername"; // Git username
	public static final String GIT_BRANCH_KEY = "gitBranch";
	public static final String GIT_TAG_KEY = "gitTag";
	public static final String INFO_KEY = "info";
	public static final String MANIFEST_LOCATION_KEY = "manifestLocation";
	public static final String MESSAGE_KEY = "message";
	public static final String MESSAGES_KEY = "messages";
	public static final String MERGE_STRATEGY_KEY = "mergeStrategy";
	public static final String REBASE_KEY = "rebase";
	public static final String RESET_TYPE_KEY = "resetType";
	public static final String COMMIT_HASH_KEY = "commitHash";
	public static final String GIT_RESET_REMOTE = "resetToRemote";
	/**
	 * Holds the same string as SYNC_NOTIFICATION_NAME_KEY, just as STATUS_KEY equals
	 * SYNC_NOTIFICATION_STATUS_KEY, so either constant reads the same map entry.
	 */
	public static final String NAME_KEY = "name";
	public static final String PROJECTS_KEY = "projects";
	public static final String PROJECT_PACKAGE_NAME_KEY = "projectPackageName";
	public static final String PROJECT_NAME = "projectName"; // project name
	public static final String IS_DEPENDENCY_KEY = "isDependency";
	public static final String PACKAGES_KEY = "packages";
	public static final String FILES_KEY = "files";
	public static final String ASSETS_KEY = "assets";
	public static final String VARIABLES_KEY = "variables";
	public static final String PACKAGE_NAME_KEY = "packageName";
	public static final String INPUT_KEY = "input";
	public static final String RESULT_KEY = "result";
	public static final String SCAFFOLDING_LOCATION_KEY = "scaffoldingLocation";
	public static final String SCAFFOLDING_KEY = "scaffolding";
	public static final String SERVER_KEY = "server";
	public static final String SERVICES_KEY = "services";
	public static final String SERVICE_NAME_KEY = "serviceName";
	public static final String STATUS_KEY = "status";
	public static final String TAGS_KEY = "tags";
	public static final String VALUE_KEY = "value";
	public static final String VERSION_KEY = "version";
	public static final String WPM_SERVER_KEY = "wpmServer"; // WPM default account key
	public static final String WPM_REGISTRY_KEY = "wpmRegistry"; // WPM registry name
	public static final String WPM_VERSION_KEY = "wpmVersion"; // WPM package version
	public static final String WPM_TOKEN_KEY = "wpmToken"; // WPM token
	public static final String WMIO_USERNAME_KEY = "wmioUsername"; // WMIO username
	public static final String WMIO_GITHUB_ACCOUNT = "wmioGithubAccount"; // WMIO git server

	// security
	public static final String SECURITY_KEY = "security";
	public static final String ALLOWED_SERVICES_KEY = "allowedServices";
	public static final String JAVA_SERVICES_SETTING_KEY = "javaServiceSetting";
	public static final String ALL_KEY = "all";
	public static final String NONE_KEY = "none";
	public static final String RESTRICTED_KEY = "restricted";
	public static final String SAVE_ALL_FILES_KEY = "saveAllFiles";
	public static final String IGNORE_EMPTY_VALUES = "ignoreEmptyValues";

	// keystores
	public static final String KEYSTORES_SETTING_KEY = "keystores";
	public static final String ALIAS_KEY = "alias";
	public static final String TRUSTSTORE_ALIAS_KEY = "trustStoreAlias";
	public static final String TYPE_KEY = "type";
	/**
	 * The key string is "configName", not "config".
	 */
	public static final String CONFIG_KEY = "configName";
	public static final String STORE_TYPE_KEY = "storeType";
	public static final String STORE_FORMAT_KEY = "storeFormat";
	public static final String STORE_PROVIDER_KEY = "storeProvider";
	public static final String KEY_STORE_PASSWORD_KEY = "keyStorePassword";
	public static final String TRUST_STORE_PASSWORD_KEY = "trustStorePassword";
	public static final String HSM_KEY = "isHsm";
	public static final String KEY_STORE_BODY_KEY = "keyStoreBody";
	public static final String TRUST_STORE_BODY_KEY = "trustStoreBody";
	public static final String KEY_ALIASES_KEY = "configuredKeyAliases";
	public static final String RELATIVE_PATH_KEY = "relativePath";

	// connection
	public static final String USERNAME_CAMELCASE_KEY = "userName";
	/**
	 * Same string as PASSWORD further down; likewise PACKAGE_NAME_KEY equals PACKAGE_NAME and
	 * GIT_USERNAME_KEY equals GIT_USERNAME, so editing one of a pair leaves the other unchanged.
	 */
	public static final String PASSWORD_KEY = "password";
	public static final String URL_KEY = "url";

	// connection state
	public static final String DEPLOYED = "deployed";
	public static final String MISSING = "missing";
	public static final String REJECTED = "rejected";

	/**
	 * These two hold literal message text rather than key names.
	 */
	public static final String STARTING_SCAFFOLD_GENERATION = "Starting scaffold generation.";
	public static final String SUCCESSFULLY_GENERATED_THE_SCAFFOLDING = "Successfully generated the scaffolding.";

	/**
	 * The names from here to the enums are dotted strings, unlike the camel-case map keys above,
	 * and the four starting with "watt.edge." share that prefix.
	 */
	public static final String WM_CLIENT_INTEGRATIONLIVE_ACCOUNT = "wm.client.integrationlive.account";
	public static final String SEND_EDGE_STATUS_TO_CLOUD = "sendEdgeStatusToCloud";

	public static final String SCAFFOLDING_HANDLE_PREFIX  = "edge.scaffolding";
	public static final String WATT_EDGE_PAIRING_TOKEN  = "watt.edge.registerPairingToken";
	public static final String WATT_EDGE_TENANT_HOST = "watt.edge.tenantHost";
	public static final String WATT_GIT_TIMEOUT = "watt.edge.git.timeout";
	public static final String WATT_EDGE_CONNECTION_FAIL_THRESHOLD = "watt.edge.connectionFailThreshold";

	/**
	 * Ordinals follow declaration order, UNKNOWN being 0 and PROVISIONING 3, so reordering the
	 * values changes ordinal() and compareTo results.
	 */
	public enum Status {
		UNKNOWN,RUNNING,DONE,PROVISIONING
	}

	public enum SyncStatus {

		/**
		 * Each description is a String.format template whose three %s slots are filled in order;
		 * formatting COMPLETED's template with "pkgA", "main" and "t" gives "pkgA has been
		 * synchronized with main at t".
		 */
		INITIATED("Initiated", "Info", "Synchronization initiated for %s with %s at %s"),
		FAILED("Failed", "Error", "%s failed to synchronized with %s at %s"),
		COMPLETED("Completed", "Success", "%s has been synchronized with %s at %s");

		/**
		 * Differs from the built-in name(): on INITIATED, getName() returns "Initiated" while
		 * name() returns "INITIATED". The three fields are not final, but only the constructor
		 * assigns them.
		 */
		private String name;
		private String severity;
		private String description;

		/**
		 * Enum constructors are implicitly private, so the explicit modifier changes nothing.
		 */
		private SyncStatus(String name, String severity, String description) {
			this.name = name;
			this.severity = severity;
			this.description = description;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the severity
		 */
		public String getSeverity() {
			return severity;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

	}

	public enum Result {
		SUCCESS, FAILURE;

		@Override
		public String toString() {
			return name().charAt(0) + name().substring(1).toLowerCase(Locale.getDefault());
		}
	}

	/**
	 * Hidden so that no instance can be created; every member is static.
	 */
	private ScaffoldingConstants() {
	}

	/**
	 * Arrays.asList returns a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. contains() compares strings exactly, so "JDBC" does not match
	 * "jdbc".
	 */
	public static final List<String> validAssetTypes = Arrays.asList(ASSET_TYPE_ART_CONNECTION, ASSET_TYPE_JDBC,
			ASSET_TYPE_JDBCFUNC, ASSET_TYPE_ART_LISTENER, ASSET_TYPE_ART_NOTIFICATION);

	/**
	 * Holds the attribute name "requires".
	 */
	public static final String MANIFEST_V3_REQUIRES_ATTR = "requires";

	/**
	 * Represents the default licensed WPM registry.
	 */
	public static final String WM_DEFAULT_WPM_LICENSED_REGISTRY = "licensed";

	/**
	 * Despite the _KEY suffix, these two hold commit message text, not map keys.
	 */
	public static final String SCAFFOLDING_COMMIT_MESSAGE_KEY = "Scaffolding Updated"; //Commit message to update Scaffolding
	public static final String MANIFEST_COMMIT_MESSAGE_KEY = "Agent Manifest Updated"; //Commit message to update Manifest.

	/**
	 * A dotted repo name, not a camel-case map key.
	 */
	public static final String CONFIG_DIR_REPO_NAME = "config.dir"; // Config dir repo name
	public static final String RESULT_ERROR_CODE = "errorCode";
	public static final String REPO_URL = "repoUrl"; //repository URL
	public static final String PACKAGE_NAME = "packageName";
	public static final String PACKAGE_VERSION = "packageVersion";
	public static final String USERNAME = "username"; // Git username
	public static final String PASSWORD = "password"; // Git password 
	/**
	 * The key under which a map from git server name to token is passed.
	 */
	public static final String GIT_SERVER_TOKEN_MAP = "gitServerTokenMap"; //<GitServerName, Token> Map
	public static final String SYNC_NOTIFICATION_ID_KEY = "id";
	public static final String SYNC_NOTIFICATION_NAME_KEY = "name";
	public static final String SYNC_NOTIFICATION_STATUS_KEY = "status";
	public static final String SYNC_NOTIFICATION_AGENT_ID_KEY = "agentID";
	/**
	 * Uses snake case, unlike the camel-case keys around it, so it must be spelled exactly when
	 * reading or writing notification data.
	 */
	public static final String SYNC_NOTIFICATION_PROJECT_ID_KEY = "project_uid";
	public static final String SYNC_NOTIFICATION_USER_ID_KEY = "userID";
	public static final String SYNC_NOTIFICATION_PKG_TO_SYNC_KEY = "pkgToSync";
	public static final String SYNC_NOTIFICATION_IS_DAF_SERVICE_KEY = "isDAFSvc";
	public static final String SYNC_NOTIFICATION_FS_NAME_KEY = "fsName";
	public static final String SYNC_NOTIFICATION_TENANT_ID_KEY = "tenantID";
	public static final String SYNC_NOTIFICATION_TYPE_KEY = "type";
	public static final String SYNC_NOTIFICATION_TIMESTAMP_KEY = "timeStamp";
	public static final String SYNC_NOTIFICATION_LIVE_KEY = "live";
	public static final String SYNC_NOTIFICATION_PINNED_KEY = "pinned";
	public static final String SYNC_NOTIFICATION_TITLE_KEY = "title";
	public static final String SYNC_NOTIFICATION_DESCRIPTION_KEY = "description";
	public static final String SYNC_NOTIFICATION_SEVERITY_KEY = "severity";
	public static final String SYNC_NOTIFICATION_NOTIFICATIONS_KEY = "notifications";
	public static final String SYNC_NOTIFICATION_DATA_KEY = "data";
	/**
	 * Same string as INSTANCE_ID_KEY; likewise SYNC_NOTIFICATION_AGENT_ID_KEY equals AGENT_ID_KEY
	 * and SYNC_NOTIFICATION_TYPE_KEY equals TYPE_KEY.
	 */
	public static final String SYNC_NOTIFICATION_INSTANCE_ID_KEY = "instanceID";
	public static final String SYNC_NOTIFICATION_RT_INSTANCE_DATA_KEY = "rtInstanceData";
	/**
	 * Holds a value, "PROJECT_SYNC", rather than a key name.
	 */
	public static final String SYNC_NOTIFICATION_PROJECT_SYNC_VALUE = "PROJECT_SYNC";
	public static final String SYNC_NOTIFICATION_AGENT_NAME_KEY = "agentName";
	public static final String SYNC_NOTIFICATION_SOURCE_KEY = "source";
	public static final String SYNC_NOTIFICATION_TENANT_UUID_KEY = "tenantUuid";
	
	public static final String AGENT_IDS_KEY = "agentIds";
	public static final String EXCLUDED_RUNTIMES_KEY = "excludedRuntimesAgentId";
	/**
	 * The leading $ is part of the key string, so lookups must include it.
	 */
	public static final String ROOT_ARRAY_KEY = "$rootArray";
	/**
	 * "agentID" differs only in case from AGENT_ID_CAMEL_CASE_KEY's "agentId", so a map holding
	 * one will not answer a lookup by the other.
	 */
	public static final String AGENT_ID_KEY = "agentID";
	public static final String RUNTIMES_KEY = "runtimes";
	public static final String INSTANCES_KEY = "instances";
	public static final String GIT_ALIAS = "gitAlias";
	public static final String NEW_GIT_ALIAS = "newGitAlias";
	public static final String NEW_GIT_ACCOUNT = "newGitAccount";
	public static final String NEW_GIT_URL = "newGitUrl";
	public static final String OLD_GIT_ALIAS = "oldGitAlias";
	public static final String PACKAGE_NAMES = "packageNames";
	public static final String PROJECT_NAMES = "projectNames";
	public static final String UNLINKED_PACKAGE_NAMES = "unlinkedPackageNames";
	public static final String UNLINKED_PROJECT_NAMES = "unlinkedProjectNames";
	public static final String INCLUDE_LOCAL_CHANGES = "includeLocalChanges";
	public static final String GIT_USERNAME = "gitUsername"; // Git username
	public static final String PROJECT_VERSION = "projectVersion"; // WPM project version
	public static final String BASE_BRANCH = "baseBranch"; // base branch
	/**
	 * Same string as SYNC_NOTIFICATION_AGENT_NAME_KEY, so both read and write the same map entry.
	 */
	public static final String AGENT_NAME_KEY = "agentName";
}
