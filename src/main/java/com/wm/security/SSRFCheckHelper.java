/*
 * Reads the SSRF switches and the allow list from server configuration on every call; both checks
 * default to off.
 */
package com.wm.security;

import com.wm.util.Config;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Server-side request forgery checks of the URLs the server connects or redirects to: with the
 * check on, only URLs matching the allow list (watt.net.http.ssrf.allowlist, comma separated,
 * '*' matching any text) pass.
 */
public class SSRFCheckHelper {

	public static boolean isPerformSSRFOnConnect() {
		return Config.getBooleanProperty(false, "watt.net.http.connect.performSSRFcheck");
	}

	public static boolean isPerformSSRFOnRedirect() {
		return Config.getBooleanProperty(false, "watt.net.http.redirect.performSSRFcheck");
	}

	public static Set<Pattern> getHostAllowList() {
		Set<Pattern> patterns = new LinkedHashSet<>();
		for (String entry : Config.getProperty("", "watt.net.http.ssrf.allowlist").split(",")) {
			String e = entry.trim();
			if (!e.isEmpty()) {
				// Each entry is quoted literally, and each '*' ends the quote, inserts .*, then
				// reopens it. For example, "*.internal" becomes \Q\E.*\Q.internal\E and matches
				// case-insensitively. An empty property yields an empty set.
				patterns.add(Pattern.compile(("\\Q" + e + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
			}
		}
		return patterns;
	}
}
