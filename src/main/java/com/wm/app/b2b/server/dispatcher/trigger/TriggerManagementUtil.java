/*
 * Gives static access to the sorted names of registered triggers by reading TriggerFacade's
 * registry; the private constructor keeps it from being instantiated.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

/**
 * Lookups over the native triggers of the server.
 */
public class TriggerManagementUtil {
	private TriggerManagementUtil() {
	}

	/** The names of the native triggers known to the server, sorted. */
	public static String[] getTriggerList() {
		return TriggerFacade.names();
	}
}
