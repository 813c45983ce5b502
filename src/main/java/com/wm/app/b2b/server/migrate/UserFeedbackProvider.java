/*
 * Lets migration code reach the front end that runs it, for its installation directories and for
 * whether prompts are allowed.
 */
package com.wm.app.b2b.server.migrate;

/**
 * The front end that drives a migration: it knows the installations and asks the user.
 */
public interface UserFeedbackProvider {

    InstallationData getInstallationData();

    /**
     * Whether the user answers no prompts (the choices come from an import file).
     */
    boolean isSilent();
}
