/*
 * Keeps the server's settings in one static Properties map that load replaces wholesale, built
 * from defaults, the settings file and values set at run time. setProperty writes both to that map
 * and to a second map that load applies last, so run-time values survive a reload. Every watt.*
 * key that is written is copied into the System properties through mirror. Readers go through
 * getProperty, which falls back to System properties, and the typed getters add defaults and
 * parsing.
 */
package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * The server's settings (the watt.* properties). Values come from the defaults, then
 * config/server.cnf, then what was set through setProperty (the command line). Every watt.* value
 * is also a System property, since much of the code reads the settings that way.
 */
public class Config {

    /**
     * load builds a new map and assigns it here only once it is complete, while setProperty edits
     * the current map in place.
     */
    private static Properties props = new Properties();

    /** Values set through setProperty (the command line, changes at run time); they win over the file. */
    private static final Properties early = new Properties();

    private Config() {
    }

    /**
     * Load the defaults and the settings file; values set through setProperty are kept.
     */
    public static synchronized void load(Map<String, String> defaults, File cnf) throws IOException {
        Properties p = new Properties();
        if (defaults != null) {
            p.putAll(defaults);
        }
        // A missing file is skipped, leaving the defaults and the run-time values.
        if (cnf != null && cnf.exists()) {
            try (InputStream in = new FileInputStream(cnf)) {
                p.load(in);
            }
        }
        p.putAll(early);
        props = p;
        // Copies the merged watt.* values into the System properties.
        for (String key : p.stringPropertyNames()) {
            mirror(key, p.getProperty(key));
        }
    }

    public static Properties getProperties() {
        return props;
    }

    /**
     * The System properties, with the values of password settings masked.
     */
    public static Properties getSysPropsWithMaskedPwd() {
        Properties out = new Properties();
        Properties sys = System.getProperties();
        for (String key : sys.stringPropertyNames()) {
            // Matching ignores case and looks for "password" or "pwd", so "db.Password" and
            // "watt.x.pwd" are masked. The result is a new map, and the System properties stay
            // unchanged.
            String lk = key.toLowerCase();
            out.setProperty(key, lk.contains("password") || lk.contains("pwd") ? "********" : sys.getProperty(key));
        }
        return out;
    }

    public static String getProperty(String key) {
        String v = props.getProperty(key);
        // Keys absent from the settings fall back to System properties, which also hold
        // command-line -D values.
        return v != null ? v : System.getProperty(key);
    }

    /**
     * The default comes first in this getter and in the typed getters.
     */
    public static String getProperty(String def, String key) {
        String v = getProperty(key);
        return v != null ? v : def;
    }

    public static synchronized void setProperty(String key, String value) {
        // A null value removes the key from both maps and from the System properties.
        if (value == null) {
            props.remove(key);
            early.remove(key);
            mirror(key, null);
            return;
        }
        props.setProperty(key, value);
        early.setProperty(key, value);
        mirror(key, value);
    }

    /** The watt.* settings are also System properties (other values, such as keys, are not). */
    private static void mirror(String key, String value) {
        if (!key.startsWith("watt.")) {
            return;
        }
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    public static void setProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    public static void setProperty(String key, long value) {
        setProperty(key, String.valueOf(value));
    }

    public static void setProperty(String key, Object value) {
        setProperty(key, String.valueOf(value));
    }

    public static boolean getBooleanProperty(boolean def, String key) {
        String v = getProperty(key);
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        // Only "true", in any case, gives true; "yes" or "1" give false.
        return Boolean.valueOf(v.trim()).booleanValue();
    }

    public static int getIntProperty(int def, String key) {
        String v = getProperty(key);
        if (v == null) {
            return def;
        }
        try {
            // Surrounding spaces are allowed; text that is not an int gives the default.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * The value if it is a number above zero, else the default.
     */
    public static int getPositiveIntProperty(int def, String key) {
        int v = getIntProperty(def, key);
        // For example, "0" or "-5" yield the default, as does non-numeric text.
        return v > 0 ? v : def;
    }

    /**
     * This host: watt.net.localhost if set, else the name the system gives.
     */
    public static InetAddress getLocalHost() throws UnknownHostException {
        String name = getProperty("watt.net.localhost");
        try {
            if (name != null && name.trim().length() > 0) {
                return InetAddress.getByName(name.trim());
            }
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // A failed lookup of either name gives the loopback address rather than an exception.
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Seconds a network read may wait (watt.net.timeout).
     */
    public static int timeout() {
        // 300 when the setting is unset or not a number.
        return getIntProperty(300, "watt.net.timeout");
    }

    public static String getHttpSecurityRealm() {
        return getProperty("Integration Server", "watt.server.http.securityRealm");
    }

    public static String getHttpAuthEncoding() {
        return getProperty("UTF-8", "watt.server.netEncoding");
    }

    /**
     * User agents that are asked to authenticate again (watt.server.http.reauth.user-agent.list,
     * separated by ';').
     */
    public static ArrayList<String> getReAuthAgentList() {
        ArrayList<String> list = new ArrayList<>();
        String v = getProperty("watt.server.http.reauth.user-agent.list");
        if (v != null) {
            // Entries are trimmed and blanks dropped; a new list is built on each call.
            for (String s : v.split(";")) {
                if (s.trim().length() > 0) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    /**
     * Whether jars of a non-system package may be loaded (watt.server.package.jar.allow).
     */
    public static boolean isPackageJarLoadAllowed() {
        // The "all" default keeps this value from being null. Only "none" or "false", in any case,
        // forbid loading; any other value allows it.
        String v = getProperty("all", "watt.server.package.jar.allow").trim();
        return !(v.equalsIgnoreCase("none") || v.equalsIgnoreCase("false"));
    }

    /**
     * Whether the log is written as JSON (LOG_FORMAT=json in the environment).
     */
    public static boolean isLogFormatJSON(String[] args) {
        return "json".equalsIgnoreCase(getSetting("LOG_FORMAT"));
    }

    /**
     * Whether logs go to the console (WM_IS_LOG_DESTINATION console or both).
     */
    public static boolean logToConsole(String[] args) {
        String dest = getSetting("WM_IS_LOG_DESTINATION");
        return "console".equalsIgnoreCase(dest) || "both".equalsIgnoreCase(dest);
    }

    /**
     * Whether the log option asks for the console too ("both").
     */
    public static boolean resolveCommandLineLogSwitch(String[] args) {
        // True also when watt.debug.logfile is "both", even if no log destination is set.
        return logToConsole(args) || "both".equalsIgnoreCase(getProperty("watt.debug.logfile"));
    }

    /**
     * An environment variable, else the system property of the same name.
     */
    public static String getSetting(String name) {
        String v = System.getenv(name);
        // The environment variable wins when both are set.
        return v != null ? v : System.getProperty(name);
    }
}
