/*
 * Reports a fixed on/off state chosen at construction, for loggers that no server setting
 * controls.
 */
package com.wm.app.b2b.server.audit.config;

/**
 * A logger that is on or off by default, with no setting of its own.
 */
public class AuditDefaultEnabler implements AuditEnabler {
    private final boolean enabled;

    public AuditDefaultEnabler(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
