/*
 * Writes Combined Log Format lines: the common-format entry followed by the Referer and User-Agent
 * headers. Each header is quoted, or written as "-" when absent or empty.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.util.Strings;

public class HttpCombinedLogger extends HttpLogger {

	/**
	 * Only builds the common part of the line; the finished line goes out through this logger's
	 * own write.
	 */
	private HttpCommonLogger commonLogger;

	protected HttpCombinedLogger() {
		commonLogger = new HttpCommonLogger();
	}

	@Override
	public void log(HTTPState httpState, long startTime) {
		String referer = httpState.getRequestFieldValue("Referer");
		if (Strings.isEmpty(referer)) {
			referer = "-";
		} else {
			referer = new StringBuilder().append('"').append(referer).append('"').toString();
		}
		String userAgent = httpState.getRequestFieldValue("User-Agent");
		if (Strings.isEmpty(userAgent)) {
			userAgent = "-";
		} else {
			userAgent = new StringBuilder().append('"').append(userAgent).append('"').toString();
		}

		StringBuilder logEntry = new StringBuilder()
				.append(commonLogger.getCommonLogFormatString(httpState, startTime)).append(' ').append(referer)
				.append(' ').append(userAgent);

		write(logEntry.toString());
	}

}
