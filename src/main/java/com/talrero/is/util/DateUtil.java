package com.talrero.is.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;

/**
 * This class contains utility methods for dealing with LocalDate and DateTime
 * types represented as strings instead of java.util.Date.
 *
 */
public class DateUtil
{
    /**
     * Static helpers only.
     */
    private DateUtil()
    {
        // Never instantiated
    }

    /**
     * Converts a date string in ISO format (YYYY-MM-DD) to a
     * java.util.Date object with the time set to midnight on the specified day.
     * @param dateString the relative date string in ISO format
     * @return the resulting java.util.Date object, which can be null
     */
    public static Date stringToDate(String dateString)
    {
        Date date = null;

        if (dateString != null) {
            // Accepts only the YYYY-MM-DD form; any other input makes parse throw. Midnight is
            // taken in the JVM default zone.
            LocalDate localDate = LocalDate.parse(dateString, DateTimeFormatter.ISO_LOCAL_DATE);
            date = Date.from(Instant.from(localDate.atStartOfDay(ZoneId.systemDefault())));
        }

        return date;
    }

    /**
     * Converts a date string in ISO format (yyyy-MM-dd'T'HH:mm:ss'[ ]'VV) to a
     * java.util.Date object.
     * @param datetimeString the relative date string in ISO format
     * @return the resulting java.util.Date object, which can be null
     */
    public static Date stringToDatetime(String datetimeString)
    {
        Date date = null;

        if (datetimeString != null) {

            // A zone id or an offset is optional in each accepted form, for example
            // "2020-01-01T10:00:00+02:00" or "...T10:00:00+0200".
            final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .optionalStart()                        // try to parse zone if present
                    .appendZoneOrOffsetId()
                    .optionalEnd()
                    .optionalStart()
                    .appendOffset("+HH:MM", "+00:00")       // try to parse if +HH:MM
                    .optionalEnd()
                    .optionalStart()
                    .appendOffset("+HHMM", "+0000")         // try to parse if +HHMM
                    .optionalEnd()
                    .optionalStart()
                    .appendOffset("+HH", "Z")               // try to parse if +HH
                    .optionalEnd()
                    .toFormatter();

            // A string with no zone or offset is read in the JVM default zone.
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(datetimeString, formatter.withZone(ZoneId.systemDefault()));
            date = Date.from(zonedDateTime.toInstant());
        }

        return date;
    }

    /**
     * Converts a java.util.Date object to a date string in ISO format (YYYY-MM-DD)
     * where only the date part is taken into account.
     * @param date a java.util.Date object
     * @return the resulting date string, which can be null
     */
    public static String dateToString(Date date)
    {
        String dateStr = null;

        if (date != null) {

            // The day is taken in the JVM default zone, so the same instant can give a different
            // date on a server in another zone.
            dateStr = date.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .toString();
        }

        return dateStr;
    }

    /**
     * Converts a java.util.Date object to a datetime string in ISO format (ISO_OFFSET_DATE_TIME)
     * @param datetime a java.util.Date object
     * @return the resulting date string, which can be null
     */
    public static String datetimeToString(Date datetime)
    {
        String datetimeStr = null;

        if (datetime != null) {
            // Always written in UTC, with the offset shown as "Z", whatever the server's zone.
            datetimeStr = ZonedDateTime
                    .ofInstant(datetime.toInstant(), ZoneId.of("UTC"))
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }

        return datetimeStr;
    }
}
