/*
 * Holds a lazily created singleton set of trigger names, kept in insertion order and without
 * duplicates. isInitialized reports whether getInstance has run, without creating the instance.
 * Every method synchronizes: the static ones on the class and the instance ones on the monitor.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The native triggers suspended because a resource they need is down; they are watched until it
 * is back.
 */
public class TriggerResourceMonitor {
	private static TriggerResourceMonitor instance;

	private final Set<String> triggers = new LinkedHashSet<String>();

	private TriggerResourceMonitor() {
	}

	public static synchronized TriggerResourceMonitor getInstance() {
		if (instance == null) {
			instance = new TriggerResourceMonitor();
		}
		return instance;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	public synchronized void addTrigger(String triggerName) {
		triggers.add(triggerName);
	}

	public synchronized void removeTrigger(String triggerName) {
		triggers.remove(triggerName);
	}

	public synchronized int size() {
		return triggers.size();
	}
}
