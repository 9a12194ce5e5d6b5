/*
 * Wraps one version of an information object, identified by its POID, and links it to the object
 * wrapper when one is known. A version built from an InformationObjectEntry carries timestamps and
 * its DbObjectServerImpl. One built from a bare POID has neither, and its extent is then found
 * through the ObjectManager for that POID. URI, id and toString pick their path by whether an
 * object is linked.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;

public class DbObjectVersionServerImpl<T extends BoundObjectInstance> extends DbEntryServerImpl implements DbObjectVersion<T>
{
        private static final Logger log = Logger.getLogger(DbObjectVersionServerImpl.class);

        private final DbObject dbObject;
        private final POID poid;

        public DbObjectVersionServerImpl(InformationObjectEntry ioe)
        {
                super(ioe.getCreateTimestamp().toInstant(), 
                      ioe.getModifyTimestamp().toInstant());
                this.dbObject = DbObjectServerImpl.of(ioe.getIOSlot());
                this.poid = ioe.getPOID();
        }

        public DbObjectVersionServerImpl(POID poid)
        {
                // No entry to read from, so both instants are null and no object is linked.
                super(null, null);
                this.poid = poid;
                this.dbObject = null;
        }

        @Transient
        private IOTypeExtent getIOT()
        {
                // Resolves the extent through the ObjectManager responsible for the POID, then its
                // context, then the POID's type name.
                return ObjectManager.lookupManagerByPOID(poid)
                                    .getContext()
                                    .getIOTypeExtent(poid.getTypeName());
        }

        @Transient
        public URI getURI()
        {
            final String encodedRCID;
            final String encodedVersion;
            try
            {
                // '+' and '/' in the RCID become '-' and '_' before URL encoding; the version is
                // URL-encoded unchanged.
                encodedRCID = URLEncoder.encode(poid.getRCID().replace('+', '-').replace('/', '_'),
                                                StandardCharsets.UTF_8.name());
                encodedVersion = URLEncoder.encode(poid.getVersion(),
                                                   StandardCharsets.UTF_8.name());
            }
            catch(UnsupportedEncodingException ex)
            {
                // UTF-8 must be supported by every Java platform, so this only turns the checked
                // exception into an unchecked one.
                throw new IllegalStateException("unexpected problem: missing standard encoding for UTF-8", ex);
            }
            final String encodedVkey = POID.toVkey(encodedRCID, encodedVersion);
            
            // Without an object the path is extent URI/o/name/v/vkey; with one it is object
            // URI/v/vkey, and the object URI is already extent/o/name.
            if(getObject() == null)
            {
                /*
                * No linked object, so the URI is built from the type extent
                */
                return UriBuilder.fromUri(DbExtentServerImpl.of(getIOT()).getURI())
                                 .segment("o", poid.getName())
                                 .segment("v", encodedVkey)
                                 .build();
            }
            return UriBuilder.fromUri(getObject().getURI())
                             .segment("v", encodedVkey)
                             .build();
        }

        @Transient
        public String getId() {
                // Uses the linked object's name, or the POID's name when only a POID is known.
                return (String)Optional.ofNullable(getObject()).map(o -> o.getName()).orElse(poid.getName());
        }

        @Transient
	public POID<T> getPOID() { return poid; }
	
	@Transient
	public DbObject getObject() { return dbObject; }

	@Transient
	public String getSource() { return poid.getRCID(); }
	
	public String getVersion() { return poid.getVersion(); }

	@Transient
	public String getVKey() { return poid.getVkey(); }

	@Transient
	public T getContent() { throw new UnsupportedOperationException("Not supported yet."); }

	@Override
	public String toString() {
		return (getObject() == null) ? (DbExtentServerImpl.of(getIOT()).toString()+" "+poid.getName()+" ["+poid.getVkey()+"]")
                                             : ((DbObjectServerImpl)getObject()).toString()+" ["+poid.getVkey()+"]";
	}

	// bounded cache: the oldest entries are evicted once the limit is exceeded
        public static final int MAX_CACHED_DBO_VERSIONS = 200000;
        private static final Map<String,DbObjectVersionServerImpl> cache = new LinkedHashMap<String,DbObjectVersionServerImpl>()
        {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, DbObjectVersionServerImpl> eldest)
                {
                        // The LinkedHashMap keeps insertion order, so once more than 200000
                        // versions are held, the one inserted earliest is dropped.
                        return size() > MAX_CACHED_DBO_VERSIONS;
                }
        };
	
	public static synchronized DbObjectVersionServerImpl of (InformationObjectEntry ioe)
	{
		// A missing entry, or a placeholder built from a bare POID, is replaced by a full wrapper
		// from the entry; an existing wrapper with an object is returned as is.
		return cache.compute(getKey(ioe.getPOID()),
			(k,dbov) -> (dbov == null || dbov.getObject() == null)
                                     ? new DbObjectVersionServerImpl<>(ioe)
                                     : dbov);
	}

        public static synchronized DbObjectVersionServerImpl of(POID poid)
	{
		// Keeps whatever is cached for the key, full or placeholder, and creates a placeholder
		// only when nothing is there.
		return cache.computeIfAbsent(getKey(poid), k -> new DbObjectVersionServerImpl<>(poid));
	}
	
	private static String getKey(POID poid)
	{
		// An EOL POID is keyed by its active form, so both share one cache entry.
		return poid.isEOL()?poid.toActive().getFullID():poid.getFullID();
	}
}
