/*
 * Only forwards the initial signaled state to the com.wm.util.sync gate.
 */
package com.wm.util.synch;

/**
 * The gate of com.wm.util.sync under its synch-package name.
 */
public class LatchedSemaphore extends com.wm.util.sync.LatchedSemaphore {

    public LatchedSemaphore(boolean signaled) {
        super(signaled);
    }
}
