/*
 * Subclasses become distinct event types with no extra code, since getClassName reports the
 * runtime class.
 */
package com.wm.util.event;

/**
 * Something that happened in the server and is handed to the subscribers of its type. The type
 * of an event is its class name.
 */
public abstract class Event {

    public String getClassName() {
        return getClass().getName();
    }
}
