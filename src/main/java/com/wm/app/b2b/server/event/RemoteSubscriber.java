/*
 * When an event arrives, answers a client's pending request over its link with a reply correlated
 * to that request. A thread can block in waitForEvent until done is set. With once, the first
 * event releases the waiter. Without it, every event sends another reply and only an explicit
 * unBlockFromWait ends the wait.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

/**
 * A client of the client protocol that waits for an event (e.g. the server's shutdown): when
 * the event comes, the client's waiting request is answered with the event's data; with "once"
 * the subscriber then stops waiting.
 */
public class RemoteSubscriber extends EventSubscriber {

	private final String eventName;
	private final ILink link;
	private final WmMessage request;
	private final boolean once;
	/**
	 * Guarded by the monitor and never reset, so once set, later waitForEvent calls return at
	 * once.
	 */
	private boolean done;

	public RemoteSubscriber(String eventName, ILink link, WmMessage request, boolean once) {
		this.eventName = eventName;
		this.link = link;
		this.request = request;
		this.once = once;
	}

	public String getEventName() {
		return eventName;
	}

	@Override
	public boolean processEvent(Event e) {
		// An event that is not a BaseEvent is answered with empty data, so a reply still goes out.
		IData data = e instanceof BaseEvent ? ((BaseEvent) e).getEventData() : IDataFactory.create();
		try {
			link.send(WmMessage.createCorelatedMessage(request, data));
		} catch (Exception ex) {
			// the client is gone
		}
		if (once) {
			unBlockFromWait();
		}
		// Returns true even when the send failed.
		return true;
	}

	/** Waits until the event came or the wait was let go. */
	public synchronized void waitForEvent(String eventClass) throws InterruptedException {
		// The loop guards against spurious wakeups; an interrupt propagates to the caller as
		// InterruptedException.
		while (!done) {
			wait();
		}
	}

	public synchronized void unBlockFromWait() {
		done = true;
		notifyAll();
	}
}
