/*
 * Contract for iterating the hits of a monitor store search and releasing them with close.
 */
package com.talrero.is.monitor.api;

import java.util.Iterator;

/**
 * The records a search of the monitor store found; status 1 means the search ran.
 */
public interface ISearchResults {
    public int getStatus();

    public Iterator<ISearchResult> iterator();

    public void close();
}
