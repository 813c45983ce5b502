/*
 * Announces an imminent shutdown, with its delay in seconds. The source is a fixed string. The
 * payload and the signature both use the text "SHUTDOWN_EVENT".
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * The server is about to shut down, after the given delay in seconds; clients that wait for
 * this event over the client protocol are told.
 */
public class ShutDownEvent extends BaseEvent {

	private final int delay;
	private IData gEventData;

	public ShutDownEvent(int delay) {
		super("ShutDown");
		this.delay = delay;
	}

	public int getDelay() {
		return delay;
	}

	@Override
	public String toString() {
		return "ShutDown " + delay;
	}

	@Override
	public IData getEventData() {
		if (gEventData == null) {
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			c.last();
			c.insertAfter("EVENT_NAME", "SHUTDOWN_EVENT");
			// The delay is stored as decimal text, e.g. 30 becomes "30".
			c.insertAfter("delay", String.valueOf(delay));
			c.destroy();
		}
		return gEventData;
	}

	@Override
	public String getSignature() {
		return "SHUTDOWN_EVENT";
	}
}
