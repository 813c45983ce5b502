/*
 * Maps messaging event type names to document type names in one process-wide ConcurrentHashMap,
 * reached through current(). register adds records and unregister drops them.
 */
package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.util.Name;

/**
 * The event type names of the publishable document types in the namespace: which document type
 * publishes under a messaging provider's event type name.
 */
public class EventTypeRegistry {

    private static final EventTypeRegistry current = new EventTypeRegistry();

    private final ConcurrentHashMap<Name, NSName> types = new ConcurrentHashMap<>();

    public static EventTypeRegistry current() {
        return current;
    }

    /** The document type registered under the event type name, or null. */
    public NSName resolve(Name eventTypeName) {
        return eventTypeName == null ? null : types.get(eventTypeName);
    }

    /** Registers a publishable document type under its event type name. */
    public void register(NSRecord rec) {
        // Only publishable records that have both a name and an event type name are kept. A second
        // record with the same event type name replaces the first.
        if (rec.isPublishable() && rec.getNSName() != null) {
            Name n = rec.getEventDescription().getBrokerEventTypeName();
            if (n != null) {
                types.put(n, rec.getNSName());
            }
        }
    }

    /** Removes the document type's registrations. */
    public void unregister(NSRecord rec) {
        if (rec.getNSName() != null) {
            // Removes every entry that points at the record's name, whatever event type name it
            // was stored under. Calling this before register therefore drops an event type name
            // the record no longer uses.
            types.values().removeIf(rec.getNSName()::equals);
        }
    }
}
