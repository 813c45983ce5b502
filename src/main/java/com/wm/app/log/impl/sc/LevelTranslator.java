/*
 * Maps server level codes to log4j levels and back; a negative code and Level.OFF correspond to
 * each other.
 */
package com.wm.app.log.impl.sc;

import com.wm.util.JournalLogger;

import org.apache.logging.log4j.Level;

/**
 * Between the server's level codes (0 fatal, 1 error, 2 warn, 3 info, 4-5 debug, 6-10 trace)
 * and log4j levels.
 */
public class LevelTranslator {

    private LevelTranslator() {
    }

    public static Level findLog4jLevel(int code) {
        if (code < 0) {
            return Level.OFF;
        }
        switch (code) {
            case JournalLogger.CRITICAL: return Level.FATAL;
            case JournalLogger.ERROR: return Level.ERROR;
            case JournalLogger.WARNING: return Level.WARN;
            case JournalLogger.INFO: return Level.INFO;
            case JournalLogger.DEBUG:
            case JournalLogger.DEBUG_PLUS: return Level.DEBUG;
            // Codes with no named case, such as the trace codes above DEBUG_PLUS, give TRACE.
            default: return Level.TRACE;
        }
    }

    public static int findISLevelCode(Level level) {
        if (level == null) {
            return JournalLogger.INFO;
        }
        // isLessSpecificThan means an int level at least as large; log4j numbers its levels from
        // OFF as smallest to ALL as largest, so the checks run from TRACE downward and the first
        // match wins. ALL gives TRACE, and a custom level between INFO and DEBUG gives INFO.
        if (level.isLessSpecificThan(Level.TRACE)) {
            return JournalLogger.TRACE;
        }
        if (level.isLessSpecificThan(Level.DEBUG)) {
            return JournalLogger.DEBUG;
        }
        if (level.isLessSpecificThan(Level.INFO)) {
            return JournalLogger.INFO;
        }
        if (level.isLessSpecificThan(Level.WARN)) {
            return JournalLogger.WARNING;
        }
        if (level.isLessSpecificThan(Level.ERROR)) {
            return JournalLogger.ERROR;
        }
        if (level.isLessSpecificThan(Level.FATAL)) {
            return JournalLogger.CRITICAL;
        }
        // Levels more specific than FATAL, such as OFF, reach here; -1 maps back to OFF in
        // findLog4jLevel.
        return -1;
    }
}
