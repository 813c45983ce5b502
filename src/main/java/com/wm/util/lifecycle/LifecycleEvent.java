/*
 * Carries an event type, such as LifecycleManager's TIMEOUT, KILL or STOP, with a text;
 * LifecycleTimerTask builds its TIMEOUT events as the run's name plus " timed out".
 */
package com.wm.util.lifecycle;

/**
 * An event in the life of a request or session, handed to the registered LifecycleListeners;
 * the type says what happened and the message why.
 */
public class LifecycleEvent
{
    private final int eventType;
    private final String message;

    public LifecycleEvent(int eventType, String message)
    {
        this.eventType = eventType;
        this.message = message;
    }

    public int getEventType()
    {
        return eventType;
    }

    public String getMessage()
    {
        return message;
    }
}
