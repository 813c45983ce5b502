package com.wm.app.log.impl.sc;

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
            case 0: return Level.FATAL;
            case 1: return Level.ERROR;
            case 2: return Level.WARN;
            case 3: return Level.INFO;
            case 4:
            case 5: return Level.DEBUG;
            default: return Level.TRACE;
        }
    }

    public static int findISLevelCode(Level level) {
        if (level == null) {
            return 3;
        }
        if (level.isLessSpecificThan(Level.TRACE)) {
            return 10;
        }
        if (level.isLessSpecificThan(Level.DEBUG)) {
            return 4;
        }
        if (level.isLessSpecificThan(Level.INFO)) {
            return 3;
        }
        if (level.isLessSpecificThan(Level.WARN)) {
            return 2;
        }
        if (level.isLessSpecificThan(Level.ERROR)) {
            return 1;
        }
        if (level.isLessSpecificThan(Level.FATAL)) {
            return 0;
        }
        return -1;
    }
}
