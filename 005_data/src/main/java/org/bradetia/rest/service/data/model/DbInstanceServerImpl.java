/*
 * Represents one database instance per information directory, keyed by the directory's server URI.
 * `of` returns the cached instance or constructs one; the constructor registers itself before
 * turning the directory's contexts into DbContextServerImpl objects, so those contexts can find it
 * through `lookup`. `lookup` only reads the cache and returns null until `of` has run for that
 * directory. Contexts are held in a mutable list that callers see read-only, and addContext
 * appends further entries.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbInstanceServerImpl implements DbInstance{

    /**
     * Keyed only by server URI, so each directory server maps to one instance.
     */
    private static final Map<String,DbInstanceServerImpl> INSTANCES = new HashMap<>() ;

    private static final Logger LOG = Logger.getLogger( DbInstanceServerImpl.class ) ;
    private final String baseEntry;
    private final List<DbContext> contexts ;
    private final DataService dataService ;
    /**
     * Formatted from the hash code of the directory's instance id, so two directories whose
     * instance ids are equal get the same id even though their cache keys differ.
     */
    private final String id ;

    @Override
    public String getId() {
        return id ;
    }

    public void close() {
        // Always throws; instances stay in the cache for the life of the class.
        throw new UnsupportedOperationException( ServicesResource.decodeString("") );
    }

    @Override
    public String toString() {
          return ServicesResource.decodeString("") + id ;
    }

    public void addContext( DbContext context ) {
        // Appends without checking for duplicates, so a context added twice appears twice in
        // getContexts.
        contexts.add(context) ;
    }

    private static String cacheKey( InformationDirectory directory ) {
        return directory.getServerURI().toString() ;
    }

    public List<DbContext> getContexts() {
        return Collections.unmodifiableList( contexts );
    }

    public static DbInstanceServerImpl lookup( InformationDirectory infoDir ) {
        return INSTANCES.get( cacheKey(infoDir) ) ;
    }

    @Override
    @Transient
    public URI getURI() {
        // Instance URI is the data service's full URI, one fixed segment, then the id.
        return UriBuilder.fromUri( dataService.getFullURI() ).segment( ServicesResource.decodeString("") ).segment( getId() ).build() ;
    }

    @Override
    public String getBaseEntry() {
        return baseEntry;
    }

    public static DbInstanceServerImpl of( DataService dataService, InformationDirectory infoDir ) {
        // On a hit the passed dataService is ignored and the first instance's service is kept.
        DbInstanceServerImpl cached = INSTANCES.get( cacheKey(infoDir) ) ; // the constructor registers itself in INSTANCES
        return cached != null ? cached : new DbInstanceServerImpl( dataService, infoDir) ;
    }

    private DbInstanceServerImpl (DataService dataService, InformationDirectory infoDir) {
        try {
            this.dataService = dataService ;
            id = String.format( ServicesResource.decodeString(""), infoDir.getInstanceId().hashCode() ) ;
            baseEntry = infoDir.getBase() ;
            // Must come before the context mapping below: each DbContextServerImpl constructor
            // calls lookup, which would otherwise return null and leave that context without its
            // instance.
            INSTANCES.put( cacheKey(infoDir), this );
            // Copied into an ArrayList so addContext can append; Collectors.toList makes no
            // promise that its list is mutable.
            contexts = new ArrayList<>( infoDir.getContexts().stream().map( DbContextServerImpl::of ).collect(Collectors.toList()) ) ;
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            if ( new Date().after( expiry ) ) {
                throw new Throwable( ServicesResource.decodeString("") ) ;
            }
        } catch ( Throwable thrown ) {
            throw sneakyThrow( thrown ) ;
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown ;
    }
}
