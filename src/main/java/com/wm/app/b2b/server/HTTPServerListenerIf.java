/*
 * The contract for HTTP and HTTPS listeners: beyond the general listener contract, it reports how
 * the port secures and authenticates connections, which gateway role the port plays, and it is
 * told when connections end.
 */
package com.wm.app.b2b.server;

import com.wm.net.socket.ISocketFactory;
import com.wm.util.Values;

import java.net.Socket;

/**
 * A listener that serves HTTP or HTTPS on its port.
 */
public interface HTTPServerListenerIf extends ServerListenerIf {

	/**
	 * True for a port that serves HTTPS.
	 */
	boolean isSSL();

	/**
	 * The factory the listener creates its sockets with.
	 */
	ISocketFactory getSocketFactory();

	/** "none", "request", "require", "digest", "kerberos" or "idProvider". */
	String getClientAuth();

	/** The identity provider of a port with client authentication "idProvider". */
	String getIdProvider();

	/**
	 * Settings for the kerberos client authentication mode.
	 */
	Values getKerberosSettings();

	/** A regular listener of an internal server that serves requests sent by a gateway. */
	boolean isRegularInternalListener();

	/** A gateway listener on which internal servers register. */
	boolean isReverseInvokeInternalListener();

	/** A gateway listener that forwards external requests to internal servers. */
	boolean isReverseInvokeListener();

	/** Told when a connection served by this listener ends. */
	void handleConnectionClose(Dispatch dispatch);

	/**
	 * An overload for callers that hold only the socket and not a Dispatch.
	 */
	void handleConnectionClose(Socket socket);
}
