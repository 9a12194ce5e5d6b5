/*
 * Wraps a single directory Event as a read-only data-model entry under an event log wrapper. Most
 * getters pass straight through to the wrapped event. getTargets rewrites each target identifier
 * into the data service's type names. Wrappers are shared through a static cache keyed by the
 * event's full POID id and filled by the synchronized of.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.util.TimeStamp;

/**
 * <p>Wrapper for Event.</p>
 *
 */
public class DbEventServerImpl extends DbEntryServerImpl implements DbEvent
{
    private static final Logger log = Logger.getLogger(DbEventServerImpl.class);
    private static final long serialVersionUID = 100120190123155001L;
    private final Event event;
    private final DbEventLogServerImpl dbEventLog;
    
    public DbEventServerImpl(DbEventLogServerImpl dbEvl, Event event)
    {
        // An event carries one timestamp, so it serves as both the creation and the modification
        // instant.
        super(event.getTimeStamp().toInstant(), 
              event.getTimeStamp().toInstant());

        this.dbEventLog = dbEvl;
        this.event = event;
    }

    @Transient
    public URI getURI()
    {
            // The event's full POID id becomes a single segment under the event log URI.
            return UriBuilder.fromUri(getDbEventLog().getURI())
                             .segment(getPOID().getFullID())
                             .build();
    }

    @Override
    public String getSource()
    {
        // The source is the RCID part of the event's POID.
        return event.getPOID().getRCID();
    }

    @Transient
    public POID getPOID()
    {
        return event.getPOID();
    }

    @Transient
    @Override
    public DbEventLogServerImpl getDbEventLog() { return dbEventLog; }

    @Transient
    public EventCategory getCategory()
    {
        return event.getCategory();
    }

    public Priority getPriority()
    {
        return event.getPriority();
    }

    @Transient
    public State getState()
    {
        return event.getState();
    }

    public String getStateName()
    {
        return event.getState().getName();
    }

    public Map<String, Object> getStateValues()
    {
        return event.getState().getValues();
    }

    public TimeStamp getTimeStamp()
    {
        return event.getTimeStamp();
    }

    public Principal getInitiator()
    {
        return event.getInitiator();
    }

    public Set<String> getTargets()
    {
        // Each target that parses as a POID has its type mapped through
        // IOTypeExtentRESTBased.mapToDataType and is returned as a full id. A target that does not
        // parse is kept verbatim. Collecting into a set merges targets that end up with the same
        // id.
        return event.getTargets()
                    .stream()
                    .map((String target) -> {
                            try {
                                    POID poid = new POID(target);
                                    return poid.withType(IOTypeExtentRESTBased.mapToDataType(poid.getType()))
                                               .getFullID();
                            } catch (InvalidOIDException ioide) {
                                    return target;
                            }
                        })
                    .collect(Collectors.toSet());
    }

    public String getDigest()
    {
        return event.getDigest();
    }

    @Override
    public String toString()
    {
        // Prints the POID name, then the source and version string in brackets joined by '$'.
        return event.getPOID().getName()+" ["+getSource()+"$"+event.getTimeStamp().getVersionString()+"]";
    }

    private static final Map<String,DbEventServerImpl> cache = new HashMap<>();
    
    /**
     * computeIfAbsent keeps the first wrapper for an event id, so a later call with a different
     * event log returns the wrapper built with the first one.
     */
    public static synchronized DbEventServerImpl of(DbEventLogServerImpl dbEvl, Event event)
    {
        return cache.computeIfAbsent(getKey(event), k -> new DbEventServerImpl(dbEvl, event));
    }
    
    private static String getKey(Event event)
    {
        return event.getPOID().getFullID();
    }

}
