// Stands in for the maker's log4j2 configuration helpers (com.talrero.sc.logging).
package com.talrero.sc.logging.log4j2.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Changes loggers of a running log4j configuration: each logger named gets a LoggerConfig of its
 * own (created if needed), then the context's loggers are updated.
 */
public class Log4j2ConfigurationTools {

    private Log4j2ConfigurationTools() {
    }

    private static LoggerConfig own(String name, LoggerContext ctx) {
        Configuration cfg = ctx.getConfiguration();
        LoggerConfig lc = cfg.getLoggerConfig(name);
        if (!lc.getName().equals(name)) {
            LoggerConfig created = new LoggerConfig(name, null, true);
            created.setParent(lc);
            created.setLevel(lc.getLevel());
            cfg.addLogger(name, created);
            lc = created;
        }
        return lc;
    }

    public static void setLoggerAdditivity(String name, boolean additive, LoggerContext ctx) {
        own(name, ctx).setAdditive(additive);
        ctx.updateLoggers();
    }

    /**
     * Set a logger's level; with children true, the loggers under it that have a config of their
     * own get the level too.
     */
    public static void setLoggerLevel(String name, Level level, boolean children, LoggerContext ctx) {
        own(name, ctx).setLevel(level);
        if (children) {
            for (LoggerConfig lc : ctx.getConfiguration().getLoggers().values()) {
                if (lc.getName().startsWith(name + ".")) {
                    lc.setLevel(level);
                }
            }
        }
        ctx.updateLoggers();
    }

    /**
     * Attach an appender to a logger, which keeps the given level.
     */
    public static void addAppender(Logger logger, Appender appender, Level level, LoggerContext ctx) {
        LoggerConfig lc = own(logger.getName(), ctx);
        if (level != null) {
            lc.setLevel(level);
        }
        lc.removeAppender(appender.getName());
        lc.addAppender(appender, null, null);
        ctx.updateLoggers();
    }

    public static void removeAppender(String loggerName, String appenderName, LoggerContext ctx) {
        LoggerConfig lc = ctx.getConfiguration().getLoggerConfig(loggerName);
        if (lc.getName().equals(loggerName)) {
            lc.removeAppender(appenderName);
            ctx.updateLoggers();
        }
    }
}
