package org.bradetia.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/** Conversions between java.time values, Date and TimeStamp (local values use the system time zone). */
public final class DateHelper
{
    private DateHelper()
    {
    }

    /** Start of that day. */
    public static Date toDate(LocalDate date)
    {
        // atStartOfDay uses the earliest valid time of that day in the system zone, which is not
        // midnight when a daylight-saving gap starts the day.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date toDate(LocalDateTime dateTime)
    {
        // A time in a daylight-saving gap moves forward by the gap; in an overlap the earlier
        // offset is used.
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static TimeStamp toTimeStamp(Instant instant)
    {
        // Null passes through as null.
        return instant == null ? null : new TimeStamp(Date.from(instant));
    }
}
