// Stands in for the maker's security codec library (com.talrero.sc.codec.encode.URLEncoder).
package com.talrero.sc.codec.encode;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes text (UTF-8) for a URL.
 */
public class URLEncoder {

	private static final URLEncoder instance = new URLEncoder();

	public static URLEncoder encoder() {
		return instance;
	}

	public String encode(String s) {
		return s == null ? null : java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
