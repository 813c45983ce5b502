/*
 * Message texts of document type synchronization, keyed by numeric strings with gaps between them.
 */
package com.wm.app.b2b.broker.sync.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the document type synchronization messages, by key.
 */
public class SyncBundle extends B2BListResourceBundle {

    /**
     * A text is found only by its exact key string, so changing a key changes which lookups find
     * it; placeholders fill in order, e.g. for "9" the document type and then the failure text.
     */
    static final Object[][] contents = {
        { "9", "Unable to synchronize document type {0}: {1}" },
        { "10", "Unable to pull document types from the Broker: {0}" },
        { "11", "Unable to pull document type {0} from the Broker." },
        { "16", "Not connected to the Broker." },
        { "17", "Unable to add event type {0} to the can-publish list of client group {1}: {2}" },
        { "18", "Unable to add event type {0} to the can-subscribe list of client group {1}: {2}" },
        { "21", "Document type {0} does not exist." },
        { "22", "{0} is not a document type." },
        { "23", "Document type {0} is not publishable." },
        { "24", "Document type {0} is locked by another user." },
    };

    protected Object[][] getContents() {
        return contents;
    }
}
