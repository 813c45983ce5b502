/*
 * Keeps one instance whose start creates a RuntimeConfiguration and whose stop drops it, both
 * under the instance lock. getRuntimeConfiguration reads the volatile field without locking, so it
 * returns null before start and after stop.
 */
package com.wm.app.b2b.server.cm;

/**
 * The common messaging subsystem. Its runtime configuration exists only while
 * the subsystem runs; before start it is null and packages are not handed to
 * it.
 */
public class CommonMessagingSubsystem {
	private static final CommonMessagingSubsystem instance = new CommonMessagingSubsystem();

	private volatile RuntimeConfiguration runtime;

	public static CommonMessagingSubsystem getInstance() {
		return instance;
	}

	public synchronized void start() {
		// A second start keeps the existing configuration and the packages it has processed.
		if (runtime == null)
			runtime = new RuntimeConfiguration();
	}

	public synchronized void stop() {
		runtime = null;
	}

	public RuntimeConfiguration getRuntimeConfiguration() {
		return runtime;
	}
}
