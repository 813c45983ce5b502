/*
 * A small file logger. Each line is built from an optional timestamp, an optional [thread] and the
 * message, written to an appending writer that flushes on every line, and repeated to an echo
 * stream when one is set.
 */
package com.talrero.is.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Appends debug lines to a file, each with a timestamp and the thread name unless turned off,
 * and echoes them to a stream when one is set.
 */
public class DebugLogger {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private final PrintWriter out;
	private boolean useThread = true;
	private boolean useTimestamp = true;
	private PrintStream echo;

	public DebugLogger(File file) throws IOException {
		// The first true opens the file for appending, and the second true makes println flush.
		out = new PrintWriter(new FileWriter(file, true), true);
	}

	/** A logger of the file; when the file cannot be opened, the lines go to standard error. */
	public static DebugLogger unsafeGetDebugLogger(File file) {
		try {
			return new DebugLogger(file);
		} catch (IOException e) {
			// Falls back to standard error, so callers always get a usable logger.
			return new DebugLogger(new PrintWriter(System.err, true));
		}
	}

	private DebugLogger(PrintWriter out) {
		this.out = out;
	}

	public void setUseThread(boolean useThread) {
		this.useThread = useThread;
	}

	public void setUseTimestamp(boolean useTimestamp) {
		this.useTimestamp = useTimestamp;
	}

	public void setEcho(PrintStream echo) {
		this.echo = echo;
	}

	/**
	 * Synchronized so that lines from different threads are not mixed and reach the file and the
	 * echo in the same order; a line reads like "<date> <time>.mmm [main] message".
	 */
	public synchronized void log(String msg) {
		StringBuilder sb = new StringBuilder();
		if (useTimestamp) {
			sb.append(LocalDateTime.now().format(TIME)).append(' ');
		}
		if (useThread) {
			sb.append('[').append(Thread.currentThread().getName()).append("] ");
		}
		sb.append(msg);
		out.println(sb);
		if (echo != null) {
			echo.println(sb);
		}
	}
}
