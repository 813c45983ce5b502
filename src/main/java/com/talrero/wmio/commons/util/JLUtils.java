/*
 * Thin wrappers that forward varargs log arguments to JournalLogger at each level, always with the
 * same two fixed numeric codes, so callers pass only the message parts.
 */
package com.talrero.wmio.commons.util;

import com.wm.util.JournalLogger;

public class JLUtils {

    private JLUtils() {
    }

    public static void logDebugPlus(Object... args) {
        JournalLogger.logDebugPlus(9999, 21, args);
    }

    public static void logInfo(Object... args) {
        JournalLogger.logInfo(9999, 21, args);
    }

    public static void logError(Object... args) {
        JournalLogger.logError(9999, 21, args);
    }

    public static void logWarning(Object... args) {
        JournalLogger.logWarning(9999, 21, args);
    }

}
