/*
 * Reduces a string to "is present" or "is absent", by whether it is non-blank.
 */
package com.wm.util;

public final class DebugLoggingUtil {

	private DebugLoggingUtil() {
		throw new UnsupportedOperationException();
	}

	public static String printIsPresent(String input) {
		if (!Strings.isBlank(input)) {
			return "is present";
		}

		return "is absent";
	}
}
