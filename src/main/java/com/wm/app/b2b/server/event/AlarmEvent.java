/*
 * An alarm event that carries its time, service, session id and message. The time text is
 * formatted once, at construction. The IData payload is built on the first getEventData call and
 * reused afterwards. The service doubles as the signature, so subscriber filters match on the
 * service.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * An alarm: something that needs an administrator's attention, e.g. a refused login, with the
 * service or URL, the session and a message.
 */
public class AlarmEvent extends BaseEvent {

	/**
	 * DateTimeFormatter is immutable, so one static instance serves all threads. "SS" gives two
	 * digits of fractional second, e.g. 12:05:03.47.
	 */
	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

	String gTime;
	String gService;
	String gSsnid;
	String gMsg;
	IData gEventData;

	public AlarmEvent() {
		// The sample has "sample" as its source and all fields null.
		super(new String("sample"));
	}

	public AlarmEvent(Date time, String service, String ssnid, String msg) {
		super(ssnid);
		// The Date is shown as local wall-clock time in the system default zone. A null time
		// throws NullPointerException.
		gTime = dateFormat.format(time.toInstant().atZone(ZoneId.systemDefault()));
		gService = service;
		gSsnid = ssnid;
		gMsg = msg;
	}

	@Override
	public String toString() {
		return gTime + " " + gService + " " + gMsg;
	}

	@Override
	public IData getEventData() {
		// Built only once, so every caller, and every subscriber, receives the same IData
		// instance.
		if (gEventData == null) {
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			c.last();
			c.insertAfter("time", gTime);
			c.insertAfter("service", gService);
			c.insertAfter("sessionID", gSsnid);
			c.insertAfter("msg", gMsg);
			c.destroy();
		}
		return gEventData;
	}

	@Override
	public String getSignature() {
		return gService;
	}
}
