/*
 * Keeps one shared administration client and reopens it whenever it is missing or disconnected.
 * reconnect and isConnect both go through the synchronized getAdminClient, so only one client is
 * built at a time, and each reopening attempt updates the transport's connected flag.
 */
package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerException;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.util.JournalLogger;

/**
 * The administration connection document types are synchronized over: to the Broker of the
 * transport settings (dispatch.cnf), opened at start, on first use, and again as the settings change.
 */
public class BrokerSynchronizer {

    /**
     * Single instance for the process, reached through current().
     */
    private static final BrokerSynchronizer current = new BrokerSynchronizer();

    private BrokerAdminClient admin;

    public static BrokerSynchronizer current() {
        return current;
    }

    /**
     * The administration client, or null when no Broker is configured or it can't be reached; the
     * transport is marked connected or not as it opens.
     */
    public synchronized BrokerAdminClient getAdminClient() {
        // A disconnected client is dropped and rebuilt on this call, so callers never get the
        // stale one back.
        if (admin == null || !admin.isConnected()) {
            admin = null;
            BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            if (btf != null && btf.getBrokerHost() != null) {
                try {
                    admin = new BrokerAdminClient(btf.getBrokerHost(), btf.getBrokerName(), btf.getClientGroup());
                } catch (BrokerException e) {
                    // A failure to open is logged and leaves admin null; the next call tries
                    // again.
                    JournalLogger.logError(998, 97, e.toString());
                }
            }
            // Set on every reopening attempt, also when no host is configured.
            if (btf != null) {
                btf.setConnected(admin != null);
            }
        }
        return admin;
    }

    /**
     * Closes the administration client and, when the Broker is configured (the Broker alias is
     * enabled), opens it again on the transport settings as they are now; the transport is marked
     * connected or not as it opens.
     */
    public synchronized void reconnect() {
        if (admin != null) {
            admin.destroy();
            admin = null;
        }
        if (Configurator.isBrokerConfigured()) {
            getAdminClient();
        } else {
            ((BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY")).setConnected(false);
        }
    }

    /**
     * Not synchronized itself, and it may open a connection as a side effect of calling
     * getAdminClient.
     */
    public boolean isConnect() {
        BrokerAdminClient a = getAdminClient();
        return a != null && a.isConnected();
    }
}
