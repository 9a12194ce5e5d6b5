package org.bradetia.directory.memory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AlreadyRetiredException;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryEntryFactory;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.connect.ConnectionHelper;
import org.bradetia.directory.memory.schema.AdapterMemoryBased;
import org.bradetia.directory.memory.schema.ContextMemoryBased;
import org.bradetia.directory.memory.schema.DomainComponentObjectMemoryBased;
import org.bradetia.directory.memory.schema.IOSlotMemoryBased;
import org.bradetia.directory.memory.schema.InformationObjectEntryMemoryBased;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectSet;

/**
 * The in-process information directory (provider MEMORY). It STANDS IN FOR THE LDAP DIRECTORY SERVER:
 * the data service's {@code db.N=ldap://host:port/base} connections are served by it. It keeps the
 * organizations, projects, their type extents, object versions and event logs in memory, one
 * directory per base URI, shared within the JVM (a reconnect finds the entries again); nothing is
 * written to disk.
 */
public class InformationDirectoryMemory extends InformationDirectory
{
    private static final Logger log = Logger.getLogger(InformationDirectoryMemory.class);

    /**
     * There is one directory per base URI, held statically for the life of the JVM. Its entries
     * outlive close.
     */
    private static final Map<URI, InformationDirectoryMemory> directories = new ConcurrentHashMap<>();
    /**
     * A single factory is shared by all memory directories.
     */
    private static final DirectoryEntryFactory entryFactory = new MemoryEntryFactory();

    private final String base;
    private final DomainComponentObjectMemoryBased baseEntry;

    private InformationDirectoryMemory(String registryId, URI baseURI, String base, String user)
    {
        // No password is kept for a memory directory.
        super(registryId, baseURI, user, null);
        this.base = base;
        this.baseEntry = new DomainComponentObjectMemoryBased(this);
    }

    /**
     * Connects to the memory directory of a URI's base ({@code scheme://host:port/base-DN}); the
     * directory is created on first connect. Without a base DN in the path, the base is dc=host.
     */
    public static InformationDirectoryMemory connect(String registryId, URI serverURI, String user)
    {
        String dn = new ConnectionHelper(serverURI).getDn();
        if (dn.isEmpty())
        {
            dn = "dc=" + (serverURI.getHost() == null ? "localhost" : serverURI.getHost());
        }
        URI baseURI;
        try
        {
            // Parsing rejects malformed DNs before they are used as a map key.
            dn = new LdapName(dn).toString();
            // Only scheme, authority and path are kept, so URIs that differ only in query or
            // fragment share one directory. Paths compare case-sensitively, so "o=x" and "O=x"
            // give separate directories.
            baseURI = new URI(serverURI.getScheme(), serverURI.getAuthority(), "/" + dn, null, null);
        }
        catch (InvalidNameException | URISyntaxException ex)
        {
            // Both a malformed DN and a URI that cannot be built are reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException("invalid directory base in " + serverURI, ex);
        }
        final String baseDN = dn;
        // Only the first connect creates the directory. Its registry id and user stay with it, and
        // later connects with another registry or user get the same instance.
        InformationDirectoryMemory infoDir = directories.computeIfAbsent(baseURI,
                u -> new InformationDirectoryMemory(registryId, u, baseDN, user));
        // The base is registered again on every connect, because close unregisters it.
        registerBase(infoDir);
        // The contexts and adapters are walked for a side effect: each context is registered by
        // name and each adapter by RCID.
        infoDir.getContexts();
        infoDir.getAdapters();
        log.info("connected to memory directory " + baseURI);
        return infoDir;
    }

    @Override
    public InformationServer.Provider getProvider()
    {
        return InformationServer.Provider.MEMORY;
    }

    @Override
    public String getBase()
    {
        return base;
    }

    @Override
    public String getInstanceId()
    {
        // The instance id is the base URI, which is unique among memory directories because the
        // static map is keyed by it.
        return getServerURI().toString();
    }

    @Override
    public DomainComponentObjectMemoryBased getBaseEntry()
    {
        return baseEntry;
    }

    @Override
    public DirectoryEntryFactory getEntryFactory()
    {
        return entryFactory;
    }

    /** All contexts below the base entry (they are registered on the way). */
    @Override
    public List<ContextMemoryBased> getContexts()
    {
        // This registers the contexts on every call. getProjects and getOrganizations go through
        // here too.
        List<ContextMemoryBased> contexts = baseEntry.getChildren(ContextMemoryBased.class);
        contexts.forEach(this::registerContextByName);
        return contexts;
    }

    @Override
    public List<Project> getProjects()
    {
        return getContexts().stream().filter(c -> c instanceof Project).map(Project.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public List<Organization> getOrganizations()
    {
        return getContexts().stream().filter(c -> c instanceof Organization).map(Organization.class::cast)
                .collect(Collectors.toList());
    }

    /** All adapters below the base entry (they are registered on the way). */
    @Override
    public List<Adapter> getAdapters()
    {
        List<Adapter> adapters = baseEntry.getChildren(Adapter.class);
        adapters.forEach(this::registerAdapterByRCID);
        return adapters;
    }

    @Override
    public Project getProjectByName(String projectName)
    {
        return lookupProjectByName(projectName);
    }

    @Override
    public Organization getOrganizationByName(String orgName)
    {
        return lookupOrganizationByName(orgName);
    }

    @Override
    protected Adapter retrieveAdapterByRCID(String rcid)
    {
        // Adapters are looked up as children of the base entry named cn=<rcid>. A child of another
        // type with that name gives null.
        DirectoryEntry entry = baseEntry.getChild("cn", rcid);
        return entry instanceof AdapterMemoryBased ? (Adapter) entry : null;
    }

    /** The entry of exactly that object version (in the context of its RCID), or null. */
    @Override
    public InformationObjectEntry getInformationObjectEntry(POID poid)
    {
        IOSlot slot = lookupIOSlot(poid);
        return slot == null ? null : slot.getEntry(poid);
    }

    /**
     * Stores a version of an object in the context its RCID is registered for.
     *
     * @throws IllegalArgumentException if the object's RCID is not an adapter of the context
     * @throws DirectoryException if the version is already published or an extension is requested
     */
    @Override
    public InformationObjectEntry advertise(InformationObject io, POID basePOID, ObjectSet os, Context c)
    {
        // Any base POID is rejected, because object extensions are not kept.
        if (basePOID != null)
        {
            throw new DirectoryException("the memory directory keeps no object extensions (base " + basePOID + ")");
        }
        POID poid = io.getPOID();
        Adapter adapter = getAdapterByRCID(poid.getRCID());
        // The RCID must name an adapter whose context has the same DBID as c. Otherwise the call
        // fails with IllegalArgumentException, not DirectoryException.
        if (adapter == null || !adapter.getContext().getDBID().equals(c.getDBID()))
        {
            throw new IllegalArgumentException("RCID " + poid.getRCID() + " of " + poid
                    + " does not refer to an adapter of context " + c.getCommonName());
        }
        // c must be a ContextMemoryBased, otherwise this throws ClassCastException. The type
        // extent and slot are created on demand before the duplicate check; for a duplicate they
        // already exist.
        IOSlotMemoryBased slot = ((ContextMemoryBased) c).getOrCreateIOTypeExtent(poid.getTypeName())
                .getOrCreateSlot(poid.getName());
        // The exact POID may be stored only once. Other versions of the same name share this slot.
        if (slot.getEntry(poid) != null)
        {
            throw new DirectoryException("object version " + poid + " is already published");
        }
        // The guard avoids building the message when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug("advertising " + poid + " in " + c.getCommonName());
        }
        // The version is recorded with the application of the adapter that the RCID names.
        return slot.addVersion(io, adapter.getApplication());
    }

    /**
     * Retires an object version.
     *
     * @throws DirectoryException if the version does not exist
     * @throws AlreadyRetiredException if it is retired already
     */
    @Override
    public DirectoryEntry retire(POID poid, String rcid, String creator, Product productContext,
            Effectivity effectivity)
    {
        // A POID with no slot or no such version ends in the DirectoryException below.
        InformationObjectEntry entry = getInformationObjectEntry(poid);
        if (entry == null)
        {
            throw new DirectoryException("trying to retire non-existent object " + poid);
        }
        if (entry.isRetired())
        {
            throw new AlreadyRetiredException("object " + poid + " already retired");
        }
        ((InformationObjectEntryMemoryBased) entry).retire(rcid, effectivity);
        // The retired entry itself is returned.
        return entry;
    }

    /** Removes all contexts, adapters and objects of this directory. */
    public void clear()
    {
        // The entries are removed first, then the connection is closed. Unlike close, the base
        // stays registered, and the emptied instance stays in the map for later connects.
        baseEntry.removeChildren();
        super.close();
        log.info("cleared memory directory " + getServerURI());
    }

    /** Disconnects; the entries stay in memory for the next connect. */
    @Override
    public void close()
    {
        // The instance stays in the static map, so the next connect for this base finds the same
        // entries.
        super.close();
        unregisterBase(this);
    }
}
