/*
 * Describes a session that expired, holding its id, call count and age, with the local time
 * captured at construction. The session id string itself is passed up as the event source.
 * getEventData builds a four-key IData record on first use and then returns the cached copy. The
 * no-argument constructor gives a placeholder source with no field values.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class SessionExpireEvent extends BaseEvent {

	IData gEventData;

	String gSsnid;

	int gRpcs;

	long gAge;

	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

	String gCurtime = null;

	public SessionExpireEvent() {
		super(new String("sample"));
	}

	/**
	 * The source here is the session id string, so getSession returns null for events
	 * built this way.
	 */
	public SessionExpireEvent(String ssnid, int rpcs, long age) {
		super(ssnid);

		gSsnid = ssnid;
		gRpcs = rpcs;
		gAge = age;

		// The timestamp reflects when the event was built, not when getEventData is called.
		gCurtime = dateFormat.format(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()));

	}

	public Session getSession() {
		Object src = getSource();
		// The instanceof test also yields null for a null source, instead of failing the cast.
		return src instanceof Session ? (Session) src : null;
	}

	@Override
	public String toString() {
		return "null";
	}
	
	@Override
	public IData getEventData() {
		// Only the first call allocates; later calls return the same IData instance.
		if (gEventData == null) {
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			c.last();
			c.insertAfter("time", gCurtime);
			c.insertAfter("sessionID", gSsnid);
			c.insertAfter("rpcs", Integer.toString(gRpcs));
			// The age long is written as its decimal text; for example, 5000 becomes "5000".
			c.insertAfter("age", Long.toString(gAge));
			c.destroy();
		}

		return gEventData;
	}

	@Override
	public String getSignature() {
		return "null";
	}
}
