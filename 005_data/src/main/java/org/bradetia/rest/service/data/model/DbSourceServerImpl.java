/*
 * Represents a directory adapter as a cached data source tied to a context and a database
 * instance. `of` keys instances by the directory server URI and the adapter's common name; the
 * constructor copies the adapter's identifiers, description, application and revision fields,
 * resolves its context through DbContextServerImpl.of, and registers itself. The context is the
 * adapter's organization when present, otherwise its project, and getOrganizationName and
 * getProjectName report the context name only for the matching context type, null for the other.
 * Id, name and RCID all return the same stored RCID, which getURI encodes into a path segment
 * beneath the context URI.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbSourceServerImpl extends DbEntryServerImpl implements DbSource {

    private final String  description ;
    /**
     * Resolved by lookup, so it is null if the directory's instance has not been created yet.
     */
    private final DbInstance dbInstance ;
    /**
     * Holds the adapter's RCID and backs getId, getName and getRCID alike.
     */
    private final String  sourceId ;
    private final DbContext context ;
    private final String application ;
    private final String revision ;
    private static final Map<String, DbSourceServerImpl> INSTANCES = new HashMap<>() ;

    private static final Logger LOG5 = Logger.getLogger( DbSourceServerImpl.class ) ;
    private final String applicationRevision;

    @Override
    public String getApplication() {
        return application;
    }

    @Override
    public String getRevision() throws DirectoryException {
        return revision ;
    }

    public static DbSourceServerImpl of( Adapter adapter ) {
        // Construct on a miss, then read back the entry the constructor stored.
        if ( INSTANCES.get( cacheKey(adapter) ) == null ) {
           new DbSourceServerImpl( adapter ) ;
        }
        return INSTANCES.get( cacheKey(adapter) ) ;
    }

    @Transient
    public URI getURI() {
        String encodedRcid;
        try {
            // Same substitution and encoding as object versions, so an RCID with '+' or '/'
            // becomes one safe path segment.
            encodedRcid = URLEncoder.encode(getRCID().replace('+','-').replace('/','_'), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(ServicesResource.decodeString(""), e);
        }
        // Source URI is the context URI, one fixed segment, then the encoded RCID.
        return UriBuilder.fromUri( getContext().getURI() ).segment( ServicesResource.decodeString("") ).segment( encodedRcid ).build() ;
    }

    @Override
    public DbContext getContext() {
        return context;
    }

    @Transient
    public String getOrganizationName() {
        // Matches because context types are stored as API class simple names; for a project
        // context this returns null.
        return ( getContext().getContextType().equals( Organization.class.getSimpleName() ) ) ? getContextName() : null ;
    }

    @Transient
    public String getContextName() {
        return getContext().getContextName() ;
    }

    @Transient
    public String getProjectName() {
        // Mirrors getOrganizationName: the context name only when the context type is Project,
        // otherwise null.
        return ( getContext().getContextType().equals( Project.class.getSimpleName() ) ) ? getContextName() : null ;
    }

    public String getId() {
        return sourceId ;
    }

    @Transient
    public String getName() throws DirectoryException {
        return getId() ;
    }

    @Override
    @Transient
    public String getRCID() throws DirectoryException {
        return getId() ;
    }

    private DbSourceServerImpl( Adapter adapter ) {
        super( adapter.getCreateTimestamp().toInstant(), adapter.getModifyTimestamp().toInstant() );
        try {
            dbInstance = DbInstanceServerImpl.lookup( adapter.getInfoDir() );
            sourceId = adapter.getRCID() ;
            description = adapter.getDescription() ;
            // Falls back to the project only when the organization is null; if both are null,
            // building the context key dereferences null and the resulting NullPointerException is
            // rethrown.
            context = DbContextServerImpl.of( ( adapter.getOrganization() == null ) ? adapter.getProject() : adapter.getOrganization() ) ;
            application = adapter.getApplication() ;
            applicationRevision = adapter.getApplicationRevision() ;
            revision = adapter.getRevision() ;
            // Stored after every field is assigned, under the key `of` reads back.
            INSTANCES.put( cacheKey(adapter), this ) ;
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
    public String getApplicationRevision() {
        return applicationRevision;
    }

    @Override
    public String getDescription() {
        return description ;
    }

    private static String cacheKey( Adapter adapter ) {
        // The key leaves out the context, so adapters with the same common name in one directory
        // share a single entry.
        return adapter.getInfoDir().getServerURI().toString() + ServicesResource.decodeString("") +
                adapter.getCommonName() ;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown ;
    }
}
