/*
 * Holds one MIME entity in memory: ordered header fields looked up case-insensitively, a body, and
 * a list of child parts used when its Content-Type is multipart.
 */
package com.wm.net.mime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A MIME entity: its header fields, in order, and either a body or, when its Content-Type is
 * multipart, the parts added to it.
 */
public class MimeData {

	/**
	 * Insertion-ordered; a name keeps the spelling it was first set with.
	 */
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final List<MimeData> parts = new ArrayList<>();
	private byte[] body;

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHeader(String name) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	public void setHeader(String name, String value) {
		// Example: with "content-type" already present, setHeader("Content-Type", v) replaces the
		// value under "content-type".
		for (String k : headers.keySet()) {
			if (k.equalsIgnoreCase(name)) {
				headers.put(k, value);
				return;
			}
		}
		headers.put(name, value);
	}

	public boolean isMultipart() {
		String ct = getHeader("Content-Type");
		return ct != null && ct.trim().toLowerCase().startsWith("multipart/");
	}

	public List<MimeData> getParts() {
		// Returns the live list; adding to it adds a part.
		return parts;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
