/*
 * Runs on the timer thread, while isTriggered is read from the service thread, so the run can
 * learn afterwards that its time ran out.
 */
package com.wm.util.lifecycle;

/**
 * Ends a service run that took too long: tells the listeners of its thread that it timed out
 * and, when asked, interrupts the thread.
 */
public class LifecycleTimerTask extends java.util.TimerTask {

	private final LifecycleHandler handler;
	private final String name;
	private final boolean interrupt;
	private volatile boolean triggered;

	public LifecycleTimerTask(LifecycleHandler handler, String name, boolean interrupt) {
		this.handler = handler;
		this.name = name;
		this.interrupt = interrupt;
	}

	@Override
	public void run() {
		// Set first, and volatile, so the service thread sees the timeout even when there is no
		// handler to tell.
		triggered = true;
		if (handler == null) {
			return;
		}
		handler.fireLifecycleEvent(new LifecycleEvent(LifecycleManager.TIMEOUT, name + " timed out"));
		if (interrupt && handler instanceof Thread) {
			((Thread) handler).interrupt();
		}
	}

	/** Whether the time ran out (the task ran). */
	public boolean isTriggered() {
		return triggered;
	}
}
