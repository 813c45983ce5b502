package com.wm.app.b2b.server.dispatcher;

import com.wm.util.Config;

/**
 * Tells whether the server is set up for a Broker, and the Broker's host and name: the
 * settings watt.server.broker.host and watt.server.broker.name.
 */
public class BrokerDetector {

    private static final BrokerDetector INSTANCE = new BrokerDetector();

    public static BrokerDetector getInstance() {
        return INSTANCE;
    }

    public boolean isBrokerConfigured() {
        return getBrokerHost() != null;
    }

    /** The Broker's host:port, or null when no Broker is set up. */
    public String getBrokerHost() {
        return value("watt.server.broker.host");
    }

    public String getBrokerName() {
        return value("watt.server.broker.name");
    }

    private static String value(String key) {
        String v = Config.getProperty(null, key);
        return v == null || v.trim().length() == 0 ? null : v.trim();
    }
}
