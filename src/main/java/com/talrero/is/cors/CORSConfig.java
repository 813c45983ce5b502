/*
 * Singleton that reads the cross-origin settings from server configuration on every call, with no
 * caching. List settings are comma-separated strings split into trimmed entries.
 */
package com.talrero.is.cors;

import com.wm.util.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's cross-origin settings (watt.server.cors.*), read when asked so that a changed
 * setting applies to the next request.
 */
public class CORSConfig {

	private static final CORSConfig instance = new CORSConfig();

	public static CORSConfig getInstance() {
		return instance;
	}

	public boolean isCorsEnabled() {
		return Config.getBooleanProperty(false, "watt.server.cors.enabled");
	}

	/** The allowed origins; "*" allows any. */
	public List<String> getAllowedOrigins() {
		return list("watt.server.cors.allowedOrigins");
	}

	public String getSupportedMethods() {
		// Returned as one comma-separated string, unlike origins and headers, and put as is into
		// the Allow-Methods header.
		return Config.getProperty("GET,POST,PUT,DELETE,OPTIONS,HEAD,PATCH", "watt.server.cors.supportedMethods");
	}

	/** The request headers a client may send; empty allows those it asks for. */
	public List<String> getSupportedHeaders() {
		return list("watt.server.cors.supportedHeaders");
	}

	public String getExposedHeaders() {
		return Config.getProperty("", "watt.server.cors.exposedHeaders");
	}

	public boolean isSupportsCredentials() {
		return Config.getBooleanProperty(false, "watt.server.cors.supportsCredentials");
	}

	public long getMaxAge() {
		try {
			// Surrounding spaces are trimmed. A value that is not a number, such as ten, falls
			// back to -1, which CORSHandler treats as no Max-Age header.
			return Long.parseLong(Config.getProperty("-1", "watt.server.cors.maxAge").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static List<String> list(String property) {
		List<String> l = new ArrayList<>();
		// Blank entries are dropped, so "a, ,b" becomes [a, b], and an unset property gives an
		// empty list.
		for (String s : Config.getProperty("", property).split(",")) {
			if (!s.trim().isEmpty()) {
				l.add(s.trim());
			}
		}
		return l;
	}
}
