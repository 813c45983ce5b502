/*
 * A process-wide singleton slot for the AlertFrameworkDelegate. The alert framework stores its
 * delegate with setDelegate, and readers get null until then.
 */
package com.talrero.is.alert;

/**
 * Holds the alert framework delegate that the alert framework registers when it starts; none
 * until then.
 */
public final class AlertFrameworkDelegateHolder {

    private static final AlertFrameworkDelegateHolder INSTANCE = new AlertFrameworkDelegateHolder();

    /**
     * This field is volatile, so a delegate set on one thread is seen by readers on other threads
     * without locking; a later set replaces it.
     */
    private volatile AlertFrameworkDelegate delegate;

    private AlertFrameworkDelegateHolder() {
    }

    public static AlertFrameworkDelegateHolder getInstance() {
        return INSTANCE;
    }

    public AlertFrameworkDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(AlertFrameworkDelegate delegate) {
        this.delegate = delegate;
    }
}
