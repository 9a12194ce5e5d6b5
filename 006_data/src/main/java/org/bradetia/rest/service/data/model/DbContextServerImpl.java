/*
 * Wraps a directory Context as a REST data-model entry and keeps one wrapper per server, context
 * type and context name. Wrappers are created only through of, which builds one on a cache miss.
 * The private constructor stores itself in the static cache, so of reads the same map again to
 * return it. Each wrapper finds its database instance through DbInstanceServerImpl.lookup. Its id
 * and URI are derived from that instance's URI plus a short type-prefixed context name. Root
 * objects are added after construction through addRootObject and handed out as a read-only view.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.directory.schema.Context;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;

/**
 * DbContext objects are created directly from Context objects and cached
 * per server, context type and context name.
 *
 */
public class DbContextServerImpl extends DbEntryServerImpl implements DbContext
{
	private static final Logger log = Logger.getLogger(DbContextServerImpl.class);

        private final DbInstance dbi;
	private final String contextType;
	private final String contextName;
	private final String description;
	private final Set<Pair<Class,String>> rootObjects;

	private DbContextServerImpl(Context ctx)
	{
		super(ctx.getCreateTimestamp().toInstant(), 
		      ctx.getModifyTimestamp().toInstant());
                // lookup only finds an instance that is already cached, so the
                // DbInstanceServerImpl for this server must have registered itself before any of
                // its contexts are wrapped.
                this.dbi = DbInstanceServerImpl.lookup(ctx.getInfoDir());
		this.contextType = ctx.getAPIClass().getSimpleName();
		this.contextName = ctx.getCommonName();
		this.description = ctx.getDescription();
		this.rootObjects = new HashSet<>();
		
		// Registering here is what lets of find this object on its second cache read.
		cache.put(getKey(ctx), this);
	}

        /**
         * @return the URI of this context below its database instance
         *
         */
        @Transient
        @Override
        public URI getURI()
        {
                // Appends two segments, so a context with id p=alpha ends in .../contexts/p=alpha
                // under the instance URI.
                return UriBuilder.fromUri(dbi.getURI())
                                 .segment("contexts")
                                 .segment(getId())
                                 .build();
        }

        public String getDbId()
        {
                return dbi.getId();
        }

        public DbInstance getDbInstance()
        {
                return dbi;
        }
        
	@Override
	public String getId()
	{
		// First letter of the type, lower-cased, then '=' and the name: type Project with name
		// alpha gives p=alpha.
		return getContextType().substring(0,1).toLowerCase()+"="+getContextName();
	}

	@Override
	public String getContextType() { return contextType; }

	@Override
	public String getContextName() { return contextName; }

	@Override
	public String getDescription() { return description; }

	@Transient
	public Set<Pair<Class,String>> getRootObjects(){ return Collections.unmodifiableSet(rootObjects); }

	public void addRootObject(Pair<Class,String> rootObj) { rootObjects.add(rootObj); }

	@Transient
	public ObjectManager getObjectManager() { throw new UnsupportedOperationException("Not supported."); }

	@Override
	public String toString() {
		return "db="+dbi+", "
			+contextType+" "+contextName;
	}
	
	private static final Map<String,DbContextServerImpl> cache = new HashMap<>();
	
	/**
	 * Synchronized because the cache is a plain HashMap shared by all callers; a later call with a
	 * context of the same key returns the first wrapper unchanged.
	 */
	public static synchronized DbContextServerImpl of(Context context)
	{
		if (cache.get(getKey(context)) == null) new DbContextServerImpl(context);
		return cache.get(getKey(context));
	}
	
	/**
	 * Server URI, type simple name and common name joined with ':::', so the same name under
	 * another type or server gets its own entry.
	 */
	private static String getKey(Context context)
	{
		return context.getInfoDir().getServerURI().toString()
			+":::"+context.getAPIClass().getSimpleName()
			+":::"+context.getCommonName();
	}
}
