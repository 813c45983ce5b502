/*
 * Base of the server's events. It keeps the source object given at construction and leaves the
 * payload and the filter signature to subclasses.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.util.event.Event;

import java.io.Serializable;

/**
 * An event of the server: made by a source (a session, a session id, an invoke state...), it
 * gives its data to the subscribers and a signature that tells events of a type apart.
 */
public abstract class BaseEvent extends Event implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized event is read back with a null source.
	 */
	private final transient Object source;

	protected BaseEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	/** The data of the event, as subscribers receive it. */
	public abstract IData getEventData();

	/** A short text that tells this event apart from others of its type. */
	public abstract String getSignature();
}
