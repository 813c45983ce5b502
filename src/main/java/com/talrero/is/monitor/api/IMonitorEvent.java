/*
 * Contract for a monitor record: a fixed category and timestamp plus named serializable values,
 * set through the typed setters or put.
 */
package com.talrero.is.monitor.api;

import java.io.Serializable;
import java.util.Map;

/**
 * One record of the monitor store: a category, a timestamp and its stored properties.
 */
public interface IMonitorEvent {
    public String getCategory();

    public long getTimestamp();

    /**
     * MonitorEvent returns its live map, so changes made through it reach the record.
     */
    public Map<String, Serializable> getStoredProps();

    public void put(String name, Serializable value);

    public void setStringValue(String name, String value);

    public void setIntValue(String name, int value);

    public void setLongValue(String name, long value);

    public String getStringValue(String name);
}
