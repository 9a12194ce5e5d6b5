/*
 * Builds the memory-based organization, project and adapter entries. Each one is attached below
 * the given parent, which must be a DirectoryEntryMemoryBased or the cast throws
 * ClassCastException.
 */
package org.bradetia.directory.memory;

import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryEntryFactory;
import org.bradetia.directory.memory.schema.AdapterMemoryBased;
import org.bradetia.directory.memory.schema.DirectoryEntryMemoryBased;
import org.bradetia.directory.memory.schema.OrganizationMemoryBased;
import org.bradetia.directory.memory.schema.ProjectMemoryBased;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;

/** Creates the entries of the in-memory directory (stand-in for the LDAP server) below their parent entry. */
public class MemoryEntryFactory implements DirectoryEntryFactory
{
    @Override
    public Organization newOrganization(DirectoryEntry parent, String organizationName, String description)
    {
        // The parent is cast, so passing an entry from another directory kind fails here, before
        // any entry is built.
        return new OrganizationMemoryBased((DirectoryEntryMemoryBased) parent, organizationName, description);
    }

    @Override
    public Project newProject(DirectoryEntry parent, String name, String description)
    {
        return new ProjectMemoryBased((DirectoryEntryMemoryBased) parent, name, description);
    }

    @Override
    public Adapter newAdapter(DirectoryEntry parent, String rcid, String commonName, String description,
            String localityName, String organizationalUnitName, String seeAlso, String application,
            String applicationRevision, String revision, String target, AdapterType type, Context context,
            String provider, String domainContext)
    {
        // Only the RCID, context, description, application, application revision, revision, type
        // and domain context reach the adapter; the common name, locality, organizational unit,
        // seeAlso, target and provider arguments are not used.
        return new AdapterMemoryBased((DirectoryEntryMemoryBased) parent, rcid, context, description, application,
                applicationRevision, revision, type, domainContext);
    }
}
