/*
 * Installs itself as the error handler of a Log4j appender, so the failures that appender reports
 * are printed to standard error, prefixed with the appender's name, instead of being dropped.
 */
package com.wm.app.b2b.server;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.LogEvent;

/**
 * Keeps server log entries that the server log appender fails to write: they go to the console
 * instead of being lost (watt.server.logAppender.enableDurableAppender).
 */
public class DurableServerLogAppender implements ErrorHandler {

    private final Appender appender;

    public DurableServerLogAppender(Appender appender) {
        this.appender = appender;
        // The handler is set in the constructor, so it is active as soon as it is created and no
        // further call is needed.
        appender.setHandler(this);
    }

    @Override
    public void error(String msg) {
        System.err.println(appender.getName() + ": " + msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        System.err.println(appender.getName() + ": " + msg + ": " + t);
    }

    @Override
    public void error(String msg, LogEvent event, Throwable t) {
        // Prints the failure first, then the text of the event that could not be written, so the
        // lost entry still reaches the console.
        error(msg, t);
        if (event != null && event.getMessage() != null) {
            System.err.println(event.getMessage().getFormattedMessage());
        }
    }
}
