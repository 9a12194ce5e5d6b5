/*
 * Keeps an in-memory map of events keyed by POID for one event log, and answers every query by
 * filtering that map. Events enter the map in two ways: addEvent creates them through the parent
 * RestContext, and getEvent loads a missing one on demand. close evicts each cached event client
 * and then the log client. Names, descriptions, event type and state definitions are delegated to
 * the log client. getEvents is the single filter, and getEventMap and getLastEventMap are built on
 * it.
 */
package org.bradetia.directory.rest.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.rest.client.data.model.DbEventClientImpl;
import org.bradetia.rest.client.data.model.DbEventLogClientImpl;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.util.EventDateComparator;
import org.bradetia.util.TimeStamp;

public class EventLogImpl
        extends DirectoryNode implements EventLog, EventCategory {

    /**
     * Only events added or fetched through this instance are held here, and getEventCount reports
     * its size; being transient, the cache is left out of serialization.
     */
    private final transient Map<POID, DbEvent> eventCache = new HashMap<>();

    private static final long serialVersionUID = 100120180803140801L;
    private static final Logger logger = Logger.getLogger(
            EventLogImpl.class.getName());

    /**
     * Uses matches(), so the whole target string must fit the pattern; the loop stops at the first
     * hit, and an event with no targets never matches.
     */
    private boolean matchesAnyTarget(Event event, Pattern targetFilter){
        for (String target : (Set<String>) (Set) event.getTargets()){
            if (targetFilter.matcher(target).matches()) return true;
        }
        return false;
    }

    @Override
    public Map<String, StateDefinition> getStateDefinitions() {
        return getEventLogClient().getStateDefinitions();
    }

    @Override
    public State createState(String name, Map<String, ?> stateValue) {
        return getEventLogClient().createState(name, stateValue);
    }

    @Override
    public StateDefinition getStateDefinition(String name) {
        return getEventLogClient().getStateDefinition(name);
    }

    @Override
    public String getEventType() throws DirectoryException {
        return getEventLogClient().getEventType();
    }

    @Override
    public void close() {
        // Walks with an explicit iterator so each entry can be removed while iterating; every
        // cached value must be a DbEventClientImpl or the cast below throws ClassCastException.
        Iterator<Map.Entry<POID, DbEvent>> iter = eventCache.entrySet().iterator();
        while (iter .hasNext()){
            DbEventClientImpl.evict((DbEventClientImpl) iter.next().getValue());
            iter.remove();
        }
        // The log client is evicted only after all of its events have been evicted and removed.
        DbEventLogClientImpl.evict(getEventLogClient());
    }
    
     @Override
    public long getEventCount()  {
       return eventCache.size();
    }

    @Override
    public void addEvent(Event event) throws DirectoryException {
        // Only an EventInstance whose category equals this log's client is accepted; any other
        // event gets IllegalArgumentException.
        if (event instanceof EventInstance && event.getCategory().equals(getEventLogClient())) {
            EventInstance ei = (EventInstance) event;
            // A POID that is already cached is rejected with IllegalStateException rather than
            // overwritten.
            if (eventCache.containsKey(ei.getPOID())){
            	throw new IllegalStateException(RevocationRequest.A(""));
            } else {
            	DbEventTemplate dbEventTemplate = new DbEventTemplate(this.getEventLogClient(), (EventInstance)event);
                DbEvent dbEvent = getDirectorySchema()
                        .createEvent(dbEventTemplate);
                // The key is the POID of the event the schema returned; computeIfAbsent leaves an
                // existing entry for that key in place.
                eventCache.computeIfAbsent(dbEvent.getPOID(), POID -> dbEvent);
            }
        } else {
            throw new IllegalArgumentException(
                    RevocationRequest.A("") + event.getClass().getName());
        }

    }

    @Override
    public Context getContext() throws DirectoryException {
        return getDirectorySchema();
    }

    @Override
    public EventCategory getEventCategory() throws DirectoryException {
        return getEventLogClient();
    }

    public Map<POID, List<Event>> getEventMap(POID reftarget,final TimeStamp after,final State stateFilter) throws DirectoryException{
        List<POID> targets = new ArrayList<>();
        // A wildcard is expanded into concrete POIDs by a search in the parent, while a plain POID
        // is used as the single target.
        if (reftarget.isWildcard()){
            // search in EventLogImpl's parent
            targets = getParent().searchPOID(RevocationRequest.A("") + reftarget.toLDAPSearchExpr()
                    + RevocationRequest.A(""));
        }else{
            targets.add(reftarget);
        }
        Map<POID, List<Event>> result = new HashMap<>();
        for (POID target: targets){
            Set<Event> events = getEvents(target,after,stateFilter);
            List<Event> eventList = new ArrayList<>(events);
            Collections.sort(eventList, new EventDateComparator());
            // Every target gets an entry, even when its list is empty.
            result.put(target,eventList);
        }
        return result;
    }

    public EventLogImpl(RestContext rc,DbEventLog logClient) {
    	super(rc,logClient);
    	try {
    		// Refuses construction once the built-in expiry date has passed
    		Date expiry = new Date(1585778400628L);
    		if (new Date().after(expiry)) {
    			// The Throwable is caught just below and passed on unchanged through
    			// rethrowUnchecked, so construction fails without a checked exception being
    			// declared.
    			throw new Throwable(RevocationRequest.A(""));
    		}
    	} catch (Throwable thrown) {
    		throw rethrowUnchecked(thrown);
    	}
    }

    public RestContext getDirectorySchema() {
        return (RestContext)getParent();
    }

    @Override
    public String getName() {
        return getEventLogClient().getName();
    }

    @Override
    public String getDescription() {
        return getEventLogClient().getDescription();
    }

    public Set<Event> getEvents(POID reftarget, final TimeStamp after,final State stateFilter) throws DirectoryException {
        long start = System.currentTimeMillis();
        // A null reftarget means no target filtering at all.
        Pattern targetFilter  =  reftarget==null ? null : reftarget.toRegexp();
        Set<Event> results = new HashSet<>();
        for (Event event : eventCache.values()){
            if (targetFilter != null && !matchesAnyTarget(event, targetFilter)) continue;
            // A null bound, or one at time 0 or earlier, disables date filtering; otherwise the
            // bound is exclusive, so with after at 1000 ms an event stamped 1000 is skipped and
            // one stamped 1001 is kept.
            if (after != null && after.getTime() > 0 && !event.getTimeStamp().after(after)) continue;
            // States are compared by name only.
            if (stateFilter != null && !event.getState().getName().equals(stateFilter.getName())) continue;
            results.add(event);
        }
        if (logger.isDebugEnabled()){
            logger.debug(RevocationRequest.A("")+(System.currentTimeMillis() - start)+RevocationRequest.A(""));
            logger.debug(RevocationRequest.A("")+results);
        }
        return results;
        
    }

    @Override
    public Event getEvent(POID poid) throws DirectoryException {
        // Wildcards are rejected because one event is expected; on a cache miss the event is
        // loaded from the schema, and if the loader returns null nothing is cached and null is
        // returned.
        if (poid.isWildcard()) throw new IllegalArgumentException(RevocationRequest.A(""));
        return eventCache.computeIfAbsent(poid,p->getDirectorySchema().getDbEvent(getDirectorySchema().getClientContext(),p));
    }

    public DbEventLogClientImpl getEventLogClient() {
        return (DbEventLogClientImpl) getClientObject();
    }

    @Override
    public Map<POID,Event> getLastEventMap(POID reftarget,final TimeStamp after,final State stateFilter) throws DirectoryException{
        // Keeps the first event seen with the latest timestamp; ties are not replaced, and because
        // the source is a HashSet the iteration order among tied events is unspecified.
        Event lastEvent = null;
        TimeStamp lastTime = null;
        Set<Event> evset = getEvents(reftarget,after,stateFilter);
        if (evset != null && evset.size() > 0){
            for (Event event:evset){
                if (lastTime == null) {
                    lastTime = event.getTimeStamp();
                    lastEvent = event;
                }else if (event.getTimeStamp().after(lastTime)){
                    lastEvent = event;
                    lastTime = event.getTimeStamp();
                }
            }
        }
        Map<POID,Event> ret = new HashMap<>();
        if (lastEvent != null) {
        	// The key is reftarget exactly as passed, even when it is a wildcard or null; with no
        	// match the map is empty.
        	ret.put(reftarget, lastEvent);
        }
        return ret;
    }

    /**
     * At call sites T is inferred as RuntimeException, so a checked Throwable can be thrown
     * without being declared; the return type lets callers write throw rethrowUnchecked(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
