/*
 * Converts monitor events into IDataMap structures. A single event becomes a map holding its
 * category under "cat", its timestamp as a Date under "ts", and every stored property. A list
 * event gets the same fields for itself, plus an IData array of its converted child events under
 * EVENTS_KEY. A null input yields an empty map rather than an error.
 */
package com.wm.app.b2b.server.stats.v2;

import com.talrero.is.monitor.api.IMonitorEvent;
import com.talrero.is.monitor.api.IMonitorEventList;
import com.talrero.is.monitor.api.MonitorException;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LuceneMonitorHelper {
	public static final String EVENTS_KEY = "_events_";
	
	public static IDataMap monEventToIData(IMonitorEvent monEvent) throws MonitorException {
		IDataMap map = new IDataMap();
		if (monEvent != null) {
			monEventToIData(monEvent, map);
		}
		return map;
	}
	
	public static IDataMap monEventListToIData(IMonitorEventList monEventList) throws MonitorException {
		IDataMap idataMap = new IDataMap();
		
		if (monEventList != null) {
			monEventToIData(monEventList, idataMap);
			List<IMonitorEvent> events = monEventList.getEventList();
			// A null or empty child list leaves EVENTS_KEY out of the map rather than storing an
			// empty array.
			if (events != null && !events.isEmpty()) {
				int sz = events.size();
				IData[] idataEvents = new IData[sz];
				for (int idx = 0; idx < events.size(); idx++) {
					IMonitorEvent event = events.get(idx);
					idataEvents[idx] = monEventToIData(event).getIData();
				}
				idataMap.put(LuceneMonitorHelper.EVENTS_KEY, idataEvents);
			}
		}
		return idataMap;
	}
	
	private static void monEventToIData(IMonitorEvent monEvent, IDataMap idataMap) {
		// The public methods check for null before calling this and always pass a new map, so
		// these throws are reached only by a new caller.
		if (monEvent == null) {
			throw new IllegalArgumentException("'monEvent' is required");
		}
		if (idataMap == null) {
			throw new IllegalArgumentException("'idataMap' is required");
		}
		
		idataMap.put("cat", monEvent.getCategory());
		idataMap.put("ts", new Date(monEvent.getTimestamp()));
		for (Map.Entry<String, Serializable> entry : monEvent.getStoredProps().entrySet()) {
			idataMap.put(entry.getKey(), entry.getValue());
		}
	}
}
