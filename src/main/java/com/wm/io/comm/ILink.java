/*
 * Both directions carry IMessage values, and either call can fail with an IOException from the
 * connection.
 */
package com.wm.io.comm;

import java.io.IOException;

/**
 * One end of a connection that carries messages.
 */
public interface ILink {

	void send(IMessage msg) throws IOException;

	/** The next message; with block the call waits until one comes. */
	IMessage receive(boolean block) throws IOException;
}
