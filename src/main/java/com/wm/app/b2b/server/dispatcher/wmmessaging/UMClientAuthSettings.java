/*
 * Builds the outbound-password handle for a UM alias and reads the stored password through it. The
 * private constructor leaves only the static helpers.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * The passwords the server signs in to a messaging (UM) connection alias with, kept in the
 * outbound password store under a handle named after the alias.
 */
public final class UMClientAuthSettings {

	private static final String HANDLE_PREFIX = "wm.is.dispatcher.um.";

	private UMClientAuthSettings() {
	}

	public static String constructPasswordHandle(String alias) {
		// Example: alias "um1" gives the handle "wm.is.dispatcher.um.um1.password".
		return HANDLE_PREFIX + alias + ".password";
	}

	/** The alias's password, or null when none is stored. */
	public static String retrievePassword(String alias) throws PasswordManagerException {
		WmSecureString password = OutboundPasswordManager.retrievePassword(constructPasswordHandle(alias));
		// A null password from the store is passed on as null rather than converted to text.
		return password == null ? null : password.toString();
	}
}
