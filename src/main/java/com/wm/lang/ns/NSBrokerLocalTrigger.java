/*
 * Abstract base for triggers of this kind; its constructor only passes the namespace and the
 * trigger type on to NSTrigger.
 */
package com.wm.lang.ns;

/**
 * A trigger that subscribes to publishable document types on the server's messaging provider
 * or locally.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger {

    protected NSBrokerLocalTrigger(Namespace ns, String triggerType) {
        super(ns, triggerType);
    }
}
