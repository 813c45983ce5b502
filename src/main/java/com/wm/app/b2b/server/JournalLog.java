/*
 * Sets up the server log once. init reads watt.debug.logfile and the WM_IS_LOG_DESTINATION setting
 * to choose console only, a file, or a file plus the console, then builds a ServerLogHandler and
 * gives the same level to it and to JournalLogger. shutdown destroys the handler and removes its
 * "IS." appenders from log4j, so init may run again in the same JVM. handler and logOption are
 * static and shared by every caller.
 */
package com.wm.app.b2b.server;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.impl.sc.SCLogManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;

/**
 * The server log: opens the ServerLogHandler on the file named by watt.debug.logfile
 * (logs/server.log under the server home; "none" for the console only, "both" for the file and
 * the console) at the level of watt.debug.level.
 */
public class JournalLog {

    private static JournalLogHandler handler;
    private static String logOption;

    private JournalLog() {
    }

    public static synchronized void init() throws IOException {
        // A handler is already open, so repeated calls leave it in place.
        if (handler != null) {
            return;
        }
        logOption = Config.getProperty("logs/server.log", "watt.debug.logfile");
        String pattern;
        // WM_IS_LOG_DESTINATION console stands for "none", both for "both"
        String dest = Config.getSetting("WM_IS_LOG_DESTINATION");
        // A null pattern means the console only; the destination setting "console" wins over any
        // file option.
        if ("none".equalsIgnoreCase(logOption) || "console".equalsIgnoreCase(dest)) {
            pattern = null;
        } else {
            // the file: the one watt.debug.logfile names, logs/server.log for "both"
            File f = "both".equalsIgnoreCase(logOption) ? new File(Server.getLogDir(), "server.log") : new File(logOption);
            // A relative path is placed under the server home directory.
            if (!f.isAbsolute()) {
                f = new File(Server.getHomeDir(), logOption);
            }
            // Creates the log directory, so the handler can open its file in a fresh installation.
            f.getParentFile().mkdirs();
            pattern = f.getPath();
            // Console plus file is chosen either by the option "both" or by the destination
            // setting "both".
            if ("both".equalsIgnoreCase(logOption) || "both".equalsIgnoreCase(dest)) {
                // the handler reads the file of "both" from the system property; the setting
                // (saved at the start) stays as given
                System.setProperty("watt.debug.logfile", pattern);
                pattern = "both";
            }
        }
        ServerLogHandler h = new ServerLogHandler(new SCLogManager(), pattern, true,
                Config.getBooleanProperty(true, "watt.server.log.queued"));
        // The handler's filter and the global JournalLogger get the same level, so both drop the
        // same messages.
        int level = JournalLogger.getLogLevel(Config.getProperty("watt.debug.level"));
        h.setFilterLevel(level);
        JournalLogger.setLevel(level);
        // Stored last, so a failure above leaves handler null, and the next init tries again.
        handler = h;
    }

    public static synchronized JournalLogHandler getHandler() {
        return handler;
    }

    /**
     * The log option in effect (watt.debug.logfile as given).
     */
    public static String getLogOption() {
        // Before init runs, the property is read directly with the same default.
        return logOption != null ? logOption : Config.getProperty("logs/server.log", "watt.debug.logfile");
    }

    public static synchronized void shutdown() {
        if (handler != null) {
            handler.destroy();
            JournalLogger.setSCLogConsumer(null);
            handler = null;
            // the handler's appenders ("IS.*") leave the log4j configuration, so a later start
            // in this JVM registers its own
            Configuration cfg = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
            if (cfg instanceof AbstractConfiguration) {
                // The names are copied first, because removing appenders while iterating the live
                // key set could fail.
                for (String name : new ArrayList<>(cfg.getAppenders().keySet())) {
                    if (name.startsWith("IS.")) {
                        ((AbstractConfiguration) cfg).removeAppender(name);
                    }
                }
            }
        }
    }
}
