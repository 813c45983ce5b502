/*
 * Implementations decide a logger's on state from one setting or a fixed value.
 */
package com.wm.app.b2b.server.audit.config;

/**
 * Says whether a logger is on by the settings used before the auditing configuration existed.
 */
public interface AuditEnabler {
    boolean isEnabled();
}
