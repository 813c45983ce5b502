/*
 * Holds one pooled socket in a package-visible final field, and offers a static test that a socket
 * exists, is connected, is not closed and has neither stream shut down.
 */
package com.wm.net.socket.pool;

import java.net.Socket;

/**
 * A pooled socket.
 */
public class SocketWrapper {

	final Socket socket;

	SocketWrapper(Socket socket) {
		this.socket = socket;
	}

	/**
	 * True for a socket that can still carry a reverse invoke request: connected, open in both
	 * directions.
	 */
	public static boolean isValidRGSocket(Socket s) {
		return s != null && s.isConnected() && !s.isClosed() && !s.isInputShutdown() && !s.isOutputShutdown();
	}
}
