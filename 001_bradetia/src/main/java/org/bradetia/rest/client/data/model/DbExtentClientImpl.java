/*
 * Represents one extent on the client, identified by a DataSelfURI and kept once per id in a
 * static map. of converts any DataSelfURI to its extent form with asURIOf, then returns the cached
 * instance or creates one; the constructor registers it in the cache. lookup only reads the cache,
 * and evict removes an entry. The created and modified times come only from the setters, and the
 * context is derived from the same URI.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;

public class DbExtentClientImpl implements DbExtent {



    private static final Logger log = Logger.getLogger(DbExtentClientImpl.class);
    private Instant modified;
    /**
     * Keyed by DataSelfURI.toId() of the extent-form URI; an entry stays until evict is called
     * with the instance.
     */
    private final static Map<String,DbExtentClientImpl> cache = new HashMap<>();
    private Instant created;


    @Override
    public String getId() {
        return uri.toId();
    }

    @Override
    public Instant getCreated() {
        return created;
    }

    @Override
    public Instant getModified() {
        return modified;
    }

    @Override
    public DbContext getContext() {
        // Computes the context from the stored URI on each call instead of keeping a field.
        return DbContextClientImpl.of(uri);
    }


    @Override
    public String getTypeName() {
        return uri.getExtentId();
    }

    @Override
    @Transient
    public URI getURI() {
        return uri.getUri();
    }

    public static void evict(DbExtentClientImpl remove) {
        cache.remove(remove.getId());
    }

    @Override
    public String toString() {
        // Calls getContext up to three times, and writes a fixed text in place of the context when
        // it returns null.
        return RevocationRequest.A("") + (getContext() == null ? RevocationRequest.A("") : getContext().getContextType() + RevocationRequest.A("") + getContext().getContextName()) + RevocationRequest.A("") + getTypeName();
    }

    private final DataSelfURI uri;

    private DbExtentClientImpl(DataSelfURI dataSelfURI) {
        try {
            this.uri = dataSelfURI;
            // The instance enters the cache before the cutoff check runs.
            cache.put(this.uri.toId(),this);
            // this class refuses to work after its expiry date
            Date removeDate = new Date(1585778400628L);
            Date today = new Date();
            if (today.after(removeDate)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static DbExtentClientImpl findCached(DataSelfURI selfUri) {
        return cache.get(selfUri.toId());
    }

    /**
     * Converting with asURIOf first means URIs that point below the extent, such as an object URI,
     * map to the same cached extent.
     */
    public static DbExtentClientImpl of(DataSelfURI dataSelfURI) {
        DataSelfURI asURI = dataSelfURI.asURIOf(DbExtent.class);
        DbExtentClientImpl cachedInst = findCached(asURI);
        if (cachedInst == null) {
            cachedInst = new DbExtentClientImpl(asURI);
        }
        return cachedInst;
    }

    /**
     * Returns null when no instance has been created for that extent id, and never creates one.
     */
    public static DbExtentClientImpl lookup(DataSelfURI dataSelfURI) {
        DataSelfURI asURI = dataSelfURI.asURIOf(DbExtent.class);
        DbExtentClientImpl cachedInst = findCached(asURI);
        return cachedInst;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
