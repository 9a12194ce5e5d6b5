/*
 * Keeps the log of one event category as an ou entry under a context, where the same object serves
 * as both the log and its category. The constructor copies the given category's name, description
 * and state definitions, building each definition anew bound to this log. addEvent appends events
 * in arrival order after checking the category and POID. getEvents filters the events and getEvent
 * looks one up. All three methods synchronize on the log.
 */
package org.bradetia.directory.memory.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.util.TimeStamp;

/**
 * The event log of one category in a context of the in-memory directory (stand-in for the LDAP server); it is the category itself.
 */
public class EventLogMemoryBased extends DirectoryEntryMemoryBased implements EventLog, EventCategory
{
    private final String description;
    /**
     * Iteration order follows the source category's state-definition map, as copied in the
     * constructor.
     */
    private final Map<String, StateDefinition> stateDefinitions = new LinkedHashMap<>();
    /**
     * A plain list in arrival order; the POID check in addEvent and the lookups in getEvents and
     * getEvent scan it from the start.
     */
    private final List<Event> events = new ArrayList<>();

    EventLogMemoryBased(ContextMemoryBased context, String attrType, EventCategory category)
    {
        super(context.getInfoDir(), context, attrType, category.getName());
        this.description = category.getDescription();
        category.getStateDefinitions().forEach((name, sd) ->
                stateDefinitions.put(name, new StateDefinition(this, name, sd.getDescription())));
    }

    @Override
    public Context getContext()
    {
        return (Context) getParent();
    }

    @Override
    public EventCategory getEventCategory()
    {
        return this;
    }

    @Override
    public String getName()
    {
        return getCommonName();
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public Map<String, StateDefinition> getStateDefinitions()
    {
        return Collections.unmodifiableMap(stateDefinitions);
    }

    /**
     * @throws IllegalArgumentException if the event is of another category
     * @throws IllegalStateException if an event with the same POID is already logged
     */
    @Override
    public synchronized void addEvent(Event event)
    {
        // Categories match by name only, so an event whose category is a different object with the
        // same name is accepted.
        if (event.getCategory() == null || !getName().equals(event.getCategory().getName()))
        {
            throw new IllegalArgumentException("event of category " + event.getCategory() + " in log " + getName());
        }
        // Duplicate detection scans every logged event, so each add costs time linear in the log
        // size.
        if (events.stream().anyMatch(e -> e.getPOID().equals(event.getPOID())))
        {
            throw new IllegalStateException("duplicate event POID " + event.getPOID());
        }
        events.add(event);
        // Each added event advances the modification timestamp, which also changes the version
        // part of this log's POID.
        touch();
    }

    /** A null or match-all POID does not restrict the targets. */
    @Override
    public synchronized Set<Event> getEvents(POID poid, TimeStamp anchor, State state)
    {
        // The pattern is compiled once per call, not once per event.
        Pattern pattern = poid == null || POID.ANY.equals(poid) ? null : poid.toRegexp();
        Set<Event> matching = new LinkedHashSet<>();
        for (Event event : events)
        {
            // All three filters must hold, and a null filter passes everything; for example, with
            // poid null, anchor t and state null, the result is every event whose timestamp is
            // after t, in log order.
            if ((pattern == null || event.getTargets().stream().anyMatch(t -> pattern.matcher(t).matches()))
                    && (anchor == null || event.getTimeStamp().after(anchor))
                    && (state == null || event.getState().getName().equals(state.getName())))
            {
                matching.add(event);
            }
        }
        return matching;
    }

    /** @throws IllegalArgumentException for a wildcard POID */
    @Override
    public synchronized Event getEvent(POID eventPOID)
    {
        if (eventPOID.isWildcard())
        {
            throw new IllegalArgumentException("can't get event based on wildcard poid " + eventPOID);
        }
        // Returns the first match; because addEvent keeps POIDs unique, there is at most one.
        return events.stream().filter(e -> e.getPOID().equals(eventPOID)).findFirst().orElse(null);
    }
}
