/*
 * Detail levels that Utils.isLogLevel maps onto the server's journal levels.
 */
package com.talrero.is.monitor.api;

/**
 * Levels of detail of the monitoring records, least to most.
 */
public enum EventType {
    ERROR,
    INFO,
    DEBUG,
    TRACE
}
