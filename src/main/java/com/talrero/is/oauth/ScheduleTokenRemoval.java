package com.talrero.is.oauth;

import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

/**
 * Called by the global timer each time the expired access token 
 * cleanup should be done
 *
 */
public class ScheduleTokenRemoval implements Runnable {
	
	/**
	 * The run method which will be invoked by the timer 
	 */
	@Override
	public void run() {
		try {
			// A missing or non-numeric maxRows throws NumberFormatException, which is caught and
			// logged, so that run removes no tokens.
			ConfigStore.getInstance().removeExpiredAccessTokens(Integer.parseInt(Config.getProperty("watt.server.oauth.token.removal.maxRows")) );
		} catch (Throwable t) {
			// not much to do, just log it
			Server.logError(t);
		}
	}

}
