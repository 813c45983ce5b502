/*
 * Failure in listener lifecycle work, carrying either a plain message or a resource-bundle key
 * with a source id and substitution values.
 */
package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

/**
 * A listener could not be made, started or stopped.
 */
public class ServerListenerException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public ServerListenerException(String msg) {
		super(msg);
	}

	public ServerListenerException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}
}
