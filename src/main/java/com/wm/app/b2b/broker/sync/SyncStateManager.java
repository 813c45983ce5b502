/*
 * One process-wide map from a document type's full name to its SyncState.
 */
package com.wm.app.b2b.broker.sync;

import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The synchronization states of the server's publishable document types.
 */
public class SyncStateManager {

    private static final SyncStateManager current = new SyncStateManager();

    private final Map<String, SyncState> states = new ConcurrentHashMap<String, SyncState>();

    public static SyncStateManager current() {
        return current;
    }

    /** The state of the document type, made (in sync) on first use. */
    public SyncState getSyncState(NSName name) {
        // computeIfAbsent on a ConcurrentHashMap makes the state at most once per name, so
        // concurrent first calls share one object.
        return states.computeIfAbsent(name.getFullName(), n -> new SyncState(name, this));
    }

    /**
     * Package-private; reached through SyncState.destroy.
     */
    void remove(NSName name) {
        states.remove(name.getFullName());
    }
}
