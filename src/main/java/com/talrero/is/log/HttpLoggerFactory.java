/*
 * Hands out one HttpLogger chosen by the watt.server.httplog property. The logger is reused while
 * the property keeps the same value, ignoring case. When the value changes, the old logger is
 * closed and replaced.
 */
package com.talrero.is.log;

import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Server;

import java.io.File;

public class HttpLoggerFactory {
	private static HttpLogger logger;
	private static String logFormat = "";

	public static HttpLogger getHttpLogger() {
		String httpLogFormat = System.getProperty("watt.server.httplog");

		if (logger != null) {
			if (logFormat == null ? httpLogFormat == null : logFormat.equalsIgnoreCase(httpLogFormat)) {
				return logger;
			}
			logger.close();
		}

		// "true" is treated like "custom"; an unknown or missing value gives the no-op logger,
		// which gets no writer.
		if ("custom".equalsIgnoreCase(httpLogFormat) || "true".equalsIgnoreCase(httpLogFormat)) {
			logger = new HttpCustomLogger();
		} else if ("common".equalsIgnoreCase(httpLogFormat)) {
			logger = new HttpCommonLogger();
		} else if ("combined".equalsIgnoreCase(httpLogFormat)) {
			logger = new HttpCombinedLogger();
		} else if ("extended".equalsIgnoreCase(httpLogFormat)) {
			logger = new HttpExtendedLogger();
		} else {
			logger = new HttpNoopLogger();
		}

		if (!(logger instanceof HttpNoopLogger)) {
			// Every format writes to http.log in the server log directory.
			String filename = Server.getLogDir().getAbsolutePath() + File.separatorChar + "http.log";
			LogWriter writer = LogManager.openLogWriter(filename, null, false, false);
			logger.setLogWriter(writer);
		}
		logFormat = httpLogFormat;
		return logger;
	}
}
