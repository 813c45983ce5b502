package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Broker client of one trigger: the event types it subscribes to.
 */
public class BrokerBaseTransport {

    private final String clientId;
    private final Set<String> subscriptions = new LinkedHashSet<String>();

    public BrokerBaseTransport(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    /** Subscribes to the event type of the document type. */
    public synchronized void addSubscription(NSName docType) {
        EventDescription ed = BrokerEventCoder.getEventDescription(docType);
        if (ed != null && ed.getBrokerEventTypeName() != null) {
            subscriptions.add(ed.getBrokerEventTypeName().toString());
        }
    }

    /** Drops the subscription to the event type of the document type (filter: every one). */
    public synchronized void cancelSubscription(NSName docType, String filter) {
        EventDescription ed = BrokerEventCoder.getEventDescription(docType);
        if (ed != null && ed.getBrokerEventTypeName() != null) {
            subscriptions.remove(ed.getBrokerEventTypeName().toString());
        }
    }

    /** The event types subscribed to. */
    public synchronized String[] getSubscriptionsEventType() {
        return subscriptions.toArray(new String[0]);
    }
}
