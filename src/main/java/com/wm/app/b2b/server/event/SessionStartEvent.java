/*
 * Captures a new session's id, user id and session name, and looks up the user's group memberships
 * through UserManager while being constructed. The groups are kept both as an array for the event
 * record and as a joined string for the signature. getEventData builds a five-key IData record
 * once and caches it. getSignature combines the group string with the user id.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

public class SessionStartEvent extends BaseEvent {

	IData gEventData;

	String gSsnid;

	String gUserid;

	String gUserGrps[];

	String gGrpNameList = "";

	String gSessionName;

	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

	String gCurtime = null;

	public SessionStartEvent() {
		super(new String("sample"));
	}

	public SessionStartEvent(String ssnid, String userid, String sessionName) {
		super(ssnid);

		gSsnid = ssnid;
		gUserid = userid;

		gSessionName = sessionName;

		// The lookup happens at construction, so later membership changes do not reach this event.
		Vector memberships = UserManager.getUser(userid).membershipNames();

		gUserGrps = new String[memberships.size()];
		memberships.copyInto(gUserGrps);

		// Each name is prefixed with a space; groups "A" and "B" give " A B", and no groups leave
		// "".
		for (int i = 0; i < gUserGrps.length; i++) {
			gGrpNameList = gGrpNameList + " " + gUserGrps[i];
		}

		gCurtime = dateFormat.format(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()));

	}

	@Override
	public String toString() {
		return "null";
	}

	@Override
	public IData getEventData() {
		if (gEventData == null) {
			gEventData = IDataFactory.create();
			IDataCursor c = gEventData.getCursor();
			c.last();
			c.insertAfter("time", gCurtime);
			c.insertAfter("sessionID", gSsnid);
			c.insertAfter("userid", gUserid);
			// The groups go in as a String array rather than as the joined text.
			c.insertAfter("userGrps", gUserGrps);
			c.insertAfter("sessionName", gSessionName);
			c.destroy();
		}

		return gEventData;
	}

	@Override
	public String getSignature() {
		// For groups "A" and "B" and user "u" this returns " A B / u".
		return gGrpNameList + " / " + gUserid;
	}

}
