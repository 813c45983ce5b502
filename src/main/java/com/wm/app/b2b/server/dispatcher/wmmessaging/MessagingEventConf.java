/*
 * Reads the messaging log level from messagingAudit.cnf in the server's config directory on every
 * call to getInstance, so a change to the file is seen by the next call. A missing directory or
 * file, a read error, a missing LEVEL key or text that is not a number all give level 0.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The level of the Messaging Logger (config/messagingAudit.cnf, LEVEL): 0 info, 1 debug, 2 trace.
 */
public final class MessagingEventConf {

	private static final String CONFIG_FILE = "messagingAudit.cnf";

	private final int logLevel;

	private MessagingEventConf(int logLevel) {
		this.logLevel = logLevel;
	}

	/** The settings as the file holds them now. */
	public static MessagingEventConf getInstance() {
		Properties p = new Properties();
		File dir = Server.getResources() == null ? null : Server.getResources().getConfigDir();
		File file = dir == null ? null : new File(dir, CONFIG_FILE);
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				// the default stays
			}
		}
		int level;
		try {
			// Whitespace around the value is trimmed, so "LEVEL= 2" gives 2.
			level = Integer.parseInt(p.getProperty("LEVEL", "0").trim());
		} catch (NumberFormatException e) {
			level = 0;
		}
		return new MessagingEventConf(level);
	}

	public int getLogLevel() {
		return logLevel;
	}
}
