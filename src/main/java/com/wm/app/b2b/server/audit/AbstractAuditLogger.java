/*
 * Base of the built-in audit loggers. Each subclass is bound to one logger name, asks the auditing
 * configuration whether that logger is on, and reads its records back through the inner reader.
 * The reader fetches every record of the logger from the auditing component's administrator and
 * keeps those whose timestamp falls inside an optional date range. It converts each kept record to
 * an IData of string values, then applies the ordering and the line limit.
 */
package com.wm.app.b2b.server.audit;

import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataCursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A built-in audit logger: it writes records while its logger is enabled, and reads back the
 * records its destination holds.
 */
public abstract class AbstractAuditLogger {
    protected final String loggerName;
    protected final AuditReader auditReader;

    protected AbstractAuditLogger(String loggerName) throws AuditException {
        this.loggerName = loggerName;
        this.auditReader = new AuditReader();
    }

    public String getLoggerName() {
        return loggerName;
    }

    /** Whether the auditing configuration has the logger switched on. */
    public boolean isLoggerEnabled() {
        return AuditConfigurator.instance().loggerEnabled(loggerName);
    }

    /**
     * The records of the logger: numLines of them (all when not above zero), newest first when
     * reverse, between startDate and endDate (yyyy-MM-dd HH:mm:ss) when given.
     */
    public abstract IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate)
            throws AuditException;

    /** Reads the records of the logger's destination. */
    protected class AuditReader {
        public IData[] readAuditEntries(int numLines, boolean reverse, String startDate, String endDate)
                throws AuditException {
            List<Map<String, Object>> all;
            try {
                all = WmAuditingComponent.getAdministrator().read(loggerName);
            } catch (Exception e) {
                throw new AuditException(e);
            }
            // Missing or blank bounds widen to the full long range, so giving no dates returns
            // every record.
            long from = time(startDate, Long.MIN_VALUE);
            long to = time(endDate, Long.MAX_VALUE);
            List<IData> out = new ArrayList<IData>();
            for (Map<String, Object> rec : all) {
                Object ts = rec.get("AuditTimestamp");
                // A record without a numeric AuditTimestamp counts as time 0, so it is kept only
                // when the range includes 0, as it does with no start date.
                long t = ts instanceof Number ? ((Number) ts).longValue() : 0;
                if (t >= from && t <= to) {
                    IData d = IDataFactory.create();
                    IDataCursor c = d.getCursor();
                    for (Map.Entry<String, Object> e : rec.entrySet()) {
                        // Values are turned into strings; a null value stays null.
                        c.insertAfter(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
                    }
                    c.destroy();
                    out.add(d);
                }
            }
            // Reversing happens before trimming. With reverse and numLines 10, the result is the
            // last ten records of the read order, reversed.
            if (reverse) {
                Collections.reverse(out);
            }
            if (numLines > 0 && out.size() > numLines) {
                out = out.subList(0, numLines);
            }
            return out.toArray(new IData[0]);
        }

        private long time(String date, long dflt) throws AuditException {
            if (date == null || date.trim().length() == 0) {
                return dflt;
            }
            try {
                // A new formatter is made on each call because SimpleDateFormat instances are not
                // thread-safe. The date is read in the JVM default time zone, and a malformed date
                // raises an AuditException instead of being ignored.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.trim()).getTime();
            } catch (ParseException e) {
                throw new AuditException(e);
            }
        }
    }
}
