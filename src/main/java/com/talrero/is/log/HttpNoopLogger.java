/*
 * Discards every request; used when the format is missing or unrecognised.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.HTTPState;

public class HttpNoopLogger extends HttpLogger {

	@Override
	public void log(HTTPState httpState, long startTime) {
	}

}
