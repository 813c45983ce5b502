/*
 * Wraps a journal log entry as a server event. The no-argument constructor builds the bare
 * "Journal Event" sample, and the other constructor attaches an entry. getEventData flattens the
 * entry into a data record stamped with the current local time, while the signature identifies the
 * event by its major and minor codes.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class JournalEvent extends BaseEvent {
    static final long serialVersionUID = 1L;
    public static final String JOURNALLOGENTRY = "journalLogEntry";
    private JournalLogEntry jle;
    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SS");

    public JournalEvent() {
        super("Journal Event");
    }

    public JournalEvent(JournalLogEntry jle) {
        this();
        this.jle = jle;
    }

    public JournalLogEntry getJournalLogEntry() {
        return jle;
    }

    @Override
    public IData getEventData() {
        // Every getter below reads from the wrapped entry, so this needs an event built with a log
        // entry.
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        // The entry object is stored alongside its flattened string fields, so subscribers can use
        // either form.
        cur.insertAfter(JOURNALLOGENTRY, jle);
        // This is when the data is built, not when the entry was logged, shown in the JVM default
        // zone to hundredths of a second.
        cur.insertAfter("time", dateFormat.format(LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault())));
        cur.insertAfter("productID", jle.getProductId());
        cur.insertAfter("majorCode", String.valueOf(jle.getMajor()));
        cur.insertAfter("minorCode", String.valueOf(jle.getMinor()));
        cur.insertAfter("severity", String.valueOf(jle.getLevel()));
        cur.insertAfter("defaultMessage", jle.getDefaultText());
        cur.destroy();
        return data;
    }

    @Override
    public String getSignature() {
        if (jle == null) {
            return null;
        }
        // Major 77 and minor 25, for example, give "77.25".
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(jle.getMajor()));
        sb.append('.');
        sb.append(Integer.toString(jle.getMinor()));
        return sb.toString();
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
