package com.wm.app.b2b.server;

import java.io.IOException;

/**
 * The "oldws" directive: endpoint URLs of web service descriptors made for the earlier root
 * context; they are served like those of the "ws" directive.
 */
public class HTTPWebServicesHandler implements HTTPHandler {

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		HTTPHandler l = HTTPRootWebServicesHandler.getHTTPTransportListener();
		if (l == null) {
			state.setResponse(503, HTTPMessages.getClientMessage(com.wm.resources.HttpMessageBundle.SERVICE_UNAVAILABLE));
			return true;
		}
		return l.process(state);
	}
}
