/*
 * Reports a change in a session's life; the session is the source and the type is one of the int
 * constants. The payload holds the session ID and the type as decimal text, built on first use and
 * cached.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * A change of a session's life: the type says which (KILLED when the server ends it).
 */
public class SessionEvent extends BaseEvent {

	public static final int CREATED = 1;
	public static final int EXPIRED = 2;
	public static final int KILLED = 3;

	int gType;

	IData gEventData;

	public SessionEvent() {
		super(new String("sample"));
	}

	public SessionEvent(Session session, int type) {
		super(session);
		gType = type;
	}

	public Session getSession() {
		return (Session) getSource();
	}

	public int getType() {
		return gType;
	}

	@Override
	public String toString() {
		// Both toString and getSignature return the literal text "null". A filter only selects
		// session events if it is null, "*" or matches that text, such as "n*".
		return "null";
	}

	@Override
	public IData getEventData() {
		if (gEventData == null) {
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			c.last();
			// The instanceof check lets the sample, whose source is a String, give a null
			// sessionID instead of throwing ClassCastException.
			c.insertAfter("sessionID", getSource() instanceof Session ? getSession().getSessionID() : null);
			// Example: KILLED is stored as "3".
			c.insertAfter("type", Integer.toString(gType));
			c.destroy();
		}
		return gEventData;
	}

	@Override
	public String getSignature() {
		return "null";
	}
}
