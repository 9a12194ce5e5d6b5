/*
 * Keeps an in-memory cache of the events of one remote event log, keyed by event POID, and answers
 * event queries from that cache alone. Events enter the cache only through addEvent, which first
 * creates them remotely, or through getEvent, which loads them on a cache miss. getEvents filters
 * the cached events, and getLastEventMap and getEventMap build their results on top of it.
 * Category metadata, state definitions and state creation are delegated to the DbEventLog client
 * object. close evicts every cached event and then the log itself.
 */
package org.bradetia.directory.rest.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.rest.client.data.model.DbEventClientImpl;
import org.bradetia.rest.client.data.model.DbEventLogClientImpl;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.util.EventDateComparator;
import org.bradetia.util.TimeStamp;

/**
 * EventLog Implementation
 *
 */

public class EventLogRESTBased extends DirectoryEntryRESTBased implements EventLog, EventCategory {

    private static final Logger log = Logger.getLogger(EventLogRESTBased.class);
    private static final long serialVersionUID = 100120180803140801L;
    /**
     * The field is transient, so it is not serialized; getEventCount and all searches see only
     * events cached since this object was built.
     */
    private transient final Map<POID,DbEvent> eventLog = new HashMap<POID,DbEvent>();

    /**
     * Constructor
     *
     * @param parent  the parent context entry
     * @param entry     the associated DbEventLog REST client object (mandatory)
     */

    public EventLogRESTBased(ContextRESTBased parent, DbEventLog entry) {
        super( parent, entry );
    }

    @Override
    public void close() {
        // Removing through the iterator empties the cache while evicting without a
        // ConcurrentModificationException; every cached value is assumed to be a
        // DbEventClientImpl.
        Iterator<Map.Entry<POID,DbEvent>> iterator = eventLog.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<POID,DbEvent> evEntry = iterator.next();
            DbEventClientImpl.evict((DbEventClientImpl)evEntry.getValue());
            iterator.remove();
        }
        // The log's own client object is evicted only after all of its events.
        DbEventLogClientImpl.evict(getDbEventLog());
    }

    public DbEventLogClientImpl getDbEventLog() {
        return (DbEventLogClientImpl)getDbEntry();
    }

    /**
     * Accessor for context info directory entry containing this object
     *
     * @return context info directory entry or null
     */

    @Override
    public ContextRESTBased getContext() {
        // The cast relies on the parent being the ContextRESTBased that the constructor requires.
        return (ContextRESTBased) getParent();
    }


    // EventLog IF

    @Override
    public EventCategory getEventCategory() throws DirectoryException {
        // The DbEventLog client object itself serves as this log's event category; addEvent
        // compares against the same object.
        return this.getDbEventLog();
    }

    // EventCategory IF

    @Override
    public String getName() {
        return this.getDbEventLog().getName();
    }

    @Override
    public String getDescription() {
        return this.getDbEventLog().getDescription();
    }

    public String getEventType() throws DirectoryException {
        return this.getDbEventLog().getEventType();
    }

    public long getEventCount() {
        return this.eventLog.size();
    }

    public Set<Event> getEvents(POID poid, TimeStamp anchor, State state) throws DirectoryException {
        long startTime = System.currentTimeMillis();
        // A null POID means no target constraint; otherwise the POID is turned into a regex once,
        // outside the loop.
        Pattern pattern = (poid == null) ? null : poid.toRegexp();
        Set<Event> matchingEvents = new HashSet<Event>();
        for (Event event : this.eventLog.values()) {
            // An event is skipped if it has no matching target, if an anchor with a positive time
            // is given and the event is not strictly after it, or if a state is given and the
            // state names differ; null arguments and an anchor of time 0 impose no constraint.
            if (pattern != null && !matchTargets(event, pattern) ||
                    anchor != null && anchor.getTime() > 0 && !event.getTimeStamp().after(anchor) ||
                    state != null && !event.getState().getName().equals(state.getName()))
                continue;
            matchingEvents.add(event);
        }
        if (log.isDebugEnabled()) {
            log.debug("event search took " + (System.currentTimeMillis() - startTime) + " ms");
            log.debug("found events " + matchingEvents);
        }
        return matchingEvents;
    }

    /**
     * matches() requires the whole target string to match, and an event with no targets never
     * matches.
     */
    private boolean matchTargets(Event event, Pattern pattern) {
        for (String target : event.getTargets()) {
            if (pattern.matcher(target).matches())
                return true;
        }
        return false;
    }

    /**
     * The latest event wins. For timestamps 10, 30 and 20 the result is the event at 30; on equal
     * timestamps the first one seen in set order stays, because after() is strict. The single
     * result is keyed by the given POID, even a wildcard one, and the map is empty when nothing
     * matches.
     */
    public Map<POID,Event> getLastEventMap(POID poid,TimeStamp after,State state) throws DirectoryException {
        Set<Event> eventSet = getEvents(poid,after,state);
        Event e_temp = null;
        TimeStamp t_temp = null;
        if (eventSet != null && eventSet.size() > 0) {
           for (Event e : eventSet) {
               if (t_temp == null) {
                   t_temp = e.getTimeStamp();
                   e_temp = e;
               } else if (e.getTimeStamp().after(t_temp)) {
                   e_temp = e;
                   t_temp = e.getTimeStamp();
               }
           }
        }
        Map<POID,Event> eventMap = new HashMap<POID, Event>();
        if (e_temp != null)
           eventMap.put(poid, e_temp);
        return eventMap;
    }

    public Map<POID,List<Event>> getEventMap(POID poid,TimeStamp after,State state) throws DirectoryException {
        List<POID<? extends Instance>> poidSet = new ArrayList<POID<? extends Instance>>();
        // A wildcard POID is expanded into concrete POIDs by an LDAP search on tgisPOID under the
        // parent context; each POID then gets its own list sorted by EventDateComparator.
        if (poid.isWildcard())
            poidSet = this.getParent().searchPOID("(tgisPOID=" + poid.toLDAPSearchExpr() + ")");
        else
            poidSet.add(poid);
        Map<POID,List<Event>> eventList = new HashMap<POID, List<Event>>();
        for (POID p : poidSet) {
            Set<Event> eventSet = getEvents(p, after, state);
            List<Event> eventsForPOID = new ArrayList(eventSet);
            Collections.sort(eventsForPOID, new EventDateComparator());
            eventList.put(p, eventsForPOID);
        }
        return eventList;
    }

    @Override
    public void addEvent(Event event) throws DirectoryException {
        // Only an EventInstance whose category is this log's DbEventLog is accepted; anything else
        // raises IllegalArgumentException.
        if (event instanceof EventInstance && event.getCategory().equals(this.getDbEventLog())) {
            EventInstance evi = (EventInstance)event;
            // The duplicate check runs before the remote create, so a POID already in the cache is
            // never created remotely a second time.
            if (this.eventLog.containsKey(evi.getPOID()))
                throw new IllegalStateException("duplicate event POID");
            DbEvent dbev = getDataClient().createEvent(new DbEventTemplate(getDbEventLog(),evi));
            // The cache key is the POID of the created remote event, not the one submitted;
            // computeIfAbsent keeps any entry already stored under that key.
            this.eventLog.computeIfAbsent(dbev.getPOID(), p -> dbev);
        } else
            throw new IllegalArgumentException("wrong type of Event object: " +  event.getClass().getName());
    }

    public Event getEvent(POID eventPOID) throws DirectoryException {
        // Wildcards are rejected because the cache and the remote lookup both need one concrete
        // POID.
        if (eventPOID.isWildcard()) {
            throw new IllegalArgumentException("can't get event based on wildcard poid");
        }
        // On a cache miss the event is fetched through the parent context's DbContext; if the
        // fetch yields null, nothing is cached and null is returned.
        Event event = this.eventLog.computeIfAbsent(eventPOID, p -> {
            return getDataClient().getDbEvent(this.getContext().getDbContext(), p);
        });
        return event;
    }

    /**
     * Accessor for states of this entry's event state machine
     *
     * @return a Map holding all State definitions this EventLog knows
     */

    @Override
    public Map<String, StateDefinition> getStateDefinitions() {
        return getDbEventLog().getStateDefinitions();
    }

    public StateDefinition getStateDefinition(String name) {
        return getDbEventLog().getStateDefinition(name);
    }

    /**
     * Accessor for State objects defined for processing this entry's events
     *
     * @param name the name of the state to create (mandatory)
     * @param progress a Map with each entry being considered a progress value for a child activity
     *                 and future progress value for the target process state
     * @return the State object with the given name
     */

    @Override
    public State createState(String name, Map<String, ?> progress) {
        return getDbEventLog().createState(name,progress);
    }

}
