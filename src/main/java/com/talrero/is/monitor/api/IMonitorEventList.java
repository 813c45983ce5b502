/*
 * Extends a record with sub-events, which API.insertData stores in place of the list itself when
 * there are any.
 */
package com.talrero.is.monitor.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A monitor record that carries a list of sub-events, each made of the list's own fields plus the
 * fields given to addEvent.
 */
public interface IMonitorEventList extends IMonitorEvent {
    public List<IMonitorEvent> getEventList();

    public void addEvent(Map<String, Serializable> fields);
}
