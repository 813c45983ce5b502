// Stand-in for the maker's package manager (WPM) library: comparison of dotted package versions.
package com.talrero.is.wpm.utils;

public final class VersionUtils {
	private VersionUtils() {
	}

	/** 1 when incoming is higher than existing, -1 when lower, 0 when equal or not comparable. */
	public static int isVersionHigher(String existing, String incoming) {
		if (existing == null || incoming == null) {
			return existing == null && incoming != null ? 1 : 0;
		}
		String[] e = existing.split("\\.");
		String[] i = incoming.split("\\.");
		for (int n = 0; n < Math.max(e.length, i.length); n++) {
			int c = Integer.compare(part(i, n), part(e, n));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int n) {
		try {
			return n < parts.length ? Integer.parseInt(parts[n].trim()) : 0;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
