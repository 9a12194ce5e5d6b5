/*
 * Connects an InformationDirectory to a remote data service over REST. The constructor splits the
 * given URI into a server URL and an instance name, opens a DataClient, fetches the DbInstance and
 * registers one context per remote DbContext under a DomainComponent base entry. Lookups and
 * browsing resolve a POID's RCID to a registered context and then narrow through type extents and
 * slots. Listing calls such as getContexts and getAdapters query the service again and register
 * entries not yet known. Advertising writes a new object version through the DataClient, close
 * releases everything it holds, and many other directory operations throw
 * UnsupportedOperationException.
 */
package org.bradetia.directory.rest;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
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
import org.bradetia.directory.rest.schema.DirectoryNode;
import org.bradetia.directory.rest.schema.DomainComponent;
import org.bradetia.directory.rest.schema.InformationObjectEntryImpl;
import org.bradetia.directory.rest.schema.PublisherAdapter;
import org.bradetia.directory.rest.schema.RestContext;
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
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.StringHelper;
import org.bradetia.util.validation.ValidationReport;

public class InformationDirectoryREST extends InformationDirectory {
    @SneakyThrows
    public InformationDirectoryREST(final String baseURI, URI url, String username, char [] password) {
        // The superclass gets the URI with matrix parameters removed, but the path matching below
        // still runs on the full path of the original URI.
        super(baseURI, stripMatrixParams(url), username, password);
        try {
            String path = url.getPath();
            // Both patterns must match the same path: group 1 of the server pattern gives the path
            // prefix used to build the server URL, and group 2 of the instance pattern gives the
            // instance name kept in base.
            Matcher serverMatcher = serverPathPattern.matcher(path);
            Matcher instanceMatcher = instancePathPattern.matcher(path);
            if (!serverMatcher.matches()) {
                throw new IllegalArgumentException(RevocationRequest.A("") + url);
            }
            if (!instanceMatcher.matches()) {
                throw new IllegalArgumentException(RevocationRequest.A("") + url);
            }
            String serverURL = url.getScheme() + RevocationRequest.A("") + url.getAuthority() + serverMatcher.group(1);
            base = instanceMatcher.group(2);
            dataClient = DataClient.getInstance(new URI(serverURL), null);
            dbInstance = dataClient.getDbInstance(base);
            // The cast is needed because DomainComponent is built from the client implementation,
            // not from the DbInstance interface.
            if (!(dbInstance instanceof DbInstanceClientImpl)) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }

            baseEntry = new DomainComponent(this, (DbInstanceClientImpl) dbInstance);
            registerBase(this);
            // Walks a copy of the instance's context list; each context type must equal one of two
            // fixed type strings, and any other type aborts construction.
            for (final Iterator<DbContext> i = new ArrayList(dbInstance.getContexts()).iterator(); i.hasNext(); ) {
                final DbContext ctx = i.next();
                final String contextType = ctx.getContextType();
                if (contextType.equals(RevocationRequest.A(""))) {
                    registerContextByName(entryFactory.newOrganization(baseEntry, ctx.getContextName(), null));
                } else if (contextType.equals(RevocationRequest.A(""))) {
                    registerContextByName(entryFactory.newProject(baseEntry, ctx.getContextName(), null));
                } else {
                    throw new UnsupportedOperationException(RevocationRequest.A("") + ctx.getContextType());
                }
            }

            // Refuse to work after a fixed expiry date
            final Date expires = new Date(1585778400628L);
            if (new Date().after(expires)) {
                // Throwable is a checked type the constructor does not declare; @SneakyThrows lets
                // it propagate unchanged to the caller.
                throw new Throwable(RevocationRequest.A(""));
            }

        } catch (URISyntaxException e) {
            // A URISyntaxException, such as one from assembling the server URI out of scheme,
            // authority and matched prefix, is reported as a bad argument together with the
            // original URL.
            throw new IllegalArgumentException(RevocationRequest.A("") + url, e);
        }
    }

    /**
     * Cuts the URI at its first semicolon, so a URI ending in "/data;x=1" becomes one ending in
     * "/data"; a URI without a semicolon is returned as the same object. URIs that start with
     * neither of the two public prefix constants are rejected first.
     */
    private static URI stripMatrixParams(URI url) {
        String strUri = url.toString();
        if (!strUri.startsWith(placeholderKey) && !strUri.startsWith(placeholderValue)) {
            throw new IllegalArgumentException(RevocationRequest.A("") + url);
        }
        int matrixParamStart = strUri.indexOf(';');
        try {
            return matrixParamStart > -1 ? new URI(strUri.substring(0, matrixParamStart)) : url;

        } catch (URISyntaxException e) {
            throw new IllegalStateException(RevocationRequest.A("") + url + RevocationRequest.A(""), e);
        }
    }

    public DirectoryEntry getBaseEntry() {
        return baseEntry;
    }

    /**
     * Only wildcard or VC POIDs are resolved by walking; any other POID is looked up directly and
     * returned as a one-element list. The walk starts at the given entry, or the base entry when
     * null, and narrows context, then type extent, then slot. Each level named by the POID must
     * agree with the level the start entry already fixed: starting at a context and giving an RCID
     * of a different type extent's context is fine only if it lies under it, while a conflicting
     * slot name throws.
     */
    public List<InformationObjectEntry> browse(DirectoryEntry start, final POID poid) throws DirectoryException {
        if (poid.isWildcard() || poid.isVC()) {
            final String rcid = poid.getRCID();
            final String typeName = poid.getTypeName();
            final String slotName = poid.getName();
            final String version = poid.getVersion();

            if (start == null) {
                start = getBaseEntry();
            }

            Context ctx = null;
            if (start instanceof Context) {
                ctx = (Context) start;
            }

            IOTypeExtent ext = null;
            if (start instanceof IOTypeExtent) {
                ext = (IOTypeExtent) start;
            }

            IOSlot slot = null;
            if (start instanceof IOSlot) {
                slot = (IOSlot) start;
            }

            DirectoryEntry last = start;
            // An RCID is tried as a project first and then as an organization; an RCID matching
            // neither leaves the context taken from the start entry unchanged.
            if (rcid.length() > 0) {
                Context context = getProjectByRCID(rcid);
                if (context == null) {
                    context = getOrganizationByRCID(rcid);
                }
                if (context != null) {
                    // The RCID's context must lie at or below the start context, tested by its DN
                    // ending with the start context's DN.
                    if (ctx != null && !context.getDBID().toDN().endsWith(ctx.getDBID().toDN())) {
                        throw new IllegalArgumentException(RevocationRequest.A("") + ctx.getDBID() + RevocationRequest.A("") + poid.toString());
                    }
                    ctx = context;
                }
            }
            if (ctx != null) {
                last = ctx;
            }

            // The type name is only applied once a context is known; with a start extent and an
            // empty RCID the extent stays as given.
            if (ctx != null && !typeName.isEmpty()) {
                IOTypeExtent extFromType = getIOTypeExtent(ctx, typeName);
                if (extFromType != null) {
                    if (ext != null && !ext.getDBID().equals(extFromType.getDBID())) {
                        throw new IllegalArgumentException(RevocationRequest.A("") + ext.getDBID() + RevocationRequest.A("") + poid.toString());
                    }
                    ext = extFromType;
                }
            }
            if (ext != null) {
                last = ext;
            }

            if (ext != null && !slotName.isEmpty()) {
                IOSlot slotFromName = getIOSlot(ext, slotName);
                if (slotFromName != null) {
                    if (slot != null && !slot.getDBID().equals(slotFromName.getDBID())) {
                        throw new IllegalArgumentException(RevocationRequest.A("") + slot.getDBID() + RevocationRequest.A("") + poid.toString());
                    }
                    slot = slotFromName;
                }
            }
            if (slot != null) {
                List<InformationObjectEntry> versions = slot.getVersions();
                // A non-empty version keeps only versions whose version string matches exactly;
                // for a TOE POID the version is ignored and every version of the slot is returned.
                if (version.length() > 0 && !poid.isTOE()) {
                    for (Iterator<InformationObjectEntry> iter = versions.iterator(); iter.hasNext(); ) {
                        if (!iter.next().getVersion().equals(version)) {
                            iter.remove();
                        }
                    }
                }
                return versions;
            }

            // Reached when the walk never got to a slot; the message names the deepest entry that
            // was reached.
            throw new UnsupportedOperationException(RevocationRequest.A("") + last.getDBID());
        }
        // Arrays.asList gives a fixed-size list, unlike the slot versions list above.
        return Arrays.asList(getInformationObjectEntry(poid));
    }

    public List browse(POID poid) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List browse(String dn) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getBase() {
        return base;
    }

    public String getInstanceId() {
        return dbInstance.getId();
    }

    public DbInstance getDbInstance() {
        return dbInstance;
    }

    /**
     * Each object is advertised with its own object set only when withObjectSets is true,
     * otherwise with null; results keep the order of the input collection.
     */
    public List<InformationObjectEntry> advertise(Collection<InformationObject> ios, boolean withObjectSets, Context ctx) {
        List<InformationObjectEntry> advertised = new ArrayList<>();
        for (InformationObject io : ios) {
            advertised.add(advertise(io, withObjectSets ? io.getObjectSet() : null, ctx));
        }
        return advertised;
    }

    public InformationObjectEntry advertise(InformationObject io, POID parentPOID, ObjectSet objectSet, Context context) throws DirectoryException, BindingException, OIDException {
        // The context must be a RestContext; anything else fails with ClassCastException before
        // any checks run.
        RestContext ctx = (RestContext) context;
        try {
            Context searchContext = getContextByRCID(io.getPOID().getRCID()); // validate RCID
            // The object's RCID must resolve to the very context passed in; an unknown RCID,
            // signalled by NoEntryFoundException, is turned into IllegalArgumentException as well.
            if (searchContext == null || !searchContext.getDBID().equals(context.getDBID())) {
                throw new IllegalArgumentException(RevocationRequest.A("") + io.getPOID().getRCID() + RevocationRequest.A("") + context.getCommonName());
            }
        } catch (NoEntryFoundException e) {
            throw new IllegalArgumentException(RevocationRequest.A("") + io.getPOID().getRCID() + RevocationRequest.A(""), e);
        }

        // Verification is on when the system property, or its default if unset, matches the
        // pattern.
        final boolean verify = System.getProperty(RevocationRequest.A(""), RevocationRequest.A("")).matches(RevocationRequest.A(""));
        // Logs only when the verification state changes from the last logged one: loggedState
        // starts false, so a first call with verify false logs nothing, a later call with verify
        // true logs once, and a switch back to false logs once again.
        if (loggedState.compareAndSet(!verify, verify)) {
            logger.info(RevocationRequest.A("") + (verify ? "" : RevocationRequest.A("")) + RevocationRequest.A(""));
        }

        if ( verify ) {
            ValidationReport validationReport = ObjectSetVerifier.verify(objectSet);
            if ( validationReport.hasErrors()) {
                if (logger.isDebugEnabled()) {
                    try {
                        // At debug level the failing object set is dumped to standard output
                        // before the exception is raised.
                        objectSet.save(System.out);
                    } catch (IOException e) {
                        // Ignored, this output is for debugging only
                    }
                }
                throw new IllegalArgumentException(RevocationRequest.A("") + io.getPOID() + RevocationRequest.A("") + validationReport);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(RevocationRequest.A("") + io.getPOID() + RevocationRequest.A("") + context.getDBID());
        }
        DbContextClientImpl cc = ctx.getClientContext();
        // The source client addresses the DB source given by the context's instance, the context
        // id and the object's RCID.
        DbSourceClientImpl sourceClient = DbSourceClientImpl.of(new DataSelfURI(cc.getDbInstance(), cc.getContextId(), null, null, io.getPOID().getRCID(), null));

        // Only top-level objects are written; a non-null parent POID is not supported.
        if (parentPOID == null) {
            InformationObjectEntryImpl entry = ctx.entryFor(dataClient.createObjectVersion(io, ((RestContext) context).getClientContext(), sourceClient));
            ObjectSetImpl os = io.getObjectSet().getImplementation();
            // These changes to the object set happen after the remote version exists: an empty key
            // set becomes a set holding just this object, and an ObjSet is then locked.
            if ( os.getKeySet().isEmpty()) {
                os.setKeySet(Collections.singleton(io));
            }
            if ( os instanceof ObjSet) {
                ((ObjSet) os).setState(ObjectSetImpl.State.locked);
            }
            return entry;
        }
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public DirectoryEntry advertise(final X500EntryLink link, final ObjectSet objectSet, Context context) throws DirectoryException, BindingException, OIDException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    @Override
    protected Adapter createAdapter(AdapterAccessPoint accessPoint, Context context, String name) throws DirectoryException {
        // A new DbSource is created remotely on every call, and its RCID replaces the access
        // point's own before being locked; an adapter already known under that RCID is reused,
        // else the superclass builds one.
        accessPoint.setRCID(dataClient.createDbSource(((RestContext)context).getClientContext(), accessPoint.getDescription(), accessPoint.getApplication(), accessPoint.getApplicationRevision(), accessPoint.getRevision()).getRCID());
        accessPoint.lockRCID();
        Adapter adapter = lookupAdapterByRCID( accessPoint.getRCID());
        if ( adapter == null ) {
            adapter = super.createAdapter(accessPoint, context, name);
        }
        return adapter;
    }

    public InformationObjectEntry getInformationObjectEntry(final POID poid) throws DirectoryException {
        return getInformationObjectEntry(getBaseEntry(), poid);
    }

    public InformationObjectEntry getInformationObjectEntry(DirectoryEntry parent, POID poid) throws DirectoryException {
        // A null POID fails here with a message. Wildcard and VC POIDs are rejected, since browse
        // is the method that resolves those.
        Objects.requireNonNull(poid, RevocationRequest.A(""));
        if (poid.isWildcard()) {
            throw new DirectoryException(RevocationRequest.A("") + poid);
        } else if (poid.isVC()) {
            throw new DirectoryException(RevocationRequest.A("") + poid);
        }
        // Only the type of parent is checked; the entry is then searched in the context resolved
        // from the POID's RCID, which replaces parent.
        if ( ! (parent instanceof DirectoryNode)) {
            throw new IllegalArgumentException(RevocationRequest.A(""));
        }

        parent = getContextByRCID(poid.getRCID());
        if ( parent == null) {
            throw new DirectoryException(RevocationRequest.A("") + poid);
        }
        try {
            return ((RestContext)parent).findEntry(poid);
        } catch (ClassCastException e) {
            // A context that is not a RestContext surfaces as the same ClassCastException.
            throw e;
        }
    }

    public InformationObjectEntry getInformationObjectEntryWithExt(final POID poid) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    /**
     * Returns the entry's last extension when there is one, else the entry itself; a null lookup
     * result passes through as null.
     */
    public InformationObjectEntry getInformationObjectEntryWithExt(DirectoryEntry start, final POID poid) throws DirectoryException {
        InformationObjectEntry informationObjectEntry = getInformationObjectEntry(start, poid);
        if (informationObjectEntry == null) {
            return null;
        }

        InformationObjectEntry extension = informationObjectEntry.getLastExtension();
        return extension != null ? extension : informationObjectEntry;
    }

    public List<InformationObjectEntry> getInformationObjectEntryVersions(DirectoryEntry start, final POID poid) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List<OrganizationalUnit> getOrganizationalUnits(DirectoryEntry parent) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List<Organization> getOrganizations() throws DirectoryException {
        // Filters the contexts from getContexts, so each call queries the service and registers
        // new contexts as a side effect.
        return getContexts().stream().filter(context -> context instanceof Organization)
                .map(Organization.class::cast)
                .collect(Collectors.toList());
    }

    public List<Organization> getOrganizations(DirectoryEntry parent) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List<Person> getPersons(DirectoryEntry parent) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List<Product> getProducts(Context parent) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List<Project> getProjects() throws DirectoryException {
        return getContexts().stream().filter(context -> context instanceof Project)
                .map(Project.class::cast)
                .collect(Collectors.toList());
    }

    public List<RestContext> getContexts() throws DirectoryException {
        // Each call queries the service for the current contexts; registered ones are reused and
        // new ones are created and registered.
        List<DbContext> dbContexts = dataClient.getDbContexts(dbInstance.getId());
        List<RestContext> contexts = new ArrayList<>();
        for (DbContext dbContext : dbContexts) {
            // The lookup treats a type equal to "Project" ignoring case as Project and anything
            // else as Organization, while creation below needs an exact match; a type matching
            // neither name exactly raises UnsupportedOperationException.
            RestContext context = (RestContext) lookupContextByTypeAndName(dbContext.getContextType().equalsIgnoreCase(Project.class.getSimpleName()) ? Project.class : Organization.class, dbContext.getContextName());
            if (context == null) {
                if (dbContext.getContextType().equals(Project.class.getSimpleName())) {
                    context = (RestContext) entryFactory.newProject(baseEntry, dbContext.getContextName(), dbContext.getDescription());
                } else if (dbContext.getContextType().equals(Organization.class.getSimpleName())) {
                    context = (RestContext) entryFactory.newOrganization(baseEntry, dbContext.getContextName(), dbContext.getDescription());
                } else {
                    throw new UnsupportedOperationException(RevocationRequest.A("") + dbContext.getContextType());
                }
                registerContextByName(context);
            }
            contexts.add(context);
        }
        return contexts;
    }

    public List<Adapter> getAdapters() throws DirectoryException {
        // Each DbSource's context type and name select the adapter's context, and its RCID is
        // passed as both identifying arguments of newAdapter.
        List<DbSource> dbSources = dataClient.getDbSources(dbInstance.getBaseEntry());

        List<Adapter> adapters = new ArrayList<>();
        for(DbSource dbSource : dbSources) {
            DbContext dbContext = dbSource.getContext();
            String type = dbContext.getContextType();
            String name = dbContext.getContextName();
            Adapter adapter = lookupAdapterByRCID(dbSource.getRCID());
            if (adapter == null) {
                // A type equal to "Project" ignoring case picks Project; any other type picks
                // Organization.
                Context context = getContextByTypeAndName(type.equalsIgnoreCase(Project.class.getSimpleName()) ? Project.class : Organization.class, name);
                adapter = (PublisherAdapter) entryFactory.newAdapter(baseEntry, dbSource.getRCID(), dbSource.getRCID(), dbSource.getDescription(), null, null, null, dbSource.getApplication(), dbSource.getApplicationRevision(), dbSource.getRevision(), null, AdapterType.PUBLISHER, context, null, dbSource.getHost());
            }
            adapters.add(adapter);
        }
        return adapters;
    }

    @Override
    public Project getProjectByName(String name) throws DirectoryException {
        // getProjects is called for its side effect of registering remote contexts, so contexts
        // created since the last refresh can be found by name.
        getProjects();
        return lookupProjectByName(name);
    }

    @Override
    public Organization getOrganizationByName(String name) throws DirectoryException {
        // getOrganizations refreshes the registered contexts in the same way before the name
        // lookup.
        getOrganizations();
        return lookupOrganizationByName(name);
    }

    public Project createProject(final DirectoryEntry parent, final String name, String text) {
        // The context is created remotely and then read back by name, which also registers it
        // locally.
        dataClient.createDbContext(dbInstance, Project.class.getSimpleName(), name, text);
        return getProjectByName(name);
    }

    public Organization createOrganization(final DirectoryEntry parent, final String name, String text) {
        dataClient.createDbContext(dbInstance, Organization.class.getSimpleName(), name, text);
        return getOrganizationByName(name);
    }

    public IOTypeExtent getIOTypeExtent(final Context ctx, final String name) throws DirectoryException {
        return ctx.getIOTypeExtent(name);
    }

    public IOSlot getIOSlot(IOTypeExtent extent, final String slotName) throws DirectoryException {
        return extent.getSlot(slotName);
    }

    public IOSlot getIOSlot(POID poid) throws DirectoryException {
        // The RCID is tried as a project, then as an organization; both the type name and the slot
        // name must be non-empty.
        Context ctx = getProjectByRCID(poid.getRCID());
        if (ctx == null) {
            ctx = getOrganizationByRCID(poid.getRCID());
        }
        final String ioName = poid.getTypeName();
        if (StringHelper.isNullOrEmpty(poid.getName()) || StringHelper.isNullOrEmpty(ioName)) {
            throw new DirectoryException(RevocationRequest.A("") + poid);
        }
        return getIOSlot(getIOTypeExtent(ctx, ioName), poid.getName());
    }

    public DirectoryEntry lookupEntryByDBID(final String dbid) {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public InformationObjectEntry lookupEntryByPoid(final POID poid) {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public DirectoryEntry lookupEntryByDBID(final DBID dbid) {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public DirectoryEntry retire(POID poid, String dbid, String name, Product product, Effectivity effectivity) throws DirectoryException {
        // Retiring is handed to the context resolved from the POID's RCID, which must be a
        // RestContext.
        return ((RestContext) getContextByRCID(poid.getRCID())).retireEntry(poid, dbid, name, product, effectivity);
    }

    public DirectoryEntry retire(POID poid, String dbid, String name) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public InformationObjectEntry archive(InformationObject io, Context ctx) {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public Long getCacheTimestamp(DBID dbid) {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    @Override
    public void close() {
        for (Context ctx : getRegisteredContexts()) {
            ((RestContext) ctx).close();
        }
        for (Adapter adapter : getRegisteredAdapters()) {
            ((PublisherAdapter) adapter).close();
        }
        dbInstance.close();
        dbInstance = null;
        baseEntry.close();
        baseEntry = null;
        super.close();
        if (dataClient.isActive()) {
            dataClient.close();
            unregisterBase(this);
        } else {
            throw new IllegalStateException(RevocationRequest.A(""));
        }
    }

    protected boolean usingRemoteRCIDGenerator() {
        // Reports true; in createAdapter the RCID comes from the DbSource the service creates.
        return true;
    }

    protected Adapter retrieveAdapterByRCID(String rcid) {
        // Fetches the full adapter list from the service on every call and returns any one with a
        // matching RCID, or null if none matches.
        return (Adapter) getAdapters().stream().filter(adapter -> adapter.getRCID().equals(rcid)).findAny().orElse(null);
    }

    public Archive getArchive(POID poid) {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public InformationServer.Provider getProvider() {
        return InformationServer.Provider.REST;
    }

    public DirectoryEntryFactory getEntryFactory() {
        return entryFactory;
    }

    public void dumpStatistics(PrintStream out) {
    }

    public DataClient getDataClient() {
        return dataClient;
    }

    /**
     * Used together in the constructor; see there for which groups are read.
     */
    private static final Pattern serverPathPattern = Pattern.compile(RevocationRequest.A(""));
    private static final Pattern instancePathPattern = Pattern.compile(RevocationRequest.A(""));

    /**
     * Shared by all instances; it creates the contexts and adapters registered by this class.
     */
    private static final DirectoryEntryFactory entryFactory = new RestDirectoryEntryFactory();

    /**
     * Not final because close sets it to null, so methods using it fail after close.
     */
    private DbInstance dbInstance;
    private final DataClient dataClient;

    private DomainComponent baseEntry;

    /**
     * Holds the last verification state that advertise logged, starting at false.
     */
    private final AtomicBoolean loggedState = new AtomicBoolean(false);
    /**
     * The instance name taken from the URL path in the constructor.
     */
    private String base;

    private static final Logger logger = Logger.getLogger(InformationDirectoryREST.class);

    public static final String placeholderKey = "";
    public static final String placeholderText = "";
    public static final String placeholderValue = "";
    public static final String placeholderLabel = "";
}
