package org.bradetia.directory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;

/**
 * An information directory: the contexts (organizations, projects) of one directory server base,
 * their adapters (sources, by RCID) and the objects they publish. Providers implement the storage.
 */
public abstract class InformationDirectory
{
    private static final Logger log = Logger.getLogger(InformationDirectory.class);

    private final String registryId;
    private final URI serverURI;

    /** Contexts known to this directory, by common name. */
    protected final Map<String, Context> contextByNameTable = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null keys, so registering an adapter without an RCID throws
     * NullPointerException.
     */
    private final Map<String, Adapter> adapterByRCIDTable = new ConcurrentHashMap<>();

    protected InformationDirectory(String registryId, URI serverURI, String userId, char[] credentials)
    {
        // A null registry id or server URI throws NullPointerException with this message.
        this.registryId = Objects.requireNonNull(registryId, "registry id required");
        this.serverURI = Objects.requireNonNull(serverURI, "server URI required");
    }

    public abstract InformationServer.Provider getProvider();

    /** The base (domain) of this directory. */
    public abstract String getBase();

    public abstract String getInstanceId();

    public abstract DirectoryEntry getBaseEntry();

    public abstract DirectoryEntryFactory getEntryFactory();

    public abstract List<? extends Context> getContexts() throws DirectoryException;

    public abstract List<Project> getProjects() throws DirectoryException;

    public abstract List<Organization> getOrganizations() throws DirectoryException;

    public abstract List<Adapter> getAdapters() throws DirectoryException;

    public abstract Project getProjectByName(String projectName) throws DirectoryException;

    public abstract Organization getOrganizationByName(String orgName) throws DirectoryException;

    public abstract InformationObjectEntry getInformationObjectEntry(POID poid) throws DirectoryException;

    /** Publishes an information object (and its object set) in a context. */
    public abstract InformationObjectEntry advertise(InformationObject io, POID basePOID, ObjectSet os, Context c)
            throws DirectoryException;

    /** Retires an object version in the context of its RCID. */
    public abstract DirectoryEntry retire(POID poid, String rcid, String creator, Product productContext,
            Effectivity effectivity) throws DirectoryException;

    /** Gets an adapter that is not registered yet from the provider's storage, or null. */
    protected abstract Adapter retrieveAdapterByRCID(String rcid);

    /** True if the provider's server assigns the RCIDs of new adapters. */
    protected boolean usingRemoteRCIDGenerator()
    {
        // Default false: publish assigns RCIDs locally.
        return false;
    }

    public InformationObjectEntry advertise(InformationObject io, ObjectSet os, Context c) throws DirectoryException
    {
        // Advertises without a base POID.
        return advertise(io, null, os, c);
    }

    public String getRegistryId()
    {
        return registryId;
    }

    public URI getServerURI()
    {
        return serverURI;
    }

    /** The object set registry shared by the directories of this directory's registry. */
    public ObjectSetRegistry getOSR()
    {
        // All directories of the same registry share this object set registry.
        return InformationServer.InformationServerRegistry.getRegistry(registryId).getConnectedOSRegistry();
    }

    protected static void registerBase(InformationDirectory infoDir)
    {
        // Adding the directory to its registry makes it visible to getActiveConnections and
        // findContextsByRCID.
        InformationServer.InformationServerRegistry.getRegistry(infoDir.registryId).addDirectory(infoDir);
    }

    protected static void unregisterBase(InformationDirectory infoDir)
    {
        InformationServer.InformationServerRegistry.getRegistry(infoDir.registryId).removeDirectory(infoDir);
    }

    protected void registerContextByName(Context context)
    {
        contextByNameTable.put(context.getCommonName(), context);
    }

    public void registerAdapterByRCID(Adapter adapter)
    {
        adapterByRCIDTable.put(adapter.getRCID(), adapter);
    }

    public Collection<Context> getRegisteredContexts()
    {
        return new ArrayList<>(contextByNameTable.values());
    }

    public Collection<Adapter> getRegisteredAdapters()
    {
        return new ArrayList<>(adapterByRCIDTable.values());
    }

    /** A registered context of that type (any type if null) and name, or null. */
    public Context lookupContextByTypeAndName(Class<? extends Context> type, String name)
    {
        Context context = contextByNameTable.get(name);
        // A context of another type is reported as absent, not returned.
        return context != null && (type == null || type.isInstance(context)) ? context : null;
    }

    /** Like lookupContextByTypeAndName, but reloads the contexts of the directory first if not registered. */
    public Context getContextByTypeAndName(Class<? extends Context> type, String name) throws DirectoryException
    {
        Context context = lookupContextByTypeAndName(type, name);
        if (context == null)
        {
            // The result of getContexts is ignored. The second lookup finds the context only if
            // the provider registered it while loading.
            getContexts();
            context = lookupContextByTypeAndName(type, name);
        }
        return context;
    }

    public Project lookupProjectByName(String name) throws DirectoryException
    {
        return (Project) getContextByTypeAndName(Project.class, name);
    }

    public Organization lookupOrganizationByName(String name) throws DirectoryException
    {
        return (Organization) getContextByTypeAndName(Organization.class, name);
    }

    public Adapter lookupAdapterByRCID(String rcid)
    {
        // Guards the null key, because ConcurrentHashMap.get(null) throws NullPointerException.
        return rcid == null ? null : adapterByRCIDTable.get(rcid);
    }

    public Adapter getAdapterByRCID(String rcid)
    {
        Adapter adapter = lookupAdapterByRCID(rcid);
        // A cache miss falls back to the provider's storage and caches a hit. Misses are not
        // cached, so each lookup of an unknown RCID reaches storage again.
        if (adapter == null && rcid != null)
        {
            adapter = retrieveAdapterByRCID(rcid);
            if (adapter != null)
            {
                registerAdapterByRCID(adapter);
            }
        }
        return adapter;
    }

    /** The context of the adapter with that RCID, or null. */
    public Context lookupContextByRCID(String rcid)
    {
        Adapter adapter = getAdapterByRCID(rcid);
        return adapter == null ? null : adapter.getContext();
    }

    /** The slot of the object a POID names, in the context of the POID's RCID, or null. */
    protected IOSlot lookupIOSlot(POID poid)
    {
        // Context, type extent and slot must all exist; otherwise the result is null.
        Context context = lookupContextByRCID(poid.getRCID());
        IOTypeExtent iot = context == null ? null : context.getIOTypeExtent(poid.getTypeName());
        return iot == null ? null : iot.getSlot(poid.getName());
    }

    /** @throws NoEntryFoundException if no adapter with that RCID is registered */
    public Context getContextByRCID(String rcid) throws NoEntryFoundException
    {
        Context context = lookupContextByRCID(rcid);
        if (context == null)
        {
            throw new NoEntryFoundException("no context for RCID " + rcid);
        }
        return context;
    }

    /**
     * The contexts of the directories connected in a registry that hold an adapter with that RCID.
     *
     * @throws NoSuchConnectionException if no directory is connected in the registry
     */
    public static Set<Context> findContextsByRCID(String registryId, String rcid)
            throws NoEntryFoundException, NoSuchConnectionException
    {
        // Throws only when no directory is connected. If none of the connected directories knows
        // the RCID, the set is empty. Each lookup may reach provider storage.
        Collection<InformationDirectory> dirs
                = InformationServer.InformationServerRegistry.getRegistry(registryId).getDirectories();
        if (dirs.isEmpty())
        {
            throw new NoSuchConnectionException("no directory connected in registry " + registryId);
        }
        Set<Context> contexts = new HashSet<>();
        for (InformationDirectory infoDir : dirs)
        {
            Context context = infoDir.lookupContextByRCID(rcid);
            if (context != null)
            {
                contexts.add(context);
            }
        }
        return contexts;
    }

    public Organization createOrganization(DirectoryEntry parent, String name, String description)
    {
        Organization org = getEntryFactory().newOrganization(parent, name, description);
        // Registered by name so that later lookups find it without reloading.
        registerContextByName(org);
        log.info("created Organization " + name + " in " + getBase());
        return org;
    }

    public Project createProject(DirectoryEntry parent, String name, String description)
    {
        Project project = getEntryFactory().newProject(parent, name, description);
        registerContextByName(project);
        log.info("created Project " + name + " in " + getBase());
        return project;
    }

    /**
     * Registers a publisher as adapter of the context it names; unless the publisher's RCID
     * is locked, a new RCID is assigned.
     *
     * @throws NoEntryFoundException if the publisher's context does not exist
     */
    public Adapter publish(Publisher publisher) throws DirectoryException
    {
        // Any context type matches, whether organization or project.
        Context context = getContextByTypeAndName(null, publisher.getContextName());
        if (context == null)
        {
            throw new NoEntryFoundException("context " + publisher.getContextName() + " of publisher");
        }
        // An AdapterAccessPoint is used as is, so setting its RCID changes the caller's object.
        // Any other publisher is wrapped, with the context type deciding project or organization.
        AdapterAccessPoint ap = publisher instanceof AdapterAccessPoint
                ? (AdapterAccessPoint) publisher
                : new AdapterAccessPointBase(publisher, context instanceof Project);
        // With a remote generator the RCID is left as it is here. A locked RCID is always kept.
        if (!usingRemoteRCIDGenerator() && !ap.isRCIDLocked())
        {
            ap.setRCID(AdapterAccessPointBase.newRCID());
            ap.lockRCID();
        }
        // The publisher's host becomes the adapter's domain context.
        return createAdapter(ap, context, publisher.getHost());
    }

    protected Adapter createAdapter(AdapterAccessPoint adapterAP, Context context, String adapterHost)
            throws DirectoryException
    {
        String rcid = adapterAP.getRCID();
        // The RCID also serves as the adapter's common name.
        Adapter adapter = getEntryFactory().newAdapter(getBaseEntry(), rcid, rcid, adapterAP.getDescription(),
                null, null, null, adapterAP.getApplication(), adapterAP.getApplicationRevision(),
                adapterAP.getRevision(), adapterAP.getTarget(), adapterAP.getMode(), context,
                getProvider().name(), adapterHost);
        registerAdapterByRCID(adapter);
        return adapter;
    }

    /** Disconnects: forgets the registered contexts and adapters. */
    public void close()
    {
        // Only the caches are cleared. unregisterBase is not called, so the directory stays in its
        // registry's list.
        contextByNameTable.clear();
        adapterByRCIDTable.clear();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + serverURI + "]";
    }
}
