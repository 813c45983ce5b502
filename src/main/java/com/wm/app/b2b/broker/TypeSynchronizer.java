/*
 * Holds the process-wide verbose flag for document type synchronization.
 */
package com.wm.app.b2b.broker;

/**
 * Settings of document type synchronization with the messaging provider.
 */
public final class TypeSynchronizer {

    /**
     * volatile so a change made by one thread is seen by others without locking.
     */
    private static volatile boolean verbose;

    private TypeSynchronizer() {
    }

    /** Whether synchronization prints what it does. */
    public static boolean verbose() {
        return verbose;
    }

    public static void setVerbose(boolean on) {
        verbose = on;
    }
}
