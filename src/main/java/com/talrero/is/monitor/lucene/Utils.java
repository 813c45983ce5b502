/*
 * Decides whether monitoring events of a given detail level should be recorded, by comparing that
 * level with the server's current journal level.
 */
package com.talrero.is.monitor.lucene;

import com.talrero.is.monitor.api.EventType;
import com.wm.util.JournalLogger;

/**
 * Helpers of the monitoring store.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Whether events of this level are recorded: the server's log level (watt.debug.level)
     * includes it.
     */
    public static boolean isLogLevel(EventType type) {
        int level;
        switch (type) {
            case ERROR: level = JournalLogger.ERROR; break;
            case INFO: level = JournalLogger.INFO; break;
            case DEBUG: level = JournalLogger.DEBUG; break;
            // TRACE lands here as the default branch.
            default: level = JournalLogger.TRACE;
        }
        // A type is recorded when the server's level is numerically at least the mapped constant.
        return JournalLogger.getLevel() >= level;
    }
}
