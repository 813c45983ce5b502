/*
 * Passed to quiesceAssets so a handler can tell startup from a running server.
 */
package com.wm.app.b2b.server.quiesce.framework;

/**
 * The server's state as quiesce handlers see it: starting up (packages loading in quiesce mode)
 * or active.
 */
public enum IS_STATUS {
	START_UP,
	ACTIVE
}
