package org.bradetia.directory.schema;

import java.util.Set;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.util.TimeStamp;

/** The log of all events of one category in a context. */
public interface EventLog extends DirectoryEntry
{
    Context getContext();

    EventCategory getEventCategory() throws DirectoryException;

    void addEvent(Event event) throws DirectoryException;

    /**
     * The events whose targets match a POID pattern (null: any), logged after the anchor (null: any)
     * and being in the given state (null: any).
     */
    Set<Event> getEvents(POID poid, TimeStamp anchor, State state) throws DirectoryException;

    /** The event of that POID, or null. */
    Event getEvent(POID eventPOID) throws DirectoryException;

    /**
     * All events whose targets match the pattern, whatever their time or state.
     */
    default Set<Event> getEvents(POID poid) throws DirectoryException
    {
        return getEvents(poid, null, null);
    }
}
