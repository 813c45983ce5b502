/*
 * A coder used when no other handler fits. Decoding leaves the body unread. Encoding walks the
 * output document recursively: table and value call each other for nested documents and arrays,
 * rendering keys and values as nested HTML tables. The whole page is built in memory and then
 * written as UTF-8 in one write.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The coder of content types the server has no handler for: a request body is handed to the
 * service unread as "contentStream"; output values are written as an HTML page of tables.
 */
public class DefaultCoder extends Coder {

	@Override
	public Values decode(InputStream is) throws IOException {
		Values v = new Values();
		// The stream is not read here, so the body is consumed only as far as the service reads
		// it.
		v.put("contentStream", is);
		return v;
	}

	@Override
	public void encode(OutputStream os, Values data) throws IOException {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<HTML>\n<HEAD>\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n")
				.append("<TITLE>Integration Server</TITLE>\n</HEAD>\n<BODY>\n");
		table(sb, data);
		sb.append("</BODY>\n</HTML>\n");
		os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void table(StringBuilder sb, IData data) {
		sb.append("<TABLE border=\"1\">\n");
		if (data != null) {
			IDataCursor c = data.getCursor();
			while (c.next()) {
				String key = c.getKey();
				// Keys starting with $ are skipped; a null key still gets a row, with an empty
				// cell, because escape turns null into an empty string.
				if (key != null && key.startsWith("$")) {
					continue;
				}
				sb.append("<TR>\n<TD valign=\"top\">").append(escape(key)).append("</TD>\n<TD>");
				value(sb, c.getValue());
				sb.append("</TD>\n</TR>\n");
			}
			c.destroy();
		}
		sb.append("</TABLE>\n");
	}

	private static void value(StringBuilder sb, Object v) {
		if (v instanceof IData) {
			table(sb, (IData) v);
		} else if (v instanceof Object[]) {
			sb.append("<TABLE border=\"1\">\n");
			for (Object o : (Object[]) v) {
				sb.append("<TR><TD>");
				value(sb, o);
				sb.append("</TD></TR>\n");
			}
			sb.append("</TABLE>\n");
		} else if (v != null) {
			// Other values print through String.valueOf; a null value prints nothing.
			sb.append(escape(String.valueOf(v)));
		}
	}

	/**
	 * Replaces the four characters that matter in HTML text and attributes, so a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
