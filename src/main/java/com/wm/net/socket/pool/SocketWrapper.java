package com.wm.net.socket.pool;

import java.net.Socket;

/**
 * A pooled socket with the time it was put back into the pool.
 */
public class SocketWrapper {

	final Socket socket;
	final String host;
	final long pooledAt;

	SocketWrapper(String host, Socket socket) {
		this.host = host;
		this.socket = socket;
		this.pooledAt = System.currentTimeMillis();
	}

	/**
	 * True for a socket that can still carry a reverse invoke request: connected, open in both
	 * directions.
	 */
	public static boolean isValidRGSocket(Socket s) {
		return s != null && s.isConnected() && !s.isClosed() && !s.isInputShutdown() && !s.isOutputShutdown();
	}
}
