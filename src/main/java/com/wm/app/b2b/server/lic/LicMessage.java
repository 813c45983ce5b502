/*
 * Maps a setting key to its display name; every key is shown unchanged.
 */
package com.wm.app.b2b.server.lic;

/**
 * Display names of the licence key's settings: the settings are shown by their key names.
 */
public class LicMessage {

    private LicMessage() {
    }

    public static String getMessage(String key) {
        return key;
    }
}
