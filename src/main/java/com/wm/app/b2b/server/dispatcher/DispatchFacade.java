package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;

/**
 * The way into the messaging subsystem's run-time configuration: its connection aliases.
 */
public class DispatchFacade {
    private static volatile RuntimeConfiguration runtimeConfiguration;

    private DispatchFacade() {
    }

    /** Set when the messaging subsystem starts, cleared when it stops. */
    public static void setRuntimeConfiguration(RuntimeConfiguration rc) {
        runtimeConfiguration = rc;
    }

    /** Closes the aliases' connections and clears the run-time configuration (the server stops). */
    public static void shutdown() {
        RuntimeConfiguration rc = runtimeConfiguration;
        runtimeConfiguration = null;
        if (rc != null) {
            rc.shutdown();
        }
    }

    /** The run-time configuration, or null while the messaging subsystem is not started. */
    public static RuntimeConfiguration getRuntimeConfigurationIfNotNull() throws CommException {
        return runtimeConfiguration;
    }

    /** The run-time configuration, or null while the messaging subsystem is not started. */
    public static RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }
}
