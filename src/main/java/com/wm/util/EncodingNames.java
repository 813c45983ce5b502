/*
 * Both conversions go through Charset.forName, so any alias the JVM knows is accepted.
 */
package com.wm.util;

import java.nio.charset.Charset;

/**
 * Converts character encoding names between Java ("UTF8") and IANA ("UTF-8") forms.
 */
public class EncodingNames {

	/** The IANA name of the encoding, e.g. "UTF-8" for "UTF8"; an unknown name is returned as it is. */
	public static String getIANAName(String name) {
		Charset c = forName(name);
		return c == null ? name : c.name();
	}

	/** The Java name of the encoding, e.g. "UTF8" for "UTF-8"; null for an unknown or null name. */
	public static String getJavaName(String name) {
		Charset c = forName(name);
		if (c == null) {
			return null;
		}
		// The Java name is whatever an InputStreamReader reports for the charset, so it comes from
		// the JDK rather than from a table here.
		return new java.io.InputStreamReader(java.io.InputStream.nullInputStream(), c).getEncoding();
	}

	private static Charset forName(String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		// Illegal and unsupported names both throw runtime exceptions, which end up here as null.
		try {
			return Charset.forName(name.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
