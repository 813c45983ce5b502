/*
 * Converts text to and from URL form encoding, using UTF-8 unless a charset is named, and passes
 * null through unchanged.
 */
package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL (form) encoding of text as UTF-8.
 */
public class EncodeURL {

	/** Encodes the text for a URL or a form body; a space becomes '+'. */
	public static String encode(String s) {
		// Example: "a b&c" gives "a+b%26c".
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Decodes %XX escapes and '+' as UTF-8. */
	public static String decode(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Decodes %XX escapes and '+' in the named charset. */
	public static String decode(String s, String enc) throws java.io.UnsupportedEncodingException {
		return s == null ? null : URLDecoder.decode(s, enc);
	}

	/**
	 * Decodes the URL-encoded bytes as UTF-8 text. A '%' not followed by two hex digits is
	 * kept as it is.
	 */
	public static String unescape(byte[] b) {
		if (b == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
		for (int i = 0; i < b.length; i++) {
			// c is the signed byte value; write keeps its low 8 bits, so bytes above 0x7F reach
			// the UTF-8 decoding intact.
			int c = b[i];
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
				out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		// A negative byte casts to a char that digit does not accept for radix 16, so it gives -1.
		return Character.digit((char) c, 16);
	}
}
