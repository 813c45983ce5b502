/*
 * Writes each configuration variable message twice: to configurationvariables.log in the folder
 * given to init, and through ManifestProcessorLogger. init must run first for the file copy; until
 * then, or if it never runs, messages go only through the manifest processing log. Every severity
 * helper funnels into log, which turns the arguments into strings, fills the bundle text of the
 * code and prefixes the line with the code.
 */
package com.talrero.is.dynamicvariables;

import com.talrero.is.dynamicvariables.resources.DynamicVariablesMsgBundle;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * Log of configuration variable processing, in its own file in the log folder and through the
 * manifest processing log: in the startup log until the server log is open, then in the server log
 * under the manifest processing facility; each line carries the message code and its text filled
 * with its arguments.
 * Severities: 0 critical, 1 error, 2 warning, 3 info, 5 debug.
 */
public final class DynamicVariablesLogger {

	private static final ResourceBundle TEXTS = new DynamicVariablesMsgBundle();
	private static final String LOG_FILENAME = "configurationvariables.log";
	/**
	 * Null until init runs; volatile so a logger set by init on one thread is seen by log on
	 * others.
	 */
	private static volatile DebugLogger fileLogger;

	private DynamicVariablesLogger() {
	}

	/**
	 * Starts the startup log and the configuration variables log in the log folder, the first logs
	 * of the server's start.
	 */
	public static void init(File logDir, String[] args) {
		try {
			ManifestProcessorLogger.init(args);
		} catch (IOException | SecurityException e) {
			// A failed startup log does not stop init: the message goes to standard error and the
			// file log is still opened.
			System.err.println("Startup log in " + logDir + " not started: " + e);
		}
		// The log folder is made first so the log file can be created in it.
		logDir.mkdirs();
		fileLogger = DebugLogger.unsafeGetDebugLogger(new File(logDir, LOG_FILENAME));
	}

	public static String getLogFilename() {
		return LOG_FILENAME;
	}

	/**
	 * Logs the code's text from DynamicVariablesMsgBundle filled with the arguments; a code with no
	 * text (9999) logs its arguments.
	 */
	public static void log(int code, int severity, Object... args) {
		// Throwables become their error text and every other argument its String.valueOf, so a
		// null argument shows as "null"; a null array gives no arguments.
		String[] values = args == null ? new String[0] : Arrays.stream(args).map(a -> a instanceof Throwable
				? com.wm.util.text.Strings.getErrorText((Throwable) a, false) : String.valueOf(a)).toArray(String[]::new);
		String key = Integer.toString(code);
		// The arguments are all strings by now, so MessageFormat applies no number or date
		// formatting; a code without text joins them, e.g. "a" and "b" give "a | b".
		String text = TEXTS.containsKey(key) ? MessageFormat.format(TEXTS.getString(key), (Object[]) values)
				: String.join(" | ", values);
		// Code 105 gives a line starting "[DV.105] ".
		String line = "[DV." + code + "] " + text;
		// The field is read once into a local, so the null check and the write use the same
		// logger.
		DebugLogger file = fileLogger;
		if (file != null) {
			file.log(line);
		}
		// The line already carries the code and text, so it goes through under the one code 9999
		// with the caller's severity.
		ManifestProcessorLogger.log(9999, severity, line);
	}

	public static void logCritical(int code, Object... args) {
		log(code, 0, args);
	}

	public static void logError(int code, Object... args) {
		log(code, 1, args);
	}

	public static void logWarning(int code, Object... args) {
		log(code, 2, args);
	}

	public static void logInfo(int code, Object... args) {
		log(code, 3, args);
	}

	public static void logDebug(int code, Object... args) {
		log(code, 5, args);
	}
}
