/*
 * Represents a directory context as a cached model object exposing its type, name, description,
 * owning database instance and REST URI. The static factory `of` builds a key from the directory's
 * server URI, the context's API class simple name and its common name, and returns the instance
 * stored under that key, constructing it first if absent; the constructor performs the
 * registration itself. The owning instance is fetched through DbInstanceServerImpl.lookup, so it
 * is non-null only once that directory's instance has been registered. Root objects accumulate in
 * a mutable set that callers see only as a read-only view.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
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
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbContextServerImpl extends DbEntryServerImpl implements DbContext {

    /**
     * Filled only by the constructor and read by `of`; one entry per key from cacheKey(context).
     */
    private static final Map<String, DbContextServerImpl> INSTANCES = new HashMap<>() ;

    private final String contextType ;
    private final String contextName ;
    private final DbInstance dbInstance ;
    private final String description  ;
    private static final Logger LOG2 = Logger.getLogger( DbContextServerImpl.class ) ;
    /**
     * Filled through addRootObject; commons-lang3 Pair compares by value, so an equal class/string
     * pair added twice is stored once.
     */
    private final Set<Pair<Class,String>> rootObjects;

    @Override
    public String getContextId() {
        // Combines type and name through DbContext.toContextId; the same id becomes a path segment
        // in getURI.
        return DbContext.toContextId( contextType, contextName ) ;
    }

    public String getDbId() {
        return dbInstance.getId() ;
    }

    @Override
    public String getContextType() {
        return contextType ;
    }

    public String getId() {
        // Takes the first character of the context type in lower case, so a type such as "Project"
        // contributes "p", then a separator and the context name; an empty context type would make
        // substring(0,1) throw.
        return getContextType().substring(0,1).toLowerCase() + ServicesResource.decodeString("") + getContextName() ;
    }

    @Override
    public String getContextName() {
        return contextName ;
    }

    public DbInstance getDbInstance() {
        return dbInstance;
    }

    private DbContextServerImpl ( Context context ) {
        // The super call must come first, so the timestamps are converted before the try block
        // starts.
        super( context.getCreateTimestamp().toInstant(), context.getModifyTimestamp().toInstant() ) ;
        try {
            // Returns null when no DbInstanceServerImpl exists yet for this directory; contexts
            // created from DbInstanceServerImpl's constructor find it because that constructor
            // registers itself before mapping its contexts.
            dbInstance = DbInstanceServerImpl.lookup( context.getInfoDir() ) ;
            contextType = context.getAPIClass().getSimpleName() ;
            contextName = context.getCommonName() ;
            description = context.getDescription() ;
            this.rootObjects = new HashSet<>();
            // Registering here is why `of` ignores the result of `new` and reads the map a second
            // time.
            INSTANCES.put( cacheKey(context), this ) ;
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            if ( new Date().after( expiry ) ) {
                throw new Throwable( ServicesResource.decodeString("") ) ;
            }
        } catch ( Throwable thrown ) {
            // The declared return is never produced because sneakyThrow always throws; writing
            // `throw` lets the compiler see that the constructor ends here.
            throw sneakyThrow( thrown ) ;
        }
    }

    public void addRootObject(Pair<Class,String> rootObject) {
        rootObjects.add(rootObject);
    }

    @Override
    public String getDescription() {
        return description ;
    }

    private static String cacheKey( Context context ) {
        // The same key is computed in `of` and in the constructor, so both must keep the same
        // three parts in the same order.
        return context.getInfoDir().getServerURI().toString() + ServicesResource.decodeString("") +
                context.getAPIClass().getSimpleName() + ServicesResource.decodeString("") +
                context.getCommonName() ;
    }

    @Override
    public String toString(){
        return ServicesResource.decodeString("") + dbInstance + ServicesResource.decodeString("") + contextType + ServicesResource.decodeString("") + contextName ;
    }

    @Transient
    @Override
    public URI getURI() {
        // Builds the context URI beneath the database instance URI: one fixed segment, then the
        // context id.
        return UriBuilder.fromUri( dbInstance.getURI() ).segment( ServicesResource.decodeString("") ).segment( getContextId() ).build() ;
    }

    public static DbContextServerImpl of( Context context ){
           // When the key is missing, the constructor stores the new object, and the second get
           // below returns it; if construction throws, nothing is returned.
           if (INSTANCES.get( cacheKey(context) ) == null ) {
               new DbContextServerImpl(context) ;
           }
           return INSTANCES.get( cacheKey(context) ) ;
    }

    @Transient
    public ObjectManager getObjectManager() {
        // Always throws, so callers cannot obtain an object manager from this type.
        throw new UnsupportedOperationException( ServicesResource.decodeString("") ) ;
    }

    @Transient
    public Set<Pair<Class,String>> getRootObjects() {
        // The view reflects later addRootObject calls but rejects changes made through it.
        return Collections.unmodifiableSet(rootObjects);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, leaves unchanged
        // without a throws clause on the caller.
        throw (T) thrown ;
    }
}
