/*
 * Writes an IData document as an XML string. getDocument reads the options, children writes every
 * ordinary key of one level, element writes one key as one or more elements, and text escapes
 * values.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Writes a document (IData) as XML: each key an element, "@name" keys attributes of their
 * element, "*body" its text; with "encode" true the text is escaped.
 */
public class RecordToDocumentService {

	/** The XML of the "document" of the input. */
	public static String getDocument(IData input, boolean declaration) {
		IDataCursor c = input.getCursor();
		IData doc = IDataUtil.getIData(c, "document");
		Object enc = IDataUtil.get(c, "encode");
		c.destroy();
		// encode defaults to true when the key is absent; any value other than "true", in any
		// case, turns escaping off.
		boolean encode = enc == null || Boolean.parseBoolean(String.valueOf(enc));
		StringBuilder sb = new StringBuilder();
		if (declaration) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		}
		if (doc != null) {
			children(sb, doc, encode);
		}
		return sb.toString();
	}

	private static void children(StringBuilder sb, IData d, boolean encode) {
		IDataCursor c = d.getCursor();
		while (c.next()) {
			String k = c.getKey();
			// Attribute and *body keys of a level are written by element, not as child elements;
			// at the top level they are dropped.
			if (!k.startsWith("@") && !k.equals("*body")) {
				element(sb, k, c.getValue(), encode);
			}
		}
		c.destroy();
	}

	private static void element(StringBuilder sb, String name, Object v, boolean encode) {
		// An array repeats the element once per entry under the same name, so an IData[] becomes
		// sibling elements.
		if (v instanceof Object[]) {
			for (Object o : (Object[]) v) {
				element(sb, name, o, encode);
			}
			return;
		}
		sb.append('<').append(name);
		if (v instanceof IData) {
			IDataCursor c = ((IData) v).getCursor();
			Object body = null;
			while (c.next()) {
				if (c.getKey().startsWith("@")) {
					// Attribute values are always escaped, whatever encode says, and only keys
					// that start with @ count as attributes.
					sb.append(' ').append(c.getKey().substring(1)).append("=\"").append(text(c.getValue(), true)).append('"');
				} else if (c.getKey().equals("*body")) {
					body = c.getValue();
				}
			}
			c.destroy();
			sb.append('>');
			if (body != null) {
				sb.append(text(body, encode));
			}
			// The body is written before the child elements, whatever their order in the IData.
			children(sb, (IData) v, encode);
		} else {
			sb.append('>');
			if (v != null) {
				sb.append(text(v, encode));
			}
		}
		sb.append("</").append(name).append('>');
	}

	private static String text(Object v, boolean encode) {
		String s = String.valueOf(v);
		return encode ? s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") : s;
	}
}
