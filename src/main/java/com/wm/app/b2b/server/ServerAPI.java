/*
 * Reports facts about the running server to the code it hosts: its "host:port" name, the names of
 * its loaded and enabled packages, a package's config directory, and the content handler for a
 * content type. getServerName builds on getCurrentPort, and getEnabledPackages filters what
 * getPackages returns through PackageManager. All methods are static and keep no state of their
 * own, so every call reads the current server.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.wm.util.Config;

/**
 * What the server offers about itself to the code it runs: its name and port, its packages and
 * the content handlers of its content types.
 */
public class ServerAPI {

    /** The server's name, "host:port" of its primary port. */
    public static String getServerName() {
        String host;
        try {
            host = Config.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            // An unresolvable local host falls back to "localhost" instead of failing, so the
            // result is always a "host:port" string.
            host = "localhost";
        }
        return host + ":" + getCurrentPort();
    }

    /** The primary port (watt.server.port). */
    public static int getCurrentPort() {
        return Config.getIntProperty(5555, "watt.server.port");
    }

    /** The handler of a content type, or the default handler (also for a request without one). */
    public static ContentHandler getContentHandler(String contentType) {
        // A blank type such as "  " is treated like null and goes to the "$wm_default" handler.
        if (contentType == null || contentType.trim().isEmpty()) {
            return ContentManager.getHandler("$wm_default");
        }
        return ContentManager.getHandler(contentType);
    }

    /** The names of the loaded packages. */
    public static String[] getPackages() {
        Package[] pkgs = PackageManager.getAllPackages();
        // A null package array gives an empty name array, so callers never get null.
        String[] names = new String[pkgs == null ? 0 : pkgs.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = pkgs[i].getName();
        }
        return names;
    }

    /** The names of the loaded packages that are enabled. */
    public static String[] getEnabledPackages() {
        List<String> names = new ArrayList<String>();
        // Each name is checked with PackageManager by name; for example, loaded packages A and B
        // with only B enabled give ["B"].
        for (String n : getPackages()) {
            if (PackageManager.isEnabled(n)) {
                names.add(n);
            }
        }
        return names.toArray(new String[0]);
    }

    public static File getPackageConfigDir(String pkgName) {
        return Server.getResources().getPackageConfigDir(pkgName);
    }
}
