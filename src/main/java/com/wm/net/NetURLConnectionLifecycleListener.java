package com.wm.net;

/**
 * Follows the outbound connection of an HttpContext, so the connection can be closed when the
 * service that opened it is stopped.
 */
public class NetURLConnectionLifecycleListener {

	private volatile HttpContext context;

	public void connectionOpened(HttpContext ctx) {
		context = ctx;
	}

	public void connectionClosed(HttpContext ctx) {
		if (context == ctx) {
			context = null;
		}
	}

	/** Closes the connection followed now, if any. */
	public void closeConnection() {
		HttpContext ctx = context;
		if (ctx != null) {
			ctx.disconnect();
		}
	}
}
