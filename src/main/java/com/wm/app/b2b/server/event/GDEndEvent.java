/*
 * Has only a no-argument constructor, which makes a sample with no fields and no time.
 */
package com.wm.app.b2b.server.event;

/**
 * Sent when a guaranteed delivery transaction ends.
 */
public class GDEndEvent extends DataEvent {

    private static final long serialVersionUID = 1L;

    public GDEndEvent() {
        super();
    }
}
