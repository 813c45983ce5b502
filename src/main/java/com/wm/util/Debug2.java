/*
 * Thin forwarders: each call becomes a JournalLogger.logDebug call, so the journal's level and
 * filters decide what is written.
 */
package com.wm.util;

/**
 * Debug messages by message id and facility, written through the journal at
 * debug level.
 */
public class Debug2 {

    public static void log(int msgId, int facility) {
        JournalLogger.logDebug(msgId, facility);
    }

    public static void log(int msgId, int facility, String arg) {
        JournalLogger.logDebug(msgId, facility, arg);
    }
}
