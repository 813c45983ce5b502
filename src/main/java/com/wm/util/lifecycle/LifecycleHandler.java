/*
 * Implemented by the server's threads themselves: LifecycleManager finds the handler by casting
 * the current thread, and LifecycleTimerTask fires events on it and may interrupt it.
 */
package com.wm.util.lifecycle;

/**
 * A thread that runs services and whose runs can be stopped: it keeps the lifecycle listeners
 * registered for the current run and tells them when the run is to end.
 */
public interface LifecycleHandler {

	/** The top-level service the thread runs now, or null. */
	String getServiceName();

	/** Whether the current run may be stopped. */
	boolean canCancel();

	void addLifecycleListener(LifecycleListener l);

	void removeLifecycleListener(LifecycleListener l);

	/** Tells the registered listeners of the event. */
	void fireLifecycleEvent(LifecycleEvent e);
}
