/*
 * Forwards web service requests to a transport listener held in a static field; until a listener
 * is registered, requests get a 503 answer.
 */
package com.wm.app.b2b.server;

import java.io.IOException;

/**
 * The "ws" directive: web service requests go to the transport listener of the SOAP stack,
 * which registers itself here when the stack starts.
 */
public class HTTPRootWebServicesHandler implements HTTPHandler {

	/**
	 * volatile, so a listener set by one thread is seen by request threads without locking; null
	 * means no listener is registered.
	 */
	private static volatile HTTPHandler transportListener;

	public static void setHTTPTransportListener(HTTPHandler listener) {
		transportListener = listener;
	}

	public static HTTPHandler getHTTPTransportListener() {
		return transportListener;
	}

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		// Read once into a local, so a concurrent reset cannot change the listener between the
		// null test and the call.
		HTTPHandler l = transportListener;
		if (l == null) {
			state.setResponse(503, HTTPMessages.getClientMessage(com.wm.resources.HttpMessageBundle.SERVICE_UNAVAILABLE));
			return true;
		}
		return l.process(state);
	}
}
