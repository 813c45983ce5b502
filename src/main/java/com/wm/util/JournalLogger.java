/*
 * Every log call funnels into write. write checks the level, looks up the text under
 * "facility.minor" in the bundles, and hands a JournalLogEntry to the SC log consumer, or prints
 * it to standard output while no consumer is set. The threshold starts from the watt.debug.level
 * system property and is pushed to the consumer and the log4j "IS" logger when it changes. Once a
 * consumer exists, level checks go to its per-facility loggers "SERVER.ISS.nnnn". Bundles load
 * lazily into a cache shared by all threads.
 */
package com.wm.util;

import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.core.config.Configurator;

/**
 * The server's journal log. Each entry has a facility (major code), a message id (minor code)
 * and a level; its text is the facility's "major.minor" entry in the message bundles, filled with
 * the arguments. Levels: 0 critical, 1 error, 2 warning, 3 info, 4 debug, 5-10 more detail.
 */
public class JournalLogger {

    /**
     * The only component id; every facility maps to it.
     */
    public static final String PRODUCT_ID = "ISS";
    public static final String SERVERLOG_SOURCE_IDENTIFIER = "ServerLog";
    public static final String SERVERLOG_SOURCE_IDENTIFIER_DELIMITER = ":";

    public static final int CRITICAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int DEBUG_PLUS = 5;
    /**
     * Levels 6 to 9 have no name here; debugPlus produces them.
     */
    public static final int TRACE = 10;

    /** Bundles holding the "major.minor" texts, searched in this order. */
    private static final String[] BUNDLES = {
        "com.wm.resources.B2BServMsgBundle",
        "com.wm.resources.WmRootMsgBundle",
        "com.wm.resources.B2BCoreMsgBundle",
        "com.wm.resources.CacheMsgBundle",
        "com.wm.resources.RESTMsgBundle",
        "com.wm.resources.MultiWorkspaceBundle",
        "com.wm.app.b2b.server.resources.StreamProcessingBundle",
        "com.wm.app.b2b.server.resources.EventTrackingBundle",
        "com.wm.app.b2b.server.resources.StreamingBundle",
        "com.wm.app.b2b.server.resources.MessagingBundle",
        "com.talrero.is.metadata.resources.APMessageBundle",
        "com.talrero.is.interceptor.outbound.resources.HttpOutboundInterceptorBundle",
        "com.talrero.is.scaffolding.resources.ManifestProcessingMsgBundle",
        "com.talrero.is.resources.HTTPInterceptBundle",
        "com.talrero.is.resources.CircuitBreakerResourceBundle",
        "com.talrero.is.resources.MicroservicesResourceBundle",
        "com.talrero.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle",
        "com.wm.app.b2b.server.scheduler.resources.SchedBundle",
        "com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle",
        "com.talrero.is.health.resources.HealthIndicatorMsgBundle",
        "com.wm.app.b2b.server.jms.resources.JMSBundle",
        "com.wm.app.b2b.server.jndi.resources.JNDIBundle",
        "com.wm.app.b2b.server.util.data.ehcache.resources.EhcacheDataMessageBundle",
        "com.talrero.is.websocket.resources.WebSocketMsgBundle",
        "com.talrero.is.resources.OAuthErrorBundle",
        "com.wm.app.b2b.server.ldap.resources.LDAPBundle",
        "com.wm.lang.ns.resources.RefactorMessageBundle",
    };

    /**
     * Loaded bundles by name. A missing bundle is not cached, so it is looked up again on every
     * getText.
     */
    private static final Map<String, ResourceBundle> loaded = new ConcurrentHashMap<>();
    /**
     * Null until a consumer is set. Readers copy it to a local first, so a concurrent change
     * cannot turn a checked non-null value into null.
     */
    private static volatile SCLogConsumer scConsumer;
    /**
     * Read at class load: "debug" gives 4, "7" gives 7, and a missing property gives Info.
     */
    private static volatile int level = getLogLevel(System.getProperty("watt.debug.level"));

    private JournalLogger() {
    }

    /**
     * Entries go to this consumer from now on (the server log's).
     */
    public static void setSCLogConsumer(SCLogConsumer consumer) {
        // The new consumer takes the current level at once, so it filters at the same threshold as
        // before.
        scConsumer = consumer;
        if (consumer != null) {
            consumer.setFilterLevel(level);
        }
    }

    // ---- levels

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        // The level is stored even without a consumer and drives the fallback check in
        // isLogEnabled; the log4j "IS" level changes only when a consumer is set.
        level = newLevel;
        SCLogConsumer c = scConsumer;
        if (c != null) {
            c.setFilterLevel(newLevel);
            Configurator.setLevel("IS", LevelTranslator.findLog4jLevel(newLevel));
        }
    }

    /**
     * The level code of a level name (Off, Critical/Fatal, Error, Warn, Info, Debug, Trace) or
     * number; Info when not known.
     */
    public static int getLogLevel(String name) {
        if (name == null) {
            return INFO;
        }
        // Case and surrounding spaces are ignored, so " WARN " gives 2.
        String n = name.trim().toLowerCase();
        switch (n) {
            case "off": return -1;
            case "fatal":
            case "critical": return CRITICAL;
            case "error": return ERROR;
            case "warn":
            case "warning": return WARNING;
            case "info": return INFO;
            case "debug": return DEBUG;
            case "trace": return TRACE;
            default:
                try {
                    // Numbers pass through without a range check, so "-3" or "42" are returned as
                    // they are; only non-numbers fall back to Info.
                    return Integer.parseInt(n);
                } catch (NumberFormatException e) {
                    return INFO;
                }
        }
    }

    public static int getISLevel(String name) {
        return getLogLevel(name);
    }

    public static String getDateFormat() {
        String format = System.getProperty("watt.server.dateStampFmt");
        // An empty property counts as unset.
        return format == null || format.length() == 0 ? "yyyy-MM-dd HH:mm:ss z" : format;
    }

    // ---- components and facilities

    public static String getComponentId(int facility) {
        // The facility is ignored, since all facilities belong to one component.
        return PRODUCT_ID;
    }

    public static Hashtable getComponents() {
        Hashtable<String, String> t = new Hashtable<>();
        t.put(PRODUCT_ID, "Integration Server");
        return t;
    }

    /**
     * For each component, its facilities (id to description, from FacilitiesBundle).
     */
    public static Hashtable getComponentFacilities() {
        Hashtable<String, String> facilities = new Hashtable<>();
        try {
            // The bundle's keys are the facility ids. When the bundle is absent, the component
            // still maps to an empty table rather than being left out.
            ResourceBundle rb = ResourceBundle.getBundle("com.wm.util.resources.FacilitiesBundle");
            for (Enumeration<String> e = rb.getKeys(); e.hasMoreElements();) {
                String k = e.nextElement();
                facilities.put(k, rb.getString(k));
            }
        } catch (MissingResourceException e) {
            // no descriptions
        }
        Hashtable<String, Hashtable<String, String>> t = new Hashtable<>();
        t.put(PRODUCT_ID, facilities);
        return t;
    }

    /**
     * Let the entries of these facilities through at the server's level again.
     */
    public static void enableFacilities(String[] facilities) {
        SCLogConsumer c = scConsumer;
        if (c == null || facilities == null) {
            return;
        }
        for (String f : facilities) {
            // Each entry must be a number: " 7 " names logger "SERVER.ISS.0007". A non-number
            // throws NumberFormatException and skips the rest of the array.
            c.setFilter(loggerName(Integer.parseInt(f.trim())), null);
        }
    }

    private static String loggerName(int facility) {
        // Padded to four digits, so facility 7 gives "SERVER.ISS.0007" and 12345 gives
        // "SERVER.ISS.12345".
        return "SERVER." + PRODUCT_ID + "." + String.format("%04d", facility);
    }

    // ---- enabled checks

    public static boolean isLogEnabled(int facility, int lvl) {
        SCLogConsumer c = scConsumer;
        // With a consumer, its per-logger settings decide. Before one is set, a level passes when
        // it is not above the journal level, so level 3 lets 0 to 3 through; a lower number is
        // more severe.
        return c != null ? c.isEnabled(loggerName(facility), lvl) : lvl <= level;
    }

    public static boolean isLogEnabled(int minor, int facility, int lvl) {
        // The minor id takes no part in the check; these overloads only fix the level.
        return isLogEnabled(facility, lvl);
    }

    public static boolean isLogEnabledCritical(int minor, int facility) {
        return isLogEnabled(facility, CRITICAL);
    }

    public static boolean isLogEnabledError(int minor, int facility) {
        return isLogEnabled(facility, ERROR);
    }

    public static boolean isLogEnabledWarning(int minor, int facility) {
        return isLogEnabled(facility, WARNING);
    }

    public static boolean isLogEnabledDebug(int minor, int facility) {
        return isLogEnabled(facility, DEBUG);
    }

    public static boolean isLogEnabledDebugPlus(int lvl, int minor, int facility) {
        return isLogEnabled(facility, debugPlus(lvl));
    }

    private static int debugPlus(int lvl) {
        // Maps detail 1 to 5 and 2 to 6, up to 10 for detail 6 and above; 0 and negatives count as
        // 1.
        return Math.min(TRACE, DEBUG + Math.max(1, lvl));
    }

    // ---- logging

    /**
     * Log message minor of a facility at a level. An Object[] argument gives the arguments.
     */
    public static void log(int minor, int facility, int lvl) {
        write(minor, facility, lvl, new Object[0]);
    }

    public static void log(int minor, int facility, int lvl, Object arg) {
        write(minor, facility, lvl, args(arg));
    }

    public static void log(int minor, int facility, int lvl, Object a1, Object a2) {
        write(minor, facility, lvl, new Object[] {a1, a2});
    }

    public static void log(int minor, int facility, Object arg) {
        write(minor, facility, INFO, args(arg));
    }

    public static void logCritical(int minor, int facility) {
        write(minor, facility, CRITICAL, new Object[0]);
    }

    public static void logCritical(int minor, int facility, Object arg) {
        write(minor, facility, CRITICAL, args(arg));
    }

    public static void logCritical(int minor, int facility, Object a1, Object a2) {
        write(minor, facility, CRITICAL, new Object[] {a1, a2});
    }

    /** A critical message of the facility's text filled with the parameters; the default text is the caller's fallback. */
    public static void logCritical(int minor, int facility, String defaultMsg, Object[] params) {
        write(minor, facility, CRITICAL, params);
    }

    public static void logError(int minor, int facility) {
        write(minor, facility, ERROR, new Object[0]);
    }

    public static void logError(int minor, int facility, Object arg) {
        write(minor, facility, ERROR, args(arg));
    }

    public static void logError(int minor, int facility, Object a1, Object a2) {
        write(minor, facility, ERROR, new Object[] {a1, a2});
    }

    public static void logError(int minor, int facility, Object a1, Object a2, Object a3) {
        write(minor, facility, ERROR, new Object[] {a1, a2, a3});
    }

    public static void logWarning(int minor, int facility) {
        write(minor, facility, WARNING, new Object[0]);
    }

    public static void logWarning(int minor, int facility, Object arg) {
        write(minor, facility, WARNING, args(arg));
    }

    public static void logWarning(int minor, int facility, Object a1, Object a2) {
        write(minor, facility, WARNING, new Object[] {a1, a2});
    }

    public static void logInfo(int minor, int facility) {
        write(minor, facility, INFO, new Object[0]);
    }

    public static void logInfo(int minor, int facility, Object arg) {
        write(minor, facility, INFO, args(arg));
    }

    public static void logInfo(int minor, int facility, Object a1, Object a2) {
        write(minor, facility, INFO, new Object[] {a1, a2});
    }

    public static void logDebug(int minor, int facility) {
        write(minor, facility, DEBUG, new Object[0]);
    }

    public static void logDebug(int minor, int facility, Object arg) {
        write(minor, facility, DEBUG, args(arg));
    }

    public static void logDebug(int minor, int facility, Object a1, Object a2) {
        write(minor, facility, DEBUG, new Object[] {a1, a2});
    }

    public static void logDebugPlus(int minor, int facility) {
        write(minor, facility, DEBUG_PLUS, new Object[0]);
    }

    public static void logDebugPlus(int minor, int facility, Object arg) {
        write(minor, facility, DEBUG_PLUS, args(arg));
    }

    public static void logDebugPlus(int minor, int facility, Object a1, Object a2) {
        write(minor, facility, DEBUG_PLUS, new Object[] {a1, a2});
    }

    /**
     * Debug detail at level lvl (1 least, higher more detail).
     */
    public static void logDebugPlus(int lvl, int minor, int facility) {
        write(minor, facility, debugPlus(lvl), new Object[0]);
    }

    public static void logDebugPlus(int lvl, int minor, int facility, Object arg) {
        write(minor, facility, debugPlus(lvl), args(arg));
    }

    public static void logDebugPlus(int lvl, int minor, int facility, Object a1, Object a2) {
        write(minor, facility, debugPlus(lvl), new Object[] {a1, a2});
    }

    public static void logDebugPlus(int lvl, int minor, int facility, Object a1, Object a2, Object a3) {
        write(minor, facility, debugPlus(lvl), new Object[] {a1, a2, a3});
    }

    private static Object[] args(Object arg) {
        // An Object[] passed as the single argument is spread out rather than wrapped, so new
        // Object[]{a, b} fills {0} and {1}. A null argument becomes a one-element array holding
        // null.
        return arg instanceof Object[] ? (Object[]) arg : new Object[] {arg};
    }

    private static void write(int minor, int facility, int lvl, Object[] args) {
        // The level check comes first, so nothing is looked up or built for a suppressed entry.
        if (!isLogEnabled(facility, lvl)) {
            return;
        }
        // The text is null when no bundle has the key; the entry is still written.
        JournalLogEntry entry = new JournalLogEntry(PRODUCT_ID, facility, minor, lvl, getText(facility, minor), args);
        // Read again into a local, since the consumer may have changed after the level check
        // above.
        SCLogConsumer c = scConsumer;
        if (c != null) {
            c.consume(entry);
        } else {
            // before the server log is open
            System.out.println(entry.getMessage(null, getDateFormat()));
        }
    }

    /**
     * The text of a facility's message from the bundles, or null.
     */
    public static String getText(int facility, int minor) {
        // Facility 7 and minor 21 give key "7.21". The first bundle in BUNDLES that holds the key
        // wins, so an earlier bundle hides a later one's text for the same key.
        String key = facility + "." + minor;
        for (String name : BUNDLES) {
            ResourceBundle rb = bundle(name);
            if (rb != null && rb.containsKey(key)) {
                return rb.getString(key);
            }
        }
        return null;
    }

    private static ResourceBundle bundle(String name) {
        ResourceBundle rb = loaded.get(name);
        if (rb == null) {
            try {
                // getBundle uses the default locale. Two threads may load the same bundle at once;
                // the later put simply replaces the earlier one.
                rb = ResourceBundle.getBundle(name);
                loaded.put(name, rb);
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return rb;
    }

    /**
     * A bundle's text for a key, filled with the parameters; the key itself if the bundle lacks it.
     */
    public static String getString(ResourceBundle bundle, String key, Object params) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back as the text itself, e.g. "7.21", so the caller still gets a
            // string.
            return key;
        }
        if (params == null) {
            // Without parameters the text is returned raw, so placeholders and quotes stay as
            // written. With parameters MessageFormat applies, where a single quote marks quoted
            // text and must be doubled to show.
            return text;
        }
        // A single non-array parameter fills {0}; an array fills {0}, {1} and so on.
        return MessageFormat.format(text, args(params));
    }

    public static String getString(ResourceBundle bundle, int facility, int minor, Object params) {
        // Builds the same "facility.minor" key as getText, then formats it like the method above.
        return getString(bundle, facility + "." + minor, params);
    }
}
