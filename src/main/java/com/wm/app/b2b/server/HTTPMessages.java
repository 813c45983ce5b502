/*
 * Looks up client-facing HTTP texts in the message bundle by key.
 */
package com.wm.app.b2b.server;

import com.wm.resources.HttpMessageBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts the server sends to HTTP clients (HttpMessageBundle), by key.
 */
public class HTTPMessages {

	public static String getClientMessage(String key) {
		try {
			return ResourceBundle.getBundle(HttpMessageBundle.class.getName()).getString(key);
		} catch (MissingResourceException e) {
			// A missing bundle or key yields the key itself, so callers get text to send instead
			// of an exception.
			return key;
		}
	}
}
