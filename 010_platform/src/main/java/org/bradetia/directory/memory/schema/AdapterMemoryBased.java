/*
 * Represents a registered source as an entry named cn=<RCID> directly under a parent entry of the
 * in-memory directory. Its descriptive values are kept in final fields that the constructor sets
 * once. The entry tree, DN and timestamps come from DirectoryEntryMemoryBased. The RCID is read
 * back from the entry's common name, and the project or organization view is derived from the
 * stored context by a type test.
 */
package org.bradetia.directory.memory.schema;

import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;

/**
 * A registered source (cn=RCID below the base entry) of a context in the in-memory directory (stand-in for the LDAP server).
 */
public class AdapterMemoryBased extends DirectoryEntryMemoryBased implements Adapter
{
    /**
     * The context the adapter belongs to; getProject and getOrganization each return it only when
     * it is of their type and null otherwise, so at most one of them is non-null unless the
     * context implements both.
     */
    private final Context context;
    private final String description;
    private final String application;
    private final String applicationRevision;
    private final String revision;
    private final AdapterType adapterType;
    private final String host;

    public AdapterMemoryBased(DirectoryEntryMemoryBased parent, String rcid,
            Context context, String description, String application, String applicationRevision,
            String revision, AdapterType adapterType, String host)
    {
        // The super constructor registers the entry with the parent and throws DirectoryException
        // if the parent already has a cn entry with this RCID, so a duplicate fails before any
        // field below is assigned.
        super(parent.getInfoDir(), parent, "cn", rcid);
        this.context = context;
        this.description = description;
        this.application = application;
        this.applicationRevision = applicationRevision;
        this.revision = revision;
        this.adapterType = adapterType;
        this.host = host;
    }

    @Override
    public String getRCID()
    {
        // The RCID is not stored separately: it is the cn value that was passed to the super
        // constructor.
        return getCommonName();
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getApplication()
    {
        return application;
    }

    @Override
    public String getApplicationRevision()
    {
        return applicationRevision;
    }

    @Override
    public String getRevision()
    {
        return revision;
    }

    @Override
    public AdapterType getAdapterType()
    {
        return adapterType;
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    @Override
    public Project getProject()
    {
        return context instanceof Project ? (Project) context : null;
    }

    @Override
    public Organization getOrganization()
    {
        return context instanceof Organization ? (Organization) context : null;
    }

    /** The host the adapter publishes from. */
    @Override
    public String getDomainComponent()
    {
        return host;
    }
}
