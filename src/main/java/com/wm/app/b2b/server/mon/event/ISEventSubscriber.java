/*
 * Callback for monitoring events; handleEvent receives the level the event was posted at.
 */
package com.wm.app.b2b.server.mon.event;

/**
 * Receives the monitoring events it subscribed to.
 */
public interface ISEventSubscriber {

    void handleEvent(int level, Object event);
}
