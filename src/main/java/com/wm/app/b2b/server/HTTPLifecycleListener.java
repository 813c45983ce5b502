/*
 * A lifecycle listener tied to the protocol state of one HTTP request. On a stop event it clears
 * the connection's loop flag and closes the client socket; closing the socket makes pending I/O on
 * it fail, so the request ends.
 */
package com.wm.app.b2b.server;

import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.IOException;
import java.net.Socket;

/**
 * Follows a service invoked over HTTP: when the service is to be stopped (timed out, killed or
 * the server quiesced), the client's connection is closed so the request ends.
 */
public class HTTPLifecycleListener implements LifecycleListener {

	private final ProtocolState state;

	public HTTPLifecycleListener(ProtocolState state) {
		this.state = state;
	}

	@Override
	public void update(LifecycleEvent e) {
		int type = e.getEventType();
		// Every event type from TIMEOUT to STOP inclusive counts as a stop, and all other events
		// are ignored, so this test depends on the order of those constants.
		if (type >= LifecycleManager.TIMEOUT && type <= LifecycleManager.STOP) {
			// The flag is cleared before the close, so it already reads false when the closed
			// socket makes I/O fail.
			state.gLoop = false;
			Socket s = state.getSocket();
			// A failed close is ignored; the stop still takes effect through the flag.
			if (s != null) {
				try {
					s.close();
				} catch (IOException ioe) {
					// already closed
				}
			}
		}
	}
}
