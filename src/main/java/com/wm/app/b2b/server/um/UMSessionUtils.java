/*
 * Applies configured reconnect behaviour to a session's attributes and logs the choice at debug
 * level, naming the owner given by the caller.
 */
package com.wm.app.b2b.server.um;

import com.pcbsys.nirvana.client.nSessionAttributes;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * The server's settings for the sessions it opens to a messaging realm.
 */
public final class UMSessionUtils {

    private UMSessionUtils() {
    }

    /**
     * Has the session reconnect by itself when it loses the realm: at once or after
     * watt.server.messaging.um.session.reconnectInterval ms.
     */
    public static void configureAutoReconnect(nSessionAttributes sa, String owner) {
        boolean immediately = Config.getBooleanProperty(true, "watt.server.messaging.um.session.reconnectImmediately");
        // The interval is 5000 ms unless configured, and it is set on the attributes even when
        // reconnecting immediately.
        long interval = Config.getIntProperty(5000, "watt.server.messaging.um.session.reconnectInterval");
        sa.setReconnectImmediately(immediately);
        sa.setReconnectInterval(interval);
        JournalLogger.logDebugPlus(3, 998, 153, owner + " session reconnects " + (immediately ? "immediately" : "after " + interval + " ms"));
    }
}
