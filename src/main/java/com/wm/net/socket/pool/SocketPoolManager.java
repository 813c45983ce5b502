/*
 * Keeps idle sockets per port in FIFO queues, guarded by the pools monitor. get waits on that
 * monitor, and put wakes every waiter. The waiters counts are kept under their own lock and are
 * changed only by addWaiter and removeWaiter; get does not read them.
 */
package com.wm.net.socket.pool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds idle sockets by port: the connections internal servers keep open to this gateway, on
 * which requests are forwarded. A caller that finds none waits until one is put back or its
 * timeout ends.
 */
public class SocketPoolManager {

	private final Map<Integer, ArrayDeque<SocketWrapper>> pools = new HashMap<>();
	private final Map<Integer, Integer> waiters = new HashMap<>();

	/**
	 * Takes an idle socket for the port, waiting up to timeout milliseconds (0: do not wait).
	 * Returns null when none came. With testConnection, sockets found closed are dropped.
	 */
	public Socket get(int port, boolean testConnection, long timeout) {
		// The deadline is fixed once. Example: with timeout 500, a caller woken at 200 ms that
		// loses the socket to another caller waits only 300 ms more.
		long end = System.currentTimeMillis() + Math.max(0, timeout);
		synchronized (pools) {
			while (true) {
				ArrayDeque<SocketWrapper> q = pools.get(port);
				while (q != null && !q.isEmpty()) {
					SocketWrapper w = q.pollFirst();
					// A socket failing isValidRGSocket is closed and discarded, and the next one
					// is tried.
					if (!testConnection || SocketWrapper.isValidRGSocket(w.socket)) {
						return w.socket;
					}
					closeSocket(w.socket);
				}
				long left = end - System.currentTimeMillis();
				// A timeout of 0 (or less) makes one pass and never waits.
				if (left <= 0) {
					return null;
				}
				try {
					pools.wait(left);
				} catch (InterruptedException e) {
					// Restores the interrupt flag, so the caller can still see the interrupt.
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}

	public Socket get(int port, boolean testConnection, int timeout) {
		return get(port, testConnection, (long) timeout);
	}

	/** Puts a socket (back) into the pool of the port and wakes a waiting caller. */
	public void put(String host, int port, Socket socket) {
		synchronized (pools) {
			// addLast paired with pollFirst hands out the longest-idle socket first.
			pools.computeIfAbsent(port, p -> new ArrayDeque<>()).addLast(new SocketWrapper(socket));
			// notifyAll, because callers waiting on other ports share this monitor.
			pools.notifyAll();
		}
	}

	/** Number of idle sockets pooled for the port. */
	public int size(int port) {
		synchronized (pools) {
			ArrayDeque<SocketWrapper> q = pools.get(port);
			return q == null ? 0 : q.size();
		}
	}

	public void addWaiter(int port) {
		synchronized (waiters) {
			waiters.merge(port, 1, Integer::sum);
		}
	}

	public void removeWaiter(int port) {
		synchronized (waiters) {
			// A count that reaches zero is removed, so getWaiters gives 0 and the map does not
			// grow.
			waiters.computeIfPresent(port, (p, n) -> n > 1 ? n - 1 : null);
		}
	}

	public int getWaiters(int port) {
		synchronized (waiters) {
			return waiters.getOrDefault(port, 0);
		}
	}

	/** Closes the socket and drops it from the pool if it is there. */
	public void close(Socket socket) {
		synchronized (pools) {
			for (ArrayDeque<SocketWrapper> q : pools.values()) {
				// Compared by identity; the socket is closed even when no pool holds it.
				q.removeIf(w -> w.socket == socket);
			}
		}
		closeSocket(socket);
	}

	public static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * True when the error comes from the socket itself (closed, reset, refused), so the request
	 * may be tried again on another socket. With timeoutIsFailure, a timeout counts too.
	 */
	public static boolean isSocketFailure(IOException e, boolean timeoutIsFailure) {
		// SocketTimeoutException is an InterruptedIOException, so whether a timeout counts follows
		// timeoutIsFailure.
		if (e instanceof InterruptedIOException) {
			return timeoutIsFailure;
		}
		// NetException counts too, so failures such as UNEXPECTED_EOF allow a retry.
		return e instanceof SocketException || e instanceof ConnectException
				|| e instanceof com.wm.net.NetException;
	}
}
