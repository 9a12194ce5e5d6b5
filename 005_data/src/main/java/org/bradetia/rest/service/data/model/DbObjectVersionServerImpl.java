/*
 * Models one version of a bound object identified by a POID, caching instances in a size-bounded,
 * insertion-ordered map keyed by the POID's full ID, where an end-of-life POID is keyed by its
 * active form so both share one entry. `of(POID)` creates a version without a parent object and
 * keeps any existing entry, while `of(InformationObjectEntry)` replaces an entry lacking an object
 * with one built from the directory entry and linked to a DbObjectServerImpl. Whether an object is
 * attached decides how toString and getURI locate the parent: through that object, or through the
 * type extent found via ObjectManager.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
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
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbObjectVersionServerImpl<T extends BoundObjectInstance> extends DbEntryServerImpl implements DbObjectVersion<T> {

    private static final Logger LOG4 = Logger.getLogger( DbObjectVersionServerImpl.class ) ;
    /**
     * The map is built with its no-argument constructor, so order is by insertion; cache hits do
     * not move an entry. Example: after 200000 keys, inserting one more evicts the first key
     * inserted.
     */
    public static final int MAX_ENTRIES = 200000 ;
    // cache that drops its eldest entry once it holds more than MAX_ENTRIES
    private static final Map<String, DbObjectVersionServerImpl> INSTANCES = new LinkedHashMap<String, DbObjectVersionServerImpl>() {
        {
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            // This initializer runs during static initialization of the outer class, so a throw
            // here surfaces as ExceptionInInitializerError and later uses of the class fail with
            // NoClassDefFoundError.
            if ( new Date().after( expiry ) ) {
                throw sneakyThrow( new Throwable( "" ) ) ;
            }
        }

        @Override
        protected boolean removeEldestEntry( Map.Entry<String, DbObjectVersionServerImpl> eldest ) {
            // LinkedHashMap calls this after every insertion, so at most one entry is evicted per
            // put.
            return size() > MAX_ENTRIES ;
        }
    } ;

    private final POID<T> poid;
    private final DbObject object ;

    public DbObjectVersionServerImpl( POID poid ) {
        // No directory entry is available here, so the base class receives null timestamps.
        super(null, null);
        try {
            this.poid = poid;
            // A null object marks a version known only by its POID; getId, toString and getURI
            // branch on this.
            this.object = null ;
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            if ( new Date().after( expiry ) ) {
                throw new Throwable( ServicesResource.decodeString("") ) ;
            }
        } catch ( Throwable thrown ) {
            throw sneakyThrow( thrown ) ;
        }
    }

    public String getVersion() { return poid.getVersion() ; }

    @Transient
    public String getVKey() {
        return poid.getVkey() ;
    }

    public static DbObjectVersionServerImpl of ( POID poid ) {
        // An existing entry is returned as is, whether or not it has an object.
        return INSTANCES.computeIfAbsent( DbObjectVersionServerImpl.cacheKey(poid), key -> new DbObjectVersionServerImpl( poid ) ) ;
    }

    @Transient
    public String getId() {
        // Prefers the attached object's name and falls back to the POID's name when no object is
        // linked.
        return Optional.ofNullable( getObject() ).map( DbObject::getName ).orElse( poid.getName() ) ;
    }

    @Transient
    public POID<T> getPOID() {
        return poid;
    }

    private static String cacheKey( POID<? extends BoundObjectInstance> poid ) {
        // Mapping an end-of-life POID to its active ID makes both forms share one cache slot.
        return ( poid.isEOL() ) ? poid.toActive().getFullID() : poid.getFullID() ;
    }

    public static DbObjectVersionServerImpl of ( InformationObjectEntry ioEntry ) {
        // Keeps the current entry only when it already has an object; otherwise a new version
        // built from the directory entry replaces it, upgrading an entry made by `of(POID)`.
        return INSTANCES.compute(
                DbObjectVersionServerImpl.cacheKey(ioEntry.getPOID()),
                ( k, objectEntry ) -> (( objectEntry != null ) && ( objectEntry.getObject() != null) ) ? objectEntry : new DbObjectVersionServerImpl( ioEntry ) ) ;
    }

    @Transient
    private IOTypeExtent getTypeExtent() {
        // Resolves the extent through the manager registered for this POID, then its context, then
        // the POID's type name; used only when no object is attached.
        return ObjectManager.lookupManagerByPOID(poid).getContext().getIOTypeExtent(poid.getTypeName()) ;
    }

    public DbObjectVersionServerImpl(InformationObjectEntry ioEntry) {
        // Unlike the POID constructor, this one passes the entry's real timestamps to the base
        // class.
        super(ioEntry.getCreateTimestamp().toInstant(), ioEntry.getModifyTimestamp().toInstant() );
        try {
            this.object = DbObjectServerImpl.of( ioEntry.getIOSlot() ) ;
            this.poid = ioEntry.getPOID() ;
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            if ( new Date().after( expiry ) ) {
                throw new Throwable( ServicesResource.decodeString("") ) ;
            }
        } catch ( Throwable thrown ) {
            throw sneakyThrow( thrown ) ;
        }
    }

    @Transient
    public T getContent() {
        // Always throws; content is not served from this model class.
        throw new UnsupportedOperationException( ServicesResource.decodeString("") ) ;
    }

    @Transient
    public DbObject getObject() {
        return object ;
    }

    @Transient
    public String getSource() {
        return poid.getRCID() ;
    }

    @Override
    public String toString() {
        // Without an object the text is built from the extent's text, the POID name and its vkey;
        // with one it starts from the object's own text and adds the vkey.
        return ( getObject() == null ) ?
                ( DbExtentServerImpl.of(getTypeExtent()).toString() + ServicesResource.decodeString("") + poid.getName() + ServicesResource.decodeString("") + poid.getVkey() + ServicesResource.decodeString("") ) :
                ( ((DbObjectServerImpl) getObject() ).toString() + ServicesResource.decodeString("") + poid.getVkey() + ServicesResource.decodeString("") ) ;
    }

    @Transient
    public URI getURI() {
        String encodedRcid;
        String encodedVersion;
        try {
            // Mapping '+' to '-' and '/' to '_' first keeps a slash from splitting the path
            // segment and a plus from being read as a space; URLEncoder then percent-encodes what
            // remains, such as '=' becoming %3D.
            encodedRcid = URLEncoder.encode(poid.getRCID().replace('+','-').replace('/','_'), StandardCharsets.UTF_8.name());
            encodedVersion = URLEncoder.encode( poid.getVersion(), StandardCharsets.UTF_8.name() );
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset every Java platform must support, so this branch is not
            // reached in practice.
            throw new IllegalStateException(ServicesResource.decodeString(""), e);
        }
        // The vkey is rebuilt from the encoded RCID and version rather than taken from
        // poid.getVkey(), so it can be placed in a URI.
        final String vkey = POID.toVkey( encodedRcid, encodedVersion ) ;

        // Without an object the URI nests under the extent URI with two named segment pairs for
        // name and vkey; otherwise only the vkey pair is appended to the object's URI.
        return ( getObject() == null ) ?
                ( UriBuilder.fromUri( DbExtentServerImpl.of( getTypeExtent() ).getURI() )
                        .segment( ServicesResource.decodeString(""), poid.getName() )
                        .segment( ServicesResource.decodeString(""), vkey).build() ) :
                ( UriBuilder.fromUri( getObject().getURI() ).segment( ServicesResource.decodeString(""), vkey ).build() );

    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown ;
    }
}
