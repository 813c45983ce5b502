/*
 * Counts one account's failed logins within a window that starts at the first failure, and records
 * when the account was locked. Times are kept exactly as the caller passes them, in the same unit
 * as the interval.
 */
package com.wm.app.b2b.server.accountlocking;

import java.io.Serializable;

/**
 * Failed logins of one account: how many within the current interval, when the interval
 * began, and when the account was locked (0 while it is not).
 */
public class AccountDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String qualifiedUserName;
    private int failedAttempts;
    private long firstFailureTime;
    private long lockedTime;

    public AccountDetails(String qualifiedUserName) {
        this.qualifiedUserName = qualifiedUserName;
    }

    public String getQualifiedUserName() { return qualifiedUserName;}
    public int getFailedAttempts()       { return failedAttempts;}
    public long getFirstFailureTime()    { return firstFailureTime;}
    public long getLockedTime()          { return lockedTime;}

    /** Counts a failure; a failure after the interval has passed starts a new interval. */
    public void addFailure(long now, long intervalMillis) {
        // A first failure, or one more than intervalMillis after the window start, resets the
        // window. An interval of zero or less never resets it. Example: with interval 60000 and a
        // first failure at 1000, a failure at 61001 counts as 1 in a new window.
        if (failedAttempts == 0 || (intervalMillis > 0 && now - firstFailureTime > intervalMillis)) {
            failedAttempts = 0;
            firstFailureTime = now;
        }
        failedAttempts++;
    }

    public void lock(long now) {
        lockedTime = now;
    }
}
