/*
 * Contract that every server listener meets, so the server can list it, configure it, start and
 * stop it, and check client addresses against it. It covers identity and settings accessors,
 * enabled and listening state, lifecycle calls that report failure as ServerListenerException, and
 * per-address access checks.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.net.InetAddress;

/**
 * A listener of the server: a port (or another source of requests) that a package owns, that is
 * saved in the package's listeners.cnf and started and stopped by its ListenerManager.
 */
public interface ServerListenerIf {

	/** The unique key, e.g. "HTTPListener@5555". */
	String getKey();

	int getPort();

	String getProtocol();

	/** The package that owns the listener. */
	String getPackage();

	String getPortAlias();

	/** The settings, as saved in listeners.cnf. */
	Values getProperties();

	/**
	 * Being enabled and listening are separate states: an enabled listener can still be stopped,
	 * and getStatus tells these cases apart.
	 */
	boolean isEnabled();

	void setEnabled(boolean enabled);

	boolean isListening();

	boolean isPrimary();

	/** "Listening", "Stopped" or "Disabled". */
	String getStatus();

	void startListening() throws ServerListenerException;

	void stopListening() throws ServerListenerException;

	/** First step of the shutdown: stop taking new requests. */
	void preShutdown();

	void setDisableRDNSlookupOnPort(boolean disable);

	/** Schedules the refresh of the host names in the port's host access list, if it has any. */
	void scheduleHostListServiceTask(String key, String pkg, boolean enabled) throws ServerListenerException;

	/** 0: the server-wide IP access mode applies, 1: allow all but the denied, 2: deny all but the allowed. */
	int getIPAccessMode();

	boolean isAccessAllowed(InetAddress addr);
}
