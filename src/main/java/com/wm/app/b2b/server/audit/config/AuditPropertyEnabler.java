/*
 * Reads one boolean server property each time it is asked, so a changed setting takes effect at
 * the next check.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.util.Config;

/**
 * A logger that a true/false server setting turns on; without the setting it is off, or the
 * given default.
 */
public class AuditPropertyEnabler implements AuditEnabler {
    private final String property;
    private final boolean defaultValue;

    public AuditPropertyEnabler(String property) {
        this(property, false);
    }

    public AuditPropertyEnabler(String property, boolean defaultValue) {
        this.property = property;
        this.defaultValue = defaultValue;
    }

    public boolean isEnabled() {
        return Config.getBooleanProperty(defaultValue, property);
    }
}
