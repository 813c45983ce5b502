/*
 * Turns a form-encoded body into a Values pipeline, and writes a Values pipeline back out as a
 * query string. decode reads the whole stream in the given charset and groups the decoded values
 * of each name in first-seen order. It then chooses, per name, between a single String and a
 * String[], asking the service's input signature when a service is passed. The two shorter decode
 * overloads only fill in a null service and a charset.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form (query string) coding: "a=1&b=x+y&a=2". A name given once becomes a String, a name given
 * more than once a String[]; with a service, a name its input signature declares as a list is
 * always a String[].
 */
public class CGIBinCoder extends Coder {

	@Override
	public Values decode(InputStream is) throws IOException {
		return decode(is, null, StandardCharsets.UTF_8.name());
	}

	public Values decode(InputStream is, String encoding) throws IOException {
		return decode(is, null, encoding);
	}

	/**
	 * An encoding of null means UTF-8. Example: "a=1&b=x+y&a=2" gives a = {"1","2"} and b = "x y";
	 * with a service whose input declares b as a list, b becomes {"x y"}.
	 */
	public Values decode(InputStream is, NSService service, String encoding) throws IOException {
		String enc = encoding == null ? StandardCharsets.UTF_8.name() : encoding;
		String text = new String(is.readAllBytes(), enc);
		Map<String, List<String>> fields = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			// Empty segments, as from "a=1&&b=2" or a trailing '&', are skipped.
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			// A pair without '=' is a name with the value ""; the name is trimmed but the value is
			// not, and pairs whose name ends up empty are dropped.
			String name = unescape(eq < 0 ? pair : pair.substring(0, eq), enc).trim();
			String value = eq < 0 ? "" : unescape(pair.substring(eq + 1), enc);
			if (!name.isEmpty()) {
				fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		NSRecord input = null;
		if (service != null) {
			NSSignature sig = service.getSignature();
			input = sig == null ? null : sig.getInput();
		}
		Values v = new Values();
		for (Map.Entry<String, List<String>> f : fields.entrySet()) {
			List<String> vals = f.getValue();
			NSField field = input == null ? null : input.getFieldByName(f.getKey());
			// Each list holds at least one value, since a list is only created together with an
			// add, so get(0) always exists.
			if (vals.size() > 1 || (field != null && field.getDimensions() > 0)) {
				v.put(f.getKey(), vals.toArray(new String[0]));
			} else {
				v.put(f.getKey(), vals.get(0));
			}
		}
		return v;
	}

	private static String unescape(String s, String enc) throws UnsupportedEncodingException {
		try {
			// URLDecoder turns '+' into a space; when a '%' is not followed by two hex digits, the
			// whole segment is returned undecoded, '+' included.
			return URLDecoder.decode(s, enc);
		} catch (IllegalArgumentException e) {
			// a stray '%' is kept as it is
			return s;
		}
	}

	/** Writes the String (and String[]) values as a query string in UTF-8. */
	@Override
	public void encode(OutputStream os, Values data) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Enumeration<String> e = data.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			Object o = data.get(k);
			// Arrays, String[] included, write one pair per element under the same name; null
			// elements and nested Values or IData are skipped.
			Object[] vals = o instanceof Object[] ? (Object[]) o : new Object[] {o};
			for (Object val : vals) {
				if (val == null || val instanceof Values || val instanceof com.wm.data.IData) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(String.valueOf(val), StandardCharsets.UTF_8));
			}
		}
		// URLEncoder output is plain ASCII, so its ISO-8859-1 bytes are the same as its UTF-8
		// bytes.
		os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
