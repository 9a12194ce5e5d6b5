/*
 * Represents one information directory as a database instance of the data service, with a short
 * hex id, its base entry and the list of its contexts. Instances are shared per server URI through
 * a static cache. of returns the cached one or constructs a new one, while lookup only reads the
 * cache. The other wrappers find their instance through lookup, so of must have run for a server
 * before its contexts, sources or event logs are wrapped.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.service.data.DataService;

public class DbInstanceServerImpl implements DbInstance {

    private static final Logger log = Logger.getLogger(DbInstanceServerImpl.class);

    private final String id;

    private final String baseEntry;
    
    private final List<DbContext> contexts;

    private DataService service;
    private DbInstanceServerImpl(DataService service, InformationDirectory infoDir) {
	this.service = service;
        // Eight lower-case hex digits of the instance id's hash code; a negative hash shows as its
        // two's-complement value, e.g. -1 gives ffffffff.
        this.id = String.format("%08x", infoDir.getInstanceId().hashCode());
        this.baseEntry = infoDir.getBase();

        // Registered before the contexts are wrapped, because each DbContextServerImpl looks this
        // instance up by server URI in its constructor.
        cache.put(getKey(infoDir), this);

        // Copied into an ArrayList so addContext can append later.
        this.contexts = new ArrayList<>(infoDir.getContexts()
                                               .stream()
                                               .map(DbContextServerImpl::of)
                                               .collect(Collectors.toList()));
    }

    public void close() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Transient
    @Override
    public URI getURI()
    {
        // Service URI, then dbs and the hex id.
        return UriBuilder.fromUri(service.getFullURI())
                         .segment("dbs")
                         .segment(getId())
                         .build();
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * @return baseEntry
     */
    @Override
    public String getBaseEntry() {
        return baseEntry;
    }

    public List<DbContext> getContexts() {
        return Collections.unmodifiableList(contexts);
    }

    public void addContext(DbContext createdDBc) {
        this.contexts.add(createdDBc);
    }

    @Override
    public String toString()
    {
        return "id="+id;
    }
	
    private static final Map<String,DbInstanceServerImpl> cache = new HashMap<>();

    public static synchronized DbInstanceServerImpl of(DataService service, InformationDirectory infoDir)
    {
        DbInstanceServerImpl dbi = cache.get(getKey(infoDir)); // the constructor registers itself in the cache
        return dbi != null ? dbi : new DbInstanceServerImpl(service, infoDir);
    }
    
    public static DbInstanceServerImpl lookup(InformationDirectory infoDir)
    {
        return cache.get(getKey(infoDir));
    }

	
    private static String getKey(InformationDirectory infoDir)
    {
        return infoDir.getServerURI().toString();
    }
}
