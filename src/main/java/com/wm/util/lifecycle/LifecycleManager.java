/*
 * Ties listeners to the running thread: register and unregister reach the current thread's
 * handler, and a single shared timer runs the timeout tasks.
 */
package com.wm.util.lifecycle;

import com.wm.util.Config;

import java.util.Timer;

/**
 * Lifecycle listeners go to the handler of the current thread (a server thread that runs
 * services), when stopping runs is enabled (watt.server.threadKill.enabled).
 */
public class LifecycleManager {

	/**
	 * Event type codes, matching the numbers in LifecycleListener's description.
	 */
	public static final int TIMEOUT = 1;
	public static final int KILL = 2;
	public static final int STOP = 3;

	private static Timer timer;

	public static boolean isLifecycleSupported() {
		return Config.getBooleanProperty(true, "watt.server.threadKill.enabled");
	}

	/** The handler of the current thread, or null when it has none. */
	public static LifecycleHandler getLifecycleHandler() {
		Thread t = Thread.currentThread();
		return t instanceof LifecycleHandler ? (LifecycleHandler) t : null;
	}

	public static void registerLifecycleListener(LifecycleListener l) {
		LifecycleHandler h = getLifecycleHandler();
		// Registration is skipped silently off a handler thread, for a null listener, or when
		// stopping runs is disabled.
		if (h != null && l != null && isLifecycleSupported()) {
			h.addLifecycleListener(l);
		}
	}

	public static void unregisterLifecycleListener(LifecycleListener l) {
		LifecycleHandler h = getLifecycleHandler();
		// Removal does not check the setting, so a listener added before the setting was turned
		// off can still be removed.
		if (h != null && l != null) {
			h.removeLifecycleListener(l);
		}
	}

	/** The timer that runs the timeouts of service runs. */
	public static synchronized Timer getTimer() {
		if (timer == null) {
			// A daemon timer, so pending timeouts do not keep the JVM alive; the lock makes all
			// callers share one timer.
			timer = new Timer("Lifecycle Timer", true);
		}
		return timer;
	}
}
