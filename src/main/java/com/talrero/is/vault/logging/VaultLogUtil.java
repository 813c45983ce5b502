/*
 * Four static methods write a message to the server journal at trace, info, error or critical
 * level, all with the same two numeric codes, so vault entries can be filtered together.
 */
package com.talrero.is.vault.logging;

import com.wm.util.JournalLogger;

/**
 * Server log entries of the vault code, under the outbound passwords facility (14).
 */
public class VaultLogUtil {

    private static final int FACILITY = 14;

    public static void trace(String msg) {
        JournalLogger.log(9999, FACILITY, JournalLogger.TRACE, msg);
    }

    public static void info(String msg) {
        JournalLogger.logInfo(9999, FACILITY, msg);
    }

    public static void error(String msg) {
        JournalLogger.logError(9999, FACILITY, msg);
    }

    public static void critical(String msg) {
        JournalLogger.logCritical(9999, FACILITY, msg);
    }
}
