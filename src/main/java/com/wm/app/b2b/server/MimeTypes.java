/*
 * Maps file extensions to content types, using a fixed table first and then the platform's file
 * name map.
 */
package com.wm.app.b2b.server;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Content types of the files the server serves, by file extension.
 */
public class MimeTypes {

	private static final Map<String, String> types = new HashMap<>();

	static {
		String[][] known = {
			{"html", "text/html"}, {"htm", "text/html"}, {"dsp", "text/html"}, {"css", "text/css"},
			{"js", "application/javascript"}, {"json", "application/json"}, {"xml", "text/xml"},
			{"xsd", "text/xml"}, {"wsdl", "text/xml"}, {"txt", "text/plain"}, {"png", "image/png"},
			{"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"svg", "image/svg+xml"},
			{"ico", "image/x-icon"}, {"pdf", "application/pdf"}, {"zip", "application/zip"},
			{"jar", "application/java-archive"}, {"woff", "font/woff"}, {"woff2", "font/woff2"}
		};
		for (String[] k : known) {
			types.put(k[0], k[1]);
		}
	}

	/** The content type of the extension (without the dot), or null when it is not known. */
	public static String getTypeFromExtension(String ext) {
		if (ext == null) {
			return null;
		}
		// A leading dot is dropped, so ".svg" and "svg" give the same type.
		String e = ext.startsWith(".") ? ext.substring(1) : ext;
		// Only the table lookup ignores case: "PNG" gives "image/png".
		String t = types.get(e.toLowerCase(Locale.ROOT));
		// Extensions not in the table are asked of the JDK's file name map through a dummy file
		// name; when that also fails, the result is null.
		return t != null ? t : URLConnection.getFileNameMap().getContentTypeFor("f." + e);
	}
}
