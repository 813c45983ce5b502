/*
 * Keeps one process-wide manager that maps event levels to lists of filters. It delivers each
 * posted event synchronously to the subscribers whose filter matches it.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.ISMInvParamException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The monitoring event manager: subscriptions by event level, and delivery of each posted event to
 * the subscribers whose filter matches it.
 */
public class ISMonEvtMgr {

    private static final ISMonEvtMgr instance = new ISMonEvtMgr();

    /**
     * A concurrent map holding copy-on-write lists, so post iterates a snapshot while other
     * threads subscribe or unsubscribe.
     */
    private final Map<Integer, CopyOnWriteArrayList<MatchAllEvents>> subscriptions = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<MatchAllEvents>>();

    public static ISMonEvtMgr create() {
        return instance;
    }

    public void subscribe(int level, MatchAllEvents filter) throws ISMInvParamException {
        if (filter == null || filter.getSubscriber() == null) {
            throw new ISMInvParamException("subscriber");
        }
        // Filters are equal when they have the same subscriber. Subscribing one subscriber twice
        // at one level therefore keeps a single entry, and each event is delivered once.
        subscriptions.computeIfAbsent(level, l -> new CopyOnWriteArrayList<MatchAllEvents>()).addIfAbsent(filter);
    }

    public void unsubscribe(int level, MatchAllEvents filter) throws ISMInvParamException {
        if (filter == null) {
            throw new ISMInvParamException("subscriber");
        }
        List<MatchAllEvents> list = subscriptions.get(level);
        if (list != null) {
            // Any filter with the same subscriber removes it. Lists left empty stay in the map.
            list.remove(filter);
        }
    }

    /** Hands the event to the subscribers of its level. */
    public void post(int level, Object event) {
        List<MatchAllEvents> list = subscriptions.get(level);
        if (list != null) {
            for (MatchAllEvents f : list) {
                if (f.matches(event)) {
                    // Handlers run one after another on the posting thread. A handler that throws
                    // stops delivery of that event to the rest.
                    f.getSubscriber().handleEvent(level, event);
                }
            }
        }
    }
}
