/*
 * Tracks at most one HttpContext. connectionOpened replaces it, connectionClosed clears it only if
 * it is the same object, and any lifecycle event disconnects whatever is tracked at that moment.
 */
package com.wm.net;

import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

/**
 * Follows the outbound connection of an HttpContext, so the connection is closed when the
 * service that opened it times out or is stopped.
 */
public class NetURLConnectionLifecycleListener implements LifecycleListener {

	/**
	 * volatile, so a lifecycle event on another thread sees the latest context.
	 */
	private volatile HttpContext context;

	@Override
	public void update(LifecycleEvent e) {
		// Every event closes the connection, whatever its kind.
		closeConnection();
	}

	public void connectionOpened(HttpContext ctx) {
		context = ctx;
	}

	public void connectionClosed(HttpContext ctx) {
		// The identity check keeps a late close of an older context from dropping a newer one.
		if (context == ctx) {
			context = null;
		}
	}

	/** Closes the connection followed now, if any. */
	public void closeConnection() {
		// Read once into a local, so a concurrent connectionClosed cannot make ctx null between
		// the check and the call.
		HttpContext ctx = context;
		if (ctx != null) {
			ctx.disconnect();
		}
	}
}
