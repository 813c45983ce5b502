// Stands in for the maker's security codec library (com.talrero.sc.codec.encode.HTMLEncoder).
package com.talrero.sc.codec.encode;

/**
 * Escapes text for HTML content and attributes.
 */
public class HTMLEncoder {

	private static final HTMLEncoder instance = new HTMLEncoder();

	public static HTMLEncoder encoder() {
		return instance;
	}

	public String encode(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
