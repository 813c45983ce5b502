package com.talrero.is.monitor.api;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.util.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The embedded monitor store: service and server statistics records kept in memory, newest last,
 * up to watt.server.monitor.maxRecords. It is on while watt.server.monitor.enabled is true (the
 * default) and takes records once its engine is started.
 */
public final class API {
    public static final String ENABLED = "watt.server.monitor.enabled";
    public static final String MAX_RECORDS = "watt.server.monitor.maxRecords";
    public static final String TIME_DELTA = "watt.server.monitor.timeDelta";

    private static final API INSTANCE = new API();

    private final LinkedList<IMonitorEvent> records = new LinkedList<IMonitorEvent>();
    private volatile boolean opened;
    private String clusterName = "";
    private final Admin admin = new Admin();
    private final Settings settings = new Settings();

    private API() {
    }

    public static API get() {
        return INSTANCE;
    }

    public static Admin getAdmin() {
        return INSTANCE.admin;
    }

    public boolean isEnabled() {
        return Config.getBooleanProperty(true, ENABLED);
    }

    public boolean isOpened() {
        return opened;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setClusterName(String name) {
        clusterName = name == null ? "" : name;
    }

    public IMonitorEventList createEventList(long ts, String category) {
        return new MonitorEvent(ts, category);
    }

    /** A fresh server statistics record (category serverstats). */
    public IMonitorEvent getCurrentServerStats() {
        MonitorEvent e = new MonitorEvent(System.currentTimeMillis(), "serverstats");
        fillServer(e);
        return e;
    }

    /** A fresh server details record (category serverdetails). */
    public IMonitorEvent getCurrentServerDetails() {
        MonitorEvent e = new MonitorEvent(System.currentTimeMillis(), "serverdetails");
        fillServer(e);
        return e;
    }

    private void fillServer(MonitorEvent e) {
        String host = ServerAPI.getServerName();
        e.setStringValue("serverId", host == null ? "" : host);
        e.setStringValue("clusterName", clusterName);
    }

    /** Stores a record; a list is stored as its sub-events, or as itself when it has none. */
    public void insertData(IMonitorEvent event) throws StorageException {
        if (!opened) {
            throw new StorageException("monitor store is not started");
        }
        List<IMonitorEvent> add = new ArrayList<IMonitorEvent>();
        if (event instanceof IMonitorEventList && !((IMonitorEventList) event).getEventList().isEmpty()) {
            add.addAll(((IMonitorEventList) event).getEventList());
        } else {
            add.add(event);
        }
        int max = Config.getIntProperty(10000, MAX_RECORDS);
        synchronized (records) {
            records.addAll(add);
            while (records.size() > max) {
                records.removeFirst();
            }
        }
    }

    /** The records of category "metrics" and "servicestats" that name a metric, the latest per metric, service and status. */
    public ISearchResults getPrometheusMetrics() {
        final Map<List<String>, ISearchResult> latest = new LinkedHashMap<List<String>, ISearchResult>();
        synchronized (records) {
            for (IMonitorEvent e : records) {
                if (e instanceof ISearchResult && ("metrics".equals(e.getCategory()) || "servicestats".equals(e.getCategory()))
                        && e.getStoredProps().containsKey("metricName")) {
                    // oldest first, so a later record of the metric, service and status replaces an earlier one
                    latest.put(Arrays.asList(e.getStringValue("metricName"), e.getStringValue("nsName"), e.getStringValue("execStat")),
                            (ISearchResult) e);
                }
            }
        }
        final List<ISearchResult> found = new ArrayList<ISearchResult>(latest.values());
        return new ISearchResults() {
            public int getStatus() { return opened ? 1 : 0; }
            public Iterator<ISearchResult> iterator() { return found.iterator(); }
            public void close() { }
        };
    }

    /** The stored records of one category, oldest first. */
    public List<IMonitorEvent> getRecords(String category) {
        List<IMonitorEvent> list = new ArrayList<IMonitorEvent>();
        synchronized (records) {
            for (IMonitorEvent e : records) {
                if (category == null || category.equals(e.getCategory())) {
                    list.add(e);
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    /** Starting, stopping and refreshing the store. */
    public final class Admin {
        public boolean isEnabled() {
            return API.this.isEnabled();
        }

        public void startEngine(boolean wait) {
            opened = true;
        }

        public void stopEngine(boolean wait) {
            opened = false;
        }

        public void refreshIndex() {
        }
    }

    /** Settings of the store. */
    public static final class Settings implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Milliseconds between index refreshes. */
        public long getMonitorTimeDelta() {
            return Config.getIntProperty(60000, TIME_DELTA);
        }
    }
}
