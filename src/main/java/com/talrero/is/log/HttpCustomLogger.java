/*
 * Writes one line per request: response size, milliseconds since startTime measured at logging
 * time, host address, user and request URL, separated by spaces.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.HTTPState;

public class HttpCustomLogger extends HttpLogger {

	@Override
	public void log(HTTPState httpState, long startTime) {
		long elapsedTime = System.currentTimeMillis() - startTime;
		StringBuilder sb = new StringBuilder();
		sb.append(httpState.getResponse().getOutputSize()).append(' ').append(elapsedTime).append(' ')
				.append(httpState.getHostAddr()).append(' ').append(httpState.getInvokeState().getUser()).append(' ')
				.append(httpState.getHttpRequestUrl());

		write(sb.toString());
	}
}
