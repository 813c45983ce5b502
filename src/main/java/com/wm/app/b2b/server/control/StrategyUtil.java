/*
 * Keeps a process-wide count of documents in the outbound store in an atomic counter, so
 * concurrent callers update it without locks.
 */
package com.wm.app.b2b.server.control;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The outbound store of the publishing strategy: documents held on the client side while the
 * messaging provider cannot be reached.
 */
public class StrategyUtil {

    private static final AtomicLong outbound = new AtomicLong();

    /** The number of documents held in the outbound store. */
    public static long getOutboundMessageCount() {
        return outbound.get();
    }

    /** A document was put into (1) or taken out of (-1) the outbound store. */
    public static void addOutboundMessages(long delta) {
        // The delta is added as given, with no lower bound, so the count can go below zero.
        outbound.addAndGet(delta);
    }
}
