package org.bradetia.util;

import java.util.Comparator;
import java.util.Date;

import org.bradetia.directory.event.Event;

/** Orders events by their time stamp, oldest first (events without one come first). */
public class EventDateComparator implements Comparator<Event>
{
    @Override
    public int compare(Event a, Event b)
    {
        // Two events without a time stamp compare as equal. A null event itself throws.
        return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(a.getTimeStamp(), b.getTimeStamp());
    }
}
