/*
 * Tracks one issued nonce's creation time and the highest nonce count accepted for it so far,
 * enforcing a strictly increasing count.
 */
package com.wm.app.b2b.server.auth;

import java.io.Serializable;

/**
 * A nonce the server issued: when, and the nonce counts a client has used with it. Each
 * request must use a higher count than the last, up to the maximum.
 */
public class NonceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long time;
    private final int maxCount;
    /**
     * Starts at 0, so the first accepted count must be at least 1.
     */
    private long lastCount;

    public NonceInfo(long time, int maxCount) {
        this.time = time;
        this.maxCount = maxCount;
    }

    public long getTime() {
        return time;
    }

    /** Accepts and records a nonce count that is higher than the last and within the maximum. */
    public synchronized boolean useCount(long count) {
        // With maxCount 3, counts 1, 2 and 3 pass in turn, a repeated 2 or 3 fails, and 4 always
        // fails. The method is synchronized so two requests with the same count cannot both pass.
        if (count <= lastCount || count > maxCount) {
            return false;
        }
        lastCount = count;
        return true;
    }
}
