package com.wm.app.b2b.server.dispatcher;

import com.wm.util.Config;

/**
 * Tells whether the server is set up for a messaging realm, and the realm's host: the realm URL
 * of the server's settings (watt.server.messaging.um.url, e.g. nsp://host:9000).
 */
public class UMDetector {

    private static final UMDetector INSTANCE = new UMDetector();

    public static UMDetector getInstance() {
        return INSTANCE;
    }

    public boolean isUMConfigured() {
        return getHost() != null;
    }

    /** The realm's host:port, or null when no realm is set up. */
    public String getHost() {
        String url = Config.getProperty(null, "watt.server.messaging.um.url");
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        url = url.trim();
        int scheme = url.indexOf("://");
        return scheme < 0 ? url : url.substring(scheme + 3);
    }
}
