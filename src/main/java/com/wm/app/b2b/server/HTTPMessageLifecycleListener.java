/*
 * Stops a request in the same way as its parent, and also keeps the server link and the message
 * request so code holding the listener can reach them.
 */
package com.wm.app.b2b.server;

import com.wm.driver.comm.b2b.WmMessage;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

/**
 * Follows a service run for a "wm-message" request: when it is to be stopped, the request's
 * connection is closed, which ends the request.
 */
public class HTTPMessageLifecycleListener extends HTTPLifecycleListener implements LifecycleListener {

	private final ServerHTTPLink link;
	private final WmMessage request;

	public HTTPMessageLifecycleListener(ProtocolState state, ServerHTTPLink link, WmMessage request) {
		super(state);
		this.link = link;
		this.request = request;
	}

	@Override
	public void update(LifecycleEvent e) {
		// Only delegates: the link and the request play no part in stopping, so closing the socket
		// alone ends the request.
		super.update(e);
	}

	public WmMessage getRequest() {
		return request;
	}

	public ServerHTTPLink getLink() {
		return link;
	}
}
