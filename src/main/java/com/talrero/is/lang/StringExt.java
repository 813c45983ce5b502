/*
 * Emptiness checks for strings that treat null as empty.
 */
package com.talrero.is.lang;

/**
 * String helpers.
 */
public class StringExt {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** True for null or "", and with trim also for text of blanks only. */
	public static boolean isEmpty(String s, boolean trim) {
		// trim strips characters up to the space, so "\t " counts as empty only when trim is set.
		return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
	}
}
