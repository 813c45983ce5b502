/*
 * Writes bundle messages to the server journal, using the server's own text when it has an entry
 * for the message's major and minor codes.
 */
package com.talrero.is.log;

import com.wm.util.JournalLogger;

/**
 * Logs the messages of the message-list bundles to the server log at a given level.
 */
public final class Log {

    private Log() {
    }

    public static void info(Message msg, Object[] args) {
        MessageID id = msg.getID();
        // With a server entry the raw arguments go along for the server to format; otherwise the
        // message's own pattern is formatted here.
        if (JournalLogger.getText(id.getMajor(), id.getMinor()) != null) {
            JournalLogger.logInfo(id.getMinor(), id.getMajor(), args);
        } else {
            JournalLogger.logInfo(id.getMinor(), id.getMajor(), msg.format(args));
        }
    }

    public static void warn(Message msg, Object[] args) {
        msg.logAsWarn(args);
    }
}
