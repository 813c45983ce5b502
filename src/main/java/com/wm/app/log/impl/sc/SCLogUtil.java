/*
 * Static helpers: set a log4j logger's level by name through Configurator, and print to standard
 * output.
 */
package com.wm.app.log.impl.sc;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Small helpers for the log4j side of the server log.
 */
public class SCLogUtil {

    private SCLogUtil() {
    }

    /**
     * Set the level of a log4j logger by name. A null or empty level leaves it, unless
     * clearIfEmpty asks to return the logger to its parent's level.
     */
    public static void updateLevel(String logger, String level, boolean clearIfEmpty) {
        if (level == null || level.trim().length() == 0) {
            if (clearIfEmpty) {
                Configurator.setLevel(logger, (Level) null);
            }
            return;
        }
        // Level.toLevel ignores case and falls back to INFO for unknown names, so " debug " sets
        // DEBUG and "verbose" sets INFO.
        Configurator.setLevel(logger, Level.toLevel(level.trim(), Level.INFO));
    }

    /**
     * Write a line to the console (for logging trouble that cannot go to the log).
     */
    public static void logToSys(String msg) {
        System.out.println(msg);
    }
}
