/*
 * Declares how one directory provider creates organization, project and adapter entries below a
 * parent entry; InformationDirectory's createOrganization, createProject and createAdapter call it
 * and then register the result in their own tables.
 */
package org.bradetia.directory;

import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;

/** Creates the entries of one directory provider. */
public interface DirectoryEntryFactory
{
    Organization newOrganization(DirectoryEntry parent, String organizationName, String description);

    Project newProject(DirectoryEntry parent, String name, String description);

    /**
     * InformationDirectory.createAdapter passes the RCID as both rcid and commonName, and null for
     * localityName, organizationalUnitName and seeAlso.
     */
    Adapter newAdapter(DirectoryEntry parent, String rcid, String commonName, String description,
            String localityName, String organizationalUnitName, String seeAlso, String application,
            String applicationRevision, String revision, String target, AdapterType type, Context context,
            String provider, String domainContext);
}
