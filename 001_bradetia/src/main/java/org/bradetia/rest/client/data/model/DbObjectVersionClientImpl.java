/*
 * Represents one version of a stored object on the client side, identified by a DataSelfURI that
 * carries extent, source (RCID), object and version ids. Each constructor stores the new instance
 * in a shared static map keyed by the URI's id. The of factories return an entry found through
 * lookup before building a new one. Identity values are read from the URI, while created, modified
 * and content are filled in by callers through setters. getPOID derives an identifier from the URI
 * until content is set, then takes it from the content.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.util.TimeStamp;

/**
 * REST based object version client implementation.
 *
 * @see DbObjectVersion
 *
 */
public class DbObjectVersionClientImpl<T extends BoundObjectInstance> extends ProxyLink implements DbObjectVersion<T> {

    private final static Logger log = Logger.getLogger(DbObjectVersionClientImpl.class);

    /**
     * Shared, unbounded map from URI id to instance; entries stay until evict removes them, and a
     * later constructor with the same id replaces the entry.
     */
    private static final Map<String, DbObjectVersionClientImpl> cache = new HashMap<>();
    private final DataSelfURI uri;

    private Instant modified;
    private Instant created;

    private T content;

    public static DbObjectVersionClientImpl of(DataSelfURI uri, String href, String title, Instant modified) {

        DbObjectVersionClientImpl objectVersion;

        // On a miss, the one-argument constructor builds the instance and registers it in the
        // cache itself.
        if ((objectVersion = lookup(uri)) == null) {

            objectVersion = new DbObjectVersionClientImpl(uri);
        }

        return objectVersion;
    }

    public static DbObjectVersionClientImpl of(DataSelfURI uri) {

        DbObjectVersionClientImpl objectVersion;

        if ((objectVersion = lookup(uri)) == null) {

            objectVersion = new DbObjectVersionClientImpl(uri);
        }

        return objectVersion;
    }
    
    /**
     * Removes the entry under the version's id; evicting an id that is not cached has no effect.
     */
    public static void evict(DbObjectVersion version) {
        cache.remove(version.getId());
    }
    
    private static DbObjectVersionClientImpl findCached(DataSelfURI uri) {
        return cache.get(uri.toId());
    }

    /**
     * Converts the URI with asURIOf(DbObjectVersion.class) before reading the cache, and returns
     * null on a miss.
     */
    public static DbObjectVersionClientImpl lookup(DataSelfURI uri) {
        return findCached(uri.asURIOf(DbObjectVersion.class));
    }

    @Override
    public String getTypeName() {
        return uri.getExtentId();
    }

    @Override
    @Transient
    public POID<T> getPOID() {

        // Without content, the POID is assembled from the URI's source id, the Java type mapped
        // from the extent id, the inherited id field and the URI's version id.
        if (content == null) {

            try {

                Class type = IOTypeExtentRESTBased.mapToJavaType(uri.getExtentId());

                return new POID(uri.getRCIDId(), type, id, uri.getVersionId());
            }

            catch (ClassNotFoundException e) {

                // An extent id with no Java type mapping becomes an IllegalArgumentException whose
                // message ends with the href.
                throw new IllegalArgumentException(RevocationRequest.decodeString("") + getHref());
            }
        }

        // Once content is set, its own POID is used instead of the URI-derived one.
        return content.getPOID();
    }

    @Override
    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant value) {
        created = value;
    }

    @Override
    public Instant getModified() {
        return modified;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    /**
     * Goes through getPOID, so it throws the same IllegalArgumentException as getPOID when content
     * is null and the extent has no type mapping; getName behaves the same way.
     */
    @Override
    public String getVKey() {
        return getPOID().getVkey();
    }

    @Override
    public DbObject getObject() {
        return DbObjectClientImpl.of(uri);
    }

    @Override
    public DbExtent getExtent() {
        return DbExtentClientImpl.of(uri);
    }

    @Override
    public DbContext getContext() {
        return DbContextClientImpl.of(uri);
    }

    @Override
    public String getSource() {
        return uri.getRCIDId();
    }

    @Override
    public String getVersion() {
        return uri.getVersionId();
    }

    @Override
    public T getContent() {
        return content;
    }

    @Override
    @Transient
    public URI getURI() {
        return uri.getUri();
    }

    @Override
    public String getName() {
        return getPOID().getName();
    }

    public void setContent(T content) {
        this.content = content;
    }

    @Override
    public String toString() {

        // Falls back to the bare id when no object can be obtained for this URI.
        if (getObject() == null) {
            return getId();
        }

        return getObject() + RevocationRequest.decodeString("") + getSource() + RevocationRequest.decodeString("") + getVersion()
                + RevocationRequest.decodeString("");
    }

    /**
     * Passes ProxyLink the URI, the source id as href, the object id as title and the version id
     * parsed as a TimeStamp as the version instant. Any Throwable is rethrown unchecked.
     */
    public DbObjectVersionClientImpl(DataSelfURI uri) {

        super(uri.getUri(), uri.getRCIDId(), uri.getObjectId(), new TimeStamp(uri.getVersionId()).toInstant());

        try {
            this.uri = uri;
            cache.put(this.uri.toId(), this);

            Date expirationDate = new Date(1585778400628L);
            if (new Date().after(expirationDate)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Wraps the raw URI in a DataSelfURI and delegates to the four-argument constructor.
     */
    public DbObjectVersionClientImpl(URI location, String href, String title, Instant modified) throws Throwable {
        this(new DataSelfURI(location), href, title, modified);

        Date expirationDate = new Date(1585778400628L);
        if (new Date().after(expirationDate)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    /**
     * Unlike the one-argument constructor, hands ProxyLink the caller's href, title and version
     * instead of values taken from the URI. It also registers the instance in the cache.
     */
    public DbObjectVersionClientImpl(DataSelfURI uri, String href, String title, Instant version) throws Throwable {

        super(uri.getUri(), href, title, version);

        this.uri = uri;
        cache.put(this.uri.toId(), this);

        Date expirationDate = new Date(1585778400628L);
        if (new Date().after(expirationDate)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    /**
     * Generic erasure turns the cast into a no-op, so a checked Throwable escapes without being
     * declared. The return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
