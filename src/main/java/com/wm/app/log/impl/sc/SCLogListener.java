/*
 * Callback receiving each passed entry as a log4j Message together with its translated level and
 * logger name.
 */
package com.wm.app.log.impl.sc;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;

/**
 * Receives the entries of an SCLogConsumer as log4j messages, with their level and logger name.
 */
public interface SCLogListener {

    void processEntry(Message inEvent, Level inLevel, String inLogger);
}
