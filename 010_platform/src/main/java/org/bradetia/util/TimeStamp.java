package org.bradetia.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/** A point in time (a java.sql.Timestamp) that names an object version; its version string is {@code yyyyMMddHHmmssSSS} in UTC. */
public class TimeStamp extends Timestamp
{
    private static final long serialVersionUID = 1L;

    /**
     * UTC, so an instant gives the same version string on every machine. Precision is
     * milliseconds; anything finer is cut off.
     */
    static final DateTimeFormatter VERSION_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);

    /** Now. */
    public TimeStamp()
    {
        super(System.currentTimeMillis());
    }

    public TimeStamp(Date date)
    {
        // Only the milliseconds of date are kept; the finer nanos of a Timestamp argument are
        // lost.
        super(date.getTime());
    }

    /** The time stamp a {@link #getVersionString()} text names; DateTimeParseException for other text. */
    public static TimeStamp fromVersionString(String versionString)
    {
        // Instant.from works only because the formatter carries the UTC zone. Text of another
        // length or with non-digits throws DateTimeParseException.
        return new TimeStamp(Date.from(Instant.from(VERSION_FORMAT.parse(versionString))));
    }

    public String getVersionString()
    {
        return VERSION_FORMAT.format(toInstant());
    }
}
