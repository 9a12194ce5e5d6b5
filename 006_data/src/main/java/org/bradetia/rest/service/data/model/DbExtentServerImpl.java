/*
 * Wraps an IOTypeExtent as a data-model entry identified by its context wrapper and a shortened
 * type name. As with the other wrappers, of creates one on a cache miss and the private
 * constructor registers itself in the synchronized cache.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;

/**
 * main logic for an Extent
 * 
 */
public class DbExtentServerImpl extends DbEntryServerImpl implements DbExtent
{
	private static final Logger log = Logger.getLogger(DbExtentServerImpl.class);
	
        private final DbContext context;
        private final String typeName;
	
	private DbExtentServerImpl(IOTypeExtent iot)
	{
		super(iot.getCreateTimestamp().toInstant(), 
		      iot.getModifyTimestamp().toInstant());
		this.context = DbContextServerImpl.of(iot.getContext());
		// Drops the package prefix when present, so org.bradetia.binding.erm.Foo becomes Foo;
		// other type names stay whole.
		this.typeName = iot.getErmType().startsWith("org.bradetia.binding.erm.")?
			iot.getErmType().substring("org.bradetia.binding.erm.".length()):
			iot.getErmType();
		
		cache.put(getKey(iot), this);
	}

	@Transient
	@Override
        public URI getURI()
        {
            // Context URI, then xtents and the type name, e.g. .../contexts/p=alpha/xtents/Foo.
            return UriBuilder.fromUri(getContext().getURI())
                             .segment("xtents")
                             .segment(getTypeName())
                             .build();
        }

	public String getId()
	{
                // Context id and type name as a relative path, e.g. p=alpha/Foo.
                return UriBuilder.fromPath(getContext().getId())
                                 .segment(getTypeName())
                                 .build().toString();
	}
	
	@Override
	public DbContext getContext() { return context; }

	@Override
	public String getTypeName() { return typeName; }

	@Override
	public String toString() {
		return "context="+(context==null?"<null>":context.getContextType()+" "+context.getContextName())
			+", type="+typeName;
	}
	
	private static final Map<String,DbExtentServerImpl> cache = new HashMap<>();
	
	public static synchronized DbExtentServerImpl of(IOTypeExtent extent)
	{
		if (cache.get(getKey(extent)) == null) new DbExtentServerImpl(extent);
		return cache.get(getKey(extent));
	}
	
	private static String getKey(IOTypeExtent extent)
	{
		// Server URI, context common name and the full, unshortened ERM type joined with ':::'.
		return extent.getInfoDir().getServerURI().toString()
 			+":::"+extent.getContext().getCommonName()
			+":::"+extent.getErmType();
	}
}
