/*
 * Wraps a directory IOSlot as a named object inside its extent wrapper, which the constructor
 * obtains or builds through DbExtentServerImpl.of. Wrappers are cached by the slot's full POID id
 * in a ConcurrentHashMap.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;

public class DbObjectServerImpl extends DbEntryServerImpl implements DbObject
{
	private static final Logger log = Logger.getLogger(DbObjectServerImpl.class);

	private final DbExtent extent;
	private final String name;
	
	public DbObjectServerImpl(IOSlot ioslot)
	{
		super(ioslot.getCreateTimestamp().toInstant(), 
		      ioslot.getModifyTimestamp().toInstant());
		this.extent = DbExtentServerImpl.of(ioslot.getExtent());
		this.name = ioslot.getCommonName();
	}

	@Transient
	@Override
        public URI getURI()
        {
            // Extent URI, then o and the object name, e.g. .../xtents/Foo/o/<name>.
            return UriBuilder.fromUri(getExtent().getURI())
                             .segment("o")
                             .segment(getName())
                             .build();
        }
        

	@Transient
	public String getId() { return name; }

	public String getTypeName() { return getExtent().getTypeName(); }

	@Transient
	public DbExtent getExtent() { return extent; }

	@Override
	public String getName() { return name; }

	@Override
	public String toString() {
		return this.getContext().toString()+" "+getTypeName()+" "+name;
	}

	private static final Map<String,DbObjectServerImpl> cache = new ConcurrentHashMap<>();
	
	public static DbObjectServerImpl of(IOSlot ioslot)
	{
		// computeIfAbsent builds the wrapper only on the first request for a POID id. Unlike the
		// context and extent wrappers, the constructor does not register itself, so direct
		// construction bypasses the cache.
		return cache.computeIfAbsent(getKey(ioslot), k -> new DbObjectServerImpl(ioslot));
	}
	
	private static String getKey(IOSlot ioSlot)
	{
		return ioSlot.getPOID().getFullID();
	}
}
