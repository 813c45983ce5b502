package com.talrero.is.oauth;

import com.wm.app.b2b.server.Server;

/**
 * Called by the global timer each time the expired Auth Code cleanup
 * should be done
 *
 */
public class ScheduleExpiredAuthCodeRemoval implements Runnable {

	/**
	 * The run method which will be invoked by the timer 
	 */
	@Override
	public void run() {
		try {
			// Throwable is caught so a failing cleanup run is logged and never escapes into the
			// timer thread.
			ConfigStore.getInstance().removeExpiredAuthCodes();
		} catch (Throwable t) {
			Server.logError(t);
		}
	}
}
