/*
 * Recognizes mediator request paths and reads whether such requests bypass authentication, which
 * is off unless configured.
 */
package com.wm.app.b2b.server.util;

import com.wm.util.Config;

/**
 * Requests that an API mediator may serve as virtual services: those of the "ws", "rest" and
 * "gateway" directives.
 */
public class MediatorHelper {

	private static final String[] MEDIATOR_DIRECTIVES = {"ws", "rest", "gateway"};

	/** True when the URL (with or without its leading '/') starts with a mediator directive. */
	public static boolean isMediatorDirective(String url) {
		if (url == null) {
			return false;
		}
		// Only one leading slash is removed, and a directive must be the whole path or be followed
		// by '/'. So "/rest/orders" and "/ws" match, but "restful" does not.
		String u = url.startsWith("/") ? url.substring(1) : url;
		for (String d : MEDIATOR_DIRECTIVES) {
			if (u.equals(d) || u.startsWith(d + "/")) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMediatorRequest(String url) {
		return isMediatorDirective(url);
	}

	/** Whether mediator requests skip the server's authentication (watt.server.auth.skipForMediator). */
	public static boolean isSkipAuth() {
		return Config.getBooleanProperty(false, "watt.server.auth.skipForMediator");
	}
}
