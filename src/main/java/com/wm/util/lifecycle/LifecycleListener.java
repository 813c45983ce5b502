/*
 * Registered through LifecycleManager on the thread that runs the service, and told of events
 * through that thread's handler.
 */
package com.wm.util.lifecycle;

/**
 * Told what happens to the service run of its thread (event types: 1 timed out, 2 stopped by
 * an administrator, 3 stopped by the server's shutdown or quiesce), so it can release what it
 * holds for that run.
 */
public interface LifecycleListener {

	void update(LifecycleEvent e);
}
