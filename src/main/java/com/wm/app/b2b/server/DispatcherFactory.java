/*
 * Picks the Dispatch implementation that will serve an accepted socket, based on the listener type
 * string. Reverse-invoke listeners also get the socket pool, and regular internal listeners get an
 * HTTP dispatch whose close request adds a header. Any exception while building leaves the result
 * null.
 */
package com.wm.app.b2b.server;

import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Values;

import java.net.Socket;

public class DispatcherFactory {

private static final String REVINVOKE_LISTENER = "revinvoke";
public static final String REGULAR_INTERNAL_LISTENER = "regularinternal";

public static Dispatch create(Socket socket, String key, final String listenerType, Values context, SocketPoolManager socketPool) {
	Dispatch d = null;
	  try {
		if (listenerType.equals(REVINVOKE_LISTENER)) {
			d = new HTTPRevInvokeDispatch(socket, key, context, socketPool);
		} else if (listenerType.equals(REGULAR_INTERNAL_LISTENER)) {
			 // The anonymous subclass answers requestConnectionClose by calling
			 // addConnectionCloseHeader.
			 d = new HTTPDispatch(socket, key, context) {
				@Override
				protected void requestConnectionClose() {
					addConnectionCloseHeader();
				}
			 };
		} else {
			d = new HTTPDispatch(socket, key, context);
		}
	} catch (Exception e) { }
	return d;
}

public static Dispatch create(Socket socket, String key, final String listenerType, Values context, SocketPoolManager socketPool, HTTPServerListenerIf listener) {
	Dispatch d = null;
	try {
		if (listenerType.equals(REVINVOKE_LISTENER)) {
			d = new HTTPRevInvokeDispatch(socket, key, context, socketPool);
		} else if (listenerType.equals(REGULAR_INTERNAL_LISTENER)) {
			 d = new HTTPDispatch(socket, key, context) {
				@Override
				protected void requestConnectionClose() {
					addConnectionCloseHeader();
				}
			 };
		} else {
			// Only this default branch hands the listener to the dispatch.
			d = new HTTPDispatch(socket, key, context, listener);
		}
	} catch (Exception e) { }
	return d;
}

}
