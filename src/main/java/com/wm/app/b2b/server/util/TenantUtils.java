/*
 * Reads the tenant identifiers from environment variables.
 */
package com.wm.app.b2b.server.util;

/**
 * The tenant the server runs for in a cloud environment, from the environment (ENV_NAME or
 * TENANT_ID, ACCOUNT_ID); null when not set.
 */
public class TenantUtils {

    private TenantUtils() {
    }

    public static String getEnvNameOrTenantId() {
        String env = System.getenv("ENV_NAME");
        // An empty ENV_NAME counts as unset and falls back to TENANT_ID.
        return env != null && env.length() > 0 ? env : System.getenv("TENANT_ID");
    }

    public static String getAccountId() {
        return System.getenv("ACCOUNT_ID");
    }
}
