/*
 * Wraps a caller-supplied statistics IData and hands back that same reference from getEventData.
 * toString prints its contents, or an empty string when none was given.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;

public class StatEvent extends BaseEvent {

	public IData gEventData;

	public StatEvent() {
		super(new String("sample"));
	}

	public StatEvent(IData statdata) {
		super("null");

		// The given record is kept as is, with no copy made.
		gEventData = statdata;
	}

	@Override
	public String toString() {
		if (gEventData == null) {
			return "";
		}
		return gEventData.toString();
	}

	@Override
	public IData getEventData() {
		return gEventData;
	}

	@Override
	public String getSignature() {
		return "null";
	}
}
