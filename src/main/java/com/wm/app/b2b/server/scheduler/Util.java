/*
 * Helpers for the scheduler's JDBC work: reading and writing timestamps through a UTC calendar,
 * dumping the schedule table into nested IDataMaps, finding a component's installed level, turning
 * version strings into comparable numbers, and reading minute masks. The dump goes from
 * fetchDatabase to fetchRow for each row, then to fetchValue for each column, and failures are
 * passed to handleException. Query helpers borrow a QueryTransaction, then either close it or give
 * it to Transaction.remove after a failure.
 */
package com.wm.app.b2b.server.scheduler;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /**
     * A new Calendar is built on each call, so no caller shares a mutable instance. Passed to
     * JDBC, it makes the driver treat column values that carry no zone as UTC wall-clock time
     * rather than as the JVM's default zone.
     */
    public static Calendar getUTCCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone( TimeZone.getTimeZone("UTC") );
        return cal;
    }

    public static Timestamp getUTCTimestamp( ResultSet rs, int column ) throws SQLException {
        Calendar utcCal = Util.getUTCCalendar();
        return rs.getTimestamp(column, utcCal);
    }

    public static Timestamp getUTCTimestamp( ResultSet rs, String columnName ) throws SQLException {
        Calendar utcCal = Util.getUTCCalendar();
        return rs.getTimestamp(columnName, utcCal);
    }

    public static void setUTCTimestamp( PreparedStatement ps, int column, Timestamp ts ) throws SQLException {
        Calendar utcCal = Util.getUTCCalendar();
        ps.setTimestamp( column, ts, utcCal );
    }

    /**
     * time is in epoch milliseconds; it is wrapped in a Timestamp and written the same way as the
     * Timestamp overload.
     */
    public static void setUTCTimestamp( PreparedStatement ps, int column, long time ) throws SQLException {
        Timestamp ts = new Timestamp(time);
        Calendar utcCal = Util.getUTCCalendar();
        ps.setTimestamp( column, ts, utcCal );
    }

    /**
     * Rows are keyed by their zero-based position as a string, so a three-row table gives keys
     * "0", "1" and "2". On any exception the error is logged, the transaction is removed rather
     * than closed, and null is returned, so callers must handle null.
     */
    public static IDataMap fetchDatabase() {
        IDataMap data = new IDataMap();
        QueryTransaction t = null;
        try {
            t = new QueryTransaction(ScheduleDB.dumpString());
            ResultSet rs = t.execute();
            int rowNum = 0;
            while (rs.next()) {
                IDataMap rowData = fetchRow( rs );
                data.put(String.valueOf(rowNum), rowData);
                ++rowNum;
            }
            t.close();
            return data;
        } catch (Exception e) {
            handleException( e );
            Transaction.remove(t);
        }
        return null;
    }

    public static IDataMap fetchRow( ResultSet rs ) throws SQLException {
        // Note, ignore any columns beyond the defined set
        IDataMap rowData = new IDataMap();
        // Columns are read by position, so the order of DBType.COLUMNS must match the select order
        // of the dump query. A SQL NULL is stored as a null value under its column name.
        for (int columnIndex = 1; columnIndex <= DBType.COLUMNS.length; ++columnIndex) {
            String columnName = DBType.COLUMNS[columnIndex-1]; // usage convenience (note, jdbc columns are one-based)
            Object value = fetchValue( rs, columnIndex );

            // always include that column in the result
            rowData.put(columnName, value);
        }
        return rowData;
    }

    public static Object fetchValue( ResultSet rs, int columnIndex ) throws SQLException {
        // report the actual object class returned by the jdbc driver along with its value
        Object o = rs.getObject(columnIndex); // jdbc getObject
        // A SQL NULL yields null rather than an empty map.
        if( o == null ) {
            return null;
        }

        IDataMap dm = new IDataMap(); // we are always returning an idata representation of the value
        dm.put("o.string", o.toString()); // representation of the string object
        dm.put("o.class", o.getClass().toString()); // the actual class of the java object

        // if the object is a timestamp, also report it as read with an explicit utc calendar
        // so the two interpretations can be compared
        if( o instanceof Timestamp) {
            Timestamp ts = (Timestamp) o;
            dm.put("ts.time", ts.getTime() ); // time from timestamp
            dm.put("ts.gmt", ts.toGMTString());

            // get the timestamp again but this time explicitly interpret the time as a utc time value
            Timestamp tx = Util.getUTCTimestamp(rs, columnIndex);
            dm.put("tx.time", tx.getTime()); // time from utc
            dm.put("tx.gmt", tx.toGMTString());
        }

        return dm.getIData();
    }

    /**
     * A debug line is written only when scheduler debugging is on, but the exception always goes
     * to the server error log.
     */
    public static void handleException( Exception ex ) {
        if (ScheduleManager.debugEnabled()) {
            ScheduleManager.debug("Util.fetchDatabase: exception: " + ex.getMessage());
        }
        Server.logError(ex);
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public static Boolean getBooleanProperty(String propertyName,boolean defaultValue) {
        // The argument order here is name then default, while Config takes default then name.
        return Config.getBooleanProperty(defaultValue,propertyName);
    }

    public static void updateConfig(String propertyName,Object value) {
        // The property changes in memory before the save. An IOException from the save is only
        // logged, so the running value and the saved configuration can then differ.
        Config.setProperty(propertyName,value);
        try {
            Server.saveConfiguration();
        }
        catch(IOException ioe) {
            Server.logError(ioe);
        }
    }

    public static String getInstalledComponentLevel(String desc) {
        boolean debugEnabled=ScheduleManager.debugEnabled();

        // escape single quotes so the description stays a literal
        String safeDesc = desc == null ? null : desc.replace("'", "''");
        // Only INSTALL and UNINSTALL rows are selected, newest first by event id, so the first row
        // is the latest event for this description.
        String q="SELECT COMPONENT_EVENT,COMPONENT_LEVEL "+
                    "FROM COMPONENT_EVENT "+
                    "WHERE COMPONENT_DESC = '"+safeDesc+"' "+
                        "AND (COMPONENT_EVENT = 'INSTALL' OR COMPONENT_EVENT = 'UNINSTALL') "+
                    "ORDER BY COMPONENT_EVENT_ID DESC";
        QueryTransaction t=null;
        try {
            t = new QueryTransaction(q);
            if (debugEnabled) {
                ScheduleManager.debug("t: " + t);
            }
            ResultSet r = t.execute();
            // Only the newest row counts. A component installed and then uninstalled yields null,
            // while one uninstalled and then reinstalled yields the reinstall's level. evt cannot
            // be null here because the WHERE clause matches only those two names.
            if (r.next()) {
                String evt = r.getString("COMPONENT_EVENT");
                if (debugEnabled) {
                    ScheduleManager.debug("evt: " + evt);
                }
                if (evt.equals("INSTALL")) {
                    String level = r.getString("COMPONENT_LEVEL");
                    if (debugEnabled) {
                        ScheduleManager.debug("level: " + level);
                    }
                    return level;
                } else {
                    if (debugEnabled) {
                        ScheduleManager.debug("no installed: " + desc);
                    }
                    return null;
                }
            } else {
                if (debugEnabled) {
                    ScheduleManager.debug("no components installed");
                }
                return null;
            }
        }
        catch(Exception ex) {
            if(debugEnabled) {
                ScheduleManager.debug(ex);
            }
            // On failure the transaction is removed before the exception is rethrown inside a
            // RuntimeException. The finally block still calls close on it afterwards.
            Transaction.remove(t);
            throw new RuntimeException(ex);
        }
        finally {
            if(t!=null) {
                t.close();
            }
        }
    }

    public static Long versionToNumber(String str) {
        // version strings formatted like "v123" or "123.456.789.fix123"
        String re = "v?(\\d+)(?:\\.(\\d+)(?:\\.(\\d+))?)?(?:.fix(\\d+))?";
        Pattern pat = Pattern.compile(re);
        Matcher matcher = pat.matcher(str);
        if(matcher.matches()) {
            Long number = 0L;
            // The pattern has four capture groups, and each group fills three decimal digits. For
            // example, "1.2.3.fix4" gives ((1*1000+2)*1000+3)*1000+4 = 1002003004, and "1.2" gives
            // 1002000000 because absent groups count as zero. A part of 1000 or more spills into
            // the next slot.
            int nGroups = matcher.groupCount();
            for(int i=1; i<=nGroups; i++) {
                String s = matcher.group(i);
                number = number*1000L + ((s==null || s.isEmpty()) ? 0 : Integer.valueOf(s));
            }
            return number;
        } else {
            return null;
        }
    }

    // the value returned by JDBC ResultSet.getObject() may be a BigDecimal

    public static Long getMinuteMask(ResultSet rs, int columnIndex) throws SQLException {
        // A SQL NULL is not a BigDecimal, so it falls through to getLong, which returns 0 for
        // NULL. BigDecimal.longValue drops any fraction.
        Object o = rs.getObject(columnIndex);
        if( o instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) o;
            return bd.longValue();
        } else {
            return rs.getLong(columnIndex);
        }
    }

}
