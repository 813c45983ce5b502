/*
 * Turns a logger on from a level-valued server property, and gives the service audit level read
 * from watt.server.auditLog.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.util.Config;

/**
 * A logger that the service audit level setting (watt.server.auditLog: off, brief, verbose or
 * perSvc) turns on; without the setting it is off, or the given default.
 */
public class AuditLevelProvider implements AuditEnabler {
    public static final String PROPERTY = "watt.server.auditLog";

    private final String property;
    private final boolean defaultValue;

    public AuditLevelProvider(String property) {
        this(property, false);
    }

    public AuditLevelProvider(String property, boolean defaultValue) {
        this.property = property;
        this.defaultValue = defaultValue;
    }

    public boolean isEnabled() {
        String v = Config.getProperty(property);
        if (v == null || v.trim().length() == 0) {
            return defaultValue;
        }
        // Any value other than off or false, in any letter case, enables the logger, so "brief",
        // "verbose" and "perSvc" all do.
        return !"off".equalsIgnoreCase(v.trim()) && !"false".equalsIgnoreCase(v.trim());
    }

    /** The service audit level: the setting when it names a level, else perSvc. */
    public static String getLevel() {
        String v = Config.getProperty(PROPERTY);
        // Example: "VERBOSE" gives "verbose", while "off", "true" or no value gives "perSvc".
        if (v != null && (v.equalsIgnoreCase("brief") || v.equalsIgnoreCase("verbose"))) {
            return v.toLowerCase();
        }
        return "perSvc";
    }
}
