/*
 * Wraps an EventLog as a data-model entry tied to its database instance, its context wrapper and
 * its event category. of builds a wrapper on a cache miss: the constructor puts itself into the
 * shared ConcurrentHashMap, and of then reads that entry back. lookup finds an already built
 * wrapper from a context and a category without needing an EventLog. The id, the URI and the
 * pass-through getters all come from the event category, so the category fixes which log a wrapper
 * stands for.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEventLog;

/**
 * <p>Wrapper for EventLog.</p>
 *
 */
public class DbEventLogServerImpl extends DbEntryServerImpl implements DbEventLog
{
    private static final Logger log = Logger.getLogger(DbEventLogServerImpl.class);
    private static final long serialVersionUID = 100120181021185801L;

    private final DbInstanceServerImpl dbInstance;
    private final DbContextServerImpl context;
    private final EventCategory eventCategory;
    
    public DbEventLogServerImpl(EventLog eventLog)
    {
        super(eventLog.getCreateTimestamp().toInstant(), 
              eventLog.getModifyTimestamp().toInstant());
        this.dbInstance = DbInstanceServerImpl.lookup(eventLog.getInfoDir());
        // Reuses the cached context wrapper, creating it if needed, so all logs of one context
        // share one DbContextServerImpl.
        this.context = DbContextServerImpl.of(eventLog.getContext());
        this.eventCategory = eventLog.getEventCategory();
        
        cache.put(getKey(eventLog), this);
    }

    @Transient
    public URI getURI()
    {
        // Context URI, then logs and the event type name, e.g. .../contexts/p=alpha/logs/<type
        // name>.
        return UriBuilder.fromUri(getContext().getURI())
                         .segment("logs")
                         .segment(getId())
                         .build();
    }
    
    /** the id of a DbEventLogServerImpl is the event type itself */
    @Transient
    public String getId() { return getEventType(); }
    
    @Transient
    @Override
    public DbContext getContext() { return context; }

    public String getEventType()
    {
        // Yields null instead of failing when the log has no category.
        return Optional.ofNullable(eventCategory)
                       .map(EventCategory::getName)
                       .orElse(null); 
    }
    
    public String getDescription() { return eventCategory.getDescription(); }
    
    public Map<String, StateDefinition> getStateDefinitions()
    {
        return eventCategory.getStateDefinitions();
    }
    
    @Override
    public String toString()
    {
        return "context="+(context==null?"<null>":context.getContextType()+" "+context.getContextName())
             +", eventLog="+getEventType();
    }
    
    private static final Map<String,DbEventLogServerImpl> cache = new ConcurrentHashMap<>();
    
    public static DbEventLogServerImpl of(EventLog eventLog)
    {
        if (cache.get(getKey(eventLog)) == null) new DbEventLogServerImpl(eventLog); // registers itself in the cache
        return cache.get(getKey(eventLog));
    }
    
    /**
     * Returns null when no wrapper for that context and category has been built through of yet.
     */
    public static DbEventLogServerImpl lookup(Context c, EventCategory evc)
    {
        return cache.get(getKey(c,evc));
    }
    
    private static String getKey(EventLog eventLog)
    {
        Context c = eventLog.getContext();
        return getKey(c, eventLog.getEventCategory());
    }
    
    private static String getKey(Context context, EventCategory evc)
    {
        // Context type and name are joined with '=' here, giving server
        // URI:::Project=alpha:::category name.
        return context.getInfoDir().getServerURI().toString()
             +":::"+context.getAPIClass().getSimpleName()+"="+context.getCommonName()
             +":::"+evc.getName();
    }

  

}
