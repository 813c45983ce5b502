/*
 * Holds shared constant values: regular expressions that recognise and split tenant package and
 * folder names, names of server properties, environment variables and HTTP headers, fixed
 * identifiers, and formats for building folder names. The private constructor prevents instances;
 * every member is static and final.
 */
package com.talrero.wmio.commons;

import java.util.regex.Pattern;

public class WmCloudConstants {

	private WmCloudConstants() {
	}

    public static final String STAGE00 = "stage00";

	/**
	 * Groups are tenant, stage, project and the name after the colon. For example,
	 * "fld_t1_stage00.projects.p1.integrations:flow1" gives t1, stage00, p1 and flow1, and group 1
	 * is greedy, so "fld_a_b_stage00..." yields tenant "a_b".
	 */
	public static final Pattern TENANT_FLD_PROJECT_NAME_INTEGRATION_PATTERN = Pattern
			.compile("^fld_(.*)_(stage\\d\\d).projects.([^.]*).integrations:(.*)$");

	/**
	 * Same shape as the integrations pattern, but for triggers; it yields tenant, stage, project
	 * and the trigger name.
	 */
	public static final Pattern PATTERN_SUBSCRIBER_WITH_SERVICE = Pattern
			.compile("^fld_(.*)_(stage\\d\\d).projects.([^.]*).triggers:(.*)$");

	public static final Pattern TENANT_FLD_PROJECT_NAME_GROUP_PATTERN = Pattern
			.compile("^fld_(.*)_(stage[0-9][0-9]).projects.(.*).(.*)$");

	/**
	 * Matches a bare tenant root folder name: "fld_t1_stage00" gives "t1" and "stage00".
	 */
	public static final Pattern TENANT_FLD_NAME_GROUP_PATTERN = Pattern.compile("^fld_(.*)_(stage[0-9][0-9])$");

	/**
	 * A name must end in _stage plus two digits: "pkg_t1_stage00" matches, while "pkg_t1" does
	 * not.
	 */
	public static final Pattern TENANT_PKG_NAME_PATTERN = Pattern.compile("^pkg_.*_stage[0-9][0-9]$");

	/**
	 * Same test with groups: "pkg_t1_stage03" yields "t1" and "stage03".
	 */
	public static final Pattern TENANT_PKG_NAME_GROUP_PATTERN = Pattern.compile("^pkg_(.*)_(stage[0-9][0-9])$");

	/**
	 * Accepts any name that starts with pkg_ and keeps the rest as group 1, so "pkg_t1_stage00"
	 * gives "t1_stage00".
	 */
	public static final Pattern IMPORT_TENANT_PKG_NAME_PATTERN = Pattern.compile("^pkg_(.*)$");

	/**
	 * Group 1 stops at the first dot: "fld_t1.projects.p1" gives "t1" and "projects.p1".
	 */
	public static final Pattern IMPORT_TENANT_FLD_NAME_PATTERN_WITH_SERVICE = Pattern
			.compile("^fld_([^.]*).(.*)$");

	public static final String WATT_HYBRID_REALM_URLS = "watt.wmic.hybrid.um.realmUrls";

	public static final String WATT_IS_EXT_NGINX_HOSTPORT = "watt.wmic.is.nginx.external.hostport";

	public static final String WMIO = "wmio";
	
	public static final String URLALIAS_PATH = "config/urlalias.cnf";

	public static final String CLS_COLLECTION_KEYS_PATH = "config/connectors/cls-collectionKeys.xml";

	public static final String ENV_GIT_HOST_NAME = "GIT_HOST";

	public static final String ENV_GIT_PORT = "GIT_PORT";

	public static final String ENV_GIT_ORG_NAME = "GIT_ORGANIZATION_NAME";

	public static final String ENV_GIT_USER_NAME = "GIT_USER_NAME";

	public static final String ENV_GIT_PASSWORD = "GIT_PASSWORD";

	public static final String ENV_GIT_KEYS_DIR = "GIT_KEYS_DIR";

	public static final String ENV_ADD_REPO_PREFIX = "GIT_REPO_ADD_PREFIX";

	public static final String WATT_GIT_HOST_NAME = "watt.server.ilive.git.host";

	public static final String WATT_GIT_USER_NAME = "watt.server.ilive.git.username";

	public static final String WATT_GIT_PASSWORD = "watt.server.ilive.git.password";

	public static final String WATT_GIT_REPO_PREFIX = "watt.server.ilive.git.repository.addprefix";

	public static final String GIT_MASTER_BRANCH_NAME = "origin/master";

    public static final String PKG_EXPORT_SUFFIX = "_exported";
    /**
     * The package downloader passes this both to the connector install that always runs first and
     * to the listener-package lookup used when there is no paid tenant.
     */
    public static final String ADMIN_TENANT_ID = "892085391";
    public static final String LONGJUMP_ADMIN_USERNAME = "admin@platform.example";
    public static final String LONGJUMP_ADMIN_USERID = "1424089492";
    
    // Metering propeties
	public static final String METERING_TRANSACTION_TIME_LIMIT = "meteringTransactionTimeLimit";
	public static final long DEFAULT_TRANSACTION_PERIOD_IN_SECONDS = 3;
    public static final String SAG_CLOUD_REALM_NAME = "SagCloudRealmName";
	public static final String INTERNAL_REALM_URLS = "internalRealmUrls";
    public static final String ADMINISTRATORS_ACL = "Administrators";
    public static final String INTEGRATION_LIVE_ADMINISTRATORS = "IntegrationLiveAdministrators";
    public static final String TRANSACTION_STARTTIMESTAMP = "TRANSACTION_STARTTIMESTAMP";
    public static final String TRANSACTION_ENDTIMESTAMP = "TRANSACTION_ENDTIMESTAMP";
    
    // Do-Not-Meter config property
    public static final String METERING_HEADER_DO_NOT_METER = "Do-Not-Meter";
    public static final String WEBMETHODS_IO = "webmethods.io";
    public static final String $WMIO_METERING_HEADER_CAPTURE_METERING = "X-WMIC-WMIO-CAPTURE-METERING";
    
    public static final String $ASYNCHRONOUS_INVOKE = "X-WMIC-ASYNCHRONOUS-INVOKE";
	public static final String $ASYNCHRONOUS_DELEGATED_SERVICE = "_$$ASYNCHRONOUS_DELEGATED_SERVICE$$_";
	public static final String EXECUTION_CONTROL_PARAMETERS = "_$$executionControlParameters$$_";
	public static final String $EXECUTION_PARAM_FROM_HEADER = "X-WMIC-EXECUTION-PARAMETERS-FROM-HEADER"; 
	public static final String $EXECUTION_CONTROL_PARAMETERS_AS_JSON = "X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON";
	
	public static final String HOSTNAME = "HOSTNAME";
	public static final String ENV_DRT_SERVICE_AND_PORT = "DRT_SERVICE_AND_PORT";
	public static final String ENV_CRT_SERVICE_AND_PORT = "CRT_SERVICE_AND_PORT";
	public static final String ENV_NAME = "ENV_NAME";
	
	public static final String FLD_COMMON = "fld_common";
	public static final String PKG_PREFIX = "pkg_";
	public static final String FLD_PREFIX = "fld_";
	public static final String PROJECTS_FLD_NAME = "projects";	
	
	/**
	 * Uses MessageFormat-style positional placeholders {0} and {1}. It is private, so callers use
	 * the longer formats built from it.
	 */
	private static final String ROOT_FOLDER_PATTERN = "fld_{0}_{1}.";
	/**
	 * Adds projects and a third placeholder to the root format; filling in "t1", "stage00" and
	 * "p1" gives "fld_t1_stage00.projects.p1.".
	 */
	public static final String PROJECT_FOLDER_PATTERN = ROOT_FOLDER_PATTERN + PROJECTS_FLD_NAME + ".{2}.";
	/**
	 * Appends a fixed listener folder path to the project folder format, so the same three
	 * placeholders still need filling.
	 */
	public static final String INTF_PROJECT_SAP_LISTENER_PATTERN = PROJECT_FOLDER_PATTERN + "WmSAP.com_wm_adapter_sap_SAPAdapter.triggers.listeners";
	
	// IS readiness and tenant package loading properties
	public static final String WMIC_IS_WAIT_FOR_READINESS_FAILURE_IN_SECONDS = "wmic.is.waitForReadinessFailureInSeconds";
	public static final String WMIC_IS_TENANT_PACKAGE_ENABLE_PARTIAL_LOADER = "wmic.is.tenant.package.enablePartialLoader";
	public static final String WMIC_IS_FAIL_READINESS_PROBE_FOR_PACKAGE_RELOAD = "wmic.is.fail.readiness.probe.for.package.reload";
	
	public static final String UPDATED_SERVICES = "UPDATED_SERVICES";
	public static final String DELETED_SERVICES = "DELETED_SERVICES";
}
