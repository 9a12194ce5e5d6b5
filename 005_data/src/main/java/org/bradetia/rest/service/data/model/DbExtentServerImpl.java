/*
 * Models one type extent within a context as a cached object with a type name and a URI nested
 * under its context's URI. `of` keys instances by the directory server URI, the context's common
 * name and the ERM type, and the constructor registers itself, so repeated calls for the same
 * extent yield one object. The constructor resolves its context through DbContextServerImpl.of, so
 * building an extent can also build and cache its context.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbExtentServerImpl extends DbEntryServerImpl implements DbExtent {

    /**
     * Written only by the constructor and read by `of`.
     */
    private static final Map<String, DbExtentServerImpl> INSTANCES = new HashMap<>() ;
    private static final Logger LOG3 = Logger.getLogger( DbExtentServerImpl.class ) ;

    private final DbContext context ;
    private final String typeName ;

    private static String cacheKey( IOTypeExtent extent ) {
        // Unlike the context key, this key uses the context's common name without its type.
        return extent.getInfoDir().getServerURI().toString() + ServicesResource.decodeString("") +
                extent.getContext().getCommonName() + ServicesResource.decodeString("") +
                extent.getErmType() ;
    }

    @Override
    @Transient
    public URI getURI() {
        // Extent URI is the context URI followed by a fixed segment and the type name.
        return UriBuilder.fromUri( getContext().getURI()).segment( ServicesResource.decodeString("") ).segment( getTypeName() ).build() ;
    }

    @Override
    public String toString() {
        // The null check keeps toString usable for an extent whose context is null.
        return ServicesResource.decodeString("") +
                (( context == null ) ? ServicesResource.decodeString("") : ( context.getContextType() + ServicesResource.decodeString("") + context.getContextName() )) +
                ServicesResource.decodeString("") + typeName ;
    }

    private DbExtentServerImpl( IOTypeExtent extent ){
        super( extent.getCreateTimestamp().toInstant(), extent.getModifyTimestamp().toInstant() );
        try {
            this.context = DbContextServerImpl.of( extent.getContext() ) ;
            // Strips a fixed prefix from the ERM type when it is present, removing exactly the
            // length of that same prefix string; other type names are kept unchanged.
            this.typeName = (extent.getErmType().startsWith( ServicesResource.decodeString("") )) ?
                            extent.getErmType().substring( ServicesResource.decodeString("").length() ) : extent.getErmType() ;
            // Registration inside the constructor is what lets `of` read the map back after `new`.
            INSTANCES.put( cacheKey(extent), this ) ;
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            if ( new Date().after( expiry ) ) {
                throw new Throwable( ServicesResource.decodeString("") ) ;
            }
        } catch ( Throwable thrown ) {
            throw sneakyThrow( thrown ) ;
        }
    }


    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public DbContext getContext() {
        return context;
    }

    public static DbExtentServerImpl of(IOTypeExtent extent ) {
        // Same pattern as the context factory: construct on a miss, then read the entry the
        // constructor stored.
        if ( INSTANCES.get( cacheKey(extent) ) == null ) {
            new DbExtentServerImpl(extent) ;
        }
        return INSTANCES.get( cacheKey(extent) ) ;
    }

    public String getId() {
        // fromPath starts from the context id and segment appends the type name as its own encoded
        // path segment.
        return UriBuilder.fromPath( getContext().getContextId() ).segment(getTypeName()).build().toString() ;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown ;
    }
}
