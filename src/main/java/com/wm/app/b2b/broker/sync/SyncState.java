/*
 * Mutable status of one document type, created by SyncStateManager and dropped from it on destroy.
 */
package com.wm.app.b2b.broker.sync;

import com.wm.lang.ns.NSName;

/**
 * How a document type stands with its event type on the provider: in sync (0), or changed on one
 * side; status 4 means the provider no longer has it, so pulling deletes the local node.
 */
public class SyncState {

    public static final int IN_SYNC = 0;
    public static final int DELETED_ON_PROVIDER = 4;

    private final NSName name;
    private final SyncStateManager manager;
    private int status = IN_SYNC;

    SyncState(NSName name, SyncStateManager manager) {
        this.name = name;
        this.manager = manager;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is stored as given; only 0 and 4 are named here.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /** The document type is in sync again. */
    public void reset() {
        status = IN_SYNC;
    }

    /** Forgets the state (the document type is gone). */
    public void destroy() {
        // A later getSyncState for the same name makes a fresh in-sync state; this object is no
        // longer tracked.
        manager.remove(name);
    }
}
