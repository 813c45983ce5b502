/*
 * Records a finished session's id, call count and age, and stamps the local time when the event is
 * built. getEventData turns these four values into an IData record on its first call and returns
 * that same record afterwards. The no-argument constructor passes a placeholder source and leaves
 * every field unset. getSession casts whatever source the session constructor supplied.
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

/**
 * The session end event is a notification that a session has ended.
 */
public class SessionEndEvent extends BaseEvent {

	IData gEventData;

	String gSsnid;

	int gRpcs;

	long gAge;

	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

	String gCurtime = null;

	public SessionEndEvent() {
		super(new String("sample"));
	}

	public SessionEndEvent(Session session, String ssnid, int rpcs, long age) {
		super(session);

		gSsnid = ssnid;
		gRpcs = rpcs;
		gAge = age;

		// The time is taken in the JVM's default zone; the "SS" pattern keeps only hundredths of a
		// second.
		gCurtime = dateFormat.format(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()));

	}

	public Session getSession() {
		return (Session) getSource();
	}

	@Override
	public String toString() {
		return "null";
	}
	
	@Override
	public IData getEventData() {
		// The record is built once and cached, so callers share one object and see each other's
		// changes to it.
		if (gEventData == null) {
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			// Moving to the end and then inserting after keeps the keys in order: time, sessionID,
			// rpcs, age.
			c.last();
			c.insertAfter("time", gCurtime);
			c.insertAfter("sessionID", gSsnid);
			// Numbers are stored as text, so an rpcs of 3 becomes "3".
			c.insertAfter("rpcs", Integer.toString(gRpcs));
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
