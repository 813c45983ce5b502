package com.talrero.is.monitor.api;

/**
 * One record found in the monitor store.
 */
public interface ISearchResult extends IMonitorEvent {
}
