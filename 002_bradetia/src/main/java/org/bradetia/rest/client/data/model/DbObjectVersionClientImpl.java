package org.bradetia.rest.client.data.model;

import java.beans.Transient;

import lombok.SneakyThrows;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;

/**
 * Client-side implementation of DbObjectVersion.
 * <p>
 * Instances are cached by ID; use the static of methods to obtain them.
 * 
 * @param <T> the class of the associated binding-bound BoundObjectInstance
 * 
 * @see DbObjectClientImpl
 */
public class DbObjectVersionClientImpl<T extends BoundObjectInstance> extends ProxyLink implements DbObjectVersion<T> {

    private static final Logger log = Logger.getLogger(DbObjectVersionClientImpl.class);

    // this is always null
    private final DbObject dbObject = null;

    /**
     * Registers this instance under id and replaces any instance already mapped to it; the of
     * methods check the map first so that they do not replace one.
     */
    public DbObjectVersionClientImpl(String id) {
        super(null, null, id, null);
        cache.put(id, this);
    }

    public DbObjectVersionClientImpl(URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
        // Source is also kept locally so getSource can return it while content is unset.
        this.source = source;
        cache.put(id, this);
    }

    @Override
    @Transient
    public URI getURI() {
        // replace base URI with that from object
        return getObject()==null ? super.getURI()
                : UriBuilder.fromUri(getObject().getURI())
                        .segment("v").segment(getVKey().replace('+', '-').replace('/', '_').replace("=", "%3D"))
                        .build();
    }

    @Override
    @Transient
    public POID<T> getPOID() {
        // Without content, the href is parsed: its extent id is mapped to a Java class, and its
        // RCID and version id fill the POID together with this instance's id. An unknown extent id
        // surfaces as IllegalArgumentException carrying the href.
        if (this.content==null) {
            DataSelfURI uri = new DataSelfURI(getHref().toString());
            try {
                Class type = IOTypeExtentRESTBased.mapToJavaType(uri.getExtentId());
                return new POID(uri.getRCIDId(), type, id, uri.getVersionId());
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException("invalid type information in DbObjectVersion URI: "+getHref());
            }
        } else {
            return content.getPOID();
        }
    }

    @Override
    public DbObject getObject() {
        return dbObject;
    }

    @Override
    @SneakyThrows
    public DbContext getContext() {
        if (this.dbObject==null) {
            // no existing object to provide context
            // construct URI of DBS that should represent the object's context
            String dbovURIStr = getURI().toString();
            int index = dbovURIStr.indexOf("/xtents/");
            if (index<0) throw new IllegalStateException("unexpected object URI "+dbovURIStr);
            URI uri = UriBuilder.fromUri(dbovURIStr.substring(0, index)).build();
            return new DbContextClientProxy(new DataSelfURI(uri), null, null, null);
        } else {
            return dbObject.getContext();
        }
    }

    @Override
    public DbExtent getExtent() {
        // Builds the extent from the derived context and the POID type name, so it needs either
        // content or a parsable href.
        return this.dbObject==null ? DbExtentClientImpl.of(getContext(), getTypeName()) : this.dbObject.getExtent();
    }

    private String source; // source used to create this object or version
    @Override
    public String getSource() {
        // if the content is filled in, use source of content, otherwise use value set directly
        return this.content==null ? this.source : this.content.getPOID().getRCID();
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getTypeName() {
        return getPOID().getTypeName();
    }

    @Override
    public String getName() {
        return getPOID().getName();
    }

    private String version;
    // version to keep track of when content is not set
    @Override
    public String getVersion() {
        // Precedence is the content's POID version, then the value given to setVersion, then the
        // version parsed from the href.
        return this.content==null ? this.version==null ? getPOID().getVersion() : this.version
                : this.content.getPOID().getVersion();
    }

    @Override
    public String getVKey() {
        return getPOID().getVkey();
    }

    public void setVersion(String version) {
        this.version = version;
    }


    private Instant created;

    /**
     * Returns the creation timestamp.
     * 
     * @return the creation timestamp
     */
    @Override
    public Instant getCreated() {
        return this.created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    private Instant modified;
    /**
     * Returns the modification timestamp.
     * 
     * @return the modification timestamp
     */
    @Override
    public Instant getModified() {
        return this.modified;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    private T content;

    @Override
    public T getContent() {
        return this.content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Without an object, this prints the id alone; otherwise it prints the object followed by
        // "[source$version]".
        return getObject()==null ? getId() : getObject() + " [" + getSource() + "$" + getVersion() + "]";
    }

    /**
     * Shared by all instances regardless of T; entries stay until evict removes them.
     */
    private static final Map<String, DbObjectVersionClientImpl> cache = new HashMap<>();

    public static DbObjectVersionClientImpl lookup(String id) {
        return cache.get(id);
    }

    public static DbObjectVersionClientImpl of(URI href, String source, String id, Instant timestamp) {
        DbObjectVersionClientImpl cachedDbs = lookup(id);
        // Only a miss creates an instance, and the constructor itself stores it. On a hit, the
        // href, source and timestamp arguments are ignored.
        if (cachedDbs==null) {
            cachedDbs = new DbObjectVersionClientImpl<>(href, source, id, timestamp);
        }
        return cachedDbs;
    }

    public static DbObjectVersionClientImpl of(String id) {
        DbObjectVersionClientImpl cachedDbs = lookup(id);
        if (cachedDbs==null) {
            cachedDbs = new DbObjectVersionClientImpl<>(id);
        }
        return cachedDbs;
    }

    public static void evict(DbObjectVersion dbov) {
        // Removes by id, so whichever instance is mapped to that id is dropped, even if it is not
        // dbov itself.
        cache.remove(dbov.getId());
    }

}
