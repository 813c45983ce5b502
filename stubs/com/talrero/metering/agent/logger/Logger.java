// Stands in for the maker's metering agent logger; writes through log4j.
package com.talrero.metering.agent.logger;

import org.apache.logging.log4j.LogManager;

public class Logger {

    private final org.apache.logging.log4j.Logger log;

    public Logger(Class<?> cls) {
        log = LogManager.getLogger(cls);
    }

    public void debug(String msg) {
        log.debug(msg);
    }
}
