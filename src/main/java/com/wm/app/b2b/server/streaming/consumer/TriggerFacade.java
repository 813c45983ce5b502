package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;

/**
 * This class is intended to hide the Trigger class from the Admin API, and to
 * provide a place to pre-verify certain pre/post conditions around
 * the trigger methods.
 */
public class TriggerFacade {
	Trigger trigger;
	String name;

	public TriggerFacade(String name) throws StreamingSubsystemException {
		// A null or empty name is a caller error and throws IllegalArgumentException, not the
		// checked exception.
		if (name == null || name.length() < 1) {
			throw new IllegalArgumentException("Cannot create TriggerFacade. Missing required input: trigger name");
		}
		TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
		if (tc == null) {
			throw new StreamingSubsystemException("Cannot create TriggerFacade. TriggerConfiguration has not been initialized.");
		}

		this.trigger = tc.getTrigger(name);
		this.name = name;

		if (trigger != null) {
			return;
		}

		// The facade is never built around a null trigger, so every delegating method below can
		// dereference trigger without a check.
		throw new StreamingSubsystemException("Cannot create TriggerFacade. Trigger not found: " + name);
	}

	/**
	 * Because the TriggerFacade constructor requires a trigger exist, this
	 * method tests the existence of a trigger beforehand.
	 * @param name
	 * @return
	 */
	public static boolean doesTriggerExist(String name) {
		if (name == null || name.length() < 1) {
			throw new IllegalArgumentException("Cannot verify trigger. Missing required input: trigger name");
		}

		TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
		if (tc == null) {
			// An uninitialized configuration is reported as "not found" here, while the
			// constructor throws in the same case.
			return false;
		}

		return tc.doesTriggerExist(name);
	}

	public String getName() {
		return name;
	}

	public void disable() throws Exception {
		trigger.disable();
	}

	public void suspend() throws Exception {
		trigger.suspend();
	}

	public void enable(boolean internalCall) throws Exception {
		trigger.enable(internalCall);
	}

	public void prepareToStop() throws Exception {
		trigger.prepareToStopTrigger();
	}

	/**
	 * Returns whether the trigger is running.
	 * @return
	 */
	public boolean isRunning() {
		return trigger.isRunning();
	}

	/**
	 * Waits, up to timeoutSec seconds, for the trigger to be in running mode.
	 * @param timeoutSec
	 * @return
	 */
	public boolean waitUntilRunning(int timeoutSec) {
		// convert timeout to how many 500ms loops to make
		timeoutSec = timeoutSec * 2;

		boolean isRunning = trigger.isRunning();
		while (!isRunning && timeoutSec-- > 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			isRunning = trigger.isRunning();
		}

		return isRunning;
	}

	public boolean isEnabled() {
		return trigger.isEnabled();
	}

	public Trigger.State getState() {
		return trigger.getState();
	}
}
