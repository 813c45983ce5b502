/*
 * Sends WebSocket messages to the journal log under the WebSocketMsgBundle facility; minor picks
 * the bundle text keyed FACILITY.minor, and args fill its placeholders in order.
 */
package com.talrero.is.websocket.logging;

import com.talrero.is.websocket.resources.WebSocketMsgBundle;
import com.wm.util.JournalLogger;

/**
 * Writes the messages of the WebSocket endpoints to the server log.
 */
public class WebSocketLogger {

    private WebSocketLogger() {
    }

    public static void logDebug(int minor, Object[] args) {
        JournalLogger.logDebug(minor, WebSocketMsgBundle.FACILITY, args);
    }

    public static void logError(int minor, Object[] args) {
        JournalLogger.logError(minor, WebSocketMsgBundle.FACILITY, args);
    }
}
