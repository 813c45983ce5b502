/*
 * Holds the id and enabled flag that EventQueue reads: it skips disabled subscribers and finds
 * subscribers by id to remove or toggle them.
 */
package com.wm.util.event;

import java.io.Serializable;

/**
 * Receives the events of the types it is subscribed to, while enabled. Its id is given by the
 * event manager when it subscribes.
 */
public abstract class EventSubscriber implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setID is called, so subscribers without a set id all share 0.
     */
    private int id;
    private boolean enabled = true;

    /** Handles one event; true when it was handled. */
    public abstract boolean processEvent(Event e);

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
