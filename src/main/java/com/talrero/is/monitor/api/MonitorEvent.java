/*
 * The only record type the store creates: a category, a timestamp and an insertion-ordered
 * property map, plus sub-events built from its own properties.
 */
package com.talrero.is.monitor.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of the monitor store; as a list it holds its sub-events.
 */
class MonitorEvent implements IMonitorEventList, ISearchResult {
    private final String category;
    private final long timestamp;
    /**
     * LinkedHashMap keeps properties in the order they were first set; setting a name again
     * replaces the value but keeps its place.
     */
    private final Map<String, Serializable> props = new LinkedHashMap<String, Serializable>();
    private final List<IMonitorEvent> events = new ArrayList<IMonitorEvent>();

    MonitorEvent(long timestamp, String category) {
        this.timestamp = timestamp;
        this.category = category;
    }

    public String getCategory() { return category; }

    public long getTimestamp() { return timestamp; }

    public Map<String, Serializable> getStoredProps() { return props; }

    public void put(String name, Serializable value) { props.put(name, value); }

    public void setStringValue(String name, String value) { props.put(name, value); }

    public void setIntValue(String name, int value) { props.put(name, value); }

    public void setLongValue(String name, long value) { props.put(name, value); }

    public String getStringValue(String name) {
        Serializable v = props.get(name);
        // Any stored value comes back as text, e.g. an int 5 as "5"; an absent name gives null.
        return v == null ? null : String.valueOf(v);
    }

    public List<IMonitorEvent> getEventList() { return events; }

    public void addEvent(Map<String, Serializable> fields) {
        // A sub-event shares the timestamp and category and copies the properties present now, so
        // later changes to the list do not reach it.
        MonitorEvent e = new MonitorEvent(timestamp, category);
        e.props.putAll(props);
        // The given fields go in last, so they win on a shared name: a list holding {serverId=a}
        // with fields {serverId=b} gives serverId=b.
        e.props.putAll(fields);
        events.add(e);
    }
}
