package com.wm.app.b2b.server;

/**
 * Something that invokes services on its own (a trigger, a listener), so that
 * a retry can tell whether it still runs and since when.
 */
public interface InvokeSource {
    public boolean isInvokeSourceRunning();

    public long getInvokeSourceStartTime();
}
