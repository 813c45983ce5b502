/*
 * Static helpers for the multipart code: a quote-aware parser for header parameters, and a way to
 * throw checked exceptions without declaring them.
 */
package com.talrero.is.multipart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of multipart processing.
 */
public class MultiPartProcessorUtils {

	/**
	 * The parameters of a header value such as Content-Disposition or Content-Type
	 * ("form-data; name=\"a\"; filename=\"b.txt\""), by lower-case name, without quotes.
	 */
	public static Map<String, String> getCDParams(String header) {
		Map<String, String> params = new LinkedHashMap<>();
		if (header == null) {
			return params;
		}
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		java.util.List<String> items = new java.util.ArrayList<>();
		for (char ch : header.toCharArray()) {
			if (ch == '"') {
				// Semicolons inside quotes stay part of the value, so name="a;b" is not split.
				quoted = !quoted;
				cur.append(ch);
			} else if (ch == ';' && !quoted) {
				items.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(ch);
			}
		}
		items.add(cur.toString());
		// Item 0 is the main value, such as form-data, and is skipped; an item with no '=', or one
		// that starts with '=', is ignored, and a repeated name keeps its first position but takes
		// the last value.
		for (int i = 1; i < items.size(); i++) {
			String item = items.get(i);
			int eq = item.indexOf('=');
			if (eq > 0) {
				// Only the first '=' splits, so x=a=b gives x -> "a=b".
				String v = item.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				params.put(item.substring(0, eq).trim().toLowerCase(), v);
			}
		}
		return params;
	}

	/** Throws the checked exception unchecked, for code in lambdas that cannot declare it. */
	public static void sneakyThrow(Throwable t) {
		MultiPartProcessorUtils.<RuntimeException>throwAs(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwAs(Throwable t) throws T {
		// The cast is erased, so the original throwable leaves unchanged while the compiler sees
		// only a RuntimeException.
		throw (T) t;
	}
}
