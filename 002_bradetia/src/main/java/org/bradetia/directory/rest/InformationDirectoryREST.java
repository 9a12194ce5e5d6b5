package org.bradetia.directory.rest;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.OIDException;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.X500EntryLink;
import org.bradetia.directory.AdapterAccessPoint;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryEntryFactory;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.archive.Archive;
import org.bradetia.directory.rest.schema.AdapterRESTBased;
import org.bradetia.directory.rest.schema.ContextRESTBased;
import org.bradetia.directory.rest.schema.DirectoryEntryRESTBased;
import org.bradetia.directory.rest.schema.DomainComponentObjectRESTBased;
import org.bradetia.directory.rest.schema.InformationObjectEntryRESTBased;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.OrganizationalUnit;
import org.bradetia.directory.schema.Person;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.jdict.BindingException;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetImpl;
import org.bradetia.jeb.ObjectSetVerifier;
import org.bradetia.jeb.tgeb.ObjSet;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.validation.ValidationReport;

/**
 * Implementation of access to the Information Directory through a REST service.
 *
 */
public class InformationDirectoryREST extends InformationDirectory {

    private final static Logger log = Logger.getLogger(InformationDirectoryREST.class);

    public final static String URI_SCHEME_1 = "http";
    public final static String URI_SCHEME_2 = "https";

    public final static String URI_DB_PREFIX_1 = URI_SCHEME_1 + "://";
    public final static String URI_DB_PREFIX_2 = URI_SCHEME_2 + "://";

    private static final DirectoryEntryFactory entryFactory = new RestDirectoryEntryFactoryImpl();

    /**
     * Group 1 is the service root: "/data/v" plus a version number, with anything after it
     * ignored. For "/data/v2/dbs/dc=x", group 1 is "/data/v2".
     */
    private static final Pattern URI_SERVICE_PATTERN = Pattern.compile( "(/data/v\\d+)/?.*" );
    /**
     * Group 2 is the domain: a part after a slash, optionally preceded by "dbs/", that either
     * starts with "dc=" or consists only of digits and lowercase a to f. One trailing slash is
     * allowed. For "/data/v2/dbs/3fa9/", group 2 is "3fa9". Uppercase hex digits do not match.
     */
    private static final Pattern URI_DOMAIN_PATTERN = Pattern.compile( ".*/(dbs/)?(dc=.+|[\\dabcdef]+)/?" );

    private final DataClient dataClient;

    private String domain;
    private DomainComponentObjectRESTBased baseEntry;

    private DbInstance dbInstance;


    /**
     * Creates a new Directory instance that uses the given server URI as the root locator
     * for queries.
     *
     * @param registryId    global unique registry ID
     * @param serverURI     server URI of the REST data service including the domain
     * @param userId        user name for authentication as specified in registration
     * @param credentials   credential (secret/password) for authentication as specified in registration
     */
    public InformationDirectoryREST( String registryId, URI serverURI, String userId, char[] credentials ) {

        // sanitizeURI has to be static because it runs inside the super call, before this instance
        // exists. Parameters after ';' are dropped before the base class stores the URI.
        super( registryId, sanitizeURI( serverURI ), userId, credentials );

        try {
            // The path comes from the sanitized URI, so a ";..." suffix cannot reach the domain.
            // Both patterns must match the whole path, or construction fails.
            final String path = getServerURI().getPath();
            final Matcher m1 = URI_SERVICE_PATTERN.matcher( path );
            final Matcher m2 = URI_DOMAIN_PATTERN.matcher( path );
            if ( !m1.matches() ) throw new IllegalArgumentException( "invalid server URI " + serverURI );
            if ( !m2.matches() ) throw new IllegalArgumentException( "invalid server URI " + serverURI );

            final String serviceURI = serverURI.getScheme() + "://" + serverURI.getAuthority() + m1.group( 1 );
            domain = m2.group( 2 );

            dataClient = DataClient.getInstance( new URI( serviceURI ), null );

            dbInstance = dataClient.getDbInstance( domain );
            // This guards the cast below, because the base entry needs the client implementation
            // type.
            if ( !( dbInstance instanceof DbInstanceClientImpl ) )
                throw new IllegalStateException( "cannot construct a valid DbInstance client implementation" );
            baseEntry = new DomainComponentObjectRESTBased( this, (DbInstanceClientImpl) dbInstance );
            registerBase( this );

            // Contexts are created with the base entry as their parent, so this step must follow
            // its creation. The loop runs over a copy of the instance's context list.
            List<DbContext> contextsInInstance = new ArrayList<>(dbInstance.getContexts());
            for ( DbContext context : contextsInInstance )
                switch ( context.getContextType() ) {
                    case "Organization" :
                        final Organization org = entryFactory.newOrganization( baseEntry, context.getContextName(), null );
                        registerContextByName( org );
                        break;

                    case "Project" :
                        final Project project = entryFactory.newProject( baseEntry, context.getContextName(), null );
                        registerContextByName( project );
                        break;

                    default : throw new UnsupportedOperationException( "unknown context of type " + context.getContextType() );
                }

        }
        catch ( URISyntaxException ex ) {
            // Only the construction of the service URI can raise this exception.
            throw new IllegalArgumentException( "invalid service URI " + serverURI, ex );
        }

    }

    /**
     * Removes any parameters possibly included in the string uri to be used as
     * REST service base locator
     *
     * @param serverURI     service URI to be sanitized
     * @return              a sanitized URI, only including the http URI schemes.
     */
    private static URI sanitizeURI( URI serverURI ) {
        final String serverURIStr = serverURI.toString();
        if ( !serverURIStr.startsWith( URI_DB_PREFIX_1 ) && !serverURIStr.startsWith( URI_DB_PREFIX_2 ) ) 
            throw new IllegalArgumentException( "invalid REST service URI " + serverURI );
        final int index = serverURIStr.indexOf( ';' );
        try {
            return index > -1
                    ? new URI( serverURIStr.substring( 0, index ) ) 
                    : serverURI;
        }
        catch ( URISyntaxException ex ) {
            throw new IllegalStateException( "cannot clean up server URI " + serverURI + " to a valid cleaned URI", ex );
        }
    }
    
    /**
     * Closes the connection to the data service
     */
    @Override
    public void close() {
        // Every registered context and adapter must be the REST-based type. An entry of another
        // type makes the cast throw and leaves the remaining ones open.
        for ( Context registeredContext : getRegisteredContexts() ) {
            final ContextRESTBased context = (ContextRESTBased) registeredContext;
            context.close();
        }
        for ( Adapter registeredAdapter : getRegisteredAdapters() ) {
            final AdapterRESTBased adapter = (AdapterRESTBased) registeredAdapter;
            adapter.close();
        }
        // Children close first, then the instance, the base entry and the base class, and the data
        // client last. These fields are cleared, so a second close fails here with
        // NullPointerException.
        dbInstance.close();
        dbInstance = null;
        
        baseEntry.close();
        baseEntry = null;
        super.close();
        // The base is unregistered only while the client is still active. Otherwise everything
        // above is already closed when the exception is thrown.
        if ( dataClient.isActive() ) {
            dataClient.close();
            unregisterBase( this );
        }
        else
            throw new IllegalStateException( "InformationDirectory is not longer connected" );
    }

    public DataClient getDataClient() {
        return dataClient;
    }
    
    public DbInstance getDbInstance() {
        return dbInstance;
    }
    
    /**
     * Returns the provider of the Information Directory (REST).
     *
     * @return      provider
     */
    public InformationServer.Provider getProvider() {
        return InformationServer.Provider.REST;
    }

    /**
     * Returns a base string representing the directory or registry of this instance
     * of the Information Directory.
     *
     * @return      the domain
     */
    public String getBase() {
        return domain;
    }
    
    public String getInstanceId() {
        return dbInstance.getId();
    }

    /**
     * {@inheritDoc }
     */
    public DirectoryEntry getBaseEntry() {
        return baseEntry;
    }

    /**
     * {@inheritDoc }
     */
    public List browse( String query ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public List browse( POID poid ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public List<InformationObjectEntry> browse( DirectoryEntry base, POID poid )
            throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Returns the entry of the Information Object with POID {@code poid}.
     *
     * @param baseEntry     base entry
     * @param poid          POID of searched object
     * @return              registered Information Object
     */
    public InformationObjectEntry getInformationObjectEntry( DirectoryEntry baseEntry, POID poid )
            throws DirectoryException {
        // Fetching a single entry needs a concrete POID, so wildcard and version-condition POIDs
        // are rejected. The base entry is only type-checked; the lookup goes through the context
        // that owns the POID's RCID.
        Objects.requireNonNull( poid, "poid" );

        if ( poid.isWildcard() )
            throw new DirectoryException( "can't get specific object based on wildcard POID " + poid );
        if ( poid.isVC() )
            throw new DirectoryException( "can't get specific object based on version condition POID " + poid );
        if ( !( baseEntry instanceof DirectoryEntryRESTBased ) )
            throw new IllegalArgumentException( "base entry is not matching this provider" );

        final ContextRESTBased context = (ContextRESTBased) getContextByRCID( poid.getRCID() ); // to know to which db instance we are talking
        if ( context == null ) {
            throw new DirectoryException( "can't determine context for poid: " + poid );
        }
        try {
            return context.getIOEntry( poid );
        }
        catch ( ClassCastException ex ) {
            throw ex;
        }
    }

    /**
     * {@inheritDoc }
     */
    public InformationObjectEntry getInformationObjectEntry( POID poid ) throws DirectoryException {
        return getInformationObjectEntry( getBaseEntry(), poid );
    }

    /**
     * {@inheritDoc }
     */
    public List<InformationObjectEntry> getInformationObjectEntryVersions( DirectoryEntry base, POID poid )
            throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public InformationObjectEntry getInformationObjectEntryWithExt( DirectoryEntry base, POID poid )
            throws DirectoryException {
        // Returns null when no entry exists. Otherwise returns the latest extension if there is
        // one, else the entry itself.
        final InformationObjectEntry ioe = getInformationObjectEntry( base, poid );
        if ( ioe == null ) return null;
        final InformationObjectEntry ioeExt = ioe.getLastExtension();
        return ioeExt != null
                ? ioeExt
                : ioe;
    }

    /**
     * {@inheritDoc }
     */
    public InformationObjectEntry getInformationObjectEntryWithExt( POID poid )
            throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public IOTypeExtent getIOTypeExtent( Context context, String typeName )
            throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public IOSlot getIOSlot( IOTypeExtent extent, String name ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public IOSlot getIOSlot( POID poid ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public List<ContextRESTBased> getContexts() throws DirectoryException {
        // Each call fetches all contexts from the service. Contexts already registered are reused,
        // and unknown ones are created with the service's description and then registered.
        final List<DbContext> dbContexts = dataClient.getDbContexts();
        final List<ContextRESTBased> contexts = new ArrayList<>();
        for ( DbContext dbContext : dbContexts ) {
            final String contextTypeName = dbContext.getContextType();
            // The lookup type is chosen case-insensitively, and any type other than Project is
            // looked up as Organization. Creation below matches exact names, so an unregistered
            // type such as "project" ends in UnsupportedOperationException.
            final Class<? extends Context> contextType = contextTypeName.equalsIgnoreCase( Project.class.getSimpleName() )
                    ? Project.class
                    : Organization.class;
            final String contextName = dbContext.getContextName();

            ContextRESTBased context = (ContextRESTBased) lookupContextByTypeAndName( contextType, contextName );
            if ( context == null ) {
                if ( dbContext.getContextType().equals( Project.class.getSimpleName() ) ) {
                    context = (ContextRESTBased) entryFactory.newProject( baseEntry, dbContext.getContextName(), dbContext.getDescription() );
                }
                else if ( dbContext.getContextType().equals( Organization.class.getSimpleName() ) ) {
                    context = (ContextRESTBased) entryFactory.newOrganization( baseEntry, dbContext.getContextName(), dbContext.getDescription() );
                }
                else
                    throw new UnsupportedOperationException( "unknown type of context " + dbContext.getContextType() );
                registerContextByName( context );
            }
            contexts.add( context );
        }
        return contexts;
    }

    /**
     * {@inheritDoc }
     */
    public List<Project> getProjects() throws DirectoryException {
        // This goes through getContexts, so every call queries the service.
        return getContexts().stream()
                .filter( c -> c instanceof Project )
                .map( Project.class::cast )
                .collect( Collectors.toList() );
    }

    
    /**
     * {@inheritDoc }
     */
    @Override
    public Project getProjectByName( String projectName ) throws DirectoryException {
        return lookupProjectByName( projectName );
    }
    
    @Override
    public Organization getOrganizationByName( String orgName ) throws DirectoryException {
        return lookupOrganizationByName( orgName );
    }

    /**
     * {@inheritDoc }
     */
    public List<Product> getProducts( Context context ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public List<Organization> getOrganizations() throws DirectoryException {
        return getContexts().stream()
                .filter( c -> c instanceof Organization )
                .map( Organization.class::cast )
                .collect( Collectors.toList() );
    }

    /**
     * {@inheritDoc }
     */
    public List<Organization> getOrganizations( DirectoryEntry baseEntry ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public List<OrganizationalUnit> getOrganizationalUnits( DirectoryEntry baseEntry )
            throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * {@inheritDoc }
     */
    public List<Person> getPersons( DirectoryEntry baseEntry ) throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    /**
     * {@inheritDoc }
     */
    public List<Adapter> getAdapters() throws DirectoryException {
        // Sources are fetched for this instance's base entry on every call. An adapter already
        // registered under the source ID is reused. Otherwise a publisher adapter is built with
        // the source ID passed twice, using the context found by the source's context type and
        // name.
        final List<DbSource> dbSources = dataClient.getDbSources( dbInstance.getBaseEntry() );
        final List<Adapter> adapters = new ArrayList<>();
        for ( DbSource dbSource : dbSources ) {
            final Adapter registeredAdapter = lookupAdapterByRCID( dbSource.getId() );
            if ( registeredAdapter != null )
                adapters.add( registeredAdapter );
            else {
                final DbContext dbContext = dbSource.getContext();
                final String contextTypeName = dbContext.getContextType();
                // This uses the same case-insensitive mapping as getContexts: any type other than
                // Project is treated as Organization.
                final Class<? extends Context> contextType = contextTypeName.equalsIgnoreCase( Project.class.getSimpleName() )
                        ? Project.class
                        : Organization.class;
                final String contextName = dbContext.getContextName();
                final Context context = getContextByTypeAndName( contextType, contextName );
                AdapterRESTBased newAdapter = (AdapterRESTBased) entryFactory.newAdapter( baseEntry, dbSource.getId(), dbSource.getId(), null, null, null, null, null, null, null, null,
                        AdapterType.PUBLISHER, context, null, null );
                adapters.add( newAdapter );
            }
        }
        return adapters;
    }

    public DirectoryEntryFactory getEntryFactory() {
        return entryFactory;
    }

    @Override
    public Organization createOrganization( DirectoryEntry parent, String name, String description ) {
        // The context is created on the service first. If that call throws, no local entry is
        // made.
        dataClient.createDbContext(
                dbInstance, Organization.class.getSimpleName(), name, description );
        final Organization newOrg = super.createOrganization( parent, name, description );
        // The table is keyed by name alone, so an Organization and a Project with the same name
        // replace each other here.
        contextByNameTable.put( name, newOrg );
        return newOrg;
    }
    
    @Override
    public Project createProject( DirectoryEntry parent, String name, String description ) {
        dataClient.createDbContext(
                dbInstance, Project.class.getSimpleName(), name, description );
        final Project newProject = super.createProject( parent, name, description );
        contextByNameTable.put( name, newProject );
        return newProject;
    }

    /**
     * RCIDs come from the data service; createAdapter takes them from the source it creates.
     */
    protected boolean usingRemoteRCIDGenerator() {
        return true;
    }

    @Override
    protected Adapter createAdapter( AdapterAccessPoint adapterAP, Context context, String adapterHost )
            throws DirectoryException {

        // The source is created remotely before the local adapter. Its ID becomes the RCID, which
        // lockRCID fixes before the base class builds the adapter.
        final DbSource dbSource = dataClient.createDbSource(
                ( (ContextRESTBased) context ).getDbContext(),
                adapterAP.getDescription(),
                adapterAP.getApplication(),
                adapterAP.getApplicationRevision(),
                adapterAP.getRevision() );
        // the RCID is assigned by the data service
        adapterAP.setRCID( dbSource.getId() );
        adapterAP.lockRCID();
        final Adapter adapter = super.createAdapter( adapterAP, context, adapterHost );
        return adapter;
    }

    /**
     * Holds the verification state last reported in the log, so the info message appears only when
     * the verifyOS property changes between calls.
     */
    private final AtomicBoolean verifyEnabled = new AtomicBoolean( false );

    /**
     * Publishes the IO object and its dependencies to the given context.
     * This IO is made available to any requestor.
     *
     * @param io            information object to publish
     * @param basePOID      base POID for the data service (maybe RCID)
     * @param os            object set of the information object
     * @param c             context of publication
     * @return              entry in Information Directory (context)
     */
    public InformationObjectEntry advertise( InformationObject io, POID basePOID, ObjectSet os, Context c )
            throws DirectoryException, BindingException, OIDException {
        final ContextRESTBased context = (ContextRESTBased) c;
        try {
            // The POID's RCID must resolve to a context with the same DBID as c. A missing
            // context, a different context, or no entry for the RCID is reported as
            // IllegalArgumentException.
            Context contextByRCID = getContextByRCID( io.getPOID().getRCID() );
            if ( contextByRCID == null || !contextByRCID.getDBID().equals( c.getDBID() ) )
                throw new IllegalArgumentException( "RCID " + io.getPOID().getRCID()
                        + " of InformationObject does not refer to specified context " + c.getCommonName() );
        } catch ( NoEntryFoundException e ) {
            throw new IllegalArgumentException( "RCID " + io.getPOID().getRCID()
                    + " of InformationObject does not refer to a valid registered Adapter", e );
        }

        // The property is read on every call. Only a whole value of "true", "1" or "yes", in any
        // case, enables verification; an unset property or any other value disables it.
        boolean doVerify = System.getProperty( "verifyOS", "false" ).matches( "(?i)true|1|yes" );
        // The swap succeeds only when the stored state differs from doVerify. Starting from false,
        // a first call with verification off logs nothing, while the first call with it on logs
        // "enabled".
        if ( verifyEnabled.compareAndSet( !doVerify, doVerify ) )
            log.info( "ObjectSet verification is " + ( doVerify ? "" : "not " ) + "enabled" );

        if ( doVerify ) {
            ValidationReport<POID> report = ObjectSetVerifier.verify( os );
            if ( report.hasErrors() ) {
                if ( log.isDebugEnabled() )
                    try {
                        os.save( System.out );
                    } catch ( IOException ignored ) {
                    }
                throw new IllegalArgumentException( "verification for " + io.getPOID() + " reported errors: " + report );
            }
        }

        if ( log.isDebugEnabled() )
            log.debug( "advertizing IO " + io.getPOID() + " in context " + c.getDBID() );

        // The source handle is derived from the RCID of the IO's POID.
        final DbSourceClientImpl dbSource = DbSourceClientImpl.of( io.getPOID().getRCID() );
        // With no base POID, a new object version is created on the service for this context and
        // source, then entered into the context.
        if ( basePOID == null ) {
            final DbObjectVersion dbov = dataClient.createObjectVersion( io, ( (ContextRESTBased) c ).getDbContext(), dbSource );
            final InformationObjectEntryRESTBased ioe = context.addIOEntryIfAbsent( dbov );
            // This works on the IO's own object set, not on the os argument. An empty key set gets
            // the IO as its only key.
            final ObjectSetImpl osImpl = io.getObjectSet().getImplementation();
            if ( osImpl.getKeySet().isEmpty() )
                osImpl.setKeySet( Collections.singleton( io ) );
            // Only ObjSet implementations are locked after publication; other implementations keep
            // their state.
            if ( osImpl instanceof ObjSet )
                ( (ObjSet) osImpl ).setState( ObjectSetImpl.State.locked );

            return ioe;
        }

        throw new UnsupportedOperationException( "not implemented" );
    }

    /**
     * Publishes a list of IO objects to the given context.
     * These IOs are made available to any requestor.
     *
     * @param infoObjects   list of objects to publish
     * @param includeOS     whether the object set of each object is published as well
     * @param context       context of publication
     * @return              list of entries in Information Directory
     */
    public List<InformationObjectEntry> advertise(
        Collection<InformationObject> infoObjects,
        boolean includeOS,
        Context context)
    {
        // Objects are published one by one in the collection's iteration order, and includeOS
        // false passes a null object set. An exception stops the loop, and entries already
        // published are not undone here.
        final List<InformationObjectEntry> pObjs = new ArrayList<>();
        for ( InformationObject io : infoObjects ) {
            pObjs.add( advertise( io, includeOS ? io.getObjectSet() : null, context ) );
        }
        return pObjs;
    }

    /**
     * Publishes an X500 entry link to the given context. Not supported by this provider.
     *
     * @param x500obj the x500 object
     * @param os      object set for the x500 object
     * @param c       context of publication
     * @return entry in Information Directory
     */
    public DirectoryEntry advertise( X500EntryLink x500obj, ObjectSet os, Context c )
            throws DirectoryException, BindingException, OIDException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }
    
    /**
     * Retires a Information Object from the registry of Information Objects.
     *
     * @param poid      POID of object to be removed
     * @param rcid      RCID of requesting adapter
     * @param creator   creator of request
     * @return          retired entry of Information Object
     */
    public DirectoryEntry retire( POID poid, String rcid, String creator )
            throws DirectoryException {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Retires the Information Object in the context determined by the RCID of its POID.
     *
     * @param poid      POID of object to be removed
     * @param rcid      RCID of requesting adapter
     * @param creator   creator of request
     * @param productContext product context
     * @param effectivity Effectivity range specifying from when on an
     *                  object is valid in the specified compatibility context (product)
     * @return          retired entry of Information Object
     */
    public DirectoryEntry retire( POID poid, String rcid, String creator,
                                  Product productContext, Effectivity effectivity )
            throws DirectoryException {

        // The context is found from the RCID of the POID. The rcid argument is only passed on.
        final ContextRESTBased c = (ContextRESTBased) getContextByRCID( poid.getRCID() );
        return c.retire( poid, rcid, creator, productContext, effectivity );
    }

    /**
     * Archives the Information Object on the IO Archive without adding it to the ID Server.
     */
    public InformationObjectEntry archive( InformationObject io, Context c ) {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Returns reference to archive adapter containing the given POID.
     */
    public Archive getArchive( POID poid ) {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Returns the timestamp stored in the local cache.
     *
     * @param objectId      object to look up
     * @return              timestamp
     */
    public Long getCacheTimestamp( DBID objectId ) {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Returns the adapter object identified by the RCID, if necessary by retrieving
     * it from an external source.
     *
     * @param rcid      adapter RCID
     * @return          adapter
     */
    protected Adapter retrieveAdapterByRCID( String rcid ) {
        // Fetches the full adapter list from the service on each call, and returns null when no
        // adapter has the given RCID.
        return getAdapters().stream()
                .filter( a -> a.getRCID().equals( rcid ) )
                .findAny()
                .orElse( null );
    }

    /**
     * Retrieves an InformationObjectEntry by its POID.
     */
    public InformationObjectEntry lookupEntryByPoid( POID poid ) {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Retrieves a context or object by its DBID.
     */
    public DirectoryEntry lookupEntryByDBID( DBID dbid ) {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Retrieves a context or object by its DBID string.
     */
    public DirectoryEntry lookupEntryByDBID( String dbidStr ) {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Writes no statistics for this provider.
     */
    public void dumpStatistics( PrintStream p ) {
    }

}
