/*
 * Passes a rename to the WebSocket endpoint and returns whether anything in it changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWebSocketEndpoint;

/**
 * Renames the services a WebSocket endpoint refers to.
 */
public class NSWebSocketEndpointRef {

	static boolean changeReferences(NSWebSocketEndpoint endpoint, NSName oldName, NSName newName) {
		return endpoint.nodeChanged(oldName, newName);
	}
}
