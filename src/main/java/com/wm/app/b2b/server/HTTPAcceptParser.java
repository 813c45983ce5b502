/*
 * Splits the header on commas, and each item on semicolons, reads the item's q parameter and
 * inserts the type into a list kept in descending q order; the insertion is stable, so ties keep
 * header order.
 */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Accept header into its media types, most preferred first (by q, then by order).
 * Types refused with q=0 are left out.
 */
public class HTTPAcceptParser {

	public String[] getAcceptableTypes(String accept) {
		List<String> types = new ArrayList<>();
		List<Double> qs = new ArrayList<>();
		if (accept != null) {
			for (String item : accept.split(",")) {
				String[] parts = item.split(";");
				String type = parts[0].trim();
				double q = 1.0;
				for (int i = 1; i < parts.length; i++) {
					String p = parts[i].trim();
					if (p.startsWith("q=")) {
						try {
							q = Double.parseDouble(p.substring(2).trim());
						} catch (NumberFormatException e) {
							// A q value that cannot be parsed counts as 0, so the type is dropped.
							q = 0;
						}
					}
				}
				// Empty items, such as one left by a trailing comma, and any q of 0 or below are
				// skipped.
				if (type.isEmpty() || q <= 0) {
					continue;
				}
				int at = 0;
				// The type goes after every entry whose q is greater than or equal to its own:
				// text/html;q=0.5, application/json, text/xml;q=0.5 gives application/json,
				// text/html, text/xml.
				while (at < qs.size() && qs.get(at) >= q) {
					at++;
				}
				types.add(at, type);
				qs.add(at, q);
			}
		}
		// An absent header gives an empty array.
		return types.toArray(new String[0]);
	}
}
