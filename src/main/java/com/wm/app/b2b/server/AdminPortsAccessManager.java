/*
 * Decides whether HTTP requests reaching listeners of the admin packages are blocked, using a
 * restrict-access mode of None, UI or All. init resolves the mode once from the server property
 * and an environment variable, persists the environment value when it differs, and stops the
 * diagnostic listener in All mode. The restriction checks then read that shared static mode, while
 * isExemptedURL lets a fixed set of invoke paths through. Until init runs, the mode stays None and
 * neither check returns true.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AdminPortsAccessManager {
    private static final int DIAGNOSTIC_PORT_DEFAULT = 9999;
    private static final List<String> exemptedUrls = Arrays.asList(
        "invoke/wm.server.query:getPrometheusStats",
        "invoke/wm.server.query:getServerHealth",
        "invoke/wm.server:ping");
    private static final List<String> adminPackages = Arrays.asList("WmRoot", "WmAdmin");

    public static String RESTRICT_ACCESS_CONFIG_ALL = "All";
    public static String RESTRICT_ACCESS_CONFIG_UI = "UI";
    public static String RESTRICT_ACCESS_CONFIG_NONE = "None";

    private static String restrictAccessConfig = RESTRICT_ACCESS_CONFIG_NONE;

    // A valid value in the environment overrides and persists the server setting.
    public static void init() {
        try {
            String restrictAccessConfigFromServer = Config.getProperty(
                RESTRICT_ACCESS_CONFIG_NONE, "watt.server.ports.admin.restrictAccess");
            Map<String, String> envVariablesMap = System.getenv();
            // A missing variable becomes an empty string, which fails validation, so the server
            // value wins; trimming means " ui " counts as a valid value.
            String restrictAccessConfigFromEnv =
                Optional.ofNullable(envVariablesMap.get(
                    "WM_PORTS_ADMIN_RESTRICTACCESS")).map(String::trim).orElse("");
            // Example: server "UI" with env "ui" match ignoring case, so the server value is kept
            // and nothing is saved; server "None" with env "All" stores, sets and saves "All".
            if (isValidRestrictAccessConfig(restrictAccessConfigFromEnv)
                && !restrictAccessConfigFromEnv.equalsIgnoreCase(restrictAccessConfigFromServer)) {
                restrictAccessConfig = restrictAccessConfigFromEnv;
                Config.setProperty("watt.server.ports.admin.restrictAccess", restrictAccessConfig);
                Server.saveConfiguration();
            } else {
                // The server value is not validated; an unrecognised one matches neither UI nor
                // All, so neither check restricts anything.
                restrictAccessConfig = restrictAccessConfigFromServer;
            }
            if (RESTRICT_ACCESS_CONFIG_ALL.equalsIgnoreCase(restrictAccessConfig)) {
                disableDiagnosticPort();
            }
        } catch (Exception e) {
            // Any failure, including while saving or stopping the listener, is logged and
            // swallowed, leaving whatever mode was assigned before it.
            Server.logError(e.getMessage(), "Unable to initialize AdminPortsAccessManager.");
        }
    }

    private static boolean isValidRestrictAccessConfig(String value) {
        if (RESTRICT_ACCESS_CONFIG_NONE.equalsIgnoreCase(value)
            || RESTRICT_ACCESS_CONFIG_UI.equalsIgnoreCase(value)
            || RESTRICT_ACCESS_CONFIG_ALL.equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    private static void disableDiagnosticPort() throws ServerListenerException {
        // Only the WmRoot listener on port 9999 is stopped; if none exists, nothing happens.
        ServerListenerIf listener = ListenerAdmin.getListenerByPackageAndPort(
                "WmRoot", DIAGNOSTIC_PORT_DEFAULT);
        if (listener != null) {
            listener.stopListening();
        }
    }

    /**
     * A request with no listener never counts as targeting an admin port.
     */
    private static boolean isRequestTargetingAdminPort(HTTPState httpState) {
        if (httpState.getListener() == null) {
            return false;
        }
        ServerListenerIf requestListener = (ServerListenerIf) httpState.getListener();
        String listenerPackage = requestListener.getPackage();
        return adminPackages.contains(listenerPackage);
    }

    /**
     * Each mode makes at most one of the two checks true: UI here, All in isRequestRestricted.
     */
    public static boolean isAdminUIRestricted(HTTPState httpState) {
        return
            restrictAccessConfig.equalsIgnoreCase(RESTRICT_ACCESS_CONFIG_UI)
            && isRequestTargetingAdminPort(httpState);
    }

    public static boolean isRequestRestricted(HTTPState httpState) {
        return
            restrictAccessConfig.equalsIgnoreCase(RESTRICT_ACCESS_CONFIG_ALL)
            && isRequestTargetingAdminPort(httpState);
    }

    public static boolean isExemptedURL(String url) {
        String path = getRequestPath(url);
        for (String exemptedUrl: exemptedUrls) {
            // Matching is exact and case-sensitive, after the query, fragment and leading slashes
            // are removed.
            if (path.equals(exemptedUrl))
                return true;
        }
        return false;
    }

    /**
     * Example: "/invoke/wm.server:ping?x=1#top" is cut at '?', the later '#' is ignored, and the
     * slash is stripped, giving "invoke/wm.server:ping"; in "a#b?c" the earlier '#' sets the cut.
     */
    private static String getRequestPath(String url) {
        String path = url;
        int end = path.length();
        int queryIndex = path.indexOf('?');
        if (queryIndex >= 0) {
            end = queryIndex;
        }
        int fragmentIndex = path.indexOf('#');
        if (fragmentIndex >= 0 && fragmentIndex < end) {
            end = fragmentIndex;
        }
        path = path.substring(0, end);
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }
}
