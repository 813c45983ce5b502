/*
 * Keeps one counter per kind of trigger message event, with both methods synchronized on the
 * tracker so concurrent increments are not lost.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts what a trigger did with its messages.
 */
public class TriggerStatTracker {

    public enum Type { RECEIVE, PROCESS, ERROR }

    private final Map<Type, Long> counts = new EnumMap<Type, Long>(Type.class);

    public synchronized void increment(Type type) {
        // merge starts an absent counter at 1 and otherwise adds 1 to it.
        counts.merge(type, 1L, Long::sum);
    }

    public synchronized long get(Type type) {
        // A type that was never incremented reads as 0.
        return counts.getOrDefault(type, 0L);
    }
}
