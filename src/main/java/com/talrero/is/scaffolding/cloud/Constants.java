package com.talrero.is.scaffolding.cloud;

/**
 * 
 * Constant class a host of all constants required for Cloud runtime operation
 * 
 */

public final class Constants {

    /** Constants related to environment variables */

    public static final String ENV_VAR_CLOUD_URL = "SAG_IS_CLOUD_URL";
    /**
     * Environment variable names read for Cloud connection settings.
     */
    public static final String ENV_VAR_CLOUD_TOKEN = "SAG_IS_CLOUD_TOKEN";
    public static final String ENV_VAR_CLOUD_USER = "SAG_IS_CLOUD_USER";
    public static final String ENV_VAR_CLOUD_PASSWORD = "SAG_IS_CLOUD_PASSWORD";
    public static final String ENV_VAR_CLOUD_TENANT_ID = "SAG_IS_CLOUD_TENANT_ID";
    public static final String ENV_VAR_EDGE_IDENTIFIER = "SAG_IS_CLOUD_EDGE_IDENTIFIER";
    public static final String ENV_VAR_WPM_SAG_SERVER = "WPM_SAG_SERVER";
    public static final String ENV_VAR_WPM_LICENSED_REGISTRY = "WM_WPM_LICENSED_REGISTRY";

    public static final String ENV_VAR_TENANT_ID = "TENANT_ID";
    /**
     * Server configuration property names for the same settings as the environment variables.
     */
    public static final String WATT_PARAM_CLOUD_URL = "watt.cloudSync.url";
    public static final String WATT_PARAM_CLOUD_TOKEN = "watt.cloudSync.token";
    public static final String WATT_PARAM_CLOUD_USER = "watt.cloudSync.user";
    public static final String WATT_PARAM_CLOUD_PSW = "watt.cloudSync.password";
    public static final String WATT_PARAM_WPM_SAG_SERVER = "watt.wpm.sag.server";
    public static final String WATT_PARAM_WPM_LICENSED_REGISTRY = "watt.wpm.registry.licensed";
    
    /**
     * Command-line start parameters for Cloud credentials and tenant.
     */
    public static final String START_PARAM_USER = "-clouduser";
    public static final String START_PARAM_PSW = "-cloudpassword";
    public static final String START_PARAM_TENANT_ID = "-cloudtenantid";

    /**
     * Environment variable for the max retries to fetch access token from Cloud
     */
    static final String ENV_VAR_SAG_IS_TOKEN_MAX_RETRIES = 
        "SAG_IS_TOKEN_MAX_RETRIES";

    /**
     * Environment variable for the retry interval in milliseconds for fetching access token
     */
    static final String ENV_VAR_SAG_IS_TOKEN_RETRY_INTERVAL_IN_MILLISECONDS= 
        "SAG_IS_TOKEN_RETRY_INTERVAL_IN_MILLISECONDS" ;

 
    /**
     * Constants holder only; never instantiated.
     */
    private Constants() {
    }

    /** Cloud Runtime constant */
    public static final String CRT = "CloudRuntime";

    /** Cloud Designtime constant */
    public static final String DRT = "CloudDesigntime";
    
    /** EdgeRuntime constant */
    public static final String ERT = "EdgeRuntime";
}
