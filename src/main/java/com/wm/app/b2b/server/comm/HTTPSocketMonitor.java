/*
 * Polls the client socket once a second until the client closes it or setRunning(false) is called.
 * Only a close seen while still running wakes the subscriber.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.io.comm.ILink;
import com.wm.util.event.Event;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Watches the connection of a client that waits for an event: when the client closes it, the
 * waiting subscriber is let go.
 */
public class HTTPSocketMonitor implements Runnable {

	private final Socket socket;
	private final RemoteSubscriber subscriber;
	/**
	 * Volatile, so a setRunning(false) from another thread ends the loop within one read timeout.
	 */
	private volatile boolean running = true;

	public HTTPSocketMonitor(ILink link, Socket socket, Event event, RemoteSubscriber subscriber) {
		this.socket = socket;
		this.subscriber = subscriber;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		// With no socket there is nothing to watch, and the subscriber is never woken from here.
		if (socket == null) {
			return;
		}
		boolean closed = false;
		try {
			// The one-second timeout lets the loop check running again; without it, a read would
			// block until the client closes.
			socket.setSoTimeout(1000);
			InputStream in = socket.getInputStream();
			while (running && !closed) {
				try {
					// the client sends nothing while it waits, so a read ends only at its close
					closed = in.read() < 0;
				} catch (SocketTimeoutException e) {
					// still open
				}
			}
		} catch (IOException e) {
			// Any socket error counts as the client having gone.
			closed = true;
		}
		// After setRunning(false) a close is ignored, so stopping the monitor never wakes the
		// subscriber.
		if (closed && running) {
			subscriber.unBlockFromWait();
		}
	}
}
