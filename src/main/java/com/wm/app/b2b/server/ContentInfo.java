/*
 * Splits a Content-Type header on ';': "Text/HTML; Charset=\"UTF-8\"" gives the type "text/html"
 * and the parameter charset = "UTF-8".
 */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A Content-Type value taken apart: the media type ("text/xml") and its parameters
 * ("charset", "boundary", ...).
 */
public class ContentInfo {

    private final String contentType;
    private final Map<String, String> params = new HashMap<String, String>();

    public ContentInfo(String value) {
        if (value == null) {
            // A null header gives a null type and no parameters.
            contentType = null;
            return;
        }
        String[] parts = value.split(";");
        contentType = parts[0].trim().toLowerCase(Locale.ROOT);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // Parts with no '=', or with nothing before it, are dropped. Names are lowercased and
            // values keep their case, with one pair of surrounding quotes removed; a repeated name
            // keeps its last value.
            if (eq > 0) {
                String v = parts[i].substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                params.put(parts[i].substring(0, eq).trim().toLowerCase(Locale.ROOT), v);
            }
        }
    }

    public String getContentType() {
        return contentType;
    }

    /** The value of a parameter, by name in any case; null when absent. */
    public String getParam(String name) {
        return name == null ? null : params.get(name.toLowerCase(Locale.ROOT));
    }
}
