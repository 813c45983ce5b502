/*
 * Holds one process-wide flag that the set and reset methods switch and isRemoveSubscriptionSignal
 * reads; volatile makes a change visible to other threads at once.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

/**
 * The signal that tells triggers being unloaded, while packages are reloaded
 * or deleted, to remove their subscriptions too.
 */
public class TriggerUtil {
	private static volatile boolean removeSubscription;

	public static void setRemoveSubscriptionSignal() {
		removeSubscription = true;
	}

	public static void resetRemoveSubscriptionSignal() {
		removeSubscription = false;
	}

	public static boolean isRemoveSubscriptionSignal() {
		return removeSubscription;
	}
}
