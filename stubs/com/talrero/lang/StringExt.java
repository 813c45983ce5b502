// Stands in for the maker's common language library (com.talrero.lang.StringExt).
package com.talrero.lang;

/**
 * String helpers.
 */
public class StringExt {

	/** True for null or "", and with trim also for text of blanks only. */
	public static boolean isEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
	}
}
