package com.wm.app.b2b.server.dispatcher.comms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dispatcher's transport factories by name; the Broker transport is registered under
 * "BROKERTRANSPORTFACTORY" when it is first asked for.
 */
public abstract class CommsFactory {

    public static final String BROKER_TRANSPORT_FACTORY = "BROKERTRANSPORTFACTORY";

    private static final Map<String, CommsFactory> factories = new ConcurrentHashMap<String, CommsFactory>();

    public static CommsFactory getFactory(String name) {
        if (BROKER_TRANSPORT_FACTORY.equals(name)) {
            return factories.computeIfAbsent(name, n -> new BrokerTransportFactory());
        }
        return factories.get(name);
    }

    public static void registerFactory(String name, CommsFactory factory) {
        factories.put(name, factory);
    }

    /** Whether the transport holds an open connection to its provider. */
    public abstract boolean isConnected();
}
