/*
 * Base of the HTTP access loggers. The LogWriter is static, so setting or closing it through any
 * instance affects all of them.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.LogWriter;

public abstract class HttpLogger {
	private static LogWriter logWriter = null;

	protected void setLogWriter(LogWriter logWriter) {
		HttpLogger.logWriter = logWriter;
	}

	protected void write(String msg) {
		logWriter.write(msg);
	}

	protected void close() {
		if (logWriter != null) {
			logWriter.close();
		}
	}

	abstract public void log(HTTPState httpState, long startTime);
}
