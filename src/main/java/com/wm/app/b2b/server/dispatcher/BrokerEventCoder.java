package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

/**
 * Codes documents as provider events: the event description of a publishable document type.
 */
public final class BrokerEventCoder {

    private BrokerEventCoder() {
    }

    /** The event description of the publishable document type of the name, or null. */
    public static EventDescription getEventDescription(NSName docType) {
        NSNode node = Namespace.current().getNode(docType);
        return node instanceof NSRecord ? ((NSRecord) node).getEventDescription() : null;
    }
}
