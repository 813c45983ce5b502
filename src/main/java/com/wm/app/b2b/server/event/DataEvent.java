/*
 * Events whose payload is a flat list of name/value string pairs plus the time the event was made.
 * Subclasses pass the pairs to the constructor and use field to pick one as their signature. The
 * IData payload is built on the first getEventData call and cached after that.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * An event whose data are named text fields, with the time it was made.
 */
public abstract class DataEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

    private final String[] fields;
    private final String time;
    private IData gEventData;

    /** A sample of the event type, for the event manager. */
    protected DataEvent() {
        // The sample has source "sample", no fields and a null time.
        super("sample");
        this.fields = new String[0];
        this.time = null;
    }

    /** names and values alternate */
    protected DataEvent(Object source, String... fields) {
        super(source);
        this.fields = fields;
        // The time is the local time in the system default zone, to hundredths of a second.
        this.time = dateFormat.format(LocalDateTime.now());
    }

    protected String field(String name) {
        // The i + 1 < length bound skips a trailing name that has no value, and the first matching
        // name wins. Example: ("a","1","b","2") with field("b") gives "2".
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i].equals(name)) {
                return fields[i + 1];
            }
        }
        return null;
    }

    @Override
    public IData getEventData() {
        if (gEventData == null) {
            gEventData = IDataFactory.create();
            IDataCursor c = gEventData.getCursor();
            c.last();
            // "time" comes first in the payload, followed by the pairs in constructor order.
            c.insertAfter("time", time);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                c.insertAfter(fields[i], fields[i + 1]);
            }
            c.destroy();
        }
        return gEventData;
    }

    /** The event type's name; subclasses with a subject return that. */
    @Override
    public String getSignature() {
        // Returns the runtime subclass's name, e.g. "AuditEvent" for an AuditEvent.
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
